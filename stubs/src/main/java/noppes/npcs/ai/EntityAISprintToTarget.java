// Stand-in for CustomNPCs: EntityAISprintToTarget, the goal that makes an NPC sprint to a distant
// target. The stand-in NPC has no sprinting, so the goal never starts; it is here for the goal-
// suppression mixin and owner lookup.
package noppes.npcs.ai;

import net.minecraft.class_1352;

import noppes.npcs.entity.EntityNPCInterface;

public class EntityAISprintToTarget extends class_1352 {
	private final EntityNPCInterface npc;

	public EntityAISprintToTarget(EntityNPCInterface npc) {
		this.npc = npc;
	}

	@Override
	public boolean method_6264() {
		return false;
	}
}
