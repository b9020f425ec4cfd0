// Stand-in for CustomNPCs: EntityAIWatchClosest, an NPC watches the nearest player within eight
// blocks.
package noppes.npcs.ai;

import java.util.EnumSet;

import net.minecraft.class_1352;
import net.minecraft.class_1657;

import noppes.npcs.entity.EntityNPCInterface;

public class EntityAIWatchClosest extends class_1352 {
	private static final double RANGE = 8.0D;
	private final EntityNPCInterface npc;
	private class_1657 watched;

	public EntityAIWatchClosest(EntityNPCInterface npc) {
		this.npc = npc;
		method_6265(EnumSet.of(class_4134.field_18406));
	}

	@Override
	public boolean method_6264() {
		watched = null;
		for (class_1657 player : npc.method_37908().method_18467(class_1657.class, npc.method_5829().method_1014(RANGE), class_1657::method_5805)) {
			if (npc.method_5739(player) <= RANGE && (watched == null || npc.method_5858(player) < npc.method_5858(watched))) {
				watched = player;
			}
		}
		return watched != null;
	}

	@Override
	public boolean method_6266() {
		return watched.method_5805() && npc.method_5739(watched) <= RANGE;
	}

	@Override
	public void method_6269() {
		npc.faceEntity(watched);
	}

	@Override
	public void method_6268() {
		npc.faceEntity(watched);
	}
}
