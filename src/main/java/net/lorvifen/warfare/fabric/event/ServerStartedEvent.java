/*
 * Holds the MinecraftServer given at construction and hands it to bus listeners through getServer.
 */
package net.lorvifen.warfare.fabric.event;

import net.minecraft.server.MinecraftServer;

public final class ServerStartedEvent extends Event {
    private final MinecraftServer server;

    public ServerStartedEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return this.server;
    }
}
