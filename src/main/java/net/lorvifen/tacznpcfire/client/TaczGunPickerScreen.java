/*
 * Shows eligible gun stacks in an 18-by-6 icon grid. The stacks come either from a catalog built
 * once at construction (TACZ gun indices, plus Point Blank items unless dualOnly) or from the
 * player's inventory snapshot, which is reloaded when its revision changes. The search box, the
 * source tabs and the optional mod filter all feed refreshFilter. refreshFilter rebuilds the
 * displayed list, clamps the row offset and drops a selection that is no longer shown. Clicks, the
 * wheel, scrollbar drags and arrow keys move the selection and offset. Select passes a one-item
 * copy to the apply callback, Remove passes an empty stack, and every close path runs the close
 * callback.
 */
package net.lorvifen.tacznpcfire.client;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.client.resource.index.ClientGunIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.lorvifen.tacznpcfire.DwGunLoadout;
import net.lorvifen.tacznpcfire.ManagedWeaponClassifier;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.compat.pointblank.PointBlankCompatBootstrap;
import net.lorvifen.tacznpcfire.compat.tacz.TaczCompatBootstrap;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapter;
import net.lorvifen.tacznpcfire.weapon.ManagedGunInfo;
import net.minecraft.class_1074;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_7923;

/** Searchable gun picker for TACZ and Point Blank. */
final class TaczGunPickerScreen extends class_437 {
    private static final int CELL = 30;
    /**
     * CELL minus FRAME leaves a 2-pixel gap between slot frames, and indexAt treats clicks in that
     * gap as misses.
     */
    private static final int FRAME = 28;
    private static final int ICON = 24;
    private static final int SCROLLBAR = 12;
    private static final int PADDING = 16;
    private static final int COLUMNS = 18;
    private static final int ROWS = 6;
    private static final int GRID_WIDTH = COLUMNS * CELL;
    private static final int GRID_HEIGHT = ROWS * CELL;
    private static final int GRID_TOP = 128;
    private static final int GAP = 6;
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_TAB = 258;
    private static final int KEY_DOWN = 264;
    private static final int KEY_UP = 265;
    /**
     * Shift bit of the GLFW modifier flags; with it set, Tab steps focus backwards.
     */
    private static final int SHIFT_MASK = 1;
    /**
     * Any run of characters that are neither letters nor digits; compact removes them, so the
     * query "m4a1" matches the name "m4-a1".
     */
    private static final Pattern NAME_SEPARATORS = Pattern.compile("[^\\p{L}\\p{N}]+");

    private final Runnable close;
    private final class_1799 equipped;
    private final boolean dualOnly;
    private final Consumer<class_1799> apply;
    private final PlayerInventoryCatalog inventory;
    private final List<Gun> catalog;

    /**
     * The filtered view of the active source; offset counts scrolled rows, not items.
     */
    private List<Gun> displayed = List.of();
    private Gun selected;
    /**
     * An empty catalogAdapter means every mod's guns pass the filter.
     */
    private boolean useInventory; private String catalogAdapter = ""; private String query = ""; private int offset;
    private int left; private int top; private int gridX; private int gridY; private int panelWidth; private int panelHeight;
    private double editorScale;
    private class_1799 hoveredStack = class_1799.field_8037;
    /**
     * grabOffset is -1 when no scrollbar drag is active; otherwise it is the pixel distance from
     * the thumb top to the grab point. A revision of -1 makes the first inventory snapshot always
     * load.
     */
    private int grabOffset = -1; private long inventoryRevision = -1L; private List<Gun> inventoryGuns = List.of();
    private class_4185 selectButton;

    TaczGunPickerScreen(
            boolean offhand, boolean dualOnly, PlayerInventoryCatalog inventory, class_1799 equipped,
            Consumer<class_1799> apply, Runnable close) {
        super(TaczNpcFireText.translatable(
                dualOnly ? "screen.tacznpcfire.gun_picker.dual_title"
                        : "screen.tacznpcfire.gun_picker.hand_title", offhand ? "L-Hand" : "R-Hand"));
        this.dualOnly = dualOnly;
        this.inventory = inventory;
        this.equipped = equipped;
        this.apply = apply;
        this.close = close;
        // Must follow the dualOnly assignment, because loadCatalog and eligible read it.
        this.catalog = loadCatalog();
    }

    /**
     * Sizes the screen to the editor frame rather than the window, and keeps the frame scale for
     * the icon clip rectangles in render.
     */
    void layout(class_310 minecraft, int screenWidth, int screenHeight) {
        TaczNpcFireEditorFrameLayout.Frame frame =
                TaczNpcFireEditorFrameLayout.resolve(screenWidth, screenHeight);
        editorScale = frame.scale();
        method_25423(minecraft, frame.editorWidth(), frame.editorHeight());
    }

    @Override
    protected void method_25426() {
        // Rebuilds every widget from the panel metrics; query, source tab and filter live in
        // fields, so they survive a re-init.
        TaczNpcFireFlyoutMetrics.Panel panel =
                TaczNpcFireFlyoutMetrics.panel(field_22789, field_22790);
        panelWidth = panel.width();
        panelHeight = panel.height();
        left = panel.x();
        top = panel.y();
        gridX = left + PADDING;
        gridY = top + GRID_TOP; int x = gridX;
        class_4185 allGuns = tab(x, top + 36, "screen.tacznpcfire.gun_picker.catalog", false);
        tab(x + allGuns.method_25368() + GAP, top + 36, "screen.tacznpcfire.gun_picker.inventory", true);

        DwEditorTextField search = new DwEditorTextField(
                field_22793, x, top + 66, panelWidth - PADDING * 2, 18,
                TaczNpcFireText.literal(tr("screen.tacznpcfire.gun_picker.search")));
        // Input is capped at 96 characters; restoring the saved query keeps the search across
        // re-init, and the placeholder shows only while the box is empty.
        search.method_1880(96); search.method_1852(query);
        search.method_1887(query.isEmpty() ? tr("screen.tacznpcfire.gun_picker.search") : null);
        Consumer<String> update = value -> {
            // Every edit scrolls back to the first row before refiltering.
            query = value; offset = 0;
            search.method_1887(value.isEmpty() ? tr("screen.tacznpcfire.gun_picker.search") : null);
            refreshFilter();
        };
        search.method_1863(update);
        method_37063(search); focus(search);
        // Mod filter buttons appear only when the catalog holds both TACZ and Point Blank guns;
        // otherwise catalogAdapter stays empty and no mod filter applies.
        int filterX = gridX; if (catalog.stream().anyMatch(gun -> gun.adapter().equals("tacz"))
                && catalog.stream().anyMatch(gun -> gun.adapter().equals("pointblank"))) {
            filterX += addCatalogFilter(filterX, "screen.tacznpcfire.gun_picker.all_mods", "") + GAP;
            filterX += addCatalogFilter(filterX, "screen.tacznpcfire.gun_picker.tacz", "tacz") + GAP;
            addCatalogFilter(filterX, "screen.tacznpcfire.gun_picker.pointblank", "pointblank"); }

        // The footer is laid out right to left: Cancel at the panel edge, Select to its left, and
        // Remove further left only when a gun is equipped.
        int footer = top + panelHeight - 30; String cancel = tr("screen.tacznpcfire.gun_picker.cancel"); int cancelWidth = buttonWidth(cancel);
        int cancelX = left + panelWidth - PADDING - cancelWidth; String select = tr("screen.tacznpcfire.gun_picker.select"); int selectWidth = buttonWidth(select);
        int selectX = cancelX - GAP - selectWidth;
        if (!equipped.method_7960()) {
            String remove = tr("screen.tacznpcfire.gun_picker.remove"); int removeWidth = buttonWidth(remove);
            method_37063(TaczNpcFireUiTheme.flatButton(
                    selectX - GAP - removeWidth, footer, removeWidth, 18, remove,
                    ignored -> commit(class_1799.field_8037))); }
        // Kept so that refreshFilter and the input handlers can toggle its active flag as the
        // selection appears or disappears.
        selectButton = method_37063(TaczNpcFireUiTheme.flatButton(selectX, footer, selectWidth, 18, select, ignored -> commit()));
        method_37063(TaczNpcFireUiTheme.flatButton(cancelX, footer, cancelWidth, 18, cancel, ignored -> method_25419()));
        // refreshInventory does nothing on the catalog tab; refreshFilter then builds the
        // displayed list for either source.
        refreshInventory();
        refreshFilter();
    }

    /**
     * Width is at least 90, or the text width plus 22. Clicking the active tab does nothing, while
     * switching clears the selection and the scroll.
     */
    private class_4185 tab(int x, int y, String key, boolean inventorySource) {
        String label = tr(key);
        return method_37063(TaczNpcFireUiTheme.selectedCategoryButton(
                x, y, Math.max(90, field_22793.method_1727(label) + 22), 18, label,
                () -> useInventory == inventorySource,
                ignored -> {
                    if (useInventory == inventorySource) return;
                    useInventory = inventorySource; selected = null; offset = 0;
                    refreshInventory(); refreshFilter(); }));
    }

    /**
     * Returns the width so the caller can place the next button; choosing a filter also forces the
     * catalog source, and the button is highlighted only there.
     */
    private int addCatalogFilter(int x, String labelKey, String adapter) {
        String label = tr(labelKey); int width = buttonWidth(label);
        method_37063(TaczNpcFireUiTheme.selectedCategoryButton(
                x, top + 93, width, 22, label,
                () -> !useInventory && catalogAdapter.equals(adapter),
                ignored -> {
                    useInventory = false; catalogAdapter = adapter;
                    selected = null; offset = 0; refreshFilter(); }));
        return width;
    }

    class_1799 hoveredStack() { return hoveredStack; }
    private int buttonWidth(String label) { return field_22793.method_1727(label) + 16; }

    /**
     * TACZ guns come from every client gun index and are kept when eligible for the hand mode.
     * Point Blank guns come from an item-registry scan, kept when the adapter returns a non-empty
     * stack. The result is sorted by lowercased display name, then id.
     */
    private List<Gun> loadCatalog() {
        List<Gun> guns = new ArrayList<>();
        ManagedGunAdapter tacz = TaczCompatBootstrap.adapter();
        if (tacz.available()) for (Map.Entry<class_2960, ClientGunIndex> entry : TimelessAPI.getAllClientGunIndex()) {
            class_1799 stack = tacz.createValidatedGunStack(entry.getKey());
            if (eligible(stack)) guns.add(new Gun(stack, entry.getKey().toString(), tacz.adapterId())); }
        ManagedGunAdapter pointBlank = PointBlankCompatBootstrap.adapter();
        if (!dualOnly && pointBlank.available()) for (class_2960 id : class_7923.field_41178.method_10235()) {
            class_1799 stack = pointBlank.createValidatedGunStack(id);
            if (!stack.method_7960()) guns.add(new Gun(stack, id.toString(), pointBlank.adapterId())); }
        guns.sort(Comparator.comparing((Gun gun) -> normalize(gun.name())).thenComparing(Gun::id));
        return List.copyOf(guns);
    }

    private boolean eligible(class_1799 stack) {
        return DwGunLoadout.eligible(stack, dualOnly);
    }
    private void refreshInventory() {
        if (!useInventory) return;
        // Skips work when the snapshot revision is unchanged, so the per-frame call from render
        // stays cheap.
        PlayerInventoryCatalog.Snapshot snapshot = inventory.snapshot();
        if (snapshot.revision() == inventoryRevision) return;
        inventoryRevision = snapshot.revision();
        inventoryGuns = snapshot.guns().stream().map(PlayerInventoryCatalog.SlotEntry::stack)
                .filter(this::eligible).map(stack -> {
                    ManagedGunInfo info = ManagedWeaponClassifier.inspect(stack);
                    // Falls back to the item's registry id when the classifier reports no weapon
                    // id.
                    String id = info.weaponId().isBlank()
                            ? String.valueOf(class_7923.field_41178.method_10221(stack.method_7909()))
                            : info.weaponId();
                    return new Gun(stack, id, info.adapterId()); }).toList();
        refreshFilter();
    }
    private void refreshFilter() {
        // Example: the query "AK 47" gives the terms "ak" and "47", and every term must match. An
        // empty query splits into one empty term, which any name contains, so all guns show.
        String[] terms = normalize(query).strip().split("\\s+");
        List<String> compactTerms = Arrays.stream(terms).map(TaczGunPickerScreen::compact).toList();
        displayed = (useInventory ? inventoryGuns : catalog).stream().filter(gun -> {
            if (!useInventory && !catalogAdapter.isEmpty() && !catalogAdapter.equals(gun.adapter())) return false;
            String name = normalize(gun.name());
            String id = normalize(gun.id());
            String compactName = compact(name);
            String compactId = compact(id);
            for (int i = 0; i < terms.length; i++) {
                String term = terms[i];
                String key = compactTerms.get(i);
                // A term matches as a substring of the lowercased name or id, or through its
                // compact form inside their compact forms. A term made only of separators compacts
                // to empty and must then match literally.
                if (!name.contains(term) && !id.contains(term)
                        && (key.isEmpty() || (!compactName.contains(key) && !compactId.contains(key))))
                    return false;
            }
            return true;
        }).toList();
        // Clamping keeps the offset valid after the list shrinks; a selection that is no longer
        // displayed is cleared, and Select is disabled with it.
        offset = Math.min(offset, maxOffset());
        if (selected != null && !displayed.contains(selected)) selected = null;
        if (selectButton != null) selectButton.field_22763 = selected != null;
    }

    @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Called each frame so that inventory changes show while the screen is open.
        refreshInventory();
        TaczNpcFireUiTheme.drawPanel(graphics, left, top, panelWidth, panelHeight);
        String title = method_25440().getString();
        graphics.method_51433(field_22793, title, left + (panelWidth - field_22793.method_1727(title)) / 2,
                top + 14, -1511688, false);
        // Only rows offset through offset+5 are drawn; with offset 2 that is items 36 up to index
        // 143, or the end of the list if sooner.
        int last = Math.min(displayed.size(), (offset + ROWS) * COLUMNS);
        for (int i = offset * COLUMNS; i < last; i++) {
            int slot = i - offset * COLUMNS; int x = gridX + slot % COLUMNS * CELL, y = gridY + slot / COLUMNS * CELL;
            Gun gun = displayed.get(i);
            TaczNpcFireUiTheme.drawScaledItemSlot(
                    graphics, x, y, FRAME, FRAME,
                    gun == selected
                            || (selected == null && ManagedWeaponClassifier.sameConfiguredGun(equipped, gun.stack())));
            int inset = (FRAME - ICON) / 2;
            // Clips the icon to the 24-pixel box inset 2 pixels inside the frame. The rectangle is
            // scaled by editorScale, flooring its start and ceiling its end so the clip never
            // falls short of the box.
            graphics.method_44379(
                    (int) Math.floor((x + inset) * editorScale),
                    (int) Math.floor((y + inset) * editorScale),
                    (int) Math.ceil((x + FRAME - inset) * editorScale),
                    (int) Math.ceil((y + FRAME - inset) * editorScale));
            class_4587 pose = graphics.method_51448();
            pose.method_22903();
            try {
                pose.method_46416(x + inset, y + inset, 0.0F);
                // Items draw at 16 pixels, so a scale of 1.5 fills the 24-pixel icon box.
                pose.method_22905(1.5F, 1.5F, 1.0F);
                graphics.method_51427(gun.stack(), 0, 0);
            } finally {
                pose.method_22909();
                graphics.method_44380();
            }
        }
        if (maxOffset() > 0) TaczNpcFireUiTheme.drawScrollbar(
                graphics, scrollbarX(), gridY, SCROLLBAR, GRID_HEIGHT, thumbTop(), thumbHeight(), grabOffset >= 0);
        if (displayed.isEmpty()) graphics.method_51433(
                field_22793, tr("screen.tacznpcfire.gun_picker.empty"), gridX, gridY + 4, -3547393, false);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        // Read after the widgets are drawn and exposed through hoveredStack().
        int hovered = indexAt(mouseX, mouseY);
        hoveredStack = hovered < 0 ? class_1799.field_8037 : displayed.get(hovered).stack();
    }

    @Override public boolean method_25402(double x, double y, int button) {
        if (button == 0 && maxOffset() > 0
                && x >= scrollbarX() && x < scrollbarX() + SCROLLBAR && y >= gridY && y < gridY + GRID_HEIGHT) {
            // A press on the thumb keeps the grab point; a press elsewhere on the track grabs the
            // thumb's middle, then jumps the thumb there.
            grabOffset = y >= thumbTop() && y < thumbTop() + thumbHeight()
                    ? (int) y - thumbTop() : thumbHeight() / 2; dragTo(y); return true; }
        int index = button == 0 ? indexAt(x, y) : -1;
        // A click on a cell selects it and moves focus to Select, so Enter can confirm.
        if (index >= 0) { selected = displayed.get(index); selectButton.field_22763 = true; focus(selectButton); return true; }
        return TaczNpcFireScreenInput.mouseClicked(this, method_25396(), x, y, button);
    }
    @Override public boolean method_25401(double x, double y, double horizontal, double delta) {
        // The wheel region covers the grid and the scrollbar; each event moves one row, because
        // only the sign of delta counts.
        if (maxOffset() > 0 && x >= gridX && x < scrollbarX() + SCROLLBAR
                && y >= gridY && y < gridY + GRID_HEIGHT) {
            offset = Math.max(0, Math.min(maxOffset(), offset - (int) Math.signum(delta))); return true; }
        return TaczNpcFireScreenInput.mouseScrolled(method_25396(), x, y, delta);
    }
    @Override public boolean method_25403(double x, double y, int button, double dx, double dy) {
        // Only a drag that began on the scrollbar moves the offset; any other drag goes to the
        // shared input handler.
        if (button == 0 && grabOffset >= 0) { dragTo(y); return true; }
        return TaczNpcFireScreenInput.mouseDragged(this, x, y, button, dx, dy);
    }
    @Override public boolean method_25406(double x, double y, int button) {
        if (button == 0 && grabOffset >= 0) { grabOffset = -1; return true; }
        return TaczNpcFireScreenInput.mouseReleased(this, method_25396(), x, y, button);
    }
    @Override public boolean method_25400(char value, int modifiers) {
        return TaczNpcFireScreenInput.charTyped(this, value, modifiers);
    }
    @Override public boolean method_25404(int key, int scan, int modifiers) {
        if (key == KEY_ESCAPE) { method_25419(); return true; }
        if (key == KEY_TAB) {
            // Inactive buttons are skipped; indexOf gives -1 when focus is outside the list, so
            // Tab then lands on the first target, and floorMod wraps at both ends.
            List<? extends class_364> targets = method_25396().stream()
                    .filter(widget -> !(widget instanceof class_4185 button) || button.field_22763).toList();
            if (targets.isEmpty()) return false;
            int focusIndex = targets.indexOf(method_25399());
            int advance = (modifiers & SHIFT_MASK) != 0 ? -1 : 1;
            focus(targets.get(Math.floorMod(focusIndex + advance, targets.size())));
            return true; }
        if (!displayed.isEmpty() && (key == KEY_UP || key == KEY_DOWN)) {
            // Up and Down step one item in list order, not one row; with nothing selected they
            // pick the first visible item.
            int start = selected == null ? offset * COLUMNS : displayed.indexOf(selected);
            int next = selected == null ? start : start + (key == KEY_UP ? -1 : 1);
            next = Math.max(0, Math.min(displayed.size() - 1, next));
            selected = displayed.get(next);
            // Scrolls as little as needed to keep the row in view: index 130 is row 7, so with
            // offset 0 the offset becomes max(2, min(7, 0)) = 2.
            int row = next / COLUMNS; offset = Math.max(row - ROWS + 1, Math.min(row, offset));
            selectButton.field_22763 = true; focus(selectButton); return true; }
        return TaczNpcFireScreenInput.keyPressed(this, key, scan, modifiers);
    }
    private void focus(class_364 widget) { TaczNpcFireScreenInput.focus(this, widget); }
    /**
     * Maps the thumb top onto 0 to 1 of the track travel, then to rows. Example: 200 guns give
     * maxOffset 6 and a 90-pixel thumb; a thumb top 45 pixels down gives fraction 0.5 and offset
     * 3.
     */
    private void dragTo(double y) { double fraction = (y - gridY - grabOffset) / Math.max(1, GRID_HEIGHT - thumbHeight()); offset = (int) Math.round(Math.max(0.0, Math.min(1.0, fraction)) * maxOffset()); }
    private int scrollbarX() { return gridX + GRID_WIDTH + 4; }
    /**
     * Callers invoke this only while maxOffset is positive, so the division has a non-zero
     * divisor.
     */
    private int thumbTop() { return gridY + (int) Math.round((GRID_HEIGHT - thumbHeight()) * ((double) offset / maxOffset())); }
    /**
     * The thumb is sized by visible rows over total rows, with a floor of 9 pixels.
     */
    private int thumbHeight() { return Math.max(9, GRID_HEIGHT * ROWS / (ROWS + maxOffset())); }
    /**
     * Total rows rounded up, minus the 6 visible rows: 109 guns need 7 rows, so maxOffset is 1.
     */
    private int maxOffset() { return Math.max(0, (displayed.size() + COLUMNS - 1) / COLUMNS - ROWS); }
    /**
     * Returns -1 outside the grid, inside a gap between frames, or past the last displayed item.
     */
    private int indexAt(double x, double y) {
        double dx = x - gridX, dy = y - gridY;
        if (dx < 0 || dy < 0 || dx >= GRID_WIDTH || dy >= GRID_HEIGHT
                || dx % CELL >= FRAME || dy % CELL >= FRAME) return -1;
        int index = (offset + (int) dy / CELL) * COLUMNS + (int) dx / CELL;
        return index < displayed.size() ? index : -1;
    }
    private void commit() {
        if (selected == null) return;
        // Passes a one-item copy, so the listed stack itself is never handed out.
        commit(selected.stack().method_46651(1));
    }
    private void commit(class_1799 stack) { apply.accept(stack); method_25419(); }
    @Override public void method_25419() { close.run(); }
    @Override public boolean method_25421() { return false; }
    private static String tr(String key) {
        return class_1074.method_4662(key);
    }
    private static String normalize(String value) { return value.toLowerCase(Locale.ROOT); }
    private static String compact(String value) {
        return NAME_SEPARATORS.matcher(value).replaceAll("");
    }
    /**
     * The name is read from the stack's display name on each call, and both sorting and search use
     * it.
     */
    private record Gun(class_1799 stack, String id, String adapter) { String name() { return stack.method_7964().getString(); } }
}
