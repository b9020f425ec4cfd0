package net.lorvifen.tacznpcfire;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * Expiry rules and the budgeted sweep for booby-trap password challenges and failure counts.
 * Times are game ticks.
 */
final class BoobyTrapAuthCleanup {
    private BoobyTrapAuthCleanup() {
    }

    /**
     * Examines at most budget entries from the front of the map and removes those the predicate
     * matches. When entries remain unexamined, the kept ones are moved to the back, so in an
     * insertion-ordered map the next sweep starts where this one stopped.
     */
    static <K, V> void sweep(Map<K, V> map, int budget, BiPredicate<K, V> shouldRemove) {
        if (map.isEmpty() || budget <= 0) {
            return;
        }
        List<Map.Entry<K, V>> kept = new ArrayList<>();
        Iterator<Map.Entry<K, V>> iterator = map.entrySet().iterator();
        int examined = 0;
        while (iterator.hasNext() && examined < budget) {
            Map.Entry<K, V> entry = iterator.next();
            examined++;
            if (shouldRemove.test(entry.getKey(), entry.getValue())) {
                iterator.remove();
            } else {
                kept.add(Map.entry(entry.getKey(), entry.getValue()));
            }
        }
        if (!iterator.hasNext()) {
            return;
        }
        for (Map.Entry<K, V> entry : kept) {
            map.remove(entry.getKey());
            map.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Matches BoobyTrapService.submitPassword: a challenge is still answerable at its expiry tick.
     */
    static boolean challengeExpired(long now, long expiresAtTick) {
        return now > expiresAtTick;
    }

    /**
     * A failure count can go once any lockout is over and its attempt window has passed, the
     * point at which the next failure would start a new window anyway.
     */
    static boolean failureExpired(long now, long windowStartedTick, long windowTicks, long lockedUntilTick) {
        return now >= lockedUntilTick && now - windowStartedTick > windowTicks;
    }
}
