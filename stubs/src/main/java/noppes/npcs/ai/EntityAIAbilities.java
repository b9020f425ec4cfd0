// Stand-in for CustomNPCs: EntityAIAbilities, the goal that uses an NPC's special abilities. The
// stand-in NPC has no abilities, so the goal never starts; it is here for the goal-suppression
// mixin and owner lookup.
package noppes.npcs.ai;

import net.minecraft.class_1352;

import noppes.npcs.entity.EntityNPCInterface;

public class EntityAIAbilities extends class_1352 {
	private final EntityNPCInterface npc;

	public EntityAIAbilities(EntityNPCInterface npc) {
		this.npc = npc;
	}

	@Override
	public boolean method_6264() {
		return false;
	}
}
