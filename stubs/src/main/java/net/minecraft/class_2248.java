// Stand-in for Minecraft (intermediary names): Block (class_2248). A block has a default state
// with its properties' first values and either a full-cube or an empty collision shape.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2248 implements class_1935 {
	private final boolean collision;
	private class_2680 defaultState;

	public class_2248(boolean collision, class_2769<?>... properties) {
		this.collision = collision;
		Map<class_2769<?>, Comparable<?>> values = new LinkedHashMap<>();
		for (class_2769<?> property : properties) {
			values.put(property, property.method_11898().get(0));
		}
		this.defaultState = new class_2680(this, values);
	}

	/** registerDefaultState */
	protected final void method_9590(class_2680 state) {
		this.defaultState = state;
	}

	/** defaultBlockState */
	public class_2680 method_9564() {
		return defaultState;
	}

	/** getMenuProvider: none, but for a container block */
	public class_3908 method_17454(class_2680 state, class_1937 level, class_2338 pos) {
		return null;
	}

	boolean hasCollision() {
		return collision;
	}

	@Override
	public class_1792 method_8389() {
		class_1792 item = class_7923.field_41178.method_10223(class_7923.field_41175.method_10221(this));
		return item == null ? class_1802.field_8162 : item;
	}

	@Override
	public String toString() {
		return "Block{" + class_7923.field_41175.method_10221(this) + "}";
	}
}
