/*
 * Builds and lays out the widgets of a configuration screen that edits a TaczNpcFirePolicySnapshot
 * draft, one category page at a time. Layout helpers derive every row position from the screen
 * top, and the normalized advanced condition decides which extra control row appears and how tall
 * that area is. Advanced target selections are kept as subsets of the main target lists, in the
 * order of those lists. Most button callbacks first copy widget text into the draft with
 * syncDraftFromWidgets, then change the draft or flyout state, and finally rebuild all widgets
 * with method_37067 and method_25426. Without that first sync, unsaved text edits would be lost on
 * rebuild.
 */
package net.lorvifen.tacznpcfire.client;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Widget references in the fields below are overwritten each time the add methods run. Only the
 * draft, the flyout flags and the view state carry over from one rebuild to the next.
 */
final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * Selects which hand's gun controls are shown. addGunHandTabs forces it back to false whenever
     * dual wielding is off.
     */
    private boolean leftGunHand;
    /**
     * The reference is final, but callbacks and normalization change its fields in place,
     * including replacing its advanced selection lists.
     */
    private final TaczNpcFirePolicySnapshot draft;
    /**
     * Searched by id in setFieldBoxValue. Every entry with a matching id is updated, not just the
     * first one.
     */
    private final List<Field> fields = new ArrayList<>();
    /**
     * Loaded once when the screen is constructed. Its order sets the order of advanced faction
     * selections and decides which choice wins when several could match.
     */
    private final List<FactionChoice> factionChoices = loadFactionChoices();
    /**
     * Records each input box with its frame position and whether it scrolls with the content.
     */
    private final List<InputFrame> inputFrames = new ArrayList<>();
    /**
     * Kept outside the toggle widgets so the preview-follow setting survives rebuilds. Each new
     * toggle is created from this value.
     */
    private boolean previewFollowsMouse = true;
    private Category activeCategory = Category.OVERVIEW;
    private Toggle reload;
    private Toggle betterCombatCompatibility;
    private class_4185 advancedFactionButton;
    private class_4185 advancedTargetEntityButton;
    private class_4185 advancedTagButton;
    private class_4185 meleeDamagePolicyButton;
    private class_4185 reloadPolicyButton;
    /**
     * NONE means no choice dropdown is open. The mod filter button resets this to NONE so that
     * only one flyout shows at a time.
     */
    private ChoiceFlyoutType choiceFlyoutType = ChoiceFlyoutType.NONE;
    private Toggle previewMouse;
    private class_342 targetSearchBox;
    private Toggle targetTagRulesEnabled;
    private Toggle targetTagsAttackSameFaction;
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    /**
     * Copied back into the search box each time the target page is built, so the search text
     * survives rebuilds.
     */
    private String targetEntitySearch = "";
    /**
     * Reset to 0 whenever the view mode or the mod filter flyout changes, because the filtered
     * list can shrink below the old offset.
     */
    private int targetEntityScroll;
    /**
     * List geometry is recorded while the target page is laid out, so later drawing and input
     * handling can find the entity list area.
     */
    private int targetEntityListX;
    private int targetEntityListY;
    private int targetEntityListWidth;
    private TargetEntityViewMode targetEntityViewMode = TargetEntityViewMode.ALL;
    private class_4185 targetModFilterButton;
    private boolean targetModFlyoutOpen;
    private TargetJsonFlyoutMode targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
    private boolean fireModeFlyoutOpen;
    private boolean movementSpeedFlyoutOpen;
    private boolean tacticalMoveFlyoutOpen;
    /**
     * Status text and its colour for the fire mode controls. setFireModeStatus resets the colour
     * to the same value set here at field initialization.
     */
    private String fireModeStatus = "";
    private int fireModeStatusColor = -3547393;

    /**
     * Combined with draft.advancedMode in advancedAiPolicyPage to decide whether the advanced
     * policy page is active.
     */
    private enum AiSubCategory {
        GENERAL,
        ADVANCED;

    }

    private enum TargetJsonFlyoutMode {
        NONE,
        IMPORT,
        EXPORT;

    }

    private enum TargetTagFlyoutMode {
        NONE,
        INCLUDE,
        EXCLUDE;

    }

    /**
     * Names which single choice dropdown is currently open. openChoiceFlyout receives one of these
     * along with the anchor position of the button.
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
        SHOOT_SOUND;

    }

    /**
     * Null inputs become empty strings, and a blank label falls back to the value. For example,
     * ("north", null, " ") ends up with name "" and label "north".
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
         * The input is trimmed and compared case-insensitively against value, name and label. A
         * null or blank input never matches, even when a choice's name is empty.
         */
        boolean matches(String selected) {
            String clean = selected == null ? "" : selected.trim();
            return !clean.isEmpty() && (this.value.equalsIgnoreCase(clean) || this.name.equalsIgnoreCase(clean) || this.label.equalsIgnoreCase(clean));
        }
    }

    /**
     * Holds the result of weaponPreviewLayout. sidePreview decides whether the preview-follow
     * toggle sits in the preview column or beside the clear button.
     */
    private static final class WeaponPreviewLayout {
        final int settingsWidth;
        final int previewX;
        final int previewWidth;
        final boolean sidePreview;

        WeaponPreviewLayout(int settingsWidth, int previewX, int previewWidth, boolean sidePreview) {
            this.settingsWidth = settingsWidth;
            this.previewX = previewX;
            this.previewWidth = previewWidth;
            this.sidePreview = sidePreview;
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
         * This shorter constructor marks the field as scrolling with the page content.
         */
        Field(String id, String labelKey, class_342 box, int labelX, int labelY, int labelWidth, boolean inline) {
            this(id, labelKey, box, labelX, labelY, labelWidth, inline, true);
        }

        Field(String id, String labelKey, class_342 box, int labelX, int labelY, int labelWidth, boolean inline, boolean scrollContent) {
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
     * Frame rectangle drawn around a box, which can be separate from the box's own bounds. The
     * search box, for example, is created without a border.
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
     * Returns the first entry in factionChoices that matches, so list order breaks ties. A null or
     * blank input returns null without scanning the list.
     */
    private FactionChoice factionChoiceFor(String selected) {
        String clean = selected == null ? "" : selected.trim();
        if (clean.isEmpty()) {
            return null;
        } else {
            for (FactionChoice choice : this.factionChoices) {
                if (choice.matches(clean)) {
                    return choice;
                }
            }
            return null;
        }
    }

    /**
     * Output order follows factionChoices, not the set. Matching is exact and case-sensitive on
     * value only, so entries not in the list are dropped. With choices a,b,c and selected {c,a,x},
     * the result is [a,c].
     */
    private List<String> orderedAdvancedFactionSelection(Set<String> selected) {
        List<String> result = new ArrayList<>();
        if (selected != null && !selected.isEmpty()) {
            for (FactionChoice choice : this.factionChoices) {
                if (selected.contains(choice.value)) {
                    result.add(choice.value);
                }
            }

            return result;
        } else {
            return result;
        }
    }

    /**
     * Adds the one control that belongs to the normalized condition. Condition 1 adds a health
     * ratio field, 2 a target entity button, 3 a faction button and 4 a tag button. Any other
     * value adds only a tour step. advancedRuleFieldHeight must reserve the taller area for
     * exactly these four cases.
     */
    private void addAdvancedConditionFields(int x, int y, int controlWidth, int column, int rightX) {
        int condition = TaczNpcFireMod.normalizeAdvancedCondition(this.draft.advancedCondition);
        if (condition == 1) {
            this.addField(x, y, column, "advancedHealthRatio", "screen.tacznpcfire.advanced_health_ratio", "tooltip.tacznpcfire.advanced_health_ratio", Double.toString(this.draft.advancedHealthRatio));
            this.addTourStep(rightX, y - 1, Math.min(column, 220), 20, tr("screen.tacznpcfire.advanced_single_rule"), "tooltip.tacznpcfire.advanced_single_rule");
        } else if (condition == 3) {
            this.advancedFactionButton = this.addAdvancedFactionButton(x, y, Math.min(220, column));
            this.addMasterControlled(this.advancedFactionButton);
            this.addTourStep(rightX, y - 1, Math.min(column, 220), 20, tr("screen.tacznpcfire.advanced_single_rule"), "tooltip.tacznpcfire.advanced_single_rule");
        } else if (condition == 4) {
            this.advancedTagButton = this.addAdvancedTargetTagButton(x, y, Math.min(164, column));
            this.addMasterControlled(this.advancedTagButton);
            this.addTourStep(rightX, y - 1, Math.min(column, 220), 20, tr("screen.tacznpcfire.advanced_single_rule"), "tooltip.tacznpcfire.advanced_single_rule");
        } else if (condition == 2) {
            this.advancedTargetEntityButton = this.addAdvancedTargetEntityButton(x, y, Math.min(164, column));
            this.addMasterControlled(this.advancedTargetEntityButton);
            this.addTourStep(x, y - 1, Math.min(column, 164), 20, tr("screen.tacznpcfire.advanced_target_entities"), "tooltip.tacznpcfire.advanced_target_entities");
        } else {
            this.addTourStep(x, y - 1, Math.min(controlWidth, 360), 20, tr("screen.tacznpcfire.advanced_single_rule"), "tooltip.tacznpcfire.advanced_single_rule");
        }

    }

    private int advancedRuleFieldHeight() {
        int condition = TaczNpcFireMod.normalizeAdvancedCondition(this.draft.advancedCondition);
        int height;
        // Conditions with an extra control row need the taller field area.
        switch (condition) {
            // Example with top 20: the first card is at 90, the first control at 114 and the rule
            // row at 196. The action row is then at 250 for conditions 1 to 4, or at 220
            // otherwise.
            case 1, 2, 3, 4 -> height = 54;
            default -> height = 24;
        }

        return height;
    }

    /**
     * The fixed 42 and 28 offsets place the first card below the header and tab rows. Every other
     * y helper builds on this value.
     */
    private int categoryFirstCardY(int top) {
        return top + 42 + 28;
    }

    private int categoryFirstControlY(int top) {
        return this.categoryFirstCardY(top) + 24;
    }

    private int advancedRuleControlY(int top) {
        return this.categoryFirstControlY(top) + 82;
    }

    private int advancedActionControlY(int top) {
        return this.advancedRuleControlY(top) + this.advancedRuleFieldHeight();
    }

    /**
     * The page counts as advanced only when the draft enables advanced mode and the advanced
     * sub-category is active.
     */
    private boolean advancedAiPolicyPage() {
        return this.draft.advancedMode && this.activeAiSubCategory() == AiSubCategory.ADVANCED;
    }

    private TaczNpcFireAiLayout aiLayout(int firstControlY, boolean advancedPolicy) {
        return TaczNpcFireAiLayout.create(firstControlY, advancedPolicy, this.advancedRuleFieldHeight());
    }

    /**
     * The AI layout starts 22 below the first card, which is 2 higher than categoryFirstControlY.
     */
    private TaczNpcFireAiLayout aiLayoutForTop(int top) {
        return this.aiLayout(this.categoryFirstCardY(top) + 22, this.advancedAiPolicyPage());
    }

    /**
     * Normalizes first, so the count reflects only selections still present in the main target
     * list. More than one selection shows a count; otherwise the single id or the "none" text is
     * shown.
     */
    private String advancedTargetEntitiesMessage() {
        this.normalizeAdvancedTargetSelections(false);
        List<String> selectedIds = this.draft.advancedTargetEntityIds == null ? List.of() : this.draft.advancedTargetEntityIds;
        if (selectedIds.size() > 1) {
            return tr("screen.tacznpcfire.advanced_target_entities_count", selectedIds.size());
        } else {
            String selected = selectedIds.isEmpty() ? "" : selectedIds.get(0);
            return tr("screen.tacznpcfire.advanced_target_entity_selected", selected.isEmpty() ? tr("screen.tacznpcfire.advanced_target_entity.none") : selected);
        }
    }

    /**
     * Advanced entity choices are the main target entity ids, passed through
     * filterTargetEntityIds.
     */
    private List<String> advancedTargetEntityChoiceValues() {
        return this.filterTargetEntityIds(this.draft.targetEntityIds);
    }

    private List<String> advancedTargetTagChoiceValues() {
        return TaczNpcFirePolicySnapshot.cleanTagList(this.draft.targetIncludeTags);
    }

    /**
     * Calling this rewrites the draft's advanced lists through normalization. It returns the first
     * remaining id, or "" when none remain.
     */
    private String selectedAdvancedTargetEntityId() {
        this.normalizeAdvancedTargetSelections(false);
        return this.draft.advancedTargetEntityIds.isEmpty() ? "" : this.draft.advancedTargetEntityIds.get(0);
    }

    private String selectedAdvancedTargetTag() {
        this.normalizeAdvancedTargetSelections(false);
        return this.draft.advancedTargetTags.isEmpty() ? "" : this.draft.advancedTargetTags.get(0);
    }

    /**
     * Writes the cleaned lists back into the draft. An advanced selection whose entity or tag was
     * removed from the main lists disappears here.
     */
    private void normalizeAdvancedTargetSelections(boolean fillDefaults) {
        List<String> entityChoices = this.advancedTargetEntityChoiceValues();
        this.draft.advancedTargetEntityIds = this.multiAdvancedSelection(this.filterTargetEntityIds(this.draft.advancedTargetEntityIds), entityChoices);
        List<String> tagChoices = this.advancedTargetTagChoiceValues();
        this.draft.advancedTargetTags = this.multiAdvancedSelection(TaczNpcFirePolicySnapshot.cleanTagList(this.draft.advancedTargetTags), tagChoices);
    }

    // Keeps only selected values that are valid choices, in the order of the choices.
    private List<String> multiAdvancedSelection(List<String> selected, List<String> choices) {
        // Example: choices [a,b,c] with selected [c,x,a,c] gives [a,c]. The unknown x and the
        // duplicate c are dropped. Null choices always give an empty list.
        Set<String> allowed = new LinkedHashSet<>(choices == null ? List.of() : choices);
        Set<String> selectedSet = new LinkedHashSet<>();
        if (selected != null) {
            for (String value : selected) {
                if (value != null && allowed.contains(value)) {
                    selectedSet.add(value);
                }
            }
        }

        List<String> result = new ArrayList<>();
        if (choices != null) {
            for (String value : choices) {
                if (selectedSet.contains(value)) {
                    result.add(value);
                }
            }
        }

        return result;
    }

    private void setFireModeStatus(String key) {
        this.fireModeStatus = tr(key);
        this.fireModeStatusColor = -3547393;
    }

    /**
     * Sets the text of every field with this id and does nothing when no field matches.
     */
    private void setFieldBoxValue(String id, String value) {
        for (Field field : this.fields) {
            if (field.id.equals(id)) {
                setBoxValue(field.box, value);
            }
        }

    }

    /**
     * Lays out the target page top to bottom: the search box, a row of filter and select buttons,
     * the scrolling entity list area, then the optional tag rules. controlWidth is clamped to
     * 120..560, so a width of 700 gives 560 and a search width of 420.
     */
    private void addTargetCategoryFields(int x, int y, int width) {
        int listX = x + 8;
        int controlWidth = Math.min(Math.max(120, width - 16), 560);
        int searchWidth = Math.min(controlWidth, 420);
        int pairGap = 10;
        Math.min(260, Math.max(130, (controlWidth - pairGap) / 2));
        int searchFrameY = y - 1;
        // Restored from targetEntitySearch so that a rebuild keeps the query. Input is limited to
        // 96 characters.
        this.targetSearchBox = new DwEditorTextField(this.field_22793, listX, searchFrameY, searchWidth, 18, TaczNpcFireText.literal(tr("screen.tacznpcfire.targets.search")));
        setBoxMaxLength(this.targetSearchBox, 96);
        setBoxBordered(this.targetSearchBox, false);
        setBoxValue(this.targetSearchBox, this.targetEntitySearch);
        // The frame is drawn separately because the box itself is created without a border.
        this.inputFrames.add(new InputFrame(this.targetSearchBox, listX, searchFrameY, searchWidth, 18, true));
        this.method_37063(this.targetSearchBox);
        this.addScrollControlled(this.targetSearchBox);
        this.addMasterControlled(this.targetSearchBox);
        this.addWidgetHover(listX, y - 1, searchWidth, 18, "tooltip.tacznpcfire.targets.search");
        y += 24;
        int typeButtonY = y;
        // Syncs before opening the dropdown so typed values are not lost. The flyout is anchored
        // to this button's position and width.
        class_4185 typeButton = this.addButtonLiteral(listX, typeButtonY, 104, this.targetTypeLabel(), "tooltip.tacznpcfire.targets.type_filter", (button) -> {
            this.syncDraftFromWidgets();
            this.openChoiceFlyout(ChoiceFlyoutType.TARGET_TYPE, listX, typeButtonY, 104);
        });
        this.addScrollControlled(typeButton);
        this.addMasterControlled(typeButton);
        // Cycles the view mode, resets the scroll and rebuilds so the list reflects the new mode.
        class_4185 viewButton = this.addButtonLiteral(listX + 112, y, 118, this.targetViewLabel(), "tooltip.tacznpcfire.targets.view", (button) -> {
            this.targetEntityViewMode = this.targetEntityViewMode.next();
            this.targetEntityScroll = 0;
            this.method_37067();
            this.method_25426();
        });
        this.addScrollControlled(viewButton);
        this.addMasterControlled(viewButton);
        // Toggles the mod flyout and closes every other flyout, keeping at most one open. It does
        // not rebuild, so the flyout is laid out right away below the button, 22 lower.
        class_4185 modsButton = this.addButtonLiteral(listX + 238, y, 108, this.targetModFilterLabel(), "tooltip.tacznpcfire.targets.mod_filter", (button) -> {
            this.syncDraftFromWidgets();
            this.targetModFlyoutOpen = !this.targetModFlyoutOpen;
            this.choiceFlyoutType = ChoiceFlyoutType.NONE;
            this.targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            this.targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            this.fireModeFlyoutOpen = false;
            this.movementSpeedFlyoutOpen = false;
            this.tacticalMoveFlyoutOpen = false;
            this.targetEntityScroll = 0;
        });
        this.addScrollControlled(modsButton);
        this.targetModFilterButton = modsButton;
        this.addMasterControlled(modsButton);
        this.layoutTargetModFlyout(listX + 238, y + 22);
        // Select all and select none act only on the entities that pass the current filters.
        class_4185 allButton = this.addButtonLiteral(listX + 354, y, 58, tr("screen.tacznpcfire.targets.select_all"), "tooltip.tacznpcfire.targets.select_all", (button) -> this.selectAllFilteredTargetEntities());
        this.addScrollControlled(allButton);
        this.addMasterControlled(allButton);
        class_4185 noneButton = this.addButtonLiteral(listX + 420, y, 64, tr("screen.tacznpcfire.targets.select_none"), "tooltip.tacznpcfire.targets.select_none", (button) -> this.clearFilteredTargetEntities());
        this.addScrollControlled(noneButton);
        this.addMasterControlled(noneButton);
        // The list hover region is 108 high, but y then advances 152, leaving room below it before
        // the tag rules.
        y += 36;
        this.targetEntityListX = listX;
        this.targetEntityListY = y;
        this.targetEntityListWidth = controlWidth;
        this.addWidgetHover(listX, y, controlWidth, 108, "tooltip.tacznpcfire.targets.scroll");
        y += 152;
        // Two tag columns split the width after a 28 gap, clamped to 160..210. A controlWidth of
        // 560 gives 266, which is clamped down to 210.
        int tagColumn = Math.min(210, Math.max(160, (controlWidth - 28) / 2));
        int tagGap = 28;
        // Toggling rebuilds the page because the same-faction toggle and the include and exclude
        // summary rows exist only while tag rules are enabled. The tag, JSON and mod flyouts are
        // closed first.
        this.targetTagRulesEnabled = this.addToggle(x, y, tagColumn, "screen.tacznpcfire.targets.tag_rules_enabled", "tooltip.tacznpcfire.targets.tag_rules_enabled", this.draft.targetTagRulesEnabled, (value) -> {
            this.syncDraftFromWidgets();
            this.draft.targetTagRulesEnabled = value;
            this.targetModFlyoutOpen = false;
            this.targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            this.targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            this.method_37067();
            this.method_25426();
        });
        if (this.draft.targetTagRulesEnabled) {
            this.targetTagsAttackSameFaction = this.addToggle(x + tagColumn + tagGap, y, Math.min(230, Math.max(170, controlWidth - tagColumn - tagGap)), "screen.tacznpcfire.targets.tags_attack_same_faction", "tooltip.tacznpcfire.targets.tags_attack_same_faction", this.draft.targetTagsAttackSameFaction);
            y += 34;
            this.addTargetTagSummaryRow(x, y, tagColumn, true);
            this.addTargetTagSummaryRow(x + tagColumn + tagGap, y, tagColumn, false);
        }

        this.addTourStep(x, y - 42, controlWidth, 150, tr("screen.tacznpcfire.category.targets.title"), "tooltip.tacznpcfire.category.targets");
        // The content bottom reaches further when the extra tag rows are present.
        this.recordContentBottom(y + (this.draft.targetTagRulesEnabled ? 48 : 30));
    }

    /**
     * Guns are laid out by addGunCategoryFields. Melee lays out a clear button with the preview
     * toggle, a compatibility toggle, three policy buttons and optional custom value fields.
     */
    private void addWeaponCategoryFields(int x, int y, int width, boolean melee) {
        if (!melee) {
            this.addGunCategoryFields(x, y, width);
        } else {
            WeaponPreviewLayout layout = this.weaponPreviewLayout(x, width, true);
            int controlWidth = layout.settingsWidth;
            this.addTourStep(x, y - 24, Math.min(260, width), 18, tr(this.activeCategory.titleKey), this.activeCategory.tooltipKey);
            // The clear button fits its label plus 16 of padding, at least 88 and at most the
            // settings width.
            int actionsWidth = Math.min(controlWidth, Math.max(88, this.field_22793.method_1727(tr("screen.tacznpcfire.clear_weapon")) + 16));
            this.addClearMeleeWeaponButton(x, y, actionsWidth);
            if (layout.sidePreview) {
                this.previewMouse = this.addToggle(layout.previewX + 8, y, Math.max(150, layout.previewWidth - 16), "screen.tacznpcfire.preview_follow", "tooltip.tacznpcfire.preview_follow", this.previewFollowsMouse, (value) -> this.previewFollowsMouse = value);
            } else {
                int followX = x + actionsWidth + 8;
                this.previewMouse = this.addToggle(followX, y, Math.max(1, controlWidth - actionsWidth - 8), "screen.tacznpcfire.preview_follow", "tooltip.tacznpcfire.preview_follow", this.previewFollowsMouse, (value) -> this.previewFollowsMouse = value);
            }

            int policyY = y + 28;
            // A rebuild is needed because the custom attack speed field is hidden while
            // compatibility is active.
            this.betterCombatCompatibility = this.addToggle(x, policyY, Math.min(260, controlWidth), "screen.tacznpcfire.better_combat_compatibility", "tooltip.tacznpcfire.better_combat_compatibility", this.draft.betterCombatCompatibility, (value) -> {
                this.syncDraftFromWidgets();
                this.draft.betterCombatCompatibility = value;
                this.closeSharedFlyoutsForPolicy();
                this.method_37067();
                this.method_25426();
            });
            policyY += 28;
            int policyGap = 8;
            // Three equal columns with two 8-wide gaps, each at least 112. A controlWidth of 400
            // gives 384 / 3 = 128.
            int policyWidth = Math.max(112, (controlWidth - policyGap * 2) / 3);
            this.meleeDamagePolicyButton = this.addDamagePolicyButton(x, policyY, policyWidth, true);
            this.addMeleeKnockbackPolicyButton(x + policyWidth + policyGap, policyY, policyWidth);
            this.addMeleeAttackSpeedPolicyButton(x + (policyWidth + policyGap) * 2, policyY, policyWidth);
            int customY = policyY + 30;
            // A custom value field appears under a policy button only when that mode normalizes to
            // 1.
            if (TaczNpcFireMod.normalizeDamageMode(this.draft.meleeDamageMode, "melee inline damage mode") == 1) {
                this.addCompactMeleeCustomField(x, customY, policyWidth, "meleeCustomDamage", "screen.tacznpcfire.damage_custom_short", "tooltip.tacznpcfire.damage_custom_value", Double.toString(this.draft.meleeCustomDamage));
            }

            if (TaczNpcFireMod.normalizeDamageMode(this.draft.meleeKnockbackMode, "melee inline knockback mode") == 1) {
                this.addCompactMeleeCustomField(x + policyWidth + policyGap, customY, policyWidth, "meleeCustomKnockback", "screen.tacznpcfire.knockback_custom_short", "tooltip.tacznpcfire.melee_custom_knockback", Double.toString(this.draft.meleeCustomKnockback));
            }

            if (!this.isBetterCombatCompatibilityActive() && TaczNpcFireMod.normalizeDamageMode(this.draft.meleeAttackSpeedMode, "melee inline attack speed mode") == 1) {
                this.addCompactMeleeCustomField(x + (policyWidth + policyGap) * 2, customY, policyWidth, "meleeCustomAttackSpeed", "screen.tacznpcfire.attack_speed_custom_short", "tooltip.tacznpcfire.melee_custom_attack_speed", Double.toString(this.draft.meleeCustomAttackSpeed));
            }

            // The selector tour steps and the recorded content bottom are shifted by the same
            // extra offset, so they stay aligned.
            int offset = this.weaponSelectorExtraOffset(true);
            this.addWeaponSelectorTourSteps(x, y + 64 + offset, width, true);
            this.recordContentBottom(y + 28 + offset + this.weaponCategoryContentHeight(width, true));
        }
    }

    /**
     * Clears and rebuilds every widget, so any unsynced text must be copied into the draft before
     * this is called.
     */
    private void rebuildGunControls() {
        this.method_37067();
        this.method_25426();
    }

    /**
     * Both tabs share the width of the wider label plus 18, and the left tab sits that width plus
     * 6 to the right.
     */
    private void addGunHandTabs(int x, int y) {
        if (!this.draft.dualWieldTacz) {
            this.leftGunHand = false;
        }

        int width = Math.max(this.field_22793.method_1727("R-Hand"), this.field_22793.method_1727("L-Hand")) + 18;

        for (boolean left : new boolean[]{false, true}) {
            class_4185 tab = (class_4185)this.method_37063(TaczNpcFireUiTheme.selectedCategoryButton(x + (left ? width + 6 : 0), y, width, 20, left ? "L-Hand" : "R-Hand", () -> this.leftGunHand == left, (button) -> {
                // Clicking the tab that is already selected does nothing. Otherwise the draft is
                // synced before the hand changes and the controls are rebuilt.
                if (this.leftGunHand != left) {
                    this.syncDraftFromWidgets();
                    this.leftGunHand = left;
                    this.rebuildGunControls();
                }
            }));
            // The left-hand tab is only usable when dual wielding is enabled.
            tab.field_22763 = !left || this.draft.dualWieldTacz;
            this.addScrollControlled(tab);
        }

    }

    /**
     * The reload toggle sits on the first row, and the duration field and policy button share the
     * next row, 30 lower. The returned y comes from addReloadThresholdFields, so callers continue
     * below the threshold rows.
     */
    private int addRightReloadFields(int x, int rightX, int y, int column) {
        this.reload = this.addToggle(x, y, column, "screen.tacznpcfire.reload", "tooltip.tacznpcfire.reload", this.draft.reload);
        y += 30;
        this.addField(x, y, column, "reloadDurationMs", "screen.tacznpcfire.reload_duration", "tooltip.tacznpcfire.reload_duration", Long.toString(this.draft.reloadDurationMs));
        this.reloadPolicyButton = this.addReloadPolicyButton(rightX, y, column);
        return this.addReloadThresholdFields(x, rightX, y, column, false);
    }

}
