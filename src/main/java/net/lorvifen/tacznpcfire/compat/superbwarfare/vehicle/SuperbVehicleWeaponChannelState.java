/*
 * Mutable per-channel weapon state: weapon selection, aim stability bound to a target and weapon,
 * the line-of-sight throttle, burst progress and debug-log throttles. The reset methods clear
 * these fields in groups.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import java.util.UUID;

final class SuperbVehicleWeaponChannelState {
    String selectedWeaponName = "";
    String lastFiredWeaponName = "";
    /** Consecutive ticks of stable aim. */
    int aimStableTicks;
    /** Target bound to {@link #aimStableTicks}. */
    UUID aimStableTargetUuid;
    String aimStableWeaponName = "";
    /** Tick from which the next line-of-sight check is allowed. */
    long nextLineOfSightTick;
    /** Last safe-to-fire result. */
    boolean lastSafeToFire;
    boolean syncActive;
    int burstShotsRemaining;
    long burstPauseUntilTick;
    UUID burstTargetUuid;
    String burstWeaponName = "";
    long nextDebugLogTick;
    long nextShotDebugLogTick;

    /**
     * Besides the stability counter and its binding, this also clears lastSafeToFire.
     */
    void resetAim() {
        aimStableTicks = 0;
        aimStableTargetUuid = null;
        aimStableWeaponName = "";
        lastSafeToFire = false;
    }

    /**
     * Clears the shot count, the pause, and the target and weapon the burst was bound to.
     */
    void resetBurst() {
        burstShotsRemaining = 0;
        burstPauseUntilTick = 0L;
        burstTargetUuid = null;
        burstWeaponName = "";
    }

    /**
     * Runs both partial resets and clears selection and sync, but leaves both debug-log ticks
     * untouched, so log throttling carries across resets.
     */
    void reset() {
        selectedWeaponName = "";
        lastFiredWeaponName = "";
        resetAim();
        resetBurst();
        nextLineOfSightTick = 0L;
        syncActive = false;
    }
}
