// Stand-in for CustomNPCs: EntityAITransform, the goal that switches an NPC to its alternate form.
// The stand-in NPC has no alternate form, so the goal never starts; it is here for the goal-
// suppression mixin and owner lookup.
package noppes.npcs.ai;

import net.minecraft.class_1352;

import noppes.npcs.entity.EntityNPCInterface;

public class EntityAITransform extends class_1352 {
	private final EntityNPCInterface npc;

	public EntityAITransform(EntityNPCInterface npc) {
		this.npc = npc;
	}

	@Override
	public boolean method_6264() {
		return false;
	}
}
