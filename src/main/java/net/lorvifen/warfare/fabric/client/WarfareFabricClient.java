/*
 * Client entry point. It refuses to start without the playeranimator mod, then installs the client
 * hooks and registers the config screen on WarfareFabric.MOD_BUS. It then posts the key-mapping
 * and GUI-layer registration events on that bus and connects the packet channels last.
 */
package net.lorvifen.warfare.fabric.client;

import net.lorvifen.tacznpcfire.client.TaczNpcFireClient;
import net.lorvifen.warfare.fabric.WarfareFabric;
import net.lorvifen.warfare.fabric.event.RegisterGuiLayersEvent;
import net.lorvifen.warfare.fabric.event.RegisterKeyMappingsEvent;
import net.lorvifen.warfare.fabric.platform.ModContainer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class WarfareFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Throwing here stops client initialization before any hooks, screens or channels are set
        // up.
        if (!FabricLoader.getInstance().isModLoaded("playeranimator")) {
            throw new IllegalStateException("Lorvifen's Warfare requires Player Animator on clients");
        }

        WarfareClientHooks.initialize();
        TaczNpcFireClient.registerConfigScreen(WarfareFabric.MOD_BUS, new ModContainer("lorvifen_warfare"));
        WarfareFabric.MOD_BUS.post(new RegisterKeyMappingsEvent());
        WarfareFabric.MOD_BUS.post(new RegisterGuiLayersEvent());
        // Runs last, so only channels created before this point get client receivers.
        FabricClientPackets.initialize();
    }
}
