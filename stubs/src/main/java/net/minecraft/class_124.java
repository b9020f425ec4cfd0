// Stand-in for Minecraft (intermediary names): ChatFormatting / Formatting (class_124).
package net.minecraft;

public enum class_124 {
	/** GREEN */
	field_1060('a'),
	/** RED */
	field_1061('c'),
	/** YELLOW */
	field_1054('e'),
	/** GRAY */
	field_1080('7'),
	/** RESET */
	field_1070('r');

	private final char code;

	class_124(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
