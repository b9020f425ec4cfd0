// Stand-in for Fabric API: EntityTrackingEvents, a player starting to see an entity. The stand-in
// server fires it when an entity and a player come to share a level.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1297;
import net.minecraft.class_3222;

public final class EntityTrackingEvents {
    public static final Event<StartTracking> START_TRACKING = new Event<>(listeners -> (entity, player) -> {
        for (StartTracking listener : listeners) {
            listener.onStartTracking(entity, player);
        }
    });

    @FunctionalInterface
    public interface StartTracking {
        void onStartTracking(class_1297 trackedEntity, class_3222 player);
    }
}
