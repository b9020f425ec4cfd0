// Stand-in for CustomNPCs: EntityAIWorldLines, the goal that makes an NPC speak its lines to
// players nearby. The stand-in NPC has no world lines, so the goal never starts; it is here for the
// goal-suppression mixin and owner lookup.
package noppes.npcs.ai;

import net.minecraft.class_1352;

import noppes.npcs.entity.EntityNPCInterface;

public class EntityAIWorldLines extends class_1352 {
	private final EntityNPCInterface npc;

	public EntityAIWorldLines(EntityNPCInterface npc) {
		this.npc = npc;
	}

	@Override
	public boolean method_6264() {
		return false;
	}
}
