// Stand-in for Minecraft (intermediary names): DataComponentMap (class_9323), a stack's components.
package net.minecraft;

import java.util.Map;
import java.util.Set;

public final class class_9323 {
	private final Map<class_9331<?>, Object> values;

	class_9323(Map<class_9331<?>, Object> values) {
		this.values = Map.copyOf(values);
	}

	/** get */
	@SuppressWarnings("unchecked")
	public <T> T method_57829(class_9331<? extends T> type) {
		return (T) values.get(type);
	}

	/** keySet */
	public Set<class_9331<?>> method_57831() {
		return values.keySet();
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
