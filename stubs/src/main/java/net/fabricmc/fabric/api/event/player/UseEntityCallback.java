// Stand-in for Fabric API: UseEntityCallback, a player using a hand on an entity. The first
// listener that does not pass decides the result.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_3966;

@FunctionalInterface
public interface UseEntityCallback {
	Event<UseEntityCallback> EVENT = new Event<>(listeners -> (player, level, hand, entity, hitResult) -> {
		for (UseEntityCallback listener : listeners) {
			class_1269 result = listener.interact(player, level, hand, entity, hitResult);
			if (result != class_1269.field_5811) {
				return result;
			}
		}
		return class_1269.field_5811;
	});

	class_1269 interact(class_1657 player, class_1937 level, class_1268 hand, class_1297 entity, class_3966 hitResult);
}
