/*
 * Edits the AI configuration of a single vehicle entity on the client, starting from a config
 * snapshot. The constructor copies that snapshot into mutable draft fields: the on/off and mode
 * settings, movement and home, the patrol route, target tags and priorities, per-weapon rules,
 * ammo policies, and numeric and toggle field maps. Widgets and flyouts read and change those
 * drafts. The rebuild of the weapon rule and ammo drafts walks editorContext.weaponOptions(), so
 * the context must be assigned before those steps run. Both drafts are keyed and ordered by weapon
 * key.
 */
package net.lorvifen.tacznpcfire.client;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorvifen.tacznpcfire.CombatTargetPolicy;
import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiConfigSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiEditorContext;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiPolicySnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiRuntimeStatus;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAmmoPolicy;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAmmoPolicyScope;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleCrewSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleMovementSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleNpcSourceOption;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleTargetPriorityPolicy;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponAmmoPolicy;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponCrewRequirement;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponOption;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponRule;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponUseMode;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

/**
 * Holds every draft value for one vehicle. Widgets live only while the screen is initialised, so
 * the draft fields, not the widgets, hold the current edit state.
 */
final class SuperbVehicleAiConfigScreen extends Screen {

    /**
     * State of the vehicle profile flyout: NONE when it is closed, and otherwise whether it is
     * loading a profile or saving one under a new name.
     */
    private enum VehicleProfileFlyoutMode {
        NONE,
        LOAD,
        SAVE_AS
    }

    /**
     * Editor tabs, in the order they are declared, each with the translation keys for its label,
     * title and subtitle.
     */
    private enum Category {
        OVERVIEW("overview"),
        AI("ai"),
        TARGETS("targets"),
        WEAPONS("weapons"),
        CREW("crew");

        private final String labelKey;
        private final String titleKey;
        private final String subtitleKey;

        /**
         * All three keys come from one prefix, so a new tab only needs its id. For example, "ai"
         * gives "screen.tacznpcfire.vehicle_ai.category.ai" plus ".title" and ".subtitle".
         */
        Category(String id) {
            String prefix = "screen.tacznpcfire.vehicle_ai.category." + id;
            labelKey = prefix;
            titleKey = prefix + ".title";
            subtitleKey = prefix + ".subtitle";
        }
    }

    /**
     * Selects which dropdown list is open. NONE means no picker is showing, and pickerScroll
     * belongs to whichever one is open.
     */
    private enum Picker {
        NONE,
        IDLE_MODE,
        COMBAT_MODE,
        FACTION,
        TARGET_TYPE,
        TARGET_MOD
    }

    /**
     * Selects whether the tag flyout edits the include list or the exclude list. NONE means it is
     * closed.
     */
    private enum TargetTagFlyoutMode {
        NONE,
        INCLUDE,
        EXCLUDE
    }

    /**
     * Editor lock tied to the VEHICLE_AI server feature.
     */
    private final ServerAiEditorLock aiLock = new ServerAiEditorLock(ServerAiPolicy.Feature.VEHICLE_AI);
    private static final int PANEL_WIDTH = 852;
    private static final int PANEL_HEIGHT = 516;
    private static final int PADDING = 16;
    /**
     * Picker geometry: 9 visible rows of 22 px give a 198 px list, 400 px wide.
     */
    private static final int PICKER_WIDTH = 400;
    private static final int PICKER_ROW_HEIGHT = 22;
    private static final int PICKER_VISIBLE_ROWS = 9;
    /**
     * The target entity list shows 6 rows of 22 px (132 px). The tag list shows 12 rows of 20 px
     * (240 px).
     */
    private static final int TARGET_ENTITY_ROW_HEIGHT = 22;
    private static final int TARGET_ENTITY_VISIBLE_ROWS = 6;
    private static final int TARGET_TAG_ROW_HEIGHT = 20;
    private static final int TARGET_TAG_VISIBLE_ROWS = 12;
    private static final int MOVEMENT_HOME_BODY_HEIGHT = 56;
    private static final int MOVEMENT_ROUTE_BODY_HEIGHT = 160;
    private static final int MOVEMENT_ROUTE_EDITOR_HEIGHT = 130;
    /**
     * Measured against crewRequestStartedAtMs: a crew request counts as pending for up to 5000 ms
     * after it starts.
     */
    private static final long CREW_REQUEST_TIMEOUT_MS = 5000L;
    /**
     * Movement mode identifiers, in display order. The constructor runs the policy's mode through
     * normalizeMode before storing it.
     */
    private static final String[] MODES = {"OFF", "STATIONARY", "AREA_PATROL", "RETURN_ONLY", "ROUTE_PATROL"};
    /**
     * Combat movement identifiers. The movement snapshot's value passes through
     * normalizeCombatMode.
     */
    private static final String[] COMBAT_MODES = {"HOLD", "ADVANCE", "RETREAT"};

    /**
     * Network id of the vehicle being configured. It is fixed for the life of the screen.
     */
    private final int entityId;
    /**
     * Screen to return to. It stays null when the opener was another vehicle AI screen.
     */
    private final Screen parent;
    /**
     * Policy as received, kept unchanged so it can serve as the reference for the view model and
     * for the weapon and ammo drafts.
     */
    private final SuperbVehicleAiPolicySnapshot initialPolicy;
    private final SuperbVehicleAiEditorContext editorContext;
    private final SuperbVehicleAiRuntimeStatus runtimeStatus;
    /**
     * Not final, unlike the other snapshot fields. It starts as the movement snapshot after yaw
     * normalisation.
     */
    private SuperbVehicleMovementSnapshot savedMovement;
    private final SuperbVehicleAiConfigViewModel viewModel;
    private final CombatTargetSelectorModel targetSelector;
    private final TaczNpcFireConfigTabPanel<Category, Category> categoryTabPanel = new TaczNpcFireConfigTabPanel<>();
    private final VehicleCategoryTabHost categoryTabHost = new VehicleCategoryTabHost();
    private final EditorHelpController helpController = new EditorHelpController();
    private Category activeCategory = Category.OVERVIEW;

    private boolean enabled;
    private String mode;
    private String selectedFactionId;
    private String doctrineId;
    private boolean debug;
    private SuperbVehicleWeaponUseMode weaponUseMode;
    private int weaponsPerAttack;
    private String ammoPolicyScope;
    private AmmoPolicyDraft globalAmmoPolicy;
    /**
     * One ammo draft per weapon option, in option order. Entries are rebuilt by
     * replaceWeaponAmmoPolicies.
     */
    private final Map<String, AmmoPolicyDraft> weaponAmmoPolicies = new LinkedHashMap<>();

    private String combatMode;
    private String homeDimension;
    private boolean homeDefined;
    private double homeX;
    private double homeY;
    private double homeZ;
    private double vehicleYaw;
    private boolean applyVehicleYaw;
    /**
     * Vehicle position captured when the screen opens. It is used as the route editor's input
     * point and never changes afterwards.
     */
    private final double vehicleX;
    private final double vehicleY;
    private final double vehicleZ;
    private boolean useCurrentVehicleAsHome;
    private final PatrolRouteEditorModel routeEditor = new PatrolRouteEditorModel(64);
    private PatrolRouteEditorUi.Layout routeEditorLayout;
    /**
     * Status message shown by the route editor, with its ARGB colour. Empty means nothing to show.
     */
    private String routeEditorStatus = "";
    private int routeEditorStatusColor = 0xFFC9DEFF;

    /**
     * Numeric AI fields stored as doubles. Tick counts are widened so every numeric field can
     * share one map.
     */
    private final Map<SuperbVehicleAiModeProfile.Field, Double> numericValues =
            new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    /**
     * On/off AI fields, keyed by the same Field enum as numericValues.
     */
    private final Map<SuperbVehicleAiModeProfile.Field, Boolean> toggleValues =
            new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private boolean closeConfirmOpen;
    private String cloneStatus = "";
    private int cloneStatusColor = 0xFFC9DEFF;

    /**
     * Editable copy of each weapon's rule, keyed by weapon key in the order of
     * editorContext.weaponOptions().
     */
    private final Map<String, WeaponRuleDraft> weaponRules = new LinkedHashMap<>();
    private Picker picker = Picker.NONE;
    private int pickerScroll;
    private int overviewScroll;
    private int aiScroll;
    private boolean aiScrollbarDragging;
    private int aiScrollbarGrabOffset;
    private int weaponRuleScroll;
    /**
     * Key of the weapon whose rule the weapon tab is editing. An empty string means there are no
     * weapons.
     */
    private String selectedWeaponKey = "";
    private final Map<SuperbVehicleAiModeProfile.Field, EditBox> numericBoxes =
            new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private final Map<SuperbVehicleAiModeProfile.Field, Button> toggleButtons =
            new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);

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
    private int retaliationPriorityBonus;
    private int currentTargetPriorityBonus;
    private int targetSwitchThreshold;
    private Button targetPriorityModeButton;
    private EditBox personnelPriorityBox;
    private EditBox groundVehiclePriorityBox;
    private EditBox airVehiclePriorityBox;
    /**
     * Start as empty immutable lists. The constructor replaces them with the target policy's
     * include and exclude tags.
     */
    private java.util.List<String> targetIncludeTags = java.util.List.of();
    private java.util.List<String> targetExcludeTags = java.util.List.of();
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private EditBox targetTagEntryBox;
    private int targetTagFlyoutX;
    private int targetTagFlyoutY;
    private int targetTagFlyoutWidth;
    private int targetTagFlyoutHeight;
    private int targetTagListX;
    private int targetTagListY;
    private int targetTagListWidth;
    private int targetTagScroll;
    private boolean cloneSaveAsOpen;
    private EditBox cloneSaveNameBox;
    private TaczNpcFireSaveAsFlyout.Layout cloneSaveAsLayout;
    private String cloneSaveName = "";
    private final java.util.List<String> vehicleCloneNames = new ArrayList<>();
    private int cloneSaveScroll;
    private boolean cloneSaveOverwriteArmed;
    /**
     * Relative folder that holds the vehicle entity clone files listed in the save-as flyout.
     */
    private String cloneLibraryRoot = "config/lorvifen_warfare/entity_clones/vehicle";
    private VehicleProfileFlyoutMode vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
    private EditBox vehicleProfileBox;
    private TaczNpcFireSaveAsFlyout.Layout vehicleProfileSaveAsLayout;
    private TaczNpcFireLoadFlyout.Layout vehicleProfileLoadLayout;
    private final java.util.List<String> vehicleProfileNames = new ArrayList<>();
    /**
     * Default name offered when a vehicle AI profile is saved.
     */
    private String vehicleProfileName = "vehicle_ai";
    private String vehicleProfileSearch = "";
    private int vehicleProfileScroll;
    private boolean vehicleProfileOverwriteArmed;
    private boolean vehicleProfileScrollbarDragging;
    private int vehicleProfileScrollbarGrabOffset;
    /**
     * Relative folder searched for saved vehicle AI profiles.
     */
    private String vehicleProfileRoot = "config/lorvifen_warfare/vehicle_ai/profiles";
    private String vehicleProfileStatus = "";
    private int vehicleProfileStatusColor = 0xFFC9DEFF;
    private final Map<SuperbVehicleAiModeProfile.Page, Button> aiPageButtons = new EnumMap<>(SuperbVehicleAiModeProfile.Page.class);
    /**
     * Starts empty until crew data arrives. crewLoading and crewRequestStartedAtMs track the
     * request that is still pending.
     */
    private SuperbVehicleCrewSnapshot crewSnapshot = SuperbVehicleCrewSnapshot.empty();
    private SuperbVehicleNpcSourceOption.Kind crewSourceKind = SuperbVehicleNpcSourceOption.Kind.JSON_CLONE;
    /**
     * Starts at -1, outside any seat index, so no crew seat begins selected.
     */
    private int selectedCrewSeat = -1;
    private double crewMapZoom = 1.0;
    private boolean crewLoading;
    private long crewRequestStartedAtMs;
    private boolean crewSourceFlyoutOpen;
    private String crewSourceSearch = "";
    private int crewSourceScroll;
    private EditBox crewSourceSearchBox;
    private String crewStatus = "";
    private int crewStatusColor = 0xFFC9DEFF;

    /**
     * Copies the snapshot into draft state in a fixed order. The final context is assigned before
     * the weapon steps, because replaceWeaponRules and replaceWeaponAmmoPolicies iterate its
     * weapon options.
     */
    SuperbVehicleAiConfigScreen(int entityId, SuperbVehicleAiConfigSnapshot snapshot, Screen screen) {
        super(TaczNpcFireText.literal(tr("screen.tacznpcfire.vehicle_ai.title")));
        this.entityId = entityId;
        // Do not return to another vehicle AI screen when this one closes.
        parent = screen instanceof SuperbVehicleAiConfigScreen ? null : screen;
        // A null snapshot falls back to the defaults, so every later step can read policy,
        // context, status and movement without null checks.
        SuperbVehicleAiConfigSnapshot config = snapshot == null ? SuperbVehicleAiConfigSnapshot.defaults() : snapshot;
        // Every new screen opens on the overview tab, whatever tab a previous instance showed.
        activeCategory = Category.OVERVIEW;
        initialPolicy = config.policy();
        editorContext = config.editorContext();
        runtimeStatus = config.runtimeStatus();
        // The normalised movement is used both as savedMovement and as the source of every
        // movement draft field below.
        SuperbVehicleMovementSnapshot movement = normalizeMovementYaw(config.movement());
        savedMovement = movement;
        viewModel = new SuperbVehicleAiConfigViewModel(initialPolicy);
        CombatTargetPolicy targetPolicy = initialPolicy.targetPolicy();
        // The selector gets every target entity option plus the ids the policy already targets.
        targetSelector = new CombatTargetSelectorModel(editorContext.targetEntityOptions(), targetPolicy.entityIds());
        targetTagRulesEnabled = targetPolicy.tagRulesEnabled();
        targetTagsAttackSameFaction = targetPolicy.tagsAttackSameFaction();
        targetIncludeTags = targetPolicy.includeTags();
        targetExcludeTags = targetPolicy.excludeTags();
        SuperbVehicleTargetPriorityPolicy priorityPolicy = initialPolicy.targetPriorityPolicy();
        // Target priority settings are copied into plain int and String fields, which the priority
        // edit boxes and mode button then edit.
        targetPriorityMode = priorityPolicy.mode();
        personnelPriority = priorityPolicy.personnelPriority();
        groundVehiclePriority = priorityPolicy.groundVehiclePriority();
        airVehiclePriority = priorityPolicy.airVehiclePriority();
        retaliationPriorityBonus = priorityPolicy.retaliationBonus();
        currentTargetPriorityBonus = priorityPolicy.currentTargetBonus();
        targetSwitchThreshold = priorityPolicy.switchThreshold();
        enabled = initialPolicy.enabled();
        mode = normalizeMode(initialPolicy.mode());
        selectedFactionId = initialPolicy.factionId();
        doctrineId = initialPolicy.doctrineId();
        debug = initialPolicy.debug();
        weaponUseMode = SuperbVehicleWeaponUseMode.parse(initialPolicy.weaponUseMode());
        weaponsPerAttack = initialPolicy.weaponsPerAttack();
        // The scope is parsed and stored as the enum constant's name, so the draft holds a string.
        ammoPolicyScope = SuperbVehicleAmmoPolicyScope.parse(initialPolicy.ammoPolicyScope()).name();
        globalAmmoPolicy = new AmmoPolicyDraft(initialPolicy.globalAmmoPolicy());
        // Combat mode and home data come from the movement snapshot, not from the policy.
        combatMode = normalizeCombatMode(movement.combatMode());
        homeDimension = movement.homeDimension();
        homeDefined = movement.homeDefined();
        homeX = movement.homeX();
        homeY = movement.homeY();
        homeZ = movement.homeZ();
        vehicleX = movement.vehicleX();
        vehicleY = movement.vehicleY();
        vehicleZ = movement.vehicleZ();
        vehicleYaw = movement.vehicleYaw();
        applyVehicleYaw = movement.applyVehicleYaw();
        useCurrentVehicleAsHome = movement.useCurrentVehicleAsHome();
        // Copies the saved waypoints into the route editor as plain points, keeping their order.
        routeEditor.replacePoints(movement.routePoints().stream()
                .map(waypoint -> new PatrolRouteEditorModel.Point(waypoint.x(), waypoint.y(), waypoint.z())).toList());
        // New route points default to the vehicle's current position.
        routeEditor.setInputPoint(new PatrolRouteEditorModel.Point(vehicleX, vehicleY, vehicleZ));
        initializeFieldValues(initialPolicy);
        replaceWeaponRules(initialPolicy);
        replaceWeaponAmmoPolicies(initialPolicy);
    }

    /**
     * Builds one weapon draft for each weapon option the vehicle offers, dropping rules and
     * allowed entries for keys it does not offer. For example, with options A, B and C, a rule for
     * B only, and no allowed list, enableAll is false, so A and C get unconditional rules that are
     * disabled.
     */
    private void replaceWeaponRules(SuperbVehicleAiPolicySnapshot snapshot) {
        // A null snapshot means the default policy.
        SuperbVehicleAiPolicySnapshot policy = snapshot == null ? SuperbVehicleAiPolicySnapshot.defaults() : snapshot;
        Set<String> availableKeys = new LinkedHashSet<>();
        for (SuperbVehicleWeaponOption option : editorContext.weaponOptions()) {
            availableKeys.add(option.key());
        }
        Map<String, SuperbVehicleWeaponRule> rulesByKey = new LinkedHashMap<>();
        // Only rules for offered weapons are kept. If a key appears twice, the later rule replaces
        // the earlier one.
        for (SuperbVehicleWeaponRule rule : policy.weaponRules()) {
            if (availableKeys.contains(rule.weaponKey())) {
                rulesByKey.put(rule.weaponKey(), rule);
            }
        }
        Set<String> allowedKeys = new LinkedHashSet<>();
        for (String weapon : policy.allowedWeapons()) {
            // Entries are trimmed, and null or blank entries are skipped. So " A " counts as A,
            // and an unknown key such as X is ignored.
            String key = weapon == null ? "" : weapon.trim();
            if (!key.isBlank() && availableKeys.contains(key)) {
                allowedKeys.add(key);
            }
        }
        // With no rules and no allowed weapons, every weapon starts enabled.
        boolean enableAll = rulesByKey.isEmpty() && allowedKeys.isEmpty();
        weaponRules.clear();
        // Walking the options rather than the rules keeps the draft order equal to the vehicle's
        // weapon order, and gives every offered weapon a draft.
        for (SuperbVehicleWeaponOption option : editorContext.weaponOptions()) {
            SuperbVehicleWeaponRule rule = rulesByKey.get(option.key());
            if (rule == null) {
                // A weapon with no stored rule is enabled when enableAll is true or when its key
                // is in the allowed list.
                rule = SuperbVehicleWeaponRule.unconditional(option.key(), enableAll || allowedKeys.contains(option.key()));
            }
            WeaponRuleDraft draft = new WeaponRuleDraft(rule);
            // Weapons without a seat do not depend on crew.
            if (option.seatIndex() < 0) {
                // This overrides whatever crew requirement the stored rule carried.
                draft.crewRequirement = SuperbVehicleWeaponCrewRequirement.ALWAYS;
            }
            weaponRules.put(option.key(), draft);
        }
        // The current selection survives a rebuild only if its weapon still has a draft. Otherwise
        // the first option is selected, or the empty string when there are none.
        if (!weaponRules.containsKey(selectedWeaponKey)) {
            selectedWeaponKey = editorContext.weaponOptions().isEmpty() ? ""
                    : editorContext.weaponOptions().get(0).key();
        }
    }

    /**
     * Resets the ammo scope and global draft from the snapshot, then gives every weapon option its
     * own ammo draft. A weapon with no stored per-weapon policy starts from a copy of the global
     * policy. Stored policies for weapons that are not offered are dropped.
     */
    private void replaceWeaponAmmoPolicies(SuperbVehicleAiPolicySnapshot snapshot) {
        SuperbVehicleAiPolicySnapshot policy = snapshot == null ? SuperbVehicleAiPolicySnapshot.defaults() : snapshot;
        ammoPolicyScope = SuperbVehicleAmmoPolicyScope.parse(policy.ammoPolicyScope()).name();
        globalAmmoPolicy = new AmmoPolicyDraft(policy.globalAmmoPolicy());
        Map<String, SuperbVehicleAmmoPolicy> policiesByKey = new LinkedHashMap<>();
        for (SuperbVehicleWeaponAmmoPolicy weaponPolicy : policy.weaponAmmoPolicies()) {
            // If a weapon key appears twice, the later policy wins.
            policiesByKey.put(weaponPolicy.weaponKey(), weaponPolicy.policy());
        }
        weaponAmmoPolicies.clear();
        for (SuperbVehicleWeaponOption option : editorContext.weaponOptions()) {
            // Each weapon gets its own AmmoPolicyDraft, so editing one weapon never changes
            // another weapon's draft or the global draft.
            weaponAmmoPolicies.put(option.key(),
                    new AmmoPolicyDraft(policiesByKey.getOrDefault(option.key(),
                    policy.globalAmmoPolicy())));
        }
    }

    /**
     * Loads every editable numeric and toggle field from the snapshot. Tick and shot counts are
     * cast to double, so a detection delay of 20 ticks is stored as 20.0. A Field not put here
     * stays absent from both maps.
     */
    private void initializeFieldValues(SuperbVehicleAiPolicySnapshot snapshot) {
        numericValues.put(SuperbVehicleAiModeProfile.Field.GUARD_RADIUS, snapshot.guardRadius());
        numericValues.put(SuperbVehicleAiModeProfile.Field.ACQUISITION_RANGE, snapshot.acquisitionRange());
        numericValues.put(SuperbVehicleAiModeProfile.Field.ENGAGEMENT_RANGE, snapshot.engagementRange());
        numericValues.put(SuperbVehicleAiModeProfile.Field.MOVEMENT_SPEED, snapshot.movementSpeedPolicy());
        numericValues.put(SuperbVehicleAiModeProfile.Field.AWARENESS_FOV, snapshot.awarenessFovDegrees());
        numericValues.put(SuperbVehicleAiModeProfile.Field.DETECTION_DELAY, (double) snapshot.detectionDelayTicks());
        numericValues.put(SuperbVehicleAiModeProfile.Field.CLOSE_DISTANCE, snapshot.closeDetectionDistance());
        numericValues.put(SuperbVehicleAiModeProfile.Field.FACTION_DEFENSE_RADIUS, snapshot.factionDefenseRadius());
        numericValues.put(SuperbVehicleAiModeProfile.Field.TARGET_RETENTION, (double) snapshot.targetRetentionTicks());
        numericValues.put(SuperbVehicleAiModeProfile.Field.SOUND_GUNSHOT_RANGE, snapshot.soundGunshotRange());
        numericValues.put(SuperbVehicleAiModeProfile.Field.SOUND_RELOAD_RANGE, snapshot.soundReloadRange());
        numericValues.put(SuperbVehicleAiModeProfile.Field.SOUND_BLOCK_BREAK_RANGE, snapshot.soundBlockBreakRange());
        numericValues.put(SuperbVehicleAiModeProfile.Field.SOUND_BLOCK_PLACE_RANGE, snapshot.soundBlockPlaceRange());
        numericValues.put(SuperbVehicleAiModeProfile.Field.WANDER_PAUSE_MIN, (double) snapshot.wanderPauseMinTicks());
        numericValues.put(SuperbVehicleAiModeProfile.Field.WANDER_PAUSE_MAX, (double) snapshot.wanderPauseMaxTicks());
        numericValues.put(SuperbVehicleAiModeProfile.Field.PATROL_WAIT, (double) snapshot.patrolWaitTicks());
        numericValues.put(SuperbVehicleAiModeProfile.Field.APPROACH_DISTANCE, snapshot.approachDistance());
        numericValues.put(SuperbVehicleAiModeProfile.Field.RETREAT_DISTANCE, snapshot.retreatDistance());
        numericValues.put(SuperbVehicleAiModeProfile.Field.BURST_MIN_SHOTS, (double) snapshot.burstFireMinShots());
        numericValues.put(SuperbVehicleAiModeProfile.Field.BURST_MAX_SHOTS, (double) snapshot.burstFireMaxShots());
        numericValues.put(SuperbVehicleAiModeProfile.Field.BURST_PAUSE, (double) snapshot.burstFirePauseTicks());
        // The on/off fields go into toggleValues, separate from the numeric fields above, even
        // though both maps use the same Field keys.
        toggleValues.put(SuperbVehicleAiModeProfile.Field.CLOSE_DETECTION, snapshot.closeDetectionEnabled());
        toggleValues.put(SuperbVehicleAiModeProfile.Field.DAMAGE_ALERT, snapshot.damageAlertEnabled());
        toggleValues.put(SuperbVehicleAiModeProfile.Field.FACTION_DEFENSE, snapshot.factionDefenseEnabled());
        toggleValues.put(SuperbVehicleAiModeProfile.Field.FRIENDLY_FIRE, snapshot.friendlyFireProtection());
        toggleValues.put(SuperbVehicleAiModeProfile.Field.SOUND_DETECTION, snapshot.soundDetectionEnabled());
        toggleValues.put(SuperbVehicleAiModeProfile.Field.WEAPON_MINIMUM_RANGE_REPOSITION,
                snapshot.weaponMinimumRangeRepositionEnabled());
        toggleValues.put(SuperbVehicleAiModeProfile.Field.BURST_FIRE, snapshot.burstFireEnabled());
    }
}
