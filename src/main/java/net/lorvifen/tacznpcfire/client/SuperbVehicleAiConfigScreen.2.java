/*
 * Builds the editor screen for one vehicle's AI, identified by entityId. m_7856_ rebuilds
 * everything from scratch each time: it resets the lock and widget fields, clears the help
 * regions, lays out the category tabs and toolbar, then adds only the active category's widgets
 * and finally any open flyouts. Editor state lives in plain fields (enabled, mode, priorities,
 * search strings, profile and clone names) that survive rebuilds. Widgets are recreated on every
 * build and write edits back into those fields through responders. Actions that change the layout
 * call m_169413_ and then m_7856_, so the new page is built from the updated fields.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.EnumMap;
import java.util.Map;
import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleSeatSnapshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

/**
 * Fields come in two kinds: value fields that persist across rebuilds, and widget or layout
 * references that resetWidgetReferences nulls and the add*Widget methods fill in again for the
 * current page.
 */
final class SuperbVehicleAiConfigScreen extends Screen {
    /**
     * NONE in each of these enums means the matching picker or flyout is closed; m_7856_ adds a
     * flyout's widgets only when its mode is not NONE.
     */
    private enum Picker { NONE, IDLE_MODE, COMBAT_MODE, FACTION, TARGET_TYPE, TARGET_MOD }
    private enum TargetTagFlyoutMode { NONE, INCLUDE, EXCLUDE }
    private enum VehicleProfileFlyoutMode { NONE, LOAD, SAVE_AS }

    /**
     * The lock is scoped to the VEHICLE_AI policy feature and is reset at the start of every
     * m_7856_ build.
     */
    private final ServerAiEditorLock aiLock = new ServerAiEditorLock(ServerAiPolicy.Feature.VEHICLE_AI);
    private final int entityId;
    private final CombatTargetSelectorModel targetSelector;
    private final TaczNpcFireConfigTabPanel<Category, Category> categoryTabPanel = new TaczNpcFireConfigTabPanel<>();
    private final VehicleCategoryTabHost categoryTabHost = new VehicleCategoryTabHost();
    private final EditorHelpController helpController = new EditorHelpController();
    /**
     * Chooses which add*Widgets method m_7856_ runs; the editor opens on OVERVIEW.
     */
    private Category activeCategory = Category.OVERVIEW;

    /**
     * enabled and mode are kept in step by the enable switch: disabling forces mode to "OFF", and
     * enabling from "OFF" moves mode to "AREA_PATROL".
     */
    private boolean enabled;
    private String mode;

    /**
     * EnumMaps keyed by profile field; they are cleared on every rebuild, so they only ever hold
     * widgets from the current build.
     */
    private final Map<SuperbVehicleAiModeProfile.Field, EditBox> numericBoxes = new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private final Map<SuperbVehicleAiModeProfile.Field, Button> toggleButtons = new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private Button enabledButton;
    private Button modeButton;
    private Button factionButton;
    private Button combatModeButton;
    private Button weaponUseModeButton;
    private EditBox weaponsPerAttackBox;
    private Button weaponEnabledButton;
    private EditBox weaponPreferenceBox;
    private EditBox weaponAccuracyBox;
    private Button weaponCrewRequirementButton;
    private Button weaponPauseMovementButton;
    private EditBox weaponFireWaitTicksBox;
    private Button ammoPolicyScopeButton;
    private Button ammoModeButton;
    private EditBox ammoMagazineBox;
    private EditBox ammoReserveBox;
    private EditBox ammoReloadSecondsBox;
    private Button hoverHelpButton;
    private EditBox routeXBox;
    private EditBox routeYBox;
    private EditBox routeZBox;
    private EditBox vehicleYawBox;
    private EditBox targetSearchBox;
    /**
     * Geometry of the target entity list, recorded by addTargetWidgets; the scroll is reset to 0
     * whenever the search text or the view mode changes.
     */
    private int targetEntityListX;
    private int targetEntityListY;
    private int targetEntityListWidth;
    private int targetEntityScroll;
    private boolean targetTagRulesEnabled;
    private boolean targetTagsAttackSameFaction;
    private String targetPriorityMode;
    private int personnelPriority;
    private int groundVehiclePriority;
    private int airVehiclePriority;
    private Button targetPriorityModeButton;
    private EditBox personnelPriorityBox;
    private EditBox groundVehiclePriorityBox;
    private EditBox airVehiclePriorityBox;
    /**
     * Set back to NONE when tag rules are switched off, so the tag flyout cannot stay open while
     * the rules are disabled.
     */
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private EditBox targetTagEntryBox;
    private int targetTagFlyoutX;
    private int targetTagFlyoutY;
    private int targetTagFlyoutWidth;
    private PatrolRouteEditorUi.Layout routeEditorLayout;
    private boolean cloneSaveAsOpen;
    private EditBox cloneSaveNameBox;
    private TaczNpcFireSaveAsFlyout.Layout cloneSaveAsLayout;
    /**
     * The name outlives the flyout's text box across rebuilds; any edit to it clears
     * cloneSaveOverwriteArmed, so an arming made for one name never applies to another.
     */
    private String cloneSaveName = "";
    private boolean cloneSaveOverwriteArmed;
    private VehicleProfileFlyoutMode vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
    private EditBox vehicleProfileBox;
    private TaczNpcFireSaveAsFlyout.Layout vehicleProfileSaveAsLayout;
    private TaczNpcFireLoadFlyout.Layout vehicleProfileLoadLayout;
    /**
     * Default name shown in the save-as box until the user edits it.
     */
    private String vehicleProfileName = "vehicle_ai";
    private String vehicleProfileSearch = "";
    private int vehicleProfileScroll;
    private boolean vehicleProfileOverwriteArmed;
    private final Map<SuperbVehicleAiModeProfile.Page, Button> aiPageButtons = new EnumMap<>(SuperbVehicleAiModeProfile.Page.class);
    /**
     * Starts at -1; selectedCrewSeat() turns it into a snapshot, and addCrewWidgets treats a null
     * snapshot as no seat selected.
     */
    private int selectedCrewSeat = -1;
    private boolean crewSourceFlyoutOpen;
    private String crewSourceSearch = "";
    private int crewSourceScroll;
    private EditBox crewSourceSearchBox;

    @Override
    protected void m_7856_() {
        // Both resets come first, so nothing from the previous build (lock state or widget
        // references) leaks into the new one.
        aiLock.reset();
        resetWidgetReferences();
        // Help regions are added again on every build; without this clear, each rebuild would
        // stack duplicate regions.
        helpController.clearRegions();
        int x = panelLeft();
        int y = panelTop();
        // Content width of the pages; the full panel edge used for right-aligned controls is x +
        // 852.
        int width = 820;
        // The 76-pixel tab column starts 68 pixels left of the panel (for x = 100, tabX = 32), so
        // all but 8 pixels of it hang outside the panel.
        int tabX = x - 76 + 8;
        int tabY = y + 56;
        categoryTabPanel.rebuild(categoryTabHost, tabX, tabY, 76);
        int buttonY = y + 12;
        int centerX = x + 16;
        // Toolbar icons sit 22 pixels apart from x + 16: save, load, save-as and clone land at x +
        // 16, 38, 60 and 82.
        addToolbarButton(centerX, buttonY, tr("screen.tacznpcfire.vehicle_ai.save"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.SAVE, true, button -> save());
        centerX += 22;
        addToolbarButton(centerX, buttonY, tr("screen.tacznpcfire.load"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.LOAD, true,
                button -> openVehicleProfileFlyout(VehicleProfileFlyoutMode.LOAD));
        centerX += 22;
        addToolbarButton(centerX, buttonY, tr("screen.tacznpcfire.save_as"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.SAVE_AS, true,
                button -> openVehicleProfileFlyout(VehicleProfileFlyoutMode.SAVE_AS));
        centerX += 22;
        addToolbarButton(centerX, buttonY,
                tr("screen.tacznpcfire.entity_clone.save"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.CLONE, true,
                button -> openCloneSaveAs());
        // The switch sits at x + 852 - 16 - 42 = x + 794. Turning it on keeps any mode other than
        // "OFF"; only an "OFF" mode is replaced by "AREA_PATROL".
        enabledButton = addSwitch(x + 852 - 16 - 42, buttonY + 1, () -> enabled, this::enabledLabel,
                button -> {
                    enabled = !enabled;
                    if (enabled && "OFF".equals(mode)) {
                        mode = "AREA_PATROL";
                    } else if (!enabled) {
                        mode = "OFF";
                    }
                    // Called after both enabled and mode are updated, so the rebuild sees the
                    // final pair of values.
                    rebuildForConditionalFields();
                });
        // Resolves to x + 656; the hover-tooltip toggle follows 22 pixels to the right at x + 678.
        int helpButtonX = x + 852 - 16 - 180;
        addToolbarButton(helpButtonX, buttonY, tr("tooltip.tacznpcfire.editor_help"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.HELP, false, button -> helpController.startTour());
        hoverHelpButton = addToolbarButton(helpButtonX + 22, buttonY, tr("tooltip.tacznpcfire.hover_tooltips"),
                TaczNpcFireUiSkinRenderer.ToolbarIcon.TOOLTIP, helpController::hoverEnabled, false, button -> {
                    helpController.toggleHover();
                    // The label is rewritten after the toggle so its glyph matches the new hover
                    // state.
                    button.m_93666_(TaczNpcFireText.literal(helpController.hoverGlyph()));
                });
        // These regions use the same 20 by 21 bounds as the two help buttons. The third covers the
        // 22-pixel header strip and reads its texts from activeCategory when queried.
        helpController.addRegion(helpButtonX, buttonY, 20, 21,
                () -> tr("screen.tacznpcfire.vehicle_ai.title"),
                () -> tr("tooltip.tacznpcfire.editor_help"), false);
        helpController.addRegion(helpButtonX + 22, buttonY, 20, 21,
                () -> tr("tooltip.tacznpcfire.hover_tooltips"),
                () -> tr("tooltip.tacznpcfire.hover_tooltips"), false);
        helpController.addRegion(x + 16, y + 56, width, 22,
                () -> tr(activeCategory.titleKey), () -> tr(activeCategory.subtitleKey), true);

        // Only the active page is built. CREW uses its own layout and ignores x, y and width, and
        // any category not listed adds no widgets.
        switch (activeCategory) {
            case OVERVIEW -> addOverviewWidgets(x + 16, y, width);
            case AI -> addAiWidgets(x + 16, y, width);
            case WEAPONS -> addWeaponWidgets(x + 16, y, width);
            case TARGETS -> addTargetWidgets(x + 16, y, width);
            case CREW -> addCrewWidgets();
            default -> {
            }
        }
        // Runs after the page widgets exist, so the state buttons this build just created are
        // refreshed too.
        refreshStateButtons();
        // Flyout widgets are added after the page widgets, and each flyout is checked on its own,
        // so more than one can be added in a single build.
        if (cloneSaveAsOpen) {
            addCloneSaveAsWidget();
        }
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
            addVehicleProfileFlyoutWidget();
        }
        if (targetTagFlyoutMode != TargetTagFlyoutMode.NONE) {
            addTargetTagFlyoutWidget();
        }
        if (crewSourceFlyoutOpen) {
            addCrewSourceFlyoutWidget();
        }
    }

    /**
     * Clears every widget and layout reference, so a field belonging to a page that is not rebuilt
     * stays null rather than pointing at a widget from an earlier build.
     */
    private void resetWidgetReferences() {
        numericBoxes.clear();
        toggleButtons.clear();
        aiPageButtons.clear();
        enabledButton = null;
        modeButton = null;
        factionButton = null;
        combatModeButton = null;
        weaponUseModeButton = null;
        weaponsPerAttackBox = null;
        weaponEnabledButton = null;
        weaponPreferenceBox = null;
        weaponAccuracyBox = null;
        weaponCrewRequirementButton = null;
        weaponPauseMovementButton = null;
        weaponFireWaitTicksBox = null;
        ammoPolicyScopeButton = null;
        ammoModeButton = null;
        ammoMagazineBox = null;
        ammoReserveBox = null;
        ammoReloadSecondsBox = null;
        hoverHelpButton = null;
        routeXBox = null;
        routeYBox = null;
        routeZBox = null;
        vehicleYawBox = null;
        targetSearchBox = null;
        targetPriorityModeButton = null;
        personnelPriorityBox = null;
        groundVehiclePriorityBox = null;
        airVehiclePriorityBox = null;
        targetTagEntryBox = null;
        routeEditorLayout = null;
        cloneSaveNameBox = null;
        cloneSaveAsLayout = null;
        vehicleProfileBox = null;
        vehicleProfileSaveAsLayout = null;
        vehicleProfileLoadLayout = null;
        crewSourceSearchBox = null;
    }

    private void addOverviewWidgets(int x, int y, int width) {
        // The overview page adds no widgets of its own.
    }

    /**
     * Refresh sits 82 pixels in from the section's right edge and is 72 wide, leaving a 10-pixel
     * margin. An empty selected seat gets a board button, and a seat held by a custom NPC gets a
     * dismount button. Any other occupied seat, or no selection, gets neither.
     */
    private void addCrewWidgets() {
        SuperbVehicleCrewUiLayout.Layout layout = crewLayout();
        int y = layout.section().y() + 3;
        addButton(layout.section().x() + layout.section().width() - 82, y, 72, 18,
                tr("screen.tacznpcfire.vehicle_crew.refresh"), button -> requestCrewSnapshot());
        SuperbVehicleSeatSnapshot selected = selectedCrewSeat();
        if (selected != null && !selected.occupied()) {
            SuperbVehicleCrewUiLayout.Bounds button = layout.detail();
            addButton(button.x() + 10, button.y() + button.height() - 28, button.width() - 20, 18,
                    tr("screen.tacznpcfire.vehicle_crew.board_npc"), ignored -> openCrewSourceFlyout());
        } else if (selected != null && selected.occupied() && selected.customNpcOccupant()) {
            SuperbVehicleCrewUiLayout.Bounds button = layout.detail();
            addButton(button.x() + 10, button.y() + button.height() - 28, button.width() - 20, 18,
                    tr("screen.tacznpcfire.vehicle_crew.dismount"), ignored -> {
                        // beginCrewOperation runs before the dismount request is sent. The seat
                        // index comes from the snapshot captured when this button was built.
                        beginCrewOperation();
                        TaczNpcFireNetwork.dismountVehicleCrew(entityId, selected.seatIndex());
                    });
        }
    }

    private void addCrewSourceFlyoutWidget() {
        SuperbVehicleCrewUiLayout.SourceFlyout flyout =
                SuperbVehicleCrewUiLayout.sourceFlyout(editorWidth(), editorHeight());
        // The search box accepts at most 80 characters and is refilled from crewSourceSearch, so
        // the text survives rebuilds.
        crewSourceSearchBox = addTextBox(flyout.search().x(), flyout.search().y(), flyout.search().width(),
                crewSourceSearch, 80, "screen.tacznpcfire.vehicle_crew.search");
        // A null value is stored as "", and every edit sends the source list back to the top by
        // zeroing the scroll.
        setBoxResponder(crewSourceSearchBox, value -> {
            crewSourceSearch = value == null ? "" : value;
            crewSourceScroll = 0;
        });
        // The box is focused on every build, so typing goes straight into the search while the
        // flyout is open.
        setBoxFocused(crewSourceSearchBox, true);
    }

    private void addTargetWidgets(int x, int y, int width) {
        // Page content starts 80 pixels below the panel top, under the 56-pixel header and the
        // 24-pixel tab strip.
        int detailY = y + 56 + 24;
        SuperbVehicleAiEditorLayout.Bounds priorityArea =
                SuperbVehicleAiEditorLayout.targetPriorityArea(x, detailY, width);
        SuperbVehicleAiEditorLayout.Bounds modeButton =
                SuperbVehicleAiEditorLayout.targetPriorityModeButton(priorityArea);
        // The label shows the current targetPriorityMode after the translated prefix.
        targetPriorityModeButton = addButton(modeButton.x(), modeButton.y(), modeButton.width(),
                modeButton.height(), tr("screen.tacznpcfire.vehicle_ai.targets.priority_mode")
                        + ": " + targetPriorityMode, ignored -> {
                    // Runs before the flip and the rebuild, so whatever it syncs is in place when
                    // the new priority boxes are filled from personnelPriority and the other
                    // priority fields.
                    syncTargetPriorityValues();
                    // Only "CUSTOM" flips to "NEAREST"; any other value, including an unexpected
                    // one, becomes "CUSTOM".
                    targetPriorityMode = "CUSTOM".equals(targetPriorityMode) ? "NEAREST" : "CUSTOM";
                    m_169413_();
                    m_7856_();
                });
        helpController.addRegion(modeButton.x(), modeButton.y(), modeButton.width(),
                modeButton.height(), () -> tr("screen.tacznpcfire.vehicle_ai.targets.priority_mode"),
                () -> tr("screen.tacznpcfire.vehicle_ai.targets.priority_mode.tooltip"), false);
        // Rows 0, 1 and 2 of the priority area hold personnel, ground vehicle and air vehicle
        // priorities in that order.
        SuperbVehicleAiEditorLayout.RowBounds personnelRow =
                SuperbVehicleAiEditorLayout.targetPriorityField(priorityArea, 0);
        personnelPriorityBox = addPriorityBox(personnelRow.controlX(), personnelRow.controlY(),
                personnelRow.controlWidth(), personnelPriority,
                "screen.tacznpcfire.vehicle_ai.targets.personnel_priority");
        SuperbVehicleAiEditorLayout.RowBounds groundRow =
                SuperbVehicleAiEditorLayout.targetPriorityField(priorityArea, 1);
        groundVehiclePriorityBox = addPriorityBox(groundRow.controlX(), groundRow.controlY(),
                groundRow.controlWidth(), groundVehiclePriority,
                "screen.tacznpcfire.vehicle_ai.targets.ground_priority");
        SuperbVehicleAiEditorLayout.RowBounds airRow =
                SuperbVehicleAiEditorLayout.targetPriorityField(priorityArea, 2);
        airVehiclePriorityBox = addPriorityBox(airRow.controlX(), airRow.controlY(),
                airRow.controlWidth(), airVehiclePriority,
                "screen.tacznpcfire.vehicle_ai.targets.air_priority");
        // The priority boxes are always built but are editable only in CUSTOM mode.
        boolean custom = "CUSTOM".equals(targetPriorityMode);
        setBoxActive(personnelPriorityBox, custom);
        setBoxActive(groundVehiclePriorityBox, custom);
        setBoxActive(airVehiclePriorityBox, custom);
        int targetY = SuperbVehicleAiEditorLayout.targetSearchY(priorityArea);
        // The search box accepts at most 96 characters; the text lives in targetSelector, so it
        // survives rebuilds.
        targetSearchBox = addTextBox(x + 10, targetY, width - 20, targetSelector.search(), 96,
                "screen.tacznpcfire.vehicle_ai.targets.search");
        setBoxResponder(targetSearchBox, value -> {
            targetSelector.search(value);
            targetEntityScroll = 0;
        });
        // The filter row sits 24 pixels under the search box at x offsets 10, 124, 242, 360 and
        // 442. Only the view-mode button forces a full rebuild.
        addButton(x + 10, targetY + 24, 108, 18, targetTypeLabel(), ignored -> openPicker(Picker.TARGET_TYPE));
        addButton(x + 124, targetY + 24, 112, 18, targetViewLabel(), ignored -> {
            targetSelector.nextViewMode();
            targetEntityScroll = 0;
            m_169413_();
            m_7856_();
        });
        addButton(x + 242, targetY + 24, 112, 18, targetModLabel(), ignored -> openPicker(Picker.TARGET_MOD));
        // Both select buttons act on the selector's filtered entries and then refresh only the
        // selection buttons, without rebuilding the page.
        addButton(x + 360, targetY + 24, 76, 18, tr("screen.tacznpcfire.vehicle_ai.targets.select_all"), ignored -> {
            targetSelector.selectFiltered(true);
            refreshSelectionButtons();
        });
        addButton(x + 442, targetY + 24, 82, 18, tr("screen.tacznpcfire.vehicle_ai.targets.select_none"), ignored -> {
            targetSelector.selectFiltered(false);
            refreshSelectionButtons();
        });
        // The list origin is 64 pixels below the search box. The tag rule row is placed 132 + 16 =
        // 148 pixels below that origin.
        targetEntityListX = x + 10;
        targetEntityListY = targetY + 64;
        targetEntityListWidth = width - 20;
        int ruleY = targetEntityListY + 132 + 16;
        // Switching the rules off also closes any open tag flyout. The rebuild then reapplies the
        // rule state to the dependent controls.
        addSwitch(x + 166, ruleY - 2, () -> targetTagRulesEnabled, () -> onOff(targetTagRulesEnabled), button -> {
            targetTagRulesEnabled = !targetTagRulesEnabled;
            if (!targetTagRulesEnabled) {
                targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            }
            refreshSelectionButtons();
            m_169413_();
            m_7856_();
        });
        Button sameFactionToggle = addSwitch(x + 482, ruleY - 2, () -> targetTagsAttackSameFaction, () -> onOff(targetTagsAttackSameFaction), button ->
                targetTagsAttackSameFaction = !targetTagsAttackSameFaction);
        // f_93623_ of the same-faction switch and of both tag buttons follows
        // targetTagRulesEnabled, set afresh on each build.
        sameFactionToggle.f_93623_ = targetTagRulesEnabled;
        int flyoutButtonY = ruleY + 28;
        Button include = addButton(x + 166, flyoutButtonY, 144, 18,
                targetTagButtonLabel(true), ignored -> openTargetTagFlyout(TargetTagFlyoutMode.INCLUDE));
        Button exclude = addButton(x + 482, flyoutButtonY, 144, 18,
                targetTagButtonLabel(false), ignored -> openTargetTagFlyout(TargetTagFlyoutMode.EXCLUDE));
        include.f_93623_ = targetTagRulesEnabled;
        exclude.f_93623_ = targetTagRulesEnabled;
        // One 420-pixel-tall region covers the whole targets page and carries the category's title
        // and subtitle.
        helpController.addRegion(x, detailY, width, 420,
                () -> tr("screen.tacznpcfire.vehicle_ai.category.targets.title"),
                () -> tr("screen.tacznpcfire.vehicle_ai.category.targets.subtitle"), true);
    }

    /**
     * Priority boxes accept at most 3 characters through a numeric filter. Their help region is 18
     * pixels tall, and its tooltip key is the label key plus ".tooltip".
     */
    private EditBox addPriorityBox(int x, int y, int width, int value, String labelKey) {
        EditBox box = addTextBox(x, y, width, Integer.toString(value), 3, labelKey);
        setNumericFilter(box, true);
        helpController.addRegion(x, y, width, 18, () -> tr(labelKey),
                () -> tr(labelKey + ".tooltip"), false);
        return box;
    }

    /**
     * layoutTargetTagFlyout must run first because the entry box is placed from the flyout
     * position and width it sets; the box starts empty on every build.
     */
    private void addTargetTagFlyoutWidget() {
        layoutTargetTagFlyout();
        targetTagEntryBox = addTextBox(targetTagFlyoutX + 10, targetTagFlyoutY + 38,
                targetTagFlyoutWidth - 20, "", 64, "screen.tacznpcfire.vehicle_ai.targets.new_tag");
    }

    /**
     * Layout depends only on the editor size, and the box is refilled from cloneSaveName with a
     * 64-character limit.
     */
    private void addCloneSaveAsWidget() {
        cloneSaveAsLayout = TaczNpcFireSaveAsFlyout.layout(editorWidth(), editorHeight());
        cloneSaveNameBox = addTextBox(cloneSaveAsLayout.inputX(), cloneSaveAsLayout.inputY(),
                cloneSaveAsLayout.inputWidth(), cloneSaveName, 64,
                "screen.tacznpcfire.entity_clone.vehicle_clone_name");
        // A null value is stored as "", and any edit disarms the pending overwrite.
        setBoxResponder(cloneSaveNameBox, value -> {
            cloneSaveName = value == null ? "" : value;
            cloneSaveOverwriteArmed = false;
        });
    }

    /**
     * SAVE_AS and LOAD share vehicleProfileBox. The early return keeps the load search box from
     * also being added in save-as mode.
     */
    private void addVehicleProfileFlyoutWidget() {
        if (vehicleProfileFlyoutMode == VehicleProfileFlyoutMode.SAVE_AS) {
            vehicleProfileSaveAsLayout = TaczNpcFireSaveAsFlyout.layout(editorWidth(), editorHeight());
            vehicleProfileBox = addTextBox(vehicleProfileSaveAsLayout.inputX(), vehicleProfileSaveAsLayout.inputY(),
                    vehicleProfileSaveAsLayout.inputWidth(), vehicleProfileName, 64,
                    "screen.tacznpcfire.vehicle_ai.profile.name");
            // Editing the name disarms the overwrite confirmation for the previous name.
            setBoxResponder(vehicleProfileBox, value -> {
                vehicleProfileName = value == null ? "" : value;
                vehicleProfileOverwriteArmed = false;
            });
            return;
        }
        vehicleProfileLoadLayout = TaczNpcFireLoadFlyout.layout(editorWidth(), editorHeight());
        vehicleProfileBox = addTextBox(vehicleProfileLoadLayout.searchX(), vehicleProfileLoadLayout.searchY(),
                vehicleProfileLoadLayout.searchWidth(), vehicleProfileSearch, 64,
                "screen.tacznpcfire.vehicle_ai.profile.search");
        // Each search edit resets the profile list scroll to 0, so filtered results start from the
        // top.
        setBoxResponder(vehicleProfileBox, value -> {
            vehicleProfileSearch = value == null ? "" : value;
            vehicleProfileScroll = 0;
        });
    }

}
