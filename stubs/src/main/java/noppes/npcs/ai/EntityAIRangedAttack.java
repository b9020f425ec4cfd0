// Stand-in for CustomNPCs: EntityAIRangedAttack, the NPC's ranged attack: a shot every two seconds
// at a target it can see beyond melee reach and within sixteen blocks.
package noppes.npcs.ai;

import net.minecraft.class_1309;
import net.minecraft.class_1352;

import noppes.npcs.entity.EntityNPCInterface;

public class EntityAIRangedAttack extends class_1352 {
	private static final double MIN_RANGE = 2.0D;
	private static final double MAX_RANGE = 16.0D;
	private EntityNPCInterface npc;
	private int cooldown;

	public EntityAIRangedAttack(EntityNPCInterface npc) {
		this.npc = npc;
	}

	@Override
	public boolean method_6264() {
		class_1309 target = npc.method_5968();
		return target != null && target.method_5805() && npc.method_5739(target) > MIN_RANGE && npc.method_5739(target) <= MAX_RANGE
				&& npc.method_6057(target);
	}

	@Override
	public void method_6269() {
		cooldown = 40;
	}

	@Override
	public void method_6268() {
		class_1309 target = npc.method_5968();
		if (target != null && --cooldown <= 0) {
			npc.method_6104(net.minecraft.class_1268.field_5808);
			target.method_5643(npc.method_48923().method_48812(npc), 2.0F);
			cooldown = 40;
		}
	}
}
