/*
 * Builds a settings screen that edits a policy draft and registers each widget it creates into
 * groups that decide later whether that widget is enabled. The add helpers create a widget and
 * also record a tour step and a hover region for it, so the tour and the tooltips follow the order
 * in which widgets were built. applyMasterEnabledState dims the mode and master groups when the
 * mode switch is off, applies two compatibility overrides, and finally calls applyServerAiLocks,
 * which disables every widget whose server feature is not editable. Choice buttons and tour
 * scrolling first copy widget values into the draft and then rebuild the screen, so that values
 * survive when the widgets are recreated. The draft, the scroll offset and choiceFlyoutType are
 * shared by all of these paths.
 */
package net.lorvifen.tacznpcfire.client;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.lorvifen.tacznpcfire.ServerAiFeatureFields;
import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.fabric.platform.ModList;
import net.minecraft.class_2561;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {

    /**
     * Values being edited; labels are read from it, and syncDraftFromWidgets writes into it before
     * every rebuild so unsaved edits are kept.
     */
    private final TaczNpcFirePolicySnapshot draft;
    /**
     * Ordered by registration; the index that addTourStep returns is the position the tour uses.
     */
    private final List<TourStep> tourSteps = new ArrayList<>();
    private final List<class_339> modeControlledWidgets = new ArrayList<>();
    private final List<class_339> masterControlledWidgets = new ArrayList<>();
    /**
     * Keyed by widget identity and mapping each widget to its server feature key; a second put for
     * the same widget replaces the key rather than adding an entry.
     */
    private final Map<class_339, String> serverControlledWidgets = new IdentityHashMap<>();
    /**
     * While true, serverAiControlKey prefixes keys with "advanced", so a control built in that
     * section resolves to its advanced feature.
     */
    private boolean buildingAdvancedControls;
    private final Set<class_339> customRenderedWidgets = new HashSet<>();
    private final List<Toggle> toggles = new ArrayList<>();
    private final List<TargetTagSummaryRow> targetTagSummaryRows = new ArrayList<>();
    /**
     * -1 means no tour step is shown; pendingTourIndex holds the step to resume after a scroll
     * rebuild.
     */
    private int activeTourIndex = -1;
    private int pendingTourIndex = -1;
    /**
     * Tour steps registered while this is true are treated as fixed and are not adjusted for
     * scrolling.
     */
    private boolean registeringFixedTourStep;
    private Toggle taczFireNpcMode;
    private Toggle betterCombatCompatibility;
    private class_4185 stanceModeButton;
    private class_4185 advancedDefaultStanceButton;
    private class_4185 advancedStanceButton;
    private class_4185 advancedEngagementModeButton;
    private class_4185 advancedConditionButton;
    private class_4185 advancedFactionButton;
    private class_4185 tacticalModeButton;
    private class_4185 idleMovementModeButton;
    private class_4185 idleSoundInvestigationButton;
    private class_4185 meleeAttackSpeedPolicyButton;
    /**
     * NONE means no choice flyout is open; showTourStep resets it before a rebuild.
     */
    private ChoiceFlyoutType choiceFlyoutType = ChoiceFlyoutType.NONE;
    /**
     * Visible content band, whose top and bottom 8 pixels are excluded when testing whether a tour
     * step is in view.
     */
    private int contentAreaY;
    private int contentAreaHeight;
    /**
     * Pixels scrolled; clamped to the range 0 to maxContentScroll() when the tour sets it.
     */
    private int contentScrollOffset;
    private class_4185 grenadeChoiceButton;

    /**
     * Layout of the tag editor panel; every coordinate below is written by
     * addTargetTagFlyoutWidgets.
     */
    private class_342 targetTagEntryBox;
    private int targetTagFlyoutX;
    private int targetTagFlyoutY;
    private int targetTagFlyoutWidth;
    private int targetTagFlyoutHeight;
    private int targetTagListX;
    private int targetTagListY;
    private int targetTagListWidth;
    private int targetTagAddX;
    private int targetTagClearX;
    private int targetTagCloseX;
    private int targetTagActionY;
    private int targetTagButtonWidth;
    private class_4185 routePointsButton;

    private boolean hoverTooltipsEnabled = true;

    /**
     * Selects which tag list the editor changes; addTargetTagSummaryRow picks INCLUDE or EXCLUDE
     * from its include flag.
     */
    private enum TargetTagFlyoutMode {
        NONE,
        INCLUDE,
        EXCLUDE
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
     * Keeps its own boolean; the button callback flips value, and the label fields hold where the
     * label text is placed.
     */
    private static final class Toggle {
        final String labelKey;
        boolean value;
        class_4185 button;
        int labelX;
        int labelY;
        int labelWidth;
        boolean scrollContent = true;

        Toggle(String labelKey, boolean value) {
            this.labelKey = labelKey;
            this.value = value;
        }

        /**
         * Returns the translated on or off text for the current value.
         */
        class_2561 message() {
            return TaczNpcFireText.literal(tr(value ? "screen.tacznpcfire.on" : "screen.tacznpcfire.off"));
        }
    }

    private interface ToggleChange {
        void changed(boolean value);
    }

    /**
     * Position and width of one tag summary label; y already carries the 4-pixel offset added when
     * the row was built.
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
     * contentY is y plus the scroll offset at registration, which is the step's position in
     * unscrolled content; fixed steps store y unchanged.
     */
    private static final class TourStep {
        final int x;
        final int y;
        final int width;
        final int height;
        final String title;
        final String tooltipKey;
        final boolean scrollable;
        final int contentY;

        TourStep(int x, int y, int width, int height, String title, String tooltipKey, boolean scrollable, int contentY) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.title = title;
            this.tooltipKey = tooltipKey;
            this.scrollable = scrollable;
            this.contentY = contentY;
        }
    }

    /**
     * Button width is fixed at 58 and the label takes the rest, with a floor of 72; for width 200
     * the label is 134 and the button starts at x+140. For width 100 the floor makes the row wider
     * than width, so the hover area is limited to min(width, label+button+8).
     */
    private void addTargetTagSummaryRow(int x, int y, int width, boolean include) {
        int buttonWidth = 58;
        int labelWidth = Math.max(72, width - buttonWidth - 8);
        targetTagSummaryRows.add(new TargetTagSummaryRow(x, y + 4, labelWidth, include));
        class_4185 edit = addButtonLiteral(x + labelWidth + 6, y, buttonWidth, tr("screen.tacznpcfire.targets.edit_tags"),
            include ? "tooltip.tacznpcfire.targets.include_tags" : "tooltip.tacznpcfire.targets.exclude_tags",
            ignored -> openTargetTagFlyout(include ? TargetTagFlyoutMode.INCLUDE : TargetTagFlyoutMode.EXCLUDE));
        addScrollControlled(edit);
        addMasterControlled(edit);
        addWidgetHover(x, y - 1, Math.min(width, labelWidth + buttonWidth + 8), 20,
            include ? "tooltip.tacznpcfire.targets.include_tags" : "tooltip.tacznpcfire.targets.exclude_tags");
    }

    /**
     * Panel size and position come from the editor's width and height through
     * TaczNpcFireFlyoutMetrics. The entry box sits 38 pixels below the panel top and the list 62
     * below it, and the action row is 25 pixels above the bottom, holding three 62-wide buttons
     * spaced 6 apart, at panel x+8, x+76 and x+144.
     */
    private void addTargetTagFlyoutWidgets(int contentX, int top, int contentWidth) {
        TaczNpcFireFlyoutMetrics.Panel panel =
            TaczNpcFireFlyoutMetrics.panel(editorWidth(), editorHeight());
        targetTagFlyoutWidth = panel.width();
        targetTagFlyoutHeight = panel.height();
        targetTagFlyoutX = panel.x();
        targetTagFlyoutY = panel.y();
        int entryFrameX = targetTagFlyoutX + 8;
        int entryFrameY = targetTagFlyoutY + 38;
        int entryFrameWidth = targetTagFlyoutWidth - 16;
        targetTagEntryBox = new DwEditorTextField(field_22793, entryFrameX, entryFrameY, entryFrameWidth, 18,
            TaczNpcFireText.literal(tr("screen.tacznpcfire.targets.new_tag")));
        // Tags are capped at 64 characters, and the box is drawn without its own border because it
        // is listed in customRenderedWidgets.
        setBoxMaxLength(targetTagEntryBox, 64);
        setBoxBordered(targetTagEntryBox, false);
        method_37063(targetTagEntryBox);
        customRenderedWidgets.add(targetTagEntryBox);
        targetTagListX = targetTagFlyoutX + 8;
        targetTagListY = targetTagFlyoutY + 62;
        targetTagListWidth = targetTagFlyoutWidth - 16;
        targetTagButtonWidth = 62;
        targetTagActionY = targetTagFlyoutY + targetTagFlyoutHeight - 25;
        targetTagAddX = targetTagFlyoutX + 8;
        targetTagClearX = targetTagAddX + targetTagButtonWidth + 6;
        targetTagCloseX = targetTagClearX + targetTagButtonWidth + 6;
    }

    /**
     * For a scrollable step at y=120 with an offset of 40, contentY is 160, so the step can be
     * found again after the offset changes.
     */
    private int addTourStep(int x, int y, int width, int height, String title, String tooltipKey) {
        boolean scrollable = !registeringFixedTourStep;
        int contentY = scrollable ? y + contentScrollOffset : y;
        tourSteps.add(new TourStep(x, y, width, height, title, tooltipKey,
            scrollable, contentY));
        return tourSteps.size() - 1;
    }

    /**
     * Clicking restarts the tour from step 0 through startTour.
     */
    private class_4185 addHelpButton(int x, int y, String tooltipKey) {
        return addToolbarButton(x, y, tooltipKey, tooltipKey,
            TaczNpcFireUiSkinRenderer.ToolbarIcon.HELP, ignored -> startTour());
    }

    /**
     * The click lambda's parameter is the button itself; it flips hoverTooltipsEnabled and
     * refreshes the glyph, and the supplier lets the theme read the current state.
     */
    private class_4185 addHoverToggleButton(int x, int y) {
        class_4185 button = (class_4185) method_37063(TaczNpcFireUiTheme.toolbarButton(x, y, 20, 21,
            tr("tooltip.tacznpcfire.hover_tooltips"),
            TaczNpcFireUiSkinRenderer.ToolbarIcon.TOOLTIP,
            () -> hoverTooltipsEnabled, false,
            ignored -> {
                hoverTooltipsEnabled = !hoverTooltipsEnabled;
                ignored.method_25355(hoverToggleMessage());
            }));
        addWidgetHover(x, y, 20, 21, "tooltip.tacznpcfire.hover_tooltips");
        return button;
    }

    /**
     * Chooses one of two glyphs depending on hoverTooltipsEnabled.
     */
    private class_2561 hoverToggleMessage() {
        return TaczNpcFireText.literal(hoverTooltipsEnabled ? "\u25c9" : "\u25cb");
    }

    /**
     * With no registered steps the tour is cleared rather than started.
     */
    private void startTour() {
        if (tourSteps.isEmpty()) {
            activeTourIndex = -1;
            return;
        }
        showTourStep(0);
    }

    /**
     * Before showing a scrollable step, the offset is changed so the step lies inside the band
     * from contentAreaY+8 to contentAreaY+contentAreaHeight-8. For example, with contentAreaY=40
     * and height 200 the band is 48 to 232; a step at contentY 300 with height 18 at offset 0 has
     * its bottom at 318, so the offset becomes 300+18-232=86. A step above the band is aligned to
     * its top instead. An index out of range ends the tour.
     */
    private void showTourStep(int index) {
        if (index >= 0 && index < tourSteps.size()) {
            TourStep step = tourSteps.get(index);
            if (step.scrollable) {
                int visibleTop = contentAreaY + 8;
                int visibleBottom = contentAreaY + contentAreaHeight - 8;
                int stepTop = step.contentY - contentScrollOffset;
                int stepBottom = stepTop + step.height;
                int nextOffset = contentScrollOffset;
                if (stepTop < visibleTop) {
                    nextOffset = step.contentY - visibleTop;
                } else if (stepBottom > visibleBottom) {
                    nextOffset = step.contentY + step.height - visibleBottom;
                }
                // After clamping, a step that cannot be brought fully into view leaves the offset
                // unchanged and is shown where it is.
                nextOffset = Math.max(0, Math.min(nextOffset, maxContentScroll()));
                if (nextOffset != contentScrollOffset) {
                    // Scroll the step into view and rebuild; the tour resumes at the pending index.
                    syncDraftFromWidgets();
                    contentScrollOffset = nextOffset;
                    pendingTourIndex = index;
                    // An open flyout is closed so the rebuilt screen starts without one.
                    choiceFlyoutType = ChoiceFlyoutType.NONE;
                    method_37067();
                    method_25426();
                    return;
                }
            }
            activeTourIndex = index;
        } else {
            activeTourIndex = -1;
        }
    }

    private Toggle addToggle(int x, int y, int width, String labelKey, String tooltipKey, boolean value) {
        return addToggle(x, y, width, labelKey, tooltipKey, value, null);
    }

    /**
     * Button width is clamped to 34–38 and the label gets the rest minus 8; width 200 gives a
     * button of 38 and a label of 154, with the button at x+162, while width 20 gives a button of
     * 34 and a label of 0.
     */
    private Toggle addToggle(int x, int y, int width, String labelKey, String tooltipKey, boolean value, ToggleChange change) {
        Toggle toggle = new Toggle(labelKey, value);
        int buttonWidth = Math.min(38, Math.max(34, width));
        int labelWidth = Math.max(0, width - buttonWidth - 8);
        int buttonX = x + labelWidth + 8;
        toggle.labelX = x;
        toggle.labelY = y + 5;
        toggle.labelWidth = labelWidth;
        toggle.button = (class_4185) method_37063(TaczNpcFireUiTheme.switchButton(buttonX, y, buttonWidth, 18,
            toggle.message().getString(), () -> toggle.value,
            button -> {
            // The value is flipped before the callback, so the callback receives the new state.
            toggle.value = !toggle.value;
            toggle.button.method_25355(toggle.message());
            if (change != null) {
                change.changed(toggle.value);
            }
        }));
        // The mode switch is kept out of the master group; otherwise turning it off would disable
        // the only control that turns it back on.
        if (!"screen.tacznpcfire.tacz_fire_npc_mode".equals(labelKey)) {
            addMasterControlled(toggle.button);
        }
        addScrollControlled(toggle.button);
        toggles.add(toggle);
        // Registration only happens if the label key resolves to a server feature.
        serverControlled(toggle.button, labelKey);
        addTourStep(x, y, width, 18, tr(labelKey), tooltipKey);
        addWidgetHover(x, y, width, 18, tooltipKey);
        return toggle;
    }

    /**
     * Added to neither the scroll group nor the master group, and its click reapplies every
     * group's enabled state instead of updating a label.
     */
    private Toggle addEnableIconToggle(int x, int y, String labelKey, String tooltipKey, boolean value) {
        Toggle toggle = new Toggle(labelKey, value);
        toggle.button = (class_4185) method_37063(TaczNpcFireUiTheme.checkboxButton(x, y, 18, 18,
            tr(labelKey), () -> toggle.value,
            button -> {
            toggle.value = !toggle.value;
            applyMasterEnabledState();
        }));
        addTourStep(x, y, 18, 18, tr(labelKey), tooltipKey);
        addWidgetHover(x, y, 18, 18, tooltipKey);
        return toggle;
    }

    /**
     * addToggle already puts non-mode toggles in the master group; the duplicate check in
     * addMasterControlled makes this second add a no-op for them.
     */
    private Toggle addMasterToggle(int x, int y, int width, String labelKey, String tooltipKey, boolean value) {
        Toggle toggle = addToggle(x, y, width, labelKey, tooltipKey, value);
        addMasterControlled(toggle.button);
        return toggle;
    }

    private void addMasterField(int x, int y, int width, String id, String labelKey, String tooltipKey, String value) {
        addMasterControlled(addField(x, y, width, id, labelKey, tooltipKey, value));
    }

    /**
     * Null widgets and repeats are ignored, so each widget is toggled once per pass.
     */
    private void addMasterControlled(class_339 widget) {
        if (widget != null && !masterControlledWidgets.contains(widget)) {
            masterControlledWidgets.add(widget);
        }
    }

    private void addModeControlled(class_339 widget) {
        if (widget != null && !modeControlledWidgets.contains(widget)) {
            modeControlledWidgets.add(widget);
        }
    }

    /**
     * Before the mode toggle is built, the draft's saved flag is used instead.
     */
    private boolean modeControlsEnabled() {
        return taczFireNpcMode == null ? draft.taczFireNpc : taczFireNpcMode.value;
    }

    private boolean masterControlsEnabled() {
        return modeControlsEnabled();
    }

    private boolean isMasterControlled(class_339 widget) {
        return masterControlledWidgets.contains(widget);
    }

    private boolean isModeControlled(class_339 widget) {
        return modeControlledWidgets.contains(widget);
    }

    /**
     * The order matters: the group state is set first, then the two compatibility overrides, then
     * the server locks last, so a lock always wins over an enabled group. A widget in both groups
     * ends up with the master group's state.
     */
    private void applyMasterEnabledState() {
        boolean modeActive = modeControlsEnabled();
        for (class_339 widget : modeControlledWidgets) {
            setWidgetActive(widget, modeActive);
            setWidgetAlpha(widget, modeActive ? 1.0F : 0.45F);
            if (widget instanceof class_342 box) {
                setBoxEditable(box, modeActive);
            }
        }
        boolean active = masterControlsEnabled();
        for (class_339 widget : masterControlledWidgets) {
            setWidgetActive(widget, active);
            setWidgetAlpha(widget, active ? 1.0F : 0.45F);
            if (widget instanceof class_342 box) {
                setBoxEditable(box, active);
            }
        }
        // The compatibility switch stays disabled whenever the bettercombat mod is not loaded,
        // even when the master state is on.
        if (betterCombatCompatibility != null && !isBetterCombatInstalled()) {
            setWidgetActive(betterCombatCompatibility.button, false);
            setWidgetAlpha(betterCombatCompatibility.button, 0.45F);
        }
        // Reads the draft, not the toggle, so the melee speed button follows the compatibility
        // value as of the last sync.
        if (meleeAttackSpeedPolicyButton != null && isBetterCombatCompatibilityActive()) {
            setWidgetActive(meleeAttackSpeedPolicyButton, false);
            setWidgetAlpha(meleeAttackSpeedPolicyButton, 0.45F);
        }
        applyServerAiLocks();
    }

    private void serverControlled(class_339 widget, String key) {
        if (widget == null) {
            return;
        }
        key = serverAiControlKey(key);
        if (key != null) {
            serverControlledWidgets.put(widget, key);
        }
    }

    /**
     * Translation prefixes are stripped; for example "screen.tacznpcfire.stance" becomes "stance",
     * or "advancedstance" while buildingAdvancedControls is set. The prefix test is
     * case-insensitive, so keys already starting with "advanced" are left alone. A key is returned
     * only if ServerAiFeatureFields knows the feature.
     */
    private String serverAiControlKey(String key) {
        if (key == null || key.isBlank()) {
            return null;
        }
        key = key.replace("screen.tacznpcfire.", "")
            .replace("tooltip.tacznpcfire.", "");
        if (buildingAdvancedControls && !key.toLowerCase(Locale.ROOT).startsWith("advanced")) {
            key = "advanced" + key;
        }
        ServerAiPolicy.Feature feature = ServerAiFeatureFields.feature(key);
        return feature == null ? null : key;
    }

    /**
     * The named buttons are registered again on every call, and null ones are skipped. A
     * registered widget stays usable only when the server state is known and the feature is
     * editable; an unknown state locks every registered widget.
     */
    private void applyServerAiLocks() {
        serverControlled(stanceModeButton, "advancedMode");
        serverControlled(advancedConditionButton, "advancedCondition");
        serverControlled(advancedDefaultStanceButton, "advancedDefaultStance");
        serverControlled(advancedStanceButton, "advancedStance");
        serverControlled(advancedFactionButton, "advancedTargetFactions");
        serverControlled(idleMovementModeButton, "idleMovementMode");
        serverControlled(idleSoundInvestigationButton, "idleSoundInvestigation");
        serverControlled(routePointsButton, "idleRoutePoints");
        serverControlled(tacticalModeButton, "engagementMode");
        serverControlled(advancedEngagementModeButton, "advancedEngagementMode");
        serverControlled(grenadeChoiceButton, "grenadeThrowableId");
        for (Map.Entry<class_339, String> entry : serverControlledWidgets.entrySet()) {
            if (ServerAiClientState.known
                && ServerAiFeatureFields.editable(ServerAiClientState.policy, entry.getValue())) {
                continue;
            }
            class_339 widget = entry.getKey();
            setWidgetActive(widget, false);
            setWidgetAlpha(widget, 0.45F);
            if (widget instanceof class_342 box) {
                setBoxEditable(box, false);
            }
        }
    }

    /**
     * Draft sync, flyout close and rebuild happen in that order, so the new policy's locks are
     * applied to freshly built widgets without losing edits.
     */
    void onServerAiPolicyUpdated() {
        syncDraftFromWidgets();
        closeSharedFlyoutsForPolicy();
        method_37067();
        method_25426();
    }

    private boolean isBetterCombatCompatibilityActive() {
        return draft.betterCombatCompatibility && isBetterCombatInstalled();
    }

    /**
     * Any RuntimeException from the mod list lookup counts as not installed.
     */
    private static boolean isBetterCombatInstalled() {
        try {
            return ModList.get().isLoaded("bettercombat");
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The click copies widget values into the draft before opening the flyout under the button, so
     * the flyout starts from current values.
     */
    private class_4185 addStanceButton(int x, int y, int width) {
        int buttonWidth = compactActionButtonWidth(width);
        class_4185 button = (class_4185) method_37063(flatButton(x, y, buttonWidth, 18, stanceMessage(), ignored -> {
            syncDraftFromWidgets();
            openChoiceFlyout(ChoiceFlyoutType.STANCE, x, y, buttonWidth);
            }));
        addScrollControlled(button);
        addTourStep(x, y, buttonWidth, 18, stanceMessage().getString(), "tooltip.tacznpcfire.stance");
        addWidgetHover(x, y, buttonWidth, 18, "tooltip.tacznpcfire.stance");
        return button;
    }

    /**
     * The stored stance is normalized first; the label shows the number together with the
     * translated name from "screen.tacznpcfire.stance." plus that number.
     */
    private class_2561 stanceMessage() {
        int clean = TaczNpcFireMod.normalizeStance(draft.stance, "config screen stance");
        return TaczNpcFireText.literal(tr("screen.tacznpcfire.stance", clean, tr("screen.tacznpcfire.stance." + clean)));
    }

    /**
     * Unlike addStanceButton, this button is also registered for server locking under
     * "advancedStance".
     */
    private class_4185 addAdvancedStanceButton(int x, int y, int width) {
        int buttonWidth = compactActionButtonWidth(width);
        class_4185 button = (class_4185) method_37063(flatButton(x, y, buttonWidth, 18, advancedStanceMessage(), ignored -> {
            syncDraftFromWidgets();
            openChoiceFlyout(ChoiceFlyoutType.ADVANCED_STANCE, x, y, buttonWidth);
            }));
        addScrollControlled(button);
        addTourStep(x, y, buttonWidth, 18, advancedStanceMessage().getString(), "tooltip.tacznpcfire.stance");
        serverControlled(button, "advancedStance");
        addWidgetHover(x, y, buttonWidth, 18, "tooltip.tacznpcfire.stance");
        return button;
    }

    private class_2561 advancedStanceMessage() {
        int clean = TaczNpcFireMod.normalizeStance(draft.advancedStance, "config screen advanced stance");
        return TaczNpcFireText.literal(tr("screen.tacznpcfire.stance", clean, tr("screen.tacznpcfire.stance." + clean)));
    }

    /**
     * The tour title uses the generic engagement mode text rather than the current value, because
     * the label is already on the button.
     */
    private class_4185 addAdvancedEngagementModeButton(int x, int y, int width) {
        int buttonWidth = compactActionButtonWidth(width);
        class_4185 button = addChoiceButtonLiteral(x, y, buttonWidth, advancedEngagementModeLabel(), "tooltip.tacznpcfire.engagement_mode", ignored -> {
            syncDraftFromWidgets();
            openChoiceFlyout(ChoiceFlyoutType.ADVANCED_ENGAGEMENT_MODE, x, y, buttonWidth);
        });
        addScrollControlled(button);
        addTourStep(x, y, buttonWidth, 18, tr("screen.tacznpcfire.engagement_mode"),
            "tooltip.tacznpcfire.engagement_mode");
        return button;
    }

    /**
     * The stored mode is normalized before display, so the label never shows an unnormalized
     * value.
     */
    private String advancedEngagementModeLabel() {
        int clean = TaczNpcFireMod.normalizeEngagementMode(
            draft.advancedEngagementMode, "config screen advanced engagement mode label");
        return tr("screen.tacznpcfire.engagement_mode") + ": " + engagementModeDisplay(clean);
    }
}
