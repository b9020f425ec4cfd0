// Stand-in for TaCZ (com.tacz.guns): LivingEntityBolt, works the bolt to chamber a round from the
// magazine; the bolt takes one shot interval of the gun.
package com.tacz.guns.entity.shooter;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.util.time.GunTime;

import net.minecraft.class_1309;
import net.minecraft.class_1799;

public class LivingEntityBolt {
    private final ShooterDataHolder data;
    private final LivingEntityDrawGun draw;

    public LivingEntityBolt(ShooterDataHolder data, class_1309 shooter, LivingEntityDrawGun draw, LivingEntityShoot shoot) {
        this.data = data;
        this.draw = draw;
    }

    /** Starts a bolt when the chamber is empty and the magazine is not. */
    public void bolt() {
        class_1799 stack = data.currentGun();
        IGun gun = IGun.getIGunOrNull(stack);
        if (gun == null || data.isBolting || data.reloadStateType.isReloading() || draw.getDrawCoolDown() > 0L
                || gun.hasBulletInBarrel(stack) || gun.getCurrentAmmoCount(stack) <= 0) {
            return;
        }
        data.isBolting = true;
        data.boltTimestamp = GunTime.nowMillis();
    }

    public void tickBolt() {
        if (!data.isBolting) {
            return;
        }
        class_1799 stack = data.currentGun();
        IGun gun = IGun.getIGunOrNull(stack);
        if (gun == null) {
            data.isBolting = false;
            return;
        }
        if (GunTime.nowMillis() - data.boltTimestamp < LivingEntityShoot.shotIntervalMs(gun.getRPM(stack))) {
            return;
        }
        int ammo = gun.getCurrentAmmoCount(stack);
        if (ammo > 0) {
            gun.setCurrentAmmoCount(stack, ammo - 1);
            gun.setBulletInBarrel(stack, true);
        }
        data.isBolting = false;
        data.boltTimestamp = -1L;
    }
}
