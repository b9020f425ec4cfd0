// Stand-in for Fabric API: ServerWorldEvents, fired by the stand-in MinecraftServer as it creates
// and unloads its levels.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

public final class ServerWorldEvents {
	public static final Event<Load> LOAD = new Event<>(listeners -> (server, level) -> {
		for (Load listener : listeners) {
			listener.onWorldLoad(server, level);
		}
	});
	public static final Event<Unload> UNLOAD = new Event<>(listeners -> (server, level) -> {
		for (Unload listener : listeners) {
			listener.onWorldUnload(server, level);
		}
	});

	@FunctionalInterface
	public interface Load {
		void onWorldLoad(MinecraftServer server, class_3218 level);
	}

	@FunctionalInterface
	public interface Unload {
		void onWorldUnload(MinecraftServer server, class_3218 level);
	}
}
