/*
 * Checks whether a weapon's pitch limits can reach a target and, if not, how far away horizontally
 * the target would have to be to come within them. assess replaces non-finite inputs with
 * defaults, measures elevation relative to the body pitch, and compares it with the limits widened
 * by the tolerance. The Assessment record normalizes its own fields again when it is constructed.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

final class SuperbVehicleWeaponAimEnvelope {

    /**
     * Upper cap for any required distance; also returned when no finite distance can satisfy a
     * limit.
     */
    private static final double MAX_RECOVERY_DISTANCE = 8192.0D;

    private SuperbVehicleWeaponAimEnvelope() {
    }

    enum Relation {
        REACHABLE,
        BELOW_MINIMUM,
        ABOVE_MAXIMUM
    }

    record Assessment(Relation relation, double desiredPitchDegrees,
                      double minimumPitchDegrees, double maximumPitchDegrees,
                      double requiredHorizontalDistance) {
        /**
         * Normalizes fields: a null relation becomes REACHABLE, non-finite pitches fall back to 0,
         * −90 and 90, and the distance is clamped to 0..8192.
         */
        Assessment {
            relation = relation == null ? Relation.REACHABLE : relation;
            desiredPitchDegrees = finite(desiredPitchDegrees, 0.0D);
            minimumPitchDegrees = finite(minimumPitchDegrees, -90.0D);
            maximumPitchDegrees = finite(maximumPitchDegrees, 90.0D);
            requiredHorizontalDistance = Math.max(
                    0.0D,
                    Math.min(MAX_RECOVERY_DISTANCE, finite(requiredHorizontalDistance, 0.0D)));
        }

        boolean reachable() {
            return relation == Relation.REACHABLE;
        }
    }

    static Assessment assess(
            double verticalOffset,
            double horizontalDistance,
            double bodyPitchDegrees,
            double configuredMinimumSuperbPitch,
            double configuredMaximumSuperbPitch,
            double toleranceDegrees) {
        double horizontal = finite(horizontalDistance, 0.0D);
        double vertical = finite(verticalOffset, 0.0D);
        double bodyPitch = finite(bodyPitchDegrees, 0.0D);
        double physicalMinimum = finite(configuredMinimumSuperbPitch, -90.0D);
        double physicalMaximum = finite(configuredMaximumSuperbPitch, 90.0D);
        // Reversed limits are swapped rather than rejected, so 30 and −10 behave like −10 and 30.
        if (physicalMinimum > physicalMaximum) {
            double swap = physicalMinimum;
            physicalMinimum = physicalMaximum;
            physicalMaximum = swap;
        }
        // A negative or non-finite tolerance becomes 0.
        double tolerance = Math.max(0.0D, finite(toleranceDegrees, 0.0D));

        // Elevation towards the target relative to the body pitch.
        double desired = Math.toDegrees(Math.atan2(
                vertical,
                Math.max(1.0E-6D, horizontal))) - bodyPitch;
        // The 1e-6 floor on horizontal distance keeps atan2 defined when the target is directly
        // above or below. Example: vertical 10, horizontal 10 and body pitch 0 give 45°. With
        // limits −10..30 and tolerance 2, 45 exceeds 32, so the result is ABOVE_MAXIMUM with a
        // required distance of 10 / tan 30° ≈ 17.3.
        if (desired < physicalMinimum - tolerance) {
            return new Assessment(
                    Relation.BELOW_MINIMUM,
                    desired,
                    physicalMinimum,
                    physicalMaximum,
                    requiredHorizontalDistance(vertical, physicalMinimum));
        }
        if (desired > physicalMaximum + tolerance) {
            return new Assessment(
                    Relation.ABOVE_MAXIMUM,
                    desired,
                    physicalMinimum,
                    physicalMaximum,
                    requiredHorizontalDistance(vertical, physicalMaximum));
        }
        return new Assessment(
                Relation.REACHABLE,
                desired,
                physicalMinimum,
                physicalMaximum,
                horizontal);
    }

    private static double requiredHorizontalDistance(
            double verticalOffset,
            double physicalPitchDegrees) {
        // Uses the absolute pitch of the limit. A limit of 0° gives a slope of 0, so the cap 8192
        // is returned; a limit of 45° with an offset of 5 gives 5.
        double slope = Math.tan(Math.toRadians(Math.abs(physicalPitchDegrees)));
        if (!Double.isFinite(slope) || slope <= 1.0E-6D) {
            return MAX_RECOVERY_DISTANCE;
        }
        return Math.min(MAX_RECOVERY_DISTANCE, Math.abs(verticalOffset) / slope);
    }

    private static double finite(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }
}
