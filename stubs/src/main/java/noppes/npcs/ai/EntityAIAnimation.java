// Stand-in for CustomNPCs: EntityAIAnimation, the goal that plays an NPC's idle animations
// (sitting, lying, ...). The stand-in NPC has no animations, so the goal never starts; it is here
// for the goal-suppression mixin and owner lookup.
package noppes.npcs.ai;

import net.minecraft.class_1352;

import noppes.npcs.entity.EntityNPCInterface;

public class EntityAIAnimation extends class_1352 {
	private final EntityNPCInterface npc;

	public EntityAIAnimation(EntityNPCInterface npc) {
		this.npc = npc;
	}

	@Override
	public boolean method_6264() {
		return false;
	}
}
