// Stand-in for Minecraft (intermediary names): ListTag (class_2499), a list of tags of one type.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_2499 implements class_2520 {
	private final List<class_2520> values = new ArrayList<>();

	/** add: false when the tag's type differs from the list's. */
	public boolean add(class_2520 tag) {
		if (!values.isEmpty() && values.get(0).method_10711() != tag.method_10711()) {
			return false;
		}
		values.add(tag);
		return true;
	}

	public int size() {
		return values.size();
	}

	public class_2520 get(int index) {
		return values.get(index);
	}

	/** getCompound: an empty compound when the element is missing or of another type. */
	public class_2487 method_10602(int index) {
		return index >= 0 && index < values.size() && values.get(index) instanceof class_2487 tag ? tag : new class_2487();
	}

	/** getDouble */
	public double method_10611(int index) {
		return index >= 0 && index < values.size() && values.get(index) instanceof class_2514 tag ? tag.value().doubleValue() : 0.0D;
	}

	/** getFloat */
	public float method_10604(int index) {
		return index >= 0 && index < values.size() && values.get(index) instanceof class_2514 tag ? tag.value().floatValue() : 0.0F;
	}

	/** getString */
	public String method_10608(int index) {
		return index >= 0 && index < values.size() ? values.get(index).method_10714() : "";
	}

	/** getElementType */
	public byte method_10601() {
		return values.isEmpty() ? 0 : values.get(0).method_10711();
	}

	@Override
	public byte method_10711() {
		return 9;
	}

	@Override
	public class_2520 method_10707() {
		class_2499 copy = new class_2499();
		for (class_2520 value : values) {
			copy.values.add(value.method_10707());
		}
		return copy;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_2499 tag && tag.values.equals(values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder("[");
		for (int i = 0; i < values.size(); i++) {
			out.append(i == 0 ? "" : ",").append(values.get(i));
		}
		return out.append(']').toString();
	}
}
