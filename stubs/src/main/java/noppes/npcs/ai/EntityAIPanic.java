// Stand-in for CustomNPCs: EntityAIPanic, the goal that makes a hurt NPC flee. The stand-in NPC has
// no fleeing, so the goal never starts; it is here for the goal-suppression mixin and owner lookup.
package noppes.npcs.ai;

import net.minecraft.class_1352;

import noppes.npcs.entity.EntityNPCInterface;

public class EntityAIPanic extends class_1352 {
	private final EntityNPCInterface entityCreature;

	public EntityAIPanic(EntityNPCInterface entityCreature) {
		this.entityCreature = entityCreature;
	}

	@Override
	public boolean method_6264() {
		return false;
	}
}
