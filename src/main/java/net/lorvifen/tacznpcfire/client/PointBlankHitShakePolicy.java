/*
 * Drives the camera hurt shake for point-blank hits in place of the vanilla one. A point-blank hit
 * starts a 10-tick shake and a cooldown equal to the interval clamped to 0..50, and the next hurt
 * animation supplies the shake direction. tick counts both down, and the camera getters return
 * these values instead of the vanilla ones while the override flag is set. Any call whose interval
 * clamps to zero wipes all state.
 */
package net.lorvifen.tacznpcfire.client;

final class PointBlankHitShakePolicy {
    static final int VANILLA_SHAKE_TICKS = 10;
    static final int MAX_INTERVAL_TICKS = 50;

    private int cooldownRemainingTicks;
    private int shakeRemainingTicks;
    private boolean overrideVanilla;
    private boolean captureDirection;
    private boolean directionCaptured;
    private float direction;

    void onDamage(boolean pointBlankHit, int intervalTicks) {
        int interval = clampInterval(intervalTicks);
        if (interval <= 0) {
            clear();
            return;
        }
        // A non-point-blank hit clears the override, so ordinary damage shakes the vanilla way;
        // the cooldown keeps running.
        if (!pointBlankHit) {
            int cooldown = cooldownRemainingTicks;
            clear();
            cooldownRemainingTicks = cooldown;
            return;
        }

        overrideVanilla = true;
        // While the cooldown runs, further point-blank hits keep the override on but do not
        // restart the shake. The camera may therefore see a hurt time of zero, meaning no shake.
        if (cooldownRemainingTicks > 0) {
            return;
        }

        cooldownRemainingTicks = interval;
        shakeRemainingTicks = VANILLA_SHAKE_TICKS;
        // The direction is taken from the next hurt animation only. Resetting directionCaptured
        // keeps an older direction from leaking into this shake.
        captureDirection = true;
        directionCaptured = false;
    }

    void onHurtAnimation(float incomingDirection, int intervalTicks) {
        if (clampInterval(intervalTicks) <= 0) {
            clear();
            return;
        }
        // Only one direction is recorded per started shake. Later hurt animations leave it
        // unchanged.
        if (!captureDirection) {
            return;
        }

        direction = incomingDirection;
        directionCaptured = true;
        captureDirection = false;
    }

    void tick(int intervalTicks) {
        if (clampInterval(intervalTicks) <= 0) {
            clear();
            return;
        }

        if (cooldownRemainingTicks > 0) {
            cooldownRemainingTicks--;
        }
        if (shakeRemainingTicks > 0) {
            shakeRemainingTicks--;
        }
    }

    /**
     * While overridden, this returns the remaining shake ticks even once they reach zero. The
     * vanilla value returns only after a non-point-blank hit or clear.
     */
    int cameraHurtTime(int vanillaHurtTime, int intervalTicks) {
        return clampInterval(intervalTicks) > 0 && overrideVanilla
                ? shakeRemainingTicks
                : vanillaHurtTime;
    }

    int cameraHurtDuration(int vanillaHurtDuration, int intervalTicks) {
        return clampInterval(intervalTicks) > 0 && overrideVanilla
                ? VANILLA_SHAKE_TICKS
                : vanillaHurtDuration;
    }

    float cameraHurtDirection(float vanillaHurtDirection, int intervalTicks) {
        if (clampInterval(intervalTicks) <= 0 || !overrideVanilla
                || shakeRemainingTicks <= 0 || !directionCaptured) {
            return vanillaHurtDirection;
        }
        return direction;
    }

    boolean active() {
        return overrideVanilla;
    }

    void clear() {
        cooldownRemainingTicks = 0;
        shakeRemainingTicks = 0;
        overrideVanilla = false;
        captureDirection = false;
        directionCaptured = false;
        direction = 0.0F;
    }

    /**
     * Limits the interval to 0..50. For example, 80 becomes 50 and -5 becomes 0.
     */
    private static int clampInterval(int intervalTicks) {
        return Math.max(0, Math.min(MAX_INTERVAL_TICKS, intervalTicks));
    }
}
