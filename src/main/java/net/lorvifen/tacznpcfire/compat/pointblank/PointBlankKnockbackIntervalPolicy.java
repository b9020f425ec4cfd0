/*
 * Throttles knockback per target by remembering each target's last allowed game tick and refusing
 * calls within the clamped interval.
 */
package net.lorvifen.tacznpcfire.compat.pointblank;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 대상별 마지막 허용 tick만 추적해 지정 간격 안의 적용만 막는다.
 */
final class PointBlankKnockbackIntervalPolicy {
    static final int MAX_INTERVAL_TICKS = 50;

    /**
     * Weak keys let entries disappear once a target is otherwise unreachable.
     */
    private final Map<Object, Long> lastAllowedTick = new WeakHashMap<>();

    boolean allow(final Object target, final long gameTick, final int intervalTicks) {
        if (target == null) return true;

        // Intervals of zero or less disable throttling and drop the target's record; values above
        // 50 become 50.
        final int interval = clampInterval(intervalTicks);
        if (interval <= 0) {
            lastAllowedTick.remove(target);
            return true;
        }

        final Long previous = lastAllowedTick.get(target);
        // With previous 100 and interval 10, tick 105 is refused and 110 allowed; an earlier tick
        // is allowed.
        if (previous != null && gameTick >= previous && gameTick - previous < interval) {
            return false;
        }

        lastAllowedTick.put(target, gameTick);
        return true;
    }

    void clear() {
        lastAllowedTick.clear();
    }

    private static int clampInterval(final int intervalTicks) {
        return Math.max(0, Math.min(MAX_INTERVAL_TICKS, intervalTicks));
    }
}
