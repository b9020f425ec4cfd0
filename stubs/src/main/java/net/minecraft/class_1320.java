// Stand-in for Minecraft (intermediary names): Attribute (class_1320), a named value with a default.
package net.minecraft;

public class class_1320 {
	private final double defaultValue;

	public class_1320(double defaultValue) {
		this.defaultValue = defaultValue;
	}

	/** getDefaultValue */
	public double method_6169() {
		return defaultValue;
	}
}
