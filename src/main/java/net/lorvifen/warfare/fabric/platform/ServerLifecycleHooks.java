/*
 * Holds one static server reference. getCurrentServer returns whatever the last setCurrentServer
 * call stored, and null before any call.
 */
package net.lorvifen.warfare.fabric.platform;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static MinecraftServer server;

    public static MinecraftServer getCurrentServer() {
        return server;
    }

    public static void setCurrentServer(MinecraftServer value) {
        server = value;
    }
}
