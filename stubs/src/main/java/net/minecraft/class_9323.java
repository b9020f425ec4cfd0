// Stand-in for Minecraft (intermediary names): DataComponentMap (class_9323), a stack's components.
package net.minecraft;

import java.util.Map;

public final class class_9323 {
	private final Map<class_9331<?>, Object> values;

	class_9323(Map<class_9331<?>, Object> values) {
		this.values = Map.copyOf(values);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_9323 map && map.values.equals(values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}
}
