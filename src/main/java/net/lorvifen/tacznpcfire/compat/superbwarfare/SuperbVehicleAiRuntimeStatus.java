/*
 * Holds a patrol point count and a last failure reason; a negative count becomes 0, and a null
 * reason becomes an empty string, cut to 256 characters without trimming.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

public record SuperbVehicleAiRuntimeStatus(
        int patrolPointCount,
        String lastFailureReason
) {
    public static SuperbVehicleAiRuntimeStatus empty() {
        return new SuperbVehicleAiRuntimeStatus(0, "");
    }

    public SuperbVehicleAiRuntimeStatus {
        patrolPointCount = Math.max(0, patrolPointCount);
        lastFailureReason = clean(lastFailureReason, 256);
    }

    /**
     * Returns exactly the stored lastFailureReason string.
     */
    public String lastStatusCode() {
        return lastFailureReason;
    }

    private static String clean(String value, int limit) {
        String cleaned = value == null ? "" : value;
        return cleaned.length() <= limit ? cleaned : cleaned.substring(0, limit);
    }
}
