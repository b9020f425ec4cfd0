// Stand-in for CustomNPCs: EntityAIFindShade, the goal that sends an NPC into shade in daylight.
// The stand-in NPC has no shade seeking, so the goal never starts; it is here for the goal-
// suppression mixin and owner lookup.
package noppes.npcs.ai;

import net.minecraft.class_1352;

import noppes.npcs.entity.EntityNPCInterface;

public class EntityAIFindShade extends class_1352 {
	private final EntityNPCInterface theCreature;

	public EntityAIFindShade(EntityNPCInterface theCreature) {
		this.theCreature = theCreature;
	}

	@Override
	public boolean method_6264() {
		return false;
	}
}
