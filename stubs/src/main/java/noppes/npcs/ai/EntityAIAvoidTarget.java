// Stand-in for CustomNPCs: EntityAIAvoidTarget, the goal that makes an NPC keep away from the
// entities it is told to avoid. The stand-in NPC has no entities to avoid, so the goal never
// starts; it is here for the goal-suppression mixin and owner lookup.
package noppes.npcs.ai;

import net.minecraft.class_1352;

import noppes.npcs.entity.EntityNPCInterface;

public class EntityAIAvoidTarget extends class_1352 {
	private final EntityNPCInterface npc;

	public EntityAIAvoidTarget(EntityNPCInterface npc) {
		this.npc = npc;
	}

	@Override
	public boolean method_6264() {
		return false;
	}
}
