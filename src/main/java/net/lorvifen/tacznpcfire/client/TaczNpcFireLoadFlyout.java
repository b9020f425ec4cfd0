/*
 * Lays out, filters, scrolls, hit-tests and draws a searchable, scrollable list of names with
 * cancel and action buttons, all inside the shared flyout panel. Callers hold the scroll offset,
 * the search field and the selection, and pass them into each call, because the class keeps no
 * state. Drawing and hit-testing both use the same clampScroll and visibleRows rules. For the same
 * layout and list, a row drawn at a given spot is therefore the index that profileIndexAt returns
 * for a click there.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;

/** Pure geometry and rendering for the profile choice flyout. */
public final class TaczNpcFireLoadFlyout {
    public static final int DESIGN_WIDTH = TaczNpcFireFlyoutMetrics.DESIGN_WIDTH;
    public static final int DESIGN_HEIGHT = TaczNpcFireFlyoutMetrics.DESIGN_HEIGHT;
    public static final int ROW_HEIGHT = TaczNpcFireFlyoutMetrics.ROW_HEIGHT;
    public static final int BUTTON_HEIGHT = TaczNpcFireFlyoutMetrics.INPUT_HEIGHT;
    public static final int ACTION_WIDTH = 92;
    public static final int CANCEL_WIDTH = 88;
    public static final int SCROLLBAR_WIDTH = 13;
    public static final int SCROLLBAR_HIT_WIDTH = SCROLLBAR_WIDTH + 1;

    private TaczNpcFireLoadFlyout() {
    }

    /**
     * Worked for a 960x540 editor (panel at 160,90, 640x360): the search box sits at 172,152 and
     * is 616 wide, and the list starts at y 182. The buttons sit at y 420, which makes the list
     * height 420-182-7 = 231, floored at one row. Cancel sits at x 700, and the action button at
     * 600, 8 pixels left of it.
     */
    public static Layout layout(int editorWidth, int editorHeight) {
        TaczNpcFireFlyoutMetrics.Panel metrics = TaczNpcFireFlyoutMetrics.panel(editorWidth, editorHeight);
        int width = metrics.width();
        int height = metrics.height();
        int x = metrics.x();
        int y = metrics.y();
        int p = TaczNpcFireFlyoutMetrics.CONTENT_PADDING;
        int searchX = x + p;
        int searchY = y + TaczNpcFireFlyoutMetrics.HEADER_HEIGHT + 12;
        int searchWidth = width - p * 2;
        int listX = x + p;
        int listY = searchY + TaczNpcFireFlyoutMetrics.INPUT_HEIGHT + 10;
        int listWidth = width - p * 2;
        int buttonY = y + height - TaczNpcFireFlyoutMetrics.FOOTER_HEIGHT + 8;
        int listHeight = Math.max(ROW_HEIGHT, buttonY - listY - 7);
        int cancelX = x + width - p - CANCEL_WIDTH;
        int actionX = cancelX - 8 - ACTION_WIDTH;
        return new Layout(editorWidth, editorHeight, x, y, width, height, searchX, searchY,
                searchWidth, BUTTON_HEIGHT, listX, listY, listWidth, listHeight,
                cancelX, buttonY, CANCEL_WIDTH, BUTTON_HEIGHT, actionX, buttonY,
                ACTION_WIDTH, BUTTON_HEIGHT);
    }

    /**
     * Matches case-insensitively with Locale.ROOT after trimming the query; a null or blank query
     * keeps every non-null value, null entries are always dropped, order is kept and the result is
     * an unmodifiable copy.
     */
    public static List<String> filter(List<String> values, String query) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<String> filtered = new ArrayList<>();
        for (String value : values) {
            if (value == null) {
                continue;
            }
            if (needle.isEmpty() || value.toLowerCase(Locale.ROOT).contains(needle)) {
                filtered.add(value);
            }
        }
        return List.copyOf(filtered);
    }

    public static int visibleRows(Layout layout) {
        // Only whole rows count: a 231-pixel list holds 10 rows of 22, and a list shorter than one
        // row still reports 1.
        return Math.max(1, layout.listHeight() / ROW_HEIGHT);
    }

    public static int clampScroll(int scroll, int total, Layout layout) {
        // The highest offset puts the last name on the bottom row; 25 names in 10 rows allow
        // offsets 0 to 15, and a total at or below the row count pins the offset to 0.
        int maximum = Math.max(0, total - visibleRows(layout));
        return Math.max(0, Math.min(scroll, maximum));
    }

    public static int scroll(int current, int total, Layout layout, double delta) {
        if (delta == 0.0) {
            return clampScroll(current, total, layout);
        }
        // Each nonzero delta moves at least one row, twice its size rounded up: 1.0 moves 2 rows,
        // 0.3 moves 1 and -1.5 moves 3; a positive delta lowers the offset, showing earlier names.
        int step = Math.max(1, (int) Math.ceil(Math.abs(delta) * 2.0));
        return clampScroll(current + (delta > 0.0 ? -step : step), total, layout);
    }

    public static int profileIndexAt(Layout layout, double mouseX, double mouseY, int scroll, int total) {
        // When the scrollbar is shown, clicks on its strip never select a profile.
        if (layout == null || total <= 0 || !layout.listContains(mouseX, mouseY)
                || (total > visibleRows(layout) && layout.scrollbarHitContains(mouseX, mouseY))) {
            return -1;
        }
        // The int cast truncates the mouse position; with listY 182, mouseY 230 falls in row 2,
        // and a scroll of 5 makes it index 7. The row bound rejects the partial strip below the
        // last whole row, y 402 to 412 in a 231-pixel list.
        int row = ((int) mouseY - layout.listY()) / ROW_HEIGHT;
        int index = row < visibleRows(layout) ? clampScroll(scroll, total, layout) + row : -1;
        return index >= 0 && index < total ? index : -1;
    }

    public static Scrollbar scrollbar(Layout layout, int total, int scroll) {
        int rows = visibleRows(layout);
        // The bar sits one pixel in from the list's right edge, and its track is inset 2 pixels at
        // top and bottom.
        int x = layout.listX() + layout.listWidth() - SCROLLBAR_WIDTH - 1;
        int y = layout.listY() + 2;
        int height = Math.max(1, layout.listHeight() - 4);
        if (total <= rows) {
            return new Scrollbar(x, y, height, height, false);
        }
        int maximum = Math.max(1, total - rows);
        // Thumb height scales with the visible share of the list but is floored at 14. For 25
        // names, 10 rows and a 227-pixel track it is 90, leaving 137 pixels of travel. A scroll of
        // 5 against a maximum of 15 then puts the thumb 45 pixels down, after integer division.
        int thumbHeight = Math.max(14, height * rows / total);
        int travel = Math.max(1, height - thumbHeight);
        int thumbY = y + travel * Math.max(0, Math.min(scroll, maximum)) / maximum;
        return new Scrollbar(x, y, height, thumbHeight, thumbY, true);
    }

    public static int scrollFromThumbTop(
            Layout layout,
            int total,
            double thumbTop,
            int thumbHeight
    ) {
        // Inverts the thumb placement of scrollbar: the top is clamped to the track, then its
        // offset within the travel is scaled to 0..maximum and rounded; a top 45 pixels down with
        // travel 137 and maximum 15 gives 4.93, which rounds back to 5.
        int maximum = Math.max(0, total - visibleRows(layout));
        if (maximum <= 0) {
            return 0;
        }
        int trackY = layout.listY() + 2;
        int trackHeight = Math.max(1, layout.listHeight() - 4);
        int travel = Math.max(1, trackHeight - thumbHeight);
        double boundedTop = Math.max(trackY, Math.min(thumbTop, trackY + travel));
        return Math.max(0, Math.min(
                maximum,
                (int) Math.round((boundedTop - trackY) * (double) maximum / travel)
        ));
    }

    public static void render(
            class_332 context,
            class_327 font,
            Layout layout,
            String title,
            String profilesDirectory,
            String searchLabel,
            class_342 searchInput,
            List<String> filtered,
            String selected,
            int scroll,
            String emptyText,
            String cancelText,
            String actionText,
            boolean actionActive,
            int mouseX,
            int mouseY,
            float tickDelta
    ) {
        // The caller's offset is clamped here, so an out-of-range scroll still draws a valid
        // window, and the same safe value later positions the thumb.
        List<String> values = filtered == null ? List.of() : filtered;
        int safeScroll = clampScroll(scroll, values.size(), layout);
        int rows = visibleRows(layout);
        boolean hasScrollbar = values.size() > rows;

        context.method_51448().method_22903();
        context.method_51448().method_22904(0.0, 0.0, 1200.0);

        context.method_25294(
                0,
                0,
                layout.editorWidth(),
                layout.editorHeight(),
                0x99000000
        );
        context.method_25294(
                layout.x(),
                layout.y(),
                layout.x() + layout.width(),
                layout.y() + layout.height(),
                0xFF171D25
        );
        TaczNpcFireUiTheme.drawPanel(
                context, layout.x(), layout.y(), layout.width(), layout.height()
        );

        context.method_51433(
                font,
                TaczNpcFireUiTheme.trim(
                        font, title, layout.width() - TaczNpcFireFlyoutMetrics.CONTENT_PADDING * 2
                ),
                layout.x() + 8,
                layout.y() + 7,
                0xFFA7FF70,
                false
        );
        context.method_51433(
                font,
                TaczNpcFireUiTheme.trim(
                        font,
                        profilesDirectory,
                        layout.width() - TaczNpcFireFlyoutMetrics.CONTENT_PADDING * 2
                ),
                layout.x() + 8,
                layout.y() + 22,
                0xFFE8EEF8,
                false
        );

        context.method_51433(
                font,
                searchLabel,
                layout.searchX(),
                layout.searchY() - TaczNpcFireFlyoutMetrics.CONTENT_PADDING,
                0xFFC9DEFF,
                false
        );
        // A frame is drawn here only for a search input that is not a DwEditorTextField; a null
        // input still gets an unfocused frame, but nothing is rendered inside it.
        if (!(searchInput instanceof DwEditorTextField)) {
            boolean searchFocused = searchInput != null && searchInput.method_25370();
            TaczNpcFireUiTheme.drawInputFrame(
                    context,
                    layout.searchX(),
                    layout.searchY(),
                    layout.searchWidth(),
                    layout.searchHeight(),
                    searchFocused,
                    true
            );
        }
        if (searchInput != null) {
            searchInput.method_25394(context, mouseX, mouseY, tickDelta);
        }

        context.method_25294(
                layout.listX(),
                layout.listY(),
                layout.listX() + layout.listWidth(),
                layout.listY() + layout.listHeight(),
                0x5520242C
        );
        context.method_49601(
                layout.listX(),
                layout.listY(),
                layout.listWidth(),
                layout.listHeight(),
                0xFF3A3F4A
        );

        // When the scrollbar shows, rows are narrowed by its width plus 2, so labels and the row
        // hover area stop short of the bar.
        int rowWidth = layout.listWidth() - (hasScrollbar ? SCROLLBAR_WIDTH + 2 : 0);
        if (values.isEmpty()) {
            context.method_51433(
                    font,
                    TaczNpcFireUiTheme.trim(font, emptyText, rowWidth - 12),
                    layout.listX() + 6,
                    layout.listY() + 7,
                    0xFFC9DEFF,
                    false
            );
        } else {
            // A null selection is replaced so the equals test below cannot throw.
            String current = selected == null ? "" : selected;
            for (int visible = 0; visible < rows; visible++) {
                int profileIndex = safeScroll + visible;
                if (profileIndex >= values.size()) {
                    break;
                }
                String fileName = values.get(profileIndex);
                int rowY = layout.listY() + visible * ROW_HEIGHT;
                boolean selectedRow = current.equals(fileName);
                // Rows are drawn one pixel shorter than ROW_HEIGHT, leaving a gap between them;
                // the hover test uses the same shortened rectangle, so that gap highlights
                // nothing.
                boolean hovered = contains(
                        layout.listX(), rowY, rowWidth, ROW_HEIGHT - 1, mouseX, mouseY
                );
                TaczNpcFireUiTheme.drawSelectableListRow(
                        context,
                        layout.listX(),
                        rowY,
                        rowWidth,
                        ROW_HEIGHT - 1,
                        selectedRow,
                        hovered
                );
                DwEditorControlStyle.label(
                        context,
                        font,
                        fileName,
                        layout.listX() + 6,
                        rowY,
                        rowWidth - 12,
                        ROW_HEIGHT - 1,
                        false,
                        hovered,
                        selectedRow ? 0xFFA7FF70 : 0xFFE8EEF8
                );
            }

            // Built from safeScroll so the drawn thumb matches the rows shown; it stays hidden
            // when every name fits.
            Scrollbar bar = scrollbar(layout, values.size(), safeScroll);
            if (bar.visible()) {
                TaczNpcFireUiTheme.drawScrollbar(
                        context,
                        bar.x(),
                        bar.trackY(),
                        SCROLLBAR_WIDTH,
                        bar.trackHeight(),
                        bar.thumbY(),
                        bar.thumbHeight(),
                        false
                );
            }
        }

        TaczNpcFireUiTheme.drawFlatButton(
                context,
                font,
                layout.cancelX(),
                layout.cancelY(),
                layout.cancelWidth(),
                layout.cancelHeight(),
                cancelText,
                layout.cancelContains(mouseX, mouseY),
                true
        );
        TaczNpcFireUiTheme.drawFlatButton(
                context,
                font,
                layout.actionX(),
                layout.actionY(),
                layout.actionWidth(),
                layout.actionHeight(),
                actionText,
                layout.actionContains(mouseX, mouseY),
                actionActive
        );
        context.method_51448().method_22909();
    }

    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not,
     * so two abutting rectangles never both match one point.
     */
    private static boolean contains(int x, int y, int width, int height, double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Every rectangle computed by layout, in the same coordinates as editorWidth and editorHeight;
     * each contains method tests one of them with the half-open rule.
     */
    public record Layout(
            int editorWidth,
            int editorHeight,
            int x,
            int y,
            int width,
            int height,
            int searchX,
            int searchY,
            int searchWidth,
            int searchHeight,
            int listX,
            int listY,
            int listWidth,
            int listHeight,
            int cancelX,
            int cancelY,
            int cancelWidth,
            int cancelHeight,
            int actionX,
            int actionY,
            int actionWidth,
            int actionHeight
    ) {
        public boolean panelContains(double mouseX, double mouseY) {
            return TaczNpcFireLoadFlyout.contains(x, y, width, height, mouseX, mouseY);
        }

        public boolean searchContains(double mouseX, double mouseY) {
            return TaczNpcFireLoadFlyout.contains(searchX, searchY, searchWidth, searchHeight, mouseX, mouseY);
        }

        public boolean listContains(double mouseX, double mouseY) {
            return TaczNpcFireLoadFlyout.contains(listX, listY, listWidth, listHeight, mouseX, mouseY);
        }

        /**
         * The hit strip is the rightmost 14 pixels of the list over its full height, one pixel
         * wider than the drawn bar; profileIndexAt ignores it only when the list overflows.
         */
        public boolean scrollbarHitContains(double mouseX, double mouseY) {
            int hitX = listX + listWidth - SCROLLBAR_HIT_WIDTH;
            return TaczNpcFireLoadFlyout.contains(
                    hitX, listY, SCROLLBAR_HIT_WIDTH, listHeight, mouseX, mouseY
            );
        }

        public boolean cancelContains(double mouseX, double mouseY) {
            return TaczNpcFireLoadFlyout.contains(cancelX, cancelY, cancelWidth, cancelHeight, mouseX, mouseY);
        }

        public boolean actionContains(double mouseX, double mouseY) {
            return TaczNpcFireLoadFlyout.contains(actionX, actionY, actionWidth, actionHeight, mouseX, mouseY);
        }
    }

    public record Scrollbar(int x, int trackY, int trackHeight, int thumbHeight, int thumbY, boolean visible) {
        /**
         * Used when the list fits: the thumb fills the whole track, starts at its top, and visible
         * is false.
         */
        Scrollbar(int x, int trackY, int trackHeight, int thumbHeight, boolean visible) {
            this(x, trackY, trackHeight, thumbHeight, trackY, visible);
        }

        public boolean thumbContains(double mouseX, double mouseY) {
            // Accepts points from one pixel left of the bar's x; vertically only the thumb, not
            // the whole track, counts.
            return mouseX >= x - 1
                    && mouseX < x + SCROLLBAR_WIDTH
                    && mouseY >= thumbY
                    && mouseY < thumbY + thumbHeight;
        }
    }
}
