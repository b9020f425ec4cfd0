/*
 * Keeps one best candidate across repeated consider calls: the lowest priority value wins, and on
 * a tie the smaller squared distance wins, unless the current best is visible and the closer one
 * is not. Visibility is tested lazily and remembered in bestVisible, where null means not yet
 * tested.
 */
package net.lorvifen.tacznpcfire;

import java.util.function.Predicate;
import java.util.function.ToIntFunction;

final class TargetSearchSelection<T> {
    private final ToIntFunction<T> priority;
    private final Predicate<T> visible;
    private T best;
    private int bestPriority = Integer.MAX_VALUE;
    private double bestDistanceSqr = Double.MAX_VALUE;
    private Boolean bestVisible;

    TargetSearchSelection(ToIntFunction<T> priority, Predicate<T> visible) {
        this.priority = priority;
        this.visible = visible;
    }

    void consider(T candidate, double distanceSqr) {
        int candidatePriority = priority.applyAsInt(candidate);
        // A larger priority value ranks worse and is rejected outright.
        if (best != null && candidatePriority > bestPriority) {
            return;
        }
        Boolean candidateVisible = null;
        // Same priority: a closer candidate only wins if it is not less visible than the current best.
        if (best != null && candidatePriority == bestPriority) {
            if (distanceSqr >= bestDistanceSqr) {
                return;
            }
            if (bestVisible == null) {
                bestVisible = visible.test(best);
            }
            if (bestVisible) {
                candidateVisible = visible.test(candidate);
                if (!candidateVisible) {
                    return;
                }
            }
        }
        best = candidate;
        bestPriority = candidatePriority;
        bestDistanceSqr = distanceSqr;
        // Null when the candidate was never tested, such as a strictly better priority, so it is
        // tested later only if needed.
        bestVisible = candidateVisible;
    }

    T best() {
        return best;
    }
}
