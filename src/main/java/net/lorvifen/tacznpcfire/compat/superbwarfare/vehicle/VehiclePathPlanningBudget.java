package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import java.util.Map;
import java.util.WeakHashMap;

final class VehiclePathPlanningBudget {
    /**
     * Weak keys let a level's entry be dropped once nothing else refers to that level.
     */
    private final Map<Object, TickBudget> levelBudgets = new WeakHashMap<>();

    /**
     * Synchronized so concurrent callers for the same level in one tick cannot both
     * reserve the last available planning slot.
     */
    synchronized boolean tryClaim(Object level, long gameTime, int maxPlansPerTick) {
        // A null level or a non-positive limit always denies the claim.
        if (level == null || maxPlansPerTick <= 0) {
            return false;
        }
        TickBudget budget = levelBudgets.computeIfAbsent(level, ignored -> new TickBudget());
        // The first claim in a new tick resets the count. Long.MIN_VALUE makes the first claim
        // ever reset too.
        if (budget.gameTime != gameTime) {
            budget.gameTime = gameTime;
            budget.claimedPlans = 0;
        }
        if (budget.claimedPlans >= maxPlansPerTick) {
            return false;
        }
        budget.claimedPlans++;
        return true;
    }

    private static final class TickBudget {
        long gameTime = Long.MIN_VALUE;
        int claimedPlans;
    }
}
