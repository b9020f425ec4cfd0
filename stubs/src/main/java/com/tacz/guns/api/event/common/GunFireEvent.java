// Stand-in for TaCZ (com.tacz.guns): GunFireEvent, posted each time a gun sends its bullets off.
package com.tacz.guns.api.event.common;

import cn.sh1rocu.tacz.api.LogicalSide;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1309;
import net.minecraft.class_1799;

public final class GunFireEvent extends GunEntityEvent {
    public static final Event<Callback> CALLBACK = new Event<>(listeners -> event -> {
        for (Callback listener : listeners) {
            listener.onFire(event);
        }
    });

    public GunFireEvent(class_1309 shooter, class_1799 gunItemStack, LogicalSide logicalSide) {
        super(shooter, gunItemStack, logicalSide);
    }

    public class_1309 getShooter() {
        return entity;
    }

    @FunctionalInterface
    public interface Callback {
        void onFire(GunFireEvent event);
    }
}
