// Stand-in for TaCZ (com.tacz.guns): GunReloadEvent, posted when an entity starts reloading a gun.
package com.tacz.guns.api.event.common;

import cn.sh1rocu.tacz.api.LogicalSide;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1309;
import net.minecraft.class_1799;

public final class GunReloadEvent {
    public static final Event<Callback> CALLBACK = new Event<>(listeners -> event -> {
        for (Callback listener : listeners) {
            listener.onReload(event);
        }
    });

    private final class_1309 entity;
    private final class_1799 gunItemStack;
    private final LogicalSide logicalSide;

    public GunReloadEvent(class_1309 entity, class_1799 gunItemStack, LogicalSide logicalSide) {
        this.entity = entity;
        this.gunItemStack = gunItemStack;
        this.logicalSide = logicalSide;
    }

    public class_1309 getEntity() {
        return entity;
    }

    public class_1799 getGunItemStack() {
        return gunItemStack;
    }

    public LogicalSide getLogicalSide() {
        return logicalSide;
    }

    @FunctionalInterface
    public interface Callback {
        void onReload(GunReloadEvent event);
    }
}
