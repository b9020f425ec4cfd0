// Stand-in for Minecraft (intermediary names): IntArrayTag (class_2495).
package net.minecraft;

import java.util.Arrays;

public final class class_2495 implements class_2520 {
	private final int[] values;

	public class_2495(int[] values) {
		this.values = values.clone();
	}

	/** getAsIntArray */
	public int[] method_10588() {
		// A copy here; Minecraft returns the tag's own array, so writes to it change the tag.
		return values.clone();
	}

	@Override
	public byte method_10711() {
		return 11;
	}

	@Override
	public class_2520 method_10707() {
		return new class_2495(values);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_2495 tag && Arrays.equals(tag.values, values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder("[I;");
		for (int i = 0; i < values.length; i++) {
			out.append(i == 0 ? "" : ",").append(values[i]);
		}
		return out.append(']').toString();
	}
}
