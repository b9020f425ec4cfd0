// Stand-in for TaCZ (com.tacz.guns): GunScriptGuard, runs one operation of a gun's script only
// while the shooter still holds that gun, and turns a failing script into the fallback.
package com.tacz.guns.entity.shooter;

import com.tacz.guns.api.item.IGun;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2960;

import org.slf4j.LoggerFactory;

public final class GunScriptGuard {
    private GunScriptGuard() {
    }

    public static Object run(ShooterDataHolder data, class_1309 shooter, class_2960 gunId, String operation,
                             Supplier<?> callback, Object fallback) {
        class_1799 held = shooter.method_6047();
        IGun gun = IGun.getIGunOrNull(held);
        if (gun == null || !Objects.equals(gunId, gun.getGunId(held))) {
            return fallback;
        }
        try {
            Object result = callback.get();
            return result == null ? fallback : result;
        } catch (RuntimeException failure) {
            LoggerFactory.getLogger("tacz").warn("Gun script {} of {} failed", operation, gunId, failure);
            return fallback;
        }
    }
}
