/*
 * Integer geometry for a horizontally scrolling row of equal-width cards and its scrollbar.
 * Content width feeds maxScroll, which bounds scrolling to 0..content minus viewport. The thumb is
 * sized in proportion and moves linearly across the track, with scroll and thumb offset mapped to
 * each other through the same travel. Wheel deltas and pointer positions are also converted, and
 * widths or counts below their minimum are raised first.
 */
package net.lorvifen.tacznpcfire.client;

final class RolePresetGalleryLayout {
    private static final int MIN_THUMB_WIDTH = 48;

    private RolePresetGalleryLayout() {
    }

    static int contentWidth(int cardCount, int cardWidth, int cardGap) {
        int cleanCount = Math.max(0, cardCount);
        if (cleanCount == 0) {
            return 0;
        }
        // For 3 cards 100 wide with a gap of 10, this gives 300 + 20 = 320. No gap trails the last
        // card.
        return cleanCount * Math.max(1, cardWidth) + Math.max(0, cleanCount - 1) * Math.max(0, cardGap);
    }

    static int maxScroll(int viewportWidth, int contentWidth) {
        return Math.max(0, contentWidth - Math.max(1, viewportWidth));
    }

    static int clampScroll(int scroll, int viewportWidth, int contentWidth) {
        return Math.max(0, Math.min(scroll, maxScroll(viewportWidth, contentWidth)));
    }

    static int thumbWidth(int trackWidth, int viewportWidth, int contentWidth) {
        int cleanTrackWidth = Math.max(1, trackWidth);
        if (contentWidth <= viewportWidth) {
            return cleanTrackWidth;
        }

        // For track 200, viewport 300 and content 900, this gives 200*300/900 = 66. With content
        // 3000 it gives 20, which is raised to the 48 minimum.
        int proportional = cleanTrackWidth * Math.max(1, viewportWidth) / Math.max(1, contentWidth);
        return Math.min(cleanTrackWidth, Math.max(MIN_THUMB_WIDTH, proportional));
    }

    static int thumbOffset(int scroll, int trackWidth, int viewportWidth, int contentWidth) {
        int maxScroll = maxScroll(viewportWidth, contentWidth);
        int travel = Math.max(0, trackWidth - thumbWidth(trackWidth, viewportWidth, contentWidth));
        if (maxScroll <= 0 || travel <= 0) {
            return 0;
        }

        int cleanScroll = clampScroll(scroll, viewportWidth, contentWidth);
        // Travel is the track width minus the thumb width. For maxScroll 600, travel 134 and
        // scroll 300, the offset is 67.
        return cleanScroll * travel / maxScroll;
    }

    static int scrollFromThumbOffset(
            int offset,
            int trackWidth,
            int viewportWidth,
            int contentWidth) {
        int maxScroll = maxScroll(viewportWidth, contentWidth);
        int travel = Math.max(0, trackWidth - thumbWidth(trackWidth, viewportWidth, contentWidth));
        if (maxScroll <= 0 || travel <= 0) {
            return 0;
        }

        int cleanOffset = Math.max(0, Math.min(offset, travel));
        // This inverts thumbOffset, but integer division can make a round trip differ by a few
        // pixels.
        return cleanOffset * maxScroll / travel;
    }

    static int scrollByWheel(
            int scroll,
            double wheelDelta,
            int unit,
            int viewportWidth,
            int contentWidth) {
        if (wheelDelta == 0.0D) {
            return clampScroll(scroll, viewportWidth, contentWidth);
        }

        // Magnitude is at least 1 pixel, so tiny deltas still move. For delta 1.5 and unit 20,
        // this is ceil(30) = 30, and a positive delta scrolls toward the start.
        int magnitude = Math.max(1, (int) Math.ceil(Math.abs(wheelDelta) * Math.max(1, unit)));
        int direction = wheelDelta > 0.0D ? -magnitude : magnitude;
        return clampScroll(scroll + direction, viewportWidth, contentWidth);
    }

    static int cardIndexAt(
            double pointerX,
            int viewportX,
            int scroll,
            int cardCount,
            int cardWidth,
            int cardGap) {
        // For pointer 250.7, viewportX 50 and scroll 120, this gives 250 - 50 + 120 = 320.
        int contentX = (int) Math.floor(pointerX) - viewportX + Math.max(0, scroll);
        if (contentX < 0) {
            return -1;
        }

        int stride = Math.max(1, cardWidth) + Math.max(0, cardGap);
        int index = contentX / stride;
        int inStride = contentX % stride;
        // With stride 110 and card width 100, x 320 gives index 2 at inStride 100. That point
        // falls in the gap, so the result is -1.
        return index >= 0 && index < cardCount && inStride < Math.max(1, cardWidth) ? index : -1;
    }
}
