// Stand-in for CustomNPCs: EntityAIAttackTarget, the NPC's melee attack: runs at its target and
// hits it once a second when within reach.
package noppes.npcs.ai;

import java.util.EnumSet;

import net.minecraft.class_1309;
import net.minecraft.class_1352;

import noppes.npcs.entity.EntityNPCInterface;

/**
 * Fixed two-block reach and twenty-tick hit delay here; CustomNPCs takes both from the NPC's melee
 * stats.
 */
public class EntityAIAttackTarget extends class_1352 {
	private static final double REACH = 2.0D;
	private EntityNPCInterface npc;
	private int cooldown;

	public EntityAIAttackTarget(EntityNPCInterface npc) {
		this.npc = npc;
		method_6265(EnumSet.of(class_4134.field_18405));
	}

	@Override
	public boolean method_6264() {
		class_1309 target = npc.method_5968();
		return target != null && target.method_5805();
	}

	@Override
	public void method_6269() {
		cooldown = 0;
	}

	@Override
	public void method_6270() {
		npc.method_5942().method_6340();
	}

	@Override
	public void method_6268() {
		class_1309 target = npc.method_5968();
		if (target == null) {
			return;
		}
		npc.method_5942().method_6335(target, 1.2D);
		if (cooldown > 0) {
			cooldown--;
		} else if (npc.method_5739(target) <= REACH) {
			npc.method_6121(target);
			cooldown = 20;
		}
	}
}
