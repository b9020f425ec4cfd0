// Stand-in for Fabric Loader: the launcher's main class, doing the host's part only. Run it with
// the agent (-javaagent: the stubs jar): it calls the mods' "main" then "client" entrypoints,
// starts the stand-in server (one level, one player, whom the in-JVM client plays as), ticks
// server and client and stops them.
package net.fabricmc.loader.impl.launch;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class StandInMain {
    private static final int TICKS = 20;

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
        class_310 client = class_310.method_1551();
        client.start();
        MinecraftServer server = new MinecraftServer(null);
        server.start();
        class_3222 player = server.addPlayer("Player");
        client.joinAs(player);
        System.out.println("[stand-in] Server started; " + player.method_5820() + " joined");
        for (int i = 0; i < TICKS; i++) {
            server.tick();
            client.method_1574();
            client.method_1523(false);
        }
        System.out.println("[stand-in] Ticked " + server.method_3780() + " times");
        client.leave();
        server.stop();
        System.out.println("[stand-in] Server stopped");
    }
}
