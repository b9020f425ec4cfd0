/*
 * Runs mod start-up: installs the Fabric callbacks, constructs TaczNpcFireMod on MOD_BUS, posts
 * RegisterPayloadHandlersEvent at once, and gives WarfarePlatform.deferSetup a CommonSetupEvent
 * post to run later.
 */
package net.lorvifen.warfare.fabric;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.warfare.fabric.event.CommonSetupEvent;
import net.lorvifen.warfare.fabric.event.RegisterPayloadHandlersEvent;
import net.lorvifen.warfare.fabric.event.WarfareEventBus;
import net.lorvifen.warfare.fabric.platform.ModContainer;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.fabricmc.api.ModInitializer;

/** Fabric entrypoint. */
public final class WarfareFabric implements ModInitializer {
	/**
	 * WarfareHooks posts creative tab contents here; all its other events go to
	 * WarfarePlatform.EVENT_BUS.
	 */
	public static final WarfareEventBus MOD_BUS = new WarfareEventBus();

	public WarfareFabric() {
	}

	@Override
	public void onInitialize() {
		WarfareHooks.initialize();
		new TaczNpcFireMod(MOD_BUS, new ModContainer("lorvifen_warfare"));
		// Posted after the constructor, so any listener the constructor adds to MOD_BUS receives
		// this event.
		MOD_BUS.post(new RegisterPayloadHandlersEvent());
		WarfarePlatform.deferSetup("lorvifen_warfare", () -> MOD_BUS.post(new CommonSetupEvent()));
	}
}
