/*
 * Runs a per-tick state machine that moves an NPC into cover, holds it there, can step it out to a
 * peek spot to fire, and walks it back or aborts to where the run began. Each call to tick reads
 * and changes one NpcCoverState, which carries the phase number, positions, deadlines, visibility
 * counters and path-retry counters between ticks, so the same state object must be passed for the
 * same NPC on every tick. A new run goes through CoverSearchBudget and NpcCoverFinder. Movement
 * goes through NpcNavigationAdapter via drive or driveToHide. Timeouts, stalls and exposure route
 * into beginAbortReturn, which walks the NPC back to the entry point before release or fail ends
 * the run.
 */
package net.lorvifen.tacznpcfire;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_3218;

final class ReloadCoverController {
    /**
     * Minimum gap between path reissues once navigation reports done; each reissue sets
     * nextRepathMs to now plus this, so a reissue at 1_000 ms allows the next one at 1_250 ms.
     */
    private static final long PATH_RETRY_INTERVAL_MS = 250L;
    /**
     * The seek, exit, return and abort-return limits are not used as deadlines directly; they are
     * passed to travelTimeoutMs together with the leg's horizontal distance and the speed.
     */
    private static final long SEEK_TIMEOUT_MS = 5_000L;
    private static final long EXIT_TIMEOUT_MS = 3_000L;
    private static final long EXIT_VISIBILITY_TIMEOUT_MS = 900L;
    /**
     * Length of the firing step after a peek is confirmed: entering it at 10_000 ms sets
     * attackUntilMs to 10_650.
     */
    private static final long ATTACK_WINDOW_MS = 650L;
    private static final long RETURN_TIMEOUT_MS = 3_000L;
    private static final long ABORT_RETURN_TIMEOUT_MS = 4_000L;
    /**
     * Hold after a confirmed return to the hide spot, written into holdUntilMs right after the
     * hold phase is entered.
     */
    private static final long REENTRY_HOLD_MS = 400L;
    /**
     * A leg counts as stalled when lastProgressMs has not moved for this long, and it moves only
     * when madeGoalProgress accepts a better remaining distance.
     */
    private static final long STALL_TIMEOUT_MS = 1_400L;
    /**
     * Peek-capable seeks recheck the hide spot at most once per interval, and only after the
     * threat has moved by the distance below; two failed rechecks in a row abort.
     */
    private static final long THREAT_REVALIDATION_INTERVAL_MS = 900L;
    private static final double THREAT_REVALIDATION_DISTANCE = 3.0D;
    private static final int THREAT_REVALIDATION_FAILURES = 2;
    private static final double MIN_GOAL_PROGRESS = 0.08D;
    /**
     * How far the NPC must have moved since the last recorded path command for a reissue to count
     * as progress; below it, consecutiveNoProgressPathRetries grows.
     */
    private static final double MIN_PATH_REISSUE_PROGRESS = 0.2D;
    /**
     * A retried hide path is used only when it can reach the spot and ends within this distance of
     * it.
     */
    private static final double MAX_SEEK_PATH_ENDPOINT_DISTANCE = 0.75D;
    private static final int MAX_NO_PROGRESS_PATH_RETRIES = 2;
    private static final int MAX_FAILED_PATH_RETRIES = 2;
    /**
     * Tick counts fed to visibilityStable or exitConfirmed: hiding needs 3 hidden observations, 4
     * exposed ones break cover, a peek needs 2 visible ones, and 4 hidden ones end the attack
     * window early.
     */
    private static final int HIDE_CONFIRM_TICKS = 3;
    private static final int EXPOSED_BREAK_TICKS = 4;
    private static final int PEEK_VISIBLE_CONFIRM_TICKS = 2;
    private static final int PEEK_HIDDEN_FAILURE_TICKS = 4;

    private ReloadCoverController() {
    }

    /**
     * Advances the cover run by one step. Returns true while a cover phase drives the NPC this
     * tick, and false when no run is active, a start is refused, or the run just ended through
     * release, fail or reset. Phases run as 1 seek the hide spot, 2 hold, 3 move to the peek or
     * exit point, 4 attack window, 5 return to hide, 6 walk back to entry. When phase 2 or 4 hands
     * over, the next phase's block runs in the same call, so the move starts without a one-tick
     * gap.
     */
    static boolean tick(class_1308 npc, class_1309 target, NpcCoverState state, CoverTriggerPolicy.Decision decision,
                        boolean inCombat, boolean enabled, boolean rangedEligible, boolean reloading,
                        boolean targetVisible,
                        GrenadeThreatTracker.Threat grenadeThreat,
                        NpcCoverFinder.ThreatPoint rememberedThreat,
                        int searchRadius,
                        double navigationSpeed, boolean peekEnabled, int maxPeekCycles,
                        long cooldownMs, long maxDurationMs, long now) {
        // Without a usable npc, target, state or server-level world, the state is wiped when
        // present and nothing runs; every finder and budget call below needs the level bound here.
        if (npc == null || target == null || state == null || !(npc.method_37908() instanceof class_3218 level)) {
            if (state != null) {
                state.resetAll();
            }
            return false;
        }
        // Losing combat, the enabled flag or ranged eligibility ends any run at once, with no walk
        // back; navigation is stopped only when a run was active.
        if (!inCombat || !enabled || !rangedEligible || !npc.method_5805() || !target.method_5805()) {
            if (state.isActive()) {
                NpcNavigationAdapter.stop(npc);
            }
            state.resetAll();
            return false;
        }
        int targetId = target.method_5628();
        // A different target in the middle of a run turns into an abort walk back to the entry
        // point, except while a return is already under way.
        if (state.isActive() && !state.isReturning() && state.targetId != targetId) {
            return beginAbortReturn(npc, target, state, navigationSpeed, now, "COVER_TARGET_CHANGED");
        }
        // Refreshes the grenade this run covers from, taking the incoming threat when it is the
        // same grenade entity and otherwise looking it up by id in the tracker.
        if (state.grenadeCover) {
            GrenadeThreatTracker.Threat trackedThreat = grenadeThreat != null
                    && grenadeThreat.entityId() == state.grenadeEntityId
                    ? grenadeThreat
                    : GrenadeThreatTracker.trackedThreat(level, state.grenadeEntityId, now);
            state.updateGrenadeThreat(trackedThreat);
        }
        // 0x10 is the grenade trigger bit
        boolean grenadeStart = decision != null && decision.shouldStart()
                && (decision.mask() & 0x10) != 0
                && grenadeThreat != null;
        // The emergency flag is passed both to CoverSearchBudget.tryAcquire and, together with the
        // reload bit, to recordSearchAttempt.
        boolean emergencySearch = decision != null && decision.emergency();
        // Set when the grenade branch below already took budget, so the start block does not take
        // it a second time.
        boolean coverSearchBudgetAcquired = false;
        // A new grenade during a run that is not yet covering from it either turns the current
        // spot into grenade cover or drops the run so the start block below searches afresh; if
        // neither is allowed, the run goes on unchanged.
        if (state.isActive() && grenadeStart
                && (!state.grenadeCover || state.grenadeEntityId != grenadeThreat.entityId())) {
            boolean protectedAtCurrentPosition = NpcCoverFinder.isHighCover(level, npc,
                    grenadeThreat.point(), npc.method_23317(), npc.method_23318(), npc.method_23321());
            if (protectedAtCurrentPosition) {
                adoptCurrentGrenadeCover(npc, target, state, grenadeThreat, now);
            } else if (state.grenadeSearchAllowed(grenadeThreat.entityId(), now)
                    && CoverSearchBudget.tryAcquire(level, true)) {
                state.recordGrenadeSearch(grenadeThreat.entityId(), now);
                NpcNavigationAdapter.stop(npc);
                // Clearing the run here makes the start block below run in this same tick, using
                // the budget just acquired.
                state.clearActive();
                coverSearchBudgetAcquired = true;
            }
        }
        // Phase 6 is excluded because beginAbortReturn returns early in that phase, so sending it
        // there would skip the return-walk block and leave the NPC without movement orders.
        if (state.isActive() && state.phase != 6 && state.maxUntilMs > 0L && now >= state.maxUntilMs) {
            return beginAbortReturn(npc, target, state, navigationSpeed, now, "COVER_MAX_DURATION");
        }
        // A start needs a start decision, the grenade-aware cooldown gate, the search retry gate,
        // the per-grenade gate and budget, checked in that order; any refusal returns false.
        if (!state.isActive()) {
            if (decision == null || !decision.shouldStart()
                    || !GrenadeCoverPolicy.coverStartAllowed(grenadeStart, now, state.cooldownUntilMs)) {
                return false;
            }
            if (!state.searchRetryAllowed(now)) {
                return false;
            }
            // This check is skipped when the budget was acquired above, because that path already
            // recorded a search for this grenade.
            if (grenadeStart && !coverSearchBudgetAcquired
                    && !state.grenadeSearchAllowed(grenadeThreat.entityId(), now)) {
                return false;
            }
            if (!coverSearchBudgetAcquired) {
                if (!CoverSearchBudget.tryAcquire(level, emergencySearch)) {
                    return false;
                }
                if (grenadeStart) {
                    state.recordGrenadeSearch(grenadeThreat.entityId(), now);
                }
            }
            boolean reloadSearch = (decision.mask() & 1) != 0;
            state.recordSearchAttempt(now, emergencySearch || reloadSearch);
            // Negative cooldowns are clamped to zero.
            state.configuredCooldownMs = Math.max(0L, cooldownMs);
            // Grenade starts always look for hide-only cover; other starts use the mode that
            // CoverSelectionPolicy chooses from the decision and the peek settings.
            CoverSelectionPolicy.Mode coverMode = grenadeStart
                    ? CoverSelectionPolicy.Mode.HIDE_ONLY
                    : CoverSelectionPolicy.modeFor(decision, peekEnabled, maxPeekCycles);
            boolean tacticalPeek = coverMode == CoverSelectionPolicy.Mode.PEEK_CAPABLE;
            // The NPC's position before the search is handed to assign as the fallback exit.
            double fallbackExitX = npc.method_23317();
            double fallbackExitY = npc.method_23318();
            double fallbackExitZ = npc.method_23321();
            // The point the cover must block: the grenade for grenade starts, otherwise whatever
            // selectSearchThreat picks.
            NpcCoverFinder.ThreatPoint searchThreat = grenadeStart
                    ? grenadeThreat.point()
                    : selectSearchThreat(decision, rememberedThreat, target);
            NpcCoverFinder.CoverSpot spot = NpcCoverFinder.find(level, npc, searchThreat,
                    searchRadius, coverMode, CoverSelectionPolicy.searchLimits(decision), state, now);
            // When no spot is found, the finder's searchRejectReason is appended to the result and
            // the tick ends.
            if (spot == null) {
                state.rejectSearch("COVER_NO_SPOT_" + state.searchRejectReason);
                return false;
            }
            // A peek spot within 0.5 blocks horizontally of the hide spot (squared distance under
            // 0.25) is treated as the same place, so tactical peeking is turned off and only one
            // cycle is allowed.
            tacticalPeek = tacticalPeek && !samePoint(spot.hideX(), spot.hideZ(), spot.peekX(), spot.peekZ());
            state.assign(targetId, target.method_23317(), target.method_23321(), spot, decision, fallbackExitX,
                    fallbackExitY, fallbackExitZ, tacticalPeek, coverMode,
                    tacticalPeek ? maxPeekCycles : 1, cooldownMs, maxDurationMs, now);
            // The threat point actually searched against is kept, so later exposure checks and
            // revalidation measure from it.
            state.selectedThreatX = searchThreat.x();
            state.selectedThreatY = searchThreat.y();
            state.selectedThreatZ = searchThreat.z();
            if (grenadeStart) {
                state.assignGrenadeThreat(grenadeThreat);
            }
            // Without peeking, the exit target is the entry point, so phase 3 walks back to where
            // the run started.
            if (!tacticalPeek) {
                state.peekX = state.entryX;
                state.peekY = state.entryY;
                state.peekZ = state.entryZ;
            }
            // Sets the stall baseline for the seek leg; this must come after assign so that
            // progress is measured toward the new hide spot.
            initializeProgress(npc, state, state.hideX, state.hideZ, now);
        }

        if (state.phase == 1) {
            // On arrival the spot is verified over several ticks: 4 exposed observations abort,
            // fewer than 3 hidden ones keep verifying, and only then does the hold start.
            if (reached(npc, state.hideX, state.hideY, state.hideZ)) {
                NpcNavigationAdapter.stop(npc);
                boolean coverExposed = coverExposed(level, npc, target, state);
                state.observeVisibility(coverExposed);
                if (coverExposed && ReloadCoverPolicy.visibilityStable(
                        state.consecutiveVisibleTicks, EXPOSED_BREAK_TICKS)) {
                    return beginAbortReturn(npc, target, state, navigationSpeed, now, "COVER_HIDE_EXPOSED");
                }
                if (coverExposed) {
                    state.result = "COVER_HIDE_VERIFY_EXPOSED";
                    return true;
                }
                if (!ReloadCoverPolicy.visibilityStable(
                        state.consecutiveHiddenTicks, HIDE_CONFIRM_TICKS)) {
                    state.result = "COVER_HIDE_VERIFY";
                    return true;
                }
                state.startInitialHold(now);
                state.enterPhase(2, now, "COVER_HOLD");
                return true;
            }
            // Only peek-capable runs recheck the hide spot while travelling, and only once the
            // threat has shifted past 3.0 from the selected point; the next check time moves
            // forward only when a recheck actually happens.
            if (state.coverMode == CoverSelectionPolicy.Mode.PEEK_CAPABLE
                    && now >= state.nextThreatValidationMs
                    && ReloadCoverPolicy.threatMovedForRevalidation(state.selectedThreatX,
                    state.selectedThreatZ, currentThreatPoint(target, state).x(),
                    currentThreatPoint(target, state).z(), THREAT_REVALIDATION_DISTANCE)) {
                state.nextThreatValidationMs = now + THREAT_REVALIDATION_INTERVAL_MS;
                if (!NpcCoverFinder.isCover(level, npc, currentThreatPoint(target, state),
                        state.hideX, state.hideY, state.hideZ)) {
                    // One failed recheck only reports; the second failure in a row, at least 900
                    // ms later, aborts.
                    state.consecutiveThreatInvalidations++;
                    if (state.consecutiveThreatInvalidations >= THREAT_REVALIDATION_FAILURES) {
                        return beginAbortReturn(npc, target, state, navigationSpeed, now,
                                "COVER_SEEK_THREAT_SHIFT");
                    }
                    state.result = "COVER_SEEK_THREAT_SHIFT_VERIFY";
                    return true;
                }
                // A passing recheck resets the failure count and moves the reference point, so the
                // next shift is measured from where the threat is now.
                state.consecutiveThreatInvalidations = 0;
                NpcCoverFinder.ThreatPoint currentThreat = currentThreatPoint(target, state);
                state.selectedThreatX = currentThreat.x();
                state.selectedThreatY = currentThreat.y();
                state.selectedThreatZ = currentThreat.z();
            }
            // The timeout scales with the entry-to-hide distance; a stall or spent path retries
            // aborts the same way.
            long seekTimeoutMs = ReloadCoverPolicy.travelTimeoutMs(horizontalDistance(state.entryX,
                    state.entryZ, state.hideX, state.hideZ), navigationSpeed, SEEK_TIMEOUT_MS);
            if (now - state.phaseStartedMs >= seekTimeoutMs
                    || updateProgressAndCheckStall(npc, state, state.hideX, state.hideZ, now)) {
                return beginAbortReturn(npc, target, state, navigationSpeed, now, "COVER_SEEK_FAILED");
            }
            if (!driveToHide(npc, state, navigationSpeed, now)) {
                return beginAbortReturn(npc, target, state, navigationSpeed, now, "COVER_SEEK_PATH_FAILED");
            }
            state.result = "COVER_SEEK";
            return true;
        }

        // Holding: navigation is stopped every tick and the hide spot rechecked, with the same
        // 4-tick break rule as on arrival.
        if (state.phase == 2) {
            NpcNavigationAdapter.stop(npc);
            boolean coverExposed = coverExposed(level, npc, target, state);
            state.observeVisibility(coverExposed);
            if (coverExposed && ReloadCoverPolicy.visibilityStable(
                    state.consecutiveVisibleTicks, EXPOSED_BREAK_TICKS)) {
                return beginAbortReturn(npc, target, state, navigationSpeed, now, "COVER_BROKEN");
            }
            if (coverExposed) {
                state.result = "COVER_HOLD_EXPOSURE_VERIFY";
                return true;
            }
            // The NPC stays while reloading or until holdUntilMs, which startInitialHold or the
            // return leg set.
            if (reloading || now < state.holdUntilMs) {
                state.result = reloading ? "COVER_HOLD_RELOAD" : "COVER_HOLD_TACTICAL";
                return true;
            }
            // When the hide and exit points coincide there is nowhere to step out to, so the run
            // ends here.
            if (samePoint(state.hideX, state.hideZ, state.peekX, state.peekZ)) {
                release(npc, target, state, now, "COVER_EXIT_COMPLETE");
                return false;
            }
            // Each departure counts as one peek cycle; the block below runs in this same tick.
            state.peekCycles++;
            state.enterPhase(3, now, "COVER_EXIT_TO_FIRE");
            initializeProgress(npc, state, state.peekX, state.peekZ, now);
        }

        if (state.phase == 3) {
            if (reached(npc, state.peekX, state.peekY, state.peekZ)) {
                NpcNavigationAdapter.stop(npc);
                // Grenade cover has no firing step, so reaching the exit point ends the run.
                if (state.grenadeCover) {
                    release(npc, target, state, now, "COVER_GRENADE_EXIT_COMPLETE");
                    return false;
                }
                // On the first tick at the spot the counters restart, so only visibility seen from
                // here counts, and arrivedAtMs starts the 900 ms line-of-sight limit.
                if (state.arrivedAtMs <= 0L) {
                    state.arrivedAtMs = now;
                    state.consecutiveVisibleTicks = 0;
                    state.consecutiveHiddenTicks = 0;
                }
                // Here a visible target is the success case, the reverse of the hide checks.
                state.observeVisibility(targetVisible);
                if (ReloadCoverPolicy.exitConfirmed(true, state.consecutiveVisibleTicks,
                        PEEK_VISIBLE_CONFIRM_TICKS)) {
                    // shouldReturnToHide decides from the peek settings and the cycles used
                    // whether to fire and then go back, or to end the run at the peek spot.
                    if (ReloadCoverPolicy.shouldReturnToHide(state.peekEnabled,
                            state.peekCycles, state.maxPeekCycles)) {
                        state.attackUntilMs = now + ATTACK_WINDOW_MS;
                        state.enterPhase(4, now, "COVER_ATTACK_WINDOW");
                        return true;
                    }
                    release(npc, target, state, now, "COVER_EXIT_COMPLETE");
                    return false;
                }
                // Example: arriving at 5_000 ms without confirmed sight aborts on the first tick
                // at or after 5_900 ms.
                if (now - state.arrivedAtMs >= EXIT_VISIBILITY_TIMEOUT_MS) {
                    return beginAbortReturn(npc, target, state, navigationSpeed, now, "COVER_EXIT_NO_LOS");
                }
                state.result = targetVisible ? "COVER_EXIT_VISIBILITY_VERIFY" : "COVER_EXIT_NO_LOS_VERIFY";
                return true;
            }
            // The timeout scales with the hide-to-peek distance.
            long exitTimeoutMs = ReloadCoverPolicy.travelTimeoutMs(horizontalDistance(state.hideX,
                    state.hideZ, state.peekX, state.peekZ), navigationSpeed, EXIT_TIMEOUT_MS);
            if (now - state.phaseStartedMs >= exitTimeoutMs
                    || updateProgressAndCheckStall(npc, state, state.peekX, state.peekZ, now)) {
                return beginAbortReturn(npc, target, state, navigationSpeed, now, "COVER_EXIT_FAILED");
            }
            // Later legs use drive, which issues plain moveTo commands without the endpoint check
            // that driveToHide applies.
            if (!drive(npc, state, state.peekX, state.peekY, state.peekZ, navigationSpeed, now)) {
                return beginAbortReturn(npc, target, state, navigationSpeed, now, "COVER_EXIT_PATH_FAILED");
            }
            state.result = "COVER_EXIT_TO_FIRE";
            return true;
        }

        // Attack window: the NPC stands still while the window is open and the target has not been
        // hidden for 4 observations; either condition ending moves it to the return leg in this
        // same tick.
        if (state.phase == 4) {
            NpcNavigationAdapter.stop(npc);
            state.observeVisibility(targetVisible);
            if (now < state.attackUntilMs && !ReloadCoverPolicy.visibilityStable(
                    state.consecutiveHiddenTicks, PEEK_HIDDEN_FAILURE_TICKS)) {
                state.result = targetVisible ? "COVER_ATTACK_WINDOW" : "COVER_ATTACK_WINDOW_LOS_GRACE";
                return true;
            }
            state.enterPhase(5, now, "COVER_RETURN_TO_HIDE");
            // The return deadline is computed from where the NPC stands now, not from the peek
            // point.
            state.returnDeadlineMs = now + ReloadCoverPolicy.travelTimeoutMs(horizontalDistance(npc.method_23317(),
                    npc.method_23321(), state.hideX, state.hideZ), navigationSpeed, RETURN_TIMEOUT_MS);
            initializeProgress(npc, state, state.hideX, state.hideZ, now);
        }

        // Returning to the hide spot, with the same arrival verification as the first seek.
        if (state.phase == 5) {
            if (reached(npc, state.hideX, state.hideY, state.hideZ)) {
                NpcNavigationAdapter.stop(npc);
                if (state.arrivedAtMs <= 0L) {
                    state.arrivedAtMs = now;
                    state.consecutiveVisibleTicks = 0;
                    state.consecutiveHiddenTicks = 0;
                }
                boolean coverExposed = coverExposed(level, npc, target, state);
                state.observeVisibility(coverExposed);
                if (coverExposed && ReloadCoverPolicy.visibilityStable(
                        state.consecutiveVisibleTicks, EXPOSED_BREAK_TICKS)) {
                    return beginAbortReturn(npc, target, state, navigationSpeed, now, "COVER_RETURN_EXPOSED");
                }
                if (coverExposed) {
                    state.result = "COVER_RETURN_HIDE_VERIFY_EXPOSED";
                    return true;
                }
                if (!ReloadCoverPolicy.visibilityStable(
                        state.consecutiveHiddenTicks, HIDE_CONFIRM_TICKS)) {
                    state.result = "COVER_RETURN_HIDE_VERIFY";
                    return true;
                }
                // Back in hide, the hold lasts only REENTRY_HOLD_MS, so after 400 ms, unless the
                // NPC is reloading, phase 2 sends it out for its next cycle.
                state.enterPhase(2, now, "COVER_RETURN_HIDE_COMPLETE");
                state.holdUntilMs = now + REENTRY_HOLD_MS;
                return true;
            }
            // Uses the deadline fixed when this leg was entered instead of phaseStartedMs.
            if (now >= state.returnDeadlineMs
                    || updateProgressAndCheckStall(npc, state, state.hideX, state.hideZ, now)) {
                return beginAbortReturn(npc, target, state, navigationSpeed, now, "COVER_RETURN_HIDE_FAILED");
            }
            if (!drive(npc, state, state.hideX, state.hideY, state.hideZ, navigationSpeed, now)) {
                return beginAbortReturn(npc, target, state, navigationSpeed, now,
                        "COVER_RETURN_HIDE_PATH_FAILED");
            }
            state.result = "COVER_RETURN_TO_HIDE";
            return true;
        }

        // Abort walk back to the entry point: reaching it releases the run, while a timeout, a
        // stall or spent retries end it with fail.
        if (state.phase == 6) {
            if (reached(npc, state.entryX, state.entryY, state.entryZ)) {
                NpcNavigationAdapter.stop(npc);
                release(npc, target, state, now, "COVER_ABORT_RETURN_COMPLETE");
                return false;
            }
            if (now >= state.returnDeadlineMs
                    || updateProgressAndCheckStall(npc, state, state.entryX, state.entryZ, now)) {
                NpcNavigationAdapter.stop(npc);
                return fail(npc, target, state, now, "COVER_ABORT_RETURN_FAILED");
            }
            if (!drive(npc, state, state.entryX, state.entryY, state.entryZ, navigationSpeed, now)) {
                return fail(npc, target, state, now, "COVER_ABORT_RETURN_PATH_FAILED");
            }
            state.result = "COVER_ABORT_RETURN";
            return true;
        }
        return false;
    }

    /**
     * Drives the seek leg. The first call tries the path precomputed for the spot once and
     * discards it either way; later calls reissue a path only after navigation reports done and
     * the reissue gate allows it. A reissue counts as no-progress when the NPC moved less than 0.2
     * since the last command. It counts as failed when the new path cannot reach, ends more than
     * 0.75 from the spot, or is refused. Real movement resets both counters. Returns false once
     * pathRetryExhausted reports a count spent, which the caller turns into an abort.
     */
    private static boolean driveToHide(class_1308 npc, NpcCoverState state, double speed, long now) {
        if (!state.initialPathStarted) {
            state.initialPathStarted = true;
            state.nextRepathMs = now;
            if (NpcNavigationAdapter.moveToPath(npc, state.initialHidePath, speed)) {
                state.initialPathAccepted = true;
                state.initialHidePath = null;
                state.recordPathCommand(npc.method_23317(), npc.method_23321());
                return true;
            }
            state.initialHidePath = null;
            // A rejected initial path falls through to the retry logic in this same call, with the
            // repath time cleared.
            state.nextRepathMs = 0L;
        }
        // While a path is still being followed, nothing is reissued.
        if (!NpcNavigationAdapter.isDone(npc)) {
            return true;
        }
        if (!ReloadCoverPolicy.pathReissueReady(npc.method_24828(), now,
                state.nextRepathMs)) {
            return true;
        }
        boolean pathProgressed = ReloadCoverPolicy.pathCommandProgressed(
                state.pathCommandPositionRecorded, state.lastPathCommandX,
                state.lastPathCommandZ, npc.method_23317(), npc.method_23321(), MIN_PATH_REISSUE_PROGRESS);
        if (state.pathCommandPositionRecorded && !pathProgressed) {
            state.consecutiveNoProgressPathRetries++;
        } else {
            state.consecutiveNoProgressPathRetries = 0;
            state.consecutiveFailedPathRetries = 0;
        }
        if (ReloadCoverPolicy.pathRetryExhausted(state.consecutiveNoProgressPathRetries,
                state.consecutiveFailedPathRetries, MAX_NO_PROGRESS_PATH_RETRIES,
                MAX_FAILED_PATH_RETRIES)) {
            return false;
        }
        state.seekPathRetryAttempts++;
        Object retryPath = NpcNavigationAdapter.createPath(npc, state.hideX, state.hideY, state.hideZ);
        Boolean canReach = NpcNavigationAdapter.pathCanReach(retryPath);
        double pathEndDistance = NpcNavigationAdapter.pathDistanceToTarget(retryPath);
        boolean precise = ReloadCoverPolicy.precisePathEndpoint(Boolean.TRUE.equals(canReach),
                pathEndDistance, MAX_SEEK_PATH_ENDPOINT_DISTANCE);
        boolean restarted = precise && NpcNavigationAdapter.moveToPath(npc, retryPath, speed);
        if (restarted) {
            state.consecutiveFailedPathRetries = 0;
        } else {
            state.consecutiveFailedPathRetries++;
        }
        // The position is recorded even when the path was refused, so the next reissue measures
        // progress from here.
        state.recordPathCommand(npc.method_23317(), npc.method_23321());
        state.nextRepathMs = now + PATH_RETRY_INTERVAL_MS;
        return !ReloadCoverPolicy.pathRetryExhausted(state.consecutiveNoProgressPathRetries,
                state.consecutiveFailedPathRetries, MAX_NO_PROGRESS_PATH_RETRIES,
                MAX_FAILED_PATH_RETRIES);
    }

    /**
     * Applies the same reissue and counter rules as driveToHide to the peek, return and abort
     * legs, but moveTo plans toward the point itself and any accepted command counts as success.
     */
    private static boolean drive(class_1308 npc, NpcCoverState state, double x, double y, double z,
                                 double speed, long now) {
        if (!NpcNavigationAdapter.isDone(npc)) {
            return true;
        }
        if (!ReloadCoverPolicy.pathReissueReady(npc.method_24828(), now,
                state.nextRepathMs)) {
            return true;
        }
        boolean pathProgressed = ReloadCoverPolicy.pathCommandProgressed(
                state.pathCommandPositionRecorded, state.lastPathCommandX,
                state.lastPathCommandZ, npc.method_23317(), npc.method_23321(), MIN_PATH_REISSUE_PROGRESS);
        if (state.pathCommandPositionRecorded && !pathProgressed) {
            state.consecutiveNoProgressPathRetries++;
        } else {
            state.consecutiveNoProgressPathRetries = 0;
            state.consecutiveFailedPathRetries = 0;
        }
        if (ReloadCoverPolicy.pathRetryExhausted(state.consecutiveNoProgressPathRetries,
                state.consecutiveFailedPathRetries, MAX_NO_PROGRESS_PATH_RETRIES,
                MAX_FAILED_PATH_RETRIES)) {
            return false;
        }
        boolean navigated = NpcNavigationAdapter.moveTo(npc, x, y, z, speed);
        if (navigated) {
            state.consecutiveFailedPathRetries = 0;
        } else {
            state.consecutiveFailedPathRetries++;
        }
        state.recordPathCommand(npc.method_23317(), npc.method_23321());
        state.nextRepathMs = now + PATH_RETRY_INTERVAL_MS;
        return !ReloadCoverPolicy.pathRetryExhausted(state.consecutiveNoProgressPathRetries,
                state.consecutiveFailedPathRetries, MAX_NO_PROGRESS_PATH_RETRIES,
                MAX_FAILED_PATH_RETRIES);
    }

    /**
     * Turns the NPC's present position into the hide spot for a grenade that arrives during an
     * active run, and goes straight to the hold phase. The initial path is marked started and
     * accepted so driveToHide never replays an old path. The grenade trigger bit is added to the
     * mask, and peeking is turned off with a single cycle, so after the hold the exit target is
     * the entry point.
     */
    private static void adoptCurrentGrenadeCover(class_1308 npc, class_1309 target, NpcCoverState state,
                                                 GrenadeThreatTracker.Threat grenadeThreat,
                                                 long now) {
        NpcNavigationAdapter.stop(npc);
        state.hideX = npc.method_23317();
        state.hideY = npc.method_23318();
        state.hideZ = npc.method_23321();
        state.peekX = state.entryX;
        state.peekY = state.entryY;
        state.peekZ = state.entryZ;
        state.initialHidePath = null;
        state.initialPathStarted = true;
        state.initialPathAccepted = true;
        state.triggerMask |= 0x10;
        state.primaryTrigger = 16;
        state.peekEnabled = false;
        state.peekCycles = 0;
        state.maxPeekCycles = 1;
        state.assignGrenadeThreat(grenadeThreat);
        state.startInitialHold(now);
        state.enterPhase(2, now, "COVER_GRENADE_HOLD_CURRENT");
    }

    /**
     * Returns the point that exposure is judged against: the stored selected point for grenade
     * cover or any 0x4a trigger, otherwise the target's live position.
     */
    private static NpcCoverFinder.ThreatPoint currentThreatPoint(class_1309 target, NpcCoverState state) {
        if (state != null && state.grenadeCover) {
            return state.selectedThreatPoint();
        }
        // Triggers in 0x4a aim cover at the selected threat point rather than the target
        if (state != null && (state.triggerMask & 0x4a) != 0) {
            return state.selectedThreatPoint();
        }
        return NpcCoverFinder.ThreatPoint.from(target);
    }

    /**
     * Chooses the point the first search must hide from; a 0x4a trigger uses the remembered point
     * only when one was supplied and falls back to the target otherwise.
     */
    private static NpcCoverFinder.ThreatPoint selectSearchThreat(CoverTriggerPolicy.Decision decision,
                                                                 NpcCoverFinder.ThreatPoint rememberedThreat,
                                                                 class_1309 target) {
        if (decision != null && rememberedThreat != null && (decision.mask() & 0x4a) != 0) {
            return rememberedThreat;
        }
        return NpcCoverFinder.ThreatPoint.from(target);
    }

    /**
     * Missing state counts as exposed; the check is always made at the hide spot, even while the
     * NPC stands elsewhere.
     */
    private static boolean coverExposed(class_3218 level, class_1308 npc, class_1309 target,
                                        NpcCoverState state) {
        if (state == null) {
            return true;
        }
        return !NpcCoverFinder.isCover(level, npc, currentThreatPoint(target, state),
                state.hideX, state.hideY, state.hideZ);
    }

    /**
     * Arrival test using the two tolerances 0.45 and 0.75, which are handed to
     * ReloadCoverPolicy.reached.
     */
    private static boolean reached(class_1308 npc, double x, double y, double z) {
        return ReloadCoverPolicy.reached(npc.method_23317(), npc.method_23318(), npc.method_23321(),
                x, y, z, 0.45D, 0.75D);
    }

    /**
     * Horizontal match under 0.5 blocks: offsets of 0.3 and 0.3 give 0.18, which matches, while
     * 0.4 and 0.4 give 0.32, which does not.
     */
    private static boolean samePoint(double ax, double az, double bx, double bz) {
        double dx = ax - bx;
        double dz = az - bz;
        return dx * dx + dz * dz < 0.25D;
    }
    /**
     * Resets the stall baseline for a leg toward a new goal; every switch of goal calls this,
     * otherwise bestRemainingDistance would still describe the old goal and stall detection would
     * misjudge the new leg.
     */
    private static void initializeProgress(class_1308 npc, NpcCoverState state, double goalX, double goalZ,
                                           long now) {
        state.lastProgressX = npc.method_23317();
        state.lastProgressZ = npc.method_23321();
        state.bestRemainingDistance = horizontalDistance(npc.method_23317(), npc.method_23321(), goalX, goalZ);
        state.lastProgressMs = now;
        state.progressInitialized = true;
    }

    /**
     * Moves the baseline only when madeGoalProgress accepts the new remaining distance against the
     * best so far with a 0.08 margin, so changes judged below that margin leave lastProgressMs
     * untouched; stalled then compares lastProgressMs with now against 1_400 ms.
     */
    private static boolean updateProgressAndCheckStall(class_1308 npc, NpcCoverState state, double goalX,
                                                       double goalZ, long now) {
        double currentX = npc.method_23317();
        double currentZ = npc.method_23321();
        double remainingDistance = horizontalDistance(currentX, currentZ, goalX, goalZ);
        if (ReloadCoverPolicy.madeGoalProgress(state.bestRemainingDistance, remainingDistance,
                MIN_GOAL_PROGRESS)) {
            state.lastProgressX = currentX;
            state.lastProgressZ = currentZ;
            state.bestRemainingDistance = remainingDistance;
            state.lastProgressMs = now;
        }
        return ReloadCoverPolicy.stalled(state.progressInitialized, state.lastProgressMs, now,
                STALL_TIMEOUT_MS);
    }

    /**
     * Horizontal distance that ignores height: from (0, 0) to (3, 4) it gives 5.
     */
    private static double horizontalDistance(double ax, double az, double bx, double bz) {
        double dx = ax - bx;
        double dz = az - bz;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Records the failure on the state and returns false, the value tick passes back when a run
     * ends.
     */
    private static boolean fail(class_1308 npc, class_1309 target, NpcCoverState state, long now, String reason) {
        state.fail(now, reason);
        return false;
    }

    /**
     * Starts the walk back to the entry point with a deadline scaled from the current distance to
     * it. A call while already in phase 6 returns true with nothing changed, so repeated abort
     * triggers cannot push the deadline or the stall baseline forward.
     */
    private static boolean beginAbortReturn(class_1308 npc, class_1309 target, NpcCoverState state,
                                            double navigationSpeed, long now, String reason) {
        if (state.phase == 6) {
            return true;
        }
        NpcNavigationAdapter.stop(npc);
        state.beginAbortReturn(now, ReloadCoverPolicy.travelTimeoutMs(horizontalDistance(
                npc.method_23317(), npc.method_23321(), state.entryX, state.entryZ), navigationSpeed,
                ABORT_RETURN_TIMEOUT_MS), reason);
        initializeProgress(npc, state, state.entryX, state.entryZ, now);
        return true;
    }

    /**
     * Ends the run through the state's own release, with the given result text.
     */
    private static void release(class_1308 npc, class_1309 target, NpcCoverState state,
                                long now, String reason) {
        state.release(now, reason);
    }
}
