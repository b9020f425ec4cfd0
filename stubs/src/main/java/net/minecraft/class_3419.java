// Stand-in for Minecraft (intermediary names): SoundSource / SoundCategory (class_3419).
package net.minecraft;

public enum class_3419 {
	/** MASTER */
	field_15250,
	/** BLOCKS */
	field_15245,
	/** HOSTILE */
	field_15251,
	/** NEUTRAL */
	field_15254,
	/** PLAYERS */
	field_15248,
	/** AMBIENT */
	field_15256
}
