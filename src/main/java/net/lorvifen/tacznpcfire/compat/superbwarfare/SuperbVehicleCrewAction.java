/*
 * Describes what an NPC in a vehicle seat should do: flags for suppressing navigation, personal
 * combat and the main-hand item, plus the seat index and role.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

/** Crew decision for an NPC seated in a Superb vehicle. */
public record SuperbVehicleCrewAction(
        boolean mounted,
        boolean suppressNavigation,
        boolean suppressPersonalCombat,
        boolean hideMainHand,
        boolean useNativeSeatPose,
        int seatIndex,
        Role role) {
    /**
     * Shared unmounted instance with seat -1, so none() does not allocate.
     */
    private static final SuperbVehicleCrewAction NONE =
            new SuperbVehicleCrewAction(false, false, false, false, false, -1, Role.PASSENGER);

    public static SuperbVehicleCrewAction none() {
        return NONE;
    }

    /**
     * Clamps seatIndex to -1..63 (70 becomes 63, -5 becomes -1) and turns a null role into
     * PASSENGER.
     */
    public SuperbVehicleCrewAction {
        seatIndex = Math.max(-1, Math.min(63, seatIndex));
        role = role == null ? Role.PASSENGER : role;
    }

    public enum Role {
        PASSENGER,
        DRIVER,
        TURRET_GUNNER,
        PASSENGER_GUNNER,
        SEAT_GUNNER
    }
}
