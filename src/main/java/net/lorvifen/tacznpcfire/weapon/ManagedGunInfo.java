/*
 * Describes one weapon as an adapter reports it: whether it is supported, its id, native fire
 * rate, fire mode, rounds loaded, magazine size and category.
 */
package net.lorvifen.tacznpcfire.weapon;

import net.lorvifen.tacznpcfire.ManagedGunCategory;

public record ManagedGunInfo(String adapterId,
                             boolean supported,
                             String weaponId,
                             int nativeRpm,
                             String fireMode,
                             int loadedRounds,
                             int magazineCapacity,
                             ManagedGunCategory category) {
    /**
     * Placeholder for an adapter that cannot read the weapon. It uses -1 for loaded rounds and
     * capacity, 0 for fire rate and empty strings for the ids and mode.
     */
    public static ManagedGunInfo unavailable(String adapterId) {
        return new ManagedGunInfo(adapterId == null ? "" : adapterId, false, "",
                0, "", -1, -1, ManagedGunCategory.UNKNOWN);
    }
}
