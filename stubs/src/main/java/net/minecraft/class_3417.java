// Stand-in for Minecraft (intermediary names): SoundEvents (class_3417), the vanilla sounds the
// stand-in registers.
package net.minecraft;

/**
 * Only six sounds here; the game's class registers many more.
 */
public final class class_3417 {
	/** BLOCK_NOTE_BLOCK_PLING */
	public static final class_3414 field_15114 = register("block.note_block.pling");
	/** BLOCK_NOTE_BLOCK_HAT */
	public static final class_3414 field_14708 = register("block.note_block.hat");
	/** ENTITY_ENDERMAN_TELEPORT */
	public static final class_3414 field_14879 = register("entity.enderman.teleport");
	/** ENTITY_EXPERIENCE_ORB_PICKUP */
	public static final class_3414 field_14627 = register("entity.experience_orb.pickup");
	/** RESPAWN_ANCHOR_CHARGE */
	public static final class_3414 field_23674 = register("block.respawn_anchor.charge");
	/** RESPAWN_ANCHOR_DEPLETE */
	public static final class_3414 field_23675 = register("block.respawn_anchor.deplete");

	private static class_3414 register(String name) {
		class_2960 id = class_2960.method_60655("minecraft", name);
		return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
	}
}
