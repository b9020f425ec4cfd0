package net.lorvifen.tacznpcfire.compat.superbwarfare;

import com.atsuishio.superbwarfare.data.StringOrVec3;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootPos;

import java.util.Locale;

/** Mount of a vehicle weapon, derived from its shoot position. */
public enum SuperbVehicleWeaponMount {
    /** Default mount for any transform other than a weapon station or the vehicle body. */
    PRIMARY_TURRET,
    /** A shoot position whose transform names a weapon station. */
    PASSENGER_STATION,
    /** A vehicle-fixed gun aimed along a passenger's direction. */
    SEAT_WEAPON,
    /** A gun fixed to the vehicle body. */
    BODY_FIXED;

    /**
     * Any missing data or failure while reading the shoot position yields PRIMARY_TURRET, never an
     * exception.
     */
    public static SuperbVehicleWeaponMount from(GunData data) {
        if (data == null) {
            return PRIMARY_TURRET;
        }
        try {
            ShootPos shootPos = data.get(GunProp.SHOOT_POS);
            if (shootPos == null) {
                return PRIMARY_TURRET;
            }
            var transform = shootPos.getTransform();
            SuperbVehicleWeaponMount base = fromTransform(transform);
            // A vehicle-fixed gun is reclassified as a seat weapon only when one of its directions
            // is "passenger".
            if (base == BODY_FIXED && usesPassengerDirection(shootPos)) {
                return SEAT_WEAPON;
            }
            return base;
        } catch (Throwable ignored) {
            return PRIMARY_TURRET;
        }
    }

    /**
     * Matching ignores case and surrounding space; "weaponstation" anywhere in the name wins,
     * while "vehicle" must match exactly.
     */
    public static SuperbVehicleWeaponMount fromTransform(String transform) {
        String normalized = transform == null ? "" : transform.trim().toLowerCase(Locale.ROOT);
        if (normalized.contains("weaponstation")) {
            return PASSENGER_STATION;
        }
        if (normalized.equals("vehicle")) {
            return BODY_FIXED;
        }
        return PRIMARY_TURRET;
    }

    /**
     * Turret and body guns share the primary channel; station and seat weapons do not.
     */
    public boolean usesPrimaryChannel() {
        return this == PRIMARY_TURRET || this == BODY_FIXED;
    }

    /** True if any shoot direction is the string "passenger". */
    private static boolean usesPassengerDirection(ShootPos shootPos) {
        if (shootPos == null) {
            return false;
        }
        var directions = shootPos.getDirections();
        if (directions == null) {
            return false;
        }
        for (StringOrVec3 direction : directions) {
            if (direction != null && direction.isString()
                    && "passenger".equalsIgnoreCase(direction.getString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blank or unknown names fall back to PRIMARY_TURRET rather than failing.
     */
    public static SuperbVehicleWeaponMount parse(String value) {
        if (value == null || value.isBlank()) {
            return PRIMARY_TURRET;
        }
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return PRIMARY_TURRET;
        }
    }
}
