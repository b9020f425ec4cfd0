package net.lorvifen.tacznpcfire;

/**
 * Pure measured-burst timing rules.
 */
final class BurstFireTimingPolicy {
    static final int MIN_CONFIGURED_SHOTS = 2;
    static final int MAX_CONFIGURED_SHOTS = 30;

    private BurstFireTimingPolicy() {
    }

    /**
     * A configured burst is complete once at least the configured number of shots has succeeded.
     */
    static boolean completesSequence(int successfulShots, int configuredShotCount) {
        // A configured count of zero or below still needs one success, so a burst never completes
        // with no shots.
        return successfulShots >= Math.max(1, configuredShotCount);
    }

    static int clampConfiguredShotCount(int value) {
        return Math.max(MIN_CONFIGURED_SHOTS, Math.min(MAX_CONFIGURED_SHOTS, value));
    }

    static ShotRange normalizeConfiguredRange(int configuredMin, int configuredMax) {
        int firstConfigured = clampConfiguredShotCount(configuredMin);
        int secondConfigured = clampConfiguredShotCount(configuredMax);
        return firstConfigured <= secondConfigured
                ? new ShotRange(firstConfigured, secondConfigured)
                : new ShotRange(secondConfigured, firstConfigured);
    }

    /**
     * Selects an inclusive sampled shot count. Both bounds are clamped first, so an invalid
     * configuration cannot produce an out-of-range burst length.
     */
    static int selectConfiguredShotCount(int configuredMin, int configuredMax, int randomValue) {
        ShotRange range = normalizeConfiguredRange(configuredMin, configuredMax);
        // The range is inclusive. For example, 3 to 5 gives width 3, and floorMod keeps negative
        // random values in 0 to 2.
        int width = range.maxShots() - range.minShots() + 1;
        return range.minShots() + Math.floorMod(randomValue, width);
    }

    /**
     * minShots <= maxShots, and both lie within 2 to 30 when built by normalizeConfiguredRange.
     */
    record ShotRange(int minShots, int maxShots) {
    }
}
