package net.lorvifen.tacznpcfire;

/**
 * Pure rules for an idle NPC's heading.
 */
public final class IdleFacingPolicy {
    /** Finite slew, so abrupt navigation changes cannot cause instant yaw jumps. */
    static final float DEFAULT_MAX_TURN_DEGREES = 12.0F;

    private IdleFacingPolicy() {
    }

    /** Determines whether a persisted movement mode supports idle orientation. */
    static boolean supportsMovementMode(int rawIdleMovementMode) {
        int mode = TaczNpcFireMod.normalizeIdleMovementMode(rawIdleMovementMode);
        return mode == 0
            || mode == 2;
    }

    /**
     * Combat and Mercenary-controlled states keep their own orientation source;
     * this policy only handles an idle NPC.
     */
    static boolean shouldApply(boolean idle, int rawIdleMovementMode, boolean inCombat,
        boolean mercenaryBodyControlled, boolean returnHomeMovementComplete) {
        if (!idle || inCombat || mercenaryBodyControlled) {
            return false;
        }
        int mode = TaczNpcFireMod.normalizeIdleMovementMode(rawIdleMovementMode);
        if (mode == 0) {
            return true;
        }
        return mode == 2
            && returnHomeMovementComplete;
    }

    /** Normalizes a yaw to Minecraft's [-180, 180) range. */
    public static float normalizeYaw(double yawDegrees) {
        if (!Double.isFinite(yawDegrees)) {
            return 0.0F;
        }
        // Java's % keeps the sign of the dividend, so the result lies in (-360, 360) and one
        // adjustment maps it into [-180, 180). For example, 190 becomes -170.
        double normalized = yawDegrees % 360.0D;
        if (normalized < -180.0D) {
            normalized += 360.0D;
        } else if (normalized >= 180.0D) {
            normalized -= 360.0D;
        }
        return (float) normalized;
    }

    /** Computes the next bounded yaw without wrap-around or an overshoot. */
    static float approachYaw(float current, double desired, float maxStepDegrees) {
        float start = normalizeYaw(current);
        float target = normalizeYaw(desired);
        // The delta is normalized so that turning takes the short way round: going from 170 to
        // -170 is a +20 turn.
        float delta = normalizeYaw(target - start);
        // A non-finite or negative step is treated as 0, so the yaw does not move.
        float step = Float.isFinite(maxStepDegrees) ? Math.max(0.0F, maxStepDegrees) : 0.0F;
        if (Math.abs(delta) <= step) {
            return target;
        }
        return normalizeYaw(start + Math.copySign(step, delta));
    }
}
