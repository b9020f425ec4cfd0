/*
 * Handles input for the config screen's flyout panels: clicks, scroll-wheel steps and scrollbar
 * drags for the route point editor, grenade choices, target entities, target tags, target mods and
 * JSON profile lists, plus relabelling of several buttons. All edits go into the mutable draft
 * snapshot. Each flyout has its own open flag or mode field; isAnyFlyoutOpen reads them together
 * and clearOpenFlyoutState resets them. Scrolling lists use 18-pixel rows with a fixed number of
 * visible rows (12 in flyouts, 6 in the target entity list), and each offset is clamped to [0,
 * size - visibleRows]. Handlers return true to consume an event and false to let other handlers
 * see it.
 */
package net.lorvifen.tacznpcfire.client;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * Which tag list the tag flyout is editing; NONE means the flyout is closed, and
     * scrollTargetTagFlyout ignores wheel input in that case.
     */
    private enum TargetTagFlyoutMode {
        NONE,
        INCLUDE,
        EXCLUDE
    }

    /**
     * EXPORT routes list scrolling through the save-as layout; any other non-NONE mode uses the
     * load layout with the filtered profile list.
     */
    private enum TargetJsonFlyoutMode {
        NONE,
        IMPORT,
        EXPORT
    }

    /**
     * A single field holds this value, so at most one choice flyout can be open at a time; NONE
     * means none is open.
     */
    private enum ChoiceFlyoutType {
        NONE,
        STANCE_MODE,
        ADVANCED_CONDITION,
        ADVANCED_DEFAULT_STANCE,
        ADVANCED_STANCE,
        ADVANCED_ENGAGEMENT_MODE,
        ADVANCED_FACTION,
        ADVANCED_TARGET_ENTITY,
        ADVANCED_TARGET_TAG,
        TARGET_TYPE,
        ENGAGEMENT_MODE,
        IDLE_MOVEMENT_MODE,
        IDLE_SOUND_INVESTIGATION,
        IDLE_WEAPON_POSE,
        STANCE,
        DETECTED_SOUND,
        SHOOT_SOUND
    }

    /**
     * Immutable triple handed to applyGrenadeChoice when a row in the grenade flyout is clicked.
     */
    private static final class GrenadeChoice {
        final String labelKey;
        final String throwableId;
        final String itemId;

        GrenadeChoice(String labelKey, String throwableId, String itemId) {
            this.labelKey = labelKey;
            this.throwableId = throwableId;
            this.itemId = itemId;
        }
    }

    private enum DamagePolicyFlyout {
        NONE,
        MELEE,
        RANGED
    }

    private static final class TargetEntityEntry {
        final String id;
        final TargetEntityTypeFilter typeFilter;

        TargetEntityEntry(String id, TargetEntityTypeFilter typeFilter) {
            this.id = id;
            // A null filter is stored as MISC, so typeFilter is never null on a constructed entry.
            this.typeFilter = typeFilter == null ? TargetEntityTypeFilter.MISC : typeFilter;
        }
    }

    private TaczGunPickerScreen gunPicker;
    /**
     * The reference is final but its fields are changed in place; for example, targetEntityIds is
     * replaced with a freshly built list on every selection change.
     */
    private final TaczNpcFirePolicySnapshot draft;
    private WeaponPoolPercentEdit activeWeaponPoolPercentEdit;
    private ArmorPoolPercentEdit activeArmorPoolPercentEdit;
    private SkinPoolPercentEdit activeSkinPoolPercentEdit;
    private Category activeCategory = Category.OVERVIEW;
    private class_4185 fireModesButton;
    private class_4185 meleeDamagePolicyButton;
    private class_4185 rangedDamagePolicyButton;
    private class_4185 reloadPolicyButton;
    private ChoiceFlyoutType choiceFlyoutType = ChoiceFlyoutType.NONE;
    private boolean poseFlyoutOpen;
    private String poseFlyoutContext = "";
    private boolean fireModeFlyoutOpen;
    private boolean movementSpeedFlyoutOpen;
    private DamagePolicyFlyout damagePolicyFlyout = DamagePolicyFlyout.NONE;
    private boolean reloadPolicyFlyoutOpen;
    private boolean rolePresetFlyoutOpen;
    private boolean rolePresetScrollbarDragging;
    private boolean tacticalMoveFlyoutOpen;
    private boolean routePointsFlyoutOpen;
    private class_342 routePointXBox;
    private class_342 routePointYBox;
    private class_342 routePointZBox;
    private final PatrolRouteEditorModel routeEditor = new PatrolRouteEditorModel(64);
    /**
     * The bounds of the route points flyout are stored here, and hit tests read them; a width of
     * zero or less is treated as not laid out, and clicks then fall through.
     */
    private int routePointsFlyoutX;
    private int routePointsFlyoutY;
    private int routePointsFlyoutWidth;
    private int routePointsFlyoutHeight;
    private PatrolRouteEditorUi.Layout routeEditorLayout;
    private int routePointsCloseX;
    private int routePointsCloseY;
    private int routePointsCloseWidth;
    private String routePointsStatus = "";
    /**
     * The same value is restored whenever a point is selected for editing, so the status line
     * returns to this colour after other messages.
     */
    private int routePointsStatusColor = 0xFFC9DEFF;
    private boolean grenadeChoiceFlyoutOpen;
    /**
     * The grenade flyout's panel and list bounds are checked separately: clicks in the panel but
     * outside the list are still consumed.
     */
    private int grenadeChoiceFlyoutX;
    private int grenadeChoiceFlyoutY;
    private int grenadeChoiceFlyoutWidth;
    private int grenadeChoiceFlyoutHeight;
    private int grenadeChoiceListX;
    private int grenadeChoiceListY;
    private int grenadeChoiceListWidth;
    private int grenadeChoiceScroll;
    private boolean targetModFlyoutOpen;
    private TargetJsonFlyoutMode targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
    private TaczNpcFireLoadFlyout.Layout targetJsonLoadLayout;
    private TaczNpcFireSaveAsFlyout.Layout targetJsonSaveAsLayout;
    private int targetJsonProfileListWidth;
    private int targetJsonProfileScroll;
    private boolean npcCloneSaveAsOpen;
    private class_342 npcCloneSaveNameBox;
    /**
     * Holds the typed save name while the save-as flyout is closed, so the text box can be
     * refilled when it reopens.
     */
    private String npcCloneSaveName = "";
    private boolean npcCloneOverwriteArmed;
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private int targetTagListX;
    private int targetTagListY;
    private int targetTagListWidth;
    private int targetTagScroll;
    private int targetEntityScroll;
    private int targetEntityListX;
    private int targetEntityListY;
    private int targetEntityListWidth;
    private boolean targetEntityScrollDragging;
    /**
     * Distance in pixels from the thumb's top to the point where the drag started, so the thumb
     * does not jump under the cursor.
     */
    private int targetEntityScrollDragOffset;

    /**
     * The checks run in a fixed order. Closed or unlaid-out state and clicks outside the panel
     * return false. Next come the close button (18 pixels high), then the three coordinate boxes,
     * which can gain focus even when master controls are off. After that the add, update and
     * delete buttons are checked, and finally the point rows. Any click inside the panel is
     * consumed.
     */
    private boolean handleRoutePointsFlyoutClick(double mouseX, double mouseY) {
        if (!routePointsFlyoutOpen || activeCategory != Category.AI || routePointsFlyoutWidth <= 0 || routeEditorLayout == null) {
            return false;
        }
        if (!contains(routePointsFlyoutX, routePointsFlyoutY, routePointsFlyoutWidth, routePointsFlyoutHeight, mouseX, mouseY)) {
            return false;
        }

        if (contains(routePointsCloseX, routePointsCloseY, routePointsCloseWidth, 18, mouseX, mouseY)) {
            // The route draft is synced before the flag is cleared, so points edited in the flyout
            // are kept when it closes.
            syncNpcRouteDraft();
            routePointsFlyoutOpen = false;
            method_37067();
            method_25426();
            return true;
        }

        class_342[] boxes = {routePointXBox, routePointYBox, routePointZBox};
        for (class_342 box : boxes) {
            if (box != null && invokeMouseClicked(box, mouseX, mouseY, 0)) {
                invokeFocus(box);
                invokeDragging(true);
                return true;
            }
        }

        // With master controls disabled the click is swallowed without effect, so it cannot reach
        // widgets drawn beneath the panel.
        if (!masterControlsEnabled()) {
            return true;
        }
        if (routeEditorLayout.add().contains(mouseX, mouseY)) {
            addRoutePointFromInputs();
            return true;
        }
        if (routeEditorLayout.update().contains(mouseX, mouseY)) {
            // Update acts only when a point is selected for editing; otherwise the click is
            // consumed and nothing changes.
            if (routeEditor.hasEditSelection()) {
                updateRoutePointFromInputs();
            }
            return true;
        }
        if (routeEditorLayout.delete().contains(mouseX, mouseY)) {
            deleteCheckedRoutePoints();
            return true;
        }
        // pointIndex returns a negative value when the cursor is over no row. In that case the
        // method falls through and still returns true.
        int index = PatrolRouteEditorUi.pointIndex(routeEditorLayout, routeEditor, mouseX, mouseY);
        if (index >= 0) {
            if (PatrolRouteEditorUi.checkboxContains(routeEditorLayout, routeEditor, mouseX, mouseY)) {
                routeEditor.toggleChecked(index);
            } else {
                routeEditor.selectForEdit(index);
                // The status shows a 1-based number: clicking index 0 reports point 1.
                routePointsStatus = tr("screen.tacznpcfire.route_points.editing", index + 1);
                routePointsStatusColor = 0xFFC9DEFF;
                syncRouteInputBoxes();
            }
            return true;
        }
        return true;
    }

    /**
     * The draft is synced from the widgets before any choice is applied. A row click applies the
     * choice and then closes the flyout through method_37067 and method_25426. Clicks elsewhere in
     * the panel are consumed without effect.
     */
    private boolean handleGrenadeChoiceFlyoutClick(double mouseX, double mouseY) {
        if (!grenadeChoiceFlyoutOpen || activeCategory != Category.GRENADE || grenadeChoiceFlyoutWidth <= 0) {
            return false;
        }
        if (!contains(grenadeChoiceFlyoutX, grenadeChoiceFlyoutY, grenadeChoiceFlyoutWidth, grenadeChoiceFlyoutHeight,
            mouseX, mouseY)) {
            return false;
        }
        syncDraftFromWidgets();
        if (!masterControlsEnabled()) {
            return true;
        }
        List<GrenadeChoice> choices = visibleGrenadeChoices();
        int listHeight = 12 * 18;
        if (contains(grenadeChoiceListX, grenadeChoiceListY, grenadeChoiceListWidth, listHeight, mouseX, mouseY)) {
            // Row index example: with grenadeChoiceListY 100 and mouseY 145, the row is (145 -
            // 100) / 18 = 2; with grenadeChoiceScroll 3 the choice index is 5.
            int row = ((int) mouseY - grenadeChoiceListY) / 18;
            int index = grenadeChoiceScroll + row;
            // Clicks below the last visible choice, when fewer than 12 exist, fail this bounds
            // check and do nothing, but they are still consumed.
            if (index >= 0 && index < choices.size()) {
                applyGrenadeChoice(choices.get(index));
                grenadeChoiceFlyoutOpen = false;
                method_37067();
                method_25426();
            }
            return true;
        }
        return true;
    }

    private void updateFireModesButtonLabel() {
        if (fireModesButton != null) {
            fireModesButton.method_25355(TaczNpcFireText.literal(fireModesLabel()));
        }
    }

    private void updateDamagePolicyButtonLabel(boolean melee) {
        class_4185 button = melee ? meleeDamagePolicyButton : rangedDamagePolicyButton;
        if (button != null) {
            button.method_25355(TaczNpcFireText.literal(damagePolicyButtonLabel(melee)));
        }
    }

    private void updateReloadPolicyButtonLabel() {
        if (reloadPolicyButton != null) {
            reloadPolicyButton.method_25355(TaczNpcFireText.literal(reloadPolicyButtonLabel()));
        }
    }

    /**
     * gunPicker counts as an open flyout here, yet clearOpenFlyoutState does not reset it, so
     * closing flyouts leaves that state untouched.
     */
    private boolean isAnyFlyoutOpen() {
        return gunPicker != null || poseFlyoutOpen || rolePresetFlyoutOpen || choiceFlyoutType != ChoiceFlyoutType.NONE
            || fireModeFlyoutOpen || movementSpeedFlyoutOpen || damagePolicyFlyout != DamagePolicyFlyout.NONE || reloadPolicyFlyoutOpen
            || tacticalMoveFlyoutOpen || routePointsFlyoutOpen || grenadeChoiceFlyoutOpen || targetModFlyoutOpen
            || targetJsonFlyoutMode != TargetJsonFlyoutMode.NONE || targetTagFlyoutMode != TargetTagFlyoutMode.NONE || npcCloneSaveAsOpen;
    }

    private void clearOpenFlyoutState() {
        // The save-as name is copied out before npcCloneSaveAsOpen is cleared below, because the
        // check needs the flag still set.
        if (npcCloneSaveAsOpen && npcCloneSaveNameBox != null) {
            npcCloneSaveName = getBoxValue(npcCloneSaveNameBox);
        }
        stopSoundPreview();
        rolePresetFlyoutOpen = false;
        rolePresetScrollbarDragging = false;
        choiceFlyoutType = ChoiceFlyoutType.NONE;
        fireModeFlyoutOpen = false;
        movementSpeedFlyoutOpen = false;
        damagePolicyFlyout = DamagePolicyFlyout.NONE;
        reloadPolicyFlyoutOpen = false;
        tacticalMoveFlyoutOpen = false;
        routePointsFlyoutOpen = false;
        activeWeaponPoolPercentEdit = null;
        activeArmorPoolPercentEdit = null;
        activeSkinPoolPercentEdit = null;
        grenadeChoiceFlyoutOpen = false;
        targetModFlyoutOpen = false;
        targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
        targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        npcCloneSaveAsOpen = false;
        npcCloneOverwriteArmed = false;
        poseFlyoutOpen = false;
        poseFlyoutContext = "";
    }

    /**
     * Resets every flyout flag, then calls method_37067 and method_25426, the same pair used when
     * an individual flyout closes.
     */
    private void closeOpenFlyouts() {
        clearOpenFlyoutState();
        method_37067();
        method_25426();
    }

    /**
     * Toggles one entity id in the draft. The hit area is the row width, which leaves out the
     * scrollbar, over 6 rows of 18 pixels. The row maps through targetEntityScroll into the
     * filtered list. Returns false, leaving the event unconsumed, when the selector is inactive,
     * master controls are off, or the row is empty.
     */
    private boolean selectTargetEntity(double mouseX, double mouseY) {
        if (!targetEntitySelectorActive() || !masterControlsEnabled()) {
            return false;
        }
        int rowWidth = targetEntityRowWidth();
        int listHeight = 6 * 18;
        if (!contains(targetEntityListX, targetEntityListY, rowWidth, listHeight, mouseX, mouseY)) {
            return false;
        }
        // Example: with targetEntityListY 50 and mouseY 95, row = 45 / 18 = 2; with scroll 4 the
        // filtered index is 6.
        int row = ((int) mouseY - targetEntityListY) / 18;
        List<TargetEntityEntry> filtered = filteredTargetEntityEntries();
        int index = targetEntityScroll + row;
        if (index < 0 || index >= filtered.size()) {
            return false;
        }
        Set<String> selected = targetEntityIdSet();
        String id = filtered.get(index).id;
        if (selected.contains(id)) {
            selected.remove(id);
        } else {
            selected.add(id);
        }
        // The draft list is rebuilt from the set, so an id present twice in the old list becomes a
        // single entry.
        draft.targetEntityIds = new ArrayList<>(selected);
        return true;
    }

    /**
     * Starts a scrollbar drag only when more than 6 entries are filtered, since otherwise there is
     * nothing to scroll. The track hit area is widened by 2 pixels on each side. Pressing on the
     * thumb keeps the grab offset; pressing elsewhere on the track centres the thumb on the cursor
     * and jumps the scroll at once.
     */
    private boolean beginTargetEntityScrollDrag(double mouseX, double mouseY) {
        if (!targetEntitySelectorActive() || targetEntityListWidth <= 0) {
            return false;
        }
        int filteredSize = filteredTargetEntityEntries().size();
        if (filteredSize <= 6) {
            return false;
        }
        int trackX = targetEntityScrollTrackX() - 2;
        int trackWidth = targetEntityScrollTrackWidth() + 4;
        if (!contains(trackX, targetEntityListY, trackWidth, targetEntityListHeight(), mouseX, mouseY)) {
            return false;
        }
        int thumbY = targetEntityScrollThumbY(filteredSize);
        int thumbHeight = targetEntityScrollThumbHeight(filteredSize);
        if (contains(trackX, thumbY, trackWidth, thumbHeight, mouseX, mouseY)) {
            targetEntityScrollDragOffset = (int) mouseY - thumbY;
        } else {
            targetEntityScrollDragOffset = thumbHeight / 2;
            updateTargetEntityScrollFromMouse(mouseY);
        }
        targetEntityScrollDragging = true;
        return true;
    }

    private boolean scrollTargetEntityList(double mouseX, double mouseY, double delta) {
        if (!targetEntitySelectorActive() || targetEntityListWidth <= 0) {
            return false;
        }
        int listHeight = targetEntityListHeight();
        if (!contains(targetEntityListX, targetEntityListY, targetEntityListWidth, listHeight, mouseX, mouseY)) {
            return false;
        }
        int maxScroll = Math.max(0, filteredTargetEntityEntries().size() - 6);
        // A short list still consumes the wheel event so nothing behind it scrolls.
        if (maxScroll <= 0) {
            return true;
        }
        // The wheel delta maps to rows as ceil(|delta| * 3), at least 1: a delta of 1.0 moves 3
        // rows and 0.2 moves 1. A positive delta scrolls up by lowering the offset.
        int step = Math.max(1, (int) Math.ceil(Math.abs(delta) * 3.0));
        targetEntityScroll += delta > 0.0 ? -step : step;
        targetEntityScroll = Math.max(0, Math.min(targetEntityScroll, maxScroll));
        return true;
    }

    /**
     * Same scheme as the target entity list but with 12 visible rows and a factor of 2: a delta of
     * -1.5 moves down ceil(3.0) = 3 rows, capped at size - 12.
     */
    private boolean scrollGrenadeChoiceFlyout(double mouseX, double mouseY, double delta) {
        if (!grenadeChoiceFlyoutOpen || activeCategory != Category.GRENADE || grenadeChoiceListWidth <= 0) {
            return false;
        }
        int visibleRows = 12;
        int listHeight = visibleRows * 18;
        if (!contains(grenadeChoiceListX, grenadeChoiceListY, grenadeChoiceListWidth, listHeight, mouseX, mouseY)) {
            return false;
        }
        int maxScroll = Math.max(0, visibleGrenadeChoices().size() - visibleRows);
        if (maxScroll <= 0) {
            return true;
        }
        int step = Math.max(1, (int) Math.ceil(Math.abs(delta) * 2.0));
        grenadeChoiceScroll += delta > 0.0 ? -step : step;
        grenadeChoiceScroll = Math.max(0, Math.min(grenadeChoiceScroll, maxScroll));
        return true;
    }

    /**
     * Export mode bounds the scroll by the full profile name count and uses the save-as layout's
     * list area. Import uses the filtered names and the load layout. Both share
     * targetJsonProfileScroll, and the flyout helpers do the clamping.
     */
    private boolean scrollTargetJsonProfiles(double mouseX, double mouseY, double delta) {
        if (targetJsonFlyoutMode == TargetJsonFlyoutMode.NONE || targetJsonProfileListWidth <= 0) {
            return false;
        }
        if (targetJsonFlyoutMode == TargetJsonFlyoutMode.EXPORT && targetJsonSaveAsLayout != null) {
            if (!targetJsonSaveAsLayout.listContains(mouseX, mouseY)) {
                return false;
            }
            targetJsonProfileScroll = TaczNpcFireSaveAsFlyout.scroll(
                targetJsonProfileScroll,
                targetJsonProfileNames().size(),
                delta
            );
            return true;
        }
        if (targetJsonLoadLayout == null || !targetJsonLoadLayout.listContains(mouseX, mouseY)) {
            return false;
        }
        List<String> profiles = filteredTargetJsonProfileNames();
        targetJsonProfileScroll = TaczNpcFireLoadFlyout.scroll(
            targetJsonProfileScroll,
            profiles.size(),
            targetJsonLoadLayout,
            delta
        );
        return true;
    }

    /**
     * Uses the same 12-row, factor-2 wheel stepping as the grenade list, bounded by the active tag
     * list's size.
     */
    private boolean scrollTargetTagFlyout(double mouseX, double mouseY, double delta) {
        if (targetTagFlyoutMode == TargetTagFlyoutMode.NONE || targetTagListWidth <= 0) {
            return false;
        }
        int visibleRows = 12;
        int listHeight = visibleRows * 18;
        if (!contains(targetTagListX, targetTagListY, targetTagListWidth, listHeight, mouseX, mouseY)) {
            return false;
        }
        int maxScroll = Math.max(0, activeTargetTags().size() - visibleRows);
        if (maxScroll <= 0) {
            return true;
        }
        int step = Math.max(1, (int) Math.ceil(Math.abs(delta) * 2.0));
        targetTagScroll += delta > 0.0 ? -step : step;
        targetTagScroll = Math.max(0, Math.min(targetTagScroll, maxScroll));
        return true;
    }

    /**
     * Scrolling and clamping are left to routeEditor, using the layout's visible row count.
     */
    private boolean scrollRoutePointsFlyout(double mouseX, double mouseY, double delta) {
        if (!routePointsFlyoutOpen || routeEditorLayout == null) {
            return false;
        }
        if (!routeEditorLayout.list().contains(mouseX, mouseY)) {
            return false;
        }
        routeEditor.scrollBy(delta, routeEditorLayout.visibleRows());
        return true;
    }

    /**
     * Bounded by the number of mod ids, not by the filtered entities, and stored in
     * targetModFilterScroll.
     */
    private boolean scrollTargetModFlyout(double mouseX, double mouseY, double delta) {
        if (!targetModFlyoutOpen || targetModListWidth <= 0) {
            return false;
        }
        int visibleRows = 12;
        int listHeight = visibleRows * 18;
        if (!contains(targetModListX, targetModListY, targetModListWidth, listHeight, mouseX, mouseY)) {
            return false;
        }
        int maxScroll = Math.max(0, targetEntityModIds().size() - visibleRows);
        if (maxScroll <= 0) {
            return true;
        }
        int step = Math.max(1, (int) Math.ceil(Math.abs(delta) * 2.0));
        targetModFilterScroll += delta > 0.0 ? -step : step;
        targetModFilterScroll = Math.max(0, Math.min(targetModFilterScroll, maxScroll));
        return true;
    }

    /**
     * Row width is the list width minus the 13-pixel scrollbar and a 2-pixel gap, clamped to [80,
     * 552]. For example, a list 300 wide gives 285, one 700 wide gives 552, and one 50 wide gives
     * 80.
     */
    private int targetEntityRowWidth() {
        final int entityScrollbarWidth = 13;
        return Math.max(80, Math.min(targetEntityListWidth - entityScrollbarWidth - 2, 552));
    }

    private int targetEntityListHeight() {
        return 6 * 18;
    }

    private int targetEntityScrollTrackX() {
        return targetEntityListX + targetEntityRowWidth() + 2;
    }

    private int targetEntityScrollTrackWidth() {
        return 13;
    }

    /**
     * Thumb height is proportional to the visible fraction, 108 * 6 / size, but at least 14. For
     * example, 12 entries give 54 and 100 entries give 14.
     */
    private int targetEntityScrollThumbHeight(int filteredSize) {
        if (filteredSize <= 0) return targetEntityListHeight();
        return Math.max(14, targetEntityListHeight() * 6 / filteredSize);
    }

    /**
     * Maps the scroll offset linearly onto the free track. With 12 entries and scroll 3: maxScroll
     * 6, thumb 54, travel 54, so the thumb top is listY + 54 * 3 / 6 = listY + 27. The Math.max(1,
     * ...) guards keep the division defined.
     */
    private int targetEntityScrollThumbY(int filteredSize) {
        int maxScroll = Math.max(1, filteredSize - 6);
        int thumbHeight = targetEntityScrollThumbHeight(filteredSize);
        int thumbTravel = Math.max(1, targetEntityListHeight() - thumbHeight);
        return targetEntityListY + thumbTravel * targetEntityScroll / maxScroll;
    }

    /**
     * Inverse of targetEntityScrollThumbY: the cursor minus the grab offset gives a thumb top,
     * which is clamped to the track and scaled back to a row offset with rounding. For example,
     * with 12 entries, offset 27 and mouseY at listY + 54, the thumb top is 27, giving scroll 27 *
     * 6 / 54 = 3.
     */
    private void updateTargetEntityScrollFromMouse(double mouseY) {
        int filteredSize = filteredTargetEntityEntries().size();
        int maxScroll = Math.max(0, filteredSize - 6);
        if (maxScroll <= 0) {
            targetEntityScroll = 0;
            return;
        }
        int thumbHeight = targetEntityScrollThumbHeight(filteredSize);
        int thumbTravel = Math.max(1, targetEntityListHeight() - thumbHeight);
        int thumbTop = (int) Math.round(mouseY) - targetEntityScrollDragOffset - targetEntityListY;
        thumbTop = Math.max(0, Math.min(thumbTop, thumbTravel));
        targetEntityScroll = Math.max(0, Math.min(maxScroll, Math.round((float) thumbTop * maxScroll / thumbTravel)));
    }

    private String targetSortLabel() {
        String key = targetEntitySortMode == TargetEntitySortMode.MOD
            ? "screen.tacznpcfire.targets.sort_mod"
            : "screen.tacznpcfire.targets.sort_id";
        return tr(key);
    }

    private String targetTypeLabel() {
        return tr(targetEntityTypeFilter.labelKey);
    }

    /**
     * CHECKED and UNCHECKED get their own keys; every other view mode falls back to the "all"
     * label.
     */
    private String targetViewLabel() {
        String key;
        switch (targetEntityViewMode) {
            case CHECKED -> key = "screen.tacznpcfire.targets.view_checked";
            case UNCHECKED -> key = "screen.tacznpcfire.targets.view_unchecked";
            default -> key = "screen.tacznpcfire.targets.view_all";
        }
        return tr(key);
    }

    /**
     * An empty filter reads as all mods, and a filter holding the sentinel reports a count of 0
     * rather than its size.
     */
    private String targetModFilterLabel() {
        if (targetEntityModFilter.isEmpty()) {
            return tr("screen.tacznpcfire.targets.mods_all");
        }
        // Sentinel entry: a filter that matches no mod at all
        if (targetEntityModFilter.contains("\0none")) {
            return tr("screen.tacznpcfire.targets.mods_count", 0);
        }
        return tr("screen.tacznpcfire.targets.mods_count", targetEntityModFilter.size());
    }

    private void updateTargetModFilterButton() {
        if (targetModFilterButton != null) {
            targetModFilterButton.method_25355(TaczNpcFireText.literal(targetModFilterLabel()));
        }
    }

    private void selectAllFilteredTargetEntities() {
        setFilteredTargetEntitySelection(true);
    }

    private void clearFilteredTargetEntities() {
        setFilteredTargetEntitySelection(false);
    }

    /**
     * Only the currently filtered entries are added or removed, and ids outside the filter keep
     * their state. Afterwards the scroll returns to the top and method_37067 and method_25426 are
     * called. Nothing happens while master controls are disabled.
     */
    private void setFilteredTargetEntitySelection(boolean selectedValue) {
        if (!masterControlsEnabled()) {
            return;
        }
        syncDraftFromWidgets();
        Set<String> selected = targetEntityIdSet();
        for (TargetEntityEntry entry : filteredTargetEntityEntries()) {
            if (selectedValue) {
                selected.add(entry.id);
            } else {
                selected.remove(entry.id);
            }
        }
        draft.targetEntityIds = new ArrayList<>(selected);
        targetEntityScroll = 0;
        method_37067();
        method_25426();
    }

}
