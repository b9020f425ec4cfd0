// Stand-in for Minecraft (intermediary names): Attribute (class_1320), a named value with a default.
package net.minecraft;

public class class_1320 {
	private final String descriptionId;
	private final double defaultValue;

	public class_1320(String descriptionId, double defaultValue) {
		this.descriptionId = descriptionId;
		this.defaultValue = defaultValue;
	}

	/** getDefaultValue */
	public double method_6169() {
		return defaultValue;
	}

	/** getDescriptionId */
	public String method_26830() {
		return descriptionId;
	}
}
