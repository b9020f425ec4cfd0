/*
 * Forwards Fabric client lifecycle, tick, disconnect and world-render callbacks to
 * WarfarePlatform.EVENT_BUS as Warfare event objects. initialize registers every listener once,
 * and a static flag stops repeat calls from registering duplicates. Across ticks it remembers the
 * last local player it saw, so it can post a Clone event when the client's player object is
 * replaced. Disconnect clears that memory so no Clone spans two connections.
 */
package net.lorvifen.warfare.fabric.client;

import net.lorvifen.warfare.fabric.event.ClientPlayerNetworkEvent;
import net.lorvifen.warfare.fabric.event.ClientTickEvent;
import net.lorvifen.warfare.fabric.event.RenderLevelStageEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_746;

/**
 * Bridges Fabric client lifecycle and render hooks to Warfare's client events.
 */
public final class WarfareClientHooks {
    /**
     * Blocks a second initialize call, which would otherwise register each Fabric listener again
     * and post every event twice.
     */
    private static boolean initialized;
    /**
     * Player object seen at the end of the previous client tick; null before any tick with a
     * player and after a disconnect.
     */
    private static class_746 previous;

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        // WarfarePlatform.finishSetup runs once the client has started, which is after this
        // initializer returns.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> WarfarePlatform.finishSetup());
        ClientTickEvents.START_CLIENT_TICK.register(client -> WarfarePlatform.EVENT_BUS.post(new ClientTickEvent.Pre()));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // A Clone is posted only when both the remembered and the current player are non-null
            // and are different instances, so a change from null or to null posts nothing.
            if (previous != null && client.field_1724 != null && previous != client.field_1724) {
                WarfarePlatform.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(previous, client.field_1724));
            }
            // Updated after the comparison so the next tick compares against this tick's player,
            // and the Post tick event fires after any Clone.
            previous = client.field_1724;
            WarfarePlatform.EVENT_BUS.post(new ClientTickEvent.Post());
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            WarfarePlatform.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            // Cleared so the first player of the next connection is not reported as a clone of the
            // last one.
            previous = null;
        });
        WorldRenderEvents.AFTER_ENTITIES.register(context ->
                WarfarePlatform.EVENT_BUS.post(new RenderLevelStageEvent(context, RenderLevelStageEvent.Stage.AFTER_ENTITIES)));
        // Fabric's translucent stage is reported under the AFTER_TRANSLUCENT_BLOCKS stage name.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(context ->
                WarfarePlatform.EVENT_BUS.post(new RenderLevelStageEvent(context, RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS)));
        // Fabric's last hook posts two stages in a fixed order, AFTER_PARTICLES and then
        // AFTER_LEVEL, so listeners for either stage run at the same point in the frame.
        WorldRenderEvents.LAST.register(context -> {
            WarfarePlatform.EVENT_BUS.post(new RenderLevelStageEvent(context, RenderLevelStageEvent.Stage.AFTER_PARTICLES));
            WarfarePlatform.EVENT_BUS.post(new RenderLevelStageEvent(context, RenderLevelStageEvent.Stage.AFTER_LEVEL));
        });
    }
}
