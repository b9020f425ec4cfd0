// Stand-in for CustomNPCs: EntityAIMoveIndoors, the goal that sends an NPC indoors at night. The
// stand-in NPC has no indoor seeking, so the goal never starts; it is here for the goal-suppression
// mixin and owner lookup.
package noppes.npcs.ai;

import net.minecraft.class_1352;

import noppes.npcs.entity.EntityNPCInterface;

public class EntityAIMoveIndoors extends class_1352 {
	private final EntityNPCInterface theCreature;

	public EntityAIMoveIndoors(EntityNPCInterface theCreature) {
		this.theCreature = theCreature;
	}

	@Override
	public boolean method_6264() {
		return false;
	}
}
