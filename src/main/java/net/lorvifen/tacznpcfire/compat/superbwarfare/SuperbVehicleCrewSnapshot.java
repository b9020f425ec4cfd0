/*
 * Holds a vehicle's seats, NPC source options and a bounding box, normalized on construction. The
 * seat list is cut to its first 64 entries and the source list to its first 553 before copying.
 * Any coordinate that is non-finite or beyond ±64 reverts to its default, and any axis narrower
 * than 0.1 is widened.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

import java.util.List;

public record SuperbVehicleCrewSnapshot(
        List<SuperbVehicleSeatSnapshot> seats,
        List<SuperbVehicleNpcSourceOption> sources,
        double minX,
        double maxX,
        double minY,
        double maxY,
        double minZ,
        double maxZ
) {
    public static SuperbVehicleCrewSnapshot empty() {
        return new SuperbVehicleCrewSnapshot(List.of(), List.of(),
                -1.0D, 1.0D, 0.0D, 2.0D, -1.0D, 1.0D);
    }

    public SuperbVehicleCrewSnapshot {
        // List.copyOf rejects null elements, so a null seat or source inside the list throws
        // NullPointerException.
        seats = seats == null ? List.of() : List.copyOf(seats.subList(0, Math.min(64, seats.size())));
        sources = sources == null ? List.of() : List.copyOf(sources.subList(0, Math.min(553, sources.size())));
        minX = finite(minX, -1.0D);
        maxX = finite(maxX, 1.0D);
        minY = finite(minY, 0.0D);
        maxY = finite(maxY, 2.0D);
        minZ = finite(minZ, -1.0D);
        maxZ = finite(maxZ, 1.0D);
        // X and Z widen by 0.5 on each side, so minX = maxX = 3 becomes 2.5 to 3.5; Y instead sets
        // maxY to minY + 1 and leaves minY in place.
        if (maxX - minX < 0.1D) {
            minX -= 0.5D;
            maxX += 0.5D;
        }
        if (maxY - minY < 0.1D) {
            maxY = minY + 1.0D;
        }
        if (maxZ - minZ < 0.1D) {
            minZ -= 0.5D;
            maxZ += 0.5D;
        }
    }

    /**
     * Out-of-range values are replaced rather than clamped: 100 becomes the fallback, not 64.
     */
    private static double finite(double value, double fallback) {
        return Double.isFinite(value) && Math.abs(value) <= 64.0D ? value : fallback;
    }
}
