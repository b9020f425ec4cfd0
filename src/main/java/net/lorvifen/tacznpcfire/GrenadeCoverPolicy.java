/*
 * Pure decision helpers for grenade cover. They classify an explosive by class name, judge whether
 * a grenade has landed, decide whether an NPC scans and reacts, compute when the danger ends, and
 * gate cover starts and repeated searches. Every method is static and keeps no state, taking all
 * timing as millisecond values from the caller.
 */
package net.lorvifen.tacznpcfire;

/**
 * Pure rules for grenade-only emergency cover.  Supported explosives must be
 * listed explicitly.
 */
final class GrenadeCoverPolicy {
    static final long DEFAULT_FUSE_MS = 3000L;
    static final long AFTERMATH_MS = 500L;
    static final long MIN_SAMPLE_AGE_MS = 150L;
    static final long IMMINENT_FUSE_MS = 1400L;
    static final long SEARCH_RETRY_INTERVAL_MS = 250L;
    /**
     * Squared threshold of 0.1 blocks per tick; it is compared against squared per-tick movement
     * so no square root is needed.
     */
    static final double LANDED_SPEED_SQR = 0.1D * 0.1D;

    private static final String LR_TACTICAL_GRENADE =
            "me.xjqsh.lrtactical.entity.GrenadeEntity";

    private GrenadeCoverPolicy() {
    }

    static boolean isSupportedExplosive(String entityClassName) {
        return LR_TACTICAL_GRENADE.equals(entityClassName);
    }

    static boolean isLanded(long ageMs, boolean onGround, double movementPerTickSqr) {
        // Ground contact alone counts as landed. Otherwise the grenade must be at least 150 ms old
        // and moving at most 0.1 per tick, e.g. 0.08 per tick gives 0.0064, which is at most 0.01.
        // A non-finite sample, such as the initial infinity, never passes.
        return onGround || ageMs >= MIN_SAMPLE_AGE_MS
                && Double.isFinite(movementPerTickSqr)
                && movementPerTickSqr <= LANDED_SPEED_SQR;
    }

    static boolean shouldScan(boolean inCombat,
                              boolean idleAutonomyEnabled,
                              boolean positiveLegalRangedMarker) {
        return inCombat && idleAutonomyEnabled && positiveLegalRangedMarker;
    }

    static boolean shouldReact(boolean inCombat,
                               boolean idleAutonomyEnabled,
                               boolean positiveLegalRangedMarker,
                               double distanceSquared,
                               double dangerRadius,
                               boolean landed,
                               long remainingFuseMs) {
        // The radius is floored at 1, so a 0.5 radius still reacts within 1 block. The last check
        // keeps the reaction alive up to 500 ms after the fuse runs out: remaining -400 passes,
        // -500 does not.
        final double radius = Math.max(1D, dangerRadius);
        return shouldScan(
                inCombat, idleAutonomyEnabled, positiveLegalRangedMarker)
                && distanceSquared <= radius * radius
                && (landed || remainingFuseMs <= IMMINENT_FUSE_MS)
                && remainingFuseMs + AFTERMATH_MS > 0L;
    }

    static long safeAfterMs(long spawnedAtMs, long fuseMs) {
        // A negative fuse is treated as zero; a grenade spawned at 10000 with a 3000 fuse gives
        // 13500.
        return spawnedAtMs + Math.max(0L, fuseMs) + AFTERMATH_MS;
    }

    static boolean coverStartAllowed(boolean grenadeThreat,
                                     long now,
                                     long coverGroundCooldownUntil) {
        // A grenade threat bypasses the cover cooldown.
        return grenadeThreat || now >= coverGroundCooldownUntil;
    }

    static boolean searchRetryAllowed(int threatEntityId,
                                      int lastSearchedEntityId,
                                      long now,
                                      long nextAllowedSearchAt) {
        // A different threat may be searched at once; the same one waits until
        // nextAllowedSearchAt.
        return threatEntityId != lastSearchedEntityId || now >= nextAllowedSearchAt;
    }
}
