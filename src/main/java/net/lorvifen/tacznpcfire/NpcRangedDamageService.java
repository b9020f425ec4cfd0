/*
 * Rewrites server-side gun hits to a custom damage amount. If the bullet's WarfareEntityData holds
 * lorvifen_warfare.shotDamage, that value alone decides the result. Otherwise the attacker's
 * NpcFireState comes from the registry, and the policy resolved from it must be enabled with
 * rangedDamageMode 1. Both paths end in applyCustomDamage.
 */
package net.lorvifen.tacznpcfire;

import cn.sh1rocu.tacz.api.LogicalSide;

import com.tacz.guns.api.event.common.EntityHurtByGunEvent;

import java.util.function.Function;

import net.lorvifen.warfare.fabric.persistence.WarfareEntityData;
import net.minecraft.class_1297;
import net.minecraft.class_1309;

final class NpcRangedDamageService {
    /**
     * Upper bound for any applied amount; larger values clamp to it.
     */
    private static final double MAX_CUSTOM_DAMAGE = 4096.0D;

    private final ManagedNpcStateRegistry stateRegistry;
    private final Function<NpcFireState, TaczNpcFireMod.Policy> policyResolver;

    NpcRangedDamageService(ManagedNpcStateRegistry stateRegistry,
                           Function<NpcFireState, TaczNpcFireMod.Policy> policyResolver) {
        this.stateRegistry = stateRegistry;
        this.policyResolver = policyResolver;
    }

    /**
     * Null, already cancelled and non-server events are ignored.
     */
    void onTaczGunHurtPre(EntityHurtByGunEvent.Pre event) {
        if (event == null || event.isCanceled() || event.getLogicalSide() != LogicalSide.SERVER) {
            return;
        }
        class_1297 bullet = event.getBullet();
        // Once method_10573 reports the key with argument 99, the method returns here whatever the
        // value is. A negative amount leaves the event untouched, and the attacker's policy is
        // never consulted.
        if (bullet != null && WarfareEntityData.get(bullet).method_10573("lorvifen_warfare.shotDamage", 99)) {
            double value = WarfareEntityData.get(bullet).method_10574("lorvifen_warfare.shotDamage");
            if (value >= 0.0D) {
                applyCustomDamage(event, value);
            }
            return;
        }
        class_1309 attacker = event.getAttacker();
        class_1297 hurtEntity = event.getHurtEntity();
        // Skips missing parties, self-hits, and attackers for which method_5805 is false.
        if (attacker == null || hurtEntity == null || attacker == hurtEntity || !attacker.method_5805()) {
            return;
        }
        NpcFireState state = stateRegistry.get(attacker);
        if (state == null) {
            return;
        }
        TaczNpcFireMod.Policy policy = policyResolver.apply(state);
        if (policy == null || !policy.enabled || policy.rangedDamageMode != 1) {
            return;
        }
        applyCustomDamage(event, policy.rangedCustomDamage);
    }

    /**
     * Sets the base amount and neutralises headshots with a multiplier of 1.0. For bullets
     * implementing TaczCustomDamageBullet, it also requests single non-armor-piercing damage.
     */
    private static void applyCustomDamage(EntityHurtByGunEvent.Pre event, double value) {
        event.setBaseAmount(customDamage(value));
        event.setHeadshotMultiplier(1.0F);
        if (event.getBullet() instanceof TaczCustomDamageBullet customDamageBullet) {
            customDamageBullet.tacznpcfire$forceSingleNonArmorPiercingDamage();
        }
    }

    /**
     * A non-finite setting falls back to the configured default, and a non-finite default becomes
     * 0. The result is clamped to [0, 4096]. For example, 5000 gives 4096.0f, -3 gives 0.0f, and
     * NaN gives the default.
     */
    private static float customDamage(double configured) {
        double fallback = TaczNpcFireConfig.DEFAULT_RANGED_CUSTOM_DAMAGE.get();
        double clean = Double.isFinite(configured) ? configured : fallback;
        if (!Double.isFinite(clean)) {
            clean = 0.0D;
        }
        return (float) Math.max(0.0D, Math.min(MAX_CUSTOM_DAMAGE, clean));
    }
}
