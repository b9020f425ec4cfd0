package net.lorvifen.tacznpcfire;

/** Bounded sight-loss memory used to retain one already selected hostile target. */
final class CombatTargetMemory {
    private CombatTargetMemory() {
    }

    static boolean isActive(int rememberedTargetId, int targetId, long rememberedUntilMs,
            long nowMs, boolean targetAllowedIgnoringSight) {
        // A zero expiry means there is no memory. The expiry instant itself still counts as
        // active.
        return targetAllowedIgnoringSight
                && rememberedTargetId == targetId
                && rememberedUntilMs > 0L
                && nowMs <= rememberedUntilMs;
    }
}
