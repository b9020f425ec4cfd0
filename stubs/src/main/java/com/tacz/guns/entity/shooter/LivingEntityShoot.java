// Stand-in for TaCZ (com.tacz.guns): LivingEntityShoot, one trigger pull: checks reload, draw,
// bolt, sprint, the fire rate and the rounds, spends the round, posts the shoot event and has the
// gun's script send the bullets off.
package com.tacz.guns.entity.shooter;

import cn.sh1rocu.tacz.api.LogicalSide;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.event.common.GunShootEvent;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.item.ModernKineticGunScriptAPI;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import java.util.function.Supplier;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2960;

public class LivingEntityShoot {
    private final class_1309 shooter;
    private final ShooterDataHolder data;
    private final LivingEntityDrawGun draw;

    public LivingEntityShoot(class_1309 shooter, ShooterDataHolder data, LivingEntityDrawGun draw) {
        this.shooter = shooter;
        this.data = data;
        this.draw = draw;
    }

    /** timestamp: the shot's time relative to data.baseTimestamp. */
    public ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw, long timestamp) {
        class_1799 stack = data.currentGun();
        IGun gun = IGun.getIGunOrNull(stack);
        if (gun == null) {
            return ShootResult.UNKNOWN_FAIL;
        }
        class_2960 gunId = gun.getGunId(stack);
        GunData gunData = TimelessAPI.getCommonGunIndex(gunId).map(CommonGunIndex::getGunData).orElse(null);
        if (gunData == null) {
            return ShootResult.UNKNOWN_FAIL;
        }
        if (data.reloadStateType.isReloading()) {
            return ShootResult.IS_RELOADING;
        }
        if (draw.getDrawCoolDown() > 0L) {
            return ShootResult.IS_DRAWING;
        }
        if (data.isBolting) {
            return ShootResult.IS_BOLTING;
        }
        if (data.sprintTimeS > 0.0F) {
            return ShootResult.IS_SPRINTING;
        }
        if (data.shootTimestamp >= 0L && timestamp - data.shootTimestamp < shotIntervalMs(gun.getRPM(stack))) {
            return ShootResult.COOL_DOWN;
        }
        boolean barrel = gun.hasBulletInBarrel(stack);
        int ammo = gun.getCurrentAmmoCount(stack);
        GunData.Bolt bolt = gunData.getBolt();
        if (bolt == GunData.Bolt.OPEN_BOLT ? ammo <= 0 : !barrel) {
            return bolt != GunData.Bolt.OPEN_BOLT && ammo > 0 ? ShootResult.NEED_BOLT : ShootResult.NO_AMMO;
        }
        Object result = GunScriptGuard.run(data, shooter, gunId, "shoot", () -> {
            // The round leaves: an open bolt feeds straight from the magazine, a closed bolt
            // fires the chambered round and chambers the next, a manual action needs a bolt.
            if (bolt == GunData.Bolt.OPEN_BOLT) {
                gun.setCurrentAmmoCount(stack, ammo - 1);
            } else if (bolt == GunData.Bolt.CLOSED_BOLT && ammo > 0) {
                gun.setCurrentAmmoCount(stack, ammo - 1);
            } else {
                gun.setBulletInBarrel(stack, false);
            }
            data.shootTimestamp = timestamp;
            LogicalSide side = LogicalSide.of(shooter.method_37908());
            GunShootEvent.CALLBACK.invoker().onShoot(new GunShootEvent(shooter, stack, side));
            ModernKineticGunScriptAPI api = new ModernKineticGunScriptAPI();
            api.setShooter(shooter);
            api.setItemStack(stack);
            api.setDataHolder(data);
            api.shootOnce(pitch, yaw);
            return ShootResult.SUCCESS;
        }, ShootResult.UNKNOWN_FAIL);
        return (ShootResult) result;
    }

    static long shotIntervalMs(int rpm) {
        return 60_000L / Math.max(1, rpm);
    }
}
