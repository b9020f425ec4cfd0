// Stand-in for TaCZ (com.tacz.guns): GunShootEvent, posted when a shooter's trigger pull is
// accepted (before its bullets leave).
package com.tacz.guns.api.event.common;

import cn.sh1rocu.tacz.api.LogicalSide;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1309;
import net.minecraft.class_1799;

public final class GunShootEvent extends GunEntityEvent {
    public static final Event<Callback> CALLBACK = new Event<>(listeners -> event -> {
        for (Callback listener : listeners) {
            listener.onShoot(event);
        }
    });

    public GunShootEvent(class_1309 shooter, class_1799 gunItemStack, LogicalSide logicalSide) {
        super(shooter, gunItemStack, logicalSide);
    }

    public class_1309 getShooter() {
        return entity;
    }

    @FunctionalInterface
    public interface Callback {
        void onShoot(GunShootEvent event);
    }
}
