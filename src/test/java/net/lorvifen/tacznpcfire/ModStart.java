package net.lorvifen.tacznpcfire;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

/**
 * The program started as the loader starts it, once per test JVM: every "main" entrypoint of
 * fabric.mod.json (the gun and NPC mods' stand-ins among them), and for tests that play the
 * in-JVM client as well, every "client" entrypoint after them. Then one stand-in server on a world
 * of its own, started anew on that world when a test stopped it.
 */
public final class ModStart {
    private static boolean clientStarted;
    private static MinecraftServer server;
    private static Path world;

    private ModStart() {
    }

    public static synchronized TaczNpcFireMod mod() {
        if (TaczNpcFireMod.get() == null) {
            FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        }
        return TaczNpcFireMod.get();
    }

    /** The program's client half: the "client" entrypoints, run once after the main ones. */
    public static synchronized void client() {
        mod();
        if (!clientStarted) {
            clientStarted = true;
            FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                    .forEach(ClientModInitializer::onInitializeClient);
        }
    }

    /** The running stand-in server (a new one on the same world, with its level, if none runs). */
    public static synchronized MinecraftServer server() {
        mod();
        if (server == null || !server.method_3806()) {
            try {
                world = world == null ? Files.createTempDirectory("world") : world;
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            server = new MinecraftServer(world);
            server.start();
        }
        return server;
    }

    /** Stops the running server (it saves its world) and starts a new one on the same world and config. */
    public static synchronized MinecraftServer restart() {
        server().stop();
        return server();
    }
}
