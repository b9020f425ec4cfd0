/*
 * Lays out and draws a patrol-route editor panel: a scrollable point list on the left, and on the
 * right X/Y/Z input frames, add/update/delete buttons and a status area. layout turns the
 * available rectangle into Bounds records, and render draws from those bounds and a
 * PatrolRouteEditorModel. pointIndex and checkboxContains map mouse positions back to points using
 * the same row geometry. render clamps the model's scroll first, so the rows it draws and later
 * hit tests refer to the same points.
 */
package net.lorvifen.tacznpcfire.client;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;

public final class PatrolRouteEditorUi {
    public static final int ROW_HEIGHT = 24;
    public static final int CHECKBOX_SIZE = 12;
    public static final int INPUT_HEIGHT = 18;
    public static final int ACTION_HEIGHT = 18;
    /**
     * Caps the list at seven rows however much height is available.
     */
    private static final int MAX_VISIBLE_ROWS = 7;

    private PatrolRouteEditorUi() {
    }

    public static Layout layout(int x, int y, int width, int height) {
        // Widths below 420 and heights below 118 are raised, so the panel can extend past a small
        // area rather than shrink.
        int safeWidth = Math.max(420, width);
        int safeHeight = Math.max(118, height);
        int columnGap = 12;
        // The control column is a third of the width, clamped to 240..300. For example, width 600
        // gives 240 and a list width of 600 - 240 - 12 = 348.
        int controlWidth = Math.min(300, Math.max(240, safeWidth / 3));
        int listWidth = Math.max(160, safeWidth - controlWidth - columnGap);
        int controlX = x + listWidth + columnGap;

        int fieldGap = 6;
        // Three fields share the control width with two 6-pixel gaps. At 240 each is (240 - 12) /
        // 3 = 76, and the Z field takes the remainder, 240 - 164 = 76, so any rounding loss goes
        // to the last field.
        int fieldWidth = Math.max(60, (controlWidth - fieldGap * 2) / 3);
        int inputY = y + 13;
        Bounds xField = new Bounds(controlX, inputY, fieldWidth, INPUT_HEIGHT);
        Bounds yField = new Bounds(controlX + fieldWidth + fieldGap, inputY, fieldWidth, INPUT_HEIGHT);
        Bounds zField = new Bounds(controlX + (fieldWidth + fieldGap) * 2, inputY,
            Math.max(60, controlWidth - (fieldWidth + fieldGap) * 2), INPUT_HEIGHT);

        int actionGap = 4;
        // At control width 240 this is (240 - 8) / 3 = 77, so add and update are 77 wide and
        // delete gets the remaining 240 - 162 = 78.
        int actionWidth = Math.max(66, (controlWidth - actionGap * 2) / 3);
        int actionY = y + 42;
        Bounds add = new Bounds(controlX, actionY, actionWidth, ACTION_HEIGHT);
        Bounds update = new Bounds(controlX + actionWidth + actionGap, actionY, actionWidth, ACTION_HEIGHT);
        Bounds delete = new Bounds(controlX + (actionWidth + actionGap) * 2, actionY,
            Math.max(66, controlWidth - (actionWidth + actionGap) * 2), ACTION_HEIGHT);

        // Height 118 gives 118 / 24 = 4 rows; the list always shows between one and seven rows.
        int visibleRows = Math.max(1, Math.min(MAX_VISIBLE_ROWS, safeHeight / ROW_HEIGHT));
        Bounds list = new Bounds(x, y, listWidth, visibleRows * ROW_HEIGHT);
        int statusY = actionY + ACTION_HEIGHT + 8;
        // The status area starts 8 pixels below the buttons, at y + 68, and fills the rest of the
        // safe height, never less than 20 (50 for height 118).
        Bounds status = new Bounds(controlX, statusY, controlWidth, Math.max(20, safeHeight - (statusY - y)));
        return new Layout(list, xField, yField, zField, add, update, delete, status, visibleRows);
    }

    public static void render(
        class_332 graphics,
        class_327 font,
        Layout layout,
        PatrolRouteEditorModel model,
        class_342 xBox,
        class_342 yBox,
        class_342 zBox,
        Labels labels,
        String emptyText,
        String statusText,
        int statusColor,
        int mouseX,
        int mouseY,
        boolean active
    ) {
        if (layout == null || model == null) {
            return;
        }
        // Clamping before drawing keeps the rows within the model after points are removed.
        model.clampScroll(layout.visibleRows());
        drawFieldLabel(graphics, font, labels.x(), layout.xField());
        drawFieldLabel(graphics, font, labels.y(), layout.yField());
        drawFieldLabel(graphics, font, labels.z(), layout.zField());
        drawInputFrame(graphics, layout.xField(), xBox, active);
        drawInputFrame(graphics, layout.yField(), yBox, active);
        drawInputFrame(graphics, layout.zField(), zBox, active);

        Bounds list = layout.list();
        graphics.method_25294(list.x(), list.y(), list.right(), list.bottom(), 1428169772);
        if (model.isEmpty()) {
            graphics.method_51433(font, TaczNpcFireUiTheme.trim(font, emptyText, list.width() - 12), list.x() + 6, list.y() + 8,
                -3547393, false);
        } else {
            // Draws only the rows from scroll up to scroll + visibleRows, stopping at the model's
            // size.
            int end = Math.min(model.size(), model.scroll() + layout.visibleRows());
            for (int index = model.scroll(); index < end; index++) {
                int row = index - model.scroll();
                int rowY = list.y() + row * ROW_HEIGHT;
                boolean hovered = listRow(layout, row).contains(mouseX, mouseY);
                // The row width leaves 13 pixels for the scrollbar plus a 2-pixel gap, the same as
                // listRow, which is used for hover.
                TaczNpcFireUiTheme.drawSelectableListRow(graphics, list.x(), rowY, list.width() - 13 - 2, ROW_HEIGHT - 2,
                    model.editIndex() == index, hovered);
                Bounds checkbox = checkbox(layout, row);
                TaczNpcFireUiTheme.drawCheckbox(graphics, checkbox.x(), checkbox.y(), model.isChecked(index), active);
                PatrolRouteEditorModel.Point point = model.point(index);
                // Rows are numbered from 1, while the model's indices start at 0.
                String text = (index + 1) + ".  " + (point == null ? "" : point.display());
                graphics.method_51433(font, TaczNpcFireUiTheme.trim(font, text, list.width() - 36), list.x() + 25, rowY + 7,
                    model.editIndex() == index ? -5767312 : -1511688, false);
            }
            drawScrollbar(graphics, layout, model);
        }

        drawAction(graphics, font, layout.add(), labels.add(), mouseX, mouseY, active && !model.isFull());
        drawAction(graphics, font, layout.update(), labels.update(), mouseX, mouseY, active && model.hasEditSelection());
        String deleteLabel = labels.deleteSelected();
        // The delete label shows how many rows are checked, and the button is active only when at
        // least one is.
        if (model.checkedCount() > 0) {
            deleteLabel = deleteLabel + " (" + model.checkedCount() + ")";
        }
        drawAction(graphics, font, layout.delete(), deleteLabel, mouseX, mouseY, active && model.checkedCount() > 0);
        if (statusText != null && !statusText.isBlank()) {
            TaczNpcFireUiTheme.drawWrappedText(graphics, font, statusText, layout.status().x(), layout.status().y(),
                layout.status().width(), statusColor, 5);
        }
    }

    public static int pointIndex(Layout layout, PatrolRouteEditorModel model, double mouseX, double mouseY) {
        if (layout == null || model == null || !layout.list().contains(mouseX, mouseY)) {
            return -1;
        }
        // The row comes from the mouse offset into the list; the bounds check above keeps it
        // non-negative, and indices past the model's end return -1.
        int row = ((int) mouseY - layout.list().y()) / ROW_HEIGHT;
        int index = model.scroll() + row;
        return index >= 0 && index < model.size() ? index : -1;
    }

    public static boolean checkboxContains(Layout layout, PatrolRouteEditorModel model, double mouseX, double mouseY) {
        int index = pointIndex(layout, model, mouseX, mouseY);
        if (index < 0) {
            return false;
        }
        // Converts back to the on-screen row so the checkbox bounds match the ones drawn in
        // render.
        int row = index - model.scroll();
        return checkbox(layout, row).contains(mouseX, mouseY);
    }

    private static void drawFieldLabel(class_332 graphics, class_327 font, String label, Bounds field) {
        graphics.method_51433(font, label == null ? "" : label, field.x(), field.y() - 11, -3547393,
            false);
    }

    private static void drawInputFrame(class_332 graphics, Bounds bounds, class_342 box, boolean active) {
        TaczNpcFireUiTheme.drawInputFrame(graphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(),
            box != null && box.method_25370(), active);
    }

    private static void drawAction(class_332 graphics, class_327 font, Bounds bounds, String label, int mouseX, int mouseY,
                                   boolean active) {
        TaczNpcFireUiTheme.drawFlatButton(graphics, font, bounds.x(), bounds.y(), bounds.width(), bounds.height(),
            label, bounds.contains(mouseX, mouseY), active);
    }

    private static void drawScrollbar(class_332 graphics, Layout layout, PatrolRouteEditorModel model) {
        int maximum = model.maximumScroll(layout.visibleRows());
        if (maximum <= 0) {
            return;
        }
        Bounds list = layout.list();
        int trackX = list.right() - 13 - 1;
        // The thumb height is the visible share of the list height, at least 14. For example, a
        // list 96 high showing 4 of 8 points gives 48.
        int thumbHeight = Math.max(14, list.height() * layout.visibleRows() / Math.max(layout.visibleRows(), model.size()));
        // The thumb moves linearly from the top at scroll 0 to the bottom at the maximum scroll;
        // maximum is above 0 here, so the divisor is never zero.
        int thumbY = list.y() + ((list.height() - thumbHeight) * model.scroll()) / maximum;
        TaczNpcFireUiTheme.drawScrollbar(graphics, trackX, list.y(), 13, list.height(), thumbY, thumbHeight, false);
    }

    private static Bounds listRow(Layout layout, int row) {
        return new Bounds(layout.list().x(), layout.list().y() + row * ROW_HEIGHT, layout.list().width() - 13 - 2, ROW_HEIGHT - 2);
    }

    private static Bounds checkbox(Layout layout, int row) {
        return new Bounds(layout.list().x() + 6, layout.list().y() + row * ROW_HEIGHT + 5, CHECKBOX_SIZE, CHECKBOX_SIZE);
    }

    public record Labels(String x, String y, String z, String add, String update, String deleteSelected) {
    }

    public record Layout(
        Bounds list, Bounds xField, Bounds yField, Bounds zField,
        Bounds add, Bounds update, Bounds delete, Bounds status,
        int visibleRows
    ) {
    }

    public record Bounds(int x, int y, int width, int height) {
        public int right() {
            return x + width;
        }

        public int bottom() {
            return y + height;
        }

        /**
         * Half-open: the right and bottom edges lie outside, so two adjacent bounds never both
         * contain the same point.
         */
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseY >= y && mouseX < right() && mouseY < bottom();
        }

        /**
         * Also half-open: bounds that only share an edge do not overlap, and null never overlaps.
         */
        public boolean overlaps(Bounds other) {
            return other != null && x < other.right() && right() > other.x()
                && y < other.bottom() && bottom() > other.y();
        }
    }
}
