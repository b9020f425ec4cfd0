/*
 * A client-side editor screen for one NPC's fire policy, identified by entityId, whose widgets
 * edit a draft policy snapshot. Paths that change the view first call syncDraftFromWidgets, update
 * state fields such as activeCategory, contentScrollOffset and the flyout flags, and then call
 * method_37067 followed by method_25426. Saving validates the accuracy ramps, then the weapon,
 * skin and armor pool totals, in that order, and jumps to the first category that fails. If every
 * check passes, it sends the snapshot and any pending inventory slot selections over the network.
 * Closing asks for confirmation while changes are unsaved, and handing off to a child screen skips
 * the preview and core GUI teardown.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;
import net.lorvifen.tacznpcfire.DwGunLoadout;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * Chooses which hand's gun loadout the gun category edits. When a ranged or offhand pool fails
     * validation, saveConfig sets it to that pool's hand: true for OFFHAND and false for RANGED.
     */
    private boolean leftGunHand;
    private final int entityId;
    private final TaczNpcFireConfigViewModel viewModel;
    private final TaczNpcFirePolicySnapshot draft;
    private final List<Field> fields = new ArrayList<>();
    private final List<InputFrame> inputFrames = new ArrayList<>();
    private boolean closeConfirmOpen;
    private boolean forceClose;
    /**
     * A value of -1 means no inventory slot is pending. Any other value in either slot field
     * counts as an unsaved change and is sent with the save, after which both slots return to -1.
     */
    private int selectedGunSlot = -1;
    private class_1799 selectedGunStack = class_1799.field_8037;
    private int selectedMeleeSlot = -1;
    private class_1799 selectedMeleeStack = class_1799.field_8037;
    /**
     * Each pool type has at most one in-progress percent edit. A non-null value holds typed text
     * not yet committed; allowEditorNavigation validates and commits it, and switchCategory
     * discards it.
     */
    private WeaponPoolPercentEdit activeWeaponPoolPercentEdit;
    private ArmorPoolPercentEdit activeArmorPoolPercentEdit;
    private SkinPoolPercentEdit activeSkinPoolPercentEdit;
    /**
     * Preview entity state, cleared only when the screen is removed without a child-screen
     * transition.
     */
    private class_1309 detachedPreviewNpc;
    private class_1309 detachedPreviewSource;
    private String detachedPreviewModelKey = "";
    private Category activeCategory = Category.OVERVIEW;
    private AiSubCategory aiSubCategory = AiSubCategory.ADVANCED;
    private ChoiceFlyoutType choiceFlyoutType = ChoiceFlyoutType.NONE;
    /**
     * Reset to 0 by category switches, full JSON imports and validation reveals.
     * revealInvalidAccuracyRamp can then move it to a section's position.
     */
    private int contentScrollOffset;
    private class_4185 grenadeChoiceButton;
    private boolean grenadeChoiceFlyoutOpen;
    /**
     * The flyout rectangle and its inner list geometry are recomputed every time the grenade
     * button is added.
     */
    private int grenadeChoiceFlyoutX;
    private int grenadeChoiceFlyoutY;
    private int grenadeChoiceFlyoutWidth;
    private int grenadeChoiceFlyoutHeight;
    private int grenadeChoiceListX;
    private int grenadeChoiceListY;
    private int grenadeChoiceListWidth;
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private boolean targetModFlyoutOpen;
    private TargetJsonFlyoutMode targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
    /**
     * Shared status line. Besides JSON import and export messages, validation failures write their
     * message and their own color here.
     */
    private String targetJsonStatus = "";
    private int targetJsonStatusColor = 14212584;
    private boolean fireModeFlyoutOpen;
    private boolean movementSpeedFlyoutOpen;
    private boolean tacticalMoveFlyoutOpen;
    /**
     * Set just before the editor hub is opened, so removing this screen keeps the preview state
     * and skips notifyCoreGuiClosed.
     */
    private boolean childScreenTransition;

    private enum AiSubCategory {
        GENERAL,
        ADVANCED
    }

    private enum WeaponPoolKind {
        RANGED,
        OFFHAND,
        MELEE
    }

    private enum TargetTagFlyoutMode {
        NONE,
        INCLUDE,
        EXCLUDE
    }

    private enum TargetJsonFlyoutMode {
        NONE,
        IMPORT,
        EXPORT
    }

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
     * Links a text box to its id and label key. Inline fields draw the label on the box's row, 4
     * pixels lower; stacked fields draw it at y, above a box placed 14 pixels lower. The
     * seven-argument constructor marks the field as scroll content.
     */
    private static final class Field {
        final String id;
        final String labelKey;
        final class_342 box;
        final int labelX;
        final int labelY;
        final int labelWidth;
        final boolean inline;
        final boolean scrollContent;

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

    /**
     * Rectangle of a box's frame, recorded separately because every field builder here turns the
     * box's own border off. All builders shown pass scrollContent as true.
     */
    private static final class InputFrame {
        final class_342 box;
        final int x;
        final int y;
        final int width;
        final int height;
        final boolean scrollContent;

        InputFrame(class_342 box, int x, int y, int width, int height, boolean scrollContent) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scrollContent = scrollContent;
        }
    }

    /**
     * Names the failing pool kind so saveConfig can pick the category and gun hand to reveal. A
     * null message becomes empty text.
     */
    private static final class WeaponPoolValidation {
        final WeaponPoolKind kind;
        final String message;

        WeaponPoolValidation(WeaponPoolKind kind, String message) {
            this.kind = kind;
            this.message = message == null ? "" : message;
        }
    }

    /**
     * advanced tells whether the general ramp or the advanced ramp failed, which decides the AI
     * sub-category that is shown.
     */
    private static final class AccuracyRampValidation {
        final boolean advanced;
        final String message;

        AccuracyRampValidation(boolean advanced, String message) {
            this.advanced = advanced;
            this.message = message == null ? "" : message;
        }
    }

    /**
     * Button width is clamped to 160..220, so a width of 300 gives 220 and a width of 100 gives
     * 160. The flyout's position comes from the editor size, not from the button's position.
     */
    private void addGrenadeChoiceButton(int x, int y, int width) {
        normalizeGrenadeChoice();
        int buttonWidth = Math.min(220, Math.max(160, width));
        this.grenadeChoiceButton = addButtonLiteral(x, y, buttonWidth, grenadeChoiceButtonLabel(),
                "tooltip.tacznpcfire.grenade_choice", ignored -> {
            // Toggling syncs the draft first and clears every other flyout mode and flag, so only
            // the grenade flyout can be open after the rebuild.
            syncDraftFromWidgets();
            this.grenadeChoiceFlyoutOpen = !this.grenadeChoiceFlyoutOpen;
            this.choiceFlyoutType = ChoiceFlyoutType.NONE;
            this.targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            this.targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            this.targetModFlyoutOpen = false;
            this.fireModeFlyoutOpen = false;
            this.movementSpeedFlyoutOpen = false;
            this.tacticalMoveFlyoutOpen = false;
            method_37067();
            method_25426();
        });
        addScrollControlled(this.grenadeChoiceButton);
        addMasterControlled(this.grenadeChoiceButton);
        var metrics = TaczNpcFireFlyoutMetrics.panel(editorWidth(), editorHeight());
        this.grenadeChoiceFlyoutWidth = metrics.width();
        this.grenadeChoiceFlyoutHeight = metrics.height();
        this.grenadeChoiceFlyoutX = metrics.x();
        this.grenadeChoiceFlyoutY = metrics.y();
        // The list is inset 8 pixels on each side and 24 below the panel top, which is why its
        // width is the panel width minus 16.
        this.grenadeChoiceListX = this.grenadeChoiceFlyoutX + 8;
        this.grenadeChoiceListY = this.grenadeChoiceFlyoutY + 24;
        this.grenadeChoiceListWidth = this.grenadeChoiceFlyoutWidth - 16;
        addTourStep(x, y, buttonWidth, 18, tr("screen.tacznpcfire.grenade_type"), "tooltip.tacznpcfire.grenade_choice");
    }

    private class_342 addField(int x, int y, int width, String id, String labelKey, String tooltipKey, String value) {
        // The label is on the left and the box on the same row. Width 300 gives a 92-wide box, a
        // 200-wide label and the box at x + 208; width 120 gives 48 and 64. Both parts have a
        // floor of 48, so for widths below 104 the row is wider than width.
        int boxWidth = Math.min(92, Math.max(48, width / 3));
        int labelWidth = Math.max(48, width - boxWidth - 8);
        int boxX = x + labelWidth + 8;
        class_342 box = new DwEditorTextField(this.field_22793, boxX, y, boxWidth, 18,
                TaczNpcFireText.literal(tr(labelKey)));
        setBoxMaxLength(box, 96);
        setBoxBordered(box, false);
        setBoxValue(box, value);
        this.inputFrames.add(new InputFrame(box, boxX, y, boxWidth, 18, true));
        this.fields.add(new Field(id, labelKey, box, x, y + 4, labelWidth, true));
        method_37063(box);
        addScrollControlled(box);
        addMasterControlled(box);
        // Of the builders in this file, only addField passes the box and its id to
        // serverControlled.
        serverControlled(box, id);
        // The tour and hover area starts one pixel above the box, is 20 high and spans label,
        // 8-pixel gap and box.
        addTourStep(x, y - 1, labelWidth + 8 + boxWidth, 20, tr(labelKey), tooltipKey);
        addWidgetHover(x, y - 1, labelWidth + 8 + boxWidth, 20, tooltipKey);
        return box;
    }

    private class_342 addCompactMeleeCustomField(int x, int y, int width, String id, String labelKey, String tooltipKey,
            String value) {
        // Narrower variant with a box 42 to 48 wide, a 6-pixel gap and a 32-character limit. Width
        // 150 gives a 48-wide box, a 96-wide label and the box at x + 102.
        int boxWidth = Math.min(48, Math.max(42, width / 3));
        int labelWidth = Math.max(44, width - boxWidth - 6);
        int boxX = x + labelWidth + 6;
        class_342 box = new DwEditorTextField(this.field_22793, boxX, y, boxWidth, 18,
                TaczNpcFireText.literal(tr(labelKey)));
        setBoxMaxLength(box, 32);
        setBoxBordered(box, false);
        setBoxValue(box, value);
        this.inputFrames.add(new InputFrame(box, boxX, y, boxWidth, 18, true));
        this.fields.add(new Field(id, labelKey, box, x, y + 4, labelWidth, true));
        method_37063(box);
        addScrollControlled(box);
        addMasterControlled(box);
        addTourStep(x, y - 1, labelWidth + 6 + boxWidth, 20, tr(labelKey), tooltipKey);
        addWidgetHover(x, y - 1, labelWidth + 6 + boxWidth, 20, tooltipKey);
        return box;
    }

    private class_342 addStackedField(int x, int y, int width, String id, String labelKey, String tooltipKey,
            String value) {
        // The label sits on row y and the box 14 pixels below it. The 33-high hover area starts at
        // y - 1 and ends at y + 32, which is the box's bottom edge.
        int frameY = y + 14;
        class_342 box = new DwEditorTextField(this.field_22793, x, frameY, width, 18,
                TaczNpcFireText.literal(tr(labelKey)));
        setBoxMaxLength(box, 96);
        setBoxBordered(box, false);
        setBoxValue(box, value);
        this.inputFrames.add(new InputFrame(box, x, frameY, width, 18, true));
        this.fields.add(new Field(id, labelKey, box, x, y, width, false));
        method_37063(box);
        addScrollControlled(box);
        addMasterControlled(box);
        addTourStep(x, y - 1, width, 33, tr(labelKey), tooltipKey);
        addWidgetHover(x, y - 1, width, 33, tooltipKey);
        return box;
    }

    private class_342 addLongStackedField(int x, int y, int width, String id, String labelKey, String tooltipKey,
            String value, int maxLength) {
        // Same layout as addStackedField, but the length limit is chosen by the caller and a null
        // value is shown as empty text.
        int frameY = y + 14;
        class_342 box = new DwEditorTextField(this.field_22793, x, frameY, width, 18,
                TaczNpcFireText.literal(tr(labelKey)));
        setBoxMaxLength(box, maxLength);
        setBoxBordered(box, false);
        setBoxValue(box, value == null ? "" : value);
        this.inputFrames.add(new InputFrame(box, x, frameY, width, 18, true));
        this.fields.add(new Field(id, labelKey, box, x, y, width, false));
        method_37063(box);
        addScrollControlled(box);
        addMasterControlled(box);
        addTourStep(x, y - 1, width, 33, tr(labelKey), tooltipKey);
        addWidgetHover(x, y - 1, width, 33, tooltipKey);
        return box;
    }

    private boolean saveConfig() {
        // The checks run in a fixed order. The first failure reveals its category and returns
        // false, and nothing is sent to the network.
        syncDraftFromWidgets();
        AccuracyRampValidation accuracyValidation = invalidAccuracyRamp();
        if (accuracyValidation != null) {
            revealInvalidAccuracyRamp(accuracyValidation);
            return false;
        }
        WeaponPoolValidation validation = invalidWeaponPoolChances();
        if (validation != null) {
            // A melee failure leaves the gun hand alone. Ranged and offhand failures switch the
            // gun editor to the failing hand before the gun category is revealed.
            if (validation.kind != WeaponPoolKind.MELEE) {
                this.leftGunHand = validation.kind == WeaponPoolKind.OFFHAND;
            }
            revealInvalidPool(
                    validation.kind == WeaponPoolKind.MELEE ? Category.MELEE : Category.GUN,
                    validation.message);
            return false;
        }
        String skinValidation = invalidSkinPoolChances();
        if (skinValidation != null) {
            revealInvalidPool(Category.VISUAL, skinValidation);
            return false;
        }
        String armorValidation = invalidArmorPoolChances();
        if (armorValidation != null) {
            revealInvalidPool(Category.ARMOR, armorValidation);
            return false;
        }
        // On success the snapshot is sent with the pending slots. The slots then reset to -1, so
        // hasUnsavedChanges no longer sees a pending selection, and the snapshot is passed to
        // acceptSaved.
        TaczNpcFirePolicySnapshot saved = this.viewModel.snapshotForSave();
        TaczNpcFireNetwork.saveConfig(this.entityId, saved, this.selectedGunSlot, this.selectedMeleeSlot);
        this.selectedGunSlot = -1;
        this.selectedMeleeSlot = -1;
        this.viewModel.acceptSaved(saved);
        // The displayed stacks are re-derived from the saved snapshot's stored weapons through
        // method_46651(1).
        this.selectedGunStack = saved.storedRangedWeapon.method_46651(1);
        this.selectedMeleeStack = saved.storedMeleeWeapon.method_46651(1);
        this.closeConfirmOpen = false;
        return true;
    }

    private AccuracyRampValidation invalidAccuracyRamp() {
        // A ramp needs finite values and a maximum strictly above the base: accuracy 0.5 with a
        // max of 0.5 fails, and so does a NaN value. The general ramp is checked first, so its
        // failure is reported before the advanced one, which is checked only in advanced mode.
        if (this.draft.accuracyRampEnabled
                && (!Double.isFinite(this.draft.accuracy) || !Double.isFinite(this.draft.accuracyRampMaxAccuracy)
                || this.draft.accuracyRampMaxAccuracy <= this.draft.accuracy)) {
            return new AccuracyRampValidation(false, tr("screen.tacznpcfire.validation.accuracy_ramp_order"));
        }
        if (this.draft.advancedMode && this.draft.advancedAccuracyRampEnabled
                && (!Double.isFinite(this.draft.advancedAccuracy)
                || !Double.isFinite(this.draft.advancedAccuracyRampMaxAccuracy)
                || this.draft.advancedAccuracyRampMaxAccuracy <= this.draft.advancedAccuracy)) {
            return new AccuracyRampValidation(true, tr("screen.tacznpcfire.validation.accuracy_ramp_order"));
        }
        return null;
    }

    private void revealInvalidAccuracyRamp(AccuracyRampValidation validation) {
        // Shows the message with the ramp status color, opens the AI category in the matching
        // sub-category and closes all flyouts before the first rebuild.
        this.targetJsonStatus = validation.message;
        this.targetJsonStatusColor = -13210;
        this.activeCategory = Category.AI;
        this.aiSubCategory = validation.advanced ? AiSubCategory.ADVANCED : AiSubCategory.GENERAL;
        this.contentScrollOffset = 0;
        closeOpenFlyouts();
        method_37067();
        method_25426();
        // Scroll to the fire rate section, which holds the accuracy ramp settings.
        List<TaczNpcFireAiLayout.Section> sections = advancedQuickNavSections();
        // The section list is read after the first rebuild, under the newly selected category. If
        // no FIRE_RATE section is found, the view stays at the top after one rebuild.
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).id() == TaczNpcFireAiLayout.SectionId.FIRE_RATE) {
                this.contentScrollOffset = advancedQuickNavTargetScroll(i);
                method_37067();
                method_25426();
                break;
            }
        }
    }

    private void revealInvalidPool(Category category, String message) {
        this.targetJsonStatus = message;
        this.targetJsonStatusColor = 16764006;
        // When the category has to change, switchCategory resets the scroll and rebuilds.
        // Otherwise both happen here, so the failing pool is shown from the top.
        if (this.activeCategory != category) {
            switchCategory(category);
            return;
        }
        this.contentScrollOffset = 0;
        method_37067();
        method_25426();
    }

    private void requestClose() {
        // The first close request with unsaved changes only opens the confirmation prompt.
        // forceClose skips that check and is set before closeToParent, so later requests skip it
        // too.
        if (!this.forceClose && hasUnsavedChanges()) {
            this.closeConfirmOpen = true;
            return;
        }
        this.forceClose = true;
        closeToParent();
    }

    @Override
    public void method_25419() {
        // Routes the standard close action through the unsaved-changes check.
        requestClose();
    }

    @Override
    public void method_25432() {
        // A child-screen transition only stops the sound preview. A real close also drops the
        // preview entities and calls notifyCoreGuiClosed.
        if (this.childScreenTransition) {
            stopSoundPreview();
            super.method_25432();
            return;
        }
        stopSoundPreview();
        this.detachedPreviewNpc = null;
        this.detachedPreviewSource = null;
        this.detachedPreviewModelKey = "";
        notifyCoreGuiClosed();
        super.method_25432();
    }

    private boolean hasUnsavedChanges() {
        // Syncs first so that text typed into widgets is included in the comparison. A pending gun
        // or melee slot counts as a change even if the draft matches.
        syncDraftFromWidgets();
        boolean selectionChanged = this.selectedGunSlot != -1 || this.selectedMeleeSlot != -1;
        return this.viewModel.hasUnsavedChanges(selectionChanged);
    }

    // Pool weights are stored in hundredths of a percent, so a complete pool sums to 10000.
    private WeaponPoolValidation invalidWeaponPoolChances() {
        // Pools are checked in the order RANGED, OFFHAND, MELEE, and the first bad one is
        // returned. The offhand pool is skipped unless dual wielding is on, the loadout is not
        // shared and the left hand uses DEFAULT mode.
        for (WeaponPoolKind kind : WeaponPoolKind.values()) {
            if (kind == WeaponPoolKind.OFFHAND && (!this.draft.dualWieldTacz || this.draft.gunLoadout.shared
                    || this.draft.gunLoadout.left.mode != DwGunLoadout.Mode.DEFAULT)) {
                continue;
            }
            List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool = weaponPool(kind);
            // Null, empty and single-entry pools are not checked. For example, two entries
            // weighing 5000 and 4000 total 9000, which fails, and 9000 is passed to the message.
            if (pool == null || pool.size() <= 1) continue;
            int total = WeightedPoolEditorModel.totalWeaponPoolWeight(pool);
            if (total != 10000) {
                return new WeaponPoolValidation(kind, poolChanceTotalMessage(total));
            }
        }
        return null;
    }

    private String invalidSkinPoolChances() {
        // Skins follow the same rule as weapon pools: only pools with two or more entries must
        // total exactly 10000.
        if (this.draft.skinPool == null || this.draft.skinPool.size() <= 1) return null;
        int total = WeightedPoolEditorModel.totalSkinPoolWeight(this.draft.skinPool);
        return total == 10000 ? null : poolChanceTotalMessage(total);
    }

    private String invalidArmorPoolChances() {
        // Armor uses the same single-entry exemption and exact total as skins.
        if (this.draft.armorPool == null || this.draft.armorPool.size() <= 1) return null;
        int total = WeightedPoolEditorModel.totalArmorPoolWeight(this.draft.armorPool);
        return total == 10000 ? null : poolChanceTotalMessage(total);
    }

    private boolean allowEditorNavigation() {
        // Navigation is refused while any flyout, the close prompt or the tour is open. Percent
        // text for all three pools is validated before any of it is committed, so one bad field
        // also blocks committing the others.
        if (isAnyFlyoutOpen() || this.closeConfirmOpen || isTourActive()) return false;
        if (!validActivePoolEdits()) return false;
        commitWeaponPoolPercentEdit(false);
        commitArmorPoolPercentEdit(false);
        commitSkinPoolPercentEdit(false);
        return true;
    }

    private boolean validActivePoolEdits() {
        // A pool with no active edit counts as valid. Otherwise its typed text must pass
        // validPoolPercentInput.
        boolean valid = (this.activeWeaponPoolPercentEdit == null
                || WeightedPoolEditorModel.validPoolPercentInput(this.activeWeaponPoolPercentEdit.text))
                && (this.activeArmorPoolPercentEdit == null
                || WeightedPoolEditorModel.validPoolPercentInput(this.activeArmorPoolPercentEdit.text))
                && (this.activeSkinPoolPercentEdit == null
                || WeightedPoolEditorModel.validPoolPercentInput(this.activeSkinPoolPercentEdit.text));
        if (!valid) {
            // On failure the status line shows the invalid-percent message, and the caller aborts.
            this.targetJsonStatus = tr("screen.tacznpcfire.editor.invalid_percent");
            this.targetJsonStatusColor = -29570;
        }
        return valid;
    }

    private void openEditorHub() {
        if (!allowEditorNavigation()) return;
        syncDraftFromWidgets();
        // The flag is set before the new screen is shown, so this screen's removal takes the
        // child-transition path. The hub receives this screen as its parent, along with
        // openEasyNpcBuilder.
        this.childScreenTransition = true;
        class_310.method_1551().method_1507(new DwEditorHubScreen(this, this.entityId, this::openEasyNpcBuilder));
    }

    private void replaceEditorDraft(String json) {
        // A JSON profile replaces the draft only when navigation is allowed, and the editor then
        // starts from the top.
        if (!allowEditorNavigation()) return;
        importFullJsonProfile(json);
        this.contentScrollOffset = 0;
        method_37067();
        method_25426();
    }

    private void switchCategory(Category category) {
        // Percent validation runs before the same-category check, so even reselecting the current
        // category can post the invalid-percent status. Unavailable categories are ignored.
        if (!validActivePoolEdits()) return;
        if (category == this.activeCategory || !isCategoryAvailable(category)) return;
        syncDraftFromWidgets();
        // History is not recorded while a history restore is driving the switch.
        if (!this.restoringEditorHistory) this.editorHistory.visit(category);
        this.activeCategory = category;
        // Switching ends any tour step, returns to the top and closes every flyout except the
        // grenade flyout.
        this.activeTourIndex = -1;
        this.contentScrollOffset = 0;
        this.choiceFlyoutType = ChoiceFlyoutType.NONE;
        this.fireModeFlyoutOpen = false;
        this.movementSpeedFlyoutOpen = false;
        this.tacticalMoveFlyoutOpen = false;
        this.targetModFlyoutOpen = false;
        this.targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
        this.targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        // Open percent edits are dropped here without being committed.
        this.activeWeaponPoolPercentEdit = null;
        this.activeArmorPoolPercentEdit = null;
        this.activeSkinPoolPercentEdit = null;
        method_37067();
        method_25426();
        // The pose library is requested from the server at most once per screen, because
        // receivePoseLibrary also sets the flag.
        if (category == Category.POSE && !this.poseLibraryRequested) {
            this.poseLibraryRequested = true;
            TaczNpcFireNetwork.requestPoseLibrary(this.entityId);
        }
    }

    void receivePoseLibrary(List<String> profiles, String displayRoot) {
        // Replaces the list with distinct non-blank names sorted ignoring case, so [b, A, blank,
        // b] becomes [A, b]. A null list leaves it empty.
        this.poseLibraryProfiles.clear();
        if (profiles != null) profiles.stream()
                .filter(value -> value != null && !value.isBlank())
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .forEach(this.poseLibraryProfiles::add);
        // A null or blank root keeps the previous display root.
        if (displayRoot != null && !displayRoot.isBlank()) {
            this.poseLibraryDisplayRoot = displayRoot;
        }
        this.poseLibraryRequested = true;
        // Scroll is clamped because the list may have shrunk. The rebuild happens only when the
        // pose category is on screen.
        this.poseFlyoutScroll = clampPoseFlyoutScroll(this.poseFlyoutScroll);
        if (this.activeCategory == Category.POSE) {
            method_37067();
            method_25426();
        }
    }
}
