// Stand-in for Minecraft (intermediary names): EnumProperty (class_2754).
package net.minecraft;

import java.util.List;

/**
 * Takes any enum, where Minecraft's EnumProperty requires StringRepresentable constants.
 */
public final class class_2754<T extends Enum<T>> extends class_2769<T> {
	private class_2754(String name, List<T> values) {
		super(name, values);
	}

	/** create */
	public static <T extends Enum<T>> class_2754<T> method_11850(String name, Class<T> type) {
		return new class_2754<>(name, List.of(type.getEnumConstants()));
	}
}
