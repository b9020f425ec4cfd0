// Stand-in for TaCZ (com.tacz.guns): GunReloadEvent, posted when an entity starts reloading a gun.
package com.tacz.guns.api.event.common;

import cn.sh1rocu.tacz.api.LogicalSide;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1309;
import net.minecraft.class_1799;

public final class GunReloadEvent extends GunEntityEvent {
    public static final Event<Callback> CALLBACK = new Event<>(listeners -> event -> {
        for (Callback listener : listeners) {
            listener.onReload(event);
        }
    });

    public GunReloadEvent(class_1309 entity, class_1799 gunItemStack, LogicalSide logicalSide) {
        super(entity, gunItemStack, logicalSide);
    }

    public class_1309 getEntity() {
        return entity;
    }

    @FunctionalInterface
    public interface Callback {
        void onReload(GunReloadEvent event);
    }
}
