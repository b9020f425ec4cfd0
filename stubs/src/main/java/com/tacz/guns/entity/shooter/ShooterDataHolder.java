// Stand-in for TaCZ (com.tacz.guns): ShooterDataHolder, the gun state of one shooter. Absolute
// times are GunTime milliseconds; shootTimestamp is relative to baseTimestamp; -1 means unset.
package com.tacz.guns.entity.shooter;

import com.tacz.guns.api.entity.ReloadState;
import com.tacz.guns.resource.modifier.AttachmentCacheProperty;
import com.tacz.guns.util.time.GunTime;

import java.util.function.Supplier;

import net.minecraft.class_1799;

/**
 * Keeps one shooter's gun state in public fields; initialData puts every field back to its start
 * value and reads baseTimestamp from GunTime again, and currentGun never returns null.
 */
public class ShooterDataHolder {
    public long baseTimestamp = GunTime.nowMillis();
    public long shootTimestamp = -1L;
    public Supplier<class_1799> currentGunItem;
    public long drawTimestamp = -1L;
    public float currentPutAwayTimeS;
    public boolean isBolting;
    public long boltTimestamp = -1L;
    public ReloadState.StateType reloadStateType = ReloadState.StateType.NOT_RELOADING;
    public long reloadTimestamp = -1L;
    public float sprintTimeS;
    public long sprintTimestamp = -1L;
    public boolean isAiming;
    public float aimingProgress;
    public AttachmentCacheProperty cacheProperty;

    public void initialData() {
        baseTimestamp = GunTime.nowMillis();
        shootTimestamp = -1L;
        currentGunItem = null;
        drawTimestamp = -1L;
        currentPutAwayTimeS = 0.0F;
        isBolting = false;
        boltTimestamp = -1L;
        reloadStateType = ReloadState.StateType.NOT_RELOADING;
        reloadTimestamp = -1L;
        sprintTimeS = 0.0F;
        sprintTimestamp = -1L;
        isAiming = false;
        aimingProgress = 0.0F;
        cacheProperty = null;
    }

    public void setCurrentGunItem(Supplier<class_1799> currentGunItem) {
        this.currentGunItem = currentGunItem;
    }

    /** The gun stack this shooter holds now, or the empty stack. */
    public class_1799 currentGun() {
        class_1799 stack = currentGunItem == null ? null : currentGunItem.get();
        return stack == null ? class_1799.field_8037 : stack;
    }
}
