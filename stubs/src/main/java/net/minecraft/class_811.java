// Stand-in for Minecraft (intermediary names): ModelTransformationMode / ItemDisplayContext
// (class_811), where an item is being drawn; only the modes the mod names.
package net.minecraft;

public enum class_811 {
    /** THIRD_PERSON_LEFT_HAND */
    field_4323,
    /** THIRD_PERSON_RIGHT_HAND */
    field_4320
}
