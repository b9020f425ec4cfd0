/*
 * Turns a listener's hearing mode and target state into a reaction, and chooses a listening range
 * for each stimulus type. Mode 0 ignores everything. A listener that already holds a valid target
 * with a last known position only records sounds from other sources. Other cases move in mode 2
 * and look in any remaining mode.
 */
package net.lorvifen.tacznpcfire;

final class HearingReactionPolicy {
    enum Action {
        IGNORE,
        REMEMBER_ONLY,
        LOOK,
        MOVE
    }

    private HearingReactionPolicy() {
    }

    static Action decide(int hearingMode, boolean validTarget,
                         boolean hasLastKnown, boolean sourceIsCurrentTarget) {
        if (hearingMode == 0) {
            return Action.IGNORE;
        }
        // mayPromoteToCombat applies the same test in reverse: combat is allowed only when the
        // valid target or its last known position is missing.
        if (validTarget && hasLastKnown && !sourceIsCurrentTarget) {
            return Action.REMEMBER_ONLY;
        }
        return hearingMode == 2
            ? Action.MOVE
            : Action.LOOK;
    }

    static boolean mayPromoteToCombat(boolean validTarget, boolean hasLastKnown) {
        return !validTarget || !hasLastKnown;
    }

    /** The configured hearing radius is the maximum. No event may raise it. */
    static double candidateRange(double gunshotConfigured,
                                 double reloadConfigured,
                                 double blockBreakConfigured,
                                 double blockPlaceConfigured,
                                 double configuredMaximum) {
        // A non-finite maximum falls back to 256, and a finite maximum is raised to at least 1.
        double cap = Double.isFinite(configuredMaximum)
            ? Math.max(1.0D, configuredMaximum)
            : 256.0D;
        // Starting at 1 keeps the result at least 1 even when every event range is smaller or
        // non-finite. For example, 40, 8, 16 and NaN with a maximum of 32 give 40, which is capped
        // to 32.
        double result = 1.0D;
        for (double value : new double[]{gunshotConfigured, reloadConfigured,
            blockBreakConfigured, blockPlaceConfigured}) {
            if (Double.isFinite(value)) {
                result = Math.max(result, value);
            }
        }
        return Math.min(cap, result);
    }

    static double rangeForType(int type, double gunshotRange,
                               double reloadRange, double blockBreakRange,
                               double blockPlaceRange) {
        if (type == HearingStimulusService.GUNSHOT) {
            return gunshotRange;
        }
        if (type == HearingStimulusService.RELOAD) {
            return reloadRange;
        }
        if (type == HearingStimulusService.BLOCK_BREAK) {
            return blockBreakRange;
        }
        if (type == HearingStimulusService.BLOCK_PLACE) {
            return blockPlaceRange;
        }
        // An unrecognised type gets range 0, which the hearing check treats as inaudible.
        return 0.0D;
    }
}
