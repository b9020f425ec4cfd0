package net.lorvifen.tacznpcfire;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_3218;

/// Per-level gate for cost-amortized cover searches.
///
/// A small per-level, per-tick gate keeps simultaneous crowds from running many
/// cover searches in the same tick.
final class CoverSearchBudget {
    private static final int MAX_SEARCHES_PER_TICK = 1;
    /**
     * WeakHashMap lets the entry for an unloaded level be collected. It is not thread-safe, so it
     * is only touched inside the synchronized methods.
     */
    private static final Map<class_3218, TickBudget> BUDGETS = new WeakHashMap<>();

    private CoverSearchBudget() {
    }

    static synchronized boolean tryAcquire(class_3218 level) {
        return tryAcquire(level, false);
    }

    /// Acquires a normal or urgent per-tick slot.  Urgent requests get one dedicated slot
    /// per level-tick before falling back to the normal slot.
    static synchronized boolean tryAcquire(class_3218 level, boolean urgent) {
        if (level == null) {
            return false;
        }
        long tick = level.method_8510();
        TickBudget budget = BUDGETS.computeIfAbsent(level, ignored -> new TickBudget());
        // Counters reset lazily the first time a level is seen on a new tick. The Long.MIN_VALUE
        // start value forces a reset on first use.
        if (budget.tick != tick) {
            budget.tick = tick;
            budget.used = 0;
            budget.urgentUsed = 0;
        }
        // An urgent request takes the urgent slot first and only then falls through to the normal
        // slot. That allows at most two searches per level-tick, and one for non-urgent callers.
        if (urgent && budget.urgentUsed < 1) {
            budget.urgentUsed++;
            return true;
        }
        if (budget.used >= MAX_SEARCHES_PER_TICK) {
            return false;
        }
        budget.used++;
        return true;
    }

    private static final class TickBudget {
        long tick = Long.MIN_VALUE;
        int used;
        int urgentUsed;
    }
}
