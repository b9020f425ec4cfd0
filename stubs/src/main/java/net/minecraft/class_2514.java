// Stand-in for Minecraft (intermediary names): NumericTag (class_2514). One class serves every
// number type (byte, short, int, long, float, double), told apart by its type id.
package net.minecraft;

public final class class_2514 implements class_2520 {
	private final byte type;
	private final Number value;

	public class_2514(byte type, Number value) {
		this.type = type;
		this.value = value;
	}

	@Override
	public byte method_10711() {
		return type;
	}

	@Override
	public class_2520 method_10707() {
		return this;
	}

	public Number value() {
		return value;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_2514 tag && tag.type == type && tag.value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode() * 31 + type;
	}

	@Override
	public String toString() {
		return switch (type) {
			case 1 -> value + "b";
			case 2 -> value + "s";
			case 4 -> value + "L";
			case 5 -> value + "f";
			case 6 -> value + "d";
			default -> value.toString();
		};
	}
}
