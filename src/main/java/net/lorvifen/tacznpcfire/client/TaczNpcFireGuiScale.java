/*
 * Computes how far a panel with a fixed minimum size must shrink to fit the screen, and the larger
 * virtual width and height in which to lay it out before drawing it scaled by that factor.
 */
package net.lorvifen.tacznpcfire.client;

public final class TaczNpcFireGuiScale {
    /**
     * Minimum unscaled width and height pairs, passed in as minWidth and minHeight.
     */
    public static final int CONFIG_MIN_WIDTH = 864;
    public static final int CONFIG_MIN_HEIGHT = 420;
    public static final int EASY_BUILDER_MIN_WIDTH = 680;
    public static final int EASY_BUILDER_MIN_HEIGHT = 410;
    public static final int MERCENARY_SETTINGS_MIN_WIDTH = 484;
    public static final int MERCENARY_SETTINGS_MIN_HEIGHT = 442;
    public static final int MERCENARY_HIRE_MIN_WIDTH = 524;
    public static final int MERCENARY_HIRE_MIN_HEIGHT = 302;
    public static final int MERCENARY_HUD_MIN_WIDTH = 592;
    public static final int MERCENARY_HUD_MIN_HEIGHT = 552;
    public static final int VEHICLE_AI_MIN_WIDTH = 612;
    public static final int VEHICLE_AI_MIN_HEIGHT = 452;

    private TaczNpcFireGuiScale() {
    }

    /**
     * The tighter ratio wins: a 432x420 screen against 864x420 gives 0.5.
     */
    public static double renderScale(int screenWidth, int screenHeight, int minWidth, int minHeight) {
        double widthScale = Math.max(1, screenWidth) / (double) Math.max(1, minWidth);
        double heightScale = Math.max(1, screenHeight) / (double) Math.max(1, minHeight);
        double scale = Math.min(widthScale, heightScale);
        // Ratios within two percent of fitting snap to full size.
        if (scale >= 0.98) {
            return 1.0;
        }
        // The scale is clamped to 0.25..1.0, so panels never enlarge.
        return Math.max(0.25, Math.min(1.0, scale));
    }

    /**
     * Dividing by the scale undoes the shrink: 432 at 0.5 gives an 864-wide layout, never below
     * minWidth.
     */
    public static int editorWidth(int screenWidth, double renderScale, int minWidth) {
        return Math.max(minWidth, (int) Math.round(Math.max(1, screenWidth) / safeScale(renderScale)));
    }

    public static int editorHeight(int screenHeight, double renderScale, int minHeight) {
        return Math.max(minHeight, (int) Math.round(Math.max(1, screenHeight) / safeScale(renderScale)));
    }

    private static double safeScale(double renderScale) {
        return Math.max(0.25, Math.min(1.0, renderScale));
    }
}
