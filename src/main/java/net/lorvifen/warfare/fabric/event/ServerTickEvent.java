/*
 * Tick event with Pre and Post subtypes that store no server; getServer asks ServerLifecycleHooks
 * for the current one on each call.
 */
package net.lorvifen.warfare.fabric.event;

import net.lorvifen.warfare.fabric.platform.ServerLifecycleHooks;
import net.minecraft.server.MinecraftServer;

public abstract class ServerTickEvent extends Event {
    public MinecraftServer getServer() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    public static final class Pre extends ServerTickEvent {
    }

    public static final class Post extends ServerTickEvent {
    }
}
