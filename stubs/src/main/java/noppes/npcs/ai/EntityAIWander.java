// Stand-in for CustomNPCs: EntityAIWander, an idle NPC now and then walks to a random spot within
// its walking range of home.
package noppes.npcs.ai;

import java.util.EnumSet;

import net.minecraft.class_1352;
import net.minecraft.class_2338;

import noppes.npcs.entity.EntityNPCInterface;

public class EntityAIWander extends class_1352 {
	private EntityNPCInterface entity;

	public EntityAIWander(EntityNPCInterface entity) {
		this.entity = entity;
		method_6265(EnumSet.of(class_4134.field_18405));
	}

	@Override
	public boolean method_6264() {
		return entity.method_5968() == null && entity.method_5942().method_6357() && entity.method_59922().method_43048(120) == 0;
	}

	@Override
	public boolean method_6266() {
		return entity.method_5968() == null && !entity.method_5942().method_6357();
	}

	@Override
	public void method_6269() {
		class_2338 home = entity.ais.startPos();
		int range = Math.max(1, entity.ais.walkingRange);
		entity.method_5942().method_6337(home.method_10263() + entity.method_59922().method_43048(2 * range + 1) - range, home.method_10264(),
				home.method_10260() + entity.method_59922().method_43048(2 * range + 1) - range, 1.0D);
	}

	@Override
	public void method_6268() {
	}
}
