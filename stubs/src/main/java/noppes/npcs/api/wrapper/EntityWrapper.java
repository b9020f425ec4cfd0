// Stand-in for CustomNPCs: the script API's wrapper of an entity (a script's npc, event.npc,
// event.target); getMCEntity() hands back the wrapped entity, say(...) shows a line from it to the
// players nearby.
package noppes.npcs.api.wrapper;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2561;

public class EntityWrapper {
	private static final double SAY_RANGE = 20.0D;
	private final class_1297 entity;

	public EntityWrapper(class_1297 entity) {
		this.entity = entity;
	}

	public class_1297 getMCEntity() {
		return entity;
	}

	public void say(String message) {
		class_2561 line = class_2561.method_43470(entity.method_5476().getString() + ": " + message);
		for (class_1657 player : entity.method_37908().method_18467(class_1657.class, entity.method_5829().method_1014(SAY_RANGE),
				player -> player.method_5739(entity) <= SAY_RANGE)) {
			player.method_7353(line, false);
		}
	}
}
