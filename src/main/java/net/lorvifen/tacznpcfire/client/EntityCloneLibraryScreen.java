/*
 * Shows a searchable, kind-filtered list of entity clone summaries and lets the user spawn the
 * selected one or, after a confirmation dialog, delete it through TaczNpcFireNetwork.
 * receiveLibrary replaces the entry list. receiveOperation ends the busy state after a spawn or
 * delete reply and asks for a fresh library when the reply reports success. The selection is held
 * as a template id, not a row index, so each change to entries, search text or kind filter
 * re-checks it against filtered(). filtered() rebuilds the row labels on every call. Mouse
 * coordinates are divided by the frame scale before hit tests, and while pendingDeleteId is
 * non-blank the dialog consumes clicks, drags, wheel and typed characters.
 */
package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.lorvifen.tacznpcfire.EntityCloneKind;
import net.lorvifen.tacznpcfire.EntityCloneSummary;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1074;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

final class EntityCloneLibraryScreen extends class_437 {
    private final List<EntityCloneSummary> entries = new ArrayList<>();
    /**
     * The network calls are held as functional fields, and confirmDelete and receiveOperation go
     * through them rather than calling TaczNpcFireNetwork directly.
     */
    private final Consumer<String> deleteRequest = TaczNpcFireNetwork::deleteEntityClone;
    private final Runnable refreshRequest = TaczNpcFireNetwork::requestEntityCloneLibrary;
    /**
     * Shown in the status line whenever status is blank.
     */
    private String displayRoot;
    private String search = "";
    private String selectedId = "";
    /**
     * A non-blank value means the delete confirmation dialog is open for that template id.
     */
    private String pendingDeleteId = "";
    private String status = "";
    /**
     * First visible row, clamped against the filtered row count each frame.
     */
    private int scroll;
    /**
     * Set when a spawn or delete request is sent and cleared only by receiveOperation, so spawn
     * and delete stay disabled until a reply arrives.
     */
    private boolean busy;
    private boolean dragging;
    /**
     * Distance in editor units from the scrollbar thumb top to the point where it was grabbed.
     */
    private int dragOffset;
    private KindFilter kindFilter = KindFilter.ALL;
    private class_342 searchBox;
    private TaczNpcFireLoadFlyout.Layout layout;

    EntityCloneLibraryScreen(List<EntityCloneSummary> entries, String root) {
        super(TaczNpcFireText.literal(tr("screen.tacznpcfire.entity_clone.title")));
        receiveLibrary(entries, root);
    }

    @Override
    protected void method_25426() {
        // When method_25426 runs again, the text typed into the old box is saved to search before
        // a new box replaces it, so the query survives a rebuild.
        if (searchBox != null) {
            search = getBoxValue(searchBox);
        }
        method_37067();
        TaczNpcFireEditorFrameLayout.Frame frame = frame();
        // The layout is computed from the unscaled editor size, so every hit test below works in
        // editor coordinates from toEditor.
        layout = TaczNpcFireLoadFlyout.layout(frame.editorWidth(), frame.editorHeight());
        searchBox = new DwEditorTextField(
                field_22793,
                layout.searchX(),
                layout.searchY(),
                layout.searchWidth(),
                layout.searchHeight(),
                TaczNpcFireText.literal(tr("screen.tacznpcfire.entity_clone.search"))
        );
        setBoxMaxLength(searchBox, 96);
        setBoxBordered(searchBox, false);
        setBoxValue(searchBox, search);
        // Each edit resets the scroll to the top and drops a selection that the new query hides,
        // so spawn and delete never act on a row the user cannot see.
        setBoxResponder(searchBox, value -> {
            search = value;
            scroll = 0;
            if (filtered().stream().noneMatch(entry -> entry.summary().templateId().equals(selectedId))) {
                selectedId = "";
            }
        });
        method_37063(searchBox);
        setBoxFocused(searchBox, true);
        TaczNpcFireScreenInput.focus(this, searchBox);
    }

    /**
     * Called from the constructor before any layout exists, which is why the scroll clamp is
     * skipped while layout is null; renderLibrary clamps it later.
     */
    void receiveLibrary(List<EntityCloneSummary> incoming, String root) {
        entries.clear();
        if (incoming != null) {
            entries.addAll(incoming);
        }
        // A null list gives an empty library and a null root gives an empty string.
        displayRoot = root == null ? "" : root;
        if (entries.stream().noneMatch(entry -> entry.templateId().equals(selectedId))) {
            selectedId = "";
        }
        // An open delete dialog is closed if its target is no longer in the library.
        if (confirmingDelete() && entries.stream().noneMatch(entry -> entry.templateId().equals(pendingDeleteId))) {
            pendingDeleteId = "";
        }
        if (layout != null) {
            scroll = TaczNpcFireLoadFlyout.clampScroll(scroll, filtered().size(), layout);
        }
    }

    void receiveOperation(int action, boolean success, String key, String argument) {
        // Busy is cleared on failure as well as on success, so the buttons re-enable either way.
        busy = false;
        // Action 2 is a delete
        if (success && action == 2) {
            // The deleted row is removed locally at once instead of waiting for the refreshed
            // library.
            entries.removeIf(entry -> entry.templateId().equals(argument));
            if (selectedId.equals(argument)) {
                selectedId = "";
            }
        }
        // A blank or null argument uses the plain translation; otherwise the argument is passed
        // into it as a format value.
        status = argument == null || argument.isBlank() ? tr(key) : tr(key, argument);
        if (success) {
            // Only a successful operation triggers a refresh, and a failure leaves the current
            // list in place.
            refreshRequest.run();
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    private void renderScaled(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        TaczNpcFireEditorFrameLayout.Frame frame = frame();
        double scale = frame.scale();
        // Converts screen pixels to editor units; at scale 2.0 a mouse at (300, 150) becomes (150,
        // 75).
        int editorMouseX = (int) Math.round(mouseX / scale);
        int editorMouseY = (int) Math.round(mouseY / scale);
        method_25420(graphics, mouseX, mouseY, partialTick);
        // A scale within 0.01 of 1 draws directly and skips the pose push and pop.
        if (Math.abs(scale - 1.0D) < 0.01D) {
            renderLibrary(graphics, editorMouseX, editorMouseY, partialTick);
            return;
        }
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22905((float) scale, (float) scale, 1.0F);
        renderLibrary(graphics, editorMouseX, editorMouseY, partialTick);
        graphics.method_51448().method_22909();
    }

    private void renderLibrary(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (layout == null) {
            return;
        }
        List<EntryView> filtered = filtered();
        // Re-clamped every frame because the filter or the entries may have shrunk since the last
        // scroll.
        scroll = TaczNpcFireLoadFlyout.clampScroll(scroll, filtered.size(), layout);
        List<String> labels = filtered.stream().map(EntryView::label).toList();
        // Empty when the selected id is filtered out, so no row is highlighted.
        String selectedLabel = filtered.stream()
                .filter(entry -> entry.summary().templateId().equals(selectedId))
                .map(EntryView::label)
                .findFirst()
                .orElse("");
        TaczNpcFireScreenRender.renderWidgets(this, graphics, mouseX, mouseY, partialTick);
        TaczNpcFireLoadFlyout.render(
                graphics,
                field_22793,
                layout,
                tr("screen.tacznpcfire.entity_clone.title"),
                TaczNpcFireUiTheme.trim(field_22793, status.isBlank() ? displayRoot : status, Math.max(1, layout.width() - 200)),
                tr("screen.tacznpcfire.entity_clone.search"),
                searchBox,
                labels,
                selectedLabel,
                scroll,
                tr("screen.tacznpcfire.entity_clone.empty"),
                tr("screen.tacznpcfire.entity_clone.close"),
                tr("screen.tacznpcfire.entity_clone.spawn"),
                !busy && !selectedId.isBlank(),
                mouseX,
                mouseY,
                partialTick
        );
        graphics.method_51448().method_22903();
        // Lifts the kind filters, the delete button and the dialog to depth 1210 so they draw over
        // the flyout.
        graphics.method_51448().method_46416(0.0F, 0.0F, 1210.0F);
        renderKindFilters(graphics, mouseX, mouseY);
        TaczNpcFireUiTheme.drawFlatButton(
                graphics,
                field_22793,
                layout.x() + 12,
                layout.actionY(),
                90,
                layout.actionHeight(),
                tr("screen.tacznpcfire.entity_clone.delete"),
                deleteContains(mouseX, mouseY),
                !busy && selectedPresent()
        );
        if (confirmingDelete()) {
            renderDeleteConfirmation(graphics, mouseX, mouseY);
        }
        graphics.method_51448().method_22909();
    }

    /**
     * Three buttons of width 54 with a gap of 3 give a total width of 3*54 + 2*3 = 168,
     * right-aligned 12 in from the panel edge; kindFilterAt must use the same geometry.
     */
    private void renderKindFilters(class_332 graphics, int mouseX, int mouseY) {
        int width = 54;
        int gap = 3;
        int y = layout.y() + 27;
        int totalWidth = KindFilter.values().length * width + (KindFilter.values().length - 1) * gap;
        int startX = layout.x() + layout.width() - 12 - totalWidth;
        for (int index = 0; index < KindFilter.values().length; index++) {
            KindFilter value = KindFilter.values()[index];
            int x = startX + index * (width + gap);
            boolean hovered = contains(x, y, width, 18, mouseX, mouseY);
            TaczNpcFireUiTheme.drawFlatButton(graphics, field_22793, x, y, width, 18, tr(value.labelKey), hovered, true);
            if (value == kindFilter) {
                // Outlines the active filter.
                graphics.method_49601(x, y, width, 18, 0xFF9DC5FF);
            }
        }
    }

    private List<EntryView> filtered() {
        // Before the box exists, the saved search string is used instead.
        String query = searchBox == null ? search : getBoxValue(searchBox);
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<EntryView> views = new ArrayList<>();
        for (EntityCloneSummary entry : entries) {
            if (!kindFilter.accepts(entry.kind())) {
                continue;
            }
            String kindLabel = tr("screen.tacznpcfire.entity_clone.kind." + entry.kind().id());
            // Label format is "[kind] name  entityType", and the search matches it or the template
            // id as a case-insensitive substring.
            String label = "[" + kindLabel + "] " + entry.name() + "  " + entry.entityType();
            if (needle.isEmpty()
                    || label.toLowerCase(Locale.ROOT).contains(needle)
                    || entry.templateId().toLowerCase(Locale.ROOT).contains(needle)) {
                views.add(new EntryView(entry, label));
            }
        }
        // Returns an unmodifiable copy that is rebuilt on every call.
        return List.copyOf(views);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        return handleMouseClicked(toEditor(mouseX), toEditor(mouseY), button);
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // Non-left buttons, and any click before a layout exists, are consumed without action.
        if (button != 0 || layout == null) {
            return true;
        }
        // While the dialog is open, a click anywhere other than its two buttons does nothing.
        if (confirmingDelete()) {
            DeleteDialog dialog = deleteDialog();
            if (dialog.cancelContains(mouseX, mouseY)) {
                cancelDelete();
            } else if (dialog.confirmContains(mouseX, mouseY)) {
                confirmDelete();
            }
            return true;
        }
        // The delete button is tested before the panel bounds check, so it is reached even if it
        // lies outside the panel.
        if (deleteContains(mouseX, mouseY)) {
            askDelete();
            return true;
        }
        if (!layout.panelContains(mouseX, mouseY)) {
            return true;
        }
        if (layout.searchContains(mouseX, mouseY)) {
            searchBox.method_25402(mouseX, mouseY, button);
            setBoxFocused(searchBox, true);
            TaczNpcFireScreenInput.focus(this, searchBox);
            return true;
        }
        KindFilter clickedFilter = kindFilterAt(mouseX, mouseY);
        if (clickedFilter != null) {
            kindFilter = clickedFilter;
            scroll = 0;
            // Changing the kind filter resets the scroll and drops a selection the new filter
            // hides, in the same way as the search responder.
            if (filtered().stream().noneMatch(entry -> entry.summary().templateId().equals(selectedId))) {
                selectedId = "";
            }
            return true;
        }
        if (layout.cancelContains(mouseX, mouseY)) {
            method_25419();
            return true;
        }
        if (layout.actionContains(mouseX, mouseY)) {
            spawnSelected();
            return true;
        }
        List<EntryView> filtered = filtered();
        if (layout.scrollbarHitContains(mouseX, mouseY)) {
            // Grabbing the thumb starts a drag. A click elsewhere on the track passes mouseY minus
            // half the thumb height as the thumb top, which centres the thumb on the cursor.
            TaczNpcFireLoadFlyout.Scrollbar bar = TaczNpcFireLoadFlyout.scrollbar(layout, filtered.size(), scroll);
            if (bar.visible()) {
                if (bar.thumbContains(mouseX, mouseY)) {
                    dragging = true;
                    dragOffset = (int) mouseY - bar.thumbY();
                } else {
                    scroll = TaczNpcFireLoadFlyout.scrollFromThumbTop(
                            layout,
                            filtered.size(),
                            mouseY - bar.thumbHeight() / 2.0,
                            bar.thumbHeight()
                    );
                }
            }
            return true;
        }
        // A negative index means no row was hit, and the current selection is kept.
        int index = TaczNpcFireLoadFlyout.profileIndexAt(layout, mouseX, mouseY, scroll, filtered.size());
        if (index >= 0) {
            selectedId = filtered.get(index).summary().templateId();
        }
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Any button release ends a scrollbar drag.
        dragging = false;
        return true;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (confirmingDelete()) {
            return true;
        }
        if (dragging && button == 0 && layout != null) {
            List<EntryView> filtered = filtered();
            TaczNpcFireLoadFlyout.Scrollbar bar = TaczNpcFireLoadFlyout.scrollbar(layout, filtered.size(), scroll);
            // Subtracting dragOffset keeps the grabbed point of the thumb under the cursor as it
            // moves.
            scroll = TaczNpcFireLoadFlyout.scrollFromThumbTop(
                    layout,
                    filtered.size(),
                    toEditor(mouseY) - dragOffset,
                    bar.thumbHeight()
            );
        }
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (confirmingDelete()) {
            return true;
        }
        double delta = scrollY;
        // The wheel scrolls only while the cursor is over the list area.
        if (layout != null && layout.listContains(toEditor(mouseX), toEditor(mouseY))) {
            List<EntryView> filtered = filtered();
            scroll = TaczNpcFireLoadFlyout.scroll(scroll, filtered.size(), layout, delta);
        }
        return true;
    }

    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        if (confirmingDelete()) {
            return true;
        }
        return TaczNpcFireScreenInput.charTyped(searchBox, codePoint, modifiers);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // The save shortcut is checked before the dialog state, so it still works while confirming
        // a delete.
        if (DwEditorSaveShortcut.handle(this, keyCode, scanCode, modifiers)) {
            return true;
        }
        if (confirmingDelete()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                cancelDelete();
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        // Enter and keypad Enter both spawn the selected clone.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            spawnSelected();
            return true;
        }
        // Remaining keys go to the search box.
        return TaczNpcFireScreenInput.keyPressed(searchBox, keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(null);
    }

    @Override
    public List<? extends class_364> method_25396() {
        return super.method_25396();
    }

    private void spawnSelected() {
        // Does nothing while a request is outstanding, while the dialog is open, or when the
        // selected id is hidden by the filter.
        if (busy || confirmingDelete() || !selectedPresent()) {
            return;
        }
        busy = true;
        status = tr("screen.tacznpcfire.entity_clone.spawning");
        TaczNpcFireNetwork.spawnEntityClone(selectedId);
    }

    private boolean selectedPresent() {
        // The id must be in the current filtered rows as well as non-blank, so a selection hidden
        // by search or kind filter counts as absent.
        return selectedId != null
                && !selectedId.isBlank()
                && filtered().stream().anyMatch(entry -> entry.summary().templateId().equals(selectedId));
    }

    private boolean confirmingDelete() {
        return pendingDeleteId != null && !pendingDeleteId.isBlank();
    }

    private boolean deleteContains(double mouseX, double mouseY) {
        return layout != null && contains(layout.x() + 12, layout.actionY(), 90, layout.actionHeight(), mouseX, mouseY);
    }

    private void askDelete() {
        // Opening the dialog stops any drag and unfocuses the search box so that typing cannot
        // edit the query behind the dialog.
        if (busy || confirmingDelete() || !selectedPresent()) {
            return;
        }
        pendingDeleteId = selectedId;
        dragging = false;
        setBoxFocused(searchBox, false);
    }

    private void cancelDelete() {
        pendingDeleteId = "";
        setBoxFocused(searchBox, true);
        TaczNpcFireScreenInput.focus(this, searchBox);
    }

    private void confirmDelete() {
        if (busy || !confirmingDelete()) {
            return;
        }
        // The target is copied and the pending id cleared before sending, so the dialog closes at
        // once and a second confirm is ignored.
        String target = pendingDeleteId;
        pendingDeleteId = "";
        busy = true;
        status = tr("screen.tacznpcfire.entity_clone.deleting");
        deleteRequest.accept(target);
    }

    private DeleteDialog deleteDialog() {
        // The dialog is inset 40 from each side and is 170 tall, centred vertically; with a panel
        // height of 300 its top sits 65 below the panel top.
        int width = layout.width() - 80;
        int height = 170;
        return new DeleteDialog(layout.x() + 40, layout.y() + (layout.height() - height) / 2, width, height);
    }

    private void renderDeleteConfirmation(class_332 graphics, int mouseX, int mouseY) {
        DeleteDialog dialog = deleteDialog();
        graphics.method_51452();
        graphics.method_51448().method_22903();
        // Depth 1200 is applied inside the 1210 push from renderLibrary, placing the dialog above
        // the filter and delete buttons.
        graphics.method_51448().method_46416(0.0F, 0.0F, 1200.0F);
        graphics.method_25294(dialog.x(), dialog.y(), dialog.x() + dialog.width(), dialog.y() + dialog.height(), 0xFF343B43);
        TaczNpcFireUiTheme.drawFrame(graphics, dialog.x(), dialog.y(), dialog.width(), dialog.height());
        graphics.method_51452();
        TaczNpcFireUiTheme.drawWrappedText(
                graphics,
                field_22793,
                tr("screen.tacznpcfire.entity_clone.delete_title"),
                dialog.x() + 14,
                dialog.y() + 14,
                dialog.width() - 28,
                0xFFE8EEF8,
                1
        );
        // The pending template id is shown in green, wrapped to at most 2 lines.
        TaczNpcFireUiTheme.drawWrappedText(
                graphics,
                field_22793,
                pendingDeleteId,
                dialog.x() + 14,
                dialog.y() + 36,
                dialog.width() - 28,
                0xFFA7FF70,
                2
        );
        TaczNpcFireUiTheme.drawWrappedText(
                graphics,
                field_22793,
                tr("screen.tacznpcfire.entity_clone.delete_help"),
                dialog.x() + 14,
                dialog.y() + 64,
                dialog.width() - 28,
                0xFFE8EEF8,
                5
        );
        // Button positions must match DeleteDialog.cancelContains and confirmContains, or clicks
        // land on the wrong button.
        int buttonY = dialog.y() + dialog.height() - 32;
        TaczNpcFireUiTheme.drawFlatButton(
                graphics,
                field_22793,
                dialog.x() + dialog.width() - 210,
                buttonY,
                98,
                20,
                tr("screen.tacznpcfire.entity_clone.delete_cancel"),
                dialog.cancelContains(mouseX, mouseY),
                true
        );
        TaczNpcFireUiTheme.drawFlatButton(
                graphics,
                field_22793,
                dialog.x() + dialog.width() - 106,
                buttonY,
                92,
                20,
                tr("screen.tacznpcfire.entity_clone.delete_confirm"),
                dialog.confirmContains(mouseX, mouseY),
                true
        );
        graphics.method_51452();
        graphics.method_51448().method_22909();
    }

    private record DeleteDialog(int x, int y, int width, int height) {
        boolean cancelContains(double mouseX, double mouseY) {
            // Cancel sits 210 in from the right edge and confirm sits 106 in, both 32 up from the
            // bottom, matching renderDeleteConfirmation.
            return EntityCloneLibraryScreen.contains(x + width - 210, y + height - 32, 98, 20, mouseX, mouseY);
        }

        boolean confirmContains(double mouseX, double mouseY) {
            return EntityCloneLibraryScreen.contains(x + width - 106, y + height - 32, 92, 20, mouseX, mouseY);
        }
    }

    private TaczNpcFireEditorFrameLayout.Frame frame() {
        return TaczNpcFireEditorFrameLayout.resolve(field_22789, field_22790);
    }

    private double toEditor(double value) {
        // Divides by the current frame scale, so it follows resizes without any cached value.
        return value / frame().scale();
    }

    private static void setBoxMaxLength(class_342 box, int value) {
        invokeBox(box, "m_94199_", "setMaxLength", new Class<?>[] {int.class}, value);
    }

    private static void setBoxBordered(class_342 box, boolean value) {
        invokeBox(box, "m_94182_", "setBordered", new Class<?>[] {boolean.class}, value);
    }

    private static void setBoxValue(class_342 box, String value) {
        invokeBox(box, "m_94144_", "setValue", new Class<?>[] {String.class}, value);
    }

    private static String getBoxValue(class_342 box) {
        Object result = invokeBox(box, "m_94155_", "getValue", new Class<?>[0]);
        // A null result from the reflected call is treated as an empty query.
        return result == null ? "" : result.toString();
    }

    private static void setBoxResponder(class_342 box, Consumer<String> responder) {
        invokeBox(box, "m_94151_", "setResponder", new Class<?>[] {Consumer.class}, responder);
    }

    private static void setBoxFocused(class_342 box, boolean focused) {
        // Tolerates a null box, unlike the other box helpers.
        if (box != null) {
            invokeBox(box, "m_93692_", "setFocused", new Class<?>[] {boolean.class}, focused);
        }
    }

    // Tries the runtime name first, then the mapped name
    private static Object invokeBox(
            class_342 box,
            String runtimeName,
            String mappedName,
            Class<?>[] parameterTypes,
            Object... args
    ) {
        // Only a NoSuchMethodException on the first name falls through to the second name. Any
        // other reflection failure, including one raised inside the invoked method, becomes an
        // IllegalStateException naming the second name.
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
     * Mirrors the geometry of renderKindFilters and returns null when the point is on none of the
     * filter buttons.
     */
    private KindFilter kindFilterAt(double mouseX, double mouseY) {
        int width = 54;
        int gap = 3;
        int y = layout.y() + 27;
        int totalWidth = KindFilter.values().length * width + (KindFilter.values().length - 1) * gap;
        int startX = layout.x() + layout.width() - 12 - totalWidth;
        for (int index = 0; index < KindFilter.values().length; index++) {
            int x = startX + index * (width + gap);
            if (contains(x, y, width, 18, mouseX, mouseY)) {
                return KindFilter.values()[index];
            }
        }
        return null;
    }

    private static boolean contains(int x, int y, int width, int height, double mouseX, double mouseY) {
        // Half-open bounds: the right and bottom edges are outside, so adjacent buttons never both
        // match.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    // Falls back to the raw key when translation lookup fails
    private static String tr(String key, Object... args) {
        // The method is looked up on every call, trying "m_118938_" and then "get".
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

    private enum KindFilter {
        /**
         * ALL carries a null kind, which accepts every clone kind.
         */
        ALL(null, "screen.tacznpcfire.entity_clone.filter.all"),
        NPC(EntityCloneKind.NPC, "screen.tacznpcfire.entity_clone.kind.npc"),
        VEHICLE(EntityCloneKind.VEHICLE, "screen.tacznpcfire.entity_clone.kind.vehicle");

        private final EntityCloneKind kind;
        private final String labelKey;

        KindFilter(EntityCloneKind kind, String labelKey) {
            this.kind = kind;
            this.labelKey = labelKey;
        }

        boolean accepts(EntityCloneKind candidate) {
            return kind == null || kind == candidate;
        }
    }

    /**
     * Pairs a summary with its display label so that row clicks and label matching refer to the
     * same filtered entry.
     */
    private record EntryView(EntityCloneSummary summary, String label) {
    }
}
