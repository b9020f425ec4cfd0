/*
 * Maps a native pellet count and spread to a ray pattern, using one unspread ray when the count is
 * zero or negative.
 */
package net.lorvifen.tacznpcfire.compat.pointblank;

final class PointBlankPelletPolicy {
    private PointBlankPelletPolicy() {
    }

    static Pattern resolve(int nativePelletCount, double nativePelletSpread) {
        if (nativePelletCount <= 0) {
            return new Pattern(1, 0.0D);
        }
        // NaN, infinite or negative spread becomes 0.0.
        double spread = Double.isFinite(nativePelletSpread) ? Math.max(0.0D, nativePelletSpread) : 0.0D;
        return new Pattern(nativePelletCount, spread);
    }

    record Pattern(int rayCount, double spread) {
    }
}
