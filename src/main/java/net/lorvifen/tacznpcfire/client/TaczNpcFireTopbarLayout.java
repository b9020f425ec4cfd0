/*
 * Computes top-bar bounds for the action and mode sections from the content width. The mode
 * section keeps a fixed 220-pixel width, and the action section fills the space to its left.
 */
package net.lorvifen.tacznpcfire.client;

/**
 * Places the top bar's action and mode sections side by side without overlap.
 */
final class TaczNpcFireTopbarLayout {
    static final int SECTION_HEIGHT = 20;
    static final int SECTION_GAP = 8;
    static final int ACTION_PREFERRED_WIDTH = 280;
    static final int MODE_PREFERRED_WIDTH = 220;
    static final int ICON_WIDTH = 20;
    static final int ICON_HEIGHT = 20;
    static final int ICON_GAP = 6;
    static final int FLAT_HEIGHT = 20;

    private TaczNpcFireTopbarLayout() {
    }

    /**
     * Example: contentX 0 and width 1000 give modeX max(560, 780) = 780 and action width 756.
     * Width 600 gives modeX 560 and action width 536. In both cases the action's right edge sits 8
     * pixels before modeX, matching SECTION_GAP.
     */
    static Layout measure(int contentX, int sectionY, int contentWidth) {
        int modeWidth = MODE_PREFERRED_WIDTH;
        int modeX = Math.max(560, contentX + contentWidth - modeWidth);
        Bounds action = new Bounds(
            16, 16, Math.max(420, modeX - 24), SECTION_HEIGHT);
        Bounds mode = new Bounds(
            modeX, 16, modeWidth, SECTION_HEIGHT);
        return new Layout(
            action, mode,
            16, 16);
    }

    record Bounds(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }
    }

    record Layout(
        Bounds action,
        Bounds mode,
        int iconY,
        int flatY
    ) {
        /**
         * A negative index is clamped to 0. Index 2 gives action.x + 52 (two 20-pixel icons plus
         * two 6-pixel gaps).
         */
        int actionIconX(int index) {
            return action.x() + Math.max(0, index) * (ICON_WIDTH + ICON_GAP);
        }

        int easyBuildX() {
            return 308;
        }

        int presetsX() {
            return easyBuildX() + 74;
        }

        int modeControlX() {
            return mode.x() + 3;
        }

        /**
         * Insets the control 3 pixels on each side and never returns less than 1.
         */
        int modeControlWidth() {
            return Math.max(1, mode.width() - 6);
        }
    }
}
