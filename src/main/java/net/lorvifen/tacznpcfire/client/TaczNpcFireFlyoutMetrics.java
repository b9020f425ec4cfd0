/*
 * Sizes and centres a flyout panel inside the editor area, capping it at the 640 by 360 design
 * size and keeping it at least EDGE_MARGIN from each edge.
 */
package net.lorvifen.tacznpcfire.client;

/** Pure flyout geometry, centred within the editor area. */
public final class TaczNpcFireFlyoutMetrics {
    public static final int DESIGN_WIDTH = 640;
    public static final int DESIGN_HEIGHT = 360;
    public static final int MIN_WIDTH = 300;
    public static final int MIN_HEIGHT = 220;
    public static final int EDGE_MARGIN = 12;
    public static final int CONTENT_PADDING = 12;
    public static final int HEADER_HEIGHT = 50;
    public static final int FOOTER_HEIGHT = 38;
    public static final int INPUT_HEIGHT = 20;
    public static final int ROW_HEIGHT = 22;

    private TaczNpcFireFlyoutMetrics() {
    }

    public static Panel panel(int editorWidth, int editorHeight) {
        int availableWidth = Math.max(1, editorWidth - EDGE_MARGIN * 2);
        int availableHeight = Math.max(1, editorHeight - EDGE_MARGIN * 2);
        int width = Math.min(DESIGN_WIDTH, availableWidth);
        int height = Math.min(DESIGN_HEIGHT, availableHeight);
        // Centres horizontally but never closer than 12 to the left edge; a 960-wide editor gives
        // width 640 at x 160, while a 400-wide one shrinks to 376 at x 12.
        int x = Math.max(EDGE_MARGIN, (editorWidth - width) / 2);
        int y = Math.max(EDGE_MARGIN, (editorHeight - height) / 2);
        return new Panel(x, y, width, height);
    }

    public record Panel(int x, int y, int width, int height) {
    }
}
