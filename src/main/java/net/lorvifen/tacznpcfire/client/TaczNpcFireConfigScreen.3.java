/*
 * Rebuilds the whole editor screen for a draft fire-policy snapshot from the screen's current
 * state. Each call to method_25426 first clears every per-layout list and nulls every widget
 * reference. It then makes the selected category and the open flyouts agree with each other and
 * lays out the panel geometry and scroll. After that it adds the toolbar and topbar, keeps at most
 * one competing flyout open, and adds the category fields followed by the flyout widgets. Last, it
 * applies the master-enabled state and restores a pending tutorial tour position, so a rebuild can
 * recreate the same view.
 */
package net.lorvifen.tacznpcfire.client;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireProfileCodec;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {
    private final List<GunPresetHit> gunPresetHits = new ArrayList<>();

    /**
     * Snapshot being edited. The rebuild reads its advancedMode and targetTagRulesEnabled flags to
     * decide which sub-category and flyouts may stay open.
     */
    private final TaczNpcFirePolicySnapshot draft;
    private final List<Field> fields = new ArrayList<>();
    private final List<GunSlot> gunSlots = new ArrayList<>();
    private final List<GunSlot> meleeSlots = new ArrayList<>();
    private final List<GunSlot> armorSlots = new ArrayList<>();
    private final PlayerInventoryCatalog inventoryCatalog = new PlayerInventoryCatalog();
    private final InventoryLayoutState gunSlotLayout = new InventoryLayoutState();
    private final InventoryLayoutState meleeSlotLayout = new InventoryLayoutState();
    private final InventoryLayoutState armorSlotLayout = new InventoryLayoutState();
    private final List<WeaponPoolControl> weaponPoolControls = new ArrayList<>();
    private final List<WeaponPoolPercentRegion> weaponPoolPercentRegions = new ArrayList<>();
    private final List<ArmorPoolControl> armorPoolControls = new ArrayList<>();
    private final List<ArmorPoolPercentRegion> armorPoolPercentRegions = new ArrayList<>();
    private final List<SkinPoolControl> skinPoolControls = new ArrayList<>();
    private final List<SkinPoolPercentRegion> skinPoolPercentRegions = new ArrayList<>();
    private final List<SkinPoolValueBox> skinPoolValueBoxes = new ArrayList<>();
    private final List<HoverRegion> widgetHoverRegions = new ArrayList<>();
    private final List<QuickNavRegion> quickNavRegions = new ArrayList<>();
    private final List<InputFrame> inputFrames = new ArrayList<>();
    private final List<FxSectionHeader> fxSectionHeaders = new ArrayList<>();
    private final List<TourStep> tourSteps = new ArrayList<>();
    private final List<class_339> modeControlledWidgets = new ArrayList<>();
    private final List<class_339> masterControlledWidgets = new ArrayList<>();
    /**
     * Keyed by widget identity rather than equals, so two widgets that compare equal still get
     * separate entries.
     */
    private final Map<class_339, String> serverControlledWidgets = new IdentityHashMap<>();
    private boolean buildingAdvancedControls;
    private final Set<class_339> scrollControlledWidgets = new HashSet<>();
    private final Set<class_339> customRenderedWidgets = new HashSet<>();
    private final List<Toggle> toggles = new ArrayList<>();
    private boolean armorPoolScrollbarDragging;

    /**
     * Index into tourSteps of the tour step being shown; -1 means no tour is active.
     */
    private int activeTourIndex = -1;
    /**
     * Tour position to bring back after the next rebuild. The rebuild reads it once and resets it
     * to -1, so it is applied only a single time.
     */
    private int pendingTourIndex = -1;

    private Category activeCategory = Category.OVERVIEW;
    private AiSubCategory aiSubCategory = AiSubCategory.ADVANCED;

    private Toggle taczFireNpcMode;
    private Toggle visualAlertIcons;
    private Toggle idleVisualScan;
    private Toggle idleFacingEnabled;
    private Toggle idleDamageAlert;
    private Toggle factionDefenseEnabled;
    private Toggle idleLastSeenMemory;
    private Toggle suppressionFire;
    private Toggle accuracyRamp;
    private Toggle advancedAccuracyRamp;
    private Toggle closeDetectionEnabled;
    private Toggle reload;
    private Toggle detectedSoundEnabled;
    private Toggle soundDetectionEnabled;
    private Toggle ammoAwareSwitching;
    private Toggle fallbackToMelee;
    private Toggle fallbackToUnarmed;
    private Toggle betterCombatCompatibility;
    private Toggle coverEnabled;
    private Toggle coverOnReload;
    private Toggle coverOnDamage;
    private Toggle coverOnLowHealth;
    private Toggle coverOnRepeatedDamage;
    private Toggle coverOnGrenade;
    private Toggle coverPeekEnabled;
    private Toggle ammoExhaustionRecovery;
    private Toggle shootSoundEnabled;
    private Toggle moveWhileFiring;
    private Toggle retreatFire;
    private Toggle burstFire;
    private Toggle advancedMoveWhileFiring;
    private Toggle advancedRetreatFire;
    private Toggle advancedBurstFire;
    private class_4185 fireModesButton;
    private class_4185 rolePresetButton;
    private class_4185 stanceModeButton;
    private class_4185 advancedDefaultStanceButton;
    private class_4185 stanceButton;
    private class_4185 advancedStanceButton;
    private class_4185 advancedEngagementModeButton;
    private class_4185 advancedConditionButton;
    private class_4185 fireRateModeButton;
    private class_4185 advancedFactionButton;
    private class_4185 advancedTargetEntityButton;
    private class_4185 advancedTagButton;
    private class_4185 tacticalModeButton;
    private class_4185 idleMovementModeButton;
    private class_4185 idleWeaponPoseButton;
    private class_4185 idleSoundInvestigationButton;
    private class_4185 movementSpeedsButton;
    private class_4185 meleeDamagePolicyButton;
    private class_4185 meleeAttackSpeedPolicyButton;
    private class_4185 rangedDamagePolicyButton;
    private class_4185 reloadPolicyButton;
    /**
     * Which choice flyout is open, NONE when none is. Sound choice types are the only ones that
     * may stay open outside the FIRE category, and then only in VISUAL.
     */
    private ChoiceFlyoutType choiceFlyoutType = ChoiceFlyoutType.NONE;
    /**
     * Context string for the pose flyout. It is reset to the empty string whenever the active
     * category is not POSE.
     */
    private String poseFlyoutContext = "";

    @Override
    protected void method_25426() {
        childScreenTransition = false;
        // Capture the pending tour index before anything is cleared, then reset it so a later
        // rebuild does not restore it again.
        int restoreTourIndex = pendingTourIndex;
        pendingTourIndex = -1;
        // Every list is refilled by this pass. Without clearing, a second call would hold the
        // previous layout's entries next to the new ones.
        fields.clear();
        gunSlots.clear();
        meleeSlots.clear();
        armorSlots.clear();
        // Layout caches are reset so nothing computed for the previous screen size or category is
        // reused.
        inventoryCatalog.invalidate();
        gunSlotLayout.invalidate();
        meleeSlotLayout.invalidate();
        armorSlotLayout.invalidate();
        weaponPoolControls.clear();
        gunPresetHits.clear();
        weaponPoolPercentRegions.clear();
        armorPoolControls.clear();
        armorPoolPercentRegions.clear();
        skinPoolControls.clear();
        skinPoolPercentRegions.clear();
        skinPoolValueBoxes.clear();
        widgetHoverRegions.clear();
        quickNavRegions.clear();
        tourSteps.clear();
        modeControlledWidgets.clear();
        masterControlledWidgets.clear();
        serverControlledWidgets.clear();
        buildingAdvancedControls = false;
        scrollControlledWidgets.clear();
        customRenderedWidgets.clear();
        inputFrames.clear();
        fxSectionHeaders.clear();
        toggles.clear();
        targetTagSummaryRows.clear();
        // No tour step is active until the very end, where it is set again only if a pending index
        // was captured.
        activeTourIndex = -1;
        // Every widget reference is nulled so that a widget belonging to a category or flyout this
        // pass does not build stays null rather than pointing at an old widget.
        taczFireNpcMode = null;
        visualAlertIcons = null;
        idleVisualScan = null;
        idleFacingEnabled = null;
        idleDamageAlert = null;
        factionDefenseEnabled = null;
        idleLastSeenMemory = null;
        suppressionFire = null;
        accuracyRamp = null;
        advancedAccuracyRamp = null;
        closeDetectionEnabled = null;
        reload = null;
        detectedSoundEnabled = null;
        soundDetectionEnabled = null;
        ammoAwareSwitching = null;
        fallbackToMelee = null;
        fallbackToUnarmed = null;
        betterCombatCompatibility = null;
        coverEnabled = null;
        coverOnReload = null;
        coverOnDamage = null;
        coverOnLowHealth = null;
        coverOnRepeatedDamage = null;
        coverOnGrenade = null;
        coverPeekEnabled = null;
        ammoExhaustionRecovery = null;
        shootSoundEnabled = null;
        moveWhileFiring = null;
        retreatFire = null;
        burstFire = null;
        advancedMoveWhileFiring = null;
        advancedRetreatFire = null;
        advancedBurstFire = null;
        fireModesButton = null;
        rolePresetButton = null;
        stanceModeButton = null;
        advancedDefaultStanceButton = null;
        stanceButton = null;
        advancedStanceButton = null;
        advancedEngagementModeButton = null;
        advancedConditionButton = null;
        fireRateModeButton = null;
        advancedFactionButton = null;
        advancedTargetEntityButton = null;
        advancedTagButton = null;
        tacticalModeButton = null;
        idleMovementModeButton = null;
        idleWeaponPoseButton = null;
        idleSoundInvestigationButton = null;
        routePointsButton = null;
        movementSpeedsButton = null;
        meleeDamagePolicyButton = null;
        meleeAttackSpeedPolicyButton = null;
        rangedDamagePolicyButton = null;
        reloadPolicyButton = null;
        supplyAmmo = null;
        previewMouse = null;
        grenadeEnabled = null;
        grenadeChoiceButton = null;
        targetSearchBox = null;
        skinTextureSearchBox = null;
        skinPlayerBox = null;
        skinUrlBox = null;
        newSkinPoolValueBox = null;
        targetTagRulesEnabled = null;
        targetTagsAttackSameFaction = null;
        targetTagEntryBox = null;
        targetModFilterButton = null;
        targetJsonProfileBox = null;
        targetJsonLoadLayout = null;
        targetJsonSaveAsLayout = null;
        npcCloneSaveNameBox = null;
        npcCloneSaveAsLayout = null;
        tacticalMoveStepBox = null;
        tacticalStepSpeedBox = null;
        routePointXBox = null;
        routePointYBox = null;
        routePointZBox = null;
        routeEditorLayout = null;
        soundChoiceSearchBox = null;
        soundChoiceVolumeBox = null;
        soundChoicePitchBox = null;
        soundChoiceDelayBox = null;
        soundChoiceRangeBox = null;
        allySpacingBox = null;
        approachDistanceBox = null;
        retreatDistanceBox = null;
        movementDefaultSpeedBox = null;
        movementMoveFireSpeedBox = null;
        movementTacticalStepBox = null;
        movementRetreatFireSpeedBox = null;
        movementReloadMultiplierBox = null;
        fireModeBurstCountBox = null;
        fireModeBurstPauseBox = null;
        damagePolicyCustomBox = null;
        poseFlyoutSearchBox = null;
        // Drag flags are cleared so a drag in progress does not carry over into the rebuilt
        // layout.
        targetEntityScrollDragging = false;
        armorPoolScrollbarDragging = false;

        // Fall back to OVERVIEW when the remembered category is no longer available.
        if (!isCategoryAvailable(activeCategory)) {
            activeCategory = Category.OVERVIEW;
        }
        // Outside advanced mode the AI sub-category is forced to GENERAL.
        if (!draft.advancedMode) {
            aiSubCategory = AiSubCategory.GENERAL;
        }
        // Fire-mode, choice and movement-speed flyouts survive only in FIRE. The one exception is
        // a sound choice flyout while VISUAL is active; for example, VISUAL with a non-sound
        // choice open still resets the type to NONE.
        if (activeCategory != Category.FIRE
                && (activeCategory != Category.VISUAL || !isSoundChoiceFlyout(choiceFlyoutType))) {
            fireModeFlyoutOpen = false;
            choiceFlyoutType = ChoiceFlyoutType.NONE;
            movementSpeedFlyoutOpen = false;
        }
        // This runs after the check above. In FIRE, which that check skips, an open sound choice
        // flyout is closed through closeSoundChoiceFlyout instead of only resetting the type.
        if (activeCategory != Category.VISUAL && isSoundChoiceFlyout(choiceFlyoutType)) {
            closeSoundChoiceFlyout();
        }
        // Each of these checks keeps a flyout open only while its owning category is active.
        if (activeCategory != Category.AI) {
            tacticalMoveFlyoutOpen = false;
            routePointsFlyoutOpen = false;
        }
        if (activeCategory != Category.MELEE && activeCategory != Category.GUN) {
            damagePolicyFlyout = DamagePolicyFlyout.NONE;
        }
        if (activeCategory != Category.AMMO) {
            reloadPolicyFlyoutOpen = false;
        }
        if (activeCategory != Category.GRENADE) {
            grenadeChoiceFlyoutOpen = false;
        }
        // The tag flyout also closes when tag rules are switched off in the draft, even within
        // TARGETS.
        if (activeCategory != Category.TARGETS || !draft.targetTagRulesEnabled) {
            targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        }
        if (activeCategory != Category.POSE) {
            poseFlyoutOpen = false;
            poseFlyoutContext = "";
        }

        int panelWidth = panelWidth();
        int left = panelLeft(panelWidth);
        int top = panelTop();
        int contentX = contentX(left);
        int contentWidth = contentWidth(panelWidth);
        // Example: editorHeight 300 and panel top 20 give bottom 288, contentAreaY 62 and height
        // max(80, 288 - 62 - 12) = 214. A very short editor still gets 80.
        int bottom = editorHeight() - 12;
        contentAreaX = contentX;
        contentAreaY = top + 42;
        contentAreaWidth = contentWidth;
        contentAreaHeight = Math.max(80, bottom - contentAreaY - 12);
        // Clamp the kept scroll offset into 0..maxContentScroll(). This happens before
        // contentHeight is zeroed for this pass. Example: offset 500 with a maximum of 120 becomes
        // 120, and a negative maximum yields 0.
        contentScrollOffset = Math.max(0, Math.min(contentScrollOffset, maxContentScroll()));
        contentHeight = 0;
        // Fields start above the content area by the scroll offset, so scrolled-out rows get
        // positions above the visible top.
        int y = contentAreaY - contentScrollOffset;
        // The category column is 160 px wide and sits 8 px left of the panel, so its x is left -
        // 168.
        addCategoryButtons(left - 160 - 8, top + 16, 160);

        topbarSectionY = 16;
        // The mode section's position comes from the measured topbar, while the action section is
        // fixed at x 16 with width 424.
        TaczNpcFireTopbarLayout.Layout topbar =
                TaczNpcFireTopbarLayout.measure(contentX, 16, contentWidth);
        topbarSectionHeight = 20;
        topbarActionSectionX = 16;
        topbarActionSectionWidth = 424;
        topbarModeSectionX = topbar.mode().x();
        topbarModeSectionWidth = topbar.mode().width();

        // History back/forward buttons pick their icon from the forward flag and are gated by
        // allowEditorNavigation. restoringEditorHistory is true only while switchCategory runs,
        // and finally clears it even if that call throws.
        editorHistory.addLocalButtons((bx, by, forward, label, action) -> (class_4185) method_37063(TaczNpcFireUiTheme.toolbarButton(
                bx,
                by,
                20,
                20,
                label,
                forward ? TaczNpcFireUiSkinRenderer.ToolbarIcon.FORWARD : TaczNpcFireUiSkinRenderer.ToolbarIcon.BACK,
                action
        )), this::allowEditorNavigation, category -> {
            restoringEditorHistory = true;
            try {
                switchCategory(category);
            } finally {
                restoringEditorHistory = false;
            }
        });
        // Toolbar buttons share y 16 and are placed by fixed x offsets, 26 px apart up to reset at
        // 198, with clone at 228.
        addToolbarButton(
                68,
                16,
                "screen.tacznpcfire.editor.editors",
                "screen.tacznpcfire.editor.editors",
                TaczNpcFireUiSkinRenderer.ToolbarIcon.EDITORS,
                ignored -> openEditorHub()
        );
        // "New" replaces the draft with the JSON encoding of the default snapshot.
        addToolbarButton(
                94,
                16,
                "screen.tacznpcfire.editor.new",
                "screen.tacznpcfire.editor.new",
                TaczNpcFireUiSkinRenderer.ToolbarIcon.CREATE_NEW,
                ignored -> replaceEditorDraft(TaczNpcFireProfileCodec.toJson(TaczNpcFirePolicySnapshot.defaults()))
        );
        addToolbarButton(
                120,
                16,
                "screen.tacznpcfire.load",
                "tooltip.tacznpcfire.load",
                TaczNpcFireUiSkinRenderer.ToolbarIcon.LOAD,
                ignored -> openTargetJsonFlyout(TargetJsonFlyoutMode.IMPORT)
        );
        addToolbarButton(
                146,
                16,
                "screen.tacznpcfire.save",
                "tooltip.tacznpcfire.save",
                TaczNpcFireUiSkinRenderer.ToolbarIcon.SAVE,
                ignored -> saveConfig()
        );
        addToolbarButton(
                172,
                16,
                "screen.tacznpcfire.save_as",
                "tooltip.tacznpcfire.save_as",
                TaczNpcFireUiSkinRenderer.ToolbarIcon.SAVE_AS,
                ignored -> openTargetJsonFlyout(TargetJsonFlyoutMode.EXPORT)
        );
        // "Reset" replaces the draft with initialProfileJson instead of the defaults.
        addToolbarButton(
                198,
                16,
                "screen.tacznpcfire.editor.reset",
                "screen.tacznpcfire.editor.reset",
                TaczNpcFireUiSkinRenderer.ToolbarIcon.RESET,
                ignored -> replaceEditorDraft(initialProfileJson)
        );
        addToolbarButton(
                228,
                16,
                "screen.tacznpcfire.entity_clone.save",
                "tooltip.tacznpcfire.entity_clone.save",
                TaczNpcFireUiSkinRenderer.ToolbarIcon.CLONE,
                ignored -> openNpcCloneSaveAs()
        );
        addHelpButton(254, 16, "tooltip.tacznpcfire.tutorial");
        addHoverToggleButton(280, 16);

        addButton(topbar.easyBuildX(), topbar.flatY(), 68, "screen.tacznpcfire.easy_builder",
                "tooltip.tacznpcfire.easy_builder", ignored -> openEasyNpcBuilder());
        // The preset button's position and width are stored before the button and
        // layoutRolePresetFlyout use them, so they match this pass's topbar.
        rolePresetButtonX = topbar.presetsX();
        rolePresetButtonY = topbar.flatY();
        rolePresetButtonWidth = 58;
        rolePresetButton = addButton(
                rolePresetButtonX,
                rolePresetButtonY,
                rolePresetButtonWidth,
                "screen.tacznpcfire.presets",
                "tooltip.tacznpcfire.presets",
                ignored -> toggleRolePresetFlyout()
        );
        layoutRolePresetFlyout();
        addTopbarTaczFireNpcMode(topbar.flatY(), topbar.modeControlX(), topbar.modeControlWidth());

        // Flyout exclusion runs in a fixed order, and each open flyout closes the ones it lists.
        // An earlier check therefore wins: with fire-mode and reload-policy both open, the
        // fire-mode check closes reload-policy before its own check runs.
        if (rolePresetFlyoutOpen) {
            targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            targetModFlyoutOpen = false;
            fireModeFlyoutOpen = false;
            grenadeChoiceFlyoutOpen = false;
            choiceFlyoutType = ChoiceFlyoutType.NONE;
            damagePolicyFlyout = DamagePolicyFlyout.NONE;
            reloadPolicyFlyoutOpen = false;
            movementSpeedFlyoutOpen = false;
            tacticalMoveFlyoutOpen = false;
            routePointsFlyoutOpen = false;
        }
        if (targetModFlyoutOpen) {
            targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            fireModeFlyoutOpen = false;
            choiceFlyoutType = ChoiceFlyoutType.NONE;
            damagePolicyFlyout = DamagePolicyFlyout.NONE;
            reloadPolicyFlyoutOpen = false;
            movementSpeedFlyoutOpen = false;
            tacticalMoveFlyoutOpen = false;
            routePointsFlyoutOpen = false;
        }
        if (fireModeFlyoutOpen) {
            targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            targetModFlyoutOpen = false;
            grenadeChoiceFlyoutOpen = false;
            choiceFlyoutType = ChoiceFlyoutType.NONE;
            damagePolicyFlyout = DamagePolicyFlyout.NONE;
            reloadPolicyFlyoutOpen = false;
            movementSpeedFlyoutOpen = false;
            tacticalMoveFlyoutOpen = false;
            routePointsFlyoutOpen = false;
        }
        if (grenadeChoiceFlyoutOpen) {
            targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            targetModFlyoutOpen = false;
            fireModeFlyoutOpen = false;
            choiceFlyoutType = ChoiceFlyoutType.NONE;
            damagePolicyFlyout = DamagePolicyFlyout.NONE;
            reloadPolicyFlyoutOpen = false;
            movementSpeedFlyoutOpen = false;
            tacticalMoveFlyoutOpen = false;
            routePointsFlyoutOpen = false;
        }
        if (choiceFlyoutType != ChoiceFlyoutType.NONE) {
            targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            targetModFlyoutOpen = false;
            fireModeFlyoutOpen = false;
            grenadeChoiceFlyoutOpen = false;
            damagePolicyFlyout = DamagePolicyFlyout.NONE;
            reloadPolicyFlyoutOpen = false;
            movementSpeedFlyoutOpen = false;
            tacticalMoveFlyoutOpen = false;
            routePointsFlyoutOpen = false;
        }
        if (movementSpeedFlyoutOpen) {
            targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            targetModFlyoutOpen = false;
            fireModeFlyoutOpen = false;
            grenadeChoiceFlyoutOpen = false;
            choiceFlyoutType = ChoiceFlyoutType.NONE;
            damagePolicyFlyout = DamagePolicyFlyout.NONE;
            reloadPolicyFlyoutOpen = false;
            tacticalMoveFlyoutOpen = false;
            routePointsFlyoutOpen = false;
        }
        if (tacticalMoveFlyoutOpen) {
            targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            targetModFlyoutOpen = false;
            fireModeFlyoutOpen = false;
            grenadeChoiceFlyoutOpen = false;
            choiceFlyoutType = ChoiceFlyoutType.NONE;
            damagePolicyFlyout = DamagePolicyFlyout.NONE;
            reloadPolicyFlyoutOpen = false;
            movementSpeedFlyoutOpen = false;
            routePointsFlyoutOpen = false;
        }
        if (routePointsFlyoutOpen) {
            targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            targetModFlyoutOpen = false;
            fireModeFlyoutOpen = false;
            grenadeChoiceFlyoutOpen = false;
            choiceFlyoutType = ChoiceFlyoutType.NONE;
            damagePolicyFlyout = DamagePolicyFlyout.NONE;
            reloadPolicyFlyoutOpen = false;
            movementSpeedFlyoutOpen = false;
            tacticalMoveFlyoutOpen = false;
        }
        if (damagePolicyFlyout != DamagePolicyFlyout.NONE) {
            targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            targetModFlyoutOpen = false;
            fireModeFlyoutOpen = false;
            grenadeChoiceFlyoutOpen = false;
            choiceFlyoutType = ChoiceFlyoutType.NONE;
            movementSpeedFlyoutOpen = false;
            tacticalMoveFlyoutOpen = false;
            routePointsFlyoutOpen = false;
            reloadPolicyFlyoutOpen = false;
            // This catches a damage flyout shown in the wrong one of its two categories. Example:
            // a MELEE flyout while GUN is active is closed here, since the earlier category check
            // only covered categories that are neither MELEE nor GUN.
            if (damagePolicyFlyout == DamagePolicyFlyout.MELEE && activeCategory != Category.MELEE
                    || damagePolicyFlyout == DamagePolicyFlyout.RANGED && activeCategory != Category.GUN) {
                damagePolicyFlyout = DamagePolicyFlyout.NONE;
            }
        }
        if (reloadPolicyFlyoutOpen) {
            targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
            targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
            targetModFlyoutOpen = false;
            fireModeFlyoutOpen = false;
            grenadeChoiceFlyoutOpen = false;
            choiceFlyoutType = ChoiceFlyoutType.NONE;
            movementSpeedFlyoutOpen = false;
            tacticalMoveFlyoutOpen = false;
            routePointsFlyoutOpen = false;
            damagePolicyFlyout = DamagePolicyFlyout.NONE;
            if (activeCategory != Category.AMMO) {
                reloadPolicyFlyoutOpen = false;
            }
        }
        // JSON, clone save-as and pose flyout widgets are added before the category fields. The
        // remaining flyouts are added after them.
        if (targetJsonFlyoutMode != TargetJsonFlyoutMode.NONE) {
            addTargetJsonFlyoutWidgets(contentX, top, contentWidth);
        }
        if (npcCloneSaveAsOpen) {
            addNpcCloneSaveAsWidget();
        }
        if (poseFlyoutOpen) {
            addPoseFlyoutWidgets();
        }

        // Fields are inset 8 px on each side. The width never drops below 1; for example,
        // contentWidth 10 gives max(1, -6) = 1.
        addCategoryFields(contentX + 8, y, Math.max(1, contentWidth - 16));
        addQuickNavTourStep();
        if (isSoundChoiceFlyout(choiceFlyoutType)) {
            addSoundChoiceFlyoutWidgets(contentX, top, contentWidth);
        }
        if (fireModeFlyoutOpen) {
            addFireModeFlyoutWidgets(contentX, top, contentWidth);
        }
        if (movementSpeedFlyoutOpen) {
            addMovementSpeedFlyoutWidgets(contentX, top, contentWidth);
        }
        if (tacticalMoveFlyoutOpen) {
            addTacticalMoveFlyoutWidgets(contentX, top, contentWidth);
        }
        if (routePointsFlyoutOpen) {
            addRoutePointsFlyoutWidgets(contentX, top, contentWidth);
        }
        if (targetTagFlyoutMode != TargetTagFlyoutMode.NONE) {
            addTargetTagFlyoutWidgets(contentX, top, contentWidth);
        }
        if (damagePolicyFlyout != DamagePolicyFlyout.NONE) {
            addDamagePolicyFlyoutWidgets(contentX, top, contentWidth);
        }
        if (reloadPolicyFlyoutOpen) {
            addReloadPolicyFlyoutWidgets(contentX, top, contentWidth);
        }
        // Runs after every widget of this pass has been added.
        applyMasterEnabledState();

        // Restore the captured tour position, clamped to the last step. Example: pending index 7
        // with 5 steps gives 4. With no steps the index stays -1.
        if (restoreTourIndex >= 0 && !tourSteps.isEmpty()) {
            activeTourIndex = Math.min(restoreTourIndex, tourSteps.size() - 1);
        }
    }

}
