// Stand-in for CustomNPCs: NpcNearestAttackableTargetGoal, an NPC without a target picks the
// nearest living entity within sixteen blocks that its faction is hostile to: an NPC of a faction
// it is hostile to, or a player (not in creative) it is aggressive to.
package noppes.npcs.ai.target;

import java.util.EnumSet;

import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1657;

import noppes.npcs.controllers.data.Faction;
import noppes.npcs.entity.EntityNPCInterface;

public class NpcNearestAttackableTargetGoal extends class_1352 {
	private static final double RANGE = 16.0D;
	private final EntityNPCInterface mob;
	private class_1309 found;

	public NpcNearestAttackableTargetGoal(EntityNPCInterface mob) {
		this.mob = mob;
		method_6265(EnumSet.of(class_4134.field_18408));
	}

	private boolean hostile(class_1309 other) {
		Faction faction = mob.getFaction();
		if (faction == null || other == mob || !other.method_5805()) {
			return false;
		}
		if (other instanceof EntityNPCInterface npc) {
			return npc.getFaction() != null && faction.hostileToFaction(npc.getFaction().id);
		}
		return other instanceof class_1657 player && !player.method_7337() && faction.isAggressiveToPlayer(player);
	}

	@Override
	public boolean method_6264() {
		found = null;
		if (mob.method_5968() != null) {
			return false;
		}
		for (class_1309 other : mob.method_37908().method_18467(class_1309.class, mob.method_5829().method_1014(RANGE), this::hostile)) {
			if (mob.method_5739(other) <= RANGE && (found == null || mob.method_5858(other) < mob.method_5858(found))) {
				found = other;
			}
		}
		return found != null;
	}

	@Override
	public boolean method_6266() {
		return false;
	}

	@Override
	public void method_6269() {
		mob.method_5980(found);
	}
}
