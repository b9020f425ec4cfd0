/*
 * Computes pure geometry for the editor body, the skin and preview cards, and the quick-navigation
 * panel. The body is at least 360 pixels wide. At content widths of 680 and above, the skin card
 * narrows by 256 and the 240-pixel preview card sits beside it; below that, the preview stacks
 * underneath at full width.
 */
package net.lorvifen.tacznpcfire.client;

/**
 * Pure geometry for the editor body, its skin/preview cards and the quick navigation panel.
 */
final class TaczNpcFireVisualLayout {
    static final int QUICK_NAV_MAX_WIDTH = 168;
    static final int QUICK_NAV_OUTER_PADDING = 12;
    static final int MIN_BODY_WIDTH = 360;
    static final int CARD_GAP = 16;
    static final int PREVIEW_CARD_HEIGHT = 222;

    private TaczNpcFireVisualLayout() {
    }

    static int bodyWidth(int canvasWidth) {
        return Math.max(MIN_BODY_WIDTH, canvasWidth);
    }

    static int skinWidth(int canvasWidth) {
        int actual = bodyWidth(canvasWidth);
        // Example: 1000 gives 744, 600 stays 600, and 300 is first raised to 360.
        return actual >= 680 ? actual - 256 : actual;
    }

    static int skinHeight(int regionCount) {
        // Example: 3 regions give 218 + 138 = 356, while 0 regions give the 234 floor.
        return Math.max(234, 218 + Math.max(0, regionCount) * 46);
    }

    static Bounds bodyBounds(int left, int top, int canvasWidth, int height) {
        return new Bounds(left, top, bodyWidth(canvasWidth), Math.max(1, height));
    }

    static CardStack cardStack(int contentX, int top, int contentWidth, int skinNaturalHeight) {
        int actualContentWidth = Math.max(1, contentWidth);
        int skinNatural = Math.max(1, skinNaturalHeight);
        int skinWidth = skinWidth(actualContentWidth);
        // Wide exactly when skinWidth shrank, that is, when the content is at least 680. For a
        // content width of 1000, the skin is 744 wide and the preview starts at x 760, ending at
        // 1000. Narrow content below 360 still gets a 360-pixel skin.
        boolean wide = skinWidth < actualContentWidth;
        Bounds skin = new Bounds(contentX, top, skinWidth, skinNatural);
        Bounds preview = wide
            ? new Bounds(skin.right() + CARD_GAP, top, 240, PREVIEW_CARD_HEIGHT)
            : new Bounds(contentX, skin.bottom() + CARD_GAP, actualContentWidth, PREVIEW_CARD_HEIGHT);
        return new CardStack(skin, preview);
    }

    static Bounds quickNavOuterBounds(
        int left,
        int top,
        int canvasWidth,
        int preferredButtonWidth,
        int groupCount,
        int buttonHeight,
        int buttonGap
    ) {
        // Example: left 0, top 0, canvas 800, preferred width 200, 3 groups, button height 20 and
        // gap 4 give width 168, x 624 and y 8. The height is 20 + 3 × 24 = 92, so the result is
        // (620, -12, 176, 92), adding 4 pixels of margin on each side and 20 above.
        int width = Math.max(1, Math.min(QUICK_NAV_MAX_WIDTH, preferredButtonWidth));
        int x = left + canvasWidth - width - 8;
        int y = top + 8;
        int height = 20 + Math.max(0, groupCount) * (Math.max(1, buttonHeight) + Math.max(0, buttonGap));
        return new Bounds(x - 4, y - 20, width + 8, height);
    }

    record Bounds(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        /**
         * Uses strict comparisons, so rectangles that only share an edge do not overlap; null
         * never overlaps.
         */
        boolean overlaps(Bounds other) {
            return other != null
                && x < other.right()
                && right() > other.x()
                && y < other.bottom()
                && bottom() > other.y();
        }
    }

    record CardStack(Bounds skin, Bounds preview) {
        /**
         * The lower of the two cards' bottom edges, which works for both the side-by-side and the
         * stacked arrangement.
         */
        int bottom() {
            return Math.max(skin.bottom(), preview.bottom());
        }
    }
}
