// Stand-in for CustomNPCs: EntityAIBustDoor, the goal that lets an NPC break through doors. The
// stand-in NPC has no door breaking, so the goal never starts; it is here for the goal-suppression
// mixin and owner lookup.
package noppes.npcs.ai;

import net.minecraft.class_1352;

import noppes.npcs.entity.EntityNPCInterface;

public class EntityAIBustDoor extends class_1352 {
	private final EntityNPCInterface mob;

	public EntityAIBustDoor(EntityNPCInterface mob) {
		this.mob = mob;
	}

	@Override
	public boolean method_6264() {
		return false;
	}
}
