/*
 * Builds the widgets for whichever settings category is active on a config screen that edits a
 * TaczNpcFirePolicySnapshot held in draft. addCategoryFields first derives shared column geometry
 * from the available width, then branches on activeCategory: each branch lays out toggles, text
 * fields and buttons at growing y offsets, seeds them from draft values, and passes them to
 * registration helpers such as addMasterControlled and addScrollControlled. Each branch ends by
 * reporting the bottom y of its content. Widget references are kept in fields so other code can
 * read the edited values back. Several flyout state fields track which popup is open, and the
 * fire-modes handler closes all other flyouts when it toggles its own.
 */
package net.lorvifen.tacznpcfire.client;
import java.util.ArrayList;
import java.util.List;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * Picks which hand's reload fields the AMMO category shows: addLeftReloadFields when true,
     * addRightReloadFields otherwise.
     */
    private boolean leftGunHand;
    /**
     * Working copy of the policy being edited; every field and toggle below is seeded from it, and
     * syncDraftFromWidgets copies widget contents back into it.
     */
    private final TaczNpcFirePolicySnapshot draft;
    /**
     * Pairs each skin pool text box with its index in draft.skinPool, so a box can be mapped back
     * to its entry even when null entries were skipped.
     */
    private final List<SkinPoolValueBox> skinPoolValueBoxes = new ArrayList<>();
    /**
     * Position and size recorded for each text box created here, alongside the box itself.
     */
    private final List<InputFrame> inputFrames = new ArrayList<>();
    /**
     * Cleared after the AI policy fields are added, so it is false while the hearing policy fields
     * are built.
     */
    private boolean buildingAdvancedControls;
    /**
     * Decides which branch of addCategoryFields runs; starts on OVERVIEW.
     */
    private Category activeCategory = Category.OVERVIEW;
    private Toggle visualAlertIcons;
    /**
     * Assigned by both the FIRE and AMMO branches, so it refers to the toggle from whichever of
     * those categories was built last; the same holds for fallbackToMelee and fallbackToUnarmed.
     */
    private Toggle ammoAwareSwitching;
    private Toggle fallbackToMelee;
    private Toggle fallbackToUnarmed;
    private Toggle coverEnabled;
    private Toggle coverOnReload;
    private Toggle coverOnDamage;
    private Toggle coverOnLowHealth;
    private Toggle coverOnRepeatedDamage;
    private Toggle coverOnGrenade;
    private Toggle coverPeekEnabled;
    private Toggle ammoExhaustionRecovery;
    private class_4185 fireModesButton;
    private class_4185 stanceModeButton;
    private class_4185 advancedDefaultStanceButton;
    private class_4185 stanceButton;
    private class_4185 advancedConditionButton;
    private class_4185 movementSpeedsButton;
    /**
     * NONE means no choice flyout is open; the fire-modes handler resets it to NONE so only one
     * popup is open at a time.
     */
    private ChoiceFlyoutType choiceFlyoutType = ChoiceFlyoutType.NONE;
    private Toggle supplyAmmo;
    private Toggle grenadeEnabled;
    private class_342 newSkinPoolValueBox;
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    /**
     * Skin source mode passed to skinSourceLabel to label the box for a new skin pool entry.
     */
    private int visualSkinSourceMode = 0;
    /**
     * Text typed into the new-entry box, copied into newSkinPoolValueBox each time the VISUAL
     * category is built, so the text is kept when the box is recreated.
     */
    private String newSkinPoolValueInput = "";
    private boolean targetModFlyoutOpen;
    private TargetJsonFlyoutMode targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
    private boolean fireModeFlyoutOpen;
    private boolean movementSpeedFlyoutOpen;

    /**
     * Distinguishes the AI category's general view from its advanced view; advanced controls
     * appear only when the draft is also in advanced mode.
     */
    private enum AiSubCategory {
        GENERAL,
        ADVANCED
    }

    /**
     * Whether the target JSON flyout is closed (NONE) or open for import or export.
     */
    private enum TargetJsonFlyoutMode {
        NONE,
        IMPORT,
        EXPORT
    }

    /**
     * Whether the target tag flyout is closed (NONE) or open for editing included or excluded
     * tags.
     */
    private enum TargetTagFlyoutMode {
        NONE,
        INCLUDE,
        EXCLUDE
    }

    /**
     * Identifies which single-choice popup is open; values prefixed ADVANCED_ belong to the
     * advanced rule controls.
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
     * Stores a text box together with the rectangle it was placed at; scrollContent is true for
     * every box created in this file.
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
     * index is the position in draft.skinPool the box was built from, not its position in
     * skinPoolValueBoxes.
     */
    private static final class SkinPoolValueBox {
        final int index;
        final class_342 box;

        SkinPoolValueBox(int index, class_342 box) {
            this.index = index;
            this.box = box;
        }
    }

    /**
     * Shared layout: with width 600 outside AI, controlWidth is min(600, 560) = 560, pairGap is 32
     * because 560 >= 500, column is min(210, max(150, 264)) = 210, rightX is x + 242, actionWidth
     * is 164 and half is min(220, max(120, 276)) = 220. With width 300, pairGap drops to 12,
     * column is clamped up to 150, rightX becomes x + 162 and half becomes 146.
     */
    private void addCategoryFields(int x, int y, int width) {
        int controlWidth = activeCategory == Category.AI ? aiBodyWidth(width) : Math.min(width, 560);
        int pairGap = controlWidth >= 500 ? 32 : 12;
        int column = Math.min(210, Math.max(150, (controlWidth - pairGap) / 2));
        int rightX = x + column + pairGap;
        int actionWidth = Math.min(164, column);
        int half = Math.min(220, Math.max(120, (controlWidth - 8) / 2));
        // Cards start 28 below y, and controls start a further 24 below inside the first card, so
        // y + 52 is where most branches place their first row.
        int firstCardY = y + 28;
        int firstControlY = firstCardY + 24;
        // OVERVIEW has no inputs: it stacks one tour step and one hover region per section, 10
        // pixels apart. Each hover region is 8 pixels wider than its panel on either side, and
        // panels are never narrower than 320.
        if (activeCategory == Category.OVERVIEW) {
            int panelY = firstCardY;
            int panelWidth = Math.max(320, width - 16);
            for (TaczNpcFireOverviewModel.Section section : overviewSections()) {
                int panelHeight = overviewSectionHeight(section);
                addTourStep(x, panelY, panelWidth, panelHeight, tr(section.titleKey()), section.tooltipKey());
                addWidgetHover(x - 8, panelY, panelWidth + 16, panelHeight, section.tooltipKey());
                panelY += panelHeight + 10;
            }
            recordContentBottom(panelY + 4);
            return;
        }
        if (activeCategory == Category.FIRE) {
            y = firstControlY;
            stanceModeButton = addStanceModeButton(x, y, actionWidth);
            addMasterControlled(stanceModeButton);
            // In advanced mode the stance button moves from the right column to its own row below
            // the condition fields, so advancedRuleFieldHeight() must match the space those fields
            // take or later rows overlap them.
            if (draft.advancedMode) {
                advancedConditionButton = addAdvancedConditionButton(rightX, y, actionWidth);
                addMasterControlled(advancedConditionButton);
                y += 30;
                advancedDefaultStanceButton = addAdvancedDefaultStanceButton(x, y, actionWidth);
                addMasterControlled(advancedDefaultStanceButton);
                y += 52;
                addAdvancedConditionFields(x, y, controlWidth, column, rightX);
                y += advancedRuleFieldHeight();
                stanceButton = addStanceButton(x, y, actionWidth);
                addMasterControlled(stanceButton);
                y += 52;
            } else {
                stanceButton = addStanceButton(rightX, y, actionWidth);
                addMasterControlled(stanceButton);
                y += 52;
            }
            movementSpeedsButton = addMovementSpeedsButton(x, y, actionWidth);
            addMasterControlled(movementSpeedsButton);
            // The handler copies widget contents into draft before doing anything else, so values
            // typed into fields are kept in draft. It flips only the fire-modes flyout and forces
            // every other flyout closed before calling method_37067 and method_25426.
            fireModesButton = addButtonLiteral(rightX, y, 132, fireModesLabel(), "tooltip.tacznpcfire.fire_modes", ignored -> {
                syncDraftFromWidgets();
                fireModeFlyoutOpen = !fireModeFlyoutOpen;
                choiceFlyoutType = ChoiceFlyoutType.NONE;
                targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
                targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
                targetModFlyoutOpen = false;
                movementSpeedFlyoutOpen = false;
                method_37067();
                method_25426();
            });
            // Registered both as scroll content and under master control, unlike the other fire
            // buttons, which are only master controlled.
            addScrollControlled(fireModesButton);
            addMasterControlled(fireModesButton);
            y += 52;
            // Numeric fields take their starting text from the draft via toString. Row steps of 30
            // separate rows within a group, and steps of 54 leave extra space between groups.
            addField(x, y, column, "meleeSwitchRange", "screen.tacznpcfire.melee_switch_range", "tooltip.tacznpcfire.melee_switch_range", Double.toString(draft.meleeSwitchRange));
            y += 54;
            ammoAwareSwitching = addToggle(x, y, column, "screen.tacznpcfire.ammo_aware_switching", "tooltip.tacznpcfire.ammo_aware_switching", draft.ammoAwareSwitching);
            fallbackToMelee = addToggle(rightX, y, column, "screen.tacznpcfire.fallback_to_melee", "tooltip.tacznpcfire.fallback_to_melee", draft.fallbackToMelee);
            y += 30;
            fallbackToUnarmed = addToggle(x, y, column, "screen.tacznpcfire.fallback_to_unarmed", "tooltip.tacznpcfire.fallback_to_unarmed", draft.fallbackToUnarmed);
            y += 54;
            addField(x, y, column, "rpmOverride", "screen.tacznpcfire.rpm_override", "tooltip.tacznpcfire.rpm_override", Integer.toString(draft.rpmOverride));
            addField(rightX, y, column, "accuracy", "screen.tacznpcfire.accuracy", "tooltip.tacznpcfire.accuracy", Double.toString(draft.accuracy));
            y += 30;
            addField(x, y, column, "rpmMin", "screen.tacznpcfire.rpm_min", "tooltip.tacznpcfire.rpm_min", Integer.toString(draft.rpmMin));
            addField(rightX, y, column, "rpmMax", "screen.tacznpcfire.rpm_max", "tooltip.tacznpcfire.rpm_max", Integer.toString(draft.rpmMax));
            recordContentBottom(y + 30);
            return;
        }
        // Vertical positions in AI come from aiLayout rather than running y sums, so section
        // offsets are defined in TaczNpcFireAiLayout. Advanced condition fields sit 30 below the
        // advanced condition button.
        if (activeCategory == Category.AI) {
            int initialPolicyY = firstCardY + 22;
            // Both the draft's advanced mode and the ADVANCED sub-category are required; otherwise
            // only the general controls are laid out.
            boolean hasAdvancedControls = draft.advancedMode && activeAiSubCategory() == AiSubCategory.ADVANCED;
            TaczNpcFireAiLayout aiLayout = aiLayout(initialPolicyY, hasAdvancedControls);
            stanceModeButton = addStanceModeButton(x, aiLayout.controlY(TaczNpcFireAiLayout.SectionId.STANCE_MODE), actionWidth);
            addMasterControlled(stanceModeButton);
            if (hasAdvancedControls) {
                int advancedY = aiLayout.controlY(TaczNpcFireAiLayout.SectionId.ADVANCED_RULE);
                advancedConditionButton = addAdvancedConditionButton(x, advancedY, actionWidth);
                addMasterControlled(advancedConditionButton);
                addAdvancedConditionFields(x, advancedY + 30, controlWidth, column, rightX);
            }
            // buildingAdvancedControls is reset right after this call, so hearing fields added
            // next see it as false.
            addAiPolicyFields(x, controlWidth, column, rightX, actionWidth, hasAdvancedControls, aiLayout);
            buildingAdvancedControls = false;
            addHearingPolicyFields(x, controlWidth, column, rightX, half, aiLayout);
            recordAiContentBottom(aiLayout);
            return;
        }
        if (activeCategory == Category.POSE) {
            addPoseCategoryFields(x, firstCardY, width);
            return;
        }
        // COVER is seven trigger toggles in a two-column grid, then paired numeric fields for
        // ratios, counts, radii and millisecond timings, each row 30 below the last.
        if (activeCategory == Category.COVER) {
            y = firstControlY;
            coverEnabled = addToggle(x, y, column, "screen.tacznpcfire.cover.enabled", "tooltip.tacznpcfire.cover.enabled", draft.coverEnabled);
            coverOnReload = addToggle(rightX, y, column, "screen.tacznpcfire.cover.on_reload", "tooltip.tacznpcfire.cover.on_reload", draft.coverOnReload);
            y += 30;
            coverOnDamage = addToggle(x, y, column, "screen.tacznpcfire.cover.on_damage", "tooltip.tacznpcfire.cover.on_damage", draft.coverOnDamage);
            coverOnLowHealth = addToggle(rightX, y, column, "screen.tacznpcfire.cover.on_low_health", "tooltip.tacznpcfire.cover.on_low_health", draft.coverOnLowHealth);
            y += 30;
            coverOnRepeatedDamage = addToggle(x, y, column, "screen.tacznpcfire.cover.on_repeated_damage", "tooltip.tacznpcfire.cover.on_repeated_damage", draft.coverOnRepeatedDamage);
            coverOnGrenade = addToggle(rightX, y, column, "screen.tacznpcfire.cover.on_grenade", "tooltip.tacznpcfire.cover.on_grenade", draft.coverOnGrenade);
            y += 30;
            coverPeekEnabled = addToggle(x, y, column, "screen.tacznpcfire.cover.peek_enabled", "tooltip.tacznpcfire.cover.peek_enabled", draft.coverPeekEnabled);
            y += 54;
            addField(x, y, column, "coverDamageThresholdRatio", "screen.tacznpcfire.cover.damage_ratio", "tooltip.tacznpcfire.cover.damage_ratio", Double.toString(draft.coverDamageThresholdRatio));
            addField(rightX, y, column, "coverLowHealthRatio", "screen.tacznpcfire.cover.low_health_ratio", "tooltip.tacznpcfire.cover.low_health_ratio", Double.toString(draft.coverLowHealthRatio));
            y += 30;
            addField(x, y, column, "coverRepeatedHitCount", "screen.tacznpcfire.cover.repeated_hits", "tooltip.tacznpcfire.cover.repeated_hits", Integer.toString(draft.coverRepeatedHitCount));
            addField(rightX, y, column, "coverDamageWindowMs", "screen.tacznpcfire.cover.damage_window", "tooltip.tacznpcfire.cover.damage_window", Long.toString(draft.coverDamageWindowMs));
            y += 30;
            addField(x, y, column, "coverSearchRadius", "screen.tacznpcfire.cover.search_radius", "tooltip.tacznpcfire.cover.search_radius", Integer.toString(draft.coverSearchRadius));
            addField(rightX, y, column, "coverMinReloadRemainingMs", "screen.tacznpcfire.cover.min_reload_remaining", "tooltip.tacznpcfire.cover.min_reload_remaining", Long.toString(draft.coverMinReloadRemainingMs));
            y += 30;
            addField(x, y, column, "coverHoldMs", "screen.tacznpcfire.cover.hold_ms", "tooltip.tacznpcfire.cover.hold_ms", Long.toString(draft.coverHoldMs));
            addField(rightX, y, column, "coverLowHealthHoldMs", "screen.tacznpcfire.cover.low_health_hold_ms", "tooltip.tacznpcfire.cover.low_health_hold_ms", Long.toString(draft.coverLowHealthHoldMs));
            y += 30;
            addField(x, y, column, "coverCooldownMs", "screen.tacznpcfire.cover.cooldown_ms", "tooltip.tacznpcfire.cover.cooldown_ms", Long.toString(draft.coverCooldownMs));
            addField(rightX, y, column, "coverMaxDurationMs", "screen.tacznpcfire.cover.max_duration_ms", "tooltip.tacznpcfire.cover.max_duration_ms", Long.toString(draft.coverMaxDurationMs));
            y += 30;
            addField(x, y, column, "coverMaxPeekCycles", "screen.tacznpcfire.cover.max_peek_cycles", "tooltip.tacznpcfire.cover.max_peek_cycles", Integer.toString(draft.coverMaxPeekCycles));
            addField(rightX, y, column, "coverMoveSpeed", "screen.tacznpcfire.cover.move_speed", "tooltip.tacznpcfire.cover.move_speed", Double.toString(draft.coverMoveSpeed));
            recordContentBottom(y + 30);
            return;
        }
        // Gun-hand tabs occupy the first row; the reload section starts 62 below it. The supply
        // toggle is placed in the right column of that row before the hand-specific fields fill
        // it.
        if (activeCategory == Category.AMMO) {
            addGunHandTabs(x, firstControlY);
            y = firstControlY + 62;
            supplyAmmo = addToggle(rightX, y, column, "screen.tacznpcfire.supply_ammo", "tooltip.tacznpcfire.supply_ammo", draft.supplyAmmo);
            if (leftGunHand) {
                // The reload helpers return the y of their last row, so the rows after them follow
                // whichever hand's fields were added.
                y = addLeftReloadFields(x, rightX, y, column);
            } else {
                y = addRightReloadFields(x, rightX, y, column);
            }
            y += 54;
            addField(x, y, column, "ammoStock", "screen.tacznpcfire.ammo_stock", "tooltip.tacznpcfire.ammo_stock", Integer.toString(draft.ammoStock));
            addField(rightX, y, column, "ammoStockMax", "screen.tacznpcfire.ammo_stock_max", "tooltip.tacznpcfire.ammo_stock_max", Integer.toString(draft.ammoStockMax));
            y += 54;
            addField(x, y, column, "ammoRegenAmount", "screen.tacznpcfire.ammo_regen_amount", "tooltip.tacznpcfire.ammo_regen_amount", Integer.toString(draft.ammoRegenAmount));
            addField(rightX, y, column, "ammoRegenIntervalMs", "screen.tacznpcfire.ammo_regen_interval", "tooltip.tacznpcfire.ammo_regen_interval", Long.toString(draft.ammoRegenIntervalMs));
            y += 88;
            ammoAwareSwitching = addToggle(x, y, column, "screen.tacznpcfire.ammo_aware_switching", "tooltip.tacznpcfire.ammo_aware_switching", draft.ammoAwareSwitching);
            fallbackToMelee = addToggle(rightX, y, column, "screen.tacznpcfire.fallback_to_melee", "tooltip.tacznpcfire.fallback_to_melee", draft.fallbackToMelee);
            y += 30;
            fallbackToUnarmed = addToggle(x, y, column, "screen.tacznpcfire.fallback_to_unarmed", "tooltip.tacznpcfire.fallback_to_unarmed", draft.fallbackToUnarmed);
            y += 54;
            ammoExhaustionRecovery = addToggle(x, y, column, "screen.tacznpcfire.ammo_exhaustion_recovery", "tooltip.tacznpcfire.ammo_exhaustion_recovery", draft.ammoExhaustionRecoveryEnabled);
            // The delay is stored in milliseconds but shown in seconds: 2500 ms appears as "2.5".
            addField(rightX, y, column, "ammoExhaustionRecoveryDelaySeconds", "screen.tacznpcfire.ammo_exhaustion_recovery_delay_seconds", "tooltip.tacznpcfire.ammo_exhaustion_recovery_delay_seconds", Double.toString(draft.ammoExhaustionRecoveryDelayMs / 1000.0d));
            recordContentBottom(y + 54);
            return;
        }
        if (activeCategory == Category.GRENADE) {
            y = firstControlY;
            grenadeEnabled = addToggle(x, y, half, "screen.tacznpcfire.grenade_enabled", "tooltip.tacznpcfire.grenade_enabled", draft.grenadeEnabled);
            // The damage field is added only when the selected throwable supports damage, so
            // grenadeDamage has no box for other throwables.
            if (TaczNpcFireMod.grenadeSupportsDamage(draft.grenadeThrowableId)) {
                addField(rightX, y, column, "grenadeDamage", "screen.tacznpcfire.grenade_damage", "tooltip.tacznpcfire.grenade_damage", Double.toString(draft.grenadeDamage));
            }
            y += 27;
            addGrenadeChoiceButton(x, y, Math.min(260, controlWidth));
            y += 54;
            addField(x, y, column, "grenadeMinRange", "screen.tacznpcfire.grenade_min_range", "tooltip.tacznpcfire.grenade_min_range", Double.toString(draft.grenadeMinRange));
            addField(rightX, y, column, "grenadeMaxRange", "screen.tacznpcfire.grenade_max_range", "tooltip.tacznpcfire.grenade_max_range", Double.toString(draft.grenadeMaxRange));
            y += 30;
            addField(x, y, column, "grenadeSearchRange", "screen.tacznpcfire.grenade_search_range", "tooltip.tacznpcfire.grenade_search_range", Double.toString(draft.grenadeSearchRange));
            addField(rightX, y, column, "grenadeHpRatio", "screen.tacznpcfire.grenade_hp_ratio", "tooltip.tacznpcfire.grenade_hp_ratio", Double.toString(draft.grenadeHpRatio));
            y += 54;
            addField(x, y, column, "grenadeCooldownTicks", "screen.tacznpcfire.grenade_cooldown_ticks", "tooltip.tacznpcfire.grenade_cooldown_ticks", Long.toString(draft.grenadeCooldownTicks));
            addField(rightX, y, column, "grenadeFuseTicks", "screen.tacznpcfire.grenade_fuse_ticks", "tooltip.tacznpcfire.grenade_fuse_ticks", Integer.toString(draft.grenadeFuseTicks));
            y += 30;
            addField(x, y, column, "grenadePower", "screen.tacznpcfire.grenade_power", "tooltip.tacznpcfire.grenade_power", Double.toString(draft.grenadePower));
            addField(rightX, y, column, "grenadeAngle", "screen.tacznpcfire.grenade_angle", "tooltip.tacznpcfire.grenade_angle", Double.toString(draft.grenadeAngle));
            recordContentBottom(y + 30);
            return;
        }
        if (activeCategory == Category.TARGETS) {
            addTargetCategoryFields(x, firstControlY, width);
            return;
        }
        // ARMOR adds only a tour step here; its content height comes from
        // armorCategoryContentHeight so that scrolling covers whatever is drawn for it.
        if (activeCategory == Category.ARMOR) {
            addTourStep(x, firstCardY, Math.min(360, width), 60, tr("screen.tacznpcfire.category.armor.title"), "tooltip.tacznpcfire.armor_pool");
            recordContentBottom(firstCardY + armorCategoryContentHeight(width));
            return;
        }
        if (activeCategory == Category.VISUAL) {
            y = firstControlY;
            int bodyWidth = TaczNpcFireVisualLayout.bodyWidth(width);
            addTourStep(x, firstCardY, Math.min(360, width), 60, tr("screen.tacznpcfire.category.visual.title"), "tooltip.tacznpcfire.visual_selection");
            // Two toggles fit side by side with a 16 pixel gap, so each gets half of what remains:
            // a body width of 400 gives 192.
            int visualToggleWidth = (bodyWidth - 16) / 2;
            visualAlertIcons = addToggle(x, y, visualToggleWidth, "screen.tacznpcfire.visual_alert_icons", "tooltip.tacznpcfire.visual_alert_icons", draft.visualAlertIcons);
            addMasterControlled(visualAlertIcons.button);
            int presetY = y + 34;
            int controlsWidth = bodyWidth;
            int skinPanelWidth = TaczNpcFireVisualLayout.skinWidth(controlsWidth);
            int skinPanelX = x - 8;
            int skinContentX = skinPanelX + 10;
            // The skin panel's content is at least 338 wide. At that width poolRowX is x + 2,
            // newSkinValueX is x + 98 (24 + 66 + 6 past the row start), newSkinChanceX is x + 246,
            // and the value box is max(120, 142) = 142 wide.
            int skinContentWidth = Math.max(338, skinPanelWidth - 20);
            int poolButtonWidth = skinContentWidth;
            int poolRowX = skinContentX;
            int skinChanceWidth = 64;
            int skinDeleteWidth = 18;
            int skinGap = 6;
            int skinSourceWidth = 66;
            int newSkinValueX = poolRowX + 24 + skinSourceWidth + skinGap;
            int newSkinChanceX = poolRowX + poolButtonWidth - skinChanceWidth - skinDeleteWidth - skinGap * 2;
            int newSkinValueWidth = Math.max(120, newSkinChanceX - newSkinValueX - skinGap);
            Math.max(newSkinValueX + 52 + 8, newSkinChanceX - 94 - skinGap);
            // Vertical stack below presetY (y + 34): the new-entry box sits at +73 and the first
            // existing entry row at +206, with rows 46 apart.
            int skinPoolButtonY = presetY + 58;
            int skinPoolListY = presetY + 122;
            int skinRowY = skinPoolListY + 84;
            int skinRowBoxY = skinPoolButtonY + 15;
            // Box for typing a new skin pool value. It is labelled with the current source mode,
            // limited to 512 characters, drawn without a border, and refilled from
            // newSkinPoolValueInput.
            newSkinPoolValueBox = new DwEditorTextField(field_22793, newSkinValueX, skinRowBoxY, newSkinValueWidth, 18, TaczNpcFireText.literal(skinSourceLabel(visualSkinSourceMode)));
            setBoxMaxLength(newSkinPoolValueBox, 512);
            setBoxBordered(newSkinPoolValueBox, false);
            setBoxValue(newSkinPoolValueBox, newSkinPoolValueInput);
            inputFrames.add(new InputFrame(newSkinPoolValueBox, newSkinValueX, skinRowBoxY, newSkinValueWidth, 18, true));
            method_37063(newSkinPoolValueBox);
            addScrollControlled(newSkinPoolValueBox);
            addMasterControlled(newSkinPoolValueBox);
            addWidgetHover(newSkinValueX, skinPoolButtonY + 15, newSkinValueWidth, 18, "tooltip.tacznpcfire.visual_pool_add_skin");
            addTourStep(poolRowX, skinRowY - 24, poolButtonWidth, 18, tr("screen.tacznpcfire.visual_pool"), "tooltip.tacznpcfire.visual_pool");
            List<TaczNpcFirePolicySnapshot.SkinPoolEntry> entries = draft.skinPool;
            // A null skinPool is treated as empty, so no entry rows are created.
            int entryCount = entries == null ? 0 : entries.size();
            for (int i = 0; i < entryCount; i++) {
                TaczNpcFirePolicySnapshot.SkinPoolEntry entry = entries.get(i);
                // Null entries are skipped but i still advances, so their row slot is left blank
                // and later rows keep positions that match their list index.
                if (entry == null) continue;
                int rowY = skinRowY + i * 46;
                int boxY = rowY + 1;
                class_342 skinPoolValueBox = new DwEditorTextField(field_22793, newSkinValueX, boxY, newSkinValueWidth, 18, TaczNpcFireText.literal(skinSourceLabel(entry.skinType)));
                setBoxMaxLength(skinPoolValueBox, 512);
                setBoxBordered(skinPoolValueBox, false);
                setBoxValue(skinPoolValueBox, skinPoolEntryValue(entry));
                inputFrames.add(new InputFrame(skinPoolValueBox, newSkinValueX, boxY, newSkinValueWidth, 18, true));
                method_37063(skinPoolValueBox);
                addScrollControlled(skinPoolValueBox);
                addMasterControlled(skinPoolValueBox);
                skinPoolValueBoxes.add(new SkinPoolValueBox(i, skinPoolValueBox));
                addWidgetHover(newSkinValueX, rowY + 1, newSkinValueWidth, 18, "tooltip.tacznpcfire.visual_selection");
            }
            // Presentation effect fields start 24 below the visual content, whose height
            // visualCategoryContentHeight computes from the body width.
            int effectFieldY = y + visualCategoryContentHeight(bodyWidth) + 24;
            addPresentationFxFields(x, effectFieldY, bodyWidth);
            return;
        }
        // MELEE and GUN share addWeaponCategoryFields; the final flag is true for melee and false
        // for gun.
        if (activeCategory == Category.MELEE) {
            addWeaponCategoryFields(x, firstControlY, width, true);
            return;
        }
        if (activeCategory == Category.GUN) {
            addWeaponCategoryFields(x, firstControlY, width, false);
            return;
        }
    }
}
