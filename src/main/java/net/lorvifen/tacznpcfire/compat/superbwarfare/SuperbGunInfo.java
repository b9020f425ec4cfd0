/*
 * Immutable result of inspecting a gun stack; unavailable() is the unsupported case with 0 rpm, an
 * empty fire mode, -1 loaded ammo and category UNKNOWN.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

import net.lorvifen.tacznpcfire.ManagedGunCategory;

public record SuperbGunInfo(
        boolean supported,
        int rpm,
        String fireMode,
        int loadedAmmo,
        ManagedGunCategory category) {
    public static SuperbGunInfo unavailable() {
        return new SuperbGunInfo(false, 0, "", -1, ManagedGunCategory.UNKNOWN);
    }
}
