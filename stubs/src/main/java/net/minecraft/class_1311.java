// Stand-in for Minecraft (intermediary names): MobCategory / SpawnGroup (class_1311).
package net.minecraft;

public enum class_1311 {
	/** MONSTER */
	field_6302,
	/** CREATURE */
	field_6294,
	/** AMBIENT */
	field_6303,
	/** WATER_CREATURE */
	field_6300,
	/** WATER_AMBIENT */
	field_24460,
	/** UNDERGROUND_WATER_CREATURE */
	field_30092,
	/** MISC */
	field_17715
}
