// Stand-in for CustomNPCs: EntityAIOwnerHurtByTarget, the goal that makes an NPC target whoever
// hurt its owner. The stand-in NPC has no owners, so the goal never starts; it is here for the
// goal-suppression mixin and owner lookup.
package noppes.npcs.ai.target;

import net.minecraft.class_1352;

import noppes.npcs.entity.EntityNPCInterface;

public class EntityAIOwnerHurtByTarget extends class_1352 {
	private final EntityNPCInterface npc;

	public EntityAIOwnerHurtByTarget(EntityNPCInterface npc) {
		this.npc = npc;
	}

	@Override
	public boolean method_6264() {
		return false;
	}
}
