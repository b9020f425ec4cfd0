/*
 * Shows a client screen that lists booby-trap entries one page at a time. The user can
 * multi-select rows, open a single entry for editing, or remove or destroy the selected entries.
 * Remove and destroy need a second, confirming click. Pages come from the server: requestPage
 * sends a clamped page index with the search text, and receivePage stores the reply and rebuilds
 * the widgets. Drawing and clicks both work in a scaled editor frame, so mouse coordinates are
 * divided by the frame scale before any hit test. Selection, pending confirmation and status text
 * are shared state that is reset together whenever the selection changes or a page arrives.
 */
package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.lorvifen.tacznpcfire.BoobyTrapListEntry;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1074;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class BoobyTrapManagerScreen extends class_437 {
    private static final int PANEL_WIDTH = 760;
    private static final int PANEL_HEIGHT = 360;
    private static final int ROW_HEIGHT = 30;

    private final class_437 parent;
    /**
     * IDs of ticked rows. Because every page change clears the set, it only holds IDs from the
     * current entries list.
     */
    private final LinkedHashSet<UUID> selectedIds = new LinkedHashSet<>();
    private int page;
    private int totalPages;
    private String search;
    private List<BoobyTrapListEntry> entries;
    private class_342 searchBox;
    /**
     * A pending confirmation: the action that was armed (0 remove, 1 destroy, -1 none) and the
     * exact ordered IDs it was armed for.
     */
    private List<UUID> confirmIds = List.of();
    private int confirmAction = -1;
    /**
     * When blank, the selected-count line is drawn instead; otherwise this text replaces it in a
     * warning colour.
     */
    private String status = "";
    private class_4185 editButton;
    private class_4185 removeButton;
    private class_4185 destroyButton;

    BoobyTrapManagerScreen(int page, int totalPages, String search, List<BoobyTrapListEntry> entries, class_437 parent) {
        super(TaczNpcFireText.literal(tr("screen.tacznpcfire.booby_trap.manager.title")));
        // Clamping totalPages to at least 1 keeps totalPages - 1 non-negative in requestPage's
        // clamp.
        this.page = Math.max(0, page);
        this.totalPages = Math.max(1, totalPages);
        this.search = search == null ? "" : search;
        this.entries = entries == null ? List.of() : List.copyOf(entries);
        // Another manager screen is never kept as the parent, so closing from a manager opened by
        // a manager sets a null screen rather than returning to the older list.
        this.parent = parent instanceof BoobyTrapManagerScreen ? null : parent;
    }

    @Override
    protected void method_25426() {
        buildWidgets();
    }

    private void buildWidgets() {
        // Removes widgets from any earlier build, because receivePage calls buildWidgets again for
        // every page that arrives.
        method_37067();
        int left = left();
        int top = top();
        int width = panelWidth();
        int right = left + width - 20;
        int closeWidth = 60;
        int navWidth = 36;
        int searchButtonWidth = 24;
        int gap = 8;
        // The search box takes whatever width the close, navigation and find buttons and four gaps
        // leave, but never less than 80. For example, width 760 gives 760 - 40 - 60 - 72 - 24 - 32
        // = 532.
        int searchWidth = Math.max(80, width - 40 - closeWidth - navWidth * 2 - searchButtonWidth - gap * 4);
        int controlX = left + 20;
        searchBox = new DwEditorTextField(this.field_22793, left + 20, top + 49, searchWidth, 18, TaczNpcFireText.literal(tr("screen.tacznpcfire.booby_trap.search")));
        setBoxMaxLength(searchBox, 64);
        setBoxBordered(searchBox, false);
        // Restores the stored query so a rebuild after a page reply keeps the text the request
        // used.
        setBoxValue(searchBox, search);
        this.method_37063(searchBox);
        controlX += searchWidth + gap;
        // A new search always starts at page 0, since the old page index may not exist in the new
        // results.
        addFindButton(controlX, top + 47, searchButtonWidth, 20, tr("screen.tacznpcfire.booby_trap.search"), ignored -> requestPage(0));
        controlX += searchButtonWidth + gap;
        // The target page may fall outside the range here; requestPage clamps it.
        addButton(controlX, top + 47, navWidth, 20, "<", ignored -> requestPage(page - 1));
        controlX += navWidth + gap;
        addButton(controlX, top + 47, navWidth, 20, ">", ignored -> requestPage(page + 1));
        addButton(right - closeWidth, top + 47, closeWidth, 20, tr("screen.tacznpcfire.booby_trap.close"), ignored -> closeToParent());
        int actionY = top + 76;
        editButton = addButton(left + 20, actionY, 82, 20, tr("screen.tacznpcfire.booby_trap.edit"), ignored -> openSelected());
        removeButton = addButton(left + 108, actionY, 92, 20, tr("screen.tacznpcfire.booby_trap.remove"), ignored -> confirmOrMutate(0));
        destroyButton = addButton(left + 206, actionY, 98, 20, tr("screen.tacznpcfire.booby_trap.destroy"), ignored -> confirmOrMutate(1));
        updateActionState();
    }

    private void requestPage(int requested) {
        // Reads the box at request time, so text typed but not submitted also applies to the
        // previous and next buttons.
        this.search = getBoxValue(searchBox);
        clearSelection();
        // Clamps to 0..totalPages-1. With totalPages 3, a request for 3 sends 2 and a request for
        // -1 sends 0. The reply is handled by receivePage.
        TaczNpcFireNetwork.requestBoobyTrapManager(Math.max(0, Math.min(totalPages - 1, requested)), search);
    }

    void refreshFromServer() {
        requestPage(page);
    }

    private void openSelected() {
        List<BoobyTrapListEntry> selected = selectedEntries();
        // Editing needs exactly one selected entry; the button is also disabled otherwise by
        // updateActionState.
        if (selected.size() == 1) {
            TaczNpcFireNetwork.requestBoobyTrapEdit(selected.get(0).id());
        }
    }

    /**
     * The first press arms a confirmation and shows a warning. A second press of the same action
     * with an unchanged selection sends the mutation. Toggling any row in between clears the armed
     * state, so the warning always matches what will be sent.
     */
    private void confirmOrMutate(int action) {
        List<BoobyTrapListEntry> selected = selectedEntries();
        if (selected.isEmpty()) {
            return;
        }
        List<UUID> currentIds = selected.stream().map(BoobyTrapListEntry::id).toList();
        // The IDs come from selectedEntries in page order, so comparing the lists is stable for an
        // unchanged selection.
        if (confirmAction == action && confirmIds.equals(currentIds)) {
            confirmIds = List.of();
            confirmAction = -1;
            status = "";
            // The current page and box text are passed along with the selected entries.
            TaczNpcFireNetwork.mutateBoobyTraps(action, selected, page, getBoxValue(searchBox));
            clearSelection();
            return;
        }
        confirmAction = action;
        confirmIds = List.copyOf(currentIds);
        status = action == 0
                ? tr("screen.tacznpcfire.booby_trap.confirm_remove_selected", selected.size())
                : tr("screen.tacznpcfire.booby_trap.confirm_destroy_selected", selected.size());
    }

    void receivePage(int page, int totalPages, String search, List<BoobyTrapListEntry> entries) {
        this.page = Math.max(0, page);
        this.totalPages = Math.max(1, totalPages);
        this.search = search == null ? "" : search;
        this.entries = entries == null ? List.of() : List.copyOf(entries);
        clearSelection();
        buildWidgets();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    private void renderScaled(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        TaczNpcFireEditorFrameLayout.Frame frame = frame();
        double scale = frame.scale();
        // Editor-space mouse position. At scale 2, a screen mouse at 300 becomes 150, which
        // matches the panel's layout coordinates.
        int editorMouseX = (int) Math.round(mouseX / scale);
        int editorMouseY = (int) Math.round(mouseY / scale);
        // The background is drawn before scaling, so it covers the whole unscaled screen.
        this.method_25420(graphics, mouseX, mouseY, partialTick);
        // Scales within 0.01 of 1 skip the pose transform entirely.
        if (Math.abs(scale - 1.0D) < 0.01D) {
            renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
            return;
        }
        // The pose is pushed, scaled on x and y, then popped, so the scale only affects this
        // screen's drawing.
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22905((float) scale, (float) scale, 1.0F);
        renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
        graphics.method_51448().method_22909();
    }

    private void renderScreen(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        int left = left();
        int top = top();
        int width = panelWidth();
        int height = panelHeight();
        TaczNpcFireUiTheme.drawPanel(graphics, left, top, width, height);
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.booby_trap.manager.title"), left + 18, top + 14, 0xFFA7FF70, false);
        String pageText = tr("screen.tacznpcfire.booby_trap.page", page + 1, totalPages);
        graphics.method_51433(this.field_22793, pageText, left + width - 18 - this.field_22793.method_1727(pageText), top + 14, 0xFFC9DEFF, false);
        int searchWidth = searchBox == null ? 0 : searchBox.method_25368();
        // An input frame is drawn only for boxes that are not DwEditorTextField.
        if (searchWidth > 0 && !(searchBox instanceof DwEditorTextField)) {
            TaczNpcFireUiTheme.drawInputFrame(graphics, left + 20, top + 49, searchWidth, 18, searchBox.method_25370(), searchBox.field_22763);
        }
        int selectedCount = selectedIds.size();
        String actionStatus = status.isBlank() ? tr("screen.tacznpcfire.booby_trap.selected_count", selectedCount) : status;
        int actionStatusColor = status.isBlank() ? 0xFFC9DEFF : 0xFFFFC76E;
        // The status text is trimmed to the width right of the action buttons, which starts at x
        // offset 320, with a floor of 40 pixels.
        graphics.method_51433(this.field_22793, TaczNpcFireUiTheme.trim(this.field_22793, actionStatus, Math.max(40, width - 340)), left + 320, top + 82, actionStatusColor, false);
        int rowY = top + 104;
        // Rows are 28 pixels tall but step by ROW_HEIGHT (30). The 2-pixel gap is the same gap
        // that selectionRowIndex treats as a miss.
        int rowTextWidth = Math.max(40, width - 70);
        for (BoobyTrapListEntry entry : entries) {
            boolean selected = selectedIds.contains(entry.id());
            boolean hovered = contains(left + 16, rowY, width - 32, 28, mouseX, mouseY);
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, left + 16, rowY, width - 32, 28, selected, hovered);
            TaczNpcFireUiTheme.drawCheckbox(graphics, left + 24, rowY + 8, selected, true);
            // Entries with status 0 are drawn in green and all others in blue.
            int color = entry.status() == 0 ? 0xFFA7FF70 : 0xFFC9DEFF;
            String nameLine = entry.displayName() + "  [" + typeName(entry.type()) + "]";
            graphics.method_51433(this.field_22793, TaczNpcFireUiTheme.trim(this.field_22793, nameLine, rowTextWidth), left + 44, rowY + 5, color, false);
            String detailLine = entry.dimensionId() + "  " + posText(entry.primaryPos()) + "  " + stateName(entry);
            graphics.method_51433(this.field_22793, TaczNpcFireUiTheme.trim(this.field_22793, detailLine, rowTextWidth), left + 44, rowY + 17, 0xFFC9DEFF, false);
            rowY += ROW_HEIGHT;
        }
        if (entries.isEmpty()) {
            graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.booby_trap.empty"), left + 26, top + 116, 0xFFC9DEFF, false);
        }
        TaczNpcFireScreenRender.renderWidgets(this, graphics, mouseX, mouseY, partialTick);
    }

    private void toggleSelection(UUID id) {
        if (id == null) {
            return;
        }
        // Set.remove returns false when the ID was absent, so one call both un-ticks and, failing
        // that, ticks.
        if (!selectedIds.remove(id)) {
            selectedIds.add(id);
        }
        // Any change to the selection drops an armed confirmation.
        confirmIds = List.of();
        confirmAction = -1;
        status = "";
        updateActionState();
    }

    private void clearSelection() {
        selectedIds.clear();
        confirmIds = List.of();
        confirmAction = -1;
        status = "";
        updateActionState();
    }

    /**
     * Returns selected entries in page order, not in click order. IDs that are not on the current
     * page are ignored.
     */
    private List<BoobyTrapListEntry> selectedEntries() {
        List<BoobyTrapListEntry> selected = new ArrayList<>();
        for (BoobyTrapListEntry entry : entries) {
            if (selectedIds.contains(entry.id())) {
                selected.add(entry);
            }
        }
        return List.copyOf(selected);
    }

    private void updateActionState() {
        int selectedCount = selectedIds.size();
        // Buttons are null until the first buildWidgets, and clearSelection can run before that.
        if (editButton != null) {
            editButton.field_22763 = canOpenSettings(selectedCount);
        }
        if (removeButton != null) {
            removeButton.field_22763 = canMutate(selectedCount);
        }
        if (destroyButton != null) {
            destroyButton.field_22763 = canMutate(selectedCount);
        }
    }

    static boolean canOpenSettings(int selectedCount) {
        return selectedCount == 1;
    }

    static boolean canMutate(int selectedCount) {
        return selectedCount > 0;
    }

    private static boolean contains(int x, int y, int width, int height, double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Maps an editor-space point to a row index, or returns -1. With top 50 the list starts at y
     * 154. At mouseY 185, (185 - 154) / 30 = 1, row 1 starts at 184, and 185 < 212 returns 1. At
     * mouseY 212 the index is still 1, but 212 is not below 212, so the result is -1.
     */
    static int selectionRowIndex(double mouseX, double mouseY, int left, int top, int panelWidth, int entryCount) {
        int listX = left + 16;
        int listY = top + 104;
        int listWidth = panelWidth - 32;
        // Points above the list are rejected here because integer division truncates toward zero.
        // Without this check, y 140 would give (140 - 154) / 30 = 0 and hit row 0.
        if (mouseX < listX || mouseX >= listX + listWidth || mouseY < listY) {
            return -1;
        }
        int index = ((int) mouseY - listY) / ROW_HEIGHT;
        if (index < 0 || index >= entryCount) {
            return -1;
        }
        int rowY = listY + index * ROW_HEIGHT;
        // The last two pixels of each row are the gap between rows.
        return mouseY < rowY + ROW_HEIGHT - 2 ? index : -1;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Uses the same division by frame scale as renderScaled, so clicks line up with what is
        // drawn.
        return handleMouseClicked(toEditor(mouseX), toEditor(mouseY), button);
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button toggles rows. A row hit consumes the click; anything else goes to
        // the widget input handler.
        if (button == 0) {
            int row = selectionRowIndex(mouseX, mouseY, left(), top(), panelWidth(), entries.size());
            if (row >= 0) {
                toggleSelection(entries.get(row).id());
                return true;
            }
        }
        return TaczNpcFireScreenInput.mouseClicked(this, method_25396(), mouseX, mouseY, button);
    }

    private class_4185 addFindButton(int x, int y, int width, int height, String label, class_4185.class_4241 press) {
        class_4185 button = TaczNpcFireUiTheme.findButton(x, y, height, label, press);
        this.method_37063(button);
        return button;
    }

    private class_4185 addButton(int x, int y, int width, int height, String label, class_4185.class_4241 press) {
        class_4185 button = TaczNpcFireUiTheme.flatButton(x, y, width, height, label, press);
        this.method_37063(button);
        return button;
    }

    private int left() {
        return 12;
    }

    private int top() {
        return 50;
    }

    /**
     * The panel fills the editor frame, leaving a 12-pixel margin on each side. That matches
     * left() at 12.
     */
    private int panelWidth() {
        return frame().editorWidth() - 24;
    }

    private int panelHeight() {
        // Subtracts the top offset of 50 plus a 12-pixel bottom margin.
        return frame().editorHeight() - 62;
    }

    private TaczNpcFireEditorFrameLayout.Frame frame() {
        return TaczNpcFireEditorFrameLayout.resolve(this.field_22789, this.field_22790);
    }

    private double toEditor(double value) {
        return value / frame().scale();
    }

    private static String typeName(int type) {
        // Type 1 and any value not listed fall through to the explosion label.
        return switch (type) {
            case 0 -> tr("screen.tacznpcfire.booby_trap.type.password_door");
            case 2 -> tr("screen.tacznpcfire.booby_trap.type.password_container");
            case 3 -> tr("screen.tacznpcfire.booby_trap.type.delayed_explosion");
            case 4 -> tr("screen.tacznpcfire.booby_trap.type.lrt_grenade");
            default -> tr("screen.tacznpcfire.booby_trap.type.explosion");
        };
    }

    private static String statusName(int status) {
        return switch (status) {
            case 1 -> tr("screen.tacznpcfire.booby_trap.status.disabled");
            case 2 -> tr("screen.tacznpcfire.booby_trap.status.unloaded");
            case 3 -> tr("screen.tacznpcfire.booby_trap.status.stale");
            case 4 -> tr("screen.tacznpcfire.booby_trap.status.pending");
            case 5 -> tr("screen.tacznpcfire.booby_trap.status.missing_dependency");
            default -> tr("screen.tacznpcfire.booby_trap.status.active");
        };
    }

    private static String stateName(BoobyTrapListEntry entry) {
        // The combined disabled-and-disarmed label takes precedence, then disabled, then disarmed.
        // Only an enabled, armed entry shows its status code.
        if (!entry.enabled() && !entry.armed()) {
            return tr("screen.tacznpcfire.booby_trap.status.disabled_disarmed");
        }
        if (!entry.enabled()) {
            return tr("screen.tacznpcfire.booby_trap.status.disabled");
        }
        if (!entry.armed()) {
            return tr("screen.tacznpcfire.booby_trap.status.disarmed");
        }
        return statusName(entry.status());
    }

    // Unpacks a block position stored as 26 bits x, 26 bits z and 12 bits y.
    private static String posText(long packed) {
        // The arithmetic right shift of a signed long sign-extends each field. For y, shifting
        // left 52 then right 52 keeps the low 12 bits as a signed value, so bits 0xFFF give -1.
        // For z, shifting left 26 drops the x bits before shifting down.
        int x = (int) (packed >> 38);
        int y = (int) (packed << 52 >> 52);
        int z = (int) (packed << 26 >> 38);
        return x + ", " + y + ", " + z;
    }

    private void closeToParent() {
        // Shows the parent screen; a null parent means no screen is set.
        class_310.method_1551().method_1507(parent);
    }

    @Override
    public void method_25419() {
        // Escape and other close requests go back to the parent instead of the default close
        // behaviour.
        closeToParent();
    }

    @Override
    public List<? extends class_364> method_25396() {
        return super.method_25396();
    }

    private static void setBoxMaxLength(class_342 box, int maxLength) {
        invokeBox(box, "m_94199_", "setMaxLength", new Class<?>[]{int.class}, maxLength);
    }

    private static void setBoxBordered(class_342 box, boolean bordered) {
        invokeBox(box, "m_94182_", "setBordered", new Class<?>[]{boolean.class}, bordered);
    }

    private static void setBoxValue(class_342 box, String value) {
        invokeBox(box, "m_94144_", "setValue", new Class<?>[]{String.class}, value);
    }

    private static String getBoxValue(class_342 box) {
        // A null result from the call is shown as an empty string.
        Object value = invokeBox(box, "m_94155_", "getValue", new Class<?>[0]);
        return value == null ? "" : value.toString();
    }

    /**
     * Looks the method up by its runtime name first and falls back to the mapped name. If both
     * lookups fail, or the invoke fails, it throws IllegalStateException, so a broken text box
     * fails loudly.
     */
    private static Object invokeBox(class_342 box, String runtimeName, String mappedName, Class<?>[] parameterTypes, Object... args) {
        try {
            Method method;
            try {
                method = WarfareReflection.getMethod(class_342.class, runtimeName, parameterTypes);
            } catch (NoSuchMethodException ignored) {
                method = WarfareReflection.getMethod(class_342.class, mappedName, parameterTypes);
            }
            return method.invoke(box, args);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not access EditBox " + mappedName, exception);
        }
    }

    /**
     * Uses the same two-name lookup as invokeBox, but any reflective failure returns the raw key.
     * A missing translation method therefore shows keys instead of crashing. The arguments are
     * passed as a single Object array.
     */
    private static String tr(String key, Object... args) {
        try {
            Method method;
            try {
                method = WarfareReflection.getMethod(class_1074.class, "m_118938_", String.class, Object[].class);
            } catch (NoSuchMethodException ignored) {
                method = WarfareReflection.getMethod(class_1074.class, "get", String.class, Object[].class);
            }
            return (String) method.invoke(null, key, args);
        } catch (ReflectiveOperationException ignored) {
            return key;
        }
    }
}
