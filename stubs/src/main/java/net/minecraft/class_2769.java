// Stand-in for Minecraft (intermediary names): Property (class_2769), a named block state property.
package net.minecraft;

import java.util.List;

public abstract class class_2769<T extends Comparable<T>> {
	private final String name;
	private final List<T> values;

	protected class_2769(String name, List<T> values) {
		this.name = name;
		this.values = List.copyOf(values);
	}

	/** getName */
	public String method_11899() {
		return name;
	}

	/** getPossibleValues */
	public List<T> method_11898() {
		return values;
	}

	@Override
	public String toString() {
		return name;
	}
}
