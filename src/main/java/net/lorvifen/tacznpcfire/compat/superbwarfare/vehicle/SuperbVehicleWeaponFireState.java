/*
 * Holds mutable per-weapon timing state for vehicle fire: a fire-preparation window that may pause
 * vehicle movement, plus burst and throttling fields. Callers are expected to call beginTick each
 * tick before prepareForFire, which records that the weapon was evaluated and whether a pause was
 * requested. A preparation kept for the same target past its wait plus the timeout is abandoned,
 * and movement is then released for a short retry window.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import java.util.UUID;

final class SuperbVehicleWeaponFireState {
    /**
     * Ticks allowed after the ready tick before an unchanged preparation is declared timed out.
     */
    static final int STOP_ACQUIRE_TIMEOUT_TICKS = 100;
    // After a timed-out preparation, movement is released for this many ticks
    // before another fire pause may be requested.
    static final int STOP_RETRY_RELEASE_TICKS = 20;

    long nextLineOfSightTick;
    boolean lastSafeToFire;
    int burstShotsRemaining;
    long burstPauseUntilTick;
    UUID burstTargetUuid;
    long nextDebugLogTick;
    long nextShotDebugLogTick;
    boolean evaluatedThisTick;
    boolean pauseRequestedThisTick;
    UUID firePreparationTargetUuid;
    int firePreparationWaitTicks;
    boolean firePreparationPausesMovement;
    long firePreparationReadyTick;
    long firePreparationDeadlineTick;
    long firePauseRetryAfterTick;

    void beginTick() {
        evaluatedThisTick = false;
        pauseRequestedThisTick = false;
    }

    PreparationStatus prepareForFire(UUID targetUuid, long gameTime, int waitTicks, boolean pausesMovement) {
        evaluatedThisTick = true;
        // Inside the release window no preparation is tracked, so movement is not paused until the
        // window ends.
        if (gameTime < firePauseRetryAfterTick) {
            cancelPreparation();
            return PreparationStatus.RELEASING_MOVEMENT;
        }

        int clampedWait = Math.max(0, waitTicks);
        // A null target never matches, so each call with no target restarts the wait.
        boolean sameTarget = targetUuid != null && targetUuid.equals(firePreparationTargetUuid);
        boolean sameConfiguration = sameTarget
                && firePreparationWaitTicks == clampedWait
                && firePreparationPausesMovement == pausesMovement;
        // Only a change of target, wait or pause flag restarts the clock. Example: waitTicks 10 at
        // tick 100 gives ready at 110 and deadline at 210; calls at 110 to 209 return READY, the
        // call at 210 returns TIMED_OUT, and calls at 211 to 229 return RELEASING_MOVEMENT.
        if (!sameConfiguration) {
            firePreparationTargetUuid = targetUuid;
            firePreparationWaitTicks = clampedWait;
            firePreparationPausesMovement = pausesMovement;
            firePreparationReadyTick = gameTime + clampedWait;
            firePreparationDeadlineTick = firePreparationReadyTick + STOP_ACQUIRE_TIMEOUT_TICKS;
        }

        if (gameTime >= firePreparationDeadlineTick) {
            cancelPreparation();
            firePauseRetryAfterTick = gameTime + STOP_RETRY_RELEASE_TICKS;
            return PreparationStatus.TIMED_OUT;
        }
        pauseRequestedThisTick = pausesMovement;
        return gameTime >= firePreparationReadyTick ? PreparationStatus.READY : PreparationStatus.WAITING;
    }

    void cancelPreparation() {
        firePreparationTargetUuid = null;
        firePreparationWaitTicks = 0;
        firePreparationPausesMovement = false;
        firePreparationReadyTick = 0L;
        firePreparationDeadlineTick = 0L;
        pauseRequestedThisTick = false;
    }

    /**
     * Unlike cancelPreparation, this also clears the retry window, so the next prepareForFire can
     * start a pause immediately.
     */
    void resetFirePause() {
        cancelPreparation();
        firePauseRetryAfterTick = 0L;
        evaluatedThisTick = false;
    }

    enum PreparationStatus {
        WAITING,
        READY,
        TIMED_OUT,
        RELEASING_MOVEMENT
    }

    void resetBurst() {
        burstShotsRemaining = 0;
        burstPauseUntilTick = 0L;
        burstTargetUuid = null;
    }
}
