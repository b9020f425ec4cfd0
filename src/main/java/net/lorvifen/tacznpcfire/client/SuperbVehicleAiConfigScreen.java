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
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.CombatTargetPolicy;
import net.lorvifen.tacznpcfire.EntityCloneKind;
import net.lorvifen.tacznpcfire.EntityCloneStorage;
import net.lorvifen.tacznpcfire.EntityCloneSummary;
import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.SuperbVehicleAiProfileCodec;
import net.lorvifen.tacznpcfire.SuperbVehicleAiProfileStorage;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiConfigSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiEditorContext;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiPolicySnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiProfileSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiRuntimeStatus;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAmmoMode;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAmmoPolicy;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAmmoPolicyScope;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleCrewSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleMovementSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleNpcSourceOption;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleSeatSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleTargetPriorityPolicy;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWaypoint;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponAmmoPolicy;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponCrewRequirement;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponOption;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponPreference;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponRule;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponUseMode;
import net.lorvifen.warfare.api.combat.FactionOption;
import net.lorvifen.warfare.api.combat.TargetEntityOption;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import org.lwjgl.glfw.GLFW;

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
     * A visible AI section: its page, the fields it lists, and its vertical offset and height
     * within the scrolled content, which aiSection combines with aiScroll to place it.
     */
    private record AiSection(
            SuperbVehicleAiModeProfile.Page page,
            List<SuperbVehicleAiModeProfile.Field> fields,
            int offset,
            int height) {
    }

    /**
     * A color of -1 means no color swatch is drawn, because only values of zero or more get one. A
     * disabled option is drawn dimmed, never shows hover and ignores clicks. The four-argument
     * constructor makes the option enabled.
     */
    private record PickerOption(String key, String label, int color, boolean selected, boolean enabled) {
        /**
         * Shorthand that marks the option as enabled.
         */
        private PickerOption(String key, String label, int color, boolean selected) {
            this(key, label, color, selected, true);
        }
    }

    /**
     * rows is the number of visible option rows. When anchored is false, the screen behind is
     * dimmed and a title is drawn.
     */
    private record PickerLayout(SuperbVehicleAiEditorLayout.Bounds outer, SuperbVehicleAiEditorLayout.Bounds list, int rows, boolean anchored) {
    }

    /**
     * Adapts Category to the shared tab panel. Every non-null category is available, no subtabs
     * exist, and selecting a tab goes through switchCategory.
     */
    private final class VehicleCategoryTabHost implements TaczNpcFireConfigTabPanel.Host<Category, Category> {
        @Override
        public Iterable<Category> tabs() {
            return List.of(Category.values());
        }

        @Override
        public boolean isAvailable(Category category) {
            return category != null;
        }

        @Override
        public boolean isActive(Category category) {
            return category == activeCategory;
        }

        @Override
        public String label(Category category) {
            return tr(category.labelKey);
        }

        @Override
        public String tooltip(Category category) {
            // Returns the untranslated key; addTooltip passes it through tr when the help text is
            // requested.
            return category.subtitleKey;
        }

        @Override
        public void select(Category category) {
            switchCategory(category);
        }

        @Override
        public boolean showSubTabs(Category category) {
            return false;
        }

        @Override
        public Iterable<Category> subTabs() {
            return List.of();
        }

        @Override
        public String subLabel(Category category) {
            return "";
        }

        @Override
        public String subTooltip(Category category) {
            return "";
        }

        @Override
        public void selectSubTab(Category category) {
            // The vehicle screen has no subtabs.
        }

        @Override
        public void addButton(int x, int y, int width, int height, String message, Runnable action) {
            String label = message == null ? "" : message;
            // A label wrapped in brackets marks the active tab. For example, "[Overview]" is drawn
            // as "Overview" in the selected style, and "[]" becomes an empty selected label.
            boolean selected = label.startsWith("[") && label.endsWith("]") && label.length() >= 2;
            Button btn = TaczNpcFireUiTheme.selectedCategoryButton(
                    x,
                    y,
                    width,
                    height,
                    selected ? label.substring(1, label.length() - 1) : label,
                    () -> selected,
                    b -> action.run());
            m_142416_(btn);
        }

        @Override
        public void addTooltip(int x, int y, int width, int height, String text) {
            // Both suppliers translate lazily, so the text is looked up each time the help region
            // asks for it.
            helpController.addRegion(x, y, width, height, () -> tr(text), () -> tr(text), false);
        }
    }

    private static final class AmmoPolicyDraft {
        private SuperbVehicleAmmoMode mode;
        private int magazineCapacity;
        private int reserveRounds;
        private int reloadTicks;

        /**
         * A null policy falls back to SuperbVehicleAmmoPolicy.defaults(). Values copied here are
         * not clamped; only the setters enforce ranges.
         */
        private AmmoPolicyDraft(SuperbVehicleAmmoPolicy policy) {
            SuperbVehicleAmmoPolicy current = policy == null ? SuperbVehicleAmmoPolicy.defaults() : policy;
            this.mode = current.parsedMode();
            this.magazineCapacity = current.magazineCapacity();
            this.reserveRounds = current.reserveRounds();
            this.reloadTicks = current.reloadTicks();
        }

        private void setMagazineCapacity(int value) {
            // Keeps the magazine capacity within 0 to 4096.
            this.magazineCapacity = Math.max(0, Math.min(4096, value));
        }

        private void setReserveRounds(int value) {
            this.reserveRounds = Math.max(0, Math.min(999999, value));
        }

        private void setReloadTicks(int value) {
            // The lower bound of 1 means a reload can never take zero ticks.
            this.reloadTicks = Math.max(1, Math.min(1200, value));
        }

        private SuperbVehicleAmmoPolicy toPolicy() {
            // The mode is stored as its enum name in the resulting policy.
            return new SuperbVehicleAmmoPolicy(mode.name(), magazineCapacity, reserveRounds, reloadTicks);
        }
    }

    private static final class WeaponRuleDraft {
        private final String weaponKey;
        private int preferenceWeight;
        /**
         * Remembers the last positive weight so that re-enabling a weapon restores it. It starts
         * at the NORMAL preference weight for drafts that were never enabled.
         */
        private int lastEnabledPreferenceWeight = SuperbVehicleWeaponPreference.NORMAL.weight();
        private double accuracy;
        private SuperbVehicleWeaponCrewRequirement crewRequirement;
        private boolean pauseMovementBeforeFire;
        private int fireWaitTicks;
        private boolean enabled;

        /**
         * Every value goes through its clamping setter except crewRequirement and
         * pauseMovementBeforeFire. The enabled flag is derived from the clamped weight, not read
         * from the rule.
         */
        private WeaponRuleDraft(SuperbVehicleWeaponRule rule) {
            this.weaponKey = rule.weaponKey();
            setPreferenceWeight(rule.preferenceWeight());
            setAccuracy(rule.accuracy());
            this.crewRequirement = rule.crewRequirement();
            this.pauseMovementBeforeFire = rule.pauseMovementBeforeFire();
            setFireWaitTicks(rule.fireWaitTicks());
        }

        /**
         * Enabled is always equivalent to a clamped weight above zero, and each positive weight
         * also becomes the one restored on re-enable.
         */
        private void setPreferenceWeight(int value) {
            this.preferenceWeight = SuperbVehicleWeaponRule.clampPreferenceWeight(value);
            this.enabled = this.preferenceWeight > 0;
            if (this.enabled) {
                this.lastEnabledPreferenceWeight = this.preferenceWeight;
            }
        }

        /**
         * Disabling stores the current weight and sets it to 0. Enabling restores the stored
         * weight but never below 1. For example, weight 3, then off, gives 0; turning it back on
         * gives 3 again.
         */
        private void setEnabled(boolean value) {
            if (value) {
                setPreferenceWeight(Math.max(1, lastEnabledPreferenceWeight));
            } else {
                if (preferenceWeight > 0) {
                    lastEnabledPreferenceWeight = preferenceWeight;
                }
                this.preferenceWeight = 0;
                this.enabled = false;
            }
        }

        private void setAccuracy(double value) {
            this.accuracy = SuperbVehicleWeaponRule.clampAccuracy(value);
        }

        private void setFireWaitTicks(int value) {
            this.fireWaitTicks = SuperbVehicleWeaponRule.clampFireWaitTicks(value);
        }

        /**
         * The rule carries no separate enabled flag; consumers read enablement from the preference
         * weight.
         */
        private SuperbVehicleWeaponRule toRule() {
            return new SuperbVehicleWeaponRule(
                    weaponKey,
                    preferenceWeight,
                    accuracy,
                    crewRequirement,
                    pauseMovementBeforeFire,
                    fireWaitTicks);
        }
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
    /**
     * Chooses which add*Widgets method m_7856_ runs; the editor opens on OVERVIEW.
     */
    private Category activeCategory = Category.OVERVIEW;

    /**
     * enabled and mode are kept in step by the enable switch: disabling forces mode to "OFF", and
     * enabling from "OFF" moves mode to "AREA_PATROL".
     */
    private boolean enabled;
    /**
     * Compared as a string against "OFF": in that mode the page buttons are built but inactive,
     * and no section widgets are added.
     */
    private String mode;
    private String selectedFactionId;
    private String doctrineId;
    private boolean debug;
    private SuperbVehicleWeaponUseMode weaponUseMode;
    /**
     * Kept in 1..64 whenever cycleWeaponUseMode reads it back from weaponsPerAttackBox.
     */
    private int weaponsPerAttack;
    /**
     * Held as an enum name and run through SuperbVehicleAmmoPolicyScope.parse on every read, so
     * the lookup methods always act on a parsed scope value.
     */
    private String ammoPolicyScope;
    /**
     * Either this policy or an entry of weaponAmmoPolicies is edited, depending on what
     * currentAmmoPolicyDraft returns; both are always written into the policy snapshot, along with
     * ammoPolicyScope.
     */
    private AmmoPolicyDraft globalAmmoPolicy;
    /**
     * One ammo draft per weapon option, in option order. Entries are rebuilt by
     * replaceWeaponAmmoPolicies.
     */
    private final Map<String, AmmoPolicyDraft> weaponAmmoPolicies = new LinkedHashMap<>();

    private String combatMode;
    private String homeDimension;
    /**
     * Read with useCurrentVehicleAsHome when the home label is built: the pending-current flag
     * wins, then a defined home shows homeX/Y/Z and homeDimension, else the unset text.
     */
    private boolean homeDefined;
    private double homeX;
    private double homeY;
    private double homeZ;
    private double vehicleYaw;
    /**
     * Set to true by any edit of the yaw box, so a typed yaw is marked separately from the value
     * the box was filled with.
     */
    private boolean applyVehicleYaw;
    /**
     * Vehicle position captured when the screen opens. It is used as the route editor's input
     * point and never changes afterwards.
     */
    private final double vehicleX;
    private final double vehicleY;
    private final double vehicleZ;
    private boolean useCurrentVehicleAsHome;
    /**
     * Holds the typed route coordinates: its inputX/inputY/inputZ values fill the route boxes, and
     * the boxes' responders send edits back to it.
     */
    private final PatrolRouteEditorModel routeEditor = new PatrolRouteEditorModel(64);
    /**
     * Assigned only when the movement section shows the route editor and its area is inside the
     * viewport; otherwise it keeps whatever it held before.
     */
    private PatrolRouteEditorUi.Layout routeEditorLayout;
    /**
     * Status message shown by the route editor, with its ARGB colour. Empty means nothing to show.
     */
    private String routeEditorStatus = "";
    /**
     * Color reset to this value whenever a route point is picked for editing.
     */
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
    /**
     * Cleared by save(), so a successful save drops any pending close confirmation.
     */
    private boolean closeConfirmOpen;
    private String cloneStatus = "";
    private int cloneStatusColor = 0xFFC9DEFF;

    /**
     * Editable copy of each weapon's rule, keyed by weapon key in the order of
     * editorContext.weaponOptions().
     */
    private final Map<String, WeaponRuleDraft> weaponRules = new LinkedHashMap<>();
    /**
     * NONE means no picker is open. renderPicker then draws nothing.
     */
    private Picker picker = Picker.NONE;
    private int pickerScroll;
    /**
     * Index of the first overview section drawn; renderOverview clamps it on every frame.
     */
    private int overviewScroll;
    /**
     * Clamped to the range allowed by the visible sections each time the AI widgets are built, so
     * a stale offset from a longer layout cannot push sections out of view.
     */
    private int aiScroll;
    private boolean aiScrollbarDragging;
    /**
     * Pixel distance from the thumb's top to the grab point, kept so that dragging does not make
     * the thumb jump under the cursor.
     */
    private int aiScrollbarGrabOffset;
    private int weaponRuleScroll;
    /**
     * Key of the weapon whose rule the weapon tab is editing. An empty string means there are no
     * weapons.
     */
    private String selectedWeaponKey = "";
    /**
     * EnumMaps keyed by profile field; they are cleared on every rebuild, so they only ever hold
     * widgets from the current build.
     */
    private final Map<SuperbVehicleAiModeProfile.Field, EditBox> numericBoxes =
            new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private final Map<SuperbVehicleAiModeProfile.Field, Button> toggleButtons =
            new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);

    private Button enabledButton;
    private Button modeButton;
    private Button factionButton;
    private Button combatModeButton;
    /**
     * Kept after the widgets are built so the cycle and toggle methods can relabel them in place.
     */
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
    /**
     * These boxes may still be null, which is why syncAmmoPolicyValues and its callers check each
     * one before reading it.
     */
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
    /**
     * Index of the first visible target row; renderTargets clamps it so at most six rows show and
     * none past the list end.
     */
    private int targetEntityScroll;
    private boolean targetTagRulesEnabled;
    private boolean targetTagsAttackSameFaction;
    /**
     * The value "CUSTOM" turns on the three priority inputs and brightens their labels; any other
     * value draws them in the muted colour.
     */
    private String targetPriorityMode;
    /**
     * The three target priorities are always clamped to 0 to 100 by priorityValue.
     */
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
    /**
     * Set back to NONE when tag rules are switched off, so the tag flyout cannot stay open while
     * the rules are disabled.
     */
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private EditBox targetTagEntryBox;
    /**
     * Bounds of the open tag flyout; the bottom buttons and the entry box are placed relative to
     * these values.
     */
    private int targetTagFlyoutX;
    private int targetTagFlyoutY;
    private int targetTagFlyoutWidth;
    private int targetTagFlyoutHeight;
    private int targetTagListX;
    private int targetTagListY;
    private int targetTagListWidth;
    /**
     * First visible row of the tag flyout list, clamped there so twelve rows fill the list.
     */
    private int targetTagScroll;
    private boolean cloneSaveAsOpen;
    private EditBox cloneSaveNameBox;
    private TaczNpcFireSaveAsFlyout.Layout cloneSaveAsLayout;
    /**
     * The name outlives the flyout's text box across rebuilds; any edit to it clears
     * cloneSaveOverwriteArmed, so an arming made for one name never applies to another.
     */
    private String cloneSaveName = "";
    private final java.util.List<String> vehicleCloneNames = new ArrayList<>();
    private int cloneSaveScroll;
    /**
     * Set by the first save attempt on an existing clone name; the next attempt overwrites. Reset
     * whenever the flyout opens or closes.
     */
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
    /**
     * Scrollbar drag state for the profile list; both fields are reset each time the profile
     * flyout opens or closes, so a drag never carries over.
     */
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
    /**
     * Default filter for the source flyout; it also decides which of the two filter buttons is
     * drawn as active.
     */
    private SuperbVehicleNpcSourceOption.Kind crewSourceKind = SuperbVehicleNpcSourceOption.Kind.JSON_CLONE;
    /**
     * Starts at -1, outside any seat index, so no crew seat begins selected.
     */
    private int selectedCrewSeat = -1;
    /**
     * Scale factor for the seat map; the zoom label prints it as a rounded percentage, so 1.0
     * reads as 100.
     */
    private double crewMapZoom = 1.0;
    /**
     * Only matters while the snapshot has no seats. Once seats exist, the map is drawn even if a
     * load is still pending.
     */
    private boolean crewLoading;
    /**
     * A value of 0 means no crew request is pending; otherwise it holds the send time used by the
     * five-second timeout.
     */
    private long crewRequestStartedAtMs;
    private boolean crewSourceFlyoutOpen;
    private String crewSourceSearch = "";
    /**
     * Index of the first visible source row. renderCrewSourceFlyout clamps it on every frame, so a
     * value set out of range elsewhere is corrected before it is used.
     */
    private int crewSourceScroll;
    /**
     * May be null; the flyout skips drawing it in that case.
     */
    private EditBox crewSourceSearchBox;
    /**
     * A blank string hides the status line entirely; crewStatusColor is the ARGB color used when
     * it is shown.
     */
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

    /**
     * The control area starts 80 pixels below top and the viewport height is fixed at 420, so with
     * top 20 the identity rows start at y 100 and the body region ends at y 520.
     */
    private void addAiWidgets(int left, int top, int panelWidth) {
        int controlY = top + 56 + 24;
        int viewportHeight = 420;
        int aiControlWidth = SuperbVehicleAiEditorLayout.aiBodyWidth(panelWidth);
        // Help for the whole AI body: the title is fixed, and the body switches to the OFF hint
        // while mode is "OFF", falling back to the active category's subtitle otherwise.
        helpController.addRegion(left, controlY, aiControlWidth, viewportHeight,
                () -> tr("screen.tacznpcfire.vehicle_ai.section_mode_policy"),
                () -> "OFF".equals(mode)
                        ? tr("screen.tacznpcfire.vehicle_ai.mode_off_hint")
                        : tr(activeCategory.subtitleKey),
                true);
        // Identity rows 0 to 3 come from the same layout call with an increasing index, so adding
        // a row means shifting the later indices.
        SuperbVehicleAiEditorLayout.RowBounds modeRow =
                SuperbVehicleAiEditorLayout.aiIdentityRow(left, controlY, aiControlWidth, 0);
        modeButton = addButton(modeRow.controlX(), modeRow.controlY(), modeRow.controlWidth(),
                modeRow.controlHeight(), modeLabel(), button -> openPicker(Picker.IDLE_MODE));
        SuperbVehicleAiEditorLayout.RowBounds factionRow =
                SuperbVehicleAiEditorLayout.aiIdentityRow(left, controlY, aiControlWidth, 1);
        factionButton = addButton(factionRow.controlX(), factionRow.controlY(), factionRow.controlWidth(),
                factionRow.controlHeight(), factionLabel(), button -> openPicker(Picker.FACTION));
        SuperbVehicleAiEditorLayout.RowBounds combatRow =
                SuperbVehicleAiEditorLayout.aiIdentityRow(left, controlY, aiControlWidth, 2);
        combatModeButton = addButton(combatRow.controlX(), combatRow.controlY(), combatRow.controlWidth(),
                combatRow.controlHeight(), combatModeLabel(), button -> openPicker(Picker.COMBAT_MODE));
        SuperbVehicleAiEditorLayout.RowBounds yawRow =
                SuperbVehicleAiEditorLayout.aiIdentityRow(left, controlY, aiControlWidth, 3);
        vehicleYawBox = addTextBox(yawRow.controlX(), yawRow.controlY(), yawRow.controlWidth(), formatVehicleYaw(vehicleYaw), 7,
                "screen.tacznpcfire.vehicle_ai.movement.vehicle_yaw");
        setVehicleYawFilter(vehicleYawBox);
        // The responder only raises the flag; the typed text itself is read from vehicleYawBox
        // elsewhere.
        setBoxResponder(vehicleYawBox, value -> applyVehicleYaw = true);
        // The help key appends combatMode lower-cased with Locale.ROOT, so a mode such as "A_B"
        // always looks up "...combat_help.a_b", whatever the player's locale.
        helpController.addRegion(combatRow.controlX(), combatRow.controlY(), combatRow.controlWidth(), combatRow.controlHeight(),
                () -> tr("screen.tacznpcfire.vehicle_ai.movement.combat"),
                () -> tr("screen.tacznpcfire.vehicle_ai.movement.combat_help." + combatMode.toLowerCase(Locale.ROOT)),
                true);
        helpController.addRegion(yawRow.controlX(), yawRow.controlY(), yawRow.controlWidth(), yawRow.controlHeight(),
                () -> tr("screen.tacznpcfire.vehicle_ai.movement.vehicle_yaw"),
                () -> tr("tooltip.tacznpcfire.vehicle_ai.movement.vehicle_yaw"),
                true);
        SuperbVehicleAiEditorLayout.Bounds quickView =
                SuperbVehicleAiEditorLayout.aiQuickView(left, controlY, panelWidth, viewportHeight);
        SuperbVehicleAiEditorLayout.Bounds scrollViewport =
                SuperbVehicleAiEditorLayout.aiScrollViewport(left, controlY, panelWidth, viewportHeight);
        List<AiSection> sections = visibleAiSections();
        // Clamps aiScroll between 0 and aiMaxScroll before any section bounds use it; with a
        // maximum of 300, a stored 500 becomes 300 and a negative value becomes 0.
        aiScroll = Math.max(0, Math.min(aiScroll, aiMaxScroll(scrollViewport, sections)));
        // One quick-view button per Page value in declaration order, whatever sections are
        // visible; the loop index picks the quick-view row.
        for (int index = 0; index < SuperbVehicleAiModeProfile.Page.values().length; index++) {
            SuperbVehicleAiModeProfile.Page page = SuperbVehicleAiModeProfile.Page.values()[index];
            SuperbVehicleAiEditorLayout.Bounds buttonBounds =
                    SuperbVehicleAiEditorLayout.aiQuickViewRow(quickView, index);
            // The selected state is a supplier comparing against activeAiQuickViewPage, so the
            // highlight follows the current page at draw time instead of being fixed here.
            Button button = addSelectedButton(buttonBounds.x(), buttonBounds.y(),
                    buttonBounds.width(), buttonBounds.height(),
                    aiPageLabel(page), () -> page == activeAiQuickViewPage(),
                    value -> jumpToAiSection(page));
            // f_93623_ is set false for every page button while mode is "OFF", matching the early
            // return below.
            button.f_93623_ = !"OFF".equals(mode);
            aiPageButtons.put(page, button);
        }
        // Returning only after the identity rows and page buttons keeps them on screen in OFF
        // mode, while all section widgets are left out.
        if ("OFF".equals(mode)) {
            return;
        }
        for (AiSection section : sections) {
            SuperbVehicleAiEditorLayout.Bounds sectionBounds =
                    SuperbVehicleAiEditorLayout.aiSection(scrollViewport, section.offset(), section.height(), aiScroll);
            // The movement section also gets the home button and the route editor, placed above
            // its fields; aiFieldsSection shifts those fields down to make room.
            if (section.page() == SuperbVehicleAiModeProfile.Page.MOVEMENT) {
                addAiMovementWidgets(sectionBounds, scrollViewport);
            }
            SuperbVehicleAiEditorLayout.Bounds fieldsBounds = aiFieldsSection(section, sectionBounds);
            for (int itemIndex = 0; itemIndex < section.fields().size(); itemIndex++) {
                SuperbVehicleAiModeProfile.Field field = section.fields().get(itemIndex);
                // Toggle rows ask for a control 40 pixels wide and numeric rows 86.
                SuperbVehicleAiEditorLayout.RowBounds row =
                        aiFieldRow(fieldsBounds, itemIndex, field,
                                field.kind == SuperbVehicleAiModeProfile.Kind.TOGGLE ? 40 : 86);
                // A row whose control bounds fail the inside check against the scroll viewport
                // gets neither a widget nor a help region, so partly scrolled rows simply
                // disappear.
                if (!inside(row.controlBounds(), scrollViewport)) {
                    continue;
                }
                if (field.kind == SuperbVehicleAiModeProfile.Kind.TOGGLE) {
                    // The switch's state and label suppliers both re-read toggle(field), so a
                    // click through toggleAiField shows its new value without rebuilding.
                    Button toggle = addSwitch(row.controlX(), row.controlY(),
                            () -> toggle(field), () -> onOff(toggle(field)),
                            button -> toggleAiField(field));
                    toggleButtons.put(field, toggle);
                } else {
                    // The box starts with the field's current numeric value formatted by number
                    // and uses the field suffix to form its label key.
                    EditBox box = addTextBox(row.controlX(), row.controlY(), row.controlWidth(),
                            number(numeric(field)), 12, "screen.tacznpcfire.vehicle_ai." + field.suffix);
                    numericBoxes.put(field, box);
                }
                addAiFieldHelp(row, field);
            }
        }
    }

    /**
     * Adds hover help only for acquisition range, awareness FOV and minimum-range repositioning;
     * other fields and a null row return at once.
     */
    private void addAiFieldHelp(SuperbVehicleAiEditorLayout.RowBounds row,
                                SuperbVehicleAiModeProfile.Field field) {
        if (row == null || !(field == SuperbVehicleAiModeProfile.Field.ACQUISITION_RANGE
                || field == SuperbVehicleAiModeProfile.Field.AWARENESS_FOV
                || field == SuperbVehicleAiModeProfile.Field.WEAPON_MINIMUM_RANGE_REPOSITION)) {
            return;
        }
        int x = row.labelX();
        // The region spans from the label's left edge to the control's right edge; with labelX
        // 100, controlX 300 and width 86, the width is 286. The top is the higher of label and
        // control, and the bottom is the lower of a 10-pixel label line and the control's bottom.
        int y = Math.min(row.labelY(), row.controlY());
        int right = row.controlX() + row.controlWidth();
        int bottom = Math.max(row.labelY() + 10, row.controlY() + row.controlHeight());
        String labelKey = "screen.tacznpcfire.vehicle_ai." + field.suffix;
        String tooltipKey = "tooltip.tacznpcfire.vehicle_ai." + field.suffix;
        // Math.max(1, ...) keeps width and height at least 1 even when the control sits left of or
        // above the label.
        helpController.addRegion(x, y, Math.max(1, right - x), Math.max(1, bottom - y),
                () -> tr(labelKey), () -> tr(tooltipKey), false);
    }

    /**
     * Delegates to the layout helper with the width chosen by the caller, 40 for toggles and 86
     * otherwise.
     */
    private static SuperbVehicleAiEditorLayout.RowBounds aiFieldRow(
            SuperbVehicleAiEditorLayout.Bounds fieldsBounds,
            int itemIndex,
            SuperbVehicleAiModeProfile.Field field,
            int defaultControlWidth) {
        return SuperbVehicleAiEditorLayout.aiSectionFieldRow(fieldsBounds, itemIndex, defaultControlWidth);
    }

    /**
     * Adds the home button if it fits, then the route editor only when the mode shows one and its
     * whole area lies inside the viewport; the route boxes are all-or-nothing.
     */
    private void addAiMovementWidgets(SuperbVehicleAiEditorLayout.Bounds sectionBounds,
                                      SuperbVehicleAiEditorLayout.Bounds scrollViewport) {
        SuperbVehicleAiEditorLayout.Bounds homeButton = aiMovementHomeButton(sectionBounds);
        if (inside(homeButton, scrollViewport)) {
            addButton(homeButton.x(), homeButton.y(), homeButton.width(), homeButton.height(),
                    tr("screen.tacznpcfire.vehicle_ai.home.use_current"),
                    button -> useVehiclePositionAsHome());
        }
        if (!SuperbVehicleAiModeProfile.showsRouteEditor(mode)) {
            return;
        }
        SuperbVehicleAiEditorLayout.Bounds routeArea =
                aiMovementRouteArea(sectionBounds);
        if (!inside(routeArea, scrollViewport)) {
            return;
        }
        routeEditorLayout = PatrolRouteEditorUi.layout(routeArea.x(), routeArea.y(),
                routeArea.width(), routeArea.height());
        // Each route box starts from the model's stored input text, so typed coordinates survive a
        // rebuild of the screen's widgets.
        routeXBox = addTextBox(routeEditorLayout.xField().x(), routeEditorLayout.xField().y(), routeEditorLayout.xField().width(),
                routeEditor.inputX(), 32, "screen.tacznpcfire.route_points.x");
        routeYBox = addTextBox(routeEditorLayout.yField().x(), routeEditorLayout.yField().y(), routeEditorLayout.yField().width(),
                routeEditor.inputY(), 32, "screen.tacznpcfire.route_points.y");
        routeZBox = addTextBox(routeEditorLayout.zField().x(), routeEditorLayout.zField().y(), routeEditorLayout.zField().width(),
                routeEditor.inputZ(), 32, "screen.tacznpcfire.route_points.z");
        setBoxResponder(routeXBox, routeEditor::inputX);
        setBoxResponder(routeYBox, routeEditor::inputY);
        setBoxResponder(routeZBox, routeEditor::inputZ);
    }

    /**
     * Non-movement sections use their full bounds, while movement fields start below the home
     * button and route editor.
     */
    private SuperbVehicleAiEditorLayout.Bounds aiFieldsSection(
            AiSection section,
            SuperbVehicleAiEditorLayout.Bounds sectionBounds) {
        if (section.page() != SuperbVehicleAiModeProfile.Page.MOVEMENT) {
            return sectionBounds;
        }
        // The height is floored at 24: a 200-pixel movement section in a route mode has offset
        // 240, and max(24, -40) gives 24 rather than a negative height.
        int offset = movementFieldOffset(mode);
        return new SuperbVehicleAiEditorLayout.Bounds(
                sectionBounds.x(), sectionBounds.y() + offset,
                sectionBounds.width(), Math.max(24,
                sectionBounds.height() - offset));
    }

    // Vertical space above the movement fields; the route editor adds extra room when shown.
    static int movementFieldOffset(String mode) {
        // Base 80 for the home button row, plus 160 when the route editor shows, so route modes
        // use 240 and others 80.
        return 80
                + (SuperbVehicleAiModeProfile.showsRouteEditor(mode) ? 160 : 0);
    }

    static SuperbVehicleAiEditorLayout.Bounds aiMovementHomeButton(
            SuperbVehicleAiEditorLayout.Bounds sectionBounds) {
        // Right-aligned with a 10-pixel margin, because right - 166 + 156 equals right - 10, and
        // placed 32 pixels below the section top.
        return new SuperbVehicleAiEditorLayout.Bounds(
                sectionBounds.right() - 166,
                sectionBounds.y() + 24 + 8,
                156, 18);
    }

    static SuperbVehicleAiEditorLayout.Bounds aiMovementRouteArea(
            SuperbVehicleAiEditorLayout.Bounds sectionBounds) {
        // The route area starts 102 pixels below the section top and is 130 tall, so it ends at
        // 232, inside the 240-pixel offset that movementFieldOffset reserves in route modes.
        int top = sectionBounds.y() + 24 + 56 + 22;
        return new SuperbVehicleAiEditorLayout.Bounds(
                sectionBounds.x() + 8, top,
                sectionBounds.width() - 16, 130);
    }

    /**
     * The policy row sits 80 pixels below top at fixed x offsets from left; the weapon list and
     * detail panel exist only when the context offers weapons and a selected weapon has a draft.
     */
    private void addWeaponWidgets(int left, int top, int panelWidth) {
        int y = top + 56 + 24;
        weaponUseModeButton = addButton(left + 142, y + 2, 150, 18, weaponUseModeLabel(),
                button -> cycleWeaponUseMode());
        weaponsPerAttackBox = addTextBox(left + 500, y + 2, 68, Integer.toString(weaponsPerAttack), 2,
                "screen.tacznpcfire.vehicle_ai.weapons_per_attack");
        setNumericFilter(weaponsPerAttackBox, true);
        // The weapons-per-attack box is editable only in COUNT use mode.
        setBoxActive(weaponsPerAttackBox, weaponUseMode == SuperbVehicleWeaponUseMode.COUNT);
        ammoPolicyScopeButton = addButton(left + 686, y + 2, 130, 18, ammoPolicyScopeLabel(),
                button -> cycleAmmoPolicyScope());
        helpController.addRegion(left, y, panelWidth, 28,
                () -> tr("screen.tacznpcfire.vehicle_ai.weapon_use_policy"),
                () -> tr("tooltip.tacznpcfire.vehicle_ai.weapon_use_policy"),
                true);

        List<SuperbVehicleWeaponOption> options = editorContext.weaponOptions();
        // With no weapons, selection and list scroll are reset, and only the policy row and its
        // help remain.
        if (options.isEmpty()) {
            selectedWeaponKey = "";
            weaponRuleScroll = 0;
            return;
        }
        // The selection is ensured before the scroll clamp and the lookup below, so
        // selectedWeaponOption can return a current option.
        ensureSelectedWeapon();
        SuperbVehicleAiEditorLayout.Bounds weaponArea =
                weaponRulesArea(left, y, panelWidth);
        helpController.addRegion(weaponArea.x(), weaponArea.y(), weaponArea.width(), weaponArea.height(),
                () -> tr("screen.tacznpcfire.vehicle_ai.section_weapon_rules"),
                () -> tr(activeCategory.subtitleKey),
                true);
        // The visible row count comes from the list viewport inside weaponArea, and the scroll is
        // clamped by the layout helper against the option count.
        int visibleRows = SuperbVehicleAiEditorLayout.weaponVisibleRowCount(
                SuperbVehicleAiEditorLayout.weaponListViewport(SuperbVehicleAiEditorLayout.weaponList(weaponArea)));
        weaponRuleScroll = SuperbVehicleAiEditorLayout.weaponListScroll(
                weaponRuleScroll, options.size(), visibleRows);

        SuperbVehicleWeaponOption selected = selectedWeaponOption();
        if (selected == null) {
            return;
        }
        WeaponRuleDraft draft = weaponRules.get(selected.key());
        if (draft == null) {
            return;
        }
        // Raises the draft's fire wait to at least the weapon's native wait before the box reads
        // it: native 10 with draft 4 gives 10, and a draft of 15 stays 15.
        draft.setFireWaitTicks(Math.max(selected.nativeFireWaitTicks(), draft.fireWaitTicks));
        SuperbVehicleAiEditorLayout.Bounds detail =
                SuperbVehicleAiEditorLayout.weaponDetail(weaponArea);
        SuperbVehicleAiEditorLayout.RowBounds enabledRow =
                SuperbVehicleAiEditorLayout.weaponUseField(detail);
        weaponEnabledButton = addSwitch(enabledRow.controlX(), enabledRow.controlY(),
                () -> draft.enabled, () -> onOff(draft.enabled),
                button -> toggleSelectedWeapon());
        // The region width runs from the label's left edge to the control's right edge, so
        // hovering the label also shows the help.
        helpController.addRegion(enabledRow.labelX(), enabledRow.controlY(),
                enabledRow.controlX() + enabledRow.controlWidth() - enabledRow.labelX(),
                enabledRow.controlHeight(),
                () -> tr("screen.tacznpcfire.vehicle_ai.weapon_rule.use"),
                () -> tr("tooltip.tacznpcfire.vehicle_ai.weapon_rule.use"),
                true);

        SuperbVehicleAiEditorLayout.RowBounds preferenceRow =
                SuperbVehicleAiEditorLayout.weaponPreferenceField(detail);
        weaponPreferenceBox = addTextBox(preferenceRow.controlX(), preferenceRow.controlY(),
                preferenceRow.controlWidth(), Integer.toString(draft.preferenceWeight), 3,
                "screen.tacznpcfire.vehicle_ai.weapon_rule.preference");
        setNumericFilter(weaponPreferenceBox, true);
        // Preference can only be edited while the weapon is enabled; the box's active state is
        // taken from draft.enabled at build time.
        setBoxActive(weaponPreferenceBox, draft.enabled);
        helpController.addRegion(preferenceRow.controlX(), preferenceRow.controlY(),
                preferenceRow.controlWidth(), preferenceRow.controlHeight(),
                () -> tr("screen.tacznpcfire.vehicle_ai.weapon_rule.preference"),
                () -> tr("tooltip.tacznpcfire.vehicle_ai.weapon_preference_weight"),
                true);

        SuperbVehicleAiEditorLayout.RowBounds accuracyRow =
                SuperbVehicleAiEditorLayout.weaponAccuracyField(detail);
        weaponAccuracyBox = addTextBox(accuracyRow.controlX(), accuracyRow.controlY(),
                accuracyRow.controlWidth(), number(draft.accuracy), 5,
                "screen.tacznpcfire.vehicle_ai.weapon_rule.accuracy");
        setNumericFilter(weaponAccuracyBox, false);
        helpController.addRegion(accuracyRow.controlX(), accuracyRow.controlY(),
                accuracyRow.controlWidth(), accuracyRow.controlHeight(),
                () -> tr("screen.tacznpcfire.vehicle_ai.weapon_rule.accuracy"),
                () -> tr("tooltip.tacznpcfire.vehicle_ai.weapon_accuracy"),
                true);

        SuperbVehicleAiEditorLayout.RowBounds crewRow =
                SuperbVehicleAiEditorLayout.weaponCrewRequirementField(detail);
        weaponCrewRequirementButton = addButton(crewRow.controlX(), crewRow.controlY(),
                crewRow.controlWidth(), crewRow.controlHeight(),
                weaponCrewRequirementLabel(), button -> cycleWeaponCrewRequirement());
        // The crew requirement button is set by f_93623_ only for weapons whose seatIndex is 0 or
        // more.
        weaponCrewRequirementButton.f_93623_ = selected.seatIndex() >= 0;
        helpController.addRegion(crewRow.controlX(), crewRow.controlY(),
                crewRow.controlWidth(), crewRow.controlHeight(),
                () -> tr("screen.tacznpcfire.vehicle_ai.weapon_rule.crew_requirement"),
                () -> tr("tooltip.tacznpcfire.vehicle_ai.weapon_crew_requirement"),
                true);

        SuperbVehicleAiEditorLayout.RowBounds pauseRow =
                SuperbVehicleAiEditorLayout.weaponFirePauseField(detail);
        // The label is fixed from draft.pauseMovementBeforeFire at build time rather than read
        // through a supplier like the enable switch.
        weaponPauseMovementButton = addButton(pauseRow.controlX(), pauseRow.controlY(),
                pauseRow.controlWidth(), pauseRow.controlHeight(),
                onOff(draft.pauseMovementBeforeFire),
                button -> toggleWeaponMovementPause());
        helpController.addRegion(pauseRow.controlX(), pauseRow.controlY(),
                pauseRow.controlWidth(), pauseRow.controlHeight(),
                () -> tr("screen.tacznpcfire.vehicle_ai.weapon_rule.pause_movement_before_fire"),
                () -> tr("tooltip.tacznpcfire.vehicle_ai.weapon_fire_pause"),
                true);

        SuperbVehicleAiEditorLayout.RowBounds waitRow =
                SuperbVehicleAiEditorLayout.weaponFireWaitField(detail);
        weaponFireWaitTicksBox = addTextBox(waitRow.controlX(), waitRow.controlY(),
                waitRow.controlWidth(), Integer.toString(draft.fireWaitTicks), 4,
                "screen.tacznpcfire.vehicle_ai.weapon_rule.fire_wait_ticks");
        setNumericFilter(weaponFireWaitTicksBox, true);
        helpController.addRegion(waitRow.controlX(), waitRow.controlY(),
                waitRow.controlWidth(), waitRow.controlHeight(),
                () -> tr("screen.tacznpcfire.vehicle_ai.weapon_rule.fire_wait_ticks"),
                () -> tr("tooltip.tacznpcfire.vehicle_ai.weapon_fire_wait",
                        selected.nativeFireWaitTicks()),
                true);

        // Every ammo control below reads this one draft, so the mode label and all three boxes
        // stay consistent with each other.
        AmmoPolicyDraft ammo = currentAmmoPolicyDraft();
        SuperbVehicleAiEditorLayout.RowBounds ammoModeRow =
                SuperbVehicleAiEditorLayout.weaponAmmoField(detail, 0);
        ammoModeButton = addButton(ammoModeRow.controlX(), ammoModeRow.controlY(),
                ammoModeRow.controlWidth(), ammoModeRow.controlHeight(),
                ammoModeLabel(ammo), button -> cycleAmmoMode());
        SuperbVehicleAiEditorLayout.RowBounds magazineRow =
                SuperbVehicleAiEditorLayout.weaponAmmoField(detail, 1);
        ammoMagazineBox = addTextBox(magazineRow.controlX(), magazineRow.controlY(),
                magazineRow.controlWidth(), Integer.toString(ammo.magazineCapacity), 4,
                "screen.tacznpcfire.vehicle_ai.ammo.magazine");
        setNumericFilter(ammoMagazineBox, true);
        SuperbVehicleAiEditorLayout.RowBounds reserveRow =
                SuperbVehicleAiEditorLayout.weaponAmmoField(detail, 2);
        ammoReserveBox = addTextBox(reserveRow.controlX(), reserveRow.controlY(),
                reserveRow.controlWidth(), Integer.toString(ammo.reserveRounds), 6,
                "screen.tacznpcfire.vehicle_ai.ammo.reserve");
        setNumericFilter(ammoReserveBox, true);
        // Reserve rounds are editable only in LIMITED ammo mode.
        setBoxActive(ammoReserveBox, ammo.mode == SuperbVehicleAmmoMode.LIMITED);
        SuperbVehicleAiEditorLayout.RowBounds reloadRow =
                SuperbVehicleAiEditorLayout.weaponAmmoField(detail, 3);
        // Reload is stored in ticks but shown in seconds at 20 ticks per second; 50 ticks appear
        // as 2.5.
        ammoReloadSecondsBox = addTextBox(reloadRow.controlX(), reloadRow.controlY(),
                reloadRow.controlWidth(), number(ammo.reloadTicks / 20.0), 5,
                "screen.tacznpcfire.vehicle_ai.ammo.reload_seconds");
        setNumericFilter(ammoReloadSecondsBox, false);
        // One help region covers the whole ammo block, 120 pixels tall and 20 pixels narrower than
        // the detail panel, starting at the ammo mode label.
        helpController.addRegion(ammoModeRow.labelX(), ammoModeRow.controlY(),
                detail.width() - 20, 120,
                () -> tr("screen.tacznpcfire.vehicle_ai.ammo.section"),
                () -> tr("tooltip.tacznpcfire.vehicle_ai.ammo.section"),
                true);
    }

    /**
     * The rules area starts 34 pixels below the compact weapon area and keeps at least 120 pixels
     * of height; for a compact area at y 100 with height 200 this gives y 134 and height 166, and
     * for height 140 it gives 120, not 106.
     */
    private static SuperbVehicleAiEditorLayout.Bounds weaponRulesArea(
            int left, int top, int width) {
        SuperbVehicleAiEditorLayout.Bounds compact =
                SuperbVehicleAiEditorLayout.weaponArea(left, top, width);
        int rulesTop = compact.y() + 34;
        return new SuperbVehicleAiEditorLayout.Bounds(compact.x(), rulesTop,
                compact.width(), Math.max(120, compact.height() - 34));
    }

    private void cycleWeaponUseMode() {
        // The typed count is read before the mode changes, so it is not lost; "100" becomes 64,
        // "0" becomes 1 and 2.6 rounds to 3.
        weaponsPerAttack = Math.max(1, Math.min(64, (int) Math.round(
                decimal(weaponsPerAttackBox, weaponsPerAttack))));
        // Cycles SINGLE to COUNT to ALL_ELIGIBLE and back; the count box is editable only in COUNT
        // mode.
        weaponUseMode = switch (weaponUseMode) {
            case SINGLE -> SuperbVehicleWeaponUseMode.COUNT;
            case COUNT -> SuperbVehicleWeaponUseMode.ALL_ELIGIBLE;
            case ALL_ELIGIBLE -> SuperbVehicleWeaponUseMode.SINGLE;
        };
        setButtonLabel(weaponUseModeButton, weaponUseModeLabel());
        setBoxActive(weaponsPerAttackBox, weaponUseMode == SuperbVehicleWeaponUseMode.COUNT);
    }

    private void toggleSelectedWeapon() {
        // Box values are synced into the drafts first, then the draft for the selected weapon is
        // flipped.
        syncWeaponRuleValues();
        WeaponRuleDraft current = weaponRules.get(selectedWeaponKey);
        if (current == null) {
            return;
        }
        current.setEnabled(!current.enabled);
        m_169413_();
        m_7856_();
    }

    /**
     * Acts only when a weapon is selected, it has a seat (seatIndex of 0 or more) and a rule draft
     * exists; ALWAYS becomes REQUIRE_NPC and any other value becomes ALWAYS.
     */
    private void cycleWeaponCrewRequirement() {
        SuperbVehicleWeaponOption selected = selectedWeaponOption();
        WeaponRuleDraft current = weaponRules.get(selectedWeaponKey);
        if (selected == null || selected.seatIndex() < 0 || current == null) {
            return;
        }
        current.crewRequirement = current.crewRequirement
                == SuperbVehicleWeaponCrewRequirement.ALWAYS
                ? SuperbVehicleWeaponCrewRequirement.REQUIRE_NPC
                : SuperbVehicleWeaponCrewRequirement.ALWAYS;
        setButtonLabel(weaponCrewRequirementButton, weaponCrewRequirementLabel());
    }

    /**
     * Needs only a rule draft for the selected key, not a seat, unlike the crew requirement
     * toggle.
     */
    private void toggleWeaponMovementPause() {
        WeaponRuleDraft current = weaponRules.get(selectedWeaponKey);
        if (current == null) {
            return;
        }
        current.pauseMovementBeforeFire = !current.pauseMovementBeforeFire;
        setButtonLabel(weaponPauseMovementButton,
                onOff(current.pauseMovementBeforeFire));
    }

    private String weaponCrewRequirementLabel() {
        SuperbVehicleWeaponOption selected = selectedWeaponOption();
        WeaponRuleDraft current = weaponRules.get(selectedWeaponKey);
        if (selected == null || selected.seatIndex() < 0 || current == null) {
            return tr("screen.tacznpcfire.vehicle_ai.weapon_rule."
                    + "crew_requirement.no_seat");
        }
        // The seat is shown counting from one, so seatIndex 0 is shown as seat 1.
        return current.crewRequirement == SuperbVehicleWeaponCrewRequirement.REQUIRE_NPC
                ? tr("screen.tacznpcfire.vehicle_ai.weapon_rule."
                        + "crew_requirement.require_npc",
                selected.seatIndex() + 1)
                : tr("screen.tacznpcfire.vehicle_ai.weapon_rule."
                        + "crew_requirement.always");
    }

    /**
     * Flips between GLOBAL and PER_WEAPON, storing the enum name, and then rebuilds, because the
     * ammo fields shown depend on the scope.
     */
    private void cycleAmmoPolicyScope() {
        syncWeaponRuleValues();
        ammoPolicyScope = SuperbVehicleAmmoPolicyScope.parse(ammoPolicyScope)
                == SuperbVehicleAmmoPolicyScope.GLOBAL
                ? SuperbVehicleAmmoPolicyScope.PER_WEAPON.name()
                : SuperbVehicleAmmoPolicyScope.GLOBAL.name();
        rebuildForConditionalFields();
    }

    /**
     * In GLOBAL scope the draft returned is the shared global one, so a switch between INFINITE
     * and LIMITED applies to every weapon.
     */
    private void cycleAmmoMode() {
        syncAmmoPolicyValues();
        AmmoPolicyDraft policy = currentAmmoPolicyDraft();
        policy.mode = policy.mode == SuperbVehicleAmmoMode.INFINITE
                ? SuperbVehicleAmmoMode.LIMITED
                : SuperbVehicleAmmoMode.INFINITE;
        rebuildForConditionalFields();
    }

    private String ammoPolicyScopeLabel() {
        return tr("screen.tacznpcfire.vehicle_ai.ammo.scope."
                + SuperbVehicleAmmoPolicyScope.parse(ammoPolicyScope)
                .name().toLowerCase(Locale.ROOT));
    }

    /**
     * A null draft is labelled as INFINITE.
     */
    private String ammoModeLabel(AmmoPolicyDraft draft) {
        return tr("screen.tacznpcfire.vehicle_ai.ammo.mode."
                + (draft == null ? SuperbVehicleAmmoMode.INFINITE : draft.mode)
                .name().toLowerCase(Locale.ROOT));
    }

    private AmmoPolicyDraft currentAmmoPolicyDraft() {
        return ammoPolicyForWeapon(selectedWeaponKey);
    }

    /**
     * In PER_WEAPON scope a weapon's first draft is seeded from globalAmmoPolicy.toPolicy(), so it
     * starts with the current global values; globalAmmoPolicy must already be set in either scope.
     */
    private AmmoPolicyDraft ammoPolicyForWeapon(String weaponKey) {
        if (SuperbVehicleAmmoPolicyScope.parse(ammoPolicyScope)
                == SuperbVehicleAmmoPolicyScope.GLOBAL) {
            return globalAmmoPolicy;
        }
        return weaponAmmoPolicies.computeIfAbsent(weaponKey == null ? "" : weaponKey,
                ignored -> new AmmoPolicyDraft(globalAmmoPolicy.toPolicy()));
    }

    private String weaponUseModeLabel() {
        return tr("screen.tacznpcfire.vehicle_ai.weapon_use_mode."
                + weaponUseMode.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Switches are always 40 by 18; the label supplier is read once, when the button is made,
     * while the active supplier is passed on to the theme.
     */
    private Button addSwitch(int x, int y, BooleanSupplier active,
            Supplier<String> label, Button.OnPress press) {
        Button button = TaczNpcFireUiTheme.switchButton(
                x, y, 40, 18, label.get(), active, press);
        m_142416_(button);
        return button;
    }

    private Button addButton(int x, int y, int width, int height, String label,
            Button.OnPress press) {
        Button button = TaczNpcFireUiTheme.flatButton(x, y, width, height, label, press);
        m_142416_(button);
        return button;
    }

    /**
     * Toolbar buttons are always 20 by 21; the overload below adds a supplier for the active
     * state.
     */
    private Button addToolbarButton(int x, int y, String label,
            TaczNpcFireUiSkinRenderer.ToolbarIcon icon, boolean primary, Button.OnPress press) {
        Button button = TaczNpcFireUiTheme.toolbarButton(x, y, 20, 21, label, icon, primary, press);
        m_142416_(button);
        return button;
    }

    private Button addToolbarButton(int x, int y, String label,
            TaczNpcFireUiSkinRenderer.ToolbarIcon icon, BooleanSupplier active,
            boolean primary, Button.OnPress press) {
        Button button = TaczNpcFireUiTheme.toolbarButton(x, y, 20, 21, label, icon, active, primary, press);
        m_142416_(button);
        return button;
    }

    private Button addSelectedButton(int x, int y, int width, int height, String label,
            BooleanSupplier active, Button.OnPress press) {
        Button button = TaczNpcFireUiTheme.selectedFlatButton(
                x, y, width, height, label, active, press);
        m_142416_(button);
        return button;
    }

    private EditBox addTextBox(int left, int top, int width, String value,
            int maxLength, String placeholderKey) {
        // The box sits 6 pixels in and 4 down from the given frame and is 12 narrower, with a
        // floor of 12, so width 100 gives 88 and width 20 gives 12.
        EditBox box = new EditBox(f_96547_, left + 6, top + 4, Math.max(12, width - 12), 10,
                TaczNpcFireText.literal(tr(placeholderKey)));
        // Each call gives invokeBox two method names and the parameter types; the max length is
        // set before the value, and a null value becomes an empty string.
        invokeBox(box, "m_94199_", "setMaxLength", new Class<?>[]{int.class}, maxLength);
        invokeBox(box, "m_94182_", "setBordered", new Class<?>[]{boolean.class}, false);
        invokeBox(box, "m_94202_", "setTextColor", new Class<?>[]{int.class}, 0xFFE8EEF8);
        invokeBox(box, "m_94205_", "setTextColorUneditable", new Class<?>[]{int.class}, 0xFFC9DEFF);
        invokeBox(box, "m_94144_", "setValue", new Class<?>[]{String.class}, value == null ? "" : value);
        m_142416_(box);
        return box;
    }

    private static void setBoxActive(EditBox box, boolean active) {
        if (box == null) {
            return;
        }
        // Both the f_93623_ field and the editable flag are set, so the box changes state on both
        // counts.
        box.f_93623_ = active;
        invokeBox(box, "m_94186_", "setEditable", new Class<?>[]{boolean.class}, active);
    }

    private static void setNumericFilter(EditBox box, boolean integerOnly) {
        if (box == null) {
            return;
        }
        // The text is trimmed before the match; integer mode accepts "" and "12", decimal mode
        // also accepts "1.", ".5" and "3.25", and neither accepts "-1" or "1.2.3".
        Predicate<String> filter = text -> {
            String normalized = text == null ? "" : text.trim();
            return integerOnly
                    ? normalized.matches("[0-9]*")
                    : normalized.matches("[0-9]*(?:\\.[0-9]*)?");
        };
        invokeBox(box, "m_94153_", "setFilter", new Class<?>[]{Predicate.class}, filter);
    }

    private static void setSignedDecimalFilter(EditBox box) {
        if (box == null) {
            return;
        }
        // Like the decimal filter but with an optional leading minus, so "-", "-.5" and "-12.0"
        // are accepted as partial or full input.
        Predicate<String> filter = text -> (text == null ? "" : text.trim())
                .matches("-?[0-9]*(?:\\.[0-9]*)?");
        invokeBox(box, "m_94153_", "setFilter", new Class<?>[]{Predicate.class}, filter);
    }

    private static void setVehicleYawFilter(EditBox box) {
        if (box == null) {
            return;
        }
        invokeBox(box, "m_94153_", "setFilter", new Class<?>[]{Predicate.class},
                (Predicate<String>) SuperbVehicleAiConfigScreen::isVehicleYawInput);
    }

    /**
     * At most three whole digits and one decimal digit with an optional minus: "-180.5" and "-"
     * pass, while "1234" and "12.34" do not.
     */
    static boolean isVehicleYawInput(String text) {
        return (text == null ? "" : text.trim())
                .matches("-?[0-9]{0,3}(?:\\.[0-9]?)?");
    }

    /**
     * Rounds to one decimal place before normalizing, so 12.34 becomes 12.3 and 12.36 becomes 12.4
     * before normalizeYaw runs.
     */
    static double normalizeVehicleYawInput(double value) {
        return SuperbVehicleMovementSnapshot.normalizeYaw(
                Math.round(value * 10.0D) / 10.0D);
    }

    static String formatVehicleYaw(double value) {
        // Locale.ROOT always gives a '.' separator, which is the only separator the yaw filter
        // accepts, so formatted values can be typed back in.
        return String.format(Locale.ROOT, "%.1f",
                normalizeVehicleYawInput(value));
    }

    /**
     * A null snapshot is replaced by the empty one; every field is copied as it is except
     * vehicleYaw, which is rounded and normalized.
     */
    private static SuperbVehicleMovementSnapshot normalizeMovementYaw(
            SuperbVehicleMovementSnapshot snapshot) {
        SuperbVehicleMovementSnapshot value =
                snapshot == null ? SuperbVehicleMovementSnapshot.empty() : snapshot;
        return new SuperbVehicleMovementSnapshot(
                value.combatMode(),
                value.homeDimension(),
                value.homeDefined(),
                value.homeX(),
                value.homeY(),
                value.homeZ(),
                value.vehicleX(),
                value.vehicleY(),
                value.vehicleZ(),
                normalizeVehicleYawInput(value.vehicleYaw()),
                value.applyVehicleYaw(),
                value.useCurrentVehicleAsHome(),
                value.routePoints());
    }

    private static void setBoxValue(EditBox box, String value) {
        if (box == null) {
            return;
        }
        invokeBox(box, "m_94144_", "setValue", new Class<?>[]{String.class}, value == null ? "" : value);
    }

    private static void setBoxResponder(EditBox box, Consumer<String> responder) {
        if (box != null) {
            invokeBox(box, "m_94151_", "setResponder", new Class<?>[]{Consumer.class}, responder);
        }
    }

    private static void setBoxFocused(EditBox box, boolean focused) {
        if (box != null) {
            invokeBox(box, "m_93692_", "setFocused", new Class<?>[]{boolean.class}, focused);
        }
    }

    /**
     * Both render entry points go through renderScaled, so the lock refresh and the scaling happen
     * on either path.
     */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    private void renderScaled(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        aiLock.refresh(m_6702_(), null);
        // The incoming pointer is converted to editor coordinates and rounded, so the hit tests
        // and hover help match the scaled drawing.
        double scale = renderScale();
        int visualMouseX = (int) Math.round(toEditorMouse(mouseX));
        int visualMouseY = (int) Math.round(toEditorMouse(mouseY));
        m_280273_(graphics);
        // Scales within 0.01 of 1, such as 0.995 or 1.008, are drawn without a transform; any
        // other scale is applied on x and y only, between a push and a pop, so it ends with this
        // frame.
        if (Math.abs(scale - 1.0D) < 0.01D) {
            renderScreen(graphics, visualMouseX, visualMouseY, partialTick);
            return;
        }
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_((float) scale, (float) scale, 1.0F);
        renderScreen(graphics, visualMouseX, visualMouseY, partialTick);
        graphics.m_280168_().m_85849_();
    }

    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int panelLeft = panelLeft();
        int panelTop = panelTop();
        int left = panelLeft + 16;
        // 820 is the 852-wide panel less 16 on each side; the "enabled" label sits at 852 - 16 -
        // 132, which is 704 from the panel's left.
        int width = 820;
        TaczNpcFireUiTheme.drawPanel(graphics, panelLeft, panelTop, 852, 516);
        TaczNpcFireUiTheme.drawInsetFrame(graphics,
                panelLeft + 8, panelTop + 8, 836, 38);
        graphics.m_280056_(f_96547_,
                tr("screen.tacznpcfire.vehicle_ai.title"), left + 258, panelTop + 17,
                0xFFA7FF70, false);
        graphics.m_280056_(f_96547_,
                tr("screen.tacznpcfire.vehicle_ai.enabled"),
                panelLeft + 852 - 16 - 132, panelTop + 18,
                0xFFE8EEF8, false);

        int headerY = panelTop + 56;
        graphics.m_280056_(f_96547_, tr(activeCategory.titleKey), left, headerY + 4,
                0xFFA7FF70, false);
        // Status priority: lock message, then profile status, then clone status; the colour is
        // still chosen from the profile status when the lock message is shown.
        String status = aiLock.locked()
                ? tr("screen.tacznpcfire.server_ai.vehicle_disabled")
                : !vehicleProfileStatus.isBlank() ? vehicleProfileStatus : cloneStatus;
        int statusColor = !vehicleProfileStatus.isBlank()
                ? vehicleProfileStatusColor : cloneStatusColor;
        if (!status.isBlank()) {
            TaczNpcFireUiTheme.drawWrappedText(graphics, f_96547_, status,
                    left + 154, headerY + 4, width - 154, statusColor, 2);
        }

        // The help tour counts as an overlay here, so while it runs the widgets behind get the
        // background pointer too.
        boolean overlayOpen = picker != Picker.NONE
                || targetTagFlyoutMode != TargetTagFlyoutMode.NONE
                || cloneSaveAsOpen || vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE
                || crewSourceFlyoutOpen || closeConfirmOpen || helpController.isTourActive();
        // Pointer used by the widgets behind an open overlay; overlays get the real pointer.
        int backgroundMouseX = TaczNpcFireScreenInput.backgroundPointer(mouseX, overlayOpen);
        int backgroundMouseY = TaczNpcFireScreenInput.backgroundPointer(mouseY, overlayOpen);
        switch (activeCategory) {
            case OVERVIEW -> renderOverview(graphics, left, panelTop, width);
            case AI -> renderAi(graphics, left, panelTop, width, backgroundMouseX, backgroundMouseY);
            case TARGETS -> renderTargets(graphics, left, panelTop, width, backgroundMouseX, backgroundMouseY);
            case WEAPONS -> renderWeapons(graphics, left, panelTop, width, backgroundMouseX, backgroundMouseY);
            case CREW -> renderCrew(graphics, backgroundMouseX, backgroundMouseY, partialTick);
            default -> {
            }
        }
        // The widgets are drawn after the category content and with the background pointer; the
        // overlays follow with the real pointer, and the close confirmation comes last so it is
        // drawn on top.
        super.m_88315_(graphics, backgroundMouseX, backgroundMouseY, partialTick);
        renderPicker(graphics, mouseX, mouseY);
        if (targetTagFlyoutMode != TargetTagFlyoutMode.NONE) {
            renderTargetTagFlyout(graphics, mouseX, mouseY, partialTick);
        }
        if (cloneSaveAsOpen) {
            renderCloneSaveAs(graphics, mouseX, mouseY, partialTick);
        }
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
            renderVehicleProfileFlyout(graphics, mouseX, mouseY, partialTick);
        }
        if (crewSourceFlyoutOpen) {
            renderCrewSourceFlyout(graphics, mouseX, mouseY, partialTick);
        }
        if (closeConfirmOpen) {
            renderCloseConfirm(graphics, mouseX, mouseY);
        }
        // Hover help is drawn only when no picker, flyout or confirmation is open, so tooltips do
        // not show over overlays.
        if (picker == Picker.NONE && targetTagFlyoutMode == TargetTagFlyoutMode.NONE
                && !cloneSaveAsOpen
                && vehicleProfileFlyoutMode == VehicleProfileFlyoutMode.NONE
                && !crewSourceFlyoutOpen && !closeConfirmOpen) {
            helpController.renderHover(graphics, f_96547_, mouseX, mouseY, editorWidth(), editorHeight());
        }
        // The tour renderer is called on every frame and gets the localized step, skip, next and
        // done texts, with "%s" passed twice as arguments to the step text.
        helpController.renderTour(graphics, f_96547_, editorWidth(), editorHeight(),
                tr("screen.tacznpcfire.help.step", "%s", "%s"), tr("screen.tacznpcfire.help.skip"),
                tr("screen.tacznpcfire.help.next"), tr("screen.tacznpcfire.help.done"));
    }

    private void renderOverview(GuiGraphics graphics, int left, int panelTop, int width) {
        int y = panelTop + 56 + 24;
        List<SuperbVehicleAiOverviewModel.Section> sections = overviewSections();
        int visible = 1;
        // With visible at 1 the scroll clamps to 0..size-1, so with four sections it stays between
        // 0 and 3.
        overviewScroll = Math.max(0, Math.min(overviewScroll, Math.max(0, sections.size() - visible)));
        int contentBottom = panelTop + 516 - 16;
        int contentTop = y;
        for (int i = overviewScroll; i < sections.size(); i++) {
            SuperbVehicleAiOverviewModel.Section section = sections.get(i);
            // Rows fill two columns, so a section with 5 rows is 28 + 3 * 20 = 88 pixels tall.
            int sectionHeight = 28 + ((section.rows().size() + 1) / 2) * 20;
            // Drawing stops at the first section that would pass the bottom edge, but the section
            // at the top is always drawn even if it overflows.
            if (y > contentTop && y + sectionHeight > contentBottom) {
                break;
            }
            TaczNpcFireUiTheme.drawSection(graphics, f_96547_, left, y, width, sectionHeight,
                    tr(section.titleKey()));
            int columnGap = 14;
            // With width 820 each column is (820 - 24 - 14) / 2 = 391 pixels wide.
            int columnWidth = (width - 24 - columnGap) / 2;
            for (int j = 0; j < section.rows().size(); j++) {
                SuperbVehicleAiOverviewModel.Row row = section.rows().get(j);
                int column = j % 2;
                int line = j / 2;
                drawBoundedText(graphics, left + 12 + column * (columnWidth + columnGap), y + 22 + line * 20,
                        columnWidth, tr(row.labelKey()) + ": " + row.value(), 0xFFE8EEF8);
            }
            y += sectionHeight + 6;
        }
        // The scroll bar appears only when there is more than one section, and its track is never
        // shorter than 24 pixels.
        if (sections.size() > visible) {
            drawScrollBar(graphics, left + width - 6, contentTop, 4,
                    Math.max(24, contentBottom - contentTop), overviewScroll, sections.size(), visible);
        }
    }

    private void renderCrew(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Runs before anything reads crewLoading or the snapshot, so this frame's state is settled
        // before drawing.
        updateCrewRequestTimeout();
        SuperbVehicleCrewUiLayout.Layout layout = crewLayout();
        TaczNpcFireUiTheme.drawSection(
                graphics,
                f_96547_,
                layout.section().x(),
                layout.section().y(),
                layout.section().width(),
                layout.section().height(),
                tr("screen.tacznpcfire.vehicle_crew.section")
        );
        TaczNpcFireUiTheme.drawInsetSection(
                graphics,
                f_96547_,
                layout.map().x(),
                layout.map().y(),
                layout.map().width(),
                layout.map().height(),
                tr("screen.tacznpcfire.vehicle_crew.map_top")
        );
        TaczNpcFireUiTheme.drawInsetSection(
                graphics,
                f_96547_,
                layout.detail().x(),
                layout.detail().y(),
                layout.detail().width(),
                layout.detail().height(),
                tr("screen.tacznpcfire.vehicle_crew.details")
        );

        // The loading text wins only while there are no seats; an empty snapshot that is not
        // loading falls through to the wrapped no-seats note.
        if (crewLoading && crewSnapshot.seats().isEmpty()) {
            graphics.m_280056_(
                    f_96547_,
                    tr("screen.tacznpcfire.vehicle_crew.loading"),
                    layout.map().x() + 14,
                    layout.map().y() + 34,
                    0xFFC9DEFF,
                    false
            );
        } else if (crewSnapshot.seats().isEmpty()) {
            TaczNpcFireUiTheme.drawWrappedText(
                    graphics,
                    f_96547_,
                    tr("screen.tacznpcfire.vehicle_crew.no_seats"),
                    layout.map().x() + 14,
                    layout.map().y() + 34,
                    layout.map().width() - 28,
                    0xFFC9DEFF,
                    3
            );
        } else {
            renderCrewMap(graphics, layout.map(), mouseX, mouseY, partialTick);
        }

        renderCrewDetails(graphics, layout.detail());

        // The status sits 188 px in from each side of the section, so its width is the section
        // width minus 376. For a 600 px section that leaves 224 px, and the text is limited to one
        // line.
        if (!crewStatus.isBlank()) {
            TaczNpcFireUiTheme.drawWrappedText(
                    graphics,
                    f_96547_,
                    crewStatus,
                    layout.section().x() + 188,
                    layout.section().y() + 6,
                    layout.section().width() - 376,
                    crewStatusColor,
                    1
            );
        }
    }

    private void renderCrewMap(
            GuiGraphics graphics,
            SuperbVehicleCrewUiLayout.Bounds bounds,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        // Seat points are resolved once per frame and reused for both the projection and the
        // markers, so markers line up with the rendered model.
        List<SuperbVehicleSeatWorldPoint> worldPoints = SuperbVehiclePreviewRenderer.resolveSeatPoints(entityId, crewSnapshot);
        SuperbVehicleCrewUiLayout.Projection projection =
                SuperbVehicleCrewUiLayout.projection(bounds, crewSnapshot, worldPoints, crewMapZoom);
        SuperbVehicleCrewUiLayout.Bounds viewport = projection.viewport();
        graphics.m_280509_(viewport.x(), viewport.y(), viewport.right(), viewport.bottom(), 0xFF18212A);
        // The return value tells whether a model was drawn; when it is false, a projected bounding
        // box is drawn instead.
        boolean renderedModel =
                SuperbVehiclePreviewRenderer.render(graphics, entityId, projection, partialTick, renderScale());
        // The state opened here stays open until after the marker loop. The 300 on the third axis
        // places the fallback body, tint, indicator and markers in front of the model drawn just
        // before.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(0.0D, 0.0D, 300.0D);
        if (!renderedModel) {
            renderCrewFallbackBody(graphics, projection);
        }
        // A translucent wash (alpha 0x70) over the whole viewport, drawn after the model or
        // fallback body so markers stand out against it.
        graphics.m_280509_(viewport.x(), viewport.y(), viewport.right(), viewport.bottom(), 0x70101820);

        renderCrewFrontIndicator(graphics, projection);
        List<SuperbVehicleCrewUiLayout.Marker> markers =
                SuperbVehicleCrewUiLayout.markers(projection, crewSnapshot, worldPoints);
        // The first pass draws leader lines and anchor dots only for displaced markers. It runs
        // before the squares so each square covers its line's end.
        for (SuperbVehicleCrewUiLayout.Marker marker : markers) {
            if (!marker.displaced()) {
                continue;
            }
            drawCrewLeaderLine(
                    graphics,
                    marker.anchorX(),
                    marker.anchorY(),
                    marker.centerX(),
                    marker.centerY(),
                    0xFFEDF4F8
            );
            // The anchor dot is a 5x5 dark square with a 3x3 white square centered on the same
            // anchor point.
            graphics.m_280509_(
                    marker.anchorX() - 2,
                    marker.anchorY() - 2,
                    marker.anchorX() + 3,
                    marker.anchorY() + 3,
                    0xFF0A0E12
            );
            graphics.m_280509_(
                    marker.anchorX() - 1,
                    marker.anchorY() - 1,
                    marker.anchorX() + 2,
                    marker.anchorY() + 2,
                    0xFFFFFFFF
            );
        }
        // Holds the last marker under the mouse. If markers overlap, the later one in the list
        // wins the tooltip.
        SuperbVehicleSeatSnapshot hovered = null;
        for (SuperbVehicleCrewUiLayout.Marker marker : markers) {
            // A marker whose seat index no longer resolves in the snapshot is skipped.
            SuperbVehicleSeatSnapshot seat = crewSeat(marker.seatIndex());
            if (seat == null) {
                continue;
            }
            boolean selected = seat.seatIndex() == selectedCrewSeat;
            boolean isHovered = marker.contains(mouseX, mouseY);
            // Green marks an empty seat, blue a seat held by a custom NPC occupant, and red any
            // other occupant.
            int fill = !seat.occupied()
                    ? 0xFF2E9251
                    : seat.customNpcOccupant()
                    ? 0xFF267DB8
                    : 0xFFAE4650;
            // Selection takes precedence over hover for the border color.
            int border = selected
                    ? 0xFFA7FF70
                    : isHovered
                    ? 0xFFFFFFFF
                    : 0xFFD7E1E8;
            // A selected marker gets a dark square 4 px larger on each side, with an outline 3 px
            // out, drawn under the normal frame.
            if (selected) {
                graphics.m_280509_(
                        marker.x() - 4,
                        marker.y() - 4,
                        marker.x() + marker.size() + 4,
                        marker.y() + marker.size() + 4,
                        0xFF10161B
                );
                graphics.m_280637_(
                        marker.x() - 3,
                        marker.y() - 3,
                        marker.size() + 6,
                        marker.size() + 6,
                        0xFFA7FF70
                );
            }
            // Every marker is then layered from the outside in: a dark frame 2 px out, the border
            // 1 px out, then the fill at the marker's own size.
            graphics.m_280509_(
                    marker.x() - 2,
                    marker.y() - 2,
                    marker.x() + marker.size() + 2,
                    marker.y() + marker.size() + 2,
                    0xFF080C10
            );
            graphics.m_280637_(
                    marker.x() - 1,
                    marker.y() - 1,
                    marker.size() + 2,
                    marker.size() + 2,
                    border
            );
            graphics.m_280509_(
                    marker.x(),
                    marker.y(),
                    marker.x() + marker.size(),
                    marker.y() + marker.size(),
                    fill
            );
            // Labels are one-based. Centering subtracts the text width from the marker size and
            // halves it: a 24 px marker with a 6 px label starts the label 9 px in.
            String label = Integer.toString(seat.seatIndex() + 1);
            int labelX = marker.x() + (marker.size() - f_96547_.m_92895_(label)) / 2;
            graphics.m_280056_(f_96547_, label, labelX, marker.y() + 8, 0xFFFFFFFF, true);
            if (isHovered) {
                hovered = seat;
            }
        }
        // Closes the state opened before the overlay, so the zoom label and tooltip are drawn
        // without that depth offset.
        graphics.m_280168_().m_85849_();

        // Zoom is shown as a whole percentage; for example, 1.25 becomes 125.
        String zoomLabel = tr("screen.tacznpcfire.vehicle_crew.zoom", Math.round(crewMapZoom * 100.0D));
        graphics.m_280056_(
                f_96547_,
                zoomLabel,
                bounds.right() - 10 - f_96547_.m_92895_(zoomLabel),
                bounds.y() + 9,
                0xFFC9DEFF,
                false
        );

        // The tooltip is drawn last, bounded by the editor size, so it appears above every marker.
        if (hovered != null) {
            String status = tr("screen.tacznpcfire.vehicle_crew.state") + ": "
                    + tr(hovered.occupied() ? "screen.tacznpcfire.vehicle_crew.occupied" : "screen.tacznpcfire.vehicle_crew.empty");
            String text = tr("screen.tacznpcfire.vehicle_crew.seat", hovered.seatIndex() + 1)
                    + " | " + tr("screen.tacznpcfire.vehicle_crew.role") + ": " + crewSeatRole(hovered)
                    + " | " + status;
            // The occupant part is appended only when the seat is occupied and the name is not
            // blank.
            if (hovered.occupied() && !hovered.occupantName().isBlank()) {
                text += " | " + tr("screen.tacznpcfire.vehicle_crew.occupant") + ": " + hovered.occupantName();
            }
            TaczNpcFireUiTheme.drawTextTooltip(graphics, f_96547_, text, mouseX, mouseY, editorWidth(), editorHeight());
        }
    }

    private void renderCrewFallbackBody(GuiGraphics graphics, SuperbVehicleCrewUiLayout.Projection projection) {
        // The corners are projected per axis. X comes from the min and max corners, and Y from the
        // pairs (minX, maxY, maxZ) and (maxX, minY, minZ). Min and abs then normalize any flipped
        // axis.
        int x1 = (int) Math.round(projection.screenX(crewSnapshot.minX(), crewSnapshot.minY(), crewSnapshot.minZ()));
        int x2 = (int) Math.round(projection.screenX(crewSnapshot.maxX(), crewSnapshot.maxY(), crewSnapshot.maxZ()));
        int y1 = (int) Math.round(projection.screenY(crewSnapshot.minX(), crewSnapshot.maxY(), crewSnapshot.maxZ()));
        int y2 = (int) Math.round(projection.screenY(crewSnapshot.maxX(), crewSnapshot.minY(), crewSnapshot.minZ()));
        int minX = Math.min(x1, x2);
        int minY = Math.min(y1, y2);
        // Width and height are forced to at least 1, so a flat or zero-size box still leaves a
        // visible mark.
        int width = Math.max(1, Math.abs(x2 - x1));
        int height = Math.max(1, Math.abs(y2 - y1));
        graphics.m_280509_(
                minX,
                minY,
                minX + width,
                minY + height,
                0x80526270
        );
        graphics.m_280637_(
                minX,
                minY,
                width,
                height,
                0x665F6B7A
        );
    }

    /**
     * Draws a short upward marker at the top center of the viewport: a 3 px stem 7 px tall and a 7
     * px crossbar 2 px tall. The centered title sits 9 px below the marker's top.
     */
    private void renderCrewFrontIndicator(GuiGraphics graphics, SuperbVehicleCrewUiLayout.Projection projection) {
        SuperbVehicleCrewUiLayout.Bounds viewport = projection.viewport();
        String title = tr("screen.tacznpcfire.vehicle_crew.front");
        int titleX = viewport.x() + (viewport.width() - f_96547_.m_92895_(title)) / 2;
        int centerX = viewport.x() + viewport.width() / 2;
        int y = viewport.y() + 4;
        graphics.m_280509_(centerX - 1, y, centerX + 2, y + 7, 0xFFFFFFFF);
        graphics.m_280509_(centerX - 3, y, centerX + 4, y + 2, 0xFFFFFFFF);
        graphics.m_280056_(f_96547_, title, titleX, y + 9, 0xFFFFFFFF, true);
    }

    /**
     * The line is L-shaped: horizontal along the start's y, then vertical at the end's x. The dark
     * 3 px pass runs first, and the 1 px colored pass over it leaves a dark outline on both sides.
     */
    private static void drawCrewLeaderLine(
            GuiGraphics graphics,
            int startX,
            int startY,
            int endX,
            int endY,
            int color
    ) {
        drawCrewLineSegment(graphics, startX, startY, endX, startY, 0xFF080C10, 3);
        drawCrewLineSegment(graphics, endX, startY, endX, endY, 0xFF080C10, 3);
        drawCrewLineSegment(graphics, startX, startY, endX, startY, color, 1);
        drawCrewLineSegment(graphics, endX, startY, endX, endY, color, 1);
    }

    private static void drawCrewLineSegment(
            GuiGraphics graphics,
            int startX,
            int startY,
            int endX,
            int endY,
            int color,
            int thickness
    ) {
        // Half the thickness (integer) centers the stroke: thickness 3 gives inset 1, covering
        // offsets -1 to +1, and thickness 1 gives inset 0. The +1 on the far end makes the end
        // point inclusive.
        int inset = thickness / 2;
        if (startY == endY) {
            graphics.m_280509_(
                    Math.min(startX, endX),
                    startY - inset,
                    Math.max(startX, endX) + 1,
                    startY - inset + thickness,
                    color
            );
            return;
        }
        // Any segment whose y values differ is drawn as vertical at startX. drawCrewLeaderLine
        // passes only axis-aligned segments.
        graphics.m_280509_(
                startX - inset,
                Math.min(startY, endY),
                startX - inset + thickness,
                Math.max(startY, endY) + 1,
                color
        );
    }

    /**
     * Content is laid out top-down from a running y that advances by fixed steps sized to each
     * entry's line count.
     */
    private void renderCrewDetails(GuiGraphics graphics, SuperbVehicleCrewUiLayout.Bounds bounds) {
        SuperbVehicleSeatSnapshot seat = selectedCrewSeat();
        int x = bounds.x() + 10;
        int y = bounds.y() + 28;
        int width = bounds.width() - 20;

        // With no resolved seat, only a hint of up to four lines is shown, and the method returns.
        if (seat == null) {
            TaczNpcFireUiTheme.drawWrappedText(
                    graphics,
                    f_96547_,
                    tr("screen.tacznpcfire.vehicle_crew.select_hint"),
                    x,
                    y,
                    width,
                    0xFFC9DEFF,
                    4
            );
            return;
        }

        drawBoundedText(
                graphics,
                x,
                y,
                width,
                tr("screen.tacznpcfire.vehicle_crew.seat", seat.seatIndex() + 1),
                0xFFA7FF70
        );
        y += 20;
        drawBoundedText(
                graphics,
                x,
                y,
                width,
                tr("screen.tacznpcfire.vehicle_crew.role") + ": " + crewSeatRole(seat),
                0xFFE8EEF8
        );
        y += 18;
        drawBoundedText(
                graphics,
                x,
                y,
                width,
                tr("screen.tacznpcfire.vehicle_crew.position", number(seat.localX()), number(seat.localY()), number(seat.localZ())),
                0xFFC9DEFF
        );
        y += 22;

        // State text is amber when the seat is occupied and green when it is empty.
        String state = seat.occupied()
                ? tr("screen.tacznpcfire.vehicle_crew.occupied")
                : tr("screen.tacznpcfire.vehicle_crew.empty");
        drawBoundedText(
                graphics,
                x,
                y,
                width,
                tr("screen.tacznpcfire.vehicle_crew.state") + ": " + state,
                seat.occupied() ? 0xFFFFC76E : 0xFF7DFF8E
        );
        y += 18;

        // An empty seat shows an assignment hint of up to three lines and reserves 34 px for it.
        if (!seat.occupied()) {
            TaczNpcFireUiTheme.drawWrappedText(
                    graphics,
                    f_96547_,
                    tr("screen.tacznpcfire.vehicle_crew.assign_hint"),
                    x,
                    y,
                    width,
                    0xFFC9DEFF,
                    3
            );
            y += 34;
        } else {
            drawBoundedText(
                    graphics,
                    x,
                    y,
                    width,
                    tr("screen.tacznpcfire.vehicle_crew.occupant") + ": " + seat.occupantName(),
                    0xFFE8EEF8
            );
            y += 18;
            // An occupant that is not a custom NPC gets a two-line note and 26 px of space.
            if (!seat.customNpcOccupant()) {
                TaczNpcFireUiTheme.drawWrappedText(
                        graphics,
                        f_96547_,
                        tr("screen.tacznpcfire.vehicle_crew.occupant_locked"),
                        x,
                        y,
                        width,
                        0xFFC9DEFF,
                        2
                );
                y += 26;
            }
        }

        // Each seat flag adds one 18 px amber line, so later lines shift down only when a flag is
        // set.
        if (seat.hidePassenger()) {
            drawBoundedText(
                    graphics,
                    x,
                    y,
                    width,
                    tr("screen.tacznpcfire.vehicle_crew.hidden"),
                    0xFFFFC76E
            );
            y += 18;
        }

        if (seat.banHand()) {
            drawBoundedText(
                    graphics,
                    x,
                    y,
                    width,
                    tr("screen.tacznpcfire.vehicle_crew.ban_hand"),
                    0xFFFFC76E
            );
            y += 18;
        }

        // Weapons are wrapped to at most four lines. This is the last entry, so y is not advanced
        // afterwards.
        if (!seat.weapons().isEmpty()) {
            TaczNpcFireUiTheme.drawWrappedText(
                    graphics,
                    f_96547_,
                    tr("screen.tacznpcfire.vehicle_crew.weapons") + ": " + String.join(", ", seat.weapons()),
                    x,
                    y,
                    width,
                    0xFFE8EEF8,
                    4
            );
        }
    }

    /**
     * The flyout is drawn in its own state with a 1600 offset on the third axis, which places it
     * in front of the crew tab and its 300-offset overlay.
     */
    private void renderCrewSourceFlyout(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        SuperbVehicleCrewUiLayout.SourceFlyout layout =
                SuperbVehicleCrewUiLayout.sourceFlyout(editorWidth(), editorHeight());
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(0.0D, 0.0D, 1600.0D);
        // Darkens the whole editor area behind the panel.
        graphics.m_280509_(0, 0, editorWidth(), editorHeight(), 0xB0000000);
        TaczNpcFireUiTheme.drawPanel(
                graphics,
                layout.panel().x(),
                layout.panel().y(),
                layout.panel().width(),
                layout.panel().height()
        );
        graphics.m_280056_(
                f_96547_,
                tr("screen.tacznpcfire.vehicle_crew.sources", selectedCrewSeat + 1),
                layout.panel().x() + 14,
                layout.panel().y() + 14,
                0xFFA7FF70,
                false
        );

        // The final argument marks the filter that matches crewSourceKind as active; only one of
        // the two can be active at a time.
        TaczNpcFireUiTheme.drawFlatButton(
                graphics,
                f_96547_,
                layout.cloneFilter().x(),
                layout.cloneFilter().y(),
                layout.cloneFilter().width(),
                layout.cloneFilter().height(),
                tr("screen.tacznpcfire.vehicle_crew.source.clone"),
                layout.cloneFilter().contains(mouseX, mouseY),
                true,
                crewSourceKind == SuperbVehicleNpcSourceOption.Kind.JSON_CLONE
        );
        TaczNpcFireUiTheme.drawFlatButton(
                graphics,
                f_96547_,
                layout.soulstoneFilter().x(),
                layout.soulstoneFilter().y(),
                layout.soulstoneFilter().width(),
                layout.soulstoneFilter().height(),
                tr("screen.tacznpcfire.vehicle_crew.source.soulstone"),
                layout.soulstoneFilter().contains(mouseX, mouseY),
                true,
                crewSourceKind == SuperbVehicleNpcSourceOption.Kind.SOULSTONE
        );
        graphics.m_280509_(
                layout.search().x(),
                layout.search().y(),
                layout.search().x() + layout.search().width(),
                layout.search().y() + layout.search().height(),
                0xFF20242C
        );
        if (crewSourceSearchBox != null) {
            crewSourceSearchBox.m_88315_(graphics, mouseX, mouseY, partialTick);
        }

        List<SuperbVehicleNpcSourceOption> options = filteredCrewSources();
        // Rows are 22 px tall, with at least one. A 200 px list shows 9 rows.
        int visibleRows = Math.max(1, layout.list().height() / 22);
        // Clamps the scroll to between 0 and options minus visible rows. With 15 options and 9
        // rows the maximum is 6. With fewer options than rows it is 0.
        crewSourceScroll = Math.max(0, Math.min(crewSourceScroll, Math.max(0, options.size() - visibleRows)));
        graphics.m_280509_(
                layout.list().x(),
                layout.list().y(),
                layout.list().x() + layout.list().width(),
                layout.list().y() + layout.list().height(),
                0xB5191F27
        );
        // The empty message is drawn over the list; the row loop below then stops on its first
        // pass.
        if (options.isEmpty()) {
            graphics.m_280056_(
                    f_96547_,
                    tr("screen.tacznpcfire.vehicle_crew.source.empty"),
                    layout.list().x() + 8,
                    layout.list().y() + 8,
                    0xFFC9DEFF,
                    false
            );
        }

        for (int row = 0; row < visibleRows; row++) {
            int index = crewSourceScroll + row;
            if (index >= options.size()) {
                break;
            }
            SuperbVehicleNpcSourceOption option = options.get(index);
            int rowY = layout.list().y() + row * 22;
            // The hover highlight is inset 1 px and stops 1 px short of the separator line.
            if (contains(layout.list().x(), rowY, layout.list().width(), 22, mouseX, mouseY)) {
                graphics.m_280509_(
                        layout.list().x() + 1,
                        rowY + 1,
                        layout.list().x() + layout.list().width() - 1,
                        rowY + 21,
                        0xFF2F3540
                );
            }
            // Soulstone entries show a one-based inventory slot; other kinds show their reference
            // string.
            String reference = option.kind() == SuperbVehicleNpcSourceOption.Kind.SOULSTONE
                    ? tr("screen.tacznpcfire.vehicle_crew.inventory_slot", option.inventorySlot() + 1)
                    : option.reference();
            drawBoundedText(
                    graphics,
                    layout.list().x() + 8,
                    rowY + 7,
                    layout.list().width() - 16,
                    option.displayName() + "  \u00b7  " + option.entityType() + "  \u00b7  " + reference,
                    0xFFE8EEF8
            );
            // A 1 px separator along the bottom of each row.
            graphics.m_280509_(
                    layout.list().x() + 1,
                    rowY + 21,
                    layout.list().x() + layout.list().width() - 1,
                    rowY + 22,
                    0x665F6B7A
            );
        }
        // The scroll bar appears only when the options overflow. It is 4 px wide and sits 5 px in
        // from the list's right edge.
        if (options.size() > visibleRows) {
            drawScrollBar(
                    graphics,
                    layout.list().x() + layout.list().width() - 5,
                    layout.list().y(),
                    4,
                    layout.list().height(),
                    crewSourceScroll,
                    options.size(),
                    visibleRows
            );
        }

        TaczNpcFireUiTheme.drawFlatButton(
                graphics,
                f_96547_,
                layout.close().x(),
                layout.close().y(),
                layout.close().width(),
                layout.close().height(),
                tr("screen.tacznpcfire.vehicle_crew.close"),
                layout.close().contains(mouseX, mouseY),
                true
        );
        // Closes the state opened at the start of the flyout.
        graphics.m_280168_().m_85849_();
    }

    /**
     * Section top is y plus 80. Draws the priority area, then the search box, then a six-row
     * checkbox list of filtered entity ids, then the tag rule labels, each placed below the one
     * before.
     */
    private void renderTargets(GuiGraphics graphics, int x, int y, int width, int mouseX, int mouseY) {
        int sectionY = y + 56 + 24;
        TaczNpcFireUiTheme.drawSection(graphics, f_96547_, x, sectionY, width, 420,
                tr("screen.tacznpcfire.vehicle_ai.targets.entity_section"));
        SuperbVehicleAiEditorLayout.Bounds priority = SuperbVehicleAiEditorLayout.targetPriorityArea(x, sectionY, width);
        TaczNpcFireUiTheme.drawInsetSection(graphics, f_96547_, priority.x(), priority.y(), priority.width(), priority.height(),
                tr("screen.tacznpcfire.vehicle_ai.targets.priority_mode"));
        // Editable-looking colour only in CUSTOM mode; the same test gives the last argument of
        // drawInputFrame for each priority box.
        int priorityLabelColor = "CUSTOM".equals(targetPriorityMode) ? 0xFFE8EEF8 : 0xFFC9DEFF;
        SuperbVehicleAiEditorLayout.RowBounds[] rows = {
                SuperbVehicleAiEditorLayout.targetPriorityField(priority, 0),
                SuperbVehicleAiEditorLayout.targetPriorityField(priority, 1),
                SuperbVehicleAiEditorLayout.targetPriorityField(priority, 2)
        };
        String[] labelKeys = {
                "screen.tacznpcfire.vehicle_ai.targets.personnel_priority",
                "screen.tacznpcfire.vehicle_ai.targets.ground_priority",
                "screen.tacznpcfire.vehicle_ai.targets.air_priority"
        };
        // Same order as rows and labelKeys: personnel, ground, air, so index pairs each label with
        // its box.
        EditBox[] boxes = {personnelPriorityBox, groundVehiclePriorityBox, airVehiclePriorityBox};
        for (int index = 0; index < rows.length; index++) {
            SuperbVehicleAiEditorLayout.RowBounds row = rows[index];
            drawBoundedText(graphics, row.labelX(), row.labelY(), row.labelWidth(),
                    tr(labelKeys[index]), priorityLabelColor);
            drawInputFrame(graphics, boxes[index], row.controlX(), row.controlY(), row.controlWidth(),
                    "CUSTOM".equals(targetPriorityMode));
        }
        drawInputFrame(graphics, targetSearchBox, x + 10, SuperbVehicleAiEditorLayout.targetSearchY(priority), width - 20);
        List<TargetEntityOption> filtered = targetSelector.filtered();
        // Largest first-row index that still fills six rows. Example: 10 filtered ids give
        // maxScroll 4; a stored scroll of 7 drops to 4, so ids 4 to 9 are shown.
        int maxScroll = Math.max(0, filtered.size() - 6);
        targetEntityScroll = Math.max(0, Math.min(targetEntityScroll, maxScroll));
        // Count label sits 15 pixels above the list and shows selected, filtered and total counts
        // from targetSelector.
        drawBoundedText(graphics, targetEntityListX, targetEntityListY - 15, targetEntityListWidth,
                tr("screen.tacznpcfire.vehicle_ai.targets.count", targetSelector.selectedCount(), filtered.size(), targetSelector.totalCount()),
                0xFFC9DEFF);
        // Rows lose 10 pixels only when a scrollbar is needed, leaving room for the 4-pixel bar
        // drawn at the list's right edge minus 5.
        int listRowWidth = targetEntityListWidth - (filtered.size() > 6 ? 10 : 0);
        for (int row = 0; row < 6; row++) {
            int index = targetEntityScroll + row;
            int yy = targetEntityListY + row * 22;
            // With fewer than six matches the loop stops early; an empty filter draws no rows.
            if (index >= filtered.size()) {
                break;
            }
            TargetEntityOption option = filtered.get(index);
            // Hover uses a 21-pixel row inside the 22-pixel pitch, so adjacent rows never both
            // count as hovered.
            boolean hovered = contains(targetEntityListX, yy, listRowWidth, 21, mouseX, mouseY);
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, targetEntityListX, yy, listRowWidth, 21,
                    targetSelector.isSelected(option.id()), hovered);
            TaczNpcFireUiTheme.drawCheckbox(graphics, targetEntityListX + 5, yy + 5, targetSelector.isSelected(option.id()), true);
            drawBoundedText(graphics, targetEntityListX + 24, yy + 7, listRowWidth - 30,
                    option.id(), targetSelector.isSelected(option.id()) ? 0xFFA7FF70 : 0xFFE8EEF8);
        }
        if (filtered.size() > 6) {
            // Track height 132 equals six rows of 22 pixels, with scroll, total and visible counts
            // passed as row counts.
            drawScrollBar(graphics, targetEntityListX + targetEntityListWidth - 5,
                    targetEntityListY, 4, 132, targetEntityScroll, filtered.size(), 6);
        }
        // Tag rules start 16 pixels below the fixed-height list, whether or not it is full.
        int tagY = targetEntityListY + 132 + 16;
        drawBoundedText(graphics, x + 10, tagY + 3, 148,
                tr("screen.tacznpcfire.vehicle_ai.targets.tag_rules"), 0xFFE8EEF8);
        // Same-faction, include and exclude labels dim when tag rules are off; the tag rules
        // heading itself keeps the bright colour.
        drawBoundedText(graphics, x + 326, tagY + 3,
                148, tr("screen.tacznpcfire.vehicle_ai.targets.same_faction"),
                targetTagRulesEnabled ? 0xFFE8EEF8 : 0xFFC9DEFF);
        drawBoundedText(graphics, x + 10, tagY + 33,
                148, tr("screen.tacznpcfire.vehicle_ai.targets.include_tags"),
                targetTagRulesEnabled ? 0xFFE8EEF8 : 0xFFC9DEFF);
        drawBoundedText(graphics, x + 326, tagY + 33,
                148, tr("screen.tacznpcfire.vehicle_ai.targets.exclude_tags"),
                targetTagRulesEnabled ? 0xFFE8EEF8 : 0xFFC9DEFF);
    }

    /**
     * Dims the whole editor area, then draws the flyout panel, its title, entry box, a twelve-row
     * tag list and three buttons in order.
     */
    private void renderTargetTagFlyout(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        layoutTargetTagFlyout();
        // Everything up to the final graphics call at the end of this method is drawn after the
        // offset of 1500 is applied, so both calls must stay paired around the flyout drawing.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(0.0D, 0.0D, 1500.0D);
        graphics.m_280509_(0, 0, editorWidth(), editorHeight(), 0x99000000);
        TaczNpcFireUiTheme.drawPanel(graphics, targetTagFlyoutX, targetTagFlyoutY, targetTagFlyoutWidth, targetTagFlyoutHeight);
        String title = targetTagFlyoutMode == TargetTagFlyoutMode.INCLUDE
                ? tr("screen.tacznpcfire.vehicle_ai.targets.include_tags")
                : tr("screen.tacznpcfire.vehicle_ai.targets.exclude_tags");
        graphics.m_280056_(f_96547_, title, targetTagFlyoutX + 10, targetTagFlyoutY + 10, 0xFFA7FF70, false);
        // The entry box may not exist yet; the list and buttons still draw without it.
        if (targetTagEntryBox != null) {
            targetTagEntryBox.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        // The list shown depends on the current flyout mode.
        List<String> tags = activeTargetTags();
        // Example: 15 tags give maxScroll 3, so a scroll of 5 becomes 3 and rows 3 to 14 show.
        int maxScroll = Math.max(0, tags.size() - 12);
        targetTagScroll = Math.max(0, Math.min(targetTagScroll, maxScroll));
        for (int row = 0; row < 12; row++) {
            int index = targetTagScroll + row;
            int yy = targetTagListY + row * 20;
            if (index >= tags.size()) {
                break;
            }
            boolean hovered = contains(targetTagListX, yy, targetTagListWidth, 19, mouseX, mouseY);
            // Tag rows never show a selected state, only hover.
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, targetTagListX, yy, targetTagListWidth, 19, false, hovered);

            drawBoundedText(graphics, targetTagListX + 5, yy + 6, targetTagListWidth - 10,
                    tags.get(index), 0xFFE8EEF8);
        }
        if (tags.size() > 12) {
            // Track height 240 is twelve rows of 20 pixels.
            drawScrollBar(graphics, targetTagListX + targetTagListWidth - 5,
                    targetTagListY, 4, 240, targetTagScroll, tags.size(), 12);
        }
        // Buttons sit 28 pixels above the panel bottom: add and clear on the left, close aligned
        // to the right edge.
        int buttonY = targetTagFlyoutY + targetTagFlyoutHeight - 28;
        TaczNpcFireUiTheme.drawFlatButton(graphics, f_96547_, targetTagFlyoutX + 10, buttonY, 62, 18,
                tr("screen.tacznpcfire.vehicle_ai.targets.add_tag"),
                contains(targetTagFlyoutX + 10, buttonY, 62, 18, mouseX, mouseY), true);
        TaczNpcFireUiTheme.drawFlatButton(graphics, f_96547_, targetTagFlyoutX + 78, buttonY, 62, 18,
                tr("screen.tacznpcfire.vehicle_ai.targets.clear_tags"),
                contains(targetTagFlyoutX + 78, buttonY, 62, 18, mouseX, mouseY), true);
        TaczNpcFireUiTheme.drawFlatButton(graphics, f_96547_, targetTagFlyoutX + targetTagFlyoutWidth - 72, buttonY, 62, 18,
                tr("screen.tacznpcfire.vehicle_ai.targets.close_tags"),
                contains(targetTagFlyoutX + targetTagFlyoutWidth - 72, buttonY, 62, 18, mouseX, mouseY), true);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Skips drawing until cloneSaveAsLayout has been built; otherwise clamps the scroll to the
     * clone name count and hands everything to TaczNpcFireSaveAsFlyout.render.
     */
    private void renderCloneSaveAs(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (cloneSaveAsLayout == null) {
            return;
        }
        cloneSaveScroll = TaczNpcFireSaveAsFlyout.clampScroll(cloneSaveScroll, vehicleCloneNames.size());
        // The preview shows the name as EntityCloneStorage.cleanName would store it, not the raw
        // typed text.
        String preview = EntityCloneStorage.cleanName(value(cloneSaveNameBox, cloneSaveName));
        TaczNpcFireSaveAsFlyout.render(graphics, f_96547_, cloneSaveAsLayout,
                tr("screen.tacznpcfire.entity_clone.vehicle_clone_title"), cloneLibraryRoot,
                cloneSaveNameBox, vehicleCloneNames, preview, cloneSaveScroll,
                tr("screen.tacznpcfire.entity_clone.vehicle_empty"),
                tr("screen.tacznpcfire.cancel"), tr("screen.tacznpcfire.entity_clone.save"),
                cloneSaveNameBox != null && !value(cloneSaveNameBox, "").isBlank(),
                mouseX, mouseY, partialTick);
    }

    private void renderVehicleProfileFlyout(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Save-as wins whenever that mode is set and laid out, and returns so the load overlay is
        // not drawn over it.
        if (vehicleProfileFlyoutMode == VehicleProfileFlyoutMode.SAVE_AS && vehicleProfileSaveAsLayout != null) {
            vehicleProfileScroll = TaczNpcFireSaveAsFlyout.clampScroll(vehicleProfileScroll, vehicleProfileNames.size());
            // Preview passes the typed or stored profile name through cleanProfileName before
            // display.
            String preview = SuperbVehicleAiProfileStorage.cleanProfileName(value(vehicleProfileBox, vehicleProfileName));
            TaczNpcFireSaveAsFlyout.render(graphics, f_96547_, vehicleProfileSaveAsLayout,
                    tr("screen.tacznpcfire.vehicle_ai.profile.save_as_title"), vehicleProfileRoot,
                    vehicleProfileBox, vehicleProfileNames, preview, vehicleProfileScroll,
                    tr("screen.tacznpcfire.vehicle_ai.profile.empty"),
                    tr("screen.tacznpcfire.cancel"), tr("screen.tacznpcfire.save_as"),
                    vehicleProfileBox != null && !value(vehicleProfileBox, "").isBlank(),
                    mouseX, mouseY, partialTick);
            return;
        }
        if (vehicleProfileLoadLayout == null) {
            return;
        }
        // The load list is the filtered name list, so scroll is clamped against the filtered size
        // and the load layout.
        List<String> filtered = filteredVehicleProfileNames();
        vehicleProfileScroll = TaczNpcFireLoadFlyout.clampScroll(vehicleProfileScroll, filtered.size(), vehicleProfileLoadLayout);
        TaczNpcFireLoadFlyout.render(graphics, f_96547_, vehicleProfileLoadLayout,
                tr("screen.tacznpcfire.vehicle_ai.profile.load_title"), vehicleProfileRoot,
                tr("screen.tacznpcfire.vehicle_ai.profile.search"), vehicleProfileBox,
                filtered, vehicleProfileName, vehicleProfileScroll,
                tr("screen.tacznpcfire.vehicle_ai.profile.empty"),
                tr("screen.tacznpcfire.cancel"), tr("screen.tacznpcfire.load"),
                filtered.contains(vehicleProfileName), mouseX, mouseY, partialTick);
    }

    /**
     * Draws the mode-policy section and a quick view beside it, then four fixed identity rows,
     * then the scrolling page sections unless the mode is OFF.
     */
    private void renderAi(GuiGraphics graphics, int x, int y, int width, int mouseX, int mouseY) {
        int sectionY = y + 56 + 24;
        int entityHeight = 420;
        int mainWidth = SuperbVehicleAiEditorLayout.aiBodyWidth(width);
        SuperbVehicleAiEditorLayout.Bounds quickView = SuperbVehicleAiEditorLayout.aiQuickView(x, sectionY, width, entityHeight);
        TaczNpcFireUiTheme.drawSection(graphics, f_96547_, x, sectionY, mainWidth, entityHeight,
                tr("screen.tacznpcfire.vehicle_ai.section_mode_policy"));
        TaczNpcFireUiTheme.drawSection(graphics, f_96547_, quickView.x(), quickView.y(), quickView.width(), quickView.height(),
                tr("screen.tacznpcfire.quick_view"));
        // Identity is fixed above the scrolling movement/combat settings.
        drawBoundedLabel(graphics, SuperbVehicleAiEditorLayout.aiIdentityRow(x, sectionY, mainWidth, 0), "mode");
        drawBoundedLabel(graphics, SuperbVehicleAiEditorLayout.aiIdentityRow(x, sectionY, mainWidth, 1), "faction");
        SuperbVehicleAiEditorLayout.RowBounds combatTagRow = SuperbVehicleAiEditorLayout.aiIdentityRow(x, sectionY, mainWidth, 2);
        drawBoundedText(graphics, combatTagRow.labelX(), combatTagRow.labelY(), combatTagRow.labelWidth(),
                tr("screen.tacznpcfire.vehicle_ai.movement.combat"), 0xFFE8EEF8);
        SuperbVehicleAiEditorLayout.RowBounds yawRow = SuperbVehicleAiEditorLayout.aiIdentityRow(x, sectionY, mainWidth, 3);
        drawBoundedText(graphics, yawRow.labelX(), yawRow.labelY(), yawRow.labelWidth(),
                tr("screen.tacznpcfire.vehicle_ai.movement.vehicle_yaw"), 0xFFE8EEF8);
        drawInputFrame(graphics, vehicleYawBox, yawRow.controlX(), yawRow.controlY(), yawRow.controlWidth());
        // In OFF mode only a hint is drawn and no sections or scrollbar follow, and aiScroll is
        // left unclamped.
        if ("OFF".equals(mode)) {
            drawBoundedText(graphics, x + 12, sectionY + 134 + 8, mainWidth - 24,
                    tr("screen.tacznpcfire.vehicle_ai.mode_off_hint"), 0xFFC9DEFF);
            return;
        }
        SuperbVehicleAiEditorLayout.Bounds viewport = SuperbVehicleAiEditorLayout.aiScrollViewport(x, sectionY, width, entityHeight);
        List<AiSection> sections = visibleAiSections();
        // Clamped against the same sections used for drawing, so a mode change that hides pages
        // pulls the view back into range.
        aiScroll = Math.max(0, Math.min(aiScroll, aiMaxScroll(viewport, sections)));
        for (AiSection section : sections) {
            SuperbVehicleAiEditorLayout.Bounds sectionBounds = SuperbVehicleAiEditorLayout.aiSection(viewport,
                    section.offset(), section.height(), aiScroll);
            drawClippedAiSection(graphics, sectionBounds, viewport, aiPageLabel(section.page()));
            if (section.page() == SuperbVehicleAiModeProfile.Page.MOVEMENT) {
                // The movement page draws its home and route block before its policy fields.
                renderAiMovementSection(graphics, sectionBounds, viewport, mouseX, mouseY);
            }
            SuperbVehicleAiEditorLayout.Bounds fields = aiFieldsSection(section, sectionBounds);
            if (section.page() == SuperbVehicleAiModeProfile.Page.MOVEMENT) {
                drawAiSubsectionTitle(graphics, fields, viewport,
                        tr("screen.tacznpcfire.vehicle_ai.movement.policy"));
            }
            for (int index = 0; index < section.fields().size(); index++) {
                SuperbVehicleAiModeProfile.Field field = section.fields().get(index);
                // Toggles take a 40-pixel control row, other fields 86, and aiFieldRow uses that
                // height to place the row.
                int controlHeight = field.kind == SuperbVehicleAiModeProfile.Kind.TOGGLE ? 40 : 86;
                SuperbVehicleAiEditorLayout.RowBounds bounds = aiFieldRow(fields, index, field, controlHeight);
                // Only rows whose control lies fully inside the viewport are drawn.
                if (inside(bounds.controlBounds(), viewport)) {
                    drawBoundedLabel(graphics, bounds, field.suffix);
                    if (field.kind != SuperbVehicleAiModeProfile.Kind.TOGGLE) {
                        // Toggle fields get a label only; other fields also get the frame around
                        // their numeric box.
                        drawInputFrame(graphics, numericBoxes.get(field), bounds.controlX(),
                                bounds.controlY(), bounds.controlWidth());
                    }
                }
            }
        }
        int maxScroll = aiMaxScroll(viewport, sections);
        if (maxScroll > 0) {
            SuperbVehicleAiEditorLayout.Bounds track = SuperbVehicleAiEditorLayout.aiScrollbarTrack(viewport);
            drawScrollBar(graphics, track.x(), track.y(), track.width(),
                    track.height(),
                    aiScroll, maxScroll + viewport.height(), viewport.height());
        }
    }

    /**
     * Text lines here are drawn only when the whole 9-pixel line is inside the viewport, so
     * scrolled-away lines vanish instead of overlapping the identity rows.
     */
    private void renderAiMovementSection(GuiGraphics graphics, SuperbVehicleAiEditorLayout.Bounds section,
                                         SuperbVehicleAiEditorLayout.Bounds viewport, int mouseX, int mouseY) {
        // Home title at section top plus 29, label 18 below it, route title at section top plus
        // 86.
        int homeTitleY = section.y() + 24 + 5;
        if (homeTitleY >= viewport.y() && homeTitleY + 9 <= viewport.bottom()) {
            drawBoundedText(graphics, section.x() + 10, homeTitleY,
                    section.width() - 190, tr("screen.tacznpcfire.vehicle_ai.home.title"), 0xFFC9DEFF);
        }
        int homeLabelY = homeTitleY + 18;
        if (homeLabelY >= viewport.y() && homeLabelY + 9 <= viewport.bottom()) {
            // Pending-current takes priority over a stored home, and an unset home shows its own
            // text.
            String homeLabel = useCurrentVehicleAsHome
                    ? tr("screen.tacznpcfire.vehicle_ai.home.pending_current")
                    : homeDefined
                    ? tr("screen.tacznpcfire.vehicle_ai.home.position",
                    PatrolRouteEditorModel.displayCoordinate(homeX),
                    PatrolRouteEditorModel.displayCoordinate(homeY),
                    PatrolRouteEditorModel.displayCoordinate(homeZ),
                    homeDimension)
                    : tr("screen.tacznpcfire.vehicle_ai.home.unset");
            drawBoundedText(graphics, section.x() + 10, homeLabelY,
                    section.width() - 190, homeLabel, 0xFFE8EEF8);
        }
        // Modes without a route stop after the home block.
        if (!SuperbVehicleAiModeProfile.showsRouteEditor(mode)) {
            return;
        }
        int routeTitleY = section.y() + 24 + 56 + 6;
        if (routeTitleY >= viewport.y() && routeTitleY + 9 <= viewport.bottom()) {
            drawBoundedText(graphics, section.x() + 10, routeTitleY,
                    section.width() - 20, tr("screen.tacznpcfire.vehicle_ai.route.title"),
                    0xFFC9DEFF);
        }
        // Route title may show before the route editor's layout exists, but the editor itself
        // waits for it.
        if (routeEditorLayout == null) {
            return;
        }
        // With no explicit status, a single point is flagged as incomplete in amber; any other
        // size shows the point count.
        String routeStatus = routeEditorStatus.isBlank()
                ? routeEditor.size() == 1
                ? tr("screen.tacznpcfire.vehicle_ai.route.incomplete")
                : tr("screen.tacznpcfire.vehicle_ai.route.count", routeEditor.size())
                : routeEditorStatus;
        int routeStatusColor = routeEditorStatus.isBlank()
                ? routeEditor.size() == 1 ? 0xFFFFC76E : 0xFFC9DEFF
                : routeEditorStatusColor;
        PatrolRouteEditorUi.render(graphics, f_96547_, routeEditorLayout, routeEditor, routeXBox, routeYBox, routeZBox,
                new PatrolRouteEditorUi.Labels(
                        tr("screen.tacznpcfire.route_points.x"),
                        tr("screen.tacznpcfire.route_points.y"),
                        tr("screen.tacznpcfire.route_points.z"),
                        tr("screen.tacznpcfire.route_points.add"),
                        tr("screen.tacznpcfire.route_points.update"),
                        tr("screen.tacznpcfire.route_points.delete_selected")
                ), "", routeStatus, routeStatusColor, mouseX, mouseY, true);
    }

    /**
     * Same whole-line viewport test as the movement text: a title 6 pixels below the section top
     * is skipped if any of its 9 pixels fall outside.
     */
    private void drawAiSubsectionTitle(GuiGraphics graphics, SuperbVehicleAiEditorLayout.Bounds section,
                                       SuperbVehicleAiEditorLayout.Bounds viewport, String title) {
        int titleY = section.y() + 6;
        if (titleY < viewport.y() || titleY + 9 > viewport.bottom()) {
            return;
        }
        drawBoundedText(graphics, section.x() + 10, titleY,
                section.width() - 20,
                title, 0xFFC9DEFF);
    }

    private void renderWeapons(GuiGraphics graphics, int x, int content, int width, int mouseX, int mouseY) {
        // The weapon page starts 80 pixels below content, leaving room for the controls above it.
        int top = content + 56 + 24;
        drawBoundedText(graphics, x + 8, top + 7, 126, tr("screen.tacznpcfire.vehicle_ai.weapon_use_policy"), 0xFFE8EEF8);
        // The label is brighter only in COUNT mode, which appears to be the only mode where the
        // per-attack box applies.
        drawBoundedText(graphics, x + 318, top + 7, 174, tr("screen.tacznpcfire.vehicle_ai.weapons_per_attack"),
                weaponUseMode == SuperbVehicleWeaponUseMode.COUNT ? 0xFFE8EEF8 : 0xFFC9DEFF);
        drawInputFrame(graphics, weaponsPerAttackBox, x + 500, top + 2, 68);
        drawBoundedText(graphics, x + 584, top + 7, 96, tr("screen.tacznpcfire.vehicle_ai.ammo.scope"), 0xFFE8EEF8);
        List<SuperbVehicleWeaponOption> weapons = editorContext.weaponOptions();
        // With no weapons, only an empty-state notice is drawn, and no selection or scroll is
        // touched.
        if (weapons.isEmpty()) {
            SuperbVehicleAiEditorLayout.Bounds empty = SuperbVehicleAiEditorLayout.weaponEmptyState(
                    SuperbVehicleAiEditorLayout.weaponArea(x, top, width));
            TaczNpcFireUiTheme.drawInsetSection(graphics, this.f_96547_, empty.x(), empty.y(), empty.width(), empty.height(),
                    tr("screen.tacznpcfire.vehicle_ai.section_weapon_rules"));
            drawBoundedText(graphics, empty.x() + 10, empty.y() + 28, empty.width() - 20, tr("screen.tacznpcfire.vehicle_ai.weapon_rules_empty"), 0xFFC9DEFF);
            return;
        }
        // Makes sure a selection exists before the list is drawn, so the highlighted row and the
        // detail panel agree.
        ensureSelectedWeapon();
        SuperbVehicleAiEditorLayout.Bounds rules = weaponRulesArea(x, top, width);
        SuperbVehicleAiEditorLayout.Bounds list = SuperbVehicleAiEditorLayout.weaponList(rules);
        SuperbVehicleAiEditorLayout.Bounds listViewport = SuperbVehicleAiEditorLayout.weaponListViewport(list);
        int visible = SuperbVehicleAiEditorLayout.weaponVisibleRowCount(listViewport);
        // The scroll is clamped again on every frame, so a list that gets shorter never leaves
        // rows scrolled out of reach.
        weaponRuleScroll = SuperbVehicleAiEditorLayout.weaponListScroll(weaponRuleScroll, weapons.size(), visible);
        TaczNpcFireUiTheme.drawInsetSection(graphics, this.f_96547_, list.x(), list.y(), list.width(), list.height(),
                tr("screen.tacznpcfire.vehicle_ai.weapon_list"));
        // Example: with 10 weapons, scroll 7 and 5 visible rows, rowEnd is min(10, 12) = 10, so
        // rows 7 to 9 are drawn.
        int rowEnd = Math.min(weapons.size(), weaponRuleScroll + visible);
        for (int i = weaponRuleScroll; i < rowEnd; i++) {
            SuperbVehicleWeaponOption weapon = weapons.get(i);
            WeaponRuleDraft draft = weaponRules.get(weapon.key());
            // A weapon without a draft leaves its slot empty, because the row position is still
            // taken from i minus the scroll.
            if (draft == null) {
                continue;
            }
            SuperbVehicleAiEditorLayout.Bounds row = SuperbVehicleAiEditorLayout.weaponListRow(listViewport, i - weaponRuleScroll);
            boolean selected = weapon.key().equals(selectedWeaponKey);
            boolean hovered = contains(row.x(), row.y(), row.width(), row.height(), mouseX, mouseY);
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, row.x(), row.y(), row.width(), row.height(), selected, hovered);
            AmmoPolicyDraft ammoPolicy = ammoPolicyForWeapon(weapon.key());
            // With use on, the preference weight is added after the on/off text, then "∞" for
            // infinite ammo or "L" otherwise. Example: an enabled weapon with weight 3 and
            // infinite ammo ends in " 3 ∞".
            String state = onOff(draft.enabled) + (draft.enabled ? " " + draft.preferenceWeight : "") + " "
                    + (ammoPolicy.mode == SuperbVehicleAmmoMode.INFINITE ? "\u221e" : "L");
            // The state text is measured first, so the weapon header is trimmed to the space left
            // over, but never to less than 24 pixels.
            int stateWidth = this.f_96547_.m_92895_(state);
            drawBoundedText(graphics, row.x() + 6, row.y() + 7, Math.max(24, row.width() - stateWidth - 18), weaponHeader(weapon), draft.enabled ? 0xFFE8EEF8 : 0xFFC9DEFF);
            graphics.m_280056_(this.f_96547_, state, row.right() - stateWidth - 6, row.y() + 7, draft.enabled ? 0xFFA7FF70 : 0xFFC9DEFF, false);
        }
        // The scrollbar is drawn only when there are more weapons than visible rows.
        if (weapons.size() > visible) {
            drawScrollBar(graphics, listViewport.right() - 4, listViewport.y(), 4, listViewport.height(), weaponRuleScroll, weapons.size(), visible);
        }
        // The detail panel needs both a selected option and its draft. If either is missing, the
        // page stops after the list.
        SuperbVehicleWeaponOption weapon = selectedWeaponOption();
        if (weapon == null) {
            return;
        }
        WeaponRuleDraft draft = weaponRules.get(weapon.key());
        if (draft == null) {
            return;
        }
        SuperbVehicleAiEditorLayout.Bounds detail = SuperbVehicleAiEditorLayout.weaponDetail(rules);
        TaczNpcFireUiTheme.drawSection(graphics, this.f_96547_, detail.x(), detail.y(), detail.width(), detail.height(), weaponHeader(weapon));
        SuperbVehicleAiEditorLayout.RowBounds useRow = SuperbVehicleAiEditorLayout.weaponUseField(detail);
        drawWeaponRuleDetailLabel(graphics, useRow.labelX(), useRow.labelY(), useRow.labelWidth(), "use", draft.enabled ? 0xFFE8EEF8 : 0xFFC9DEFF);
        SuperbVehicleAiEditorLayout.RowBounds preferenceRow = SuperbVehicleAiEditorLayout.weaponPreferenceField(detail);
        drawWeaponRuleDetailLabel(graphics, preferenceRow.labelX(), preferenceRow.labelY(), preferenceRow.labelWidth(), "preference", 0xFFC9DEFF);
        drawInputFrame(graphics, weaponPreferenceBox, preferenceRow.controlX(), preferenceRow.controlY(), preferenceRow.controlWidth());
        SuperbVehicleAiEditorLayout.RowBounds accuracyRow = SuperbVehicleAiEditorLayout.weaponAccuracyField(detail);
        drawWeaponRuleDetailLabel(graphics, accuracyRow.labelX(), accuracyRow.labelY(), accuracyRow.labelWidth(), "accuracy", 0xFFC9DEFF);
        drawInputFrame(graphics, weaponAccuracyBox, accuracyRow.controlX(), accuracyRow.controlY(), accuracyRow.controlWidth());
        SuperbVehicleAiEditorLayout.RowBounds crewRow = SuperbVehicleAiEditorLayout.weaponCrewRequirementField(detail);
        // An amber label marks a weapon whose seatIndex is negative.
        drawWeaponRuleDetailLabel(graphics, crewRow.labelX(), crewRow.labelY(), crewRow.labelWidth(), "crew_requirement",
                weapon.seatIndex() >= 0 ? 0xFFC9DEFF : 0xFFFFC76E);
        SuperbVehicleAiEditorLayout.RowBounds pauseRow = SuperbVehicleAiEditorLayout.weaponFirePauseField(detail);
        drawWeaponRuleDetailLabel(graphics, pauseRow.labelX(), pauseRow.labelY(), pauseRow.labelWidth(), "pause_movement_before_fire", 0xFFC9DEFF);
        SuperbVehicleAiEditorLayout.RowBounds fireWaitRow = SuperbVehicleAiEditorLayout.weaponFireWaitField(detail);
        drawWeaponRuleDetailLabel(graphics, fireWaitRow.labelX(), fireWaitRow.labelY(), fireWaitRow.labelWidth(), "fire_wait_ticks", 0xFFC9DEFF);
        drawInputFrame(graphics, weaponFireWaitTicksBox, fireWaitRow.controlX(), fireWaitRow.controlY(), fireWaitRow.controlWidth());
        // 射程与弹道信息可能比详情栏还宽，由 drawBoundedText 按栏宽在末尾裁切。
        drawBoundedText(graphics, detail.x() + 10, SuperbVehicleAiEditorLayout.weaponRangeDisplayY(detail), detail.width() - 20,
                tr("screen.tacznpcfire.vehicle_ai.weapon_rule.range_display", number(weapon.minimumRange()), number(weapon.maximumRange()))
                        + "  \u00b7  " + tr(weapon.entityProjectile()
                        ? "screen.tacznpcfire.vehicle_ai.weapon_rule.projectile.entity"
                        : "screen.tacznpcfire.vehicle_ai.weapon_rule.projectile.hitscan"), 0xFFC9DEFF);
        drawBoundedText(graphics, detail.x() + 10, SuperbVehicleAiEditorLayout.weaponAmmoTitleY(detail), detail.width() - 20,
                tr("screen.tacznpcfire.vehicle_ai.ammo.section"), 0xFFA7FF70);
        // Ammo rows 0 to 3 come from the same layout helper. Row 0 is only a label, and rows 1 to
        // 3 each get an input frame.
        drawBoundedLabel(graphics, SuperbVehicleAiEditorLayout.weaponAmmoField(detail, 0), "ammo.mode");
        SuperbVehicleAiEditorLayout.RowBounds magazineRow = SuperbVehicleAiEditorLayout.weaponAmmoField(detail, 1);
        drawBoundedLabel(graphics, magazineRow, "ammo.magazine");
        drawInputFrame(graphics, ammoMagazineBox, magazineRow.controlX(), magazineRow.controlY(), magazineRow.controlWidth());
        SuperbVehicleAiEditorLayout.RowBounds reserveRow = SuperbVehicleAiEditorLayout.weaponAmmoField(detail, 2);
        drawBoundedLabel(graphics, reserveRow, "ammo.reserve");
        drawInputFrame(graphics, ammoReserveBox, reserveRow.controlX(), reserveRow.controlY(), reserveRow.controlWidth());
        SuperbVehicleAiEditorLayout.RowBounds reloadRow = SuperbVehicleAiEditorLayout.weaponAmmoField(detail, 3);
        drawBoundedLabel(graphics, reloadRow, "ammo.reload_seconds");
        drawInputFrame(graphics, ammoReloadSecondsBox, reloadRow.controlX(), reloadRow.controlY(), reloadRow.controlWidth());
    }

    /**
     * Clipping happens only in the vertical direction. The section keeps its full width, and only
     * the rows from clippedTop to clippedBottom are drawn.
     */
    private void drawClippedAiSection(GuiGraphics graphics, SuperbVehicleAiEditorLayout.Bounds section,
            SuperbVehicleAiEditorLayout.Bounds clip, String title) {
        // 只绘制与裁剪区域相交的部分；上下边框和标题仅在落入裁剪区域内时绘制。
        int clippedTop = Math.max(section.y(), clip.y());
        int clippedBottom = Math.min(section.bottom(), clip.bottom());
        // A section lying wholly above or below the clip area draws nothing.
        if (clippedTop >= clippedBottom) {
            return;
        }
        graphics.m_280509_(section.x(), clippedTop, section.right(), clippedBottom, 0xB5191F27);
        if (section.y() >= clip.y()) {
            graphics.m_280509_(section.x(), section.y(), section.right(), section.y() + 1, 0xFF3A3F4A);
        }
        if (section.bottom() <= clip.bottom()) {
            graphics.m_280509_(section.x(), section.bottom() - 1, section.right(), section.bottom(), 0xFF3A3F4A);
        }
        // The left and right borders always span the visible band, so a partly scrolled section
        // still shows its sides.
        graphics.m_280509_(section.x(), clippedTop, section.x() + 1, clippedBottom, 0xFF3A3F4A);
        graphics.m_280509_(section.right() - 1, clippedTop, section.right(), clippedBottom, 0xFF3A3F4A);
        int titleY = section.y() + 6;
        // The title is drawn only when its 9-pixel-high band fits wholly inside the clip area. A
        // title cut in half is left out rather than drawn in part.
        if (titleY >= clip.y() && titleY + 9 <= clip.bottom()) {
            String text = title == null ? "" : title;
            graphics.m_280056_(this.f_96547_, text, section.x() + 10, titleY, 0xFFA7FF70, false);
            // The text begins 10 pixels in, so the rule starts 8 pixels after it ends. The rule is
            // drawn only if it would still begin before the 8-pixel right margin.
            int ruleStart = section.x() + 18 + this.f_96547_.m_92895_(text);
            if (ruleStart < section.right() - 8) {
                graphics.m_280509_(ruleStart, section.y() + 11, section.right() - 8, section.y() + 12, 0x665F6B7A);
            }
        }
    }

    /**
     * Adds key to the weapon_rule prefix, so "use" reads its text from
     * "screen.tacznpcfire.vehicle_ai.weapon_rule.use".
     */
    private void drawWeaponRuleDetailLabel(GuiGraphics graphics, int x, int y, int width, String key, int color) {
        graphics.m_280056_(this.f_96547_, tr("screen.tacznpcfire.vehicle_ai.weapon_rule." + key), x, y, color, false);
    }

    /**
     * Adds key to the vehicle_ai prefix, so "ammo.mode" becomes
     * "screen.tacznpcfire.vehicle_ai.ammo.mode".
     */
    private void drawBoundedLabel(GuiGraphics graphics, SuperbVehicleAiEditorLayout.RowBounds row, String key) {
        drawBoundedText(graphics, row.labelX(), row.labelY(), row.labelWidth(), tr("screen.tacznpcfire.vehicle_ai." + key), 0xFFE8EEF8);
    }

    /**
     * Null text becomes empty, and the width is raised to at least 1, so the trim call never gets
     * a width of zero or less.
     */
    private void drawBoundedText(GuiGraphics graphics, int x, int y, int width, String text, int color) {
        graphics.m_280056_(this.f_96547_, TaczNpcFireUiTheme.trim(this.f_96547_,
                text == null ? "" : text, Math.max(1, width)), x, y, color, false);
    }

    private void drawInputFrame(GuiGraphics graphics, EditBox box, int x, int y, int width) {
        drawInputFrame(graphics, box, x, y, width, true);
    }

    /**
     * The frame is always 18 pixels high. The highlight flag is false whenever box is null.
     */
    private void drawInputFrame(GuiGraphics graphics, EditBox box, int x, int y, int width, boolean framed) {
        TaczNpcFireUiTheme.drawInputFrame(graphics, x, y, width, 18, box != null && box.m_93696_(), framed);
    }

    /**
     * The layout helper sizes the thumb from scroll, count and visible. Only its y and height are
     * passed on.
     */
    private void drawScrollBar(GuiGraphics graphics, int x, int y, int width, int height, int scroll, int count, int visible) {
        SuperbVehicleAiEditorLayout.Bounds thumb = SuperbVehicleAiEditorLayout.scrollbarThumb(
                new SuperbVehicleAiEditorLayout.Bounds(x, y, width, height), scroll, count, visible);
        TaczNpcFireUiTheme.drawScrollbar(graphics, x, y, width, height, thumb.y(), thumb.height(), false);
    }

    /**
     * A null argument counts as NONE. The target tag flyout is closed so it never shows together
     * with a picker, and the scroll restarts at the top.
     */
    private void openPicker(Picker picker) {
        targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        this.picker = picker == null ? Picker.NONE : picker;
        pickerScroll = 0;
    }

    private void closePicker() {
        picker = Picker.NONE;
        pickerScroll = 0;
        refreshSelectionButtons();
    }

    /**
     * The list is built again on every call from the current state. Its order must not change
     * between drawing and clicking, because a click is mapped to an index in this list.
     */
    private List<PickerOption> pickerOptions() {
        List<PickerOption> options = new ArrayList<>();
        if (picker == Picker.IDLE_MODE) {
            for (String candidate : MODES) {
                options.add(new PickerOption(candidate, tr("screen.tacznpcfire.vehicle_ai.mode." + candidate.toLowerCase(Locale.ROOT)), -1, candidate.equals(mode)));
            }
        } else if (picker == Picker.COMBAT_MODE) {
            for (String candidate : COMBAT_MODES) {
                options.add(new PickerOption(candidate, tr("screen.tacznpcfire.vehicle_ai.combat_mode." + candidate.toLowerCase(Locale.ROOT)), -1, candidate.equals(combatMode)));
            }
        } else if (picker == Picker.FACTION) {
            // The empty key stands for no faction and is selected when selectedFactionId is blank.
            // Calling isBlank means selectedFactionId must not be null here.
            options.add(new PickerOption("", tr("screen.tacznpcfire.vehicle_ai.faction_none"), -1, selectedFactionId.isBlank()));
            for (FactionOption faction : editorContext.factionOptions()) {
                // A faction counts as selected if either its id or its name, ignoring case,
                // matches, so more than one row can show as selected.
                boolean selected = faction.id().equals(selectedFactionId) || faction.name().equalsIgnoreCase(selectedFactionId);
                options.add(new PickerOption(faction.id(), faction.name() + "  [#" + faction.id() + "]", faction.color(), selected));
            }
        } else if (picker == Picker.TARGET_TYPE) {
            for (CombatTargetSelectorModel.TypeFilter candidate : CombatTargetSelectorModel.TypeFilter.values()) {
                options.add(new PickerOption(candidate.name(), tr("screen.tacznpcfire.vehicle_ai.targets.type." + candidate.name().toLowerCase(Locale.ROOT)), -1, candidate == targetSelector.typeFilter()));
            }
        } else if (picker == Picker.TARGET_MOD) {
            // The "all mods" row is selected only when no-mods is off and no single mod is chosen.
            // The "no mods" row mirrors the noMods flag.
            options.add(new PickerOption("__all__", tr("screen.tacznpcfire.vehicle_ai.targets.mods_all"), -1, !targetSelector.noMods() && targetSelector.selectedMods().isEmpty()));
            options.add(new PickerOption("__none__", tr("screen.tacznpcfire.vehicle_ai.targets.mods_none"), -1, targetSelector.noMods()));
            for (String candidate : targetSelector.modIds()) {
                options.add(new PickerOption(candidate, candidate, -1, targetSelector.selectedMods().contains(candidate)));
            }
        }
        return options;
    }

    private void renderPicker(GuiGraphics graphics, int mouseX, int mouseY) {
        if (picker == Picker.NONE) {
            return;
        }
        List<PickerOption> options = pickerOptions();
        PickerLayout layout = pickerLayout(options.size());
        int visible = layout.rows();
        // Example: 12 options with 8 visible rows gives a maxScroll of 4. pickerScroll is then
        // kept within 0 to 4.
        int maxScroll = Math.max(0, options.size() - visible);
        pickerScroll = Math.max(0, Math.min(pickerScroll, maxScroll));
        int x = layout.outer().x();
        int y = layout.outer().y();
        int width = layout.outer().width();
        int height = layout.outer().height();
        int listX = layout.list().x();
        int listY = layout.list().y();
        int listWidth = layout.list().width();
        boolean scrolling = options.size() > visible;
        // When the list scrolls, rows are made 15 pixels narrower, leaving room for the 13-pixel
        // scrollbar track and a small gap.
        int rowWidth = listWidth - (scrolling ? 15 : 0);
        // Everything drawn between this point and the matching call at the end gets the 1100
        // offset on the third axis.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(0.0, 0.0, 1100.0);
        // An anchored picker leaves the editor behind it undimmed and has no title.
        if (!layout.anchored()) {
            graphics.m_280509_(0, 0, editorWidth(), editorHeight(), 0x88000000);
        }
        TaczNpcFireUiTheme.drawPanel(graphics, x, y, width, height);
        TaczNpcFireUiTheme.drawFrame(graphics, x, y, width, height);
        if (!layout.anchored()) {
            graphics.m_280056_(this.f_96547_, tr(pickerTitleKey()), x + 8, y + 8, 0xFFA7FF70, false);
        }
        TaczNpcFireUiTheme.drawInsetFrame(graphics, listX, listY, listWidth, visible * 22);
        for (int row = 0; row < visible; row++) {
            int index = pickerScroll + row;
            if (index >= options.size()) {
                break;
            }
            PickerOption option = options.get(index);
            int rowY = listY + row * 22;
            // Only enabled rows react to hover. The hover area is 21 pixels high inside a 22-pixel
            // row, so neighboring rows never both light up.
            boolean hovered = option.enabled() && contains(listX, rowY, rowWidth, 21, mouseX, mouseY);
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, listX, rowY, rowWidth, 22, option.selected(), hovered);
            int textX = listX + 5;
            if (option.color() >= 0) {
                // OR-ing with 0xFF000000 makes the swatch fully opaque whatever alpha the faction
                // color has.
                graphics.m_280509_(textX, rowY + 6, textX + 10, rowY + 16, 0xFF000000 | option.color());
                textX += 15;
            }
            String label = option.label();
            graphics.m_280056_(this.f_96547_, TaczNpcFireUiTheme.trim(this.f_96547_, label,
                    Math.max(1, listX + rowWidth - textX - 5)), textX, rowY + 6,
                    !option.enabled() ? 0xFFC9DEFF : option.selected() ? 0xFFA7FF70 : 0xFFE8EEF8, false);
        }
        if (scrolling) {
            int trackHeight = visible * 22;
            int trackX = listX + listWidth - 13;
            // Example: 8 visible rows of 12 options give a track of 176 and a thumb of 176*8/12 =
            // 117. That leaves 59 pixels of travel, so at scroll 2 of 4 the thumb sits 29 pixels
            // down.
            int thumbHeight = Math.max(12, trackHeight * visible / options.size());
            int travel = Math.max(0, trackHeight - thumbHeight);
            TaczNpcFireUiTheme.drawScrollbar(graphics, trackX, listY, 13, trackHeight,
                    listY + (maxScroll == 0 ? 0 : travel * pickerScroll / maxScroll), thumbHeight, false);
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * Returns true in every case, so while a picker is open it takes every click.
     */
    private boolean handlePickerClick(double mouseX, double mouseY, int button) {
        List<PickerOption> options = pickerOptions();
        PickerLayout layout = pickerLayout(options.size());
        int visible = layout.rows();
        // A click outside the picker closes it and is used up, so it does not also reach the
        // control beneath.
        if (!contains(layout.outer().x(), layout.outer().y(), layout.outer().width(), layout.outer().height(), mouseX, mouseY)) {
            closePicker();
            return true;
        }
        int listX = layout.list().x();
        int listY = layout.list().y();
        int listWidth = layout.list().width();
        // Only button 0 picks a row. Other buttons inside the picker are taken without any effect.
        if (button == 0 && contains(listX, listY, listWidth, visible * 22, mouseX, mouseY)) {
            // The row is worked out from the pickerScroll that the last render clamped. Example: a
            // click 50 pixels below listY with scroll 3 gives index 3 + 50/22 = 5.
            int index = pickerScroll + ((int) mouseY - listY) / 22;
            // Clicks on disabled or out-of-range rows are ignored, and the picker stays open.
            if (index >= 0 && index < options.size() && options.get(index).enabled()) {
                applyPickerOption(options.get(index));
            }
        }
        return true;
    }

    /**
     * Applies the chosen option according to which picker is open. Every branch except TARGET_MOD
     * closes the picker, so mod filters can be toggled several times in one session.
     */
    private void applyPickerOption(PickerOption option) {
        if (picker == Picker.IDLE_MODE) {
            // Numeric values are synced before the mode changes and the screen is rebuilt; enabled
            // is derived from the mode, so picking "OFF" also turns the vehicle AI off.
            syncNumericValues();
            mode = normalizeMode(option.key());
            enabled = !"OFF".equals(mode);
            closePicker();
            rebuildForConditionalFields();
        } else if (picker == Picker.COMBAT_MODE) {
            // A combat mode change only relabels the buttons; no rebuild is done here.
            combatMode = normalizeCombatMode(option.key());
            closePicker();
            refreshStateButtons();
        } else if (picker == Picker.FACTION) {
            selectedFactionId = option.key();
            closePicker();
        } else if (picker == Picker.TARGET_TYPE) {
            // A key that is not a TypeFilter constant falls back to ALL instead of failing.
            try {
                targetSelector.typeFilter(CombatTargetSelectorModel.TypeFilter.valueOf(option.key()));
            } catch (IllegalArgumentException exception) {
                targetSelector.typeFilter(CombatTargetSelectorModel.TypeFilter.ALL);
            }
            // The filtered entity list changes, so its scroll returns to the top before the screen
            // is rebuilt.
            targetEntityScroll = 0;
            closePicker();
            m_169413_();
            m_7856_();
        } else if (picker == Picker.TARGET_MOD) {
            // "__all__" and "__none__" are sentinel keys that select or clear every mod at once.
            if ("__all__".equals(option.key())) {
                targetSelector.showAllMods();
            } else if ("__none__".equals(option.key())) {
                targetSelector.showNoMods();
            } else {
                targetSelector.toggleMod(option.key());
            }
            // The entity list scroll resets for the same reason as the type filter.
            targetEntityScroll = 0;
            rebuildForConditionalFields();
        }
    }

    /**
     * Returns true whenever any picker is open, even if the cursor is outside it, so wheel events
     * never reach the screen behind the popup. Only a wheel over the popup moves the list, one row
     * per event.
     */
    private boolean scrollPicker(double mouseX, double mouseY, double scroll) {
        if (picker == Picker.NONE) {
            return false;
        }

        List<PickerOption> options = pickerOptions();
        PickerLayout layout = pickerLayout(options.size());
        int visibleRows = layout.rows();
        if (contains(layout.outer().x(), layout.outer().y(),
                layout.outer().width(), layout.outer().height(), mouseX, mouseY)) {
            int maxScroll = Math.max(0, options.size() - visibleRows);
            if (scroll != 0 && maxScroll > 0) {
                // Example: 15 options and 9 rows give maxScroll 6; a positive scroll lowers
                // pickerScroll by one, and the result is clamped to 0..6.
                pickerScroll = Math.max(0, Math.min(maxScroll, pickerScroll - (int) Math.signum(scroll)));
            }
        }
        return true;
    }

    private int pickerX() {
        return panelLeft() + 226;
    }

    private int pickerY() {
        return panelTop() + 72;
    }

    /**
     * Rows are clamped to 1..9, so an empty list still gets one row. Example: 4 options give
     * height 36 + 4 * 22 = 124 and a list 88 high starting 28 below the top; 20 options cap at 9
     * rows, height 234.
     */
    private PickerLayout pickerLayout(int optionCount) {
        int rows = Math.max(1, Math.min(9, Math.max(1, optionCount)));
        SuperbVehicleAiEditorLayout.Bounds outer = new SuperbVehicleAiEditorLayout.Bounds(pickerX(), pickerY(),
                400, pickerHeight(rows));
        SuperbVehicleAiEditorLayout.Bounds list = new SuperbVehicleAiEditorLayout.Bounds(outer.x() + 8,
                outer.y() + 28, 384, rows * 22);
        return new PickerLayout(outer, list, rows, false);
    }

    private static int pickerHeight(int rows) {
        return 36 + rows * 22;
    }

    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     */
    private static boolean contains(int x, int y, int width, int height, double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * False when either bounds is null; shared edges count as inside.
     */
    private static boolean inside(SuperbVehicleAiEditorLayout.Bounds inner,
                                  SuperbVehicleAiEditorLayout.Bounds outer) {
        return inner != null && outer != null && inner.x() >= outer.x() && inner.y() >= outer.y()
                && inner.right() <= outer.right() && inner.bottom() <= outer.bottom();
    }

    /**
     * NONE falls back to the screen title key, so a title is returned even with no picker open.
     */
    private String pickerTitleKey() {
        return switch (picker) {
            case IDLE_MODE -> "screen.tacznpcfire.vehicle_ai.pick_idle_mode";
            case COMBAT_MODE -> "screen.tacznpcfire.vehicle_ai.pick_combat_mode";
            case FACTION -> "screen.tacznpcfire.vehicle_ai.pick_faction";
            case TARGET_TYPE -> "screen.tacznpcfire.vehicle_ai.targets.pick_type";
            case TARGET_MOD -> "screen.tacznpcfire.vehicle_ai.targets.pick_mod";
            case NONE -> "screen.tacznpcfire.vehicle_ai.title";
        };
    }

    /**
     * Rewrites every button label from current state. The preference box is active only while the
     * selected rule exists and is enabled.
     */
    private void refreshStateButtons() {
        setButtonLabel(enabledButton, enabledLabel());
        setButtonLabel(modeButton, modeLabel());
        setButtonLabel(combatModeButton, combatModeLabel());
        setButtonLabel(weaponUseModeButton, weaponUseModeLabel());
        WeaponRuleDraft selectedRule = weaponRules.get(selectedWeaponKey);
        setButtonLabel(weaponEnabledButton, onOff(selectedRule != null && selectedRule.enabled));
        setBoxActive(weaponPreferenceBox, selectedRule != null && selectedRule.enabled);
        setButtonLabel(weaponCrewRequirementButton, weaponCrewRequirementLabel());
        setButtonLabel(weaponPauseMovementButton, onOff(selectedRule != null
                && selectedRule.pauseMovementBeforeFire));
        for (Map.Entry<SuperbVehicleAiModeProfile.Field, Button> entry : toggleButtons.entrySet()) {
            setButtonLabel(entry.getValue(), onOff(toggle(entry.getKey())));
        }
        for (Map.Entry<SuperbVehicleAiModeProfile.Page, Button> entry : aiPageButtons.entrySet()) {
            setButtonLabel(entry.getValue(), aiPageLabel(entry.getKey()));
        }
        refreshSelectionButtons();
    }

    private void refreshSelectionButtons() {
        setButtonLabel(factionButton, factionLabel());
    }

    /**
     * Matches by exact id or by case-insensitive name, so a faction saved by name still resolves;
     * the label reads "name  [#id]". A non-blank id with no match shows the missing-faction text.
     */
    private String factionLabel() {
        if (selectedFactionId == null || selectedFactionId.isBlank()) {
            return tr("screen.tacznpcfire.vehicle_ai.faction_none");
        }

        for (FactionOption option : editorContext.factionOptions()) {
            if (option.id().equals(selectedFactionId) || option.name().equalsIgnoreCase(selectedFactionId)) {
                return option.name() + "  [#" + option.id() + "]";
            }
        }
        return tr("screen.tacznpcfire.vehicle_ai.faction_missing");
    }

    /**
     * Example: three rules with two enabled pass 2 and 3 to the summary text.
     */
    private String weaponRulesSummary() {
        if (weaponRules.isEmpty()) {
            return tr("screen.tacznpcfire.vehicle_ai.weapon_rules_empty");
        }

        int enabledRules = 0;
        for (WeaponRuleDraft draft : weaponRules.values()) {
            if (draft.enabled) {
                enabledRules++;
            }
        }
        return tr("screen.tacznpcfire.vehicle_ai.weapon_preferences_summary",
                enabledRules,
                weaponRules.size());
    }

    /**
     * The button fields start null, so a call before they are built is skipped rather than
     * failing.
     */
    private static void setButtonLabel(Button button, String key) {
        if (button != null) {
            button.m_93666_(TaczNpcFireText.literal(key));
        }
    }

    private String enabledLabel() {
        return onOff(enabled);
    }

    private String modeLabel() {
        // The mode is lowercased into the translation key, e.g. "OFF" gives "...mode.off"; mode
        // must be non-null here.
        return tr("screen.tacznpcfire.vehicle_ai.mode." + mode.toLowerCase(Locale.ROOT));
    }

    private String combatModeLabel() {
        return tr("screen.tacznpcfire.vehicle_ai.combat_mode." + combatMode.toLowerCase(Locale.ROOT));
    }

    private static String onOff(boolean value) {
        return tr(value ? "screen.tacznpcfire.vehicle_ai.on" : "screen.tacznpcfire.vehicle_ai.off");
    }

    /**
     * Sends the current policy and movement, then records them as the saved baseline in the view
     * model and savedMovement, so later change checks compare against what was sent. The yaw box
     * is reformatted from the sent movement.
     */
    private void save() {
        if (aiLock.locked()) {
            return;
        }

        SuperbVehicleAiPolicySnapshot policy = currentPolicy();
        SuperbVehicleMovementSnapshot movement = currentMovement();
        TaczNpcFireNetwork.saveVehicleAiConfig(entityId, policy, movement);
        viewModel.acceptSaved(policy);
        savedMovement = movement;
        setBoxValue(vehicleYawBox, formatVehicleYaw(movement.vehicleYaw()));
        applyVehicleYaw = movement.applyVehicleYaw();
        closeConfirmOpen = false;
    }

    /**
     * Pending box values are synced before other popups close, so the clone taken afterwards
     * reflects typed text. The clone list is requested each time the flyout opens, and the reply
     * refreshes vehicleCloneNames.
     */
    private void openCloneSaveAs() {
        syncNumericValues();
        syncWeaponRuleValues();
        closePicker();
        targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
        cloneSaveAsOpen = true;
        cloneSaveOverwriteArmed = false;
        cloneSaveScroll = 0;
        TaczNpcFireNetwork.requestEntityCloneLibrary();
        m_169413_();
        m_7856_();
        focusCloneSaveNameBox();
    }

    /**
     * The typed name is kept in cloneSaveName so reopening the flyout restores it.
     */
    private void closeCloneSaveAs() {
        cloneSaveName = value(cloneSaveNameBox, cloneSaveName);
        cloneSaveAsOpen = false;
        cloneSaveOverwriteArmed = false;
        m_169413_();
        m_7856_();
    }

    boolean isCloneSaveAsOpen() {
        return cloneSaveAsOpen;
    }

    /**
     * Keeps only vehicle clones; example: root "a/entity_clones" becomes
     * "a/entity_clones/vehicle", while a null or blank root keeps the previous path. The scroll is
     * clamped to the new list size.
     */
    void receiveEntityCloneLibrary(List<EntityCloneSummary> entries, String root) {
        vehicleCloneNames.clear();
        vehicleCloneNames.addAll(TaczNpcFireSaveAsFlyout.cloneNames(entries, EntityCloneKind.VEHICLE));
        cloneLibraryRoot = root == null || root.isBlank() ? cloneLibraryRoot : root + "/vehicle";
        cloneSaveScroll = TaczNpcFireSaveAsFlyout.clampScroll(cloneSaveScroll, vehicleCloneNames.size());
        if (cloneSaveAsOpen) {
            m_169413_();
            m_7856_();
            focusCloneSaveNameBox();
        }
    }

    private void focusCloneSaveNameBox() {
        if (cloneSaveNameBox == null) {
            return;
        }
        setBoxFocused(cloneSaveNameBox, true);
        TaczNpcFireScreenInput.focus(this, cloneSaveNameBox);
    }

    /**
     * The typed name is cleaned first, so the overwrite check and the saved name use the same
     * form. The config is saved before the clone request, so the clone is taken after the current
     * settings are sent.
     */
    private void saveEntityCloneAs() {
        String name = value(cloneSaveNameBox, cloneSaveName);
        if (name.isBlank()) {
            return;
        }
        String safeName = EntityCloneStorage.cleanName(name);
        if (vehicleCloneNames.contains(safeName) && !cloneSaveOverwriteArmed) {
            cloneSaveOverwriteArmed = true;
            cloneStatus = tr("screen.tacznpcfire.entity_clone.overwrite_confirm");
            cloneStatusColor = 0xFFFFC76E;
            return;
        }
        cloneSaveName = safeName;
        setBoxValue(cloneSaveNameBox, safeName);
        save();
        TaczNpcFireNetwork.saveEntityClone(entityId, safeName);
    }

    /**
     * Requesting the mode already open closes it instead, so the same button toggles the flyout; a
     * null mode counts as NONE. The profile list is requested only when a flyout is actually
     * opening.
     */
    private void openVehicleProfileFlyout(VehicleProfileFlyoutMode flyoutMode) {
        VehicleProfileFlyoutMode mode = flyoutMode == null ? VehicleProfileFlyoutMode.NONE : flyoutMode;
        syncNumericValues();
        syncWeaponRuleValues();
        closePicker();
        targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        cloneSaveAsOpen = false;
        vehicleProfileFlyoutMode = vehicleProfileFlyoutMode == mode ? VehicleProfileFlyoutMode.NONE : mode;
        vehicleProfileOverwriteArmed = false;
        vehicleProfileScrollbarDragging = false;
        vehicleProfileScrollbarGrabOffset = 0;
        vehicleProfileScroll = 0;
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
            TaczNpcFireNetwork.requestVehicleAiProfiles();
        }
        m_169413_();
        m_7856_();
        focusVehicleProfileBox();
    }

    /**
     * The shared box holds the profile name in SAVE_AS and the search text in LOAD, so its value
     * is stored back into the matching field.
     */
    private void closeVehicleProfileFlyout() {
        if (vehicleProfileBox != null) {
            if (vehicleProfileFlyoutMode == VehicleProfileFlyoutMode.SAVE_AS) {
                vehicleProfileName = value(vehicleProfileBox, vehicleProfileName);
            } else {
                vehicleProfileSearch = value(vehicleProfileBox, vehicleProfileSearch);
            }
        }
        vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
        vehicleProfileOverwriteArmed = false;
        vehicleProfileScrollbarDragging = false;
        vehicleProfileScrollbarGrabOffset = 0;
        m_169413_();
        m_7856_();
    }

    private void focusVehicleProfileBox() {
        if (vehicleProfileBox == null) {
            return;
        }
        setBoxFocused(vehicleProfileBox, true);
        TaczNpcFireScreenInput.focus(this, vehicleProfileBox);
    }

    private List<String> filteredVehicleProfileNames() {
        return TaczNpcFireLoadFlyout.filter(vehicleProfileNames, vehicleProfileSearch);
    }

    /**
     * Same two-step overwrite check as clone saving, using the cleaned name; the policy and
     * movement are sent as JSON under that name.
     */
    private void saveVehicleProfileAs() {
        String name = value(vehicleProfileBox, vehicleProfileName);
        if (name.isBlank()) {
            return;
        }
        String safeName = SuperbVehicleAiProfileStorage.cleanProfileName(name);
        if (vehicleProfileNames.contains(safeName) && !vehicleProfileOverwriteArmed) {
            vehicleProfileOverwriteArmed = true;
            vehicleProfileStatus = tr("screen.tacznpcfire.save_as.overwrite_confirm");
            vehicleProfileStatusColor = 0xFFFFC76E;
            return;
        }
        vehicleProfileName = safeName;
        setBoxValue(vehicleProfileBox, safeName);
        TaczNpcFireNetwork.saveVehicleAiProfile(safeName, SuperbVehicleAiProfileCodec.toJson(
                new SuperbVehicleAiProfileSnapshot(currentPolicy(), currentMovement())));
    }

    /**
     * Only names in the cached list are requested; the data arrives later through
     * receiveVehicleAiProfileData.
     */
    private void loadSelectedVehicleProfile() {
        if (!vehicleProfileNames.contains(vehicleProfileName)) {
            return;
        }
        TaczNpcFireNetwork.requestVehicleAiProfile(vehicleProfileName);
    }

    /**
     * Names are cleaned, duplicates that clean to the same name are dropped, and the rest sorted
     * case-insensitively; a null list leaves it empty. A blank or null root keeps the previous
     * one.
     */
    void receiveVehicleAiProfiles(List<String> names, String root) {
        vehicleProfileNames.clear();
        if (names != null) {
            for (String name : names) {
                String safe = SuperbVehicleAiProfileStorage.cleanProfileName(name);
                if (!vehicleProfileNames.contains(safe)) {
                    vehicleProfileNames.add(safe);
                }
            }
        }
        vehicleProfileNames.sort(String.CASE_INSENSITIVE_ORDER);
        if (root != null && !root.isBlank()) {
            vehicleProfileRoot = root;
        }
        vehicleProfileScroll = 0;
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
            m_169413_();
            m_7856_();
            focusVehicleProfileBox();
        }
    }

    /**
     * Every outcome closes the flyout and reports through the status line. A RuntimeException
     * thrown while decoding or applying the JSON is reported as an invalid profile rather than
     * escaping.
     */
    void receiveVehicleAiProfileData(String name, boolean loaded, String message, String json) {
        vehicleProfileName = SuperbVehicleAiProfileStorage.cleanProfileName(name);
        if (!loaded) {
            vehicleProfileStatus = tr("screen.tacznpcfire.vehicle_ai.profile.load_failed", message);
            vehicleProfileStatusColor = 0xFFFFC76E;
            vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
            m_169413_();
            m_7856_();
            return;
        }
        try {
            applyVehicleProfile(SuperbVehicleAiProfileCodec.fromJson(json));
            vehicleProfileStatus = tr("screen.tacznpcfire.vehicle_ai.profile.loaded", message);
            vehicleProfileStatusColor = 0xFF7DFF8E;
            vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
            m_169413_();
            m_7856_();
        } catch (RuntimeException exception) {
            vehicleProfileStatus = tr("screen.tacznpcfire.vehicle_ai.profile.invalid", message);
            vehicleProfileStatusColor = 0xFFFFC76E;
            vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
            m_169413_();
            m_7856_();
        }
    }

    /**
     * root is passed as null so the known profile root is kept. On failure the flyout stays open
     * so the name can be retried, and the overwrite flag is cleared either way.
     */
    void receiveVehicleAiProfileSaveResult(String name, boolean success, String message, List<String> names) {
        vehicleProfileName = SuperbVehicleAiProfileStorage.cleanProfileName(name);
        vehicleProfileStatus = tr(success
                ? "screen.tacznpcfire.vehicle_ai.profile.saved"
                : "screen.tacznpcfire.vehicle_ai.profile.save_failed", message);
        vehicleProfileStatusColor = success ? 0xFF7DFF8E : 0xFFFFC76E;
        vehicleProfileOverwriteArmed = false;
        receiveVehicleAiProfiles(names, null);
        if (success) {
            vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
            m_169413_();
            m_7856_();
        }
    }

    /**
     * Rebuilds all editor state from a snapshot, using the defaults snapshot when source is null.
     * Because the content is replaced, every scroll position is reset and the route input point goes
     * back to the vehicle's position.
     */
    private void applyVehicleProfile(SuperbVehicleAiProfileSnapshot source) {
        SuperbVehicleAiProfileSnapshot snapshot =
                source == null ? SuperbVehicleAiProfileSnapshot.defaults() : source;
        SuperbVehicleAiPolicySnapshot vehicleAi = snapshot.policy();
        SuperbVehicleMovementSnapshot movement = snapshot.movement();
        enabled = vehicleAi.enabled();
        mode = normalizeMode(vehicleAi.mode());
        // A disabled policy always shows as OFF; for example, disabled with stored mode "PATROL" first
        // normalizes to ROUTE_PATROL and then becomes OFF.
        if (!enabled) {
            mode = "OFF";
        }
        selectedFactionId = vehicleAi.factionId();
        doctrineId = vehicleAi.doctrineId();
        debug = vehicleAi.debug();
        weaponUseMode = SuperbVehicleWeaponUseMode.parse(vehicleAi.weaponUseMode());
        weaponsPerAttack = vehicleAi.weaponsPerAttack();
        initializeFieldValues(vehicleAi);
        CombatTargetPolicy targetPolicy = vehicleAi.targetPolicy();
        targetSelector.replaceSelected(targetPolicy.entityIds());
        targetTagRulesEnabled = targetPolicy.tagRulesEnabled();
        targetTagsAttackSameFaction = targetPolicy.tagsAttackSameFaction();
        targetIncludeTags = targetPolicy.includeTags();
        targetExcludeTags = targetPolicy.excludeTags();
        SuperbVehicleTargetPriorityPolicy priorityPolicy = vehicleAi.targetPriorityPolicy();
        targetPriorityMode = priorityPolicy.mode();
        personnelPriority = priorityPolicy.personnelPriority();
        groundVehiclePriority = priorityPolicy.groundVehiclePriority();
        airVehiclePriority = priorityPolicy.airVehiclePriority();
        retaliationPriorityBonus = priorityPolicy.retaliationBonus();
        currentTargetPriorityBonus = priorityPolicy.currentTargetBonus();
        targetSwitchThreshold = priorityPolicy.switchThreshold();
        replaceWeaponRules(vehicleAi);
        replaceWeaponAmmoPolicies(vehicleAi);
        combatMode = normalizeCombatMode(movement.combatMode());
        homeDimension = movement.homeDimension();
        homeDefined = movement.homeDefined();
        homeX = movement.homeX();
        homeY = movement.homeY();
        homeZ = movement.homeZ();
        vehicleYaw = movement.vehicleYaw();
        applyVehicleYaw = movement.applyVehicleYaw();
        useCurrentVehicleAsHome = movement.useCurrentVehicleAsHome();
        // Snapshot route points are copied into editor points with only their x, y and z kept.
        routeEditor.replacePoints(movement.routePoints().stream()
                .map(item -> new PatrolRouteEditorModel.Point(item.x(), item.y(), item.z()))
                .toList());
        routeEditor.setInputPoint(new PatrolRouteEditorModel.Point(vehicleX, vehicleY, vehicleZ));
        targetEntityScroll = 0;
        overviewScroll = 0;
        aiScroll = 0;
        weaponRuleScroll = 0;
    }

    /**
     * Shows the clone result message, adding value as an argument only when it is non-blank. On
     * success the saved name, taken from the name box or cloneSaveName and cleaned by
     * EntityCloneStorage.cleanName, is added once to the list, which is kept sorted
     * case-insensitively. The overwrite prompt is then disarmed.
     */
    void receiveEntityCloneResult(boolean success, String key, String value) {
        cloneStatus = value == null || value.isBlank()
                ? tr(key)
                : tr(key, value);
        cloneStatusColor = success ? -8519794 : -14482;
        if (success) {
            String name = EntityCloneStorage.cleanName(value(cloneSaveNameBox, cloneSaveName));
            if (!vehicleCloneNames.contains(name)) {
                vehicleCloneNames.add(name);
                vehicleCloneNames.sort(String.CASE_INSENSITIVE_ORDER);
            }
            cloneSaveOverwriteArmed = false;
        }
    }

    /**
     * A null box yields the fallback, or "" when that is null too; otherwise the box is read through
     * invokeBox and a null result becomes "".
     */
    private static String value(EditBox box, String fallback) {
        if (box == null) return fallback == null ? "" : fallback;
        Object value = invokeBox(box, "m_94155_", "getValue", new Class<?>[0]);
        return value == null ? "" : value.toString();
    }

    /**
     * Parses the trimmed box text; text such as "abc" returns fallback, and a null box parses
     * Double.toString(fallback) back to the same value.
     */
    private static double decimal(EditBox box, double fallback) {
        try {
            return Double.parseDouble(value(box, Double.toString(fallback)).trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Drops the fractional part only for whole values: 5.0 gives "5", while 2.5 stays "2.5".
     */
    private static String number(double value) {
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }

    private double numeric(SuperbVehicleAiModeProfile.Field field) {
        return numericValues.getOrDefault(field, 0.0);
    }

    /**
     * Math.round rounds halves upward, so a stored 2.5 gives 3 and -2.5 gives -2.
     */
    private int integer(SuperbVehicleAiModeProfile.Field field) {
        return (int) Math.round(numeric(field));
    }

    private boolean toggle(SuperbVehicleAiModeProfile.Field field) {
        return toggleValues.getOrDefault(field, false);
    }

    /**
     * OFF shows no sections. Otherwise pages are walked in enum order, and pages with no fields for
     * the mode and current toggles are skipped. The movement page gets extra height from
     * movementFieldOffset(mode). Example: heights 100 and 80 give offsets 0 and 106.
     */
    private List<AiSection> visibleAiSections() {
        if ("OFF".equals(mode)) return List.of();
        List<AiSection> sections = new ArrayList<>();
        int offset = 0;
        for (SuperbVehicleAiModeProfile.Page page : SuperbVehicleAiModeProfile.Page.values()) {
            // Field lists depend on current toggle values, which is why some toggles need a full
            // rebuild.
            List<SuperbVehicleAiModeProfile.Field> fields = SuperbVehicleAiModeProfile.fields(mode, page, this::toggle);
            if (fields.isEmpty()) continue;
            int height = SuperbVehicleAiEditorLayout.aiSectionHeight(fields.size());
            if (page == SuperbVehicleAiModeProfile.Page.MOVEMENT) {
                height += movementFieldOffset(mode);
            }
            sections.add(new AiSection(page, fields, offset, height));
            offset += height + 6;
        }
        return List.copyOf(sections);
    }

    /**
     * Typed numbers are synced first so they are not lost. The listed toggles show or hide dependent
     * fields and so rebuild the widgets; any other toggle only refreshes button states.
     */
    private void toggleAiField(SuperbVehicleAiModeProfile.Field field) {
        syncNumericValues();
        toggleValues.put(field, !toggle(field));
        if (field == SuperbVehicleAiModeProfile.Field.CLOSE_DETECTION
                || field == SuperbVehicleAiModeProfile.Field.FACTION_DEFENSE
                || field == SuperbVehicleAiModeProfile.Field.SOUND_DETECTION
                || field == SuperbVehicleAiModeProfile.Field.BURST_FIRE
                || field == SuperbVehicleAiModeProfile.Field.WEAPON_MINIMUM_RANGE_REPOSITION) {
            rebuildForConditionalFields();
        } else refreshStateButtons();
    }

    /**
     * Null, already-selected or unknown keys are ignored; the current weapon's edits are saved
     * before the selection moves.
     */
    private void selectWeapon(String key) {
        if (key == null || key.equals(selectedWeaponKey) || !weaponRules.containsKey(key)) return;
        syncWeaponRuleValues();
        selectedWeaponKey = key;
        syncNumericValues();
        m_169413_();
        m_7856_();
    }

    /**
     * Keeps the selection when it names a known rule; otherwise it falls back to the first weapon
     * option's key, or "" when there are no options.
     */
    private void ensureSelectedWeapon() {
        if (weaponRules.containsKey(selectedWeaponKey)) return;
        selectedWeaponKey = editorContext.weaponOptions().isEmpty()
                ? ""
                : editorContext.weaponOptions().get(0).key();
    }

    private SuperbVehicleWeaponOption selectedWeaponOption() {
        ensureSelectedWeapon();
        for (SuperbVehicleWeaponOption option : editorContext.weaponOptions()) {
            if (option.key().equals(selectedWeaponKey)) return option;
        }
        return null;
    }

    /**
     * The limit is the last section's offset, so scrolling can bring the final section to the top of
     * the viewport.
     */
    private int aiMaxScroll(
            SuperbVehicleAiEditorLayout.Bounds viewport, List<AiSection> sections) {
        if (viewport == null || sections == null || sections.isEmpty()) return 0;
        return Math.max(0, sections.get(sections.size() - 1).offset());
    }

    private SuperbVehicleAiModeProfile.Page activeAiQuickViewPage() {
        List<AiSection> sections = visibleAiSections();
        if (sections.isEmpty()) return SuperbVehicleAiModeProfile.Page.AWARENESS;
        int reference = aiScroll + 16;
        SuperbVehicleAiModeProfile.Page active = sections.get(0).page();
        for (AiSection section : sections) {
            if (section.offset() <= reference) active = section.page();
        }
        return active;
    }

    /**
     * Uses the same viewport geometry as the AI page, 820 by 420 placed 16 pixels right and 80
     * pixels down from the panel corner. The target scroll is clamped between 0 and the maximum.
     * Unknown pages leave the scroll unchanged, but a rebuild still follows.
     */
    private void jumpToAiSection(SuperbVehicleAiModeProfile.Page page) {
        if (page == null || "OFF".equals(mode)) return;
        syncNumericValues();
        int aiTop = panelTop() + 56 + 24;
        SuperbVehicleAiEditorLayout.Bounds viewport =
                SuperbVehicleAiEditorLayout.aiScrollViewport(panelLeft() + 16, aiTop, 820, 420);
        List<AiSection> sections = visibleAiSections();
        int max = aiMaxScroll(viewport, sections);
        for (AiSection section : sections) {
            if (section.page() == page) {
                aiScroll = Math.max(0, Math.min(section.offset(), max));
                break;
            }
        }
        rebuildForConditionalFields();
    }

    /**
     * Pending numeric and weapon-rule edits are copied out of the current boxes before m_169413_ and
     * m_7856_ run, so typed values carry over into the rebuilt widgets.
     */
    private void rebuildForConditionalFields() {
        syncNumericValues();
        syncWeaponRuleValues();
        m_169413_();
        m_7856_();
    }

    private String aiPageLabel(SuperbVehicleAiModeProfile.Page page) {
        return tr("screen.tacznpcfire.vehicle_ai.page." + page.suffix);
    }

    private String weaponHeader(SuperbVehicleWeaponOption option) {
        if (option == null) return "";
        return tr(
                "screen.tacznpcfire.vehicle_ai.weapon_header",
                weaponRoleLabel(option),
                weaponDisplayName(option));
    }

    /**
     * The key suffix is the filter's enum name lowercased with the ROOT locale, so the result does
     * not vary with the user's locale.
     */
    private String targetTypeLabel() {
        return tr("screen.tacznpcfire.vehicle_ai.targets.type."
                + targetSelector.typeFilter().name().toLowerCase(java.util.Locale.ROOT));
    }

    private String targetViewLabel() {
        return tr("screen.tacznpcfire.vehicle_ai.targets.view."
                + targetSelector.viewMode().name().toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Three states are shown: no mods at all, an empty selection meaning every mod, or the count of
     * selected mods.
     */
    private String targetModLabel() {
        if (targetSelector.noMods())
            return tr("screen.tacznpcfire.vehicle_ai.targets.mods_none");
        int count = targetSelector.selectedMods().size();
        return count == 0
                ? tr("screen.tacznpcfire.vehicle_ai.targets.mods_all")
                : tr("screen.tacznpcfire.vehicle_ai.targets.mods_count", count);
    }

    private String targetTagButtonLabel(boolean include) {
        int count = (include ? targetIncludeTags : targetExcludeTags).size();
        return tr("screen.tacznpcfire.vehicle_ai.targets.tags_count", count);
    }

    /**
     * Opens only while tag rules are enabled. It closes the picker and the clone and profile flyouts
     * so that one overlay is open at a time, rebuilds, and then focuses the new entry box.
     */
    private void openTargetTagFlyout(TargetTagFlyoutMode mode) {
        if (!targetTagRulesEnabled || mode == null || mode == TargetTagFlyoutMode.NONE) return;
        closePicker();
        cloneSaveAsOpen = false;
        vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
        targetTagFlyoutMode = mode;
        targetTagScroll = 0;
        m_169413_();
        m_7856_();
        setBoxFocused(targetTagEntryBox, true);
    }

    private void closeTargetTagFlyout() {
        targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        targetTagScroll = 0;
        m_169413_();
        m_7856_();
    }

    /**
     * Geometry comes from the shared flyout metrics; the tag list is inset 10 pixels on each side
     * and starts 64 pixels below the flyout's top.
     */
    private void layoutTargetTagFlyout() {
        TaczNpcFireFlyoutMetrics.Panel panel = TaczNpcFireFlyoutMetrics.panel(editorWidth(), editorHeight());
        targetTagFlyoutWidth = panel.width();
        targetTagFlyoutHeight = panel.height();
        targetTagFlyoutX = panel.x();
        targetTagFlyoutY = panel.y();
        targetTagListX = targetTagFlyoutX + 10;
        targetTagListY = targetTagFlyoutY + 64;
        targetTagListWidth = targetTagFlyoutWidth - 20;
    }

    /**
     * Both INCLUDE and NONE resolve to the include list.
     */
    private List<String> activeTargetTags() {
        return targetTagFlyoutMode == TargetTagFlyoutMode.EXCLUDE
                ? targetExcludeTags
                : targetIncludeTags;
    }

    /**
     * Input is passed through CombatTargetPolicy.cleanTags before it is stored in the list for the
     * current mode.
     */
    private void setActiveTargetTags(List<String> values) {
        List<String> cleaned = CombatTargetPolicy.cleanTags(values);
        if (targetTagFlyoutMode == TargetTagFlyoutMode.EXCLUDE) {
            targetExcludeTags = cleaned;
        } else {
            targetIncludeTags = cleaned;
        }
        refreshSelectionButtons();
    }

    /**
     * Splits the entry on any run of commas and whitespace, so "a, b  c" adds a, b and c. The box is
     * then cleared and the list scrolls to show its last 12 rows; for example, 15 tags give a scroll
     * of 3.
     */
    private void addTargetTagsFromBox() {
        List<String> values = new ArrayList<>(activeTargetTags());
        String raw = value(targetTagEntryBox, "");
        if (raw != null) {
            for (String part : raw.split("[,\\s]+")) {
                if (!part.isBlank()) values.add(part);
            }
        }
        setActiveTargetTags(values);
        setBoxValue(targetTagEntryBox, "");
        targetTagScroll = Math.max(0, activeTargetTags().size() - 12);
    }

    private String weaponRoleLabel(SuperbVehicleWeaponOption option) {
        final String key =
                switch (option.role()) {
                    case PRIMARY -> "primary";
                    case SECONDARY -> "secondary";
                    case PASSENGER -> "passenger";
                };
        return tr(
                "screen.tacznpcfire.vehicle_ai.weapon_role." + key);
    }

    /**
     * A translation is used only when it is non-blank and differs from the key itself. Otherwise the
     * snapshot label is used, and when that is null or blank, the raw weapon key.
     */
    private String weaponDisplayName(SuperbVehicleWeaponOption option) {
        String translationKey = option.translationKey();
        if (translationKey != null && !translationKey.isBlank()) {
            String translated = tr(translationKey, "").trim();
            if (!translated.isBlank() && !translated.equals(translationKey)) return translated;
        }
        String snapshotLabel = option.label();
        return snapshotLabel == null || snapshotLabel.isBlank() ? option.key() : snapshotLabel;
    }

    /**
     * Built from the current edited policy rather than the loaded snapshot, so the overview reflects
     * unsaved changes.
     */
    private List<SuperbVehicleAiOverviewModel.Section> overviewSections() {
        SuperbVehicleAiPolicySnapshot policy = currentPolicy();
        return SuperbVehicleAiOverviewModel.build(
                policy,
                modeLabel(),
                factionLabel(),
                weaponRulesSummary(),
                runtimeStatus.patrolPointCount(),
                vehicleYaw,
                SuperbVehicleAiConfigScreen::tr);
    }

    /**
     * Trims and uppercases the value, then maps alias names onto current modes; for example, "
     * patrol " becomes ROUTE_PATROL, and both MOVE_TO and RETURN_HOME become RETURN_ONLY. Null or
     * unknown values give "OFF".
     */
    private static String normalizeMode(String value) {
        String mode =
                value == null ? "OFF" : value.trim().toUpperCase(java.util.Locale.ROOT);
        mode = switch (mode) {
            case "WANDER" -> "AREA_PATROL";
            case "GUARD" -> "STATIONARY";
            case "ENGAGE" -> "RETURN_ONLY";
            case "MOVE_TO", "RETURN_HOME" -> "RETURN_ONLY";
            case "PATROL" -> "ROUTE_PATROL";
            default -> mode;
        };
        for (String candidate : MODES) if (candidate.equals(mode)) return mode;
        return "OFF";
    }

    private static String normalizeCombatMode(String value) {
        String mode =
                value == null ? "ADVANCE" : value.trim().toUpperCase(java.util.Locale.ROOT);
        for (String candidate : COMBAT_MODES) if (candidate.equals(mode)) return mode;
        return "ADVANCE";
    }

    /**
     * Copies the fixed vehicle position and also sets useCurrentVehicleAsHome.
     */
    private void useVehiclePositionAsHome() {
        homeDefined = true;
        homeX = vehicleX;
        homeY = vehicleY;
        homeZ = vehicleZ;
        useCurrentVehicleAsHome = true;
    }

    /**
     * Fails with an error status when the route is full or the input is rejected. On success it
     * scrolls to the end, using 7 visible rows when no layout exists yet, reports the new point
     * count and syncs the boxes.
     */
    private void addRoutePoint() {
        routeEditorStatus = "";
        if (routeEditor.isFull()) {
            routeEditorStatus = tr("screen.tacznpcfire.route_points.limit");
            routeEditorStatusColor = -14482;
            return;
        }
        if (!routeEditor.addInput()) {
            routeEditorStatus = tr("screen.tacznpcfire.route_points.invalid");
            routeEditorStatusColor = -14482;
            return;
        }
        routeEditor.scrollToEnd(routeEditorLayout == null ? 7 : routeEditorLayout.visibleRows());
        routeEditorStatus = tr("screen.tacznpcfire.route_points.added", routeEditor.size());
        routeEditorStatusColor = -5767312;
        syncRouteInputBoxes();
    }

    /**
     * The status shows the edited index one-based, so editIndex 0 reads as point 1.
     */
    private void updateRoutePoint() {
        if (!routeEditor.updateInput()) {
            routeEditorStatus = tr("screen.tacznpcfire.route_points.invalid");
            routeEditorStatusColor = -14482;
            return;
        }
        routeEditorStatus = tr(
                "screen.tacznpcfire.route_points.updated", routeEditor.editIndex() + 1);
        routeEditorStatusColor = -5767312;
        syncRouteInputBoxes();
    }

    /**
     * The count is taken before deleteChecked runs so the message can report it. A false result
     * leaves the status and scroll unchanged.
     */
    private void deleteCheckedRoutePoints() {
        int count = routeEditor.checkedCount();
        if (!routeEditor.deleteChecked()) return;
        routeEditor.clampScroll(routeEditorLayout == null ? 7 : routeEditorLayout.visibleRows());
        routeEditorStatus = tr("screen.tacznpcfire.route_points.deleted", count);
        routeEditorStatusColor = -3547393;
        syncRouteInputBoxes();
    }

    private void syncRouteInputBoxes() {
        setBoxValue(routeXBox, routeEditor.inputX());
        setBoxValue(routeYBox, routeEditor.inputY());
        setBoxValue(routeZBox, routeEditor.inputZ());
    }

    private int panelLeft() {
        return SuperbVehicleAiEditorLayout.panelLeft(editorWidth());
    }

    private int panelTop() {
        return SuperbVehicleAiEditorLayout.panelTop(editorHeight());
    }

    /**
     * Scale is computed from f_96543_ and f_96544_ against the 960 by 540 reference; editorWidth,
     * editorHeight and the mouse conversion all depend on it.
     */
    private double renderScale() {
        return TaczNpcFireGuiScale.renderScale(
                this.f_96543_,
                this.f_96544_,
                960,
                540);
    }

    /**
     * Screen coordinates are divided by the scale to land in editor layout space.
     */
    private double toEditorMouse(double real) {
        return real / renderScale();
    }

    private int editorWidth() {
        return TaczNpcFireGuiScale.editorWidth(
                this.f_96543_,
                renderScale(),
                960);
    }

    private int editorHeight() {
        return TaczNpcFireGuiScale.editorHeight(
                this.f_96544_,
                renderScale(),
                540);
    }

    /**
     * Escape works through one layer per press, in this order: lock, crew-source flyout, save-as,
     * profile flyout, picker, tag flyout, close confirmation. Only when none of these is open does
     * it request a close.
     */
    @Override
    public void m_7379_() {
        if (aiLock.locked()) {
            closeToParent();
        } else if (crewSourceFlyoutOpen) {
            closeCrewSourceFlyout();
        } else if (cloneSaveAsOpen) {
            closeCloneSaveAs();
        } else if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
            closeVehicleProfileFlyout();
        } else if (picker != Picker.NONE) {
            closePicker();
        } else if (targetTagFlyoutMode != TargetTagFlyoutMode.NONE) {
            closeTargetTagFlyout();
        } else if (closeConfirmOpen) {
            closeConfirmOpen = false;
        } else requestClose();
    }

    /**
     * Delegates directly to super.m_6702_.
     */
    public List<? extends GuiEventListener> children() {
        return super.m_6702_();
    }

    /**
     * Both coordinates are converted into editor space before handleMouseClicked sees them; the
     * button is passed unchanged.
     */
    public boolean mouseClicked(double x, double y, int button) {
        return handleMouseClicked(toEditorMouse(x), toEditorMouse(y), button);
    }

    /**
     * Entry point for clicks; converts both coordinates with toEditorMouse so that all hit-tests
     * below work in editor space.
     */
    public boolean m_6375_(double mouseX, double mouseY, int button) { return handleMouseClicked(toEditorMouse(mouseX), toEditorMouse(mouseY), button); }

    /**
     * Order matters: modal overlays are checked before category content, and each one returns, so
     * a click never reaches controls hidden behind an open flyout, picker or confirmation.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (aiLock.locked()) return true;
        if (helpController.handleTourClick(mouseX, mouseY, button)) return true;
        if (cloneSaveAsOpen) return handleCloneSaveAsClick(mouseX, mouseY, button);
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) return handleVehicleProfileFlyoutClick(mouseX, mouseY, button);
        if (crewSourceFlyoutOpen) return handleCrewSourceFlyoutClick(mouseX, mouseY, button);
        // Non-left buttons are swallowed while the close confirmation is shown; only a left click
        // is tested against its buttons.
        if (closeConfirmOpen) return button != 0 || handleCloseConfirmClick(mouseX, mouseY);
        if (targetTagFlyoutMode != TargetTagFlyoutMode.NONE) {
            // The entry box is a normal child widget, so clicks on its strip go to the generic
            // widget handler to focus it instead of to the flyout's own hit-tests.
            if (targetTagEntryBox != null && contains(targetTagFlyoutX + 10, targetTagFlyoutY + 38, targetTagFlyoutWidth - 20, 18, mouseX, mouseY))
                return TaczNpcFireScreenInput.mouseClicked(this, m_6702_(), mouseX, mouseY, button);
            return handleTargetTagFlyoutClick(mouseX, mouseY, button);
        }
        if (picker != Picker.NONE) return handlePickerClick(mouseX, mouseY, button);
        // The AI scrollbar gets any button first; the list, route and seat handlers only react to
        // left clicks and return false when not hit, letting the click fall through to the
        // widgets.
        if (handleAiScrollbarClick(mouseX, mouseY, button)) return true;
        if (button == 0 && handleWeaponListClick(mouseX, mouseY)) return true;
        if (button == 0 && handleTargetEntityListClick(mouseX, mouseY)) return true;
        if (button == 0 && handleRouteEditorClick(mouseX, mouseY)) return true;
        if (button == 0 && handleCrewSeatClick(mouseX, mouseY)) return true;
        return TaczNpcFireScreenInput.mouseClicked(this, m_6702_(), mouseX, mouseY, button);
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (aiLock.locked()) return true;
        // A release that ends an AI scrollbar drag is consumed.
        boolean aiScrollbarDragWasActive = button == 0 && aiScrollbarDragging;
        // Drag state is cleared on every left release, even while an overlay is open, so no drag
        // survives into the next interaction.
        if (button == 0) {
            aiScrollbarDragging = false;
            aiScrollbarGrabOffset = 0;
            vehicleProfileScrollbarDragging = false;
            vehicleProfileScrollbarGrabOffset = 0;
        }
        if (closeConfirmOpen || picker != Picker.NONE || cloneSaveAsOpen || vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE || targetTagFlyoutMode != TargetTagFlyoutMode.NONE || crewSourceFlyoutOpen) return true;
        // Coordinates are converted here only, since the steps above use none of them.
        return aiScrollbarDragWasActive || TaczNpcFireScreenInput.mouseReleased(this, m_6702_(), toEditorMouse(mouseX), toEditorMouse(mouseY), button);
    }

    public boolean m_6348_(double mouseX, double mouseY, int button) { return mouseReleased(mouseX, mouseY, button); }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (aiLock.locked()) return true;
        // Drag coordinates and deltas are divided by the render scale to match the editor space
        // used elsewhere.
        double scale = renderScale();
        // With the profile flyout open, only its scrollbar can be dragged; the event is consumed
        // either way.
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
            handleVehicleProfileScrollbarDrag(mouseY / scale, button);
            return true;
        }
        if (closeConfirmOpen || picker != Picker.NONE || cloneSaveAsOpen || targetTagFlyoutMode != TargetTagFlyoutMode.NONE || crewSourceFlyoutOpen) return true;
        if (handleAiScrollbarDrag(mouseY / scale, button)) return true;
        return TaczNpcFireScreenInput.mouseDragged(this, mouseX / scale, mouseY / scale, button, deltaX / scale, deltaY / scale);
    }

    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    private boolean handleTargetEntityListClick(double mouseX, double mouseY) {
        if (activeCategory != Category.TARGETS
                || !contains(targetEntityListX, targetEntityListY, targetEntityListWidth, 132, mouseX, mouseY)) return false;
        // Rows are 22 pixels tall, so the 132-pixel list shows six rows; for example a click 50
        // pixels below the top is row 2, and with scroll 3 it toggles the sixth filtered option
        // (index 5).
        int row = ((int) mouseY - targetEntityListY) / 22;
        int index = targetEntityScroll + row;
        List<TargetEntityOption> options = targetSelector.filtered();
        // A click on an empty row past the end is still consumed, so it does nothing rather than
        // falling through.
        if (index >= 0 && index < options.size()) {
            targetSelector.toggle(options.get(index).id());
            refreshSelectionButtons();
        }
        return true;
    }

    private boolean handleCrewSeatClick(double mouseX, double mouseY) {
        if (activeCategory != Category.CREW) return false;
        SuperbVehicleCrewUiLayout.Layout layout = crewLayout();
        if (!layout.map().contains(mouseX, mouseY)) return false;
        // Seat points are resolved fresh on each click, so markers match the current snapshot and
        // zoom.
        List points = SuperbVehiclePreviewRenderer.resolveSeatPoints(entityId, crewSnapshot);
        for (Object entry : SuperbVehicleCrewUiLayout.markers(SuperbVehicleCrewUiLayout.projection(layout.map(),
                crewSnapshot, points, crewMapZoom), crewSnapshot, points)) {
            SuperbVehicleCrewUiLayout.Marker marker = (SuperbVehicleCrewUiLayout.Marker) entry;
            if (!marker.contains(mouseX, mouseY)) continue;
            // After a seat is chosen, m_169413_ and m_7856_ are called in the same order used
            // after an assignment.
            selectedCrewSeat = marker.seatIndex(); m_169413_(); m_7856_(); return true;
        }
        // A click inside the map that misses every marker is consumed and leaves the selection
        // unchanged.
        return true;
    }

    private boolean handleCrewSourceFlyoutClick(double mouseX, double mouseY, int button) {
        if (button != 0) return true;
        // The flyout layout is derived from the editor size on each click, so its bounds follow
        // the current screen dimensions.
        SuperbVehicleCrewUiLayout.SourceFlyout flyout = SuperbVehicleCrewUiLayout.sourceFlyout(editorWidth(), editorHeight());
        if (flyout.search().contains(mouseX, mouseY)) return TaczNpcFireScreenInput.mouseClicked(this, m_6702_(), mouseX, mouseY, button);
        // Switching the source filter resets the scroll, because the old offset may lie beyond the
        // end of the other list.
        if (flyout.cloneFilter().contains(mouseX, mouseY)) { crewSourceKind = SuperbVehicleNpcSourceOption.Kind.JSON_CLONE; crewSourceScroll = 0; return true; }
        if (flyout.soulstoneFilter().contains(mouseX, mouseY)) { crewSourceKind = SuperbVehicleNpcSourceOption.Kind.SOULSTONE; crewSourceScroll = 0; return true; }
        // Clicking outside the panel closes it as well as the close button does.
        if (flyout.close().contains(mouseX, mouseY) || !flyout.panel().contains(mouseX, mouseY)) { closeCrewSourceFlyout(); return true; }
        if (!flyout.list().contains(mouseX, mouseY)) return true;
        int row = ((int) mouseY - flyout.list().y()) / 22;
        List<SuperbVehicleNpcSourceOption> sources = filteredCrewSources();
        int index = crewSourceScroll + row;
        // Nothing is sent unless a seat is selected and the row holds a source; beginCrewOperation
        // runs and the flyout closes before the request goes out.
        if (index >= 0 && index < sources.size() && selectedCrewSeat >= 0) {
            SuperbVehicleNpcSourceOption source = sources.get(index);
            beginCrewOperation(); crewSourceFlyoutOpen = false;
            TaczNpcFireNetwork.assignVehicleCrew(entityId, selectedCrewSeat, source); m_169413_(); m_7856_();
        }
        return true;
    }

    private boolean scrollCrewSources(double mouseX, double mouseY, double amount) {
        SuperbVehicleCrewUiLayout.SourceFlyout flyout = SuperbVehicleCrewUiLayout.sourceFlyout(editorWidth(), editorHeight());
        if (!flyout.list().contains(mouseX, mouseY)) return true;
        // At least one row is assumed so the limit stays sane for a very short list; for example
        // 10 sources in a 110-pixel list give 5 rows and a maximum scroll of 5.
        int rows = Math.max(1, flyout.list().height() / 22);
        int maxScroll = Math.max(0, filteredCrewSources().size() - rows);
        // Only the sign of the wheel amount is used, so each step moves one row whatever its size;
        // a positive amount scrolls toward the top.
        if (amount != 0.0D) crewSourceScroll = Math.max(0, Math.min(maxScroll, crewSourceScroll - (int) Math.signum(amount)));
        return true;
    }

    private boolean handleTargetTagFlyoutClick(double mouseX, double mouseY, int button) {
        if (button != 0) return true;
        // A left click outside the flyout closes it; other buttons are swallowed above without
        // effect.
        if (!contains(targetTagFlyoutX, targetTagFlyoutY, targetTagFlyoutWidth, targetTagFlyoutHeight, mouseX, mouseY)) {
            closeTargetTagFlyout();
            return true;
        }
        // The three action buttons sit on one row 28 pixels above the flyout's bottom edge: add on
        // the left, clear next to it, close at the right.
        int buttonY = targetTagFlyoutY + targetTagFlyoutHeight - 28;
        if (contains(targetTagFlyoutX + 10, buttonY, 62, 18, mouseX, mouseY)) {
            addTargetTagsFromBox();
            return true;
        }
        if (contains(targetTagFlyoutX + 78, buttonY, 62, 18, mouseX, mouseY)) {
            // Clearing also resets the scroll, since no rows remain to offset.
            setActiveTargetTags(List.of());
            targetTagScroll = 0;
            return true;
        }
        if (contains(targetTagFlyoutX + targetTagFlyoutWidth - 72, buttonY, 62, 18, mouseX, mouseY)) {
            closeTargetTagFlyout();
            return true;
        }
        if (contains(targetTagListX, targetTagListY, targetTagListWidth, 240, mouseX, mouseY)) {
            // The tag list uses 20-pixel rows, so its 240-pixel height holds twelve rows, the same
            // twelve used for the scroll limit.
            int row = ((int) mouseY - targetTagListY) / 20;
            int index = targetTagScroll + row;
            // The tags are copied so the removal works on a list owned here before being handed
            // back through setActiveTargetTags.
            List<String> tags = new ArrayList<>(activeTargetTags());
            if (index >= 0 && index < tags.size()) {
                tags.remove(index);
                setActiveTargetTags(tags);
                // The scroll is re-clamped after removal; for example with 14 tags and scroll 2,
                // removing one leaves 13 tags, a limit of 1, and a scroll of 1.
                targetTagScroll = Math.max(0, Math.min(targetTagScroll, Math.max(0, tags.size() - 12)));
            }
        }
        return true;
    }

    private boolean scrollTargetEntities(double mouseX, double mouseY, double amount) {
        if (activeCategory != Category.TARGETS
                || !contains(targetEntityListX, targetEntityListY, targetEntityListWidth, 132, mouseX, mouseY)) return false;
        // The limit keeps the last six filtered options filling the visible rows; with six or
        // fewer it stays at 0.
        targetEntityScroll = Math.max(0, Math.min(Math.max(0, targetSelector.filtered().size() - 6),
                targetEntityScroll - (int) Math.signum(amount)));
        return true;
    }

    private boolean scrollTargetTagFlyout(double mouseX, double mouseY, double amount) {
        if (targetTagFlyoutMode == TargetTagFlyoutMode.NONE) return false;
        int maxScroll = Math.max(0, activeTargetTags().size() - 12);
        if (contains(targetTagListX, targetTagListY, targetTagListWidth, 240, mouseX, mouseY))
            targetTagScroll = Math.max(0, Math.min(maxScroll, targetTagScroll - (int) Math.signum(amount)));
        // While the flyout is open the wheel is always consumed, even outside the list, so the
        // page underneath never scrolls.
        return true;
    }

    private boolean handleWeaponListClick(double mouseX, double mouseY) {
        if (activeCategory != Category.WEAPONS) return false;
        List<SuperbVehicleWeaponOption> weapons = editorContext.weaponOptions();
        // An empty weapon list returns false so the click can still reach other controls.
        if (weapons.isEmpty()) return false;
        // The row geometry is rebuilt from the same panel origin, offset and width used to lay out
        // the weapon rules area, so hit-tests line up with the drawn rows.
        int py = panelTop() + 56 + 24;
        SuperbVehicleAiEditorLayout.Bounds viewport = SuperbVehicleAiEditorLayout.weaponListViewport(SuperbVehicleAiEditorLayout
                .weaponList(weaponRulesArea(panelLeft() + 16, py, 820)));
        int visibleRows = SuperbVehicleAiEditorLayout.weaponVisibleRowCount(viewport);
        // The stored scroll is clamped first, in case the weapon count shrank since it was last
        // set.
        weaponRuleScroll = SuperbVehicleAiEditorLayout.weaponListScroll(weaponRuleScroll, weapons.size(), visibleRows);
        int rowCount = Math.min(weapons.size(), weaponRuleScroll + visibleRows);
        for (int index = weaponRuleScroll; index < rowCount; index++) {
            SuperbVehicleAiEditorLayout.Bounds row = SuperbVehicleAiEditorLayout.weaponListRow(viewport, index - weaponRuleScroll);
            if (contains(row.x(), row.y(), row.width(), row.height(), mouseX, mouseY)) {
                selectWeapon(weapons.get(index).key());
                return true;
            }
        }
        return false;
    }

    private boolean handleRouteEditorClick(double mouseX, double mouseY) {
        // Route points are only hit-tested inside the AI viewport, so points scrolled out of view
        // cannot be clicked; all conditions must hold or the click falls through.
        if (activeCategory != Category.AI || !SuperbVehicleAiModeProfile.showsRouteEditor(mode) || routeEditorLayout == null || !contains(aiViewport().x(), aiViewport().y(), aiViewport().width(), aiViewport().height(), mouseX, mouseY)) return false;
        if (routeEditorLayout.add().contains(mouseX, mouseY)) { addRoutePoint(); return true; }
        // Update with no point being edited is still consumed and does nothing.
        if (routeEditorLayout.update().contains(mouseX, mouseY)) { if (routeEditor.hasEditSelection()) updateRoutePoint(); return true; }
        if (routeEditorLayout.delete().contains(mouseX, mouseY)) { deleteCheckedRoutePoints(); return true; }
        int index = PatrolRouteEditorUi.pointIndex(routeEditorLayout, routeEditor, mouseX, mouseY);
        // A click that misses every point returns false so later handlers and widgets still get
        // it.
        if (index < 0) return false;
        if (PatrolRouteEditorUi.checkboxContains(routeEditorLayout, routeEditor, mouseX, mouseY)) routeEditor.toggleChecked(index);
        else { routeEditor.selectForEdit(index); routeEditorStatus = tr("screen.tacznpcfire.route_points.editing", index + 1); routeEditorStatusColor = 0xFFC9DEFF; syncRouteInputBoxes(); }
        return true;
    }

    private boolean handleCloneSaveAsClick(double mouseX, double mouseY, int button) {
        if (button == 0 && cloneSaveAsLayout != null) {
            // Only the name box receives the forwarded click, so the screen's other widgets cannot
            // react behind the flyout.
            if (cloneSaveAsLayout.inputContains(mouseX, mouseY) && cloneSaveNameBox != null) {
                TaczNpcFireScreenInput.mouseClicked(this, List.of(cloneSaveNameBox), mouseX, mouseY, button);
                focusCloneSaveNameBox();
            } else if (cloneSaveAsLayout.cancelContains(mouseX, mouseY)) closeCloneSaveAs();
            else if (cloneSaveAsLayout.actionContains(mouseX, mouseY)) saveEntityCloneAs();
            else {
                // A click on a listed existing name copies it into the box; any other miss is
                // swallowed.
                int profile = TaczNpcFireSaveAsFlyout.profileIndexAt(cloneSaveAsLayout, mouseX, mouseY, cloneSaveScroll, vehicleCloneNames.size());
                if (profile >= 0) { cloneSaveName = vehicleCloneNames.get(profile); setBoxValue(cloneSaveNameBox, cloneSaveName); cloneSaveOverwriteArmed = false; }
            }
        }
        return true;
    }

    private boolean handleVehicleProfileFlyoutClick(double mouseX, double mouseY, int button) {
        if (button != 0) return true;
        // Save-as and load share vehicleProfileBox: it holds the new name in one mode and the
        // search text in the other.
        if (vehicleProfileFlyoutMode == VehicleProfileFlyoutMode.SAVE_AS) {
            if (vehicleProfileSaveAsLayout == null) return true;
            if (vehicleProfileSaveAsLayout.inputContains(mouseX, mouseY)) { TaczNpcFireScreenInput.mouseClicked(this, List.of(vehicleProfileBox), mouseX, mouseY, button); focusVehicleProfileBox(); return true; }
            if (vehicleProfileSaveAsLayout.cancelContains(mouseX, mouseY)) { closeVehicleProfileFlyout(); return true; }
            if (vehicleProfileSaveAsLayout.actionContains(mouseX, mouseY)) { saveVehicleProfileAs(); return true; }
            int index = TaczNpcFireSaveAsFlyout.profileIndexAt(vehicleProfileSaveAsLayout, mouseX, mouseY, vehicleProfileScroll, vehicleProfileNames.size());
            if (index >= 0) { vehicleProfileName = vehicleProfileNames.get(index); setBoxValue(vehicleProfileBox, vehicleProfileName); vehicleProfileOverwriteArmed = false; }
            return true;
        }
        if (vehicleProfileLoadLayout == null) return true;
        if (vehicleProfileLoadLayout.searchContains(mouseX, mouseY)) { TaczNpcFireScreenInput.mouseClicked(this, List.of(vehicleProfileBox), mouseX, mouseY, button); focusVehicleProfileBox(); return true; }
        if (vehicleProfileLoadLayout.cancelContains(mouseX, mouseY)) { closeVehicleProfileFlyout(); return true; }
        if (vehicleProfileLoadLayout.actionContains(mouseX, mouseY)) { loadSelectedVehicleProfile(); return true; }
        List<String> names = filteredVehicleProfileNames();
        if (vehicleProfileLoadLayout.scrollbarHitContains(mouseX, mouseY)) {
            TaczNpcFireLoadFlyout.Scrollbar scrollbar = TaczNpcFireLoadFlyout.scrollbar(vehicleProfileLoadLayout, names.size(), vehicleProfileScroll);
            if (scrollbar.visible()) {
                // Grabbing the thumb keeps the cursor's offset inside it so the thumb does not
                // jump; clicking the track instead centres the thumb on the cursor and scrolls
                // there at once.
                if (scrollbar.thumbContains(mouseX, mouseY)) vehicleProfileScrollbarGrabOffset = Math.max(0, (int) mouseY - scrollbar.thumbY());
                else {
                    vehicleProfileScrollbarGrabOffset = scrollbar.thumbHeight() / 2;
                    vehicleProfileScroll = TaczNpcFireLoadFlyout.scrollFromThumbTop(vehicleProfileLoadLayout, names.size(), mouseY - vehicleProfileScrollbarGrabOffset, scrollbar.thumbHeight());
                }
                // Dragging only starts when the list is long enough to show a scrollbar.
                vehicleProfileScrollbarDragging = true;
            }
            return true;
        }
        int selectedIndex = TaczNpcFireLoadFlyout.profileIndexAt(vehicleProfileLoadLayout, mouseX, mouseY, vehicleProfileScroll, names.size());
        // Picking a row only selects the name; loading waits for the action button.
        if (selectedIndex >= 0) vehicleProfileName = names.get(selectedIndex);
        return true;
    }

    private boolean handleVehicleProfileScrollbarDrag(double mouseY, int button) {
        if (!vehicleProfileScrollbarDragging || button != 0 || vehicleProfileLoadLayout == null) return false;
        List<String> names = filteredVehicleProfileNames();
        TaczNpcFireLoadFlyout.Scrollbar scrollbar = TaczNpcFireLoadFlyout.scrollbar(vehicleProfileLoadLayout, names.size(), vehicleProfileScroll);
        // The thumb height is taken from the current scroll, then the new scroll is derived from
        // where the thumb top now sits, the cursor minus the grab offset.
        vehicleProfileScroll = TaczNpcFireLoadFlyout.scrollFromThumbTop(vehicleProfileLoadLayout, names.size(), mouseY - vehicleProfileScrollbarGrabOffset, scrollbar.thumbHeight());
        return true;
    }

    /**
     * Starts a drag only for the left button, in the AI category, with mode not "OFF", and only
     * when the content overflows. A press on the thumb keeps the offset into the thumb; for
     * example, a thumb at y 100 with height 40 and mouseY 112.7 gives offset 12. A press on the
     * track instead centres the thumb on the pointer and scrolls at once.
     */
    private boolean handleAiScrollbarClick(double mouseX, double mouseY, int button) {
        if (button != 0
                || activeCategory != Category.AI
                || "OFF".equals(mode)) {
            return false;
        }
        SuperbVehicleAiEditorLayout.Bounds viewport = aiViewport();
        int maxScroll = aiMaxScroll(viewport, visibleAiSections());
        if (maxScroll <= 0) {
            return false;
        }
        SuperbVehicleAiEditorLayout.Bounds hitbox =
                SuperbVehicleAiEditorLayout.aiScrollbarHitbox(viewport);
        if (!contains(hitbox.x(), hitbox.y(), hitbox.width(), hitbox.height(),
                mouseX, mouseY)) {
            return false;
        }
        // The full content height is passed as maxScroll plus the viewport height, and the visible
        // height as the viewport height, so thumb size reflects the visible share.
        SuperbVehicleAiEditorLayout.Bounds thumb = SuperbVehicleAiEditorLayout.scrollbarThumb(
                SuperbVehicleAiEditorLayout.aiScrollbarTrack(viewport),
                aiScroll, maxScroll + viewport.height(), viewport.height());
        if (contains(thumb.x(), thumb.y(), thumb.width(), thumb.height(), mouseX, mouseY)) {
            aiScrollbarGrabOffset = Math.max(0, Math.min(thumb.height() - 1,
                    (int) Math.floor(mouseY) - thumb.y()));
        } else {
            aiScrollbarGrabOffset = thumb.height() / 2;
            updateAiScrollFromScrollbar(mouseY, viewport, maxScroll);
        }
        aiScrollbarDragging = true;
        return true;
    }

    /**
     * Continues only a drag begun by handleAiScrollbarClick, and recomputes maxScroll on every
     * move because the visible sections can change.
     */
    private boolean handleAiScrollbarDrag(double mouseY, int button) {
        if (!aiScrollbarDragging || button != 0) {
            return false;
        }
        SuperbVehicleAiEditorLayout.Bounds viewport = aiViewport();
        updateAiScrollFromScrollbar(mouseY, viewport, aiMaxScroll(viewport, visibleAiSections()));
        return true;
    }

    /**
     * The numeric boxes are synced before aiScroll changes and the fields are rebuilt, so text
     * typed into the current boxes is stored first; an unchanged position skips both steps.
     */
    private void updateAiScrollFromScrollbar(
            double mouseY,
            SuperbVehicleAiEditorLayout.Bounds viewport,
            int maxScroll
    ) {
        if (maxScroll <= 0) {
            return;
        }
        int next = SuperbVehicleAiEditorLayout.scrollbarScrollForMouse(
                SuperbVehicleAiEditorLayout.aiScrollbarTrack(viewport),
                mouseY,
                aiScrollbarGrabOffset,
                maxScroll + viewport.height(),
                viewport.height()
        );
        if (next == aiScroll) {
            return;
        }
        syncNumericValues();
        aiScroll = next;
        rebuildForConditionalFields();
    }

    /**
     * The AI viewport is a fixed 820 by 420 area that starts 16 px in from the panel's left and 80
     * px (56 + 24) below its top. scrollAi repeats this calculation, so both must change together.
     */
    private SuperbVehicleAiEditorLayout.Bounds aiViewport() {
        int top = panelTop() + 56 + 24;
        return SuperbVehicleAiEditorLayout.aiScrollViewport(
                panelLeft() + 16, top, 820, 420
        );
    }

    /**
     * Layers are tried in priority order, and the first one that claims the scroll ends the
     * search. Open flyouts and the close confirmation consume scroll even when nothing moves.
     * After them come the category handlers, and anything left falls through to the generic input
     * helper. Positions are converted by toEditorMouse before any hit test.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        if (aiLock.locked()) {
            return true;
        }
        if (cloneSaveAsOpen) {
            cloneSaveScroll = TaczNpcFireSaveAsFlyout.scroll(
                    cloneSaveScroll, vehicleCloneNames.size(), amount);
            return true;
        }
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
            if (vehicleProfileFlyoutMode == VehicleProfileFlyoutMode.SAVE_AS) {
                vehicleProfileScroll = TaczNpcFireSaveAsFlyout.scroll(
                        vehicleProfileScroll, vehicleProfileNames.size(), amount);
            } else if (vehicleProfileLoadLayout != null) {
                vehicleProfileScroll = TaczNpcFireLoadFlyout.scroll(
                        vehicleProfileScroll, filteredVehicleProfileNames().size(),
                        vehicleProfileLoadLayout, amount);
            }
            return true;
        }
        if (targetTagFlyoutMode != TargetTagFlyoutMode.NONE) {
            return scrollTargetTagFlyout(toEditorMouse(mouseX), toEditorMouse(mouseY), amount);
        }
        if (crewSourceFlyoutOpen) {
            return scrollCrewSources(toEditorMouse(mouseX), toEditorMouse(mouseY), amount);
        }
        if (closeConfirmOpen) {
            return true;
        }
        if (scrollCrewMap(toEditorMouse(mouseX), toEditorMouse(mouseY), amount)) {
            return true;
        }
        if (scrollPicker(toEditorMouse(mouseX), toEditorMouse(mouseY), amount)) {
            return true;
        }
        if (scrollRoutePoints(toEditorMouse(mouseX), toEditorMouse(mouseY), amount)) {
            return true;
        }
        if (scrollAi(toEditorMouse(mouseX), toEditorMouse(mouseY), amount)) {
            return true;
        }
        if (scrollOverview(toEditorMouse(mouseX), toEditorMouse(mouseY), amount)) {
            return true;
        }
        if (scrollWeaponRules(toEditorMouse(mouseX), toEditorMouse(mouseY), amount)) {
            return true;
        }
        if (scrollTargetEntities(toEditorMouse(mouseX), toEditorMouse(mouseY), amount)) {
            return true;
        }
        return TaczNpcFireScreenInput.mouseScrolled(
                m_6702_(), toEditorMouse(mouseX), toEditorMouse(mouseY), amount);
    }

    /**
     * Zooms only when the Crew category is active and the pointer is over the seat map.
     */
    private boolean scrollCrewMap(double mouseX, double mouseY, double amount) {
        if (activeCategory != Category.CREW
                || !crewLayout().map().contains(mouseX, mouseY)) {
            return false;
        }
        crewMapZoom = SuperbVehicleCrewUiLayout.zoomAfterScroll(crewMapZoom, amount);
        return true;
    }

    /**
     * Each notch moves exactly 32 px in the direction of amount's sign, whatever its size, clamped
     * to 0..maxScroll; for example, aiScroll 20 with amount +1 gives max(0, -12) = 0. It returns
     * true whenever the pointer is inside the viewport, even at a limit, so later handlers never
     * receive that scroll.
     */
    private boolean scrollAi(double mouseX, double mouseY, double amount) {
        if (activeCategory != Category.AI || "OFF".equals(mode)) {
            return false;
        }
        int top = panelTop() + 56 + 24;
        SuperbVehicleAiEditorLayout.Bounds viewport = SuperbVehicleAiEditorLayout.aiScrollViewport(
                panelLeft() + 16, top, 820, 420
        );
        if (!contains(viewport.x(), viewport.y(), viewport.width(), viewport.height(), mouseX, mouseY)) {
            return false;
        }
        int maxScroll = aiMaxScroll(viewport, visibleAiSections());
        int next = aiScroll;
        if (amount != 0D) {
            next = Math.max(0, Math.min(maxScroll, aiScroll - (int) Math.signum(amount) * 32));
        }
        if (next != aiScroll) {
            syncNumericValues();
            aiScroll = next;
            rebuildForConditionalFields();
        }
        return true;
    }

    /**
     * Scrolls by whole sections rather than pixels; with four sections, overviewScroll stays
     * within 0 to 3.
     */
    private boolean scrollOverview(double mouseX, double mouseY, double amount) {
        if (activeCategory != Category.OVERVIEW) {
            return false;
        }
        SuperbVehicleAiEditorLayout.Bounds viewport =
                SuperbVehicleAiEditorLayout.contentBounds(panelLeft(), panelTop());
        if (!contains(viewport.x(), viewport.y(), viewport.width(), viewport.height(), mouseX, mouseY)) {
            return false;
        }
        int maxSection = Math.max(0, overviewSections().size() - 1);
        if (amount != 0D) {
            overviewScroll = Math.max(0, Math.min(maxSection, overviewScroll - (int) Math.signum(amount)));
        }
        return true;
    }

    /**
     * Moves one row per notch, and weaponListScroll clamps the result using the option count and
     * the number of visible rows. The selected weapon's box values are synced before the rows
     * change and the fields are rebuilt.
     */
    private boolean scrollWeaponRules(double mouseX, double mouseY, double amount) {
        if (activeCategory != Category.WEAPONS) {
            return false;
        }
        int top = panelTop() + 56 + 24;
        SuperbVehicleAiEditorLayout.Bounds viewport = SuperbVehicleAiEditorLayout.weaponListViewport(
                SuperbVehicleAiEditorLayout.weaponList(
                        weaponRulesArea(panelLeft() + 16, top, 820)));
        if (!contains(viewport.x(), viewport.y(), viewport.width(), viewport.height(), mouseX, mouseY)) {
            return false;
        }
        int count = editorContext.weaponOptions().size();
        int visible = SuperbVehicleAiEditorLayout.weaponVisibleRowCount(viewport);
        int next = weaponRuleScroll;
        if (amount != 0D) {
            next = SuperbVehicleAiEditorLayout.weaponListScroll(
                    weaponRuleScroll - (int) Math.signum(amount), count, visible);
        }
        if (next != weaponRuleScroll) {
            syncWeaponRuleValues();
            weaponRuleScroll = next;
            rebuildForConditionalFields();
        }
        return true;
    }

    /**
     * Needs a route layout recorded earlier; when it is still null the scroll passes on to the
     * next handler.
     */
    private boolean scrollRoutePoints(double mouseX, double mouseY, double amount) {
        if (activeCategory != Category.AI
                || !SuperbVehicleAiModeProfile.showsRouteEditor(mode)
                || routeEditorLayout == null) {
            return false;
        }
        if (!routeEditorLayout.list().contains(mouseX, mouseY)) {
            return false;
        }
        routeEditor.scrollBy(amount, routeEditorLayout.visibleRows());
        return true;
    }

    /**
     * Sends this entry point into mouseScrolled, so both names share one handler.
     */
    public boolean m_6050_(double mouseX, double mouseY, double amount) { return mouseScrolled(mouseX, mouseY, amount); }

    public boolean charTyped(char codePoint, int modifiers) {
        return handleCharTyped(codePoint, modifiers);
    }

    public boolean m_5534_(char codePoint, int modifiers) { return handleCharTyped(codePoint, modifiers); }

    /**
     * Typed characters go to the search or name box of whichever flyout is open, checked in the
     * order crew source, clone save-as, then vehicle profile; otherwise they go to the screen's
     * normal input.
     */
    private boolean handleCharTyped(char codePoint, int modifiers) {
        if (aiLock.locked()) {
            return true;
        }
        if (crewSourceFlyoutOpen) {
            return TaczNpcFireScreenInput.charTyped(crewSourceSearchBox, codePoint, modifiers);
        }
        if (cloneSaveAsOpen) {
            return TaczNpcFireScreenInput.charTyped(cloneSaveNameBox, codePoint, modifiers);
        }
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
            return TaczNpcFireScreenInput.charTyped(vehicleProfileBox, codePoint, modifiers);
        }
        return TaczNpcFireScreenInput.charTyped(this, codePoint, modifiers);
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return handleKeyPressed(keyCode, scanCode, modifiers);
    }

    @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) { return handleKeyPressed(keyCode, scanCode, modifiers); }

    /**
     * Escape closes only the topmost open layer, which is why the order of checks matters. Each
     * flyout consumes every key, except that the target-tag flyout passes non-Escape, non-Enter
     * keys to the base screen so its own widgets still get input.
     */
    private boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        if (aiLock.locked()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeToParent();
            }
            return true;
        }
        if (crewSourceFlyoutOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeCrewSourceFlyout();
                return true;
            }
            TaczNpcFireScreenInput.keyPressed(crewSourceSearchBox, keyCode, scanCode, modifiers);
            return true;
        }
        if (cloneSaveAsOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeCloneSaveAs();
                return true;
            }
            TaczNpcFireScreenInput.keyPressed(cloneSaveNameBox, keyCode, scanCode, modifiers);
            return true;
        }
        if (vehicleProfileFlyoutMode != VehicleProfileFlyoutMode.NONE) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeVehicleProfileFlyout();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                if (vehicleProfileFlyoutMode == VehicleProfileFlyoutMode.SAVE_AS) {
                    saveVehicleProfileAs();
                } else {
                    loadSelectedVehicleProfile();
                }
                return true;
            }
            TaczNpcFireScreenInput.keyPressed(vehicleProfileBox, keyCode, scanCode, modifiers);
            return true;
        }
        if (targetTagFlyoutMode != TargetTagFlyoutMode.NONE) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeTargetTagFlyout();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                addTargetTagsFromBox();
                return true;
            }
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        if (closeConfirmOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                // Only Escape dismisses the close confirmation; every other key is consumed.
                closeConfirmOpen = false;
            }
            return true;
        }
        if (picker != Picker.NONE) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closePicker();
            }
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Both numeric and weapon edits are committed before leaving, since the widgets for the new
     * category are rebuilt afterwards. Transient overlays and any scrollbar drag are reset.
     * Entering Crew sends a fresh snapshot request every time.
     */
    private void switchCategory(Category category) {
        if (category == null || category == activeCategory) {
            return;
        }
        syncNumericValues();
        syncWeaponRuleValues();
        closePicker();
        targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
        aiScrollbarDragging = false;
        aiScrollbarGrabOffset = 0;
        activeCategory = category;
        crewSourceFlyoutOpen = false;
        if (category == Category.CREW) {
            requestCrewSnapshot();
        }
        m_169413_();
        m_7856_();
    }

    /**
     * Replies for other entity ids are ignored. A non-blank message is shown with a color that
     * depends on success. A failure without a message shows the unavailable text, and a success
     * without one clears the status. A reply that arrives after the timeout is still applied.
     */
    void receiveVehicleCrewSnapshot(
            int vehicleEntityId,
            boolean success,
            String message,
            SuperbVehicleCrewSnapshot snapshot
    ) {
        if (vehicleEntityId != entityId) {
            return;
        }
        crewLoading = false;
        crewRequestStartedAtMs = 0L;
        crewSnapshot = snapshot == null ? SuperbVehicleCrewSnapshot.empty() : snapshot;
        // Keeps the seat selection only if the new snapshot still contains that seat index.
        if (selectedCrewSeat >= 0
                && crewSnapshot.seats().stream()
                .noneMatch(seat -> seat.seatIndex() == selectedCrewSeat)) {
            selectedCrewSeat = -1;
        }
        if (message != null && !message.isBlank()) {
            crewStatus = tr(message);
            crewStatusColor = success ? 0xFF7DFF8E : 0xFFFF8C7E;
        } else if (!success) {
            crewStatus = tr("message.tacznpcfire.vehicle_crew.unavailable");
            crewStatusColor = 0xFFFF8C7E;
        } else {
            crewStatus = "";
        }
        m_169413_();
        m_7856_();
    }

    private void requestCrewSnapshot() {
        beginCrewOperation();
        TaczNpcFireNetwork.requestVehicleCrew(entityId);
    }

    /**
     * Records the start time that updateCrewRequestTimeout compares against.
     */
    private void beginCrewOperation() {
        crewLoading = true;
        crewRequestStartedAtMs = System.currentTimeMillis();
        crewStatus = tr("screen.tacznpcfire.vehicle_crew.loading");
        crewStatusColor = 0xFFC9DEFF;
    }

    /**
     * Fires once a pending request is at least 5000 ms old; for example, a request started at t is
     * marked timed out on the first check at or after t + 5000, and clearing the start time stops
     * it from firing again.
     */
    private void updateCrewRequestTimeout() {
        if (!crewLoading || crewRequestStartedAtMs <= 0L
                || System.currentTimeMillis() - crewRequestStartedAtMs < 5000L) {
            return;
        }
        crewLoading = false;
        crewRequestStartedAtMs = 0L;
        crewStatus = tr("message.tacznpcfire.vehicle_crew.snapshot_timeout");
        crewStatusColor = 0xFFFF8C7E;
    }

    /**
     * Opens only when the selected seat exists, is unoccupied and no crew request is pending;
     * scroll and search are reset on each open.
     */
    private void openCrewSourceFlyout() {
        SuperbVehicleSeatSnapshot seat = selectedCrewSeat();
        if (crewLoading || seat == null || seat.occupied()) {
            return;
        }
        crewSourceFlyoutOpen = true;
        crewSourceScroll = 0;
        crewSourceSearch = "";
        m_169413_();
        m_7856_();
    }

    private void closeCrewSourceFlyout() {
        crewSourceFlyoutOpen = false;
        // Takes the box's current text into crewSourceSearch before the widgets are rebuilt.
        crewSourceSearch = value(crewSourceSearchBox, crewSourceSearch);
        m_169413_();
        m_7856_();
    }

    private SuperbVehicleCrewUiLayout.Layout crewLayout() {
        return SuperbVehicleCrewUiLayout.editor(panelLeft(), panelTop());
    }

    private SuperbVehicleSeatSnapshot selectedCrewSeat() {
        return crewSeat(selectedCrewSeat);
    }

    /**
     * Seats are matched by seatIndex, not by list position; the result is null when no seat has
     * that index.
     */
    private SuperbVehicleSeatSnapshot crewSeat(int seatIndex) {
        for (SuperbVehicleSeatSnapshot seat : crewSnapshot.seats()) {
            if (seat.seatIndex() == seatIndex) {
                return seat;
            }
        }
        return null;
    }

    /**
     * Only sources of the current crewSourceKind are kept. A blank query keeps them all; otherwise
     * the match is a case-insensitive substring test on display name, entity type or reference.
     * For example, "  Tank " becomes the needle "tank".
     */
    private List<SuperbVehicleNpcSourceOption> filteredCrewSources() {
        String query = value(crewSourceSearchBox, crewSourceSearch);
        String needle = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
        return crewSnapshot.sources().stream()
                .filter(source -> source.kind() == crewSourceKind)
                .filter(source -> needle.isBlank()
                        || source.displayName().toLowerCase(java.util.Locale.ROOT).contains(needle)
                        || source.entityType().toLowerCase(java.util.Locale.ROOT).contains(needle)
                        || source.reference().toLowerCase(java.util.Locale.ROOT).contains(needle))
                .toList();
    }

    /**
     * Flags are combined in the fixed order driver, turret, passenger weapon, joined by " / ". A
     * seat with no flag is labelled passenger.
     */
    private String crewSeatRole(SuperbVehicleSeatSnapshot seat) {
        List<String> roles = new ArrayList<>();
        if (seat.driver()) {
            roles.add(tr("screen.tacznpcfire.vehicle_crew.driver"));
        }
        if (seat.turretController()) {
            roles.add(tr("screen.tacznpcfire.vehicle_crew.turret"));
        }
        if (seat.passengerWeaponController()) {
            roles.add(tr("screen.tacznpcfire.vehicle_crew.passenger_weapon"));
        }
        if (roles.isEmpty()) {
            roles.add(tr("screen.tacznpcfire.vehicle_crew.passenger"));
        }
        return String.join(" / ", roles);
    }

    /**
     * Each box falls back to the value already stored when its text is unusable. weaponsPerAttack
     * is rounded and then clamped; for example, 70.4 becomes 64 and 0.4 rounds to 0, then becomes
     * 1.
     */
    private void syncNumericValues() {
        for (Map.Entry<SuperbVehicleAiModeProfile.Field, EditBox> entry : numericBoxes.entrySet()) {
            numericValues.put(entry.getKey(), decimal(entry.getValue(), numeric(entry.getKey())));
        }
        weaponsPerAttack = Math.max(1, Math.min(64,
                (int) Math.round(decimal(weaponsPerAttackBox, weaponsPerAttack))));
        syncTargetPriorityValues();
    }

    private void syncTargetPriorityValues() {
        personnelPriority = priorityValue(personnelPriorityBox, personnelPriority);
        groundVehiclePriority = priorityValue(groundVehiclePriorityBox, groundVehiclePriority);
        airVehiclePriority = priorityValue(airVehiclePriorityBox, airVehiclePriority);
    }

    /**
     * Rounds first and then clamps to 0 to 100; for example, 101.6 rounds to 102 and is stored as
     * 100.
     */
    private int priorityValue(EditBox box, int fallback) {
        return Math.max(0, Math.min(100, (int) Math.round(decimal(box, fallback))));
    }

    /**
     * Only the draft for the selected weapon is updated. An enabled weapon's weight is raised to
     * at least 1 and a disabled one is forced to 0. Fire-wait ticks never drop below the weapon's
     * native value (0 with no selection); for example, native 10 and typed 4 stores 10. The ammo
     * policy sync runs even when there is no draft.
     */
    private void syncWeaponRuleValues() {
        WeaponRuleDraft draft = weaponRules.get(selectedWeaponKey);
        if (draft != null && weaponPreferenceBox != null) {
            int requestedWeight = priorityValue(weaponPreferenceBox, draft.preferenceWeight);
            draft.setPreferenceWeight(draft.enabled ? Math.max(1, requestedWeight) : 0);
        }
        if (draft != null && weaponAccuracyBox != null) {
            draft.setAccuracy(decimal(weaponAccuracyBox, draft.accuracy));
        }
        SuperbVehicleWeaponOption selectedWeapon = selectedWeaponOption();
        if (draft != null && weaponFireWaitTicksBox != null) {
            draft.setFireWaitTicks(Math.max(
                    selectedWeapon == null ? 0 : selectedWeapon.nativeFireWaitTicks(),
                    (int) Math.round(decimal(
                            weaponFireWaitTicksBox,
                            draft.fireWaitTicks
                    ))
            ));
        }
        syncAmmoPolicyValues();
    }

    /**
     * Copies the ammo edit boxes back into whichever draft is active, with each box's value passed
     * to decimal alongside the draft's current value. The setters then clamp: a magazine entry of
     * 5000 becomes 4096, and -3 becomes 0.
     */
    private void syncAmmoPolicyValues() {
        AmmoPolicyDraft draft = currentAmmoPolicyDraft();
        if (ammoMagazineBox != null) {
            draft.setMagazineCapacity((int) Math.round(decimal(ammoMagazineBox, draft.magazineCapacity)));
        }
        if (ammoReserveBox != null) {
            draft.setReserveRounds((int) Math.round(decimal(ammoReserveBox, draft.reserveRounds)));
        }
        if (ammoReloadSecondsBox != null) {
            // The box works in seconds while the draft stores ticks at 20 per second. For example,
            // 2.5 s becomes 50 ticks, 0 s is clamped to 1 tick and 100 s (2000 ticks) to 1200.
            double reloadSeconds = decimal(ammoReloadSecondsBox, draft.reloadTicks / 20.0D);
            draft.setReloadTicks((int) Math.round(reloadSeconds * 20.0D));
        }
    }

    /**
     * Walks the weapon options rather than the map, so rules come out in option order and only for
     * offered weapons that have a draft. List.copyOf returns an unmodifiable list.
     */
    private List<SuperbVehicleWeaponRule> currentWeaponRules() {
        List<SuperbVehicleWeaponRule> rules = new ArrayList<>();
        for (SuperbVehicleWeaponOption option : editorContext.weaponOptions()) {
            WeaponRuleDraft draft = weaponRules.get(option.key());
            if (draft != null) {
                rules.add(draft.toRule());
            }
        }
        return List.copyOf(rules);
    }

    /**
     * Same walk as currentWeaponRules, so per-weapon ammo policies follow option order and skip
     * weapons without a draft.
     */
    private List<SuperbVehicleWeaponAmmoPolicy> currentWeaponAmmoPolicies() {
        List<SuperbVehicleWeaponAmmoPolicy> policies = new ArrayList<>();
        for (SuperbVehicleWeaponOption option : editorContext.weaponOptions()) {
            AmmoPolicyDraft draft = weaponAmmoPolicies.get(option.key());
            if (draft != null) {
                policies.add(new SuperbVehicleWeaponAmmoPolicy(option.key(), draft.toPolicy()));
            }
        }
        return List.copyOf(policies);
    }

    /**
     * Calls both sync methods first so that values still held in edit boxes reach the fields
     * before the snapshot is built. Calling this has that side effect, including from
     * hasUnsavedChanges.
     */
    private SuperbVehicleAiPolicySnapshot currentPolicy() {
        syncNumericValues();
        syncWeaponRuleValues();
        List<SuperbVehicleWeaponRule> rules = currentWeaponRules();
        // Derived from the rules rather than kept separately: a weapon counts as enabled exactly
        // when its draft's enabled flag is set, which WeaponRuleDraft ties to a preference weight
        // above zero.
        List<String> enabledWeaponKeys = rules.stream()
                .filter(SuperbVehicleWeaponRule::enabled)
                .map(SuperbVehicleWeaponRule::weaponKey)
                .toList();
        return new SuperbVehicleAiPolicySnapshot(
                enabled,
                enabled ? mode : "OFF",
                selectedFactionId,
                doctrineId,
                numeric(SuperbVehicleAiModeProfile.Field.GUARD_RADIUS),
                numeric(SuperbVehicleAiModeProfile.Field.ACQUISITION_RANGE),
                numeric(SuperbVehicleAiModeProfile.Field.ENGAGEMENT_RANGE),
                numeric(SuperbVehicleAiModeProfile.Field.MOVEMENT_SPEED),
                toggle(SuperbVehicleAiModeProfile.Field.FRIENDLY_FIRE),
                debug,
                enabledWeaponKeys,
                numeric(SuperbVehicleAiModeProfile.Field.AWARENESS_FOV),
                integer(SuperbVehicleAiModeProfile.Field.DETECTION_DELAY),
                toggle(SuperbVehicleAiModeProfile.Field.CLOSE_DETECTION),
                numeric(SuperbVehicleAiModeProfile.Field.CLOSE_DISTANCE),
                toggle(SuperbVehicleAiModeProfile.Field.DAMAGE_ALERT),
                toggle(SuperbVehicleAiModeProfile.Field.FACTION_DEFENSE),
                numeric(SuperbVehicleAiModeProfile.Field.FACTION_DEFENSE_RADIUS),
                integer(SuperbVehicleAiModeProfile.Field.TARGET_RETENTION),
                toggle(SuperbVehicleAiModeProfile.Field.SOUND_DETECTION),
                numeric(SuperbVehicleAiModeProfile.Field.SOUND_GUNSHOT_RANGE),
                numeric(SuperbVehicleAiModeProfile.Field.SOUND_RELOAD_RANGE),
                numeric(SuperbVehicleAiModeProfile.Field.SOUND_BLOCK_BREAK_RANGE),
                numeric(SuperbVehicleAiModeProfile.Field.SOUND_BLOCK_PLACE_RANGE),
                integer(SuperbVehicleAiModeProfile.Field.WANDER_PAUSE_MIN),
                integer(SuperbVehicleAiModeProfile.Field.WANDER_PAUSE_MAX),
                integer(SuperbVehicleAiModeProfile.Field.PATROL_WAIT),
                numeric(SuperbVehicleAiModeProfile.Field.APPROACH_DISTANCE),
                numeric(SuperbVehicleAiModeProfile.Field.RETREAT_DISTANCE),
                toggle(SuperbVehicleAiModeProfile.Field.WEAPON_MINIMUM_RANGE_REPOSITION),
                "",
                toggle(SuperbVehicleAiModeProfile.Field.BURST_FIRE),
                integer(SuperbVehicleAiModeProfile.Field.BURST_MIN_SHOTS),
                integer(SuperbVehicleAiModeProfile.Field.BURST_MAX_SHOTS),
                integer(SuperbVehicleAiModeProfile.Field.BURST_PAUSE),
                weaponUseMode.name(),
                weaponsPerAttack,
                new CombatTargetPolicy(
                        targetSelector.selectedIds(),
                        targetTagRulesEnabled,
                        targetTagsAttackSameFaction,
                        targetIncludeTags,
                        targetExcludeTags),
                rules,
                new SuperbVehicleTargetPriorityPolicy(
                        targetPriorityMode,
                        personnelPriority,
                        groundVehiclePriority,
                        airVehiclePriority,
                        retaliationPriorityBonus,
                        currentTargetPriorityBonus,
                        targetSwitchThreshold),
                ammoPolicyScope,
                globalAmmoPolicy.toPolicy(),
                currentWeaponAmmoPolicies()
        );
    }

    private SuperbVehicleMovementSnapshot currentMovement() {
        // Writes the normalized yaw back into vehicleYaw before building the snapshot, so each
        // call also commits the box's value to the field.
        vehicleYaw = normalizeVehicleYawInput(decimal(vehicleYawBox, vehicleYaw));
        return new SuperbVehicleMovementSnapshot(
                combatMode,
                homeDimension,
                homeDefined,
                homeX,
                homeY,
                homeZ,
                vehicleX,
                vehicleY,
                vehicleZ,
                vehicleYaw,
                applyVehicleYaw,
                useCurrentVehicleAsHome,
                routeEditor.points().stream()
                        .map(point -> new SuperbVehicleWaypoint(point.x(), point.y(), point.z()))
                        .toList());
    }

    private boolean hasUnsavedChanges() {
        // Runs currentPolicy first, which syncs numeric and weapon-rule values, so checking for
        // changes also applies pending box edits to the fields.
        return viewModel.hasUnsavedChanges(currentPolicy()) || !currentMovement().equals(savedMovement);
    }

    /**
     * With nothing changed the screen leaves immediately. Otherwise it only raises the confirm
     * flag and closes any open picker, so a picker cannot stay over the dialog.
     */
    private void requestClose() {
        if (!hasUnsavedChanges()) {
            closeToParent();
            return;
        }
        closeConfirmOpen = true;
        closePicker();
    }

    /**
     * The layout here must match handleCloseConfirmClick exactly, or clicks land on the wrong
     * button. For a 400×300 editor: x = 60, y = 98, buttonY = 172, secondX = 400-style sum
     * 60+280-12-64 = 264, and firstX = 264-8-70 = 186.
     */
    private void renderCloseConfirm(GuiGraphics gui, int mouseX, int mouseY) {
        int panelWidth = 280;
        int panelHeight = 104;
        int x = (editorWidth() - panelWidth) / 2;
        int y = (editorHeight() - panelHeight) / 2;
        int buttonY = y + panelHeight - 30;
        int secondButtonWidth = 64;
        int firstButtonWidth = 70;
        int secondX = x + panelWidth - 12 - secondButtonWidth;
        int firstX = secondX - 8 - firstButtonWidth;
        gui.m_280168_().m_85836_();
        gui.m_280168_().m_85837_(0.0D, 0.0D, 1600.0D);
        gui.m_280509_(0, 0, editorWidth(), editorHeight(), -1342177280);
        TaczNpcFireUiTheme.drawPanel(gui, x, y, panelWidth, panelHeight);
        gui.m_280056_(f_96547_, tr("screen.tacznpcfire.close_unsaved_title"), x + 12, y + 12, -5767312, false);
        TaczNpcFireUiTheme.drawWrappedText(
                gui,
                f_96547_,
                tr("screen.tacznpcfire.close_unsaved_body"),
                x + 12,
                y + 34,
                panelWidth - 24,
                -1511688,
                2);
        // The first, wider button carries the close_unsaved_yes label, and its hover state comes
        // from the same rectangle the click handler tests.
        TaczNpcFireUiTheme.drawFlatButton(
                gui,
                f_96547_,
                firstX,
                buttonY,
                firstButtonWidth,
                18,
                tr("screen.tacznpcfire.close_unsaved_yes"),
                contains(firstX, buttonY, firstButtonWidth, 18, mouseX, mouseY),
                true);
        TaczNpcFireUiTheme.drawFlatButton(
                gui,
                f_96547_,
                secondX,
                buttonY,
                secondButtonWidth,
                18,
                tr("screen.tacznpcfire.close_unsaved_no"),
                contains(secondX, buttonY, secondButtonWidth, 18, mouseX, mouseY),
                true);
        gui.m_280168_().m_85849_();
    }

    /**
     * Every path returns true, so a click anywhere, even outside both buttons, is consumed while
     * the dialog is open.
     */
    private boolean handleCloseConfirmClick(double mouseX, double mouseY) {
        int panelWidth = 280;
        int panelHeight = 104;
        int x = (editorWidth() - panelWidth) / 2;
        int y = (editorHeight() - panelHeight) / 2;
        int buttonY = y + panelHeight - 30;
        int secondButtonWidth = 64;
        int firstButtonWidth = 70;
        int secondX = x + panelWidth - 12 - secondButtonWidth;
        int firstX = secondX - 8 - firstButtonWidth;
        if (contains(firstX, buttonY, firstButtonWidth, 18, mouseX, mouseY)) {
            // The confirm button leaves without saving; the flag is cleared first so the dialog is
            // not left raised.
            closeConfirmOpen = false;
            closeToParent();
            return true;
        }
        if (contains(secondX, buttonY, secondButtonWidth, 18, mouseX, mouseY)) {
            // The second button only hides the dialog and keeps all edits.
            closeConfirmOpen = false;
            return true;
        }
        return true;
    }

    private void closeToParent() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    /**
     * Looks the method up by mappedName first and uses officialName only if that lookup throws
     * NoSuchMethodException. Any reflective failure, including one from the invocation, is
     * rethrown as IllegalStateException naming officialName.
     */
    private static Object invokeBox(
            EditBox box,
            String mappedName,
            String officialName,
            Class<?>[] parameterTypes,
            Object... args) {
        try {
            Method method;
            try {
                method = EditBox.class.getMethod(mappedName, parameterTypes);
            } catch (NoSuchMethodException mapped) {
                method = EditBox.class.getMethod(officialName, parameterTypes);
            }
            return method.invoke(box, args);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not access EditBox method " + officialName, exception);
        }
    }

    /**
     * Tries the two I18n method names in turn and invokes the one found statically with the key
     * and format args. On any reflective failure it returns the key unchanged, so missing
     * translations show up as raw keys rather than errors.
     */
    private static String tr(String key, Object... args) {
        try {
            Method method;
            try {
                method = I18n.class.getMethod("m_118938_", String.class, Object[].class);
            } catch (NoSuchMethodException mapped) {
                method = I18n.class.getMethod("get", String.class, Object[].class);
            }
            return (String) method.invoke(null, key, args);
        } catch (ReflectiveOperationException exception) {
            return key;
        }
    }
}
