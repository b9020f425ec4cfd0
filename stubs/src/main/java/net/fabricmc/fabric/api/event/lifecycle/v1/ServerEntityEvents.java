// Stand-in for Fabric API: ServerEntityEvents, fired by the stand-in ServerLevel when an entity
// enters or leaves it.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1297;
import net.minecraft.class_3218;

public final class ServerEntityEvents {
	public static final Event<Load> ENTITY_LOAD = new Event<>(listeners -> (entity, level) -> {
		for (Load listener : listeners) {
			listener.onLoad(entity, level);
		}
	});
	public static final Event<Unload> ENTITY_UNLOAD = new Event<>(listeners -> (entity, level) -> {
		for (Unload listener : listeners) {
			listener.onUnload(entity, level);
		}
	});

	@FunctionalInterface
	public interface Load {
		void onLoad(class_1297 entity, class_3218 level);
	}

	@FunctionalInterface
	public interface Unload {
		void onUnload(class_1297 entity, class_3218 level);
	}
}
