// Stand-in for TaCZ (com.tacz.guns): LivingEntityDrawGun, takes a gun in hand; the gun cannot fire
// until its draw time (plus the put-away time of the previous one) has passed.
package com.tacz.guns.entity.shooter;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.ReloadState;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.util.time.GunTime;

import java.util.function.Supplier;

import net.minecraft.class_1309;
import net.minecraft.class_1799;

public class LivingEntityDrawGun {
    private final ShooterDataHolder data;

    public LivingEntityDrawGun(class_1309 shooter, ShooterDataHolder data) {
        this.data = data;
    }

    public void draw(Supplier<class_1799> gunItemSupplier) {
        data.currentGunItem = gunItemSupplier;
        data.drawTimestamp = GunTime.nowMillis();
        data.reloadStateType = ReloadState.StateType.NOT_RELOADING;
        data.reloadTimestamp = -1L;
        data.isBolting = false;
        data.boltTimestamp = -1L;
    }

    /** Milliseconds until the drawn gun is ready; 0 when ready or when no draw is running. */
    public long getDrawCoolDown() {
        if (data.drawTimestamp < 0L) {
            return 0L;
        }
        class_1799 stack = data.currentGun();
        IGun gun = IGun.getIGunOrNull(stack);
        float drawSeconds = gun == null ? 0.0F : TimelessAPI.getCommonGunIndex(gun.getGunId(stack))
                .map(index -> index.getGunData().getDrawTime()).orElse(0.0F);
        long total = (long) Math.ceil((drawSeconds + data.currentPutAwayTimeS) * 1000.0F);
        return Math.max(0L, total - (GunTime.nowMillis() - data.drawTimestamp));
    }
}
