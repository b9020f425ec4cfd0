package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

/**
 * Pure hostility policy shared by vehicle target scans.
 *
 * <p>The class contains no SuperbWarfare, CustomNPCs, AI-state, or clock types.
 * The adapter resolves those relationships first and passes the results in.</p>
 */
public final class SuperbVehicleTargetRelationPolicy {

    /** Manual Faction relationship between the vehicle domain and one target. */
    public enum FactionRelation {
        /** The Faction pair is explicitly hostile. */
        HOSTILE,
        /** The Faction pair is explicitly friendly. */
        FRIENDLY,
        /** No explicit result was available, so the fallback flags decide. */
        UNSPECIFIED
    }

    private SuperbVehicleTargetRelationPolicy() {
    }

    /**
     * @param factionRelation result of the Faction lookup for the target
     * @param vehicleTargetsNpc first fallback flag marking the target friendly
     * @param targetTargetsVehicle second fallback flag marking the target friendly
     * @param belongsToVehicle the target belongs to the vehicle
     * @return {@code true} when the target must be excluded as protected
     *         friendly; {@code false} when it remains a valid candidate
     */
    static boolean isProtectedFriendly(
            FactionRelation factionRelation,
            boolean vehicleTargetsNpc,
            boolean targetTargetsVehicle,
            boolean belongsToVehicle) {
        // An explicit Faction result always wins; the three fallback flags are only read when it
        // is UNSPECIFIED.
        if (factionRelation == FactionRelation.HOSTILE) {
            return false;
        }
        if (factionRelation == FactionRelation.FRIENDLY) {
            return true;
        }
        // Any single fallback flag is enough to protect the target, so a combat link in either
        // direction shields it when no Faction answer exists. isReciprocalCombatHostile reads the
        // same flags the other way round.
        return vehicleTargetsNpc
                || targetTargetsVehicle
                || belongsToVehicle;
    }

    /**
     * A combat relationship in either direction makes the target hostile,
     * unless the target belongs to the vehicle.
     */
    static boolean isReciprocalCombatHostile(
            boolean belongsToVehicle,
            boolean vehicleTargetsNpc,
            boolean targetTargetsVehicle) {
        return !belongsToVehicle && (vehicleTargetsNpc || targetTargetsVehicle);
    }
}
