/*
 * Layout math for a pose preview, giving the vertical middle of a stage and a wheel-driven zoom
 * scale kept within fixed bounds.
 */
package net.lorvifen.tacznpcfire.client;

final class TaczNpcPosePreviewLayout {
    static final int MIN_ZOOM_SCALE = 32;
    static final int MAX_ZOOM_SCALE = 320;

    private TaczNpcPosePreviewLayout() {
    }

    static int centeredEntityY(int stageTop, int stageBottom) {
        // Bounds may come in either order.
        int top = Math.min(stageTop, stageBottom);
        int bottom = Math.max(stageTop, stageBottom);
        return top + (bottom - top) / 2;
    }

    static int zoomScale(int current, double wheelDelta) {
        int clean = Math.max(MIN_ZOOM_SCALE, Math.min(MAX_ZOOM_SCALE, current));
        if (wheelDelta == 0.0D) return clean;
        // Steps grow with scale; for example, 150 with a positive delta gives 158.
        int step = clean < 100 ? 4 : clean < 200 ? 8 : 16;
        int requested = clean + (int) Math.signum(wheelDelta) * step;
        return Math.max(MIN_ZOOM_SCALE, Math.min(MAX_ZOOM_SCALE, requested));
    }
}
