/*
 * Applies one PointBlank hitscan hit to target as a mob attack from shooter, returning
 * method_5643's result. The target's field_6008 value is saved, zeroed for the call, and restored
 * in finally even if damage throws. The damage context scope stays open during the call, so
 * listeners such as PointBlankKnockbackController can see the hitscan delivery.
 */
package net.lorvifen.tacznpcfire.compat.pointblank;

import net.lorvifen.tacznpcfire.compat.VanillaRuntimeAccess;
import net.lorvifen.tacznpcfire.weapon.ManagedGunDamageContext;
import net.minecraft.class_1297;
import net.minecraft.class_1309;

final class PointBlankDamagePolicy {
    private PointBlankDamagePolicy() {
    }

    static boolean hurtHitScan(class_1309 shooter, class_1297 target, float damage) {
        int previousInvulnerableTime = target.field_6008;
        target.field_6008 = 0;
        try (ManagedGunDamageContext.Scope ignored = ManagedGunDamageContext.open(
                "pointblank", shooter, target, ManagedGunDamageContext.Delivery.HITSCAN)) {
            return target.method_5643(VanillaRuntimeAccess.mobAttack(shooter), damage);
        } finally {
            target.field_6008 = previousInvulnerableTime;
        }
    }
}
