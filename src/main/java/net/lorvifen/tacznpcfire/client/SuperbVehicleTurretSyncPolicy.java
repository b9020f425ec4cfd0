/*
 * Client-side turret yaw helpers. Server snapshots apply only while the local predictor does not
 * control yaw. nearestYaw re-expresses a target angle as the closest equivalent to the current
 * one, so current 350 with target 10 gives 370.
 */
package net.lorvifen.tacznpcfire.client;

final class SuperbVehicleTurretSyncPolicy {
    private SuperbVehicleTurretSyncPolicy() {
    }

    static boolean applyServerSnapshot(boolean yawControlledByLocalPredictor) {
        return !yawControlledByLocalPredictor;
    }

    static float nearestYaw(float currentYawDegrees, float targetYawDegrees) {
        if (!Float.isFinite(currentYawDegrees) || !Float.isFinite(targetYawDegrees)) {
            return currentYawDegrees;
        }
        float delta = (targetYawDegrees - currentYawDegrees) % 360.0F;
        if (delta >= 180.0F) {
            delta -= 360.0F;
        } else if (delta < -180.0F) {
            delta += 360.0F;
        }
        return currentYawDegrees + delta;
    }
}
