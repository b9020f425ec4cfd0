/*
 * Draws and edits a settings screen over a draft policy snapshot. It covers a scrolling checkbox
 * list of target entity ids, include/exclude tag summaries with a tag-editing flyout,
 * import/export flyouts for target-entity profiles, and a save-as flyout for NPC clones. Render
 * methods read layout coordinates cached in fields (list origins, flyout bounds, button x
 * positions), so those fields must be filled before drawing. Each frame they clamp their scroll
 * offsets before drawing. Toggle methods rewrite the draft's selection lists in choice order.
 * Sound-preview helpers play a sound with a fallback path and stop previews through reflective
 * lookups that swallow linkage and runtime failures.
 */
package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.lorvifen.tacznpcfire.EntityCloneStorage;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_342;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * Edited in place: the toggle methods replace its selection list fields rather than mutating
     * the lists they held.
     */
    private final TaczNpcFirePolicySnapshot draft;

    /**
     * Filled once by the field initializer when the screen is built; its size is the total shown
     * in the target count status line.
     */
    private final List<TargetEntityEntry> targetEntityEntries = loadTargetEntityEntries();

    /**
     * NONE hides the profile flyout; EXPORT draws the save-as layout and any other mode draws the
     * load layout.
     */
    private enum TargetJsonFlyoutMode {
        NONE,
        IMPORT,
        EXPORT
    }

    /**
     * Chooses which tag list the flyout edits and which title key it shows; NONE skips flyout
     * rendering entirely.
     */
    private enum TargetTagFlyoutMode {
        NONE,
        INCLUDE,
        EXCLUDE
    }

    /**
     * A null type filter becomes MISC, so typeFilter is never null after construction.
     */
    private static final class TargetEntityEntry {
        final String id;
        final TargetEntityTypeFilter typeFilter;

        TargetEntityEntry(String id, TargetEntityTypeFilter typeFilter) {
            this.id = id;
            this.typeFilter = typeFilter == null ? TargetEntityTypeFilter.MISC : typeFilter;
        }
    }

    /**
     * Null value and name become empty strings, and a null or blank label falls back to the value,
     * so ("a", null, " ") gets the label "a".
     */
    private static final class FactionChoice {
        final String value;
        final String name;
        final String label;

        FactionChoice(String value, String name, String label) {
            this.value = value == null ? "" : value;
            this.name = name == null ? "" : name;
            this.label = label == null || label.isBlank() ? this.value : label;
        }

        /**
         * Comparison is trimmed and case-insensitive against value, name and label; a null or
         * blank selection never matches, even a choice whose value is itself empty.
         */
        boolean matches(String selected) {
            String clean = selected == null ? "" : selected.trim();
            return !clean.isEmpty()
                    && (this.value.equalsIgnoreCase(clean) || this.name.equalsIgnoreCase(clean) || this.label.equalsIgnoreCase(clean));
        }
    }

    /**
     * Positions recorded during layout and read back by renderTargetTagSummaryRows; include picks
     * both the label key and which tag count is shown.
     */
    private static final class TargetTagSummaryRow {
        final int x;
        final int y;
        final int labelWidth;
        final boolean include;

        TargetTagSummaryRow(int x, int y, int labelWidth, boolean include) {
            this.x = x;
            this.y = y;
            this.labelWidth = labelWidth;
            this.include = include;
        }
    }


    /**
     * Sound instances remembered so stopTrackedSoundPreviews can stop each one and then empty the
     * list.
     */
    private final List<class_1113> activeSoundPreviews = new ArrayList<>();

    /**
     * A blank id makes stopSoundByLastId return without doing anything.
     */
    private String lastPreviewSoundId = "";
    private class_342 targetSearchBox;

    /**
     * Cleared and refilled with the include/exclude summary positions; an empty list draws
     * nothing.
     */
    private final List<TargetTagSummaryRow> targetTagSummaryRows = new ArrayList<>();
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private class_342 targetTagEntryBox;
    /**
     * Flyout bounds, list origin and button x positions; they are only read while
     * targetTagFlyoutMode is not NONE, and a width of zero or less suppresses drawing.
     */
    private int targetTagFlyoutX;
    private int targetTagFlyoutY;
    private int targetTagFlyoutWidth;
    private int targetTagFlyoutHeight;
    private int targetTagListX;
    private int targetTagListY;
    private int targetTagListWidth;
    /**
     * Index of the first visible tag row, clamped each frame to [0, tags - 12].
     */
    private int targetTagScroll;
    private int targetTagAddX;
    private int targetTagClearX;
    private int targetTagCloseX;
    private int targetTagActionY;
    private int targetTagButtonWidth;

    /**
     * Copied from targetSearchBox at the start of every entity-list render, so the filter follows
     * the box as the user types.
     */
    private String targetEntitySearch = "";
    /**
     * Index of the first visible entity row, clamped each frame to [0, filtered - 6].
     */
    private int targetEntityScroll;
    private int targetEntityListX;
    private int targetEntityListY;
    private int targetEntityListWidth;
    /**
     * Passed to the scrollbar drawer so the thumb can be drawn in its dragging state.
     */
    private boolean targetEntityScrollDragging;

    private TargetJsonFlyoutMode targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
    private class_342 targetJsonProfileBox;
    private TaczNpcFireLoadFlyout.Layout targetJsonLoadLayout;

    /**
     * Fallback profile name when no profile box exists; it is also the highlighted entry in the
     * import list.
     */
    private String targetJsonProfileName = "target_entities";
    private int targetJsonFlyoutWidth;
    private int targetJsonProfileScroll;

    /**
     * Shown only inside the profile path label of both JSON flyouts.
     */
    private String targetJsonServerDisplayRoot = "config/lorvifen_warfare/target_entities";

    private TaczNpcFireSaveAsFlyout.Layout targetJsonSaveAsLayout;

    /**
     * The NPC save-as flyout renders only while this is true and npcCloneSaveAsLayout is set.
     */
    private boolean npcCloneSaveAsOpen;
    private class_342 npcCloneSaveNameBox;

    private TaczNpcFireSaveAsFlyout.Layout npcCloneSaveAsLayout;
    private String npcCloneSaveName = "";

    /**
     * Existing clone names listed in the save-as flyout; its size bounds npcCloneSaveScroll.
     */
    private final List<String> npcCloneNames = new ArrayList<>();
    private String npcCloneLibraryRoot = "config/lorvifen_warfare/entity_clones/npc";
    private int npcCloneSaveScroll;

    /**
     * Returns true once either play attempt completes without throwing. It first calls method_5783
     * on field_1724; on a LinkageError or RuntimeException it retries through
     * field_1687.method_8486 at field_1724's coordinates with category field_15250. It returns
     * false when minecraft, the event or field_1724 is null, when field_1687 is null at fallback
     * time, or when both calls fail.
     */
    private boolean invokeLocalSound(class_310 minecraft, class_3414 event, float volume, float pitch) {
        if (minecraft == null || event == null || minecraft.field_1724 == null) {
            return false;
        }
        try {
            minecraft.field_1724.method_5783(event, volume, pitch);
            return true;
        } catch (LinkageError | RuntimeException ex) {
            try {
                if (minecraft.field_1687 == null) {
                    return false;
                }
                minecraft.field_1687.method_8486(
                        minecraft.field_1724.method_23317(),
                        minecraft.field_1724.method_23318(),
                        minecraft.field_1724.method_23321(),
                        event,
                        class_3419.field_15250,
                        volume,
                        pitch,
                        false
                );
                return true;
            } catch (LinkageError | RuntimeException ex2) {
                return false;
            }
        }
    }

    /**
     * Stops tracked instances first, then whatever still plays under the last preview id; every
     * failure is swallowed so stopping a preview never throws out of the screen.
     */
    private void stopSoundPreview() {
        try {
            class_310 minecraft = class_310.method_1551();
            if (minecraft == null) {
                return;
            }
            class_1144 soundManager = minecraft.method_1483();
            if (soundManager == null) {
                return;
            }
            stopTrackedSoundPreviews(soundManager);
            stopSoundByLastId(soundManager);
        } catch (LinkageError | RuntimeException ignored) {
        }
    }

    private void stopTrackedSoundPreviews(class_1144 soundManager) {
        if (soundManager == null || activeSoundPreviews.isEmpty()) {
            return;
        }
        // Iterates over a snapshot copy and then clears the tracked list whether or not each
        // individual stop succeeded.
        for (class_1113 instance : new ArrayList<>(activeSoundPreviews)) {
            stopSoundManagerInstance(soundManager, instance);
        }
        activeSoundPreviews.clear();
    }

    /**
     * Tries the method found by findMethodInHierarchy under the two given names with a class_1113
     * parameter. If that throws, it scans the public methods instead. Returns true as soon as one
     * invocation completes.
     */
    private boolean stopSoundManagerInstance(class_1144 soundManager, class_1113 instance) {
        if (soundManager == null || instance == null) {
            return false;
        }
        try {
            Method method = findMethodInHierarchy(
                    soundManager.getClass(),
                    "m_120401_",
                    "stop",
                    class_1113.class
            );
            method.setAccessible(true);
            method.invoke(soundManager, instance);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
            // Fall back to any single-argument void method taking a sound instance, except play
            for (Method method : soundManager.getClass().getMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                // A candidate needs exactly one parameter whose type is class_1113 or a subtype,
                // and a void return. The two play-like names are excluded so the scan cannot
                // restart the sound. Invocation errors are caught and the scan moves to the next
                // method; the first success wins.
                if (parameters.length != 1
                        || !class_1113.class.isAssignableFrom(parameters[0])
                        || method.getReturnType() != Void.TYPE
                        || "m_120367_".equals(WarfareReflection.name(method))
                        || "play".equals(WarfareReflection.name(method))) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    method.invoke(soundManager, instance);
                    return true;
                } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Parses the stored id and invokes a two-argument method found by the given names, passing
     * category field_15250, the same category the fallback playback path uses. Any exception from
     * parsing, lookup or invocation is swallowed.
     */
    private void stopSoundByLastId(class_1144 soundManager) {
        if (soundManager == null || lastPreviewSoundId.isBlank()) {
            return;
        }
        try {
            class_2960 id = class_2960.method_60654(lastPreviewSoundId);
            Method method = findMethodInHierarchy(
                    soundManager.getClass(),
                    "m_120402_",
                    "stop",
                    class_2960.class,
                    class_3419.class
            );
            method.setAccessible(true);
            method.invoke(soundManager, id, class_3419.field_15250);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    private static String jsonEscape(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again; a"b\ becomes a\"b\\, and null becomes an empty string.
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Resolves the input through factionChoiceFor and stores choice.value rather than the raw
     * string, so different spellings that resolve to one choice toggle the same entry. Unknown or
     * blank input leaves the draft unchanged.
     */
    private void toggleAdvancedFaction(String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        FactionChoice choice = factionChoiceFor(value);
        if (choice == null) {
            return;
        }
        // LinkedHashSet removes duplicates from the current list while keeping its order, and a
        // null list counts as empty.
        Set<String> selected = new LinkedHashSet<>(
                draft.advancedTargetFactions == null ? Collections.emptyList() : draft.advancedTargetFactions
        );
        // remove returns false when the value was absent, so this single step both deselects and
        // selects.
        if (!selected.remove(choice.value)) {
            selected.add(choice.value);
        }
        draft.advancedTargetFactions = orderedAdvancedFactionSelection(selected);
        // The single-faction field mirrors the first entry of the rebuilt list, or an empty string
        // when nothing is selected.
        draft.advancedTargetFaction = draft.advancedTargetFactions.isEmpty() ? "" : draft.advancedTargetFactions.get(0);
    }

    /**
     * Only an exact member of the current choices can be toggled. The result is rebuilt in choice
     * order, so with choices [x, y, z] and [z] selected, toggling x gives [x, z], not [z, x].
     */
    private void toggleAdvancedTargetEntity(String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        List<String> choices = advancedTargetEntityChoiceValues();
        if (!choices.contains(value)) {
            return;
        }
        Set<String> selected = new LinkedHashSet<>(
                draft.advancedTargetEntityIds == null ? Collections.emptyList() : draft.advancedTargetEntityIds
        );
        if (!selected.remove(value)) {
            selected.add(value);
        }
        draft.advancedTargetEntityIds = orderedAdvancedSelection(selected, choices);
    }

    /**
     * Same toggle-and-reorder rule as the entity toggle, applied to the draft's tag selection and
     * the tag choice list.
     */
    private void toggleAdvancedTargetTag(String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        List<String> choices = advancedTargetTagChoiceValues();
        if (!choices.contains(value)) {
            return;
        }
        Set<String> selected = new LinkedHashSet<>(
                draft.advancedTargetTags == null ? Collections.emptyList() : draft.advancedTargetTags
        );
        if (!selected.remove(value)) {
            selected.add(value);
        }
        draft.advancedTargetTags = orderedAdvancedSelection(selected, choices);
    }

    /**
     * Walks the choices in order and keeps those present in the set. Selected values missing from
     * the choices are dropped, and a null set or null choices yields an empty list.
     */
    private List<String> orderedAdvancedSelection(Set<String> selected, List<String> choices) {
        List<String> result = new ArrayList<>();
        if (selected == null || choices == null) {
            return result;
        }
        for (String choice : choices) {
            if (selected.contains(choice)) {
                result.add(choice);
            }
        }
        return result;
    }

    /**
     * The divider starts 8 pixels after the label text at y + 6 and is drawn only when that start
     * still lies inside the width.
     */
    private void renderAiSubsectionHeader(class_332 graphics, int x, int y, int width, String labelKey) {
        String label = tr(labelKey);
        graphics.method_51433(this.field_22793, label, x, y, 0xFF9AA4B2, false);
        int lineX = x + this.field_22793.method_1727(label) + 8;
        if (lineX < x + width) {
            TaczNpcFireUiTheme.drawHorizontalDivider(graphics, lineX, y + 6, x + width - lineX, 1, 0x55434B57);
        }
    }

    private void renderSectionPanel(class_332 graphics, int x, int y, int width, int height, String labelKey) {
        renderSectionPanelLiteral(graphics, x, y, width, height, tr(labelKey));
    }

    /**
     * The label sits at y + 6 and the divider line at y + 16, which is drawn only for a positive
     * width and a height above 16.
     */
    private void renderSectionPanelLiteral(class_332 graphics, int x, int y, int width, int height, String label) {
        graphics.method_51433(this.field_22793, label, x, y + 6, 0xFF8DB7FF, false);
        int dividerOffset = 16;
        if (width > 0 && height > dividerOffset) {
            int dividerY = y + dividerOffset;
            graphics.method_25294(x, dividerY, x + width, dividerY + 1, 0xFF5F6B7A);
        }
    }

    private void renderTargetEntitySelector(class_332 graphics, int mouseX, int mouseY) {
        if (targetSearchBox != null) {
            targetEntitySearch = getBoxValue(targetSearchBox);
        }
        List<TargetEntityEntry> filtered = filteredTargetEntityEntries();
        // With 10 filtered entries the scroll is clamped to at most 4, so the last row fills the
        // sixth slot; with 3 or fewer entries it is clamped to 0.
        targetEntityScroll = Math.max(0, Math.min(targetEntityScroll, Math.max(0, filtered.size() - 6)));
        int selected = targetEntityIdSet().size();
        int textY = targetEntityListY - 14;
        // The status shows selected, filtered and total counts; the selected count comes from
        // targetEntityIdSet and may include ids hidden by the current filter.
        String status = tr("screen.tacznpcfire.targets.count", selected, filtered.size(), targetEntityEntries.size());
        graphics.method_51433(this.field_22793, trimToWidth(status, targetEntityListWidth), targetEntityListX, textY, 0xD8DDE8, false);

        int rowWidth = targetEntityRowWidth();
        Set<String> selectedIds = targetEntityIdSet();

        // All six row backgrounds are drawn even past the end of the filtered list, so the list
        // keeps a fixed height. Rows are 18 pixels apart with a 17-pixel hover area and fill,
        // leaving a 1-pixel gap.
        for (int row = 0; row < 6; row++) {
            int index = targetEntityScroll + row;
            int y = targetEntityListY + row * 18;
            boolean hovered = contains(targetEntityListX, y, rowWidth, 17, mouseX, mouseY);
            int fill = hovered ? 0x66323842 : 0x4420242C;
            graphics.method_25294(targetEntityListX, y, targetEntityListX + rowWidth, y + 18 - 1, fill);
            if (index >= filtered.size()) {
                continue;
            }
            TargetEntityEntry entry = filtered.get(index);
            boolean checked = selectedIds.contains(entry.id);
            // The disabled grey overrides the checked green whenever master controls are off.
            int color = !masterControlsEnabled() ? 0x777D88 : checked ? 0xA7FF70 : 0xD8DDE8;
            TaczNpcFireUiTheme.drawCheckbox(graphics, targetEntityListX + 5, y + 3, checked, masterControlsEnabled());
            graphics.method_51433(
                    this.field_22793,
                    trimToWidth(entry.id, rowWidth - 26),
                    targetEntityListX + 22,
                    y + 5,
                    color,
                    false
            );
        }
        renderTargetEntityScrollBar(graphics, filtered.size(), rowWidth);
    }

    /**
     * Draws nothing when six or fewer entries fit; the track and thumb geometry come from the
     * dedicated target-entity helpers.
     */
    private void renderTargetEntityScrollBar(class_332 graphics, int filteredSize, int rowWidth) {
        if (filteredSize <= 6) {
            return;
        }
        int listHeight = targetEntityListHeight();
        int trackX = targetEntityScrollTrackX();
        int trackY = targetEntityListY;
        int trackWidth = targetEntityScrollTrackWidth();
        int thumbHeight = targetEntityScrollThumbHeight(filteredSize);
        int thumbY = targetEntityScrollThumbY(filteredSize);
        TaczNpcFireUiTheme.drawScrollbar(graphics, trackX, trackY, trackWidth, listHeight, thumbY, thumbHeight, targetEntityScrollDragging);
    }

    private void renderScrollbar(class_332 graphics, int trackX, int trackY, int height, int totalRows, int visibleRows, int scroll) {
        if (totalRows <= visibleRows) {
            return;
        }
        int trackWidth = 13;
        // The thumb is proportional to visibleRows/totalRows with a 12-pixel minimum. With height
        // 108, 6 visible rows and 18 total, the thumb is 36 pixels tall; maxScroll is 12, and
        // scroll 6 puts the thumb at trackY + 72 * 6 / 12 = trackY + 36.
        int thumbHeight = Math.max(12, height * visibleRows / Math.max(visibleRows, totalRows));
        // The floor of 1 keeps the division below from dividing by zero.
        int maxScroll = Math.max(1, totalRows - visibleRows);
        int thumbY = trackY + (height - thumbHeight) * Math.max(0, Math.min(scroll, maxScroll)) / maxScroll;
        TaczNpcFireUiTheme.drawScrollbar(graphics, trackX, trackY, trackWidth, height, thumbY, thumbHeight, false);
    }

    private void renderTargetTagSummaryRows(class_332 graphics) {
        if (targetTagSummaryRows.isEmpty()) {
            return;
        }
        // Summary text is greyed out while master controls are disabled.
        int color = masterControlsEnabled() ? 0xD8DDE8 : 0x777D88;
        for (TargetTagSummaryRow row : targetTagSummaryRows) {
            String labelKey = row.include ? "screen.tacznpcfire.targets.include_tags" : "screen.tacznpcfire.targets.exclude_tags";
            // Label text is the translated key, then ": ", then the tag count for that side,
            // trimmed to the row's recorded label width.
            String label = tr(labelKey) + ": " + targetTagCount(row.include);
            graphics.method_51433(this.field_22793, trimToWidth(label, row.labelWidth), row.x, row.y, color, false);
        }
    }

    private void renderTargetTagFlyout(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (targetTagFlyoutMode == TargetTagFlyoutMode.NONE || targetTagFlyoutWidth <= 0) {
            return;
        }
        List<String> tags = activeTargetTags();
        int maxScroll = Math.max(0, tags.size() - 12);
        targetTagScroll = Math.max(0, Math.min(targetTagScroll, maxScroll));

        // Pushes the pose and moves drawing to z 1000 so the flyout covers the widgets beneath it.
        // The matching pop sits at the end of the method, after every draw.
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0, 0.0, 1000.0);
        TaczNpcFireUiTheme.drawPanel(graphics, targetTagFlyoutX, targetTagFlyoutY, targetTagFlyoutWidth, targetTagFlyoutHeight);

        String titleKey = targetTagFlyoutMode == TargetTagFlyoutMode.INCLUDE
                ? "screen.tacznpcfire.targets.edit_require_tags"
                : "screen.tacznpcfire.targets.edit_reject_tags";
        graphics.method_51433(this.field_22793, tr(titleKey), targetTagFlyoutX + 8, targetTagFlyoutY + 7, 0xA7FF70, false);
        graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.targets.new_tag"), targetTagFlyoutX + 8, targetTagFlyoutY + 25, 0xD8DDE8, false);
        if (targetTagEntryBox != null) {
            renderInputFrame(graphics, targetTagFlyoutX + 8, targetTagFlyoutY + 38, targetTagFlyoutWidth - 16, 18, isFocusedWidget(targetTagEntryBox), isInputFrameActive(targetTagEntryBox));
            targetTagEntryBox.method_25394(graphics, mouseX, mouseY, partialTick);
        }

        // The inset frame keeps a fixed height of 12 rows of 18 pixels (216 pixels) regardless of
        // how many tags exist.
        int listHeight = 12 * 18;

        TaczNpcFireUiTheme.drawInsetFrame(graphics, targetTagListX, targetTagListY, targetTagListWidth, listHeight);

        if (tags.isEmpty()) {
            graphics.method_51433(this.field_22793, tr("screen.tacznpcfire.targets.no_tags"), targetTagListX + 5, targetTagListY + 6, 0x9FA7B3, false);
        } else {
            for (int row = 0; row < 12; row++) {
                int index = targetTagScroll + row;
                int rowY = targetTagListY + row * 18;
                // Unlike the entity list, empty slots past the last tag are not drawn at all.
                if (index >= tags.size()) {
                    break;
                }
                String tag = tags.get(index);
                boolean hovered = contains(targetTagListX, rowY, targetTagListWidth, 17, mouseX, mouseY);
                TaczNpcFireUiTheme.drawSelectableListRow(graphics, targetTagListX, rowY, targetTagListWidth, 17, false, hovered);
                // Each row is prefixed with "x " and trimmed to leave 10 pixels of padding.
                graphics.method_51433(this.field_22793, trimToWidth("x " + tag, targetTagListWidth - 10), targetTagListX + 5, rowY + 5, 0xD8DDE8, false);
            }
        }

        // All three action buttons share one row and one width; each highlights while the mouse
        // lies in its 18-pixel-tall box.
        renderFlatButton(graphics, targetTagAddX, targetTagActionY, targetTagButtonWidth, tr("screen.tacznpcfire.targets.add_tag"), contains(targetTagAddX, targetTagActionY, targetTagButtonWidth, 18, mouseX, mouseY));
        renderFlatButton(graphics, targetTagClearX, targetTagActionY, targetTagButtonWidth, tr("screen.tacznpcfire.targets.clear_tags"), contains(targetTagClearX, targetTagActionY, targetTagButtonWidth, 18, mouseX, mouseY));
        renderFlatButton(graphics, targetTagCloseX, targetTagActionY, targetTagButtonWidth, tr("screen.tacznpcfire.targets.close"), contains(targetTagCloseX, targetTagActionY, targetTagButtonWidth, 18, mouseX, mouseY));
        graphics.method_51448().method_22909();
    }

    private void renderTargetJsonFlyout(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (targetJsonFlyoutMode == TargetJsonFlyoutMode.NONE || targetJsonFlyoutWidth <= 0) {
            return;
        }
        // Export shows the save-as flyout. The highlighted name comes from the profile box when
        // one exists, otherwise from the stored profile name. Saving is enabled for any non-blank
        // cleaned name.
        if (targetJsonFlyoutMode == TargetJsonFlyoutMode.EXPORT && targetJsonSaveAsLayout != null) {
            List<String> profiles = targetJsonProfileNames();
            targetJsonProfileScroll = TaczNpcFireSaveAsFlyout.clampScroll(targetJsonProfileScroll, profiles.size());
            String selected = cleanTargetJsonProfileName(targetJsonProfileBox == null ? targetJsonProfileName : getBoxValue(targetJsonProfileBox));
            TaczNpcFireSaveAsFlyout.render(
                    graphics,
                    this.field_22793,
                    targetJsonSaveAsLayout,
                    tr("screen.tacznpcfire.targets.flyout_export"),
                    tr("screen.tacznpcfire.targets.profile_path", targetJsonServerDisplayRoot),
                    targetJsonProfileBox,
                    profiles,
                    selected,
                    targetJsonProfileScroll,
                    tr("screen.tacznpcfire.targets.no_profiles"),
                    tr("screen.tacznpcfire.targets.close"),
                    tr("screen.tacznpcfire.targets.save_profile"),
                    !selected.isBlank(),
                    mouseX,
                    mouseY,
                    partialTick
            );
            return;
        }
        if (targetJsonLoadLayout == null) {
            return;
        }
        // Import lists only the filtered profiles and highlights the stored name, not the box
        // text, because the box here is labelled as a search field. Load is enabled only when that
        // stored name appears in the filtered list.
        List<String> profiles = filteredTargetJsonProfileNames();
        targetJsonProfileScroll = TaczNpcFireLoadFlyout.clampScroll(targetJsonProfileScroll, profiles.size(), targetJsonLoadLayout);
        TaczNpcFireLoadFlyout.render(
                graphics,
                this.field_22793,
                targetJsonLoadLayout,
                tr("screen.tacznpcfire.targets.flyout_import"),
                tr("screen.tacznpcfire.targets.profile_path", targetJsonServerDisplayRoot),
                tr("screen.tacznpcfire.targets.search_profiles"),
                targetJsonProfileBox,
                profiles,
                cleanTargetJsonProfileName(targetJsonProfileName),
                targetJsonProfileScroll,
                tr("screen.tacznpcfire.targets.no_profiles"),
                tr("screen.tacznpcfire.targets.close"),
                tr("screen.tacznpcfire.targets.load"),
                profiles.contains(cleanTargetJsonProfileName(targetJsonProfileName)),
                mouseX,
                mouseY,
                partialTick
        );
    }

    private void renderNpcCloneSaveAs(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (!npcCloneSaveAsOpen || npcCloneSaveAsLayout == null) {
            return;
        }
        // Scroll is clamped against the clone name count before drawing so a shrunken list cannot
        // leave an out-of-range offset.
        npcCloneSaveScroll = TaczNpcFireSaveAsFlyout.clampScroll(npcCloneSaveScroll, npcCloneNames.size());
        // The highlighted name is passed through EntityCloneStorage.cleanName. The save button,
        // however, is enabled from the raw box text being non-blank.
        String selected = EntityCloneStorage.cleanName(npcCloneSaveNameBox == null ? npcCloneSaveName : getBoxValue(npcCloneSaveNameBox));
        TaczNpcFireSaveAsFlyout.render(
                graphics,
                this.field_22793,
                npcCloneSaveAsLayout,
                tr("screen.tacznpcfire.entity_clone.npc_clone_title"),
                npcCloneLibraryRoot,
                npcCloneSaveNameBox,
                npcCloneNames,
                selected,
                npcCloneSaveScroll,
                tr("screen.tacznpcfire.entity_clone.npc_empty"),
                tr("screen.tacznpcfire.cancel"),
                tr("screen.tacznpcfire.entity_clone.save"),
                npcCloneSaveNameBox != null && !getBoxValue(npcCloneSaveNameBox).isBlank(),
                mouseX,
                mouseY,
                partialTick
        );
    }

}
