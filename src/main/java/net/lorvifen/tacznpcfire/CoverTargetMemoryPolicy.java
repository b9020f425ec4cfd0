/*
 * Maps cover and target state to one action for a remembered target, checking conditions in a
 * fixed order so that earlier checks win.
 */
package net.lorvifen.tacznpcfire;

final class CoverTargetMemoryPolicy {
    private CoverTargetMemoryPolicy() {
    }

    enum Action {
        NONE,
        HOLD,
        RESTORE,
        CLEAR,
        SEARCH
    }

    static Action decide(boolean hasRememberedTarget,
                         boolean coverActive,
                         boolean justExitedCover,
                         boolean targetValidIgnoringVisibility,
                         boolean targetCurrentlyVisible,
                         boolean attackResumeConfirmed,
                         boolean reacquireWindowActive) {
        if (!hasRememberedTarget) {
            return Action.NONE;
        }
        // Validity is checked before cover state, so a target that is no longer valid leads to
        // SEARCH even while in cover.
        if (!targetValidIgnoringVisibility) {
            return Action.SEARCH;
        }
        if (coverActive) {
            return Action.HOLD;
        }
        if (justExitedCover) {
            return Action.RESTORE;
        }
        if (attackResumeConfirmed) {
            return Action.CLEAR;
        }
        // Outside cover with no confirmed attack, the target is restored only while the reacquire
        // window is open.
        return reacquireWindowActive ? Action.RESTORE : Action.SEARCH;
    }
}
