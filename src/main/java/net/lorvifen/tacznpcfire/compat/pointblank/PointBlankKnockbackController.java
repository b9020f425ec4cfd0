/*
 * Cancels a knockback event when the interval policy refuses it, passing the target, the level's
 * method_8510 value and the configured interval. It acts only for a class_1657 target on a level
 * whose field_9236 is false. It also requires that the damage context opened by
 * PointBlankDamagePolicy.hurtHitScan is active for that target with the pointblank id and HITSCAN
 * delivery, so knockback from other sources passes through. The policy instance is shared static
 * state, and clearForTests resets it.
 */
package net.lorvifen.tacznpcfire.compat.pointblank;

import net.lorvifen.tacznpcfire.TaczNpcFireConfig;
import net.lorvifen.tacznpcfire.weapon.ManagedGunDamageContext;
import net.lorvifen.warfare.fabric.event.LivingKnockBackEvent;
import net.minecraft.class_1309;
import net.minecraft.class_1657;

/** Limits knockback on players from PointBlank hitscan shots to at most once per configured interval. */
public final class PointBlankKnockbackController {
    private static final PointBlankKnockbackIntervalPolicy POLICY = new PointBlankKnockbackIntervalPolicy();

    private PointBlankKnockbackController() {
    }

    public static void onLivingKnockBack(LivingKnockBackEvent event) {
        if (event == null || event.isCanceled()) {
            return;
        }
        class_1309 target = event.getEntity();
        if (!(target instanceof class_1657) || target.method_37908().field_9236) {
            return;
        }
        if (!"pointblank".equals(ManagedGunDamageContext.currentAdapterId())
                || ManagedGunDamageContext.currentDelivery() != ManagedGunDamageContext.Delivery.HITSCAN
                || !ManagedGunDamageContext.isActiveForTarget(target)) {
            return;
        }
        // A refusal cancels the event; an allowed knockback leaves the event untouched.
        if (!POLICY.allow(target, target.method_37908().method_8510(),
                TaczNpcFireConfig.pointBlankKnockbackIntervalTicks())) {
            event.setCanceled(true);
        }
    }

    static void clearForTests() {
        POLICY.clear();
    }
}
