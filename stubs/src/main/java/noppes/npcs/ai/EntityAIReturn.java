// Stand-in for CustomNPCs: EntityAIReturn, an idle NPC beyond its walking range walks back home.
package noppes.npcs.ai;

import java.util.EnumSet;

import net.minecraft.class_1352;
import net.minecraft.class_2338;

import noppes.npcs.entity.EntityNPCInterface;

public class EntityAIReturn extends class_1352 {
	private EntityNPCInterface npc;

	public EntityAIReturn(EntityNPCInterface npc) {
		this.npc = npc;
		method_6265(EnumSet.of(class_4134.field_18405));
	}

	private boolean awayFromHome() {
		class_2338 home = npc.ais.startPos();
		double range = Math.max(1, npc.ais.walkingRange);
		return npc.method_5649(home.method_10263() + 0.5D, home.method_10264(), home.method_10260() + 0.5D) > range * range;
	}

	@Override
	public boolean method_6264() {
		return npc.method_5968() == null && awayFromHome();
	}

	@Override
	public boolean method_6266() {
		return method_6264();
	}

	@Override
	public void method_6269() {
		class_2338 home = npc.ais.startPos();
		npc.method_5942().method_6337(home.method_10263() + 0.5D, home.method_10264(), home.method_10260() + 0.5D, 1.0D);
	}

	/** A walk that ended short of home (blocked) is tried again. */
	@Override
	public void method_6268() {
		if (npc.method_5942().method_6357()) {
			method_6269();
		}
	}
}
