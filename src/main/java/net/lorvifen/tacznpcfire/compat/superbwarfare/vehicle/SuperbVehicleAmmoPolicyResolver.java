/*
 * Chooses the ammo policy for one weapon: a null global policy falls back to the defaults, and a
 * GLOBAL scope returns that base policy without looking at overrides. In any other scope, the
 * first override whose weapon key matches replaces the base.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import java.util.List;

import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAmmoPolicy;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAmmoPolicyScope;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponAmmoPolicy;

final class SuperbVehicleAmmoPolicyResolver {
    private SuperbVehicleAmmoPolicyResolver() {}

    static SuperbVehicleAmmoPolicy resolve(String scope, SuperbVehicleAmmoPolicy global,
                                           List<SuperbVehicleWeaponAmmoPolicy> overrides,
                                           String weaponKey) {
        SuperbVehicleAmmoPolicy base = global == null ? SuperbVehicleAmmoPolicy.defaults() : global;
        if (SuperbVehicleAmmoPolicyScope.parse(scope) == SuperbVehicleAmmoPolicyScope.GLOBAL) return base;
        // Null entries are skipped, and if two overrides share a key, the earlier one in the list
        // wins.
        if (overrides != null) for (SuperbVehicleWeaponAmmoPolicy rule : overrides) {
            if (rule != null && rule.weaponKey().equals(weaponKey)) return rule.policy();
        }
        return base;
    }
}
