/*
 * Reports the outcome of one shot attempt: a status, whether a round was fired, and the native
 * loaded-round count.
 */
package net.lorvifen.tacznpcfire.weapon;

public record ManagedGunShotResult(ManagedGunShotResult.Status status, boolean shot, int nativeLoadedRounds) {
    public enum Status {
        UNAVAILABLE,
        UNSUPPORTED,
        READY,
        COOLDOWN,
        NO_LOADED_ROUND,
        FIRED,
        FAILED
    }

    /**
     * Uses -1 for the loaded count because no native state could be read.
     */
    public static ManagedGunShotResult unavailable() {
        return new ManagedGunShotResult(Status.UNAVAILABLE, false, -1);
    }
}
