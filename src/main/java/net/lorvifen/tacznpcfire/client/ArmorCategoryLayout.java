/*
 * Computes vertical pixel offsets and scroll state for a panel that lists pool rows (at most five
 * visible at once) with a preview placed either to the side or stacked below. `measure` is the
 * hub: every other method calls it for the visible row count and maximum scroll. They then clamp
 * or step a scroll position, map between scroll position and a scrollbar thumb, or turn a visible
 * row into a pool index. All state comes in as arguments; the class holds only constants.
 */
package net.lorvifen.tacznpcfire.client;

final class ArmorCategoryLayout {
    static final int MAX_VISIBLE_POOL_ROWS = 5;

    static final int CARD_TOP_OFFSET = -60;
    static final int GRID_TOP_OFFSET = 18;
    static final int DRAFT_TITLE_OFFSET = 130;
    static final int DRAFT_SLOTS_OFFSET = 150;
    static final int DRAFT_BUTTONS_OFFSET = 202;
    static final int POOL_HEADER_OFFSET = 238;
    static final int POOL_COLUMN_HEADER_OFFSET = 298;
    static final int POOL_ROWS_OFFSET = 322;
    static final int POOL_ROW_HEIGHT = 30;
    static final int POOL_SLOT_SIZE = 24;
    static final int POOL_SLOT_GAP = 4;
    static final int POOL_SLOTS_X_OFFSET = 30;
    static final int STACKED_PREVIEW_GAP = 16;
    static final int SIDE_PREVIEW_OFFSET = -54;
    private static final int EMPTY_POOL_BOTTOM_PADDING = 36;
    /**
     * Space left under the last populated row: 30 - 24 = 6.
     */
    private static final int POPULATED_POOL_BOTTOM_PADDING = POOL_ROW_HEIGHT - POOL_SLOT_SIZE;
    private static final int PREVIEW_BOTTOM_OFFSET = 12 + 180 + 24;
    private static final int MIN_CATEGORY_CONTENT_HEIGHT = 360;

    private ArmorCategoryLayout() {
    }

    /**
     * Negative counts count as zero. With 8 pools: 5 visible rows, max scroll 3, left bottom 322 +
     * 5*30 + 6 = 478. A stacked preview would end at 478 + 16 + 216 = 710, while a side preview
     * ends at 216 - 54 = 162, so the rendered bottom is max(478, 162) = 478.
     */
    static Metrics measure(int poolCount, boolean sidePreviewAvailable) {
        int safePoolCount = Math.max(poolCount, 0);
        int visibleRows = Math.min(safePoolCount, MAX_VISIBLE_POOL_ROWS);
        int maxPoolScroll = Math.max(0, safePoolCount - visibleRows);

        int leftBottom;
        if (visibleRows == 0) {
            leftBottom = POOL_ROWS_OFFSET + EMPTY_POOL_BOTTOM_PADDING;
        } else {
            leftBottom = POOL_ROWS_OFFSET + visibleRows * POOL_ROW_HEIGHT + POPULATED_POOL_BOTTOM_PADDING;
        }

        int stackedPreviewBottom = leftBottom + STACKED_PREVIEW_GAP + PREVIEW_BOTTOM_OFFSET;
        int renderedBottom = sidePreviewAvailable
                ? PREVIEW_BOTTOM_OFFSET + SIDE_PREVIEW_OFFSET
                : stackedPreviewBottom;
        return new Metrics(visibleRows, maxPoolScroll, leftBottom, Math.max(leftBottom, renderedBottom));
    }

    static int clampPoolScroll(int poolCount, int poolScroll) {
        // The preview flag is passed as true because it changes only the bottom offsets, not the
        // max scroll.
        int maxPoolScroll = measure(poolCount, true).maxPoolScroll();
        return Math.max(0, Math.min(poolScroll, maxPoolScroll));
    }

    static PoolScrollUpdate scrollPool(int poolCount, int currentPoolScroll, double verticalAmount) {
        Metrics metrics = measure(poolCount, true);
        int clamped = clampPoolScroll(poolCount, currentPoolScroll);
        // When nothing overflows, `consumesWheel` is false so the caller can treat the wheel event
        // as unused.
        if (metrics.maxPoolScroll() <= 0) {
            return new PoolScrollUpdate(clamped, false);
        }
        if (verticalAmount == 0.0) {
            return new PoolScrollUpdate(clamped, true);
        }
        // Only the sign matters: a positive amount moves one row toward index 0, and a negative
        // one moves one row forward.
        int step = verticalAmount > 0.0 ? -1 : 1;
        return new PoolScrollUpdate(clampPoolScroll(poolCount, clamped + step), true);
    }

    static int poolScrollbarThumbHeight(int poolCount) {
        Metrics metrics = measure(poolCount, true);
        int trackHeight = metrics.visiblePoolRows() * POOL_ROW_HEIGHT;
        // Without overflow the thumb fills the whole track; with no rows the thumb height is 0.
        if (trackHeight <= 0 || metrics.maxPoolScroll() <= 0) {
            return Math.max(0, trackHeight);
        }
        int visibleRows = metrics.visiblePoolRows();
        int totalRows = Math.max(visibleRows, Math.max(0, poolCount));
        // The thumb is sized by the visible share of rows, with a minimum of 18. With 8 pools:
        // 150*5/8 = 93.
        return Math.max(18, trackHeight * visibleRows / totalRows);
    }

    static int poolScrollbarThumbOffset(int poolCount, int poolScroll) {
        Metrics metrics = measure(poolCount, true);
        if (metrics.maxPoolScroll() <= 0) {
            return 0;
        }

        int trackHeight = metrics.visiblePoolRows() * POOL_ROW_HEIGHT;
        int thumbHeight = poolScrollbarThumbHeight(poolCount);
        // With 8 pools: track 150, thumb 93, available 57. Scroll 1 gives offset 19, and scroll 3
        // gives 57.
        int available = Math.max(1, trackHeight - thumbHeight);
        return available * clampPoolScroll(poolCount, poolScroll) / metrics.maxPoolScroll();
    }

    static int poolScrollFromThumbOffset(int poolCount, int thumbOffset) {
        Metrics metrics = measure(poolCount, true);
        if (metrics.maxPoolScroll() <= 0) {
            return 0;
        }

        int trackHeight = metrics.visiblePoolRows() * POOL_ROW_HEIGHT;
        int thumbHeight = poolScrollbarThumbHeight(poolCount);
        // The floor of 1 keeps the division below defined.
        int available = Math.max(1, trackHeight - thumbHeight);
        int clamped = Math.max(0, Math.min(thumbOffset, available));
        // Inverts the offset mapping, rounding to the nearest row: offset 19 of 57 with max scroll
        // 3 gives 1.
        return Math.max(0, Math.min(metrics.maxPoolScroll(), Math.round(clamped * (float) metrics.maxPoolScroll() / available)));
    }

    static int poolIndexAtVisibleRow(int poolCount, int poolScroll, int visibleRow) {
        Metrics metrics = measure(poolCount, true);
        // Returns -1 for rows outside the visible window or past the last pool.
        if (visibleRow < 0 || visibleRow >= metrics.visiblePoolRows()) {
            return -1;
        }
        int index = clampPoolScroll(poolCount, poolScroll) + visibleRow;
        return index < Math.max(0, poolCount) ? index : -1;
    }

    static int centeredItemOffset(int slotSize) {
        // A slot size of 24 gives 4; sizes below 16 give 0 instead of a negative offset.
        return Math.max(0, (slotSize - 16) / 2);
    }

    record Metrics(int visiblePoolRows, int maxPoolScroll, int leftBottomOffset, int renderedBottomOffset) {
        int requiredContentHeightFromSectionTop(int controlsTop) {
            // Never below 360, so short or empty lists still reserve the minimum height.
            return Math.max(MIN_CATEGORY_CONTENT_HEIGHT, controlsTop + renderedBottomOffset);
        }
    }

    record PoolScrollUpdate(int scroll, boolean consumesWheel) {
    }
}
