// Stand-in for CustomNPCs: EntityAILook, an NPC with a target keeps facing it.
package noppes.npcs.ai;

import java.util.EnumSet;

import net.minecraft.class_1352;

import noppes.npcs.entity.EntityNPCInterface;

public class EntityAILook extends class_1352 {
	private final EntityNPCInterface npc;

	public EntityAILook(EntityNPCInterface npc) {
		this.npc = npc;
		method_6265(EnumSet.of(class_4134.field_18406));
	}

	@Override
	public boolean method_6264() {
		return npc.method_5968() != null;
	}

	@Override
	public void method_6268() {
		npc.faceEntity(npc.method_5968());
	}
}
