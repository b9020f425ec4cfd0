/*
 * Holds the mutable per-NPC state of one cover manoeuvre plus the throttles and diagnostics that
 * outlive it. A manoeuvre starts with assign (optionally followed by assignGrenadeThreat), moves
 * through the phase constants via enterPhase or beginAbortReturn, and ends with release, fail or
 * rejectSearch, each of which calls clearActive. clearActive wipes only per-manoeuvre fields, so
 * cooldownUntilMs, the failed-spot exclusion, the search throttles and the search diagnostics
 * carry over to the next attempt. resetAll is the only method that also clears those. Timestamps
 * are millisecond values supplied by the caller as now; nothing here reads a clock.
 */
package net.lorvifen.tacznpcfire;

final class NpcCoverState {
    /**
     * Phase codes stored in phase; NONE is the only inactive value, and the three predicates below
     * group the others.
     */
    static final int NONE = 0;
    static final int SEEKING = 1;
    static final int HOLDING = 2;
    static final int EXITING = 3;
    static final int ATTACKING = 4;
    static final int RETURNING = 5;
    static final int ABORT_RETURNING = 6;

    int phase = NONE;
    /**
     * Integer.MIN_VALUE is the no-target sentinel, restored by clearActive.
     */
    int targetId = Integer.MIN_VALUE;
    double entryX;
    double entryY;
    double entryZ;
    double hideX;
    double hideY;
    double hideZ;
    double peekX;
    double peekY;
    double peekZ;
    double selectedThreatX;
    double selectedThreatY;
    double selectedThreatZ;
    double lastProgressX;
    double lastProgressZ;
    double lastPathCommandX;
    double lastPathCommandZ;
    /**
     * Starts at positive infinity so the first measured remaining distance always counts as an
     * improvement.
     */
    double bestRemainingDistance = Double.POSITIVE_INFINITY;
    long phaseStartedMs;
    long nextRepathMs;
    long lastProgressMs;
    long cooldownUntilMs;
    long holdUntilMs;
    long configuredHoldMs;
    long maxUntilMs;
    long configuredMaxDurationMs;
    long arrivedAtMs;
    long attackUntilMs;
    long returnDeadlineMs;
    long configuredCooldownMs;
    long nextThreatValidationMs;
    int triggerMask;
    int primaryTrigger;
    CoverSelectionPolicy.Mode coverMode = CoverSelectionPolicy.Mode.HIDE_ONLY;
    int peekCycles;
    int maxPeekCycles;
    int consecutiveVisibleTicks;
    int consecutiveHiddenTicks;
    int consecutiveThreatInvalidations;
    boolean peekEnabled;
    /**
     * Kept as an opaque Object taken from the chosen spot; this class only stores it and nulls it.
     */
    Object initialHidePath;
    boolean initialPathStarted;
    boolean initialPathAccepted;
    int seekPathRetryAttempts;
    int consecutiveNoProgressPathRetries;
    int consecutiveFailedPathRetries;
    /**
     * Needed because lastPathCommandX/Z are zeroed when unset, and zero is also a valid
     * coordinate.
     */
    boolean pathCommandPositionRecorded;
    boolean progressInitialized;
    boolean grenadeCover;
    /**
     * Same MIN_VALUE sentinel as targetId, meaning no grenade is being tracked.
     */
    int grenadeEntityId = Integer.MIN_VALUE;
    long grenadeSafeAfterMs;
    int lastSearchedGrenadeEntityId = Integer.MIN_VALUE;
    long nextGrenadeSearchMs;
    int failedHideBlockX;
    int failedHideFeetY;
    int failedHideBlockZ;
    long failedHideUntilMs;
    boolean failedHideValid;
    String abortReason = "";
    int searchObstacleColumns;
    int searchObstacleSeeds;
    int searchFallbackSeeds;
    int searchSampled;
    int searchStandable;
    int searchSafe;
    int searchRearClear;
    int searchCovered;
    int searchClear;
    int searchPeekable;
    int searchPathProbes;
    int searchReachable;
    int searchPrecise;
    int searchQualified;
    long nextSearchAttemptMs;
    String searchRejectReason = "";
    String result = "";

    boolean isActive() {
        return phase != NONE;
    }

    boolean isMoving() {
        return phase == SEEKING || phase == EXITING || phase == RETURNING || phase == ABORT_RETURNING;
    }

    boolean isReturning() {
        return phase == RETURNING || phase == ABORT_RETURNING;
    }

    /**
     * Starts a new manoeuvre and always ends in SEEKING. Configured values are clamped: hold and
     * cooldown become at least 0, the max duration at least 1 000 ms, and peek cycles at least 1.
     * For example, maxDurationMs 200 is stored as 1 000. holdUntilMs and maxUntilMs stay 0 until
     * startInitialHold runs.
     */
    void assign(int nextTargetId, double nextTargetX, double nextTargetZ, NpcCoverFinder.CoverSpot spot,
            CoverTriggerPolicy.Decision decision,
            double startX, double startY, double startZ, boolean tacticalPeek,
            CoverSelectionPolicy.Mode nextCoverMode, int configuredMaxPeekCycles, long cooldownMs,
            long maxDurationMs, long now) {
        targetId = nextTargetId;
        selectedThreatX = nextTargetX;
        // Only the horizontal threat position is known here, so Y is set to 0; assignGrenadeThreat
        // overwrites all three axes.
        selectedThreatY = 0.0D;
        selectedThreatZ = nextTargetZ;
        entryX = startX;
        entryY = startY;
        entryZ = startZ;
        hideX = spot.hideX();
        hideY = spot.hideY();
        hideZ = spot.hideZ();
        peekX = spot.peekX();
        peekY = spot.peekY();
        peekZ = spot.peekZ();
        initialHidePath = spot.hidePath();
        triggerMask = decision.mask();
        primaryTrigger = decision.primary();
        coverMode = nextCoverMode == null ? CoverSelectionPolicy.Mode.HIDE_ONLY : nextCoverMode;
        configuredHoldMs = Math.max(0L, decision.holdMs());
        holdUntilMs = 0L;
        configuredMaxDurationMs = Math.max(1_000L, maxDurationMs);
        maxUntilMs = 0L;
        configuredCooldownMs = Math.max(0L, cooldownMs);
        peekEnabled = tacticalPeek;
        maxPeekCycles = Math.max(1, configuredMaxPeekCycles);
        peekCycles = 0;
        arrivedAtMs = 0L;
        attackUntilMs = 0L;
        returnDeadlineMs = 0L;
        abortReason = "";
        initialPathStarted = false;
        initialPathAccepted = false;
        seekPathRetryAttempts = 0;
        // Grenade fields are reset here, so assignGrenadeThreat must be called after assign or its
        // values are lost.
        grenadeCover = false;
        grenadeEntityId = Integer.MIN_VALUE;
        grenadeSafeAfterMs = 0L;
        // The first threat validation is scheduled 300 ms after the start.
        nextThreatValidationMs = now + 300L;
        consecutiveThreatInvalidations = 0;
        enterPhase(SEEKING, now, "COVER_SEEK");
    }

    void assignGrenadeThreat(GrenadeThreatTracker.Threat threat) {
        // A null threat or point leaves the state untouched, and the manoeuvre stays a normal
        // cover one.
        if (threat == null || threat.point() == null) {
            return;
        }
        grenadeCover = true;
        grenadeEntityId = threat.entityId();
        grenadeSafeAfterMs = threat.safeAfterMs();
        selectedThreatX = threat.point().x();
        selectedThreatY = threat.point().y();
        selectedThreatZ = threat.point().z();
    }

    void updateGrenadeThreat(GrenadeThreatTracker.Threat threat) {
        // Updates are accepted only for the grenade entity that was assigned; other grenades are
        // ignored.
        if (!grenadeCover || threat == null || threat.entityId() != grenadeEntityId || threat.point() == null) {
            return;
        }
        // The safe time only grows. A hold that has already started (holdUntilMs > 0) is stretched
        // to it, so a later fuse estimate never shortens the wait.
        grenadeSafeAfterMs = Math.max(grenadeSafeAfterMs, threat.safeAfterMs());
        if (holdUntilMs > 0L) {
            holdUntilMs = Math.max(holdUntilMs, grenadeSafeAfterMs);
        }
        selectedThreatX = threat.point().x();
        selectedThreatY = threat.point().y();
        selectedThreatZ = threat.point().z();
    }

    boolean grenadeSearchAllowed(int entityId, long now) {
        return GrenadeCoverPolicy.searchRetryAllowed(entityId, lastSearchedGrenadeEntityId, now, nextGrenadeSearchMs);
    }

    void recordGrenadeSearch(int entityId, long now) {
        lastSearchedGrenadeEntityId = entityId;
        // After a search for a grenade, the next one is allowed no earlier than 250 ms later; the
        // check is delegated to GrenadeCoverPolicy with the last searched id.
        nextGrenadeSearchMs = now + 250L;
    }

    NpcCoverFinder.ThreatPoint selectedThreatPoint() {
        return new NpcCoverFinder.ThreatPoint(selectedThreatX, selectedThreatY, selectedThreatZ);
    }

    void startInitialHold(long now) {
        // For a grenade, the hold lasts until the blast is expected to be safe, and never ends
        // before now. Otherwise the configured hold time is passed to ReloadCoverPolicy.
        holdUntilMs = grenadeCover
                ? Math.max(now, grenadeSafeAfterMs)
                : ReloadCoverPolicy.holdDeadlineMs(now, configuredHoldMs);
        maxUntilMs = ReloadCoverPolicy.holdDeadlineMs(now, configuredMaxDurationMs);
    }

    /**
     * Every phase change resets progress tracking, path retry counters, visibility streaks and
     * arrivedAtMs. It leaves hold, max and return deadlines, abortReason and peekCycles unchanged.
     */
    void enterPhase(int nextPhase, long now, String nextResult) {
        phase = nextPhase;
        phaseStartedMs = now;
        nextRepathMs = 0L;
        lastProgressMs = now;
        progressInitialized = false;
        bestRemainingDistance = Double.POSITIVE_INFINITY;
        resetPathRetryTracking();
        consecutiveVisibleTicks = 0;
        consecutiveHiddenTicks = 0;
        consecutiveThreatInvalidations = 0;
        arrivedAtMs = 0L;
        result = nextResult == null ? "" : nextResult;
    }

    void beginAbortReturn(long now, long timeoutMs, String reason) {
        // abortReason is set before enterPhase, which does not clear it, so it stays readable
        // during the return.
        abortReason = reason == null ? "" : reason;
        // The return deadline is at least 1 000 ms away, even when timeoutMs is zero or negative.
        returnDeadlineMs = now + Math.max(1_000L, timeoutMs);
        enterPhase(ABORT_RETURNING, now, "COVER_ABORT_RETURN");
    }

    /**
     * Tracks consecutive streaks, and one opposite observation resets the other count. For
     * example, true, true, false gives visible 0 and hidden 1.
     */
    void observeVisibility(boolean visible) {
        if (visible) {
            consecutiveVisibleTicks++;
            consecutiveHiddenTicks = 0;
        } else {
            consecutiveHiddenTicks++;
            consecutiveVisibleTicks = 0;
        }
    }

    void release(long now, String nextResult) {
        // The cooldown is read before clearActive zeroes configuredCooldownMs; reversing these two
        // lines would always apply a zero cooldown.
        long cooldownMs = configuredCooldownMs;
        clearActive();
        // Taking the max means an earlier, longer cooldown is never shortened.
        cooldownUntilMs = Math.max(cooldownUntilMs, now + cooldownMs);
        result = nextResult == null ? "" : nextResult;
    }

    void fail(long now, String nextResult) {
        long cooldownMs = configuredCooldownMs;
        // A spot is recorded only while a manoeuvre is active. After clearActive, hideX/Y/Z are
        // zero and no longer a real spot.
        if (isActive()) {
            // 失敗した隠れ地点を一時的に記録し、再探索で除外できるようにする。
            failedHideBlockX = (int) Math.floor(hideX);
            failedHideFeetY = (int) Math.floor(hideY);
            failedHideBlockZ = (int) Math.floor(hideZ);
            // The exclusion lasts for the cooldown, clamped to between 5 000 and 12 000 ms. For
            // example, a 3 000 ms cooldown gives 5 000 ms and a 20 000 ms cooldown gives 12 000
            // ms.
            failedHideUntilMs = now + Math.max(5_000L, Math.min(12_000L, cooldownMs));
            failedHideValid = true;
        }
        clearActive();
        // A failure waits half the configured cooldown, but at least 1 400 ms. For example, 10 000
        // ms gives 5 000 ms and 2 000 ms gives 1 400 ms.
        cooldownUntilMs = Math.max(cooldownUntilMs, now + Math.max(1_400L, cooldownMs / 2L));
        result = nextResult == null ? "" : nextResult;
    }

    boolean isTemporarilyFailedSpot(int blockX, int feetY, int blockZ, long now) {
        // An expired record is invalidated lazily here, on the first query at or after its
        // deadline.
        if (!failedHideValid || now >= failedHideUntilMs) {
            if (failedHideValid && now >= failedHideUntilMs) {
                failedHideValid = false;
            }
            return false;
        }
        // dx² + dz² ≤ 2 covers exactly the 3×3 column square around the spot. For example, dx=1
        // and dz=1 gives 2, which is excluded, while dx=2 gives 4, which is allowed.
        int dx = blockX - failedHideBlockX;
        int dy = feetY - failedHideFeetY;
        int dz = blockZ - failedHideBlockZ;
        // 失敗地点から水平約1.4ブロック・高さ1ブロック以内を除外する。
        return dx * dx + dz * dz <= 2 && Math.abs(dy) <= 1;
    }

    /**
     * All counters are positional ints, and qualified comes before pathProbes, so callers must
     * keep this argument order. Negative counts are stored as 0.
     */
    void recordSearchDiagnostics(int obstacleColumns, int obstacleSeeds, int fallbackSeeds, int sampled,
            int standable, int safe, int rearClear, int covered, int clear, int peekable,
            int qualified, int pathProbes, int reachable, int precise) {
        searchObstacleColumns = Math.max(0, obstacleColumns);
        searchObstacleSeeds = Math.max(0, obstacleSeeds);
        searchFallbackSeeds = Math.max(0, fallbackSeeds);
        searchSampled = Math.max(0, sampled);
        searchStandable = Math.max(0, standable);
        searchSafe = Math.max(0, safe);
        searchRearClear = Math.max(0, rearClear);
        searchCovered = Math.max(0, covered);
        searchClear = Math.max(0, clear);
        searchPeekable = Math.max(0, peekable);
        searchQualified = Math.max(0, qualified);
        searchPathProbes = Math.max(0, pathProbes);
        searchReachable = Math.max(0, reachable);
        searchPrecise = Math.max(0, precise);
        searchRejectReason = diagnoseSearchRejection();
    }

    boolean searchRetryAllowed(long now) {
        return now >= nextSearchAttemptMs;
    }

    void recordSearchAttempt(long now, boolean emergency) {
        // An emergency search may be retried after 350 ms, any other after 1 200 ms. Because
        // nextSearchAttemptMs starts at 0, the first search is always allowed.
        nextSearchAttemptMs = now + (emergency ? 350L : 1_200L);
    }

    /**
     * Unlike fail, this applies no cooldown and records no failed spot, because no hide spot was
     * ever committed.
     */
    void rejectSearch(String nextResult) {
        clearActive();
        result = nextResult == null ? "" : nextResult;
    }

    /**
     * Returns the name of the first stage, in filter order, whose count is zero. For example,
     * sampled 12, standable 8 and safe 0 gives HAZARD_REJECTED. Obstacle, fallback and path-probe
     * counts are not consulted, and UNKNOWN means every checked stage had survivors.
     */
    private String diagnoseSearchRejection() {
        if (searchSampled <= 0) {
            return "NO_SEEDS";
        }
        if (searchStandable <= 0) {
            return "NO_STANDABLE_POSITION";
        }
        if (searchSafe <= 0) {
            return "HAZARD_REJECTED";
        }
        if (searchRearClear <= 0) {
            return "REAR_APPROACH_BLOCKED";
        }
        if (searchCovered <= 0) {
            return "NO_OCCLUSION";
        }
        if (searchClear <= 0) {
            return "INSUFFICIENT_MOVE_SPACE";
        }
        if (searchPeekable <= 0) {
            return "NO_PEEK_POSITION";
        }
        if (searchQualified <= 0) {
            return "NO_QUALIFIED_CANDIDATE";
        }
        if (searchReachable <= 0) {
            return "PATH_UNREACHABLE";
        }
        if (searchPrecise <= 0) {
            return "PATH_ENDPOINT_IMPRECISE";
        }
        return "UNKNOWN";
    }

    /**
     * Resets only per-manoeuvre fields and never touches result, so callers set result afterwards.
     */
    void clearActive() {
        phase = NONE;
        targetId = Integer.MIN_VALUE;
        entryX = 0;
        entryY = 0;
        entryZ = 0;
        hideX = 0;
        hideY = 0;
        hideZ = 0;
        peekX = 0;
        peekY = 0;
        peekZ = 0;
        selectedThreatX = 0;
        selectedThreatY = 0;
        selectedThreatZ = 0;
        lastProgressX = 0;
        lastProgressZ = 0;
        lastPathCommandX = 0;
        lastPathCommandZ = 0;
        bestRemainingDistance = Double.POSITIVE_INFINITY;
        phaseStartedMs = 0L;
        nextRepathMs = 0L;
        lastProgressMs = 0L;
        progressInitialized = false;
        holdUntilMs = 0L;
        configuredHoldMs = 0L;
        maxUntilMs = 0L;
        configuredMaxDurationMs = 0L;
        arrivedAtMs = 0L;
        attackUntilMs = 0L;
        returnDeadlineMs = 0L;
        configuredCooldownMs = 0L;
        nextThreatValidationMs = 0L;
        triggerMask = 0;
        primaryTrigger = 0;
        coverMode = CoverSelectionPolicy.Mode.HIDE_ONLY;
        peekCycles = 0;
        maxPeekCycles = 0;
        consecutiveVisibleTicks = 0;
        consecutiveHiddenTicks = 0;
        consecutiveThreatInvalidations = 0;
        peekEnabled = false;
        abortReason = "";
        initialHidePath = null;
        initialPathStarted = false;
        initialPathAccepted = false;
        seekPathRetryAttempts = 0;
        consecutiveNoProgressPathRetries = 0;
        consecutiveFailedPathRetries = 0;
        pathCommandPositionRecorded = false;
        grenadeCover = false;
        grenadeEntityId = Integer.MIN_VALUE;
        grenadeSafeAfterMs = 0L;
    }

    /**
     * Full reset, which also clears the cross-manoeuvre cooldown, failed-spot exclusion, search
     * throttles and diagnostics.
     */
    void resetAll() {
        clearActive();
        cooldownUntilMs = 0L;
        lastSearchedGrenadeEntityId = Integer.MIN_VALUE;
        nextGrenadeSearchMs = 0L;
        failedHideBlockX = 0;
        failedHideFeetY = 0;
        failedHideBlockZ = 0;
        failedHideUntilMs = 0L;
        failedHideValid = false;
        searchObstacleColumns = 0;
        searchObstacleSeeds = 0;
        searchFallbackSeeds = 0;
        searchSampled = 0;
        searchStandable = 0;
        searchSafe = 0;
        searchRearClear = 0;
        searchCovered = 0;
        searchClear = 0;
        searchPeekable = 0;
        searchQualified = 0;
        searchPathProbes = 0;
        searchReachable = 0;
        searchPrecise = 0;
        nextSearchAttemptMs = 0L;
        searchRejectReason = "";
        result = "";
    }

    void recordPathCommand(double x, double z) {
        lastPathCommandX = x;
        lastPathCommandZ = z;
        pathCommandPositionRecorded = true;
    }

    /**
     * Called by enterPhase on every phase change, so retry counters never carry across phases.
     */
    void resetPathRetryTracking() {
        lastPathCommandX = 0;
        lastPathCommandZ = 0;
        pathCommandPositionRecorded = false;
        consecutiveNoProgressPathRetries = 0;
        consecutiveFailedPathRetries = 0;
    }
}
