// Stand-in for TaCZ (com.tacz.guns): LivingEntityReload, a reload of the held gun: it starts (and
// posts the reload event), and after the gun's feed time fills the magazine, from the dummy
// reserve when the stack has one; a reload from empty also chambers a round.
package com.tacz.guns.entity.shooter;

import cn.sh1rocu.tacz.api.LogicalSide;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.ReloadState;
import com.tacz.guns.api.event.common.GunReloadEvent;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.tacz.guns.util.time.GunTime;

import net.minecraft.class_1309;
import net.minecraft.class_1799;

public class LivingEntityReload {
    private final class_1309 shooter;
    private final ShooterDataHolder data;
    private final LivingEntityDrawGun draw;

    public LivingEntityReload(class_1309 shooter, ShooterDataHolder data, LivingEntityDrawGun draw) {
        this.shooter = shooter;
        this.data = data;
        this.draw = draw;
    }

    public void reload() {
        class_1799 stack = data.currentGun();
        IGun gun = IGun.getIGunOrNull(stack);
        GunData gunData = gunData(gun, stack);
        if (gunData == null || data.reloadStateType.isReloading() || draw.getDrawCoolDown() > 0L || data.isBolting) {
            return;
        }
        int ammo = gun.getCurrentAmmoCount(stack);
        if (ammo >= gunData.getAmmoAmount() || gun.useDummyAmmo(stack) && gun.getDummyAmmoAmount(stack) <= 0) {
            return;
        }
        data.reloadStateType = ammo <= 0 && !gun.hasBulletInBarrel(stack)
                ? ReloadState.StateType.EMPTY_RELOADING : ReloadState.StateType.TACTICAL_RELOADING;
        data.reloadTimestamp = GunTime.nowMillis();
        GunReloadEvent.CALLBACK.invoker().onReload(new GunReloadEvent(shooter, stack, LogicalSide.of(shooter.method_37908())));
    }

    public void cancelReload() {
        data.reloadStateType = ReloadState.StateType.NOT_RELOADING;
        data.reloadTimestamp = -1L;
    }

    public void tickReload() {
        if (!data.reloadStateType.isReloading()) {
            return;
        }
        class_1799 stack = data.currentGun();
        IGun gun = IGun.getIGunOrNull(stack);
        GunData gunData = gunData(gun, stack);
        if (gunData == null) {
            cancelReload();
            return;
        }
        boolean empty = data.reloadStateType == ReloadState.StateType.EMPTY_RELOADING;
        GunData.ReloadTime feed = gunData.getReloadData().getFeed();
        float seconds = empty ? feed.getEmptyTime() : feed.getTacticalTime();
        if (GunTime.nowMillis() - data.reloadTimestamp < (long) (seconds * 1000.0F)) {
            return;
        }
        int ammo = gun.getCurrentAmmoCount(stack);
        int loaded = Math.max(0, gunData.getAmmoAmount() - ammo);
        // Without a dummy reserve the magazine fills to capacity without taking any ammo items,
        // unlike TaCZ, where a survival reload normally takes its rounds from the holder's
        // inventory.
        if (gun.useDummyAmmo(stack)) {
            loaded = Math.min(loaded, gun.getDummyAmmoAmount(stack));
            gun.setDummyAmmoAmount(stack, gun.getDummyAmmoAmount(stack) - loaded);
        }
        ammo += loaded;
        if (empty && gunData.getBolt() != GunData.Bolt.OPEN_BOLT && ammo > 0) {
            ammo--;
            gun.setBulletInBarrel(stack, true);
        }
        gun.setCurrentAmmoCount(stack, ammo);
        cancelReload();
    }

    private static GunData gunData(IGun gun, class_1799 stack) {
        return gun == null ? null : TimelessAPI.getCommonGunIndex(gun.getGunId(stack)).map(CommonGunIndex::getGunData).orElse(null);
    }
}
