// Stand-in for Minecraft (intermediary names): HumanoidArm / Arm (class_1306).
package net.minecraft;

public enum class_1306 {
	/** LEFT */
	field_6182,
	/** RIGHT */
	field_6183
}
