/*
 * Runs an editor screen over a policy draft snapshot, with labelled text boxes looked up by string
 * id, several overlay flyouts, and two scrollable regions: the main content area and a nested
 * armor pool list. Mouse wheel, character and key input each pass through a priority chain. Open
 * flyouts and inline percent edits claim input first, then nested lists, and the content area
 * comes last. Before any scroll position changes, the draft is synced from the widgets, and then
 * method_37067 followed by method_25426 rebuilds the layout at the new offset. While gunPicker is
 * set, it receives all keyboard input.
 */
package net.lorvifen.tacznpcfire.client;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.lorvifen.tacznpcfire.AccuracyRampPolicy;
import net.lorvifen.tacznpcfire.FireRateModePolicy;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * When non-null, both keyboard entry points forward to this picker and report the event as
     * handled, so no field on this screen sees the input.
     */
    private TaczGunPickerScreen gunPicker;

    /**
     * Draft being edited; the armor pool size used by the scroll math is read from its armorPool
     * list, which may be null (treated as zero entries).
     */
    private final TaczNpcFirePolicySnapshot draft;
    /**
     * Lookup table for id-based reads and writes; searches are linear and the first field with a
     * matching id wins.
     */
    private final List<Field> fields = new ArrayList<>();
    private final List<SkinPoolValueBox> skinPoolValueBoxes = new ArrayList<>();
    /**
     * Widgets here accept keyboard input only while isWidgetVisibleInContent reports them visible
     * at the current scroll offset.
     */
    private final Set<class_339> scrollControlledWidgets = new HashSet<>();
    /**
     * Widgets here are refused keyboard input unless isDirectInputWidget also lists them.
     */
    private final Set<class_339> customRenderedWidgets = new HashSet<>();

    /**
     * While any of the three inline percent edits is non-null, Escape does not close the screen or
     * flyouts and falls through to the percent-edit key handlers instead.
     */
    private WeaponPoolPercentEdit activeWeaponPoolPercentEdit;
    private ArmorPoolPercentEdit activeArmorPoolPercentEdit;
    private SkinPoolPercentEdit activeSkinPoolPercentEdit;
    /**
     * Armor list scroll index and its on-screen rectangle; a width or height of zero or less
     * disables all armor list wheel and scrollbar handling.
     */
    private int armorPoolScroll;
    private int armorPoolListX;
    private int armorPoolListY;
    private int armorPoolListWidth;
    private int armorPoolListHeight;
    private boolean armorPoolScrollbarDragging;
    private int armorPoolScrollbarDragOffset;

    private Category activeCategory = Category.OVERVIEW;
    /**
     * Reset to NONE whenever the content area scrolls or jumps, so a choice flyout never stays
     * anchored to a stale position.
     */
    private ChoiceFlyoutType choiceFlyoutType = ChoiceFlyoutType.NONE;
    private class_342 soundChoiceSearchBox;
    private class_342 soundChoiceVolumeBox;
    private class_342 soundChoicePitchBox;
    private class_342 soundChoiceDelayBox;
    private class_342 soundChoiceRangeBox;

    private boolean poseFlyoutOpen;
    private int poseFlyoutListX;
    private int poseFlyoutListY;
    private int poseFlyoutListWidth;
    private int poseFlyoutScroll;

    /**
     * Visible content rectangle in editor coordinates; contentHeight is the total scrollable
     * height, grown by recordContentBottom.
     */
    private int contentAreaX;
    private int contentAreaY;
    private int contentAreaWidth;
    private int contentAreaHeight;
    private int contentScrollOffset;
    private int contentHeight;
    private boolean contentScrollbarDragging;
    private int contentScrollbarDragOffset;

    private class_342 skinTextureSearchBox;
    private class_342 skinPlayerBox;
    private class_342 skinUrlBox;
    private class_342 newSkinPoolValueBox;

    private class_342 targetTagEntryBox;
    private class_342 targetJsonProfileBox;
    private boolean npcCloneSaveAsOpen;
    private class_342 npcCloneSaveNameBox;
    private TaczNpcFireSaveAsFlyout.Layout npcCloneSaveAsLayout;
    private final List<String> npcCloneNames = new ArrayList<>();
    private int npcCloneSaveScroll;

    private class_342 allySpacingBox;
    private class_342 approachDistanceBox;
    private class_342 retreatDistanceBox;
    private class_342 tacticalMoveStepBox;
    private class_342 tacticalStepSpeedBox;
    private class_342 routePointXBox;
    private class_342 routePointYBox;
    private class_342 routePointZBox;
    private class_342 movementDefaultSpeedBox;
    private class_342 movementMoveFireSpeedBox;
    private class_342 movementTacticalStepBox;
    private class_342 movementRetreatFireSpeedBox;
    private class_342 movementReloadMultiplierBox;
    private class_342 fireModeBurstCountBox;
    private class_342 fireModeBurstPauseBox;

    /**
     * NONE means no choice flyout is open; the other values select which list the shared choice
     * flyout shows.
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
     * Pairs a throwable id with the item id that normalizeSnapshotForUi writes back into the
     * draft.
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

    private static final class Field {
        final String id;
        final String labelKey;
        final class_342 box;
        final int labelX;
        final int labelY;
        final int labelWidth;
        final boolean inline;
        final boolean scrollContent;

        /**
         * Fields built with this constructor default to scrolling with the content area.
         */
        Field(String id, String labelKey, class_342 box, int labelX, int labelY, int labelWidth, boolean inline) {
            this(id, labelKey, box, labelX, labelY, labelWidth, inline, true);
        }

        Field(String id, String labelKey, class_342 box, int labelX, int labelY, int labelWidth, boolean inline,
                boolean scrollContent) {
            this.id = id;
            this.labelKey = labelKey;
            this.box = box;
            this.labelX = labelX;
            this.labelY = labelY;
            this.labelWidth = labelWidth;
            this.inline = inline;
            this.scrollContent = scrollContent;
        }
    }

    private static final class SkinPoolValueBox {
        final int index;
        final class_342 box;

        SkinPoolValueBox(int index, class_342 box) {
            this.index = index;
            this.box = box;
        }
    }

    /**
     * Claims the wheel in priority order and returns at the first handler that does. The save-as
     * and pose flyouts swallow every wheel event while open, even when the pointer is outside
     * their list. The pose list hit box is assumed to be 220 tall and moves one row per notch. Any
     * other open flyout also blocks scrolling of what lies beneath it. The armor list is tried
     * before the content area, so a nested list scrolls first and the page scrolls only when the
     * list declines.
     */
    private boolean handleMouseScrolled(double mouseX, double mouseY, double delta) {
        if (npcCloneSaveAsOpen) {
            if (npcCloneSaveAsLayout != null && npcCloneSaveAsLayout.listContains(mouseX, mouseY)) {
                npcCloneSaveScroll = TaczNpcFireSaveAsFlyout.scroll(npcCloneSaveScroll, npcCloneNames.size(), delta);
            }
            return true;
        }
        if (poseFlyoutOpen) {
            if (contains(poseFlyoutListX, poseFlyoutListY, poseFlyoutListWidth, 220, mouseX, mouseY)) {
                // Positive delta (wheel up) moves one row toward the top, and
                // clampPoseFlyoutScroll keeps the index in range.
                poseFlyoutScroll = clampPoseFlyoutScroll(poseFlyoutScroll + (delta > 0 ? -1 : 1));
            }
            return true;
        }
        if (scrollRolePresetGallery(mouseX, mouseY, delta)) {
            return true;
        }
        if (scrollChoiceFlyout(mouseX, mouseY, delta)) {
            return true;
        }
        if (scrollGrenadeChoiceFlyout(mouseX, mouseY, delta)) {
            return true;
        }
        if (scrollTargetTagFlyout(mouseX, mouseY, delta)) {
            return true;
        }
        if (scrollTargetModFlyout(mouseX, mouseY, delta)) {
            return true;
        }
        if (scrollTargetJsonProfiles(mouseX, mouseY, delta)) {
            return true;
        }
        if (scrollRoutePointsFlyout(mouseX, mouseY, delta)) {
            return true;
        }
        if (scrollTargetEntityList(mouseX, mouseY, delta)) {
            return true;
        }
        if (isAnyFlyoutOpen()) {
            return true;
        }
        if (scrollArmorPoolList(mouseX, mouseY, delta)) {
            return true;
        }
        if (scrollContentArea(mouseX, mouseY, delta)) {
            return true;
        }
        return false;
    }

    /**
     * Mirrors method_25404 for character input: while the gun picker is open, every character goes
     * to it.
     */
    public boolean method_25400(char codePoint, int modifiers) {
        if (gunPicker != null) {
            gunPicker.method_25400(codePoint, modifiers);
            return true;
        }
        return handleCharTyped(codePoint, modifiers);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (gunPicker != null) {
            gunPicker.method_25404(keyCode, scanCode, modifiers);
            return true;
        }
        return handleKeyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Each inline percent edit gets first refusal on the character. Otherwise the character goes
     * to the focused child, but only if shouldRouteKeyboardToChild allows it.
     */
    private boolean handleCharTyped(char codePoint, int modifiers) {
        if (handleWeaponPoolPercentCharTyped(codePoint)) {
            return true;
        }
        if (handleArmorPoolPercentCharTyped(codePoint)) {
            return true;
        }
        if (handleSkinPoolPercentCharTyped(codePoint)) {
            return true;
        }
        class_364 focused = focusedWidget();
        return focused != null
                && shouldRouteKeyboardToChild(focused)
                && invokeCharTyped(focused, codePoint, modifiers);
    }

    private boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW escape key
        if (keyCode == 256
                && activeWeaponPoolPercentEdit == null
                && activeArmorPoolPercentEdit == null
                && activeSkinPoolPercentEdit == null) {
            // With a flyout open, Escape only closes it and rebuilds the widgets; the screen
            // itself stays open.
            if (isAnyFlyoutOpen()) {
                closeOpenFlyouts();
                method_37067();
                method_25426();
                return true;
            }
            // Without a flyout or an active percent edit, Escape leaves through method_25419.
            method_25419();
            return true;
        }
        if (handleWeaponPoolPercentKeyPressed(keyCode)) {
            return true;
        }
        if (handleArmorPoolPercentKeyPressed(keyCode)) {
            return true;
        }
        if (handleSkinPoolPercentKeyPressed(keyCode)) {
            return true;
        }
        // Keys that no percent edit consumed go to the focused child under the same routing rules
        // as typed characters.
        class_364 focused = focusedWidget();
        return focused != null
                && shouldRouteKeyboardToChild(focused)
                && invokeKeyPressed(focused, keyCode, scanCode, modifiers);
    }

    /**
     * Blocks keyboard input to custom-rendered widgets unless they are real text inputs, and to
     * scroll-controlled widgets that are currently scrolled out of view. Any other child,
     * including non-class_339 children, always receives input.
     */
    private boolean shouldRouteKeyboardToChild(class_364 child) {
        if (child instanceof class_339 widget) {
            if (customRenderedWidgets.contains(widget) && !isDirectInputWidget(child)) {
                return false;
            }
            if (scrollControlledWidgets.contains(widget) && !isWidgetVisibleInContent(widget)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares by identity against every named text box and each dynamic skin pool row box. A box
     * that is null simply never matches a non-null child.
     */
    private boolean isDirectInputWidget(class_364 child) {
        if (child == npcCloneSaveNameBox
                || child == targetJsonProfileBox
                || child == targetTagEntryBox
                || child == soundChoiceSearchBox
                || child == soundChoiceVolumeBox
                || child == soundChoicePitchBox
                || child == soundChoiceDelayBox
                || child == soundChoiceRangeBox
                || child == movementDefaultSpeedBox
                || child == movementMoveFireSpeedBox
                || child == movementTacticalStepBox
                || child == movementRetreatFireSpeedBox
                || child == movementReloadMultiplierBox
                || child == allySpacingBox
                || child == approachDistanceBox
                || child == retreatDistanceBox
                || child == tacticalMoveStepBox
                || child == tacticalStepSpeedBox
                || child == routePointXBox
                || child == routePointYBox
                || child == routePointZBox
                || child == fireModeBurstCountBox
                || child == fireModeBurstPauseBox
                || child == skinTextureSearchBox
                || child == skinPlayerBox
                || child == skinUrlBox
                || child == newSkinPoolValueBox) {
            return true;
        }
        for (SkinPoolValueBox row : skinPoolValueBoxes) {
            if (row.box == child) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<? extends class_364> method_25396() {
        return super.method_25396();
    }

    /**
     * Falls back on anything that does not parse as a whole integer. For example "12.5" and a
     * missing id (read as "") both return fallback.
     */
    private int intField(String id, int fallback) {
        try {
            return Integer.parseInt(value(id).trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Parses as a double and rounds, so "12.5" gives 13 and "-2.5" gives -2. "NaN" parses and
     * rounds to 0 rather than falling back, and "Infinity" becomes Long.MAX_VALUE.
     */
    private long longField(String id, long fallback) {
        try {
            return Math.round(Double.parseDouble(value(id).trim()));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Unlike intField, accepts "NaN" and "Infinity", so callers may receive non-finite values.
     */
    private double doubleField(String id, double fallback) {
        try {
            return Double.parseDouble(value(id).trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Clamps to 1..256, and any non-finite value becomes 1. For example 0.5 gives 1, 300 gives
     * 256, and Infinity gives 1.
     */
    private static double boundedSoundRange(double value) {
        return Double.isFinite(value)
                ? Math.max(1.0, Math.min(256.0, value))
                : 1.0;
    }

    /**
     * The fallback applies only when no field has this id; an existing field returns its box value
     * even when that value is empty. A null fallback becomes "".
     */
    private String stringField(String id, String fallback) {
        for (Field field : fields) {
            if (field.id.equals(id)) {
                return getBoxValue(field.box);
            }
        }
        return fallback == null ? "" : fallback;
    }

    private boolean fieldExists(String id) {
        for (Field field : fields) {
            if (field.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when no field has this id, and writes "" in place of null.
     */
    private void setStringFieldValue(String id, String value) {
        for (Field field : fields) {
            if (field.id.equals(id)) {
                setBoxValue(field.box, value == null ? "" : value);
                return;
            }
        }
    }

    /**
     * Same lookup as stringField but with a fixed "" fallback, which the numeric parsers then turn
     * into their own fallbacks.
     */
    private String value(String id) {
        for (Field field : fields) {
            if (field.id.equals(id)) {
                return getBoxValue(field.box);
            }
        }
        return "";
    }

    /**
     * Mutates the given copy in place and returns the same object. enabled is forced true whenever
     * taczFireNpc is set. The basic and advanced fire-rate triples and accuracy ranges are each
     * normalized as pairs, so both tiers follow the same rules. Grenade ids are normalized only
     * when isLrtacticalLoaded reports true; an unrecognised throwable id is left unchanged.
     * Otherwise grenades are switched off.
     */
    private TaczNpcFirePolicySnapshot normalizeSnapshotForUi(TaczNpcFirePolicySnapshot copy) {
        copy.enabled = copy.taczFireNpc || copy.enabled;
        FireRateModePolicy.Values rpmValues = FireRateModePolicy.normalizePersisted(
                copy.rpmOverride,
                copy.rpmMin,
                copy.rpmMax);
        copy.rpmOverride = rpmValues.fixedRpm();
        copy.rpmMin = rpmValues.minRpm();
        copy.rpmMax = rpmValues.maxRpm();
        FireRateModePolicy.Values advancedRpmValues = FireRateModePolicy.normalizePersisted(
                copy.advancedRpmOverride,
                copy.advancedRpmMin,
                copy.advancedRpmMax);
        copy.advancedRpmOverride = advancedRpmValues.fixedRpm();
        copy.advancedRpmMin = advancedRpmValues.minRpm();
        copy.advancedRpmMax = advancedRpmValues.maxRpm();
        AccuracyRampPolicy.Range accuracyRange = AccuracyRampPolicy.normalizeRange(
                copy.accuracy,
                copy.accuracyRampMaxAccuracy,
                copy.accuracyRampEnabled);
        copy.accuracy = accuracyRange.startAccuracy();
        copy.accuracyRampMaxAccuracy = accuracyRange.maxAccuracy();
        AccuracyRampPolicy.Range advancedAccuracyRange = AccuracyRampPolicy.normalizeRange(
                copy.advancedAccuracy,
                copy.advancedAccuracyRampMaxAccuracy,
                copy.advancedAccuracyRampEnabled);
        copy.advancedAccuracy = advancedAccuracyRange.startAccuracy();
        copy.advancedAccuracyRampMaxAccuracy = advancedAccuracyRange.maxAccuracy();
        if (isLrtacticalLoaded()) {
            GrenadeChoice choice = grenadeChoiceFor(copy.grenadeThrowableId);
            if (choice != null) {
                copy.grenadeThrowableId = choice.throwableId;
                copy.grenadeItemId = choice.itemId;
            }
        } else {
            copy.grenadeEnabled = false;
        }
        return copy;
    }

    /**
     * Resolves the frame layout afresh on every call from field_22789 and field_22790, so its
     * result tracks the current values of those fields.
     */
    private double renderScale() {
        return TaczNpcFireEditorFrameLayout.resolve(field_22789, field_22790).scale();
    }

    /**
     * Converts to editor coordinates by dividing by the scale; with a scale of 2.0, a mouse value
     * of 300 becomes 150.
     */
    private double toEditorMouse(double value) {
        return value / renderScale();
    }

    private int editorWidth() {
        return TaczNpcFireEditorFrameLayout.resolve(field_22789, field_22790).editorWidth();
    }

    private int editorHeight() {
        return TaczNpcFireEditorFrameLayout.resolve(field_22789, field_22790).editorHeight();
    }

    private int panelWidth() {
        return TaczNpcFireEditorFrameLayout.panelWidth(editorWidth());
    }

    private int panelLeft(int panelWidth) {
        return TaczNpcFireEditorFrameLayout.panelLeft(editorWidth(), panelWidth);
    }

    private int panelTop() {
        return TaczNpcFireEditorFrameLayout.panelTop(editorHeight());
    }

    /**
     * Content is inset 14 on each side, which is why contentWidth subtracts 28.
     */
    private int contentX(int left) {
        return left + 14;
    }

    private int contentWidth(int panelWidth) {
        return panelWidth - 28;
    }

    /**
     * Converts a screen Y into a content-space Y by undoing the scroll. For example screenY 250,
     * offset 100 and area top 50 record 300. Only ever increases contentHeight.
     */
    private void recordContentBottom(int screenY) {
        int bottom = screenY + contentScrollOffset - contentAreaY;
        contentHeight = Math.max(contentHeight, bottom);
    }

    /**
     * Makes the content tall enough for the last quick-view section to scroll up to 8 below the
     * area top. With bottom equal to panelTop plus areaHeight minus 8, the maximum scroll equals
     * that section's content Y minus 8.
     */
    private void recordAiContentBottom(TaczNpcFireAiLayout layout) {
        List<TaczNpcFireAiLayout.Section> sections = layout.quickViewSections();
        if (sections.isEmpty()) {
            return;
        }
        TaczNpcFireAiLayout.Section last = sections.get(sections.size() - 1);
        int naturalBottom = layout.contentBottomY() + 12;
        int quickViewAlignedBottom = last.panelTopY() + contentAreaHeight - 8;
        recordContentBottom(Math.max(naturalBottom, quickViewAlignedBottom));
    }

    private int maxContentScroll() {
        return Math.max(0, contentHeight - contentAreaHeight);
    }

    private int contentScrollbarX() {
        return contentAreaX + contentAreaWidth + 3;
    }

    /**
     * Thumb height is proportional to the visible fraction, with a minimum of 18. For an area of
     * 200 and content of 800, the thumb is 50. Content shorter than the area gives a full-height
     * thumb.
     */
    private int contentScrollbarThumbHeight() {
        return Math.max(18, contentAreaHeight * contentAreaHeight / Math.max(contentAreaHeight, contentHeight));
    }

    /**
     * Maps the offset onto the thumb's travel. With travel 150, offset 300 and maximum 600, the
     * thumb sits 75 below the area top. The Math.max(1, …) guards prevent division by zero.
     */
    private int contentScrollbarThumbY() {
        int travel = Math.max(1, contentAreaHeight - contentScrollbarThumbHeight());
        return contentAreaY + travel * contentScrollOffset / Math.max(1, maxContentScroll());
    }

    /**
     * The track is 13 wide, just right of the content area. A pending percent edit that fails
     * validation swallows the click without scrolling. Pressing on the thumb keeps the grab point.
     * Pressing elsewhere on the track centres the thumb under the pointer and jumps immediately.
     */
    private boolean beginContentScrollbarDrag(double mouseX, double mouseY) {
        if (maxContentScroll() > 0
                && contains(contentScrollbarX(), contentAreaY, 13, contentAreaHeight, mouseX, mouseY)) {
            if (!validActivePoolEdits()) {
                return true;
            }
            syncDraftFromWidgets();
            int thumbY = contentScrollbarThumbY();
            int thumbHeight = contentScrollbarThumbHeight();
            if (contains(contentScrollbarX(), thumbY, 13, thumbHeight, mouseX, mouseY)) {
                contentScrollbarDragging = true;
                contentScrollbarDragOffset = (int) mouseY - thumbY;
            } else {
                contentScrollbarDragging = true;
                contentScrollbarDragOffset = thumbHeight / 2;
                updateContentScrollFromMouse(mouseY);
            }
            return true;
        }
        return false;
    }

    /**
     * Inverse of contentScrollbarThumbY. For example a thumb top 75 below the area, with travel
     * 150 and maximum 600, gives offset 300. The thumb is clamped to the track before mapping, and
     * the offset is then clamped to 0..maximum.
     */
    private void updateContentScrollFromMouse(double mouseY) {
        int thumbHeight = contentScrollbarThumbHeight();
        int travel = Math.max(1, contentAreaHeight - thumbHeight);
        int thumbY = Math.max(
                contentAreaY,
                Math.min((int) mouseY - contentScrollbarDragOffset, contentAreaY + travel));
        contentScrollOffset = Math.max(0, Math.min(maxContentScroll(), (thumbY - contentAreaY) * maxContentScroll() / travel));
        choiceFlyoutType = ChoiceFlyoutType.NONE;
        method_37067();
        method_25426();
    }

    /**
     * Consumes every wheel event over the area, even when nothing can scroll. Each delta unit
     * moves 22, rounded up, with a minimum of 1. A delta of 1 moves 22, and 0.3 moves 7; positive
     * delta scrolls toward the top.
     */
    private boolean scrollContentArea(double mouseX, double mouseY, double delta) {
        if (!contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)) {
            return false;
        }
        if (!validActivePoolEdits()) {
            return true;
        }
        int maxScroll = maxContentScroll();
        if (maxScroll <= 0) {
            return true;
        }
        syncDraftFromWidgets();
        int step = Math.max(1, (int) Math.ceil(Math.abs(delta) * 22.0));
        int next = contentScrollOffset + (delta > 0.0 ? -step : step);
        contentScrollOffset = Math.max(0, Math.min(next, maxScroll));
        choiceFlyoutType = ChoiceFlyoutType.NONE;
        method_37067();
        method_25426();
        return true;
    }

    /**
     * Active only on the armor category with the pointer inside both the content area and the
     * list. A pending armor percent edit is committed before scrolling. If scrollPool does not
     * consume the wheel, for instance at a list end, false lets the content area scroll instead.
     */
    private boolean scrollArmorPoolList(double mouseX, double mouseY, double delta) {
        if (activeCategory != Category.ARMOR || armorPoolListWidth <= 0 || armorPoolListHeight <= 0
                || !armorPoolListContains(mouseX, mouseY)) {
            return false;
        }
        if (!validActivePoolEdits()) {
            return true;
        }
        int poolSize = draft.armorPool == null ? 0 : draft.armorPool.size();
        commitArmorPoolPercentEdit(false);
        ArmorCategoryLayout.PoolScrollUpdate update = ArmorCategoryLayout.scrollPool(poolSize, armorPoolScroll, delta);
        if (!update.consumesWheel()) {
            return false;
        }
        if (update.scroll() != armorPoolScroll) {
            armorPoolScroll = update.scroll();
        }
        return true;
    }

    /**
     * Measures the pool with its scrollbar enabled and proceeds only if the list can scroll. The
     * track is the rightmost 13 of the list, and a press on the track outside the visible content
     * area is ignored. An invalid pending edit swallows the press.
     */
    private boolean beginArmorPoolScrollbarDrag(double mouseX, double mouseY) {
        int poolSize = draft.armorPool == null ? 0 : draft.armorPool.size();
        ArmorCategoryLayout.Metrics layout = ArmorCategoryLayout.measure(poolSize, true);
        if (activeCategory != Category.ARMOR
                || layout.maxPoolScroll() <= 0
                || armorPoolListWidth <= 0 || armorPoolListHeight <= 0
                || !contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)) {
            return false;
        }
        if (!validActivePoolEdits()) {
            return true;
        }
        int trackX = armorPoolScrollbarX();
        if (!contains(trackX, armorPoolListY, 13, armorPoolListHeight, mouseX, mouseY)) {
            return false;
        }
        commitArmorPoolPercentEdit(false);

        int thumbY = armorPoolListY + ArmorCategoryLayout.poolScrollbarThumbOffset(poolSize, armorPoolScroll);
        int thumbHeight = ArmorCategoryLayout.poolScrollbarThumbHeight(poolSize);
        if (contains(trackX, thumbY, 13, thumbHeight, mouseX, mouseY)) {
            // Rounds the mouse Y rather than truncating it, matching
            // updateArmorPoolScrollFromMouse so the thumb does not jump by one when dragging
            // starts.
            armorPoolScrollbarDragOffset = (int) Math.round(mouseY) - thumbY;
        } else {
            armorPoolScrollbarDragOffset = thumbHeight / 2;
            updateArmorPoolScrollFromMouse(mouseY);
        }
        armorPoolScrollbarDragging = true;
        return true;
    }

    /**
     * Converts the pointer into a thumb offset relative to the list top, minus the grab offset,
     * and lets ArmorCategoryLayout map that offset back to a scroll index.
     */
    private void updateArmorPoolScrollFromMouse(double mouseY) {
        int poolSize = draft.armorPool == null ? 0 : draft.armorPool.size();
        int thumbTop = (int) Math.round(mouseY) - armorPoolScrollbarDragOffset - armorPoolListY;
        armorPoolScroll = ArmorCategoryLayout.poolScrollFromThumbOffset(poolSize, thumbTop);
    }

    /**
     * The scrollbar track occupies the last 13 of the list width.
     */
    private int armorPoolScrollbarX() {
        return armorPoolListX + armorPoolListWidth - 13;
    }

    private boolean armorPoolListContains(double mouseX, double mouseY) {
        return contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)
                && contains(armorPoolListX, armorPoolListY, armorPoolListWidth, armorPoolListHeight, mouseX, mouseY);
    }

    /**
     * Works only in advanced quick-nav mode or on the VISUAL category. The first non-null region
     * under the pointer jumps the content to that region's target, clamped to the current scroll
     * range. The draft is synced first so the rebuild does not discard typed values.
     */
    private boolean handleAdvancedQuickNavClick(double mouseX, double mouseY) {
        if (!advancedQuickNavActive() && activeCategory != Category.VISUAL) {
            return false;
        }
        for (QuickNavRegion region : quickNavRegions) {
            if (region != null && contains(region.x, region.y, region.width, region.height, mouseX, mouseY)) {
                syncDraftFromWidgets();
                contentScrollOffset = Math.max(0, Math.min(region.targetScroll, maxContentScroll()));
                choiceFlyoutType = ChoiceFlyoutType.NONE;
                method_37067();
                method_25426();
                return true;
            }
        }
        return false;
    }
}
