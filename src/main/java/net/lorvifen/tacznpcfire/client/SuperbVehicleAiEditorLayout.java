/*
 * Computes pixel rectangles for the vehicle AI editor screen from the window size and fixed
 * spacing constants, and holds no state. Callers start from panelLeft and panelTop, pass the panel
 * origin to contentBounds, and derive every other region from the content rectangle or from
 * regions computed earlier. Those regions are the AI tab's identity rows, quick view, target
 * priority area and scrolling section list, and the weapon tab's list and detail column. Most
 * sizes are clamped to minimums so narrow windows still yield usable boxes. Bounds, RowBounds and
 * ListFlyout carry the results.
 */
package net.lorvifen.tacznpcfire.client;

final class SuperbVehicleAiEditorLayout {
    /**
     * The panel is positioned as if the window were at least this large, so smaller windows keep
     * the same positions.
     */
    static final int MIN_EDITOR_WIDTH = 960;
    static final int MIN_EDITOR_HEIGHT = 540;
    static final int PANEL_WIDTH = 852;
    static final int PANEL_HEIGHT = 516;
    /**
     * Tabs hang off the panel's left edge, and TAB_GAP is also how far each tab reaches back over
     * the panel (see tabBounds).
     */
    static final int TAB_WIDTH = 76;
    static final int TAB_GAP = 8;
    static final int PADDING = 16;
    static final int TOPBAR_HEIGHT = 38;
    static final int CONTENT_TOP_OFFSET = 56;

    static final int IDENTITY_CONTROL_WIDTH = 244;
    static final int AI_QUICK_VIEW_WIDTH = 132;
    static final int AI_QUICK_VIEW_GAP = 10;
    static final int AI_SCROLL_TOP = 134;
    static final int AI_SCROLL_BOTTOM_PADDING = 8;
    static final int AI_SECTION_GAP = 6;
    static final int AI_SECTION_HEADER_HEIGHT = 24;
    static final int AI_FIELD_ROW_STEP = 32;
    static final int AI_WIDE_FIELD_LABEL_WIDTH = 200;
    static final int AI_WIDE_FIELD_CONTROL_GAP = 12;
    static final int AI_SCROLLBAR_WIDTH = 13;
    static final int AI_SCROLLBAR_GAP = 12;
    static final int SCROLLBAR_MIN_THUMB_HEIGHT = 18;

    static final int WEAPON_AREA_HEIGHT = 420;
    static final int WEAPON_LIST_WIDTH = 232;
    static final int WEAPON_COLUMN_GAP = 8;
    static final int WEAPON_LIST_HEADER_HEIGHT = 24;
    static final int WEAPON_LIST_ROW_HEIGHT = 22;
    static final int WEAPON_LIST_ROW_GAP = 2;
    static final int WEAPON_DETAIL_HEADER_HEIGHT = 30;
    static final int WEAPON_DETAIL_LABEL_WIDTH = 240;
    static final int WEAPON_DETAIL_CONTROL_GAP = 10;

    static final int TARGET_PRIORITY_INSET_TOP = 20;
    static final int TARGET_PRIORITY_INSET_HEIGHT = 78;
    static final int TARGET_PRIORITY_COLUMN_GAP = 12;
    static final int TARGET_PRIORITY_LABEL_WIDTH = 80;
    static final int TARGET_PRIORITY_CONTROL_GAP = 6;
    static final int TARGET_PRIORITY_FIELD_WIDTH = 72;

    private SuperbVehicleAiEditorLayout() {
    }

    /**
     * Centres the 936 px span of tabs, gap and panel, then moves right past the tabs. A 1280 px
     * window gives (1280 - 936) / 2 + 84 = 256, and any window under 960 px gives 96.
     */
    static int panelLeft(int windowWidth) {
        int editorWidth = Math.max(MIN_EDITOR_WIDTH, windowWidth);
        return Math.max(90, (editorWidth - PANEL_WIDTH - TAB_WIDTH - TAB_GAP) / 2
                + TAB_WIDTH + TAB_GAP);
    }

    /**
     * A 720 px window gives (720 - 516) / 2 = 102, and every window under 540 px gives 12.
     */
    static int panelTop(int windowHeight) {
        int editorHeight = Math.max(MIN_EDITOR_HEIGHT, windowHeight);
        return Math.max(6, (editorHeight - PANEL_HEIGHT) / 2);
    }

    /**
     * Tabs stack 26 px apart, starting 56 px below the panel top, and span panelX - 68 to panelX +
     * 8. The active tab grows 5 px to the left only, so its right edge stays put.
     */
    static Bounds tabBounds(int panelX, int panelY, int index, boolean active) {
        int height = 21;
        int gap = 5;
        int selectedOffset = active ? 5 : 0;
        int x = panelX - TAB_WIDTH + TAB_GAP - selectedOffset;
        int y = panelY + CONTENT_TOP_OFFSET + index * (height + gap);
        return new Bounds(x, y, TAB_WIDTH + selectedOffset, height);
    }

    /**
     * The content area is 820 by 444 px: 16 px of padding on each side and at the bottom, starting
     * under the 56 px header.
     */
    static Bounds contentBounds(int panelX, int panelY) {
        return new Bounds(
                panelX + PADDING,
                panelY + CONTENT_TOP_OFFSET,
                PANEL_WIDTH - PADDING * 2,
                PANEL_HEIGHT - CONTENT_TOP_OFFSET - 16
        );
    }

    /**
     * Identity rows sit 26 px apart, starting 18 px below the content top, and negative rows clamp
     * to 0. With 820 px of content the label is 106 px wide at +12 and the control is 244 px wide
     * at +126. On narrow content the control shrinks to leave 12 px on the right, but never below
     * 40 px.
     */
    static RowBounds aiIdentityRow(int contentX, int contentY, int contentWidth, int row) {
        int rowY = contentY + 18 + Math.max(0, row) * 26;
        int labelX = contentX + 12;
        int controlX = contentX + 114 + 12;
        int controlWidth = Math.min(IDENTITY_CONTROL_WIDTH, Math.max(40, contentWidth - (controlX - contentX) - 12));
        int labelWidth = Math.max(24, controlX - labelX - 8);
        return new RowBounds(labelX, rowY + 5, labelWidth, controlX, rowY, controlWidth, 18);
    }

    /**
     * The AI body keeps at least 260 px. 820 px of content leaves 678 px for it after the 132 px
     * quick view and the 10 px gap.
     */
    static int aiBodyWidth(int contentWidth) {
        return Math.max(260, contentWidth - AI_QUICK_VIEW_WIDTH - AI_QUICK_VIEW_GAP);
    }

    /**
     * Placed to the right of the body. With 820 px of content it starts at +688 and is 132 px
     * wide; both its width and height are floored at 80 px.
     */
    static Bounds aiQuickView(int contentX, int contentY, int contentWidth, int contentHeight) {
        int bodyWidth = aiBodyWidth(contentWidth);
        int x = contentX + bodyWidth + AI_QUICK_VIEW_GAP;
        int width = Math.max(80, contentWidth - bodyWidth - AI_QUICK_VIEW_GAP);
        return new Bounds(x, contentY, width, Math.max(80, contentHeight));
    }

    /**
     * Quick view rows are 18 px high and 24 px apart, starting 24 px below its top and inset 8 px
     * on each side.
     */
    static Bounds aiQuickViewRow(Bounds quickView, int row) {
        return new Bounds(
                quickView.x() + 8,
                quickView.y() + 24 + Math.max(0, row) * 24,
                Math.max(40, quickView.width() - 16),
                18
        );
    }

    /**
     * The priority strip starts 20 px below the content top, is 78 px tall, is inset 8 px on each
     * side and is at least 300 px wide.
     */
    static Bounds targetPriorityArea(int contentX, int contentY, int contentWidth) {
        return new Bounds(
                contentX + 8,
                contentY + TARGET_PRIORITY_INSET_TOP,
                Math.max(300, contentWidth - 16),
                TARGET_PRIORITY_INSET_HEIGHT
        );
    }

    /**
     * Button width is the area width less 16, clamped to 118..190 px, so an 804 px area gives 190.
     */
    static Bounds targetPriorityModeButton(Bounds priorityArea) {
        int buttonWidth = Math.min(190, Math.max(118, priorityArea.width() - 16));
        return new Bounds(priorityArea.x() + 8, priorityArea.y() + 24, buttonWidth, 18);
    }

    /**
     * Splits the area into three equal columns with 12 px gaps, and out-of-range slots clamp to
     * 0..2. An 804 px area gives 254 px columns starting at +8, +274 and +540 from its left. Each
     * column holds an 80 px label, a 6 px gap and a fixed 72 px field; the label shrinks, down to
     * 20 px, when columns are narrower.
     */
    static RowBounds targetPriorityField(Bounds priorityArea, int slot) {
        int clampedSlot = Math.max(0, Math.min(2, slot));
        int fieldWidth = Math.max(
                60,
                (Math.max(180, priorityArea.width() - 16) - TARGET_PRIORITY_COLUMN_GAP * 2) / 3
        );
        int x = priorityArea.x() + 8 + clampedSlot * (fieldWidth + TARGET_PRIORITY_COLUMN_GAP);
        int y = priorityArea.y() + 50;
        int labelWidth = Math.max(20, Math.min(TARGET_PRIORITY_LABEL_WIDTH, fieldWidth - TARGET_PRIORITY_FIELD_WIDTH - TARGET_PRIORITY_CONTROL_GAP));
        int controlX = x + labelWidth + TARGET_PRIORITY_CONTROL_GAP;
        return new RowBounds(x, y + 5, labelWidth, controlX, y, TARGET_PRIORITY_FIELD_WIDTH, 18);
    }

    /**
     * Sits 10 px below the priority area, which puts it 108 px below the content top for the
     * standard area.
     */
    static int targetSearchY(Bounds priorityArea) {
        return priorityArea.bottom() + 10;
    }

    /**
     * The scroll list starts 134 px below the content top and keeps 8 px free at the bottom. 820
     * by 444 px of content gives a 662 by 302 px viewport at +8.
     */
    static Bounds aiScrollViewport(int contentX, int contentY, int contentWidth, int contentHeight) {
        int bodyWidth = aiBodyWidth(contentWidth);
        int y = contentY + AI_SCROLL_TOP;
        int height = Math.max(40, contentHeight - AI_SCROLL_TOP - AI_SCROLL_BOTTOM_PADDING);
        return new Bounds(contentX + 8, y, Math.max(80, bodyWidth - 16), height);
    }

    static int aiSectionHeight(int fieldRows) {
        return aiSectionHeight(fieldRows, false);
    }

    static int aiSectionHeight(int fieldRows, boolean hasWideRow) {
        int controlRows = Math.max(0, fieldRows);
        // Fields are laid out two per line, so pairedRows is half the count rounded up.
        int pairedRows = (controlRows + 1) / 2;
        // A wide row takes a full line of its own after the paired rows of the remaining fields.
        int wideRows = hasWideRow ? (Math.max(0, controlRows - 1) + 1) / 2 + 1 : pairedRows;
        // Each line adds 32 px to the 24 px header, plus 8 px at the bottom. Five fields give 3
        // lines and 128 px; four fields with a wide row give 2 + 1 lines, also 128 px.
        return AI_SECTION_HEADER_HEIGHT + wideRows * AI_FIELD_ROW_STEP + 8;
    }

    /**
     * y is the section's offset within the scrolled list, and subtracting the scroll offset moves
     * the section up, so the result may lie outside the viewport. The width comes from
     * aiScrollContent, so sections stop before the scrollbar.
     */
    static Bounds aiSection(Bounds viewport, int y, int height, int scrollOffset) {
        Bounds content = aiScrollContent(viewport);
        return new Bounds(
                content.x(),
                content.y() + Math.max(0, y) - Math.max(0, scrollOffset),
                content.width(),
                Math.max(AI_SECTION_HEADER_HEIGHT, height)
        );
    }

    /**
     * Takes 25 px (the 13 px scrollbar plus the 12 px gap) off the right, so a 662 px viewport
     * leaves 637 px.
     */
    static Bounds aiScrollContent(Bounds viewport) {
        return new Bounds(
                viewport.x(),
                viewport.y(),
                Math.max(40, viewport.width() - AI_SCROLLBAR_WIDTH - AI_SCROLLBAR_GAP),
                viewport.height()
        );
    }

    /**
     * The drawn track is the rightmost 13 px of the viewport.
     */
    static Bounds aiScrollbarTrack(Bounds viewport) {
        return new Bounds(
                viewport.right() - AI_SCROLLBAR_WIDTH,
                viewport.y(),
                AI_SCROLLBAR_WIDTH,
                viewport.height()
        );
    }

    /**
     * The clickable strip runs from the content's right edge to the viewport's, so it also covers
     * the 12 px gap: 25 px wide against the 13 px track.
     */
    static Bounds aiScrollbarHitbox(Bounds viewport) {
        Bounds content = aiScrollContent(viewport);
        return new Bounds(
                content.right(),
                viewport.y(),
                Math.max(AI_SCROLLBAR_WIDTH, viewport.right() - content.right()),
                viewport.height()
        );
    }

    /**
     * Sizes and places the thumb in row units. Thumb height is the visible share of the track, at
     * least 18 px and at most the whole track, and its top moves linearly over the remaining
     * travel. For a 302 px track with 20 rows, 5 visible and offset 6, the height is 75, the
     * travel 227, and the top 227 * 6 / 15 = 90 px down. When every row fits, the thumb sits at
     * the top.
     */
    static Bounds scrollbarThumb(Bounds track, int scrollOffset, int totalRows, int visibleRows) {
        int total = Math.max(1, totalRows);
        int visible = Math.max(1, Math.min(visibleRows, total));
        int maxScroll = Math.max(0, total - visible);
        int thumbHeight = Math.min(
                track.height(),
                Math.max(SCROLLBAR_MIN_THUMB_HEIGHT, track.height() * visible / total)
        );
        int travel = Math.max(0, track.height() - thumbHeight);
        int thumbY = maxScroll == 0 ? track.y() : track.y() + travel * Math.max(0, Math.min(scrollOffset, maxScroll)) / maxScroll;
        return new Bounds(track.x(), thumbY, track.width(), thumbHeight);
    }

    /**
     * Inverts scrollbarThumb. dragOffset is where the thumb was grabbed, measured from its top, so
     * the thumb follows the pointer without jumping. With that track at y 200, a pointer at 300
     * grabbed 10 px down gives top 90 and round(90 * 15 / 227) = 6.
     */
    static int scrollbarScrollForMouse(Bounds track, double mouseY, int dragOffset, int totalRows, int visibleRows) {
        int total = Math.max(1, totalRows);
        int visible = Math.max(1, Math.min(visibleRows, total));
        int maxScroll = Math.max(0, total - visible);
        Bounds thumb = scrollbarThumb(track, 0, total, visible);
        int travel = Math.max(0, track.height() - thumb.height());
        // Also keeps the division below from running when the thumb fills the track.
        if (maxScroll == 0 || travel == 0) {
            return 0;
        }

        double desiredTop = mouseY - Math.max(0, dragOffset) - track.y();
        int clampedTop = (int) Math.round(Math.max(0.0, Math.min(travel, desiredTop)));
        return (int) Math.round(clampedTop * (double) maxScroll / travel);
    }

    /**
     * Two columns sit 16 px apart: even indexes go left, odd ones right, and each line holds index
     * / 2 pairs. In a 637 px section each column is 310 px wide. Index 3 with a 120 px control
     * lands in the right column's second line, 56 px below the top, with the control at +510 and a
     * 168 px label from +334. Controls are right-aligned 6 px from the column edge and are at
     * least 40 px wide.
     */
    static RowBounds aiSectionFieldRow(Bounds viewport, int index, int controlWidth) {
        int columnGap = 16;
        int columnWidth = (viewport.width() - columnGap) / 2;
        int column = Math.floorMod(index, 2);
        int visualRow = Math.max(0, index) / 2;
        int columnX = viewport.x() + column * (columnWidth + columnGap);
        int rowY = viewport.y() + AI_SECTION_HEADER_HEIGHT + visualRow * AI_FIELD_ROW_STEP;
        int clampedControlWidth = Math.max(40, controlWidth);
        int controlX = columnX + columnWidth - clampedControlWidth - 6;
        int labelX = columnX + 8;
        int labelWidth = Math.max(20, controlX - labelX - 8);
        return new RowBounds(labelX, rowY + 5, labelWidth, controlX, rowY, clampedControlWidth, 18);
    }

    static RowBounds aiSectionWideFieldRow(Bounds viewport, int row) {
        int visualRow = (Math.max(0, row) + 1) / 2;
        int rowY = viewport.y() + AI_SECTION_HEADER_HEIGHT + visualRow * AI_FIELD_ROW_STEP;
        int labelX = viewport.x() + 8;
        int controlGap = 12;
        int labelWidth = Math.min(AI_WIDE_FIELD_LABEL_WIDTH, Math.max(80, viewport.width() / 3));
        int controlX = labelX + labelWidth + controlGap;
        int controlWidth = Math.max(80, viewport.right() - controlX - 6);
        return new RowBounds(labelX, rowY + 5, labelWidth, controlX, rowY, controlWidth, 18);
    }

    /**
     * Places a dropdown list just under an anchor, inside an area whose origin is 0,0. The width
     * is the larger of the request and the anchor width, capped at the area width less 16 px. The
     * x position follows the anchor but is pulled in to keep 8 px free on the right and left. The
     * row count is the smaller of the wanted rows and those that fit below with 4 px padding, and
     * is at least one even with no items.
     */
    static ListFlyout anchoredListFlyout(Bounds anchor, int areaWidth, int areaHeight, int requestedWidth, int rowHeight, int visibleRows, int itemCount) {
        int safeAreaWidth = Math.max(80, areaWidth);
        int safeAreaHeight = Math.max(40, areaHeight);
        int safeRowHeight = Math.max(1, rowHeight);
        int outerWidth = Math.min(
                Math.max(Math.max(80, requestedWidth), anchor.width()),
                Math.max(80, safeAreaWidth - 16)
        );
        int outerX = Math.max(8, Math.min(anchor.x(), safeAreaWidth - outerWidth - 8));
        int outerY = anchor.bottom() + 4;
        int availableHeight = Math.max(safeRowHeight + 8, safeAreaHeight - outerY - 4);
        // In a 960 by 540 area under an anchor at (800, 400, 120, 18), with a 150 px request, 12
        // px rows, 10 visible and 30 items: width 150, x 800, y 422, 114 px free below, 8 rows
        // fit, so the outer box is 104 px tall.
        int fittingRows = Math.max(1, (availableHeight - 8) / safeRowHeight);
        int requestedRows = Math.max(1, Math.min(visibleRows, Math.max(1, itemCount)));
        int rows = Math.max(1, Math.min(requestedRows, fittingRows));
        Bounds outer = new Bounds(outerX, outerY, outerWidth, 8 + rows * safeRowHeight);
        Bounds list = new Bounds(outerX + 4, outerY + 4, Math.max(40, outerWidth - 8), rows * safeRowHeight);
        return new ListFlyout(outer, list, rows);
    }

    /**
     * The weapon tab uses a fixed 420 px tall area that is at least 360 px wide.
     */
    static Bounds weaponArea(int contentX, int contentY, int contentWidth) {
        return new Bounds(contentX, contentY, Math.max(360, contentWidth), WEAPON_AREA_HEIGHT);
    }

    /**
     * The list is 232 px wide unless that would leave the detail column under 180 px plus the 8 px
     * gap. It never drops below 180 px, so a 360 px area gives 180.
     */
    static Bounds weaponList(Bounds weaponArea) {
        int maxListWidth = Math.max(180, weaponArea.width() - WEAPON_COLUMN_GAP - 180);
        return new Bounds(weaponArea.x(), weaponArea.y(), Math.min(WEAPON_LIST_WIDTH, maxListWidth), weaponArea.height());
    }

    /**
     * Inset 4 px on each side, below the 24 px header and 4 px above the bottom, so a 420 px list
     * gives a 392 px tall viewport.
     */
    static Bounds weaponListViewport(Bounds weaponList) {
        int x = weaponList.x() + 4;
        int y = weaponList.y() + WEAPON_LIST_HEADER_HEIGHT;
        int width = Math.max(40, weaponList.width() - 8);
        int height = Math.max(WEAPON_LIST_ROW_HEIGHT, weaponList.height() - WEAPON_LIST_HEADER_HEIGHT - 4);
        return new Bounds(x, y, width, height);
    }

    /**
     * Rows step 24 px (a 22 px row plus a 2 px gap) from the given top and stop 5 px short of its
     * right edge; negative rows clamp to 0.
     */
    static Bounds weaponListRow(Bounds weaponList, int row) {
        int rowStep = WEAPON_LIST_ROW_HEIGHT + WEAPON_LIST_ROW_GAP;
        return new Bounds(
                weaponList.x(),
                weaponList.y() + Math.max(0, row) * rowStep,
                weaponList.width() - 5,
                WEAPON_LIST_ROW_HEIGHT
        );
    }

    /**
     * The gap is added back because the last row needs none: 392 px gives (392 + 2) / 24 = 16
     * rows, which take 16 * 22 + 15 * 2 = 382 px.
     */
    static int weaponVisibleRowCount(Bounds weaponListViewport) {
        int rowStep = WEAPON_LIST_ROW_HEIGHT + WEAPON_LIST_ROW_GAP;
        return Math.max(1, (weaponListViewport.height() + WEAPON_LIST_ROW_GAP) / rowStep);
    }

    /**
     * Clamps scroll to 0..totalRows - visibleRows. With 20 rows and 16 visible, 9 becomes 4, and a
     * list that fits always gives 0.
     */
    static int weaponListScroll(int scroll, int totalRows, int visibleRows) {
        int safeVisibleRows = Math.max(1, visibleRows);
        int maxScroll = Math.max(0, Math.max(0, totalRows) - safeVisibleRows);
        return Math.max(0, Math.min(scroll, maxScroll));
    }

    /**
     * Fills the area starting 8 px right of the list, so an 820 px area gives x + 240 and a width
     * of 580, floored at 180.
     */
    static Bounds weaponDetail(Bounds weaponArea) {
        Bounds weaponList = weaponList(weaponArea);
        int x = weaponList.right() + WEAPON_COLUMN_GAP;
        int width = Math.max(180, weaponArea.right() - x);
        return new Bounds(x, weaponArea.y(), width, weaponArea.height());
    }

    /**
     * The empty-state box sits 4 px under the 30 px header and is 72 px tall.
     */
    static Bounds weaponEmptyState(Bounds weaponDetail) {
        int x = weaponDetail.x();
        int y = weaponDetail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 4;
        int width = weaponDetail.width();
        return new Bounds(x, y, width, 72);
    }

    /**
     * This and the next four fields share one column: a 240 px label 10 px in, and the control at
     * +260, 120..180 px wide from the detail width less 282, so a 580 px column gives 180. Their
     * tops sit 24, 56, 88, 120 and 152 px below the header, 32 px apart.
     */
    static RowBounds weaponPreferenceField(Bounds weaponDetail) {
        int maxControlWidth = 180;
        int controlWidth = Math.max(120, Math.min(maxControlWidth, weaponDetail.width() - WEAPON_DETAIL_LABEL_WIDTH - 42));
        int x = weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP + WEAPON_DETAIL_LABEL_WIDTH + WEAPON_DETAIL_CONTROL_GAP;
        int y = weaponDetail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 24;
        return new RowBounds(weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP, y + 5, WEAPON_DETAIL_LABEL_WIDTH, x, y, controlWidth, 18);
    }

    static RowBounds weaponAccuracyField(Bounds weaponDetail) {
        int maxControlWidth = 180;
        int controlWidth = Math.max(120, Math.min(maxControlWidth, weaponDetail.width() - WEAPON_DETAIL_LABEL_WIDTH - 42));
        int x = weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP + WEAPON_DETAIL_LABEL_WIDTH + WEAPON_DETAIL_CONTROL_GAP;
        int y = weaponDetail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 56;
        return new RowBounds(weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP, y + 5, WEAPON_DETAIL_LABEL_WIDTH, x, y, controlWidth, 18);
    }

    static RowBounds weaponCrewRequirementField(Bounds weaponDetail) {
        int maxControlWidth = 180;
        int controlWidth = Math.max(120, Math.min(maxControlWidth, weaponDetail.width() - WEAPON_DETAIL_LABEL_WIDTH - 42));
        int x = weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP + WEAPON_DETAIL_LABEL_WIDTH + WEAPON_DETAIL_CONTROL_GAP;
        int y = weaponDetail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 88;
        return new RowBounds(weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP, y + 5, WEAPON_DETAIL_LABEL_WIDTH, x, y, controlWidth, 18);
    }

    static RowBounds weaponFirePauseField(Bounds weaponDetail) {
        int maxControlWidth = 180;
        int controlWidth = Math.max(120, Math.min(maxControlWidth, weaponDetail.width() - WEAPON_DETAIL_LABEL_WIDTH - 42));
        int x = weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP + WEAPON_DETAIL_LABEL_WIDTH + WEAPON_DETAIL_CONTROL_GAP;
        int y = weaponDetail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 120;
        return new RowBounds(weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP, y + 5, WEAPON_DETAIL_LABEL_WIDTH, x, y, controlWidth, 18);
    }

    static RowBounds weaponFireWaitField(Bounds weaponDetail) {
        int maxControlWidth = 180;
        int controlWidth = Math.max(120, Math.min(maxControlWidth, weaponDetail.width() - WEAPON_DETAIL_LABEL_WIDTH - 42));
        int x = weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP + WEAPON_DETAIL_LABEL_WIDTH + WEAPON_DETAIL_CONTROL_GAP;
        int y = weaponDetail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 152;
        return new RowBounds(weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP, y + 5, WEAPON_DETAIL_LABEL_WIDTH, x, y, controlWidth, 18);
    }

    /**
     * Sits 184 px below the header, after the five stacked fields; the ammo title follows at 212
     * px.
     */
    static int weaponRangeDisplayY(Bounds weaponDetail) {
        return weaponDetail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 184;
    }

    static int weaponAmmoTitleY(Bounds weaponDetail) {
        return weaponDetail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 212;
    }

    /**
     * Ammo rows use a 180 px label instead, so their controls start at +200. Rows clamp to 0..3
     * and step 30 px, starting 234 px below the header.
     */
    static RowBounds weaponAmmoField(Bounds weaponDetail, int row) {
        int clampedRow = Math.max(0, Math.min(3, row));
        int maxControlWidth = 180;
        int labelWidth = 180;
        int controlWidth = Math.max(120, Math.min(maxControlWidth, weaponDetail.width() - labelWidth - 42));
        int x = weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP + labelWidth + WEAPON_DETAIL_CONTROL_GAP;
        int y = weaponDetail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 234 + clampedRow * 30;
        return new RowBounds(weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP, y + 5, labelWidth, x, y, controlWidth, 18);
    }

    /**
     * Uses the same control column as the fields above, with a fixed 40 px control; the priority,
     * condition, rule argument and target fields below also use it, with fixed 70 or 40 px
     * controls or a width up to the column's middle.
     */
    static RowBounds weaponUseField(Bounds weaponDetail) {
        int controlWidth = 40;
        int x = weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP + WEAPON_DETAIL_LABEL_WIDTH + WEAPON_DETAIL_CONTROL_GAP;
        int y = weaponDetail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 3;
        return new RowBounds(weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP, y + 5, WEAPON_DETAIL_LABEL_WIDTH, x, y, controlWidth, 18);
    }

    /**
     * The control ends 6 px left of the column's middle, leaving 14 px before the physical range
     * labels at middle + 8, and is at least 70 px wide. An 800 px column gives 408 - 260 - 14 =
     * 134 px.
     */
    static RowBounds weaponConditionsField(Bounds weaponDetail) {
        int x = weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP + WEAPON_DETAIL_LABEL_WIDTH + WEAPON_DETAIL_CONTROL_GAP;
        int leftValueLimit = weaponDetail.x() + weaponDetail.width() / 2 + 8;
        int controlWidth = Math.max(70, leftValueLimit - x - 14);
        int y = weaponDetail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 99;
        return new RowBounds(weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP, y + 5, WEAPON_DETAIL_LABEL_WIDTH, x, y, controlWidth, 18);
    }

    static RowBounds weaponPriorityField(Bounds weaponDetail) {
        int controlWidth = 70;
        int x = weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP + WEAPON_DETAIL_LABEL_WIDTH + WEAPON_DETAIL_CONTROL_GAP;
        int y = weaponDetail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 35;
        return new RowBounds(weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP, y + 5, WEAPON_DETAIL_LABEL_WIDTH, x, y, controlWidth, 18);
    }

    /**
     * Target rows clamp to 0..2 and step 32 px, starting 252 px below the header.
     */
    static RowBounds weaponTargetField(Bounds weaponDetail, int row) {
        int clampedRow = Math.max(0, Math.min(2, row));
        int controlWidth = 40;
        int x = weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP + WEAPON_DETAIL_LABEL_WIDTH + WEAPON_DETAIL_CONTROL_GAP;
        int y = weaponDetail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 252 + clampedRow * 32;
        return new RowBounds(weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP, y + 5, WEAPON_DETAIL_LABEL_WIDTH, x, y, controlWidth, 18);
    }

    static RowBounds weaponRuleArgumentField(Bounds weaponDetail) {
        int x = weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP + WEAPON_DETAIL_LABEL_WIDTH + WEAPON_DETAIL_CONTROL_GAP;
        int leftValueLimit = weaponDetail.x() + weaponDetail.width() / 2 + 8;
        int controlWidth = Math.max(70, leftValueLimit - x - 14);
        int y = weaponDetail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 195;
        return new RowBounds(weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP, y + 5, WEAPON_DETAIL_LABEL_WIDTH, x, y, controlWidth, 18);
    }

    /**
     * Only rows 0 and 1 exist; any other value clamps to one of them.
     */
    static RowBounds weaponConditionValueField(Bounds weaponDetail, int row) {
        int clampedRow = Math.max(0, Math.min(1, row));
        int controlWidth = 70;
        int x = weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP + WEAPON_DETAIL_LABEL_WIDTH + WEAPON_DETAIL_CONTROL_GAP;
        int y = weaponDetail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 131 + clampedRow * 32;
        return new RowBounds(weaponDetail.x() + WEAPON_DETAIL_CONTROL_GAP, y + 5, WEAPON_DETAIL_LABEL_WIDTH, x, y, controlWidth, 18);
    }

    /**
     * Physical range fields form the right half: a 106 px label at middle + 8, then a control 10
     * px later. The control is at most 70 px, is kept 10 px from the right edge and is at least 40
     * px. Rows clamp to 0..3 and step 32 px from 35 px below the header, so a 580 px column puts
     * the label at +298 and a 70 px control at +414.
     */
    static RowBounds weaponPhysicalRangeField(Bounds weaponDetail, int row) {
        int clampedRow = Math.max(0, Math.min(3, row));
        int labelX = weaponDetail.x() + weaponDetail.width() / 2 + 8;
        int labelWidth = 106;
        int controlWidth = 70;
        int controlX = labelX + labelWidth + 10;
        int y = weaponDetail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 35 + clampedRow * 32;
        return new RowBounds(labelX, y + 5, labelWidth, controlX, y, Math.max(40, Math.min(controlWidth, weaponDetail.right() - controlX - 10)), 18);
    }

    static int weaponRangeSourceY(Bounds weaponDetail) {
        return weaponDetail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 168;
    }

    static int weaponTargetsTitleY(Bounds weaponDetail) {
        return weaponDetail.y() + WEAPON_DETAIL_HEADER_HEIGHT + 226;
    }

    /**
     * Edges are exclusive: right() and bottom() are one past the last pixel.
     */
    record Bounds(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        /**
         * Strict comparisons mean boxes that only share an edge do not overlap, and null never
         * overlaps.
         */
        boolean overlaps(Bounds other) {
            return other != null
                    && x < other.right()
                    && right() > other.x
                    && y < other.bottom()
                    && bottom() > other.y;
        }
    }

    /**
     * Every factory in this class gives an 18 px control and sets labelY 5 px below the control
     * top, and the label box is always 10 px tall.
     */
    record RowBounds(int labelX, int labelY, int labelWidth, int controlX, int controlY, int controlWidth, int controlHeight) {
        Bounds labelBounds() {
            return new Bounds(labelX, labelY, labelWidth, 10);
        }

        Bounds controlBounds() {
            return new Bounds(controlX, controlY, controlWidth, controlHeight);
        }
    }

    /**
     * outer adds 4 px of padding around list, and rows is how many item rows the list shows.
     */
    record ListFlyout(Bounds outer, Bounds list, int rows) {
    }
}
