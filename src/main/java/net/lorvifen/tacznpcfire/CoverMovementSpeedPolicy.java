/*
 * Turns a configured custom NPC walk speed into a usable value and supplies a fixed navigation
 * speed modifier, using pure static helpers with no shared state.
 */
package net.lorvifen.tacznpcfire;

final class CoverMovementSpeedPolicy {

    private static final double DEFAULT_CUSTOM_NPC_WALK_SPEED = 5.0D;
    private static final double MIN_CUSTOM_NPC_WALK_SPEED = 0.50D;
    private static final double MAX_CUSTOM_NPC_WALK_SPEED = 64.0D;
    private static final double CUSTOM_NPC_NAVIGATION_SPEED_MODIFIER = 1.0D;

    private CoverMovementSpeedPolicy() {
    }

    static double customNpcWalkSpeed(double configuredWalkSpeed) {
        // Example: NaN or infinity becomes 5.0, 100.0 clamps down to 64.0, and 0.1 rises to 0.5.
        double speed = Double.isFinite(configuredWalkSpeed)
                ? configuredWalkSpeed
                : DEFAULT_CUSTOM_NPC_WALK_SPEED;

        // Non-finite values fall back to the default; the result is clamped.
        return Math.max(MIN_CUSTOM_NPC_WALK_SPEED, Math.min(MAX_CUSTOM_NPC_WALK_SPEED, speed));
    }

    static double navigationSpeedModifier() {
        return CUSTOM_NPC_NAVIGATION_SPEED_MODIFIER;
    }
}
