// Stand-in for Minecraft (intermediary names): Commands (class_2170), with CommandSelection (class_5364).
package net.minecraft;

public final class class_2170 {
	public enum class_5364 {
		/** ALL */
		field_25419,
		/** DEDICATED */
		field_25420,
		/** INTEGRATED */
		field_25421
	}
}
