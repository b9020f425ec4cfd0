/*
 * Tracks one pending reload: the tick it ends and the rounds reserved for it.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

final class SuperbVehicleWeaponAmmoState {
    /** Server tick at which the current reload ends. */
    long reloadEndTick;
    int reservedRounds;

    /**
     * True only when both fields are positive; begin clamps the end tick to at least 1, so a
     * started reload with rounds never reads as idle.
     */
    boolean reloading() {
        return reloadEndTick > 0L && reservedRounds > 0;
    }

    void begin(long endTick, int rounds) {
        reloadEndTick = Math.max(1L, endTick);
        reservedRounds = Math.max(0, rounds);
    }

    void clear() {
        reloadEndTick = 0L;
        reservedRounds = 0;
    }
}
