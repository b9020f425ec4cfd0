/*
 * Edits one vehicle's AI policy and movement settings in a client screen. Editor state lives in
 * mutable fields and in drafts: AmmoPolicyDraft objects and WeaponRuleDraft objects, each keyed by
 * weapon key. currentPolicy and currentMovement combine these with values read back from edit
 * boxes into immutable snapshots. hasUnsavedChanges compares those snapshots with the view model
 * and savedMovement, and requestClose uses that result to either leave at once or open a confirm
 * dialog. The dialog's drawing and click handling repeat the same layout arithmetic, and all text
 * goes through tr, which falls back to the raw key.
 */
package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.tacznpcfire.CombatTargetPolicy;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiEditorContext;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiPolicySnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAmmoMode;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAmmoPolicy;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleMovementSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleTargetPriorityPolicy;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWaypoint;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponAmmoPolicy;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponCrewRequirement;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponOption;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponPreference;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponRule;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponUseMode;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;

final class SuperbVehicleAiConfigScreen extends Screen {
    private final Screen parent;
    private final SuperbVehicleAiEditorContext editorContext;
    /**
     * Baseline that hasUnsavedChanges compares against with equals, so a newly built movement
     * snapshot only counts as unchanged if every field matches, including the waypoint list.
     */
    private SuperbVehicleMovementSnapshot savedMovement;
    private final SuperbVehicleAiConfigViewModel viewModel;
    private final CombatTargetSelectorModel targetSelector;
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
    /**
     * Either this policy or an entry of weaponAmmoPolicies is edited, depending on what
     * currentAmmoPolicyDraft returns; both are always written into the policy snapshot, along with
     * ammoPolicyScope.
     */
    private AmmoPolicyDraft globalAmmoPolicy;
    /**
     * Keyed by weapon key. A LinkedHashMap keeps insertion order, but output order comes from
     * editorContext.weaponOptions(), not from this map.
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
     * Final, so the vehicle position sent in every movement snapshot is the one captured when the
     * screen was built, whatever the editing.
     */
    private final double vehicleX;
    private final double vehicleY;
    private final double vehicleZ;
    private boolean useCurrentVehicleAsHome;
    private final PatrolRouteEditorModel routeEditor = new PatrolRouteEditorModel(64);

    /**
     * While true, handleCloseConfirmClick consumes every click, so the editor beneath cannot react
     * until the dialog is answered.
     */
    private boolean closeConfirmOpen;
    /**
     * Drafts whose key is missing from the current weapon options are kept here but dropped by
     * currentWeaponRules.
     */
    private final Map<String, WeaponRuleDraft> weaponRules = new LinkedHashMap<>();
    /**
     * These boxes may still be null, which is why syncAmmoPolicyValues and its callers check each
     * one before reading it.
     */
    private EditBox ammoMagazineBox;
    private EditBox ammoReserveBox;
    private EditBox ammoReloadSecondsBox;
    private EditBox vehicleYawBox;
    private boolean targetTagRulesEnabled;
    private boolean targetTagsAttackSameFaction;
    private String targetPriorityMode;
    private int personnelPriority;
    private int groundVehiclePriority;
    private int airVehiclePriority;
    private int retaliationPriorityBonus;
    private int currentTargetPriorityBonus;
    private int targetSwitchThreshold;
    private List<String> targetIncludeTags = List.of();
    private List<String> targetExcludeTags = List.of();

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

    private enum VehicleProfileFlyoutMode {
        NONE,
        LOAD,
        SAVE_AS
    }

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
         * Builds three keys from one name; for example, OVERVIEW gives
         * "screen.tacznpcfire.vehicle_ai.category.overview" plus ".title" and ".subtitle"
         * variants.
         */
        Category(String keyName) {
            String base = "screen.tacznpcfire.vehicle_ai.category." + keyName;
            this.labelKey = base;
            this.titleKey = base + ".title";
            this.subtitleKey = base + ".subtitle";
        }
    }

    private record AiSection(
            SuperbVehicleAiModeProfile.Page page,
            List<SuperbVehicleAiModeProfile.Field> fields,
            int offset,
            int height) {
    }

    private enum Picker {
        NONE,
        IDLE_MODE,
        COMBAT_MODE,
        FACTION,
        TARGET_TYPE,
        TARGET_MOD
    }

    private enum TargetTagFlyoutMode {
        NONE,
        INCLUDE,
        EXCLUDE
    }

    private record PickerOption(String key, String label, int color, boolean selected, boolean enabled) {
        /**
         * Shorthand that marks the option as enabled.
         */
        private PickerOption(String key, String label, int color, boolean selected) {
            this(key, label, color, selected, true);
        }
    }

    private record PickerLayout(
            SuperbVehicleAiEditorLayout.Bounds outer,
            SuperbVehicleAiEditorLayout.Bounds list,
            int rows,
            boolean anchored) {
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
}
