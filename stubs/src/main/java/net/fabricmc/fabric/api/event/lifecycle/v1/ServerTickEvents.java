// Stand-in for Fabric API: ServerTickEvents, fired by the stand-in MinecraftServer around each tick.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Fires listeners in registration order at server tick start and end; unlike Fabric API, this stub
 * has no per-world tick events.
 */
public final class ServerTickEvents {
	public static final Event<StartTick> START_SERVER_TICK = new Event<>(listeners -> server -> {
		for (StartTick listener : listeners) {
			listener.onStartTick(server);
		}
	});
	public static final Event<EndTick> END_SERVER_TICK = new Event<>(listeners -> server -> {
		for (EndTick listener : listeners) {
			listener.onEndTick(server);
		}
	});

	@FunctionalInterface
	public interface StartTick {
		void onStartTick(MinecraftServer server);
	}

	@FunctionalInterface
	public interface EndTick {
		void onEndTick(MinecraftServer server);
	}
}
