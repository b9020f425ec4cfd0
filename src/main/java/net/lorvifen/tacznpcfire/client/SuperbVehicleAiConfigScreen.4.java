/*
 * Draws and edits the draft AI settings for one vehicle: weapon use mode, weapons per attack, an
 * ammo policy that is either global or per weapon, and a rule draft for each weapon key. Edits
 * change in-memory drafts through small cycle and toggle methods, which also update the labels of
 * the buttons the screen keeps. Text boxes get their settings, value, filter, responder and focus
 * through invokeBox, with null boxes ignored. Each frame, renderScaled refreshes the server lock
 * and applies the editor scale, and renderScreen draws the panel, the active category, the widgets
 * and then any open overlays.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAmmoMode;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAmmoPolicyScope;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleMovementSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponCrewRequirement;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponOption;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponUseMode;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

final class SuperbVehicleAiConfigScreen extends Screen {
    /**
     * Which picker overlay is open; any value other than NONE counts as an open overlay in
     * renderScreen.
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
     * Whether the target tag flyout is closed or open for the include or the exclude list.
     */
    private enum TargetTagFlyoutMode {
        NONE,
        INCLUDE,
        EXCLUDE
    }

    private enum VehicleProfileFlyoutMode {
        NONE,
        LOAD,
        SAVE_AS
    }

    /**
     * Refreshed at the start of every frame; while it reports locked, the header status shows the
     * vehicle-disabled message in place of the profile or clone status.
     */
    private final ServerAiEditorLock aiLock =
            new ServerAiEditorLock(ServerAiPolicy.Feature.VEHICLE_AI);
    private final EditorHelpController helpController = new EditorHelpController();
    private Category activeCategory = Category.OVERVIEW;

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
    private AmmoPolicyDraft globalAmmoPolicy;
    /**
     * Per-weapon ammo drafts keyed by weapon key, created lazily by ammoPolicyForWeapon; a null
     * key is stored under the empty string.
     */
    private final Map<String, AmmoPolicyDraft> weaponAmmoPolicies = new LinkedHashMap<>();

    private boolean closeConfirmOpen;
    private String cloneStatus = "";
    private int cloneStatusColor = 0xFFC9DEFF;

    /**
     * Rule drafts keyed by weapon key; when selectedWeaponKey has no entry, the rule toggles below
     * do nothing.
     */
    private final Map<String, WeaponRuleDraft> weaponRules = new LinkedHashMap<>();
    private Picker picker = Picker.NONE;
    /**
     * Index of the first overview section drawn; renderOverview clamps it on every frame.
     */
    private int overviewScroll;
    private String selectedWeaponKey = "";
    /**
     * Kept after the widgets are built so the cycle and toggle methods can relabel them in place.
     */
    private Button weaponUseModeButton;
    private EditBox weaponsPerAttackBox;
    private Button weaponCrewRequirementButton;
    private Button weaponPauseMovementButton;
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private boolean cloneSaveAsOpen;
    private VehicleProfileFlyoutMode vehicleProfileFlyoutMode = VehicleProfileFlyoutMode.NONE;
    private String vehicleProfileStatus = "";
    private int vehicleProfileStatusColor = 0xFFC9DEFF;
    private boolean crewSourceFlyoutOpen;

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

}
