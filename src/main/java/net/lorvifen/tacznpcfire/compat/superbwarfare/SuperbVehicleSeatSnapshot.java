package net.lorvifen.tacznpcfire.compat.superbwarfare;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * View of one vehicle seat and its weapon configuration.
 *
 * @param localX              seat offset relative to the vehicle; 0 if not finite or beyond 64
 * @param localY              seat offset relative to the vehicle; 0 if not finite or beyond 64
 * @param localZ              seat offset relative to the vehicle; 0 if not finite or beyond 64
 * @param orientation         seat rotation
 * @param driver              the seat is a driver seat
 * @param turretController    the seat controls the turret
 * @param passengerWeaponController the seat controls a passenger weapon
 * @param hidePassenger       the seat's occupant is hidden
 * @param banHand             the seat bans hand use
 * @param weapons             distinct, non-blank weapon keys for this seat, at most 32
 * @param occupied            whether the seat is occupied
 * @param customNpcOccupant   the occupant is an NPC; false when unoccupied
 * @param occupantName        occupant display name; empty when unoccupied
 */
public record SuperbVehicleSeatSnapshot(
        int seatIndex,
        double localX,
        double localY,
        double localZ,
        float orientation,
        boolean driver,
        boolean turretController,
        boolean passengerWeaponController,
        boolean hidePassenger,
        boolean banHand,
        List<String> weapons,
        boolean occupied,
        boolean customNpcOccupant,
        String occupantName) {
    public SuperbVehicleSeatSnapshot {
        // Negative indices are raised to 0.
        seatIndex = Math.max(0, seatIndex);
        localX = finite(localX);
        localY = finite(localY);
        localZ = finite(localZ);
        orientation = Float.isFinite(orientation) ? orientation : 0.0f;
        // Entries are trimmed and cut to 128 chars, blanks dropped, duplicates removed keeping
        // first occurrence order, then capped at 32.
        weapons = weapons == null ? List.of() : weapons.stream()
                .map(value -> bounded(value, 128))
                .filter(value -> !value.isBlank())
                .collect(java.util.stream.Collectors.collectingAndThen(
                        java.util.stream.Collectors.toCollection(LinkedHashSet::new),
                        java.util.List::copyOf))
                .stream()
                .limit(32)
                .toList();
        occupantName = bounded(occupantName, 128);
        // An unoccupied seat never reports an NPC occupant or a name, whatever the caller passed.
        if (!occupied) {
            customNpcOccupant = false;
            occupantName = "";
        }
    }

    private static double finite(double value) {
        // Offsets outside [-64, 64] are treated as invalid and reset to 0, not clamped to the
        // edge.
        return Double.isFinite(value) && Math.abs(value) <= 64.0 ? value : 0.0;
    }

    private static String bounded(String value, int limit) {
        String trimmed = value == null ? "" : value.trim();
        return trimmed.length() <= limit ? trimmed : trimmed.substring(0, limit);
    }
}
