// Stand-in for CustomNPCs: EntityAIClearTarget, an NPC drops a target that has died or got more
// than thirty-two blocks away.
package noppes.npcs.ai.target;

import net.minecraft.class_1309;
import net.minecraft.class_1352;

import noppes.npcs.entity.EntityNPCInterface;

public class EntityAIClearTarget extends class_1352 {
	private static final double RANGE = 32.0D;
	private final EntityNPCInterface npc;

	public EntityAIClearTarget(EntityNPCInterface npc) {
		this.npc = npc;
	}

	@Override
	public boolean method_6264() {
		class_1309 target = npc.method_5968();
		return target != null && (!target.method_5805() || npc.method_5739(target) > RANGE);
	}

	@Override
	public boolean method_6266() {
		return false;
	}

	@Override
	public void method_6269() {
		npc.method_5980(null);
	}
}
