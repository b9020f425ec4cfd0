// Stand-in for CustomNPCs: EntityAIPounceTarget, the goal that makes an NPC leap at its target. The
// stand-in NPC has no leap attack, so the goal never starts; it is here for the goal-suppression
// mixin and owner lookup.
package noppes.npcs.ai;

import net.minecraft.class_1352;

import noppes.npcs.entity.EntityNPCInterface;

public class EntityAIPounceTarget extends class_1352 {
	private final EntityNPCInterface npc;

	public EntityAIPounceTarget(EntityNPCInterface npc) {
		this.npc = npc;
	}

	@Override
	public boolean method_6264() {
		return false;
	}
}
