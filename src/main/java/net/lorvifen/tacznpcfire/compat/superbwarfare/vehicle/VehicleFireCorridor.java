/*
 * Splits the straight line between two points into equal pieces and builds a padded axis-aligned
 * box around each piece, so the space along a line of fire can be queried one box at a time.
 * segmentCount picks how many pieces to use, and segmentBounds is then called with the same two
 * points and an index below that count.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class VehicleFireCorridor {
    private static final double SEGMENT_WIDTH = 16.0D;
    private static final double MARGIN = 1.5D;

    private VehicleFireCorridor() {
    }

    static int segmentCount(Vec3 from, Vec3 to) {
        double dx = Math.abs(SuperbVehicleRuntimeAccess.x(to) - SuperbVehicleRuntimeAccess.x(from));
        double dy = Math.abs(SuperbVehicleRuntimeAccess.y(to) - SuperbVehicleRuntimeAccess.y(from));
        double dz = Math.abs(SuperbVehicleRuntimeAccess.z(to) - SuperbVehicleRuntimeAccess.z(from));
        // Median of the three axis distances.
        double length = Math.max(Math.min(dx, dy), Math.min(Math.max(dx, dy), dz));
        // With axis distances 10, 40 and 25 the median is 25, which gives ceil(25 / 16) = 2
        // segments; a zero-length line still yields 1.
        return Math.max(1, (int) Math.ceil(length / SEGMENT_WIDTH));
    }

    static AABB segmentBounds(Vec3 from, Vec3 to, int index, int total) {
        // start and end are fractions of the whole line, so index 0 of 2 covers 0 to 0.5; total
        // must not be zero.
        double start = index / (double) total;
        double end = (index + 1) / (double) total;
        double minX = SuperbVehicleRuntimeAccess.x(from);
        double minY = SuperbVehicleRuntimeAccess.y(from);
        double minZ = SuperbVehicleRuntimeAccess.z(from);
        double dx = SuperbVehicleRuntimeAccess.x(to) - minX;
        double dy = SuperbVehicleRuntimeAccess.y(to) - minY;
        double dz = SuperbVehicleRuntimeAccess.z(to) - minZ;
        double sx = minX + dx * start;
        double sy = minY + dy * start;
        double sz = minZ + dz * start;
        double ex = minX + dx * end;
        double ey = minY + dy * end;
        double ez = minZ + dz * end;
        // Min and max are taken per axis because the line can run in a negative direction, and
        // each side is then padded by MARGIN.
        return new AABB(
                Math.min(sx, ex) - MARGIN, Math.min(sy, ey) - MARGIN, Math.min(sz, ez) - MARGIN,
                Math.max(sx, ex) + MARGIN, Math.max(sy, ey) + MARGIN, Math.max(sz, ez) + MARGIN);
    }
}
