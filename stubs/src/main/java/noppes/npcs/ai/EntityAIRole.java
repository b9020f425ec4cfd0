// Stand-in for CustomNPCs: EntityAIRole, the goal that runs an NPC's role (follower, trader, ...).
// The stand-in NPC has no roles, so the goal never starts; it is here for the goal-suppression
// mixin and owner lookup.
package noppes.npcs.ai;

import net.minecraft.class_1352;

import noppes.npcs.entity.EntityNPCInterface;

public class EntityAIRole extends class_1352 {
	private final EntityNPCInterface npc;

	public EntityAIRole(EntityNPCInterface npc) {
		this.npc = npc;
	}

	@Override
	public boolean method_6264() {
		return false;
	}
}
