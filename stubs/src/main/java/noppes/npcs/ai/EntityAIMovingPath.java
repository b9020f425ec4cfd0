// Stand-in for CustomNPCs: EntityAIMovingPath, an idle NPC walks its path point by point, round
// and round.
package noppes.npcs.ai;

import java.util.EnumSet;

import net.minecraft.class_1352;
import net.minecraft.class_2338;

import noppes.npcs.entity.EntityNPCInterface;

/**
 * Always loops, never pausing, in this stub; CustomNPCs can also backtrack and pause at points.
 */
public class EntityAIMovingPath extends class_1352 {
	private EntityNPCInterface npc;

	public EntityAIMovingPath(EntityNPCInterface npc) {
		this.npc = npc;
		method_6265(EnumSet.of(class_4134.field_18405));
	}

	@Override
	public boolean method_6264() {
		return npc.method_5968() == null && !npc.ais.movingPath.isEmpty();
	}

	@Override
	public boolean method_6266() {
		return npc.method_5968() == null && !npc.method_5942().method_6357();
	}

	@Override
	public void method_6269() {
		npc.ais.movingPos = Math.floorMod(npc.ais.movingPos, npc.ais.movingPath.size());
		class_2338 point = npc.ais.movingPath.get(npc.ais.movingPos++);
		npc.method_5942().method_6337(point.method_10263() + 0.5D, point.method_10264(), point.method_10260() + 0.5D, 1.0D);
	}
}
