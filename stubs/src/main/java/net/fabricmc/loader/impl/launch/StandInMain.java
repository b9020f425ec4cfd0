// Stand-in for Fabric Loader: the launcher's main class, doing the host's part only. Run it with
// the agent (-javaagent: the stubs jar): it calls the mods' "main" then "client" entrypoints,
// starts the stand-in server (one level, one player), ticks it and stops it.
package net.fabricmc.loader.impl.launch;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

public final class StandInMain {
    private static final int TICKS = 20;

    private StandInMain() {
    }

    public static void main(String[] args) {
        if (!MixinAgent.isActive()) {
            throw new IllegalStateException("Start the JVM with -javaagent:<the stubs jar>, which applies the mods' mixins");
        }
        FabricLoader loader = FabricLoader.getInstance();
        for (ModInitializer initializer : loader.getEntrypoints("main", ModInitializer.class)) {
            initializer.onInitialize();
        }
        for (ClientModInitializer initializer : loader.getEntrypoints("client", ClientModInitializer.class)) {
            initializer.onInitializeClient();
        }
        MinecraftServer server = new MinecraftServer(null);
        server.start();
        System.out.println("[stand-in] Server started; " + server.addPlayer("Player").method_5820() + " joined");
        for (int i = 0; i < TICKS; i++) {
            server.tick();
        }
        System.out.println("[stand-in] Ticked " + server.method_3780() + " times");
        server.stop();
        System.out.println("[stand-in] Server stopped");
    }
}
