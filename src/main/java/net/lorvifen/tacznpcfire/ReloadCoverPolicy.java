package net.lorvifen.tacznpcfire;

/** Pure tactical-cover entry and progress rules kept independent from Minecraft objects. */
final class ReloadCoverPolicy {
    private ReloadCoverPolicy() {
    }

    static boolean shouldStart(
            boolean tacticalCover,
            boolean npcGun,
            boolean livingRangedTarget,
            boolean reloading,
            boolean targetLineOfSight,
            boolean startCooldownElapsed
    ) {
        return tacticalCover
                && npcGun
                && livingRangedTarget
                && reloading
                && targetLineOfSight
                && startCooldownElapsed;
    }

    static boolean reached(
            double npcX,
            double npcY,
            double npcZ,
            double targetX,
            double targetY,
            double targetZ,
            double horizontalToleranceBlocks,
            double verticalToleranceBlocks
    ) {
        double horizontalX = npcX - targetX;
        double horizontalZ = npcZ - targetZ;
        // Horizontal distance is compared squared, so the tolerances are in blocks and are squared
        // here. The vertical check is separate.
        return horizontalX * horizontalX + horizontalZ * horizontalZ
                        <= horizontalToleranceBlocks * horizontalToleranceBlocks
                && Math.abs(npcY - targetY) <= verticalToleranceBlocks;
    }

    static boolean madeProgress(
            double previousX,
            double previousZ,
            double currentX,
            double currentZ,
            double minimumDistanceSqr
    ) {
        double dx = currentX - previousX;
        double dz = currentZ - previousZ;
        return dx * dx + dz * dz >= minimumDistanceSqr;
    }

    /**
     * Progress toward the destination counts only once the remaining distance has dropped at least
     * minimumProgressBlocks below the best remaining distance seen so far.
     */
    static boolean madeGoalProgress(
            double bestRemainingDistance,
            double currentRemainingDistance,
            double minimumProgressBlocks
    ) {
        // A non-finite best (no best yet) accepts any finite current distance. For example, best
        // 10 with a minimum of 1.5 requires a current distance of 8.5 or less.
        return Double.isFinite(currentRemainingDistance)
                && (!Double.isFinite(bestRemainingDistance)
                || currentRemainingDistance
                <= Math.max(0.0D, bestRemainingDistance - minimumProgressBlocks));
    }

    static boolean stalled(
            boolean positionInitialized,
            long lastProgressMs,
            long nowMs,
            long stuckTimeoutMs
    ) {
        return positionInitialized
                && lastProgressMs > 0L
                && nowMs - lastProgressMs >= Math.max(1L, stuckTimeoutMs);
    }

    /** Lower is better; the second distance weighs a fifth as much as the first. */
    static double candidateScore(double distanceFromTargetSqr, double distanceFromNpcSqr) {
        return Math.max(0.0D, distanceFromTargetSqr)
                + Math.max(0.0D, distanceFromNpcSqr) * 0.2D;
    }

    /**
     * Geometry-only quality score for a cover neighborhood.
     *
     * Lower is better. Adds penalties for uncovered neighbors, descent, and a cluttered
     * neighborhood, with an extra penalty when fewer than two neighbors are open.
     */
    static double candidateScore(
            double distanceFromTargetSqr,
            double distanceFromNpcSqr,
            double coveredNeighborRatio,
            int openNeighborCount,
            double downwardBlocks
    ) {
        double ratio = Math.max(0.0D, Math.min(1.0D, coveredNeighborRatio));
        // The open neighbor count is clamped to [0, 4]. For example, 1 open neighbor costs 3×1.75
        // + 1×8 = 13.25, and 0 open costs 7 + 16 = 23.
        int open = Math.max(0, Math.min(4, openNeighborCount));
        // No covered neighbors adds 28; full coverage adds nothing.
        double coveragePenalty = (1.0D - ratio) * 28.0D;
        double openPenalty = (4 - open) * 1.75D;
        if (open < 2) openPenalty += (2 - open) * 8.0D;
        return Math.max(0.0D, distanceFromTargetSqr) * 0.45D
                + Math.max(0.0D, distanceFromNpcSqr) * 0.35D
                + Math.max(0.0D, downwardBlocks) * 2.0D
                + coveragePenalty
                + openPenalty;
    }

    /** Lightly prefers shorter paths. */
    static double pathAdjustedScore(double geometryScore, int continuousPathNodes) {
        return Math.max(0.0D, geometryScore) + Math.max(0, continuousPathNodes) * 0.65D;
    }

    /**
     * Lower is better. Candidates without obstacle cover pay a fixed penalty; covered ones pay more
     * the less aligned they are with the obstacle's back side.
     */
    static double backsideAdjustedScore(
            double geometryScore,
            double backsideAlignment,
            boolean hasObstacleCover
    ) {
        // Uncovered candidates pay a flat 6. Covered ones pay up to 18 when alignment is 0, so
        // poorly aligned cover can score worse than no cover.
        if (!hasObstacleCover) return Math.max(0.0D, geometryScore) + 6.0D;
        double alignment = Math.max(0.0D, Math.min(1.0D, backsideAlignment));
        return Math.max(0.0D, geometryScore) + (1.0D - alignment) * 18.0D;
    }

    /**
     * A path is a precise final approach only when it can reach its target and its final distance
     * to the target lies within the tolerance.
     */
    static boolean precisePathEndpoint(
            boolean canReach,
            double finalDistanceToTarget,
            double toleranceBlocks
    ) {
        return canReach
                && Double.isFinite(finalDistanceToTarget)
                && finalDistanceToTarget <= Math.max(0.0D, toleranceBlocks);
    }

    /**
     * Estimates a travel timeout from horizontal distance and speed plus a fixed allowance,
     * clamped between the base timeout (at least one second) and fifteen seconds.
     */
    static long travelTimeoutMs(
            double horizontalDistanceBlocks,
            double navigationSpeed,
            long baseTimeoutMs
    ) {
        double distance = Double.isFinite(horizontalDistanceBlocks)
                ? Math.max(0.0D, horizontalDistanceBlocks) : 0.0D;
        double speed = Double.isFinite(navigationSpeed)
                ? Math.max(0.15D, navigationSpeed) : 0.15D;
        // About 1.4 s per block at speed 1, plus 1.5 s. For example, 5 blocks at speed 1 gives
        // 8500 ms. The speed floor of 0.15 keeps the division bounded.
        long estimated = (long) Math.ceil((distance / speed) * 1_400.0D + 1_500.0D);
        // When the base timeout is above 15 s, the base wins over the cap.
        return Math.max(Math.max(1_000L, baseTimeoutMs), Math.min(15_000L, estimated));
    }

    /** True once the threat has moved horizontally at least the threshold from where it was selected. */
    static boolean threatMovedForRevalidation(
            double selectedTargetX,
            double selectedTargetZ,
            double currentTargetX,
            double currentTargetZ,
            double thresholdBlocks
    ) {
        double dx = selectedTargetX - currentTargetX;
        double dz = selectedTargetZ - currentTargetZ;
        double threshold = Math.max(0.0D, thresholdBlocks);
        return dx * dx + dz * dz >= threshold * threshold;
    }

    /** Debounce for visibility confirmation. */
    static boolean visibilityStable(int consecutiveVisibleChecks, int requiredChecks) {
        return consecutiveVisibleChecks >= Math.max(1, requiredChecks);
    }

    static boolean highCoverEligible(
            boolean chestCovered,
            boolean headCovered,
            int coveredBodyRays,
            int requiredBodyRays
    ) {
        // At least two covered body rays are required even when the configured requirement is
        // lower.
        return chestCovered && headCovered
                && coveredBodyRays >= Math.max(2, requiredBodyRays);
    }

    static boolean exitConfirmed(boolean reachedExit, int consecutiveVisibleChecks, int requiredChecks) {
        return reachedExit && visibilityStable(consecutiveVisibleChecks, requiredChecks);
    }

    static boolean shouldReturnToHide(boolean tacticalCover, int completedPeekCycles, int maxPeekCycles) {
        return tacticalCover
                && completedPeekCycles > 0
                && completedPeekCycles < Math.max(1, maxPeekCycles);
    }

    static boolean attackAllowedDuringCover(int coverPhase, boolean targetLineOfSight) {
        // Only cover phase 4 permits attacks, and only with line of sight.
        return targetLineOfSight
                && coverPhase == 4;
    }

    static long holdDeadlineMs(long commandStartedAtMs, long holdMs) {
        // There is no overflow guard here, unlike in expiresAt.
        return commandStartedAtMs + Math.max(0L, holdMs);
    }

    static boolean interruptedPathRetryAllowed(int completedRetries, int maxRetries) {
        // A maximum of 0 or less disallows every retry.
        return completedRetries < Math.max(0, maxRetries);
    }

    /** A path may be reissued once the NPC is on the ground and the repath time has come. */
    static boolean pathReissueReady(boolean onGround, long nowMs, long nextRepathAtMs) {
        return onGround && nowMs >= nextRepathAtMs;
    }

    /**
     * Detects a navigator command that was accepted but never moved the body; without a recorded
     * previous position the command counts as progressed.
     */
    static boolean pathCommandProgressed(
            boolean hasPreviousCommandPosition,
            double previousCommandX,
            double previousCommandZ,
            double currentX,
            double currentZ,
            double minimumProgressBlocks
    ) {
        if (!hasPreviousCommandPosition) return true;
        double threshold = Math.max(0.0D, minimumProgressBlocks);
        return madeProgress(
                previousCommandX,
                previousCommandZ,
                currentX,
                currentZ,
                threshold * threshold
        );
    }

    static boolean pathRetryExhausted(
            int consecutiveZeroProgressRetries,
            int consecutiveUnavailablePaths,
            int maxZeroProgressRetries,
            int maxUnavailablePaths
    ) {
        // Each limit is at least 1, so a single zero-progress retry or unavailable path exhausts
        // retries when the limit is 1 or less.
        return consecutiveZeroProgressRetries >= Math.max(1, maxZeroProgressRetries)
                || consecutiveUnavailablePaths >= Math.max(1, maxUnavailablePaths);
    }

    /** Cover-exit completion and any COVER_ABORT_RETURN_ release let combat resume. */
    static boolean resumesCombatAfterRelease(String releaseReason) {
        return "COVER_EXIT_COMPLETE".equals(releaseReason)
                || (releaseReason != null
                && releaseReason.startsWith("COVER_ABORT_RETURN_"));
    }
}
