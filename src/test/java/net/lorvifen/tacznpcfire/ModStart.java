package net.lorvifen.tacznpcfire;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

/**
 * The mod's start as the loader runs it (every "main" entrypoint of fabric.mod.json), once per
 * test JVM, and one stand-in server started after it.
 */
public final class ModStart {
    private static MinecraftServer server;

    private ModStart() {
    }

    public static synchronized TaczNpcFireMod mod() {
        if (TaczNpcFireMod.get() == null) {
            FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        }
        return TaczNpcFireMod.get();
    }

    public static synchronized MinecraftServer server() {
        mod();
        if (server == null) {
            server = new MinecraftServer(null);
            server.start();
        }
        return server;
    }
}
