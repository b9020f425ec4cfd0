/*
 * Client-side editor screen for one vehicle's AI settings, keyed by entityId, which holds an
 * editable copy of the policy and movement state and sends it to the server through
 * TaczNpcFireNetwork. Its choosers all go through one picker: a popup whose options, layout,
 * scroll and apply step are chosen by the current Picker value. Two flyouts, clone "save as" and
 * vehicle profile load/save-as, are opened by methods that first sync pending box values and close
 * the other popups, so only one is open at a time. Server replies come back through the
 * package-visible receive methods, which update the cached name lists and status text and re-run
 * m_169413_ then m_7856_ when the matching flyout is open. Saving a clone or profile works in two
 * steps: a name already in the cached list first arms an overwrite flag and shows a warning, and
 * only a second request sends it.
 */
package net.lorvifen.tacznpcfire.client;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.lorvifen.tacznpcfire.EntityCloneKind;
import net.lorvifen.tacznpcfire.EntityCloneStorage;
import net.lorvifen.tacznpcfire.EntityCloneSummary;
import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.SuperbVehicleAiProfileCodec;
import net.lorvifen.tacznpcfire.SuperbVehicleAiProfileStorage;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiEditorContext;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiPolicySnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiProfileSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleFactionOption;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleMovementSnapshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

final class SuperbVehicleAiConfigScreen extends Screen {
    /**
     * Gate for the vehicle AI feature; save() does nothing while it reports locked.
     */
    private final ServerAiEditorLock aiLock = new ServerAiEditorLock(ServerAiPolicy.Feature.VEHICLE_AI);
    private final int entityId;
    private final SuperbVehicleAiEditorContext editorContext;
    private final SuperbVehicleAiConfigViewModel viewModel;
    private final CombatTargetSelectorModel targetSelector;
    private SuperbVehicleMovementSnapshot savedMovement;
    private boolean enabled;
    private String mode;
    private String selectedFactionId;
    private String combatMode;
    /**
     * Cleared by save(), so a successful save drops any pending close confirmation.
     */
    private boolean closeConfirmOpen;
    private String cloneStatus = "";
    private int cloneStatusColor = 0xFFC9DEFF;
    /**
     * Keyed by weapon key; insertion order is kept for display, and selectedWeaponKey "" matches
     * no entry, so the weapon controls show off and the preference box is inactive.
     */
    private final Map<String, WeaponRuleDraft> weaponRules = new LinkedHashMap<>();
    private Picker picker = Picker.NONE;
    private int pickerScroll;
    private String selectedWeaponKey = "";
    private final Map<SuperbVehicleAiModeProfile.Field, Button> toggleButtons =
            new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private Button enabledButton;
    private Button modeButton;
    private Button factionButton;
    private Button combatModeButton;
    private Button weaponUseModeButton;
    private Button weaponEnabledButton;
    private EditBox weaponPreferenceBox;
    private Button weaponCrewRequirementButton;
    private Button weaponPauseMovementButton;
    private EditBox vehicleYawBox;
    private int targetEntityScroll;
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private boolean cloneSaveAsOpen;
    private EditBox cloneSaveNameBox;
    private String cloneSaveName = "";
    private final List<String> vehicleCloneNames = new ArrayList<>();
    private int cloneSaveScroll;
    /**
     * Set by the first save attempt on an existing clone name; the next attempt overwrites. Reset
     * whenever the flyout opens or closes.
     */
    private boolean cloneSaveOverwriteArmed;
    /**
     * Default path, replaced with the server's root plus "/vehicle" once a clone library reply
     * arrives.
     */
    private String cloneLibraryRoot = "config/lorvifen_warfare/entity_clones/vehicle";
    private VehicleProfileFlyoutMode vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
    private EditBox vehicleProfileBox;
    private final List<String> vehicleProfileNames = new ArrayList<>();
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
    private String vehicleProfileRoot = "config/lorvifen_warfare/vehicle_ai/profiles";
    private String vehicleProfileStatus = "";
    private int vehicleProfileStatusColor = 0xFFC9DEFF;
    private final Map<SuperbVehicleAiModeProfile.Page, Button> aiPageButtons =
            new EnumMap<>(SuperbVehicleAiModeProfile.Page.class);

    private enum VehicleProfileFlyoutMode {
        NONE,
        LOAD,
        SAVE_AS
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

    /**
     * The short constructor makes an option enabled by default.
     */
    private record PickerOption(String key, String label, int color, boolean selected, boolean enabled) {
        private PickerOption(String key, String label, int color, boolean selected) {
            this(key, label, color, selected, true);
        }
    }

    /**
     * anchored is always false as built by pickerLayout.
     */
    private record PickerLayout(SuperbVehicleAiEditorLayout.Bounds outer,
                                 SuperbVehicleAiEditorLayout.Bounds list,
                                 int rows, boolean anchored) {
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

        for (SuperbVehicleFactionOption option : editorContext.factionOptions()) {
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

}
