// Stand-in for Minecraft (intermediary names): DoubleBlockHalf (class_2756); reads as "upper"/"lower".
package net.minecraft;

public enum class_2756 {
	/** UPPER */
	field_12609,
	/** LOWER */
	field_12607;

	@Override
	public String toString() {
		return this == field_12609 ? "upper" : "lower";
	}
}
