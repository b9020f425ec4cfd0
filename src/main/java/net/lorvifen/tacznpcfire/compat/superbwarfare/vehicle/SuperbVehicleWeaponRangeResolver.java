/*
 * Derives a weapon's range profile and fire timing from SuperbWarfare gun data. resolve tries, in
 * order, a ray weapon's configured range, a seeking weapon's guided range, and a ballistic
 * estimate from projectile velocity and explosion radius. Each result is paired with the
 * controller's minimum safe distance. Each lookup sits in a catch-all, so a failing property read
 * drops to the next estimate instead of failing the caller.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ProjectileInfo;
import com.atsuishio.superbwarfare.data.gun.SeekType;
import com.atsuishio.superbwarfare.data.gun.SeekWeaponInfo;

import java.util.Locale;

import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponRangeProfile;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponRule;

public final class SuperbVehicleWeaponRangeResolver {
    private SuperbVehicleWeaponRangeResolver() {
    }

    public static SuperbVehicleWeaponRangeProfile resolve(GunData data) {
        // Computed before the null check, so a null gun still gets the controller's minimum as its
        // hard floor.
        double hardMinimum = SuperbVehicleWeaponController.minimumSafeDistance(data);
        if (data == null) {
            return ballisticRange(hardMinimum, 0.0D, false);
        }

        try {
            ProjectileInfo projectile = data.get(GunProp.PROJECTILE);
            String projectileType = projectile == null ? "" : clean(projectile.getItemId());
            if ("ray".equals(projectileType)) {
                // Ray weapons use RANGE, or 128 when it is absent or not positive, clamped to
                // 1..8192.
                return new SuperbVehicleWeaponRangeProfile(
                        hardMinimum,
                        clampRange(positive(data.get(GunProp.RANGE), 128.0D))
                );
            }
        } catch (Throwable ignored) {
        }

        try {
            SeekType seekType = data.get(GunProp.SEEK_TYPE);
            SeekWeaponInfo seekInfo = data.get(GunProp.SEEK_WEAPON_INFO);
            // Only a real seek type with seek info counts; the info's guided range is preferred,
            // then MAX_GUIDED_RANGE, then 256.
            if (seekType != null && seekType != SeekType.NONE && seekInfo != null) {
                double range = positive(seekInfo.getMaxGuidedRange(), positive(data.get(GunProp.MAX_GUIDED_RANGE), 256.0D));
                return new SuperbVehicleWeaponRangeProfile(hardMinimum, clampRange(range));
            }
        } catch (Throwable ignored) {
        }

        double velocity = 0.0D;
        double blastRadius = 0.0D;
        try {
            velocity = positive(data.get(GunProp.VELOCITY), 0.0D);
            blastRadius = positive(data.get(GunProp.EXPLOSION_RADIUS), 0.0D);
        } catch (Throwable ignored) {
        }
        return ballisticRange(hardMinimum, velocity, blastRadius > 0.0D);
    }

    public static int nativeFireWaitTicks(GunData data) {
        if (data == null) {
            return 0;
        }
        try {
            Number value = data.get(GunProp.SHOOT_DELAY);
            // SHOOT_DELAY is truncated to an int and bounded by the rule's clamp; a missing value
            // or a failed read gives 0.
            return SuperbVehicleWeaponRule.clampFireWaitTicks(value == null ? 0 : value.intValue());
        } catch (Throwable error) {
            return 0;
        }
    }

    public static boolean usesEntityProjectile(GunData data) {
        if (data == null) {
            return false;
        }
        try {
            ProjectileInfo projectile = data.get(GunProp.PROJECTILE);
            String type = projectile == null ? "" : clean(projectile.getItemId());
            // Any non-blank projectile id other than ray counts, compared after trimming and
            // lower-casing, so " RAY" is still a ray.
            return !type.isBlank() && !"ray".equals(type);
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Explosive rounds are kept further out. Velocity 20 gives 200 for explosive and 80 for direct
     * fire. Velocity 50 gives 500, clamped to 256, and 200, clamped to 160. With no velocity the
     * values are 192 and 128, and 128 also covers null gun data.
     */
    private static SuperbVehicleWeaponRangeProfile ballisticRange(double hardMinimum, double velocity, boolean explosive) {
        double recommended;
        if (explosive) {
            recommended = Math.max(96.0D, Math.min(256.0D, velocity > 0.0D ? velocity * 10.0D : 192.0D));
        } else {
            recommended = Math.max(48.0D, Math.min(160.0D, velocity > 0.0D ? velocity * 4.0D : 128.0D));
        }
        return new SuperbVehicleWeaponRangeProfile(hardMinimum, recommended);
    }

    private static double positive(Number value, double fallback) {
        return value == null ? fallback : positive(value.doubleValue(), fallback);
    }

    private static double positive(double value, double fallback) {
        // NaN, infinities, zero and negatives all take the fallback.
        return Double.isFinite(value) && value > 0.0D ? value : fallback;
    }

    private static double clampRange(double range) {
        double numericRange = Double.isFinite(range) ? range : 256.0D;
        return Math.max(1.0D, Math.min(8192.0D, numericRange));
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
