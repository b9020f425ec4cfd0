/*
 * Pairs a weapon key with an ammunition policy. The key is trimmed and cut to 128 characters, and
 * a null policy is replaced by SuperbVehicleAmmoPolicy.defaults().
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

/** One size-limited ammunition override for a weapon key. */
public record SuperbVehicleWeaponAmmoPolicy(String weaponKey, SuperbVehicleAmmoPolicy policy) {
    public SuperbVehicleWeaponAmmoPolicy {
        weaponKey = weaponKey == null ? "" : weaponKey.trim();
        if (weaponKey.length() > 128) {
            weaponKey = weaponKey.substring(0, 128);
        }
        policy = policy == null ? SuperbVehicleAmmoPolicy.defaults() : policy;
    }
}
