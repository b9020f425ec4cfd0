/*
 * Builds the widgets of a client-side screen that edits a vehicle's AI settings and weapon rules
 * from values held in the screen's own fields. The AI page has four identity rows (mode, faction,
 * combat mode, vehicle yaw), a quick-view list of pages and a scrolled list of per-page sections
 * of toggles and numeric boxes. The weapon page has a use-policy row, a weapon list and a detail
 * panel for the selected weapon's rule draft and ammo policy. Widgets read their starting text
 * from the fields, and responders or button callbacks write edits back. Every area also registers
 * help regions whose text lambdas are only evaluated when the help is shown, so they always read
 * the current state.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiEditorContext;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAmmoMode;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponOption;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponUseMode;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

/**
 * Screen whose widget builders place every control from SuperbVehicleAiEditorLayout bounds and
 * skip any control whose bounds would leave the scroll viewport.
 */
final class SuperbVehicleAiConfigScreen extends Screen {
    private final SuperbVehicleAiEditorContext editorContext;
    private final EditorHelpController helpController = new EditorHelpController();
    /**
     * Starts on OVERVIEW; its subtitleKey is the help body for both the AI body region and the
     * weapon rules region.
     */
    private Category activeCategory = Category.OVERVIEW;

    /**
     * Compared as a string against "OFF": in that mode the page buttons are built but inactive,
     * and no section widgets are added.
     */
    private String mode;
    private SuperbVehicleWeaponUseMode weaponUseMode;
    private int weaponsPerAttack;
    private String combatMode;
    private double vehicleYaw;
    /**
     * Set to true by any edit of the yaw box, so a typed yaw is marked separately from the value
     * the box was filled with.
     */
    private boolean applyVehicleYaw;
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
     * Rule drafts keyed by weapon option key, kept in insertion order; a selected weapon with no
     * entry gets no detail widgets.
     */
    private final Map<String, WeaponRuleDraft> weaponRules = new LinkedHashMap<>();
    /**
     * Clamped to the range allowed by the visible sections each time the AI widgets are built, so
     * a stale offset from a longer layout cannot push sections out of view.
     */
    private int aiScroll;
    private int weaponRuleScroll;
    /**
     * An empty key means no weapon is selected; it is reset to empty whenever the context offers
     * no weapons.
     */
    private String selectedWeaponKey = "";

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
    private EditBox routeXBox;
    private EditBox routeYBox;
    private EditBox routeZBox;
    private EditBox vehicleYawBox;
    /**
     * Hold only the fields whose controls passed the viewport check in the latest build, so a
     * field that is scrolled away has no entry.
     */
    private final Map<SuperbVehicleAiModeProfile.Field, EditBox> numericBoxes = new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private final Map<SuperbVehicleAiModeProfile.Field, Button> toggleButtons = new EnumMap<>(SuperbVehicleAiModeProfile.Field.class);
    private final Map<SuperbVehicleAiModeProfile.Page, Button> aiPageButtons = new EnumMap<>(SuperbVehicleAiModeProfile.Page.class);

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
     * The identity buttons pass IDLE_MODE, FACTION or COMBAT_MODE to openPicker.
     */
    private enum Picker {
        NONE,
        IDLE_MODE,
        COMBAT_MODE,
        FACTION,
        TARGET_TYPE,
        TARGET_MOD
    }

}
