/*
 * Draws the weapon-rule page of the vehicle AI editor and runs its pop-up picker, which offers
 * choices for idle mode, combat mode, faction, target type and target mod. The weapon page takes
 * the rows it lists from editorContext.weaponOptions() and the state it shows for each row from
 * the drafts in weaponRules, then adds a detail panel for the weapon named by selectedWeaponKey.
 * The picker's state is held in picker and pickerScroll. openPicker and closePicker reset both,
 * and closePicker also refreshes the selection buttons. renderPicker and handlePickerClick each
 * rebuild the same option list and layout from the current state, so a clicked row index points at
 * the same option that was drawn there.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiEditorContext;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAmmoMode;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleFactionOption;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponOption;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponUseMode;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

final class SuperbVehicleAiConfigScreen extends Screen {
    /**
     * Each entry is compared with mode and is also lower-cased to build its label key, so
     * "AREA_PATROL" reads its label from "screen.tacznpcfire.vehicle_ai.mode.area_patrol".
     */
    private static final String[] MODES = new String[] { "OFF", "STATIONARY", "AREA_PATROL", "RETURN_ONLY", "ROUTE_PATROL" };
    /**
     * Lower-cased into combat_mode label keys in the same way, and compared with combatMode to
     * mark the selected row.
     */
    private static final String[] COMBAT_MODES = new String[] { "HOLD", "ADVANCE", "RETREAT" };
    private final SuperbVehicleAiEditorContext editorContext;
    private final CombatTargetSelectorModel targetSelector;
    private String mode;
    private String selectedFactionId;
    private SuperbVehicleWeaponUseMode weaponUseMode;
    private String combatMode;
    /**
     * Drafts are keyed by weapon option key. A weapon that has no entry here is skipped in the
     * list and gets no detail panel.
     */
    private final Map<String, WeaponRuleDraft> weaponRules = new LinkedHashMap<>();
    /**
     * NONE means no picker is open. renderPicker then draws nothing.
     */
    private Picker picker = Picker.NONE;
    private int pickerScroll;
    private int weaponRuleScroll;
    private String selectedWeaponKey = "";
    private EditBox weaponsPerAttackBox;
    private EditBox weaponPreferenceBox;
    private EditBox weaponAccuracyBox;
    private EditBox weaponFireWaitTicksBox;
    private EditBox ammoMagazineBox;
    private EditBox ammoReserveBox;
    private EditBox ammoReloadSecondsBox;
    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;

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
     * A color of -1 means no color swatch is drawn, because only values of zero or more get one. A
     * disabled option is drawn dimmed, never shows hover and ignores clicks. The four-argument
     * constructor makes the option enabled.
     */
    private record PickerOption(String key, String label, int color, boolean selected, boolean enabled) {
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
            for (SuperbVehicleFactionOption faction : editorContext.factionOptions()) {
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
}
