/*
 * Subscribes to TACZ gun events. Pre-phase hurt events go to one NpcRangedDamageService built from
 * the registry and policy resolver. Server-side shoot and reload callbacks forward the entity and
 * gun item stack to ManagedGunObservationBus. Each call adds another set of listeners, so calling
 * register twice would handle every event twice.
 */
package net.lorvifen.tacznpcfire;

import cn.sh1rocu.tacz.api.LogicalSide;

import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.tacz.guns.api.event.common.GunReloadEvent;
import com.tacz.guns.api.event.common.GunShootEvent;

import java.util.function.Function;

import net.lorvifen.tacznpcfire.weapon.ManagedGunObservationBus;
import net.minecraft.class_1309;

final class TaczEventCompat_1_1_8 {
    private TaczEventCompat_1_1_8() {
    }

    static void register(TaczNpcFireMod mod,
                         ManagedNpcStateRegistry stateRegistry,
                         Function<NpcFireState, TaczNpcFireMod.Policy> policyResolver) {
        NpcRangedDamageService rangedDamageService = new NpcRangedDamageService(stateRegistry, policyResolver);
        // The casts select the callback interface each event expects for the method reference and
        // the lambdas.
        EntityHurtByGunEvent.PRE.register((EntityHurtByGunEvent.PreCallBack) rangedDamageService::onTaczGunHurtPre);
        GunShootEvent.CALLBACK.register((GunShootEvent.Callback) event -> {
            // Client-side events are ignored, and only shots with a non-null shooter are
            // published.
            if (event == null || event.getLogicalSide() != LogicalSide.SERVER) return;
            class_1309 shooter = event == null ? null : event.getShooter();
            if (shooter != null) {
                ManagedGunObservationBus.publishShot(shooter, event.getGunItemStack());
            }
        });
        GunReloadEvent.CALLBACK.register((GunReloadEvent.Callback) event -> {
            // Reloads pass the same server-only, non-null filter before publishReload.
            if (event == null || event.getLogicalSide() != LogicalSide.SERVER) return;
            class_1309 entity = event == null ? null : event.getEntity();
            if (entity != null) {
                ManagedGunObservationBus.publishReload(entity, event.getGunItemStack());
            }
        });
    }
}
