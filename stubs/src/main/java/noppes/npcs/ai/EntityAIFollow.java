// Stand-in for CustomNPCs: EntityAIFollow, the goal that makes an NPC follow the one it is told to
// follow. The stand-in NPC has no one to follow, so the goal never starts; it is here for the goal-
// suppression mixin and owner lookup.
package noppes.npcs.ai;

import net.minecraft.class_1352;

import noppes.npcs.entity.EntityNPCInterface;

public class EntityAIFollow extends class_1352 {
	private final EntityNPCInterface npc;

	public EntityAIFollow(EntityNPCInterface npc) {
		this.npc = npc;
	}

	@Override
	public boolean method_6264() {
		return false;
	}
}
