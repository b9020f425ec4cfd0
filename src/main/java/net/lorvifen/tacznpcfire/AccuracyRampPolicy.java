package net.lorvifen.tacznpcfire;

/**
 * Pure accuracy-ramp limits. Accuracy is a percentage from 0 to 100; with the ramp on, the NPC
 * starts at startAccuracy and climbs to maxAccuracy.
 */
public final class AccuracyRampPolicy {
    static final long MIN_RAMP_TIME_MS = 100L;
    static final long MAX_RAMP_TIME_MS = 60_000L;
    static final double MIN_MAX_RANGE = 1.0;
    static final double MAX_MAX_RANGE = 256.0;
    static final double MAX_MIN_TARGET_SPEED = 1.0;
    private static final double DEFAULT_MAX_ACCURACY = 95.0;
    private static final double DEFAULT_MAX_RANGE = 32.0;
    private static final double DEFAULT_MIN_TARGET_SPEED = 0.02;

    private AccuracyRampPolicy() {
    }

    /**
     * Both values are kept in 0 to 100; a non-finite start becomes 100 and a non-finite maximum
     * 95. With the ramp on, a start above the maximum is swapped with it, so the ramp never runs
     * downwards. With the ramp off the pair is only clamped.
     */
    public static Range normalizeRange(double startAccuracy, double maxAccuracy, boolean enabled) {
        double start = percent(startAccuracy, 100.0);
        double max = percent(maxAccuracy, DEFAULT_MAX_ACCURACY);
        if (enabled && start > max) {
            return new Range(max, start);
        }
        return new Range(start, max);
    }

    static long clampRampTimeMs(long value) {
        return Math.max(MIN_RAMP_TIME_MS, Math.min(MAX_RAMP_TIME_MS, value));
    }

    /**
     * A non-finite range falls back to the default 32 blocks.
     */
    static double clampMaxRange(double value) {
        double finite = Double.isFinite(value) ? value : DEFAULT_MAX_RANGE;
        return Math.max(MIN_MAX_RANGE, Math.min(MAX_MAX_RANGE, finite));
    }

    /**
     * In blocks per tick. A non-finite speed falls back to the default 0.02.
     */
    static double clampMinTargetSpeed(double value) {
        double finite = Double.isFinite(value) ? value : DEFAULT_MIN_TARGET_SPEED;
        return Math.max(0.0, Math.min(MAX_MIN_TARGET_SPEED, finite));
    }

    private static double percent(double value, double fallback) {
        double finite = Double.isFinite(value) ? value : fallback;
        return Math.max(0.0, Math.min(100.0, finite));
    }

    /**
     * startAccuracy <= maxAccuracy whenever the ramp is on.
     */
    public record Range(double startAccuracy, double maxAccuracy) {
    }
}
