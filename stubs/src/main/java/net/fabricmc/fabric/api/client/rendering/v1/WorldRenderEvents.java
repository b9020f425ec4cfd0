// Stand-in for Fabric API: WorldRenderEvents, the stages of rendering the level. Fired by the
// stand-in world renderer.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

/**
 * Only three world render stages here, unlike Fabric API, which also has others such as START,
 * BEFORE_ENTITIES and END.
 */
public final class WorldRenderEvents {
    public static final Event<AfterEntities> AFTER_ENTITIES = new Event<>(listeners -> context -> {
        for (AfterEntities listener : listeners) {
            listener.afterEntities(context);
        }
    });
    public static final Event<AfterTranslucent> AFTER_TRANSLUCENT = new Event<>(listeners -> context -> {
        for (AfterTranslucent listener : listeners) {
            listener.afterTranslucent(context);
        }
    });
    public static final Event<Last> LAST = new Event<>(listeners -> context -> {
        for (Last listener : listeners) {
            listener.onLast(context);
        }
    });

    @FunctionalInterface
    public interface AfterEntities {
        void afterEntities(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface AfterTranslucent {
        void afterTranslucent(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface Last {
        void onLast(WorldRenderContext context);
    }
}
