/*
 * Holds one route point and replaces any NaN or infinite coordinate with 0, so distance math on it
 * stays finite.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

/** One finite world coordinate of a route. */
public record SuperbVehicleWaypoint(double x, double y, double z) {
    public SuperbVehicleWaypoint {
        x = finite(x);
        y = finite(y);
        z = finite(z);
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }
}
