package net.lorvifen.tacznpcfire;

import java.util.Locale;

/**
 * Wait-time conversion between seconds and ticks for idle patrol.
 */
public final class IdlePatrolWaitTimePolicy {
    public static final int TICKS_PER_SECOND = 20;
    /**
     * 1200 ticks is 60 seconds at 20 ticks per second.
     */
    public static final int MAX_TICKS = 1_200;

    private IdlePatrolWaitTimePolicy() {
    }

    /**
     * Converts seconds to ticks, clamped to [0, 1200] ticks.
     * Non-finite input returns 0.
     */
    public static int ticksForSeconds(double seconds) {
        if (!Double.isFinite(seconds)) {
            return 0;
        }
        // Seconds are clamped before multiplying so huge inputs cannot overflow the int cast.
        double safeSeconds = Math.max(0.0D, Math.min(MAX_TICKS / (double) TICKS_PER_SECOND, seconds));
        return Math.max(0, Math.min(MAX_TICKS, (int) Math.round(safeSeconds * TICKS_PER_SECOND)));
    }

    /**
     * Converts a stored patrol wait tick value into seconds without losing sub-second values.
     */
    public static double secondsForTicks(int ticks) {
        int safeTicks = Math.max(0, Math.min(MAX_TICKS, ticks));
        return safeTicks / (double) TICKS_PER_SECOND;
    }

    /**
     * Locale-stable display text for the seconds value of the given ticks.
     */
    public static String displaySeconds(int ticks) {
        double seconds = secondsForTicks(ticks);
        // Whole seconds print without a decimal point, e.g. 40 ticks gives "2".
        if (Math.rint(seconds) == seconds) {
            return Long.toString(Math.round(seconds));
        }

        String formatted = String.format(Locale.ROOT, "%.2f", seconds);
        // Strips trailing zeros only; the point is never left alone, since a whole value returned
        // earlier. Example: 10 ticks gives "0.50" then "0.5".
        while (formatted.endsWith("0")) {
            formatted = formatted.substring(0, formatted.length() - 1);
        }
        return formatted;
    }
}
