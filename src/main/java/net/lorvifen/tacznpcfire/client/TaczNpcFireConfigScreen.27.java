/*
 * Draws and handles clicks for a weapon-loadout editor that changes a draft
 * TaczNpcFirePolicySnapshot, with a gun page, a melee page and an NPC preview beside or below
 * each. Each render pass records clickable rectangles in gunPresetHits and weaponPoolControls.
 * Only rows inside the content area are recorded, so click handlers can only act on what was drawn
 * and a render must run before clicks are checked. The preset cursor and checkbox selection are
 * kept per shelf, indexed by presetShelf(). A preset click copies widget values into the draft
 * before the selection or cursor changes, then rebuilds the gun controls.
 */
package net.lorvifen.tacznpcfire.client;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.lorvifen.tacznpcfire.DwGunLoadout;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * The edited copy of the policy; every preview and weapon list on this screen reads from it.
     */
    private final TaczNpcFirePolicySnapshot draft;
    private Category activeCategory = Category.OVERVIEW;
    /**
     * Together with the three fields below, the rectangle used to decide which rows are drawn and
     * registered as hits, and to filter preset clicks.
     */
    private int contentAreaX;
    private int contentAreaY;
    private int contentAreaWidth;
    private int contentAreaHeight;
    private boolean leftGunHand;
    /**
     * One cursor and one checkbox selection per shelf; presetShelf() picks the slot, so its result
     * must stay in 0..2.
     */
    private final int[] gunPresetCursor = new int[3];
    private final DwEditorListSelection[] gunPresetChecked = {
            new DwEditorListSelection(), new DwEditorListSelection(), new DwEditorListSelection()
    };
    private final List<GunPresetHit> gunPresetHits = new ArrayList<>();
    /**
     * Bit mask of eligible presets: bit i set means choice i counts toward spawn chances.
     */
    private int eligibleGunPresets;
    /**
     * Treated as the sum of saved weights of eligible presets, because presetSpawnChance swaps the
     * cursor's saved weight out of it for the live field value.
     */
    private int totalPresetWeight;
    private final List<GunSlot> meleeSlots = new ArrayList<>();
    private final List<WeaponPoolControl> weaponPoolControls = new ArrayList<>();
    private final Set<class_339> scrollControlledWidgets = new HashSet<>();
    private class_1799 selectedGunStack = class_1799.field_8037;
    /**
     * -1 by default; -2 switches the melee panel title to the clear label.
     */
    private int selectedMeleeSlot = -1;
    private class_1799 selectedMeleeStack = class_1799.field_8037;

    private boolean isWidgetVisibleInContent(class_339 widget) {
        return widget != null && isRectVisibleInContent(widget.method_46426(), widget.method_46427(),
                widget.method_25368(), widget.method_25364());
    }

    /**
     * Strict overlap test, so touching edges do not count: with contentAreaX 100, a rect at x 80
     * and width 20 fails because 100 > 100 is false.
     */
    private boolean isRectVisibleInContent(int x, int y, int width, int height) {
        return x + width > contentAreaX && x < contentAreaX + contentAreaWidth
                && y + height > contentAreaY && y < contentAreaY + contentAreaHeight;
    }

    private void addScrollControlled(class_339 widget) {
        if (widget != null) scrollControlledWidgets.add(widget);
    }

    /**
     * A fixed toggle is taken out of the scroll-controlled set so it is no longer treated as
     * scrolling content.
     */
    private void markToggleFixed(Toggle toggle) {
        if (toggle == null) return;
        toggle.scrollContent = false;
        scrollControlledWidgets.remove(toggle.button);
    }

    /**
     * In DEFAULT mode it shows the current gun name and the weapon-pool rows for
     * currentGunPoolKind(); in any other mode it shows the preset list. Afterwards it may add a
     * dual-wield warning and always draws the preview.
     */
    private void renderGunSelector(class_332 context, int mouseX, int mouseY, int x, int cardY, int width) {
        WeaponPreviewLayout preview = weaponPreviewLayout(x, width, false);
        int boxW = preview.settingsWidth;

        int y = cardY + 24;
        int bodyY = y + gunBodyOffset();
        int bottomY = gunContentBottom(y, boxW);
        renderSectionPanel(context, x, cardY, boxW, bottomY - cardY, "screen.tacznpcfire.section.weapon_selection");
        DwGunLoadout.Pool pool = editedPresetPool();
        if (pool.mode == DwGunLoadout.Mode.DEFAULT) {
            WeaponPoolKind selectedKind = currentGunPoolKind();
            drawGunLines(context, loadoutGunName(gunPreviewStack(leftGunHand)), x + 32, bodyY + 116, boxW - 32, 0xD8DDE8);
            int poolY = currentGunDamageY(bodyY, boxW) + 59;
            renderSectionPanelLiteral(context, x, poolY - 6, boxW, bottomY - poolY + 6, weaponPoolLabel(selectedKind));
            renderWeaponPoolRows(context, mouseX, mouseY, x, poolY, boxW, selectedKind);
        } else {
            renderGunPresetList(context, mouseX, mouseY, x, bodyY + 110, boxW, pool);
        }

        class_1799 right = gunPreviewStack(false);
        class_1799 left = gunPreviewStack(true);
        // The warning applies only when dual wield is on and neither hand holds a native pair. The
        // right hand is checked first, so when both hands are ineligible only the right-hand
        // message appears.
        if (draft.dualWieldTacz && !DwGunLoadout.isNativePair(right) && !DwGunLoadout.isNativePair(left)) {
            String key = !DwGunLoadout.eligible(right, true) ? "screen.tacznpcfire.loadout.right_unavailable"
                    : !DwGunLoadout.eligible(left, true) ? "screen.tacznpcfire.loadout.left_unavailable" : "";
            if (!key.isEmpty()) drawGunLines(context, tr(key), x, bottomY + 4, boxW, 0xFFCC80);
        }
        // A side preview lines up with the card top. Otherwise the preview sits 44 px under the
        // panel, leaving room for the warning line drawn at bottomY + 4.
        int previewY = preview.sidePreview ? cardY + 6 : bottomY + 44;
        renderNpcPreview(context, preview.previewX, previewY, preview.previewWidth, mouseX, mouseY, right);
    }

    /**
     * An empty pool returns after the message, so no hit rectangles are recorded for it. Otherwise
     * it records a select-all hit with row -1, then one hit per visible row, then a footer naming
     * the cursor choice.
     */
    private void renderGunPresetList(class_332 context, int mouseX, int mouseY, int x, int y, int width, DwGunLoadout.Pool pool) {
        if (pool.choices.isEmpty()) {
            drawGunLines(context, tr("screen.tacznpcfire.loadout.empty"), x, y + 30, width, 0xFFC9DEFF);
            return;
        }

        DwEditorListSelection checked = gunPresetChecked[presetShelf()];
        int rowWidth = presetListWidth(width);
        boolean enabled = masterControlsEnabled();
        TaczNpcFireUiTheme.drawCheckbox(context, x + 4, y + 28, checked.all(pool.choices), enabled);
        String allLabel = tr("screen.tacznpcfire.editor.select_all");
        context.method_51433(field_22793, allLabel, x + 24, y + 30, 0xFFC9DEFF, false);
        // The select-all hit covers the checkbox plus the label width, 20 px tall.
        gunPresetHits.add(new GunPresetHit(-1, x, y + 24, 24 + field_22793.method_1727(allLabel), 20));

        int cursor = presetCursor(pool);
        boolean chance = pool.mode == DwGunLoadout.Mode.RANDOM;
        int rowY = y + 48;

        for (int index = 0; index < pool.choices.size(); index++) {
            DwGunLoadout.Choice choice = pool.choices.get(index);
            int rowHeight = presetRowHeight(pool, choice, width);
            // Hidden rows are neither drawn nor registered, but rowY still advances below, so
            // later rows keep stable positions while scrolling.
            if (isRectVisibleInContent(x, rowY, rowWidth, rowHeight - 2)) {
                // rowHeight - 2 leaves a 2 px gap between rows that belongs to no hit.
                boolean hovered = contains(x, rowY, rowWidth, rowHeight - 2, mouseX, mouseY);
                boolean current = index == cursor;
                TaczNpcFireUiTheme.drawSelectableListRow(context, x, rowY, rowWidth, rowHeight - 2, current, hovered);
                TaczNpcFireUiTheme.drawCheckbox(context, x + 4, rowY + 5, checked.contains(choice), enabled);
                class_1799 rightStack = editedGun(choice).stack();
                if (!rightStack.method_7960()) context.method_51427(rightStack, x + 22, rowY + 3);
                drawGunLines(context, presetRowLabel(choice), x + 42, rowY + 5, presetNameWidth(pool, width),
                        current ? 0xFFA7FF70 : 0xFFE8EEF8);
                // Spawn-chance boxes appear only in RANDOM mode.
                if (chance) {
                    int percent = presetSpawnChance(pool, index);
                    renderReadOnlyPercentBox(context, x + rowWidth - 70, rowY + 2, 66, 17, percent);
                }
                gunPresetHits.add(new GunPresetHit(index, x, rowY, rowWidth, rowHeight - 2));
            }
            rowY += rowHeight;
        }

        y = rowY + 10;
        class_1799 right = editedGun(pool.choices.get(cursor)).stack();
        renderSectionPanelLiteral(context, x, y, width, 36,
                tr("screen.tacznpcfire.loadout.position", cursor + 1, pool.choices.size()));
        drawGunLines(context, loadoutGunName(right), x + 32, y + 27, width - 32, 0xFFE8EEF8);
    }

    /**
     * Returns a share scaled so that 10000 is the whole, using the live weight field for the
     * cursor row. The typed value is clamped to 1..10000. Example: totalPresetWeight 10, cursor
     * saved weight 3 and typed 5 gives total 12, so the cursor row gets round(5 * 10000 / 12) =
     * 4167. An ineligible index returns 0.
     */
    private int presetSpawnChance(DwGunLoadout.Pool pool, int index) {
        if ((eligibleGunPresets & 1 << index) == 0) return 0;
        int cursor = presetCursor(pool);
        int savedWeight = pool.choices.get(cursor).weight();
        int cursorWeight = Math.max(1, Math.min(10000, intField("gunPresetWeight", savedWeight)));
        // The total is adjusted only when the cursor itself is eligible, because only then is its
        // saved weight part of totalPresetWeight.
        int total = totalPresetWeight + ((eligibleGunPresets & 1 << cursor) == 0 ? 0 : cursorWeight - savedWeight);
        int weight = index == cursor ? cursorWeight : pool.choices.get(index).weight();
        return (int) Math.round(weight * 10000D / total);
    }

    /**
     * Acts only on the first recorded hit under the mouse and returns true. It ignores clicks
     * outside the gun page, outside the content area, or while master controls are disabled.
     */
    private boolean handleGunPresetClick(double mouseX, double mouseY) {
        if (activeCategory != Category.GUN || !masterControlsEnabled()
                || !contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)) {
            return false;
        }
        DwGunLoadout.Pool pool = editedPresetPool();
        int shelf = presetShelf();
        DwEditorListSelection checked = gunPresetChecked[shelf];
        for (GunPresetHit hit : gunPresetHits) {
            if (!contains(hit.x, hit.y, hit.width, hit.height, mouseX, mouseY)) continue;
            // Widget values are copied into the draft before the selection or cursor changes, and
            // rebuildGunControls runs afterwards.
            syncDraftFromWidgets();
            if (hit.row < 0) {
                checked.toggleAll(pool.choices);
            } else if (mouseX < hit.x + 21) {
                checked.toggle(pool.choices.get(hit.row));
            } else {
                gunPresetCursor[shelf] = hit.row;
            }
            rebuildGunControls();
            return true;
        }
        return false;
    }

    private void drawGunLines(class_332 context, String text, int x, int y, int width, int color) {
        // Text wraps to at least 20 px, one line every 10 px.
        for (String line : DwEditorControlStyle.wrap(field_22793, text, Math.max(20, width))) {
            context.method_51433(field_22793, line, x, y, color, false);
            y += 10;
        }
    }

    /**
     * A shared loadout previews the pair pool for both hands. While a non-DEFAULT pool is the one
     * being edited, the preview follows the cursor choice. A native-pair right stack is shown in
     * both hands instead of the left stack.
     */
    private class_1799 gunPreviewStack(boolean offhand) {
        DwGunLoadout source = draft.gunLoadout;
        DwGunLoadout.Pool pool = source.shared ? source.pair
                : offhand ? source.left : source.right;
        if (pool == editedPresetPool() && pool.mode != DwGunLoadout.Mode.DEFAULT && !pool.choices.isEmpty()) {
            DwGunLoadout.Choice choice = pool.choices.get(presetCursor(pool));
            return offhand && !DwGunLoadout.isNativePair(choice.right().stack())
                    ? choice.left().stack()
                    : choice.right().stack();
        }
        // An unshared DEFAULT pool previews the off-hand weapon pool, passing the stored off-hand
        // weapon. Every other case shows the stored off-hand weapon itself.
        if (offhand) {
            return pool.mode == DwGunLoadout.Mode.DEFAULT && !source.shared
                    ? poolPreviewStack(weaponPool(WeaponPoolKind.OFFHAND), draft.storedOffhandWeapon)
                    : draft.storedOffhandWeapon;
        }
        if (pool.mode != DwGunLoadout.Mode.DEFAULT) return draft.storedRangedWeapon;
        return poolPreviewStack(draft.rangedWeaponPool, selectedGunStack);
    }

    /**
     * Stacks four areas in the settings column: the header, the player melee grid, the
     * selected-melee pool rows and the motion-set list. The melee slots are rebuilt on every
     * render, so their positions match the current layout.
     */
    private void renderMeleeSelector(class_332 context, int mouseX, int mouseY, int x, int cardY, int width) {
        WeaponPreviewLayout preview = weaponPreviewLayout(x, width, true);
        boolean verticalPreview = !preview.sidePreview;
        int boxW = preview.settingsWidth;
        int controlW = boxW;
        int previewX = preview.previewX;
        int previewW = preview.previewWidth;
        int y = cardY + 24 + 62 + weaponSelectorExtraOffset(true);
        int gridY = y + 18;
        int poolH = weaponPoolRowsHeight(draft.meleeWeaponPool, boxW);
        int selectedY = gridY + 112;
        // The pool rows start where the selected-melee panel starts; leftBottom is their bottom
        // plus 34 px of padding.
        int poolY = selectedY;
        int leftBottom = poolY + poolH + 34;
        renderSectionPanel(context, x, cardY, boxW, Math.max(36, y - cardY - 10), "screen.tacznpcfire.section.weapon_selection");
        renderSectionPanel(context, x, y - 6, boxW, Math.max(36, selectedY - y - 4), "screen.tacznpcfire.player_melee");
        addFrameHover(x, y - 1, Math.min(controlW, 190), 18, "tooltip.tacznpcfire.player_melee");
        rebuildMeleeSlots(x, gridY, controlW);
        if (meleeSlots.isEmpty()) {
            context.method_51433(field_22793, tr("screen.tacznpcfire.no_melee"), x, gridY + 4, 0xC8CDD8, false);
        } else {
            for (GunSlot entry : meleeSlots) {
                boolean selected = weaponPoolContains(draft.meleeWeaponPool, entry.stack);
                TaczNpcFireUiTheme.drawItemSlot(context, entry.x - 2, entry.y - 2, 22, 22, selected);
                renderItemStackIsolated(context, entry.stack, entry.x, entry.y);
            }
        }
        class_1799 displayed = poolPreviewStack(draft.meleeWeaponPool, selectedMeleeStack);
        String selectedLabel = selectedMeleeSlot == -2 ? tr("screen.tacznpcfire.selected_melee_clear")
                : weaponPoolLabel(WeaponPoolKind.MELEE);
        selectedLabel = trimToWidth(selectedLabel, Math.min(controlW + 120, width));
        renderSectionPanelLiteral(context, x, selectedY - 6, boxW, Math.max(36, leftBottom - selectedY + 6),
                selectedLabel);
        addFrameHover(x, selectedY - 1, Math.min(controlW + 120, width), 18, "tooltip.tacznpcfire.selected_melee");
        renderWeaponPoolRows(context, mouseX, mouseY, x, poolY, boxW, WeaponPoolKind.MELEE);
        class_1799 selectedStack = displayed;
        List<String> motionSet = meleeMotionSet(selectedStack);
        int motionH = motionSetHeight(motionSet);
        int previewBottom = cardY + 222;
        // With a side preview, the motion panel also drops below the preview's bottom (cardY +
        // 222), so it never overlaps the preview.
        int motionY = verticalPreview ? leftBottom + 16 : Math.max(leftBottom + 16, previewBottom + 16);
        int motionW = boxW;
        renderSectionPanel(context, x, motionY, motionW, motionH, "screen.tacznpcfire.motion_set");
        int motionTextY = motionY + 22;
        int textWidth = motionW - 24;
        for (String descriptor : motionSet) {
            context.method_51433(field_22793, trimToWidth(descriptor, textWidth), x + 12, motionTextY, 0xD8DDE8, false);
            motionTextY += 14;
        }
        addFrameHover(x, motionY, motionW, motionH, "tooltip.tacznpcfire.motion_set");
        int meleePreviewY = verticalPreview ? motionY + motionH + 16 : cardY + 6;
        renderNpcPreview(context, previewX, meleePreviewY, previewW, mouseX, mouseY, selectedStack);
    }

    /**
     * Draws a weapon pool and registers its controls by action code. The codes are 4 for the event
     * toggle, 2 for the equal button, 7 for select-all, 8 for deleting the selection, 9 for a row
     * body and 0 for a row's x button. Index -1 marks controls that apply to the whole pool.
     * Returns the block height.
     */
    private int renderWeaponPoolRows(class_332 context, int mouseX, int mouseY, int x, int y, int width, WeaponPoolKind kind) {
        List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool = weaponPool(kind);
        DwEditorListSelection checked = weaponPoolSelection(kind);
        checked.retain(pool);
        // The list width is clamped to 220..520, so width 600 gives 520 and width 180 gives 220.
        int listWidth = Math.max(220, Math.min(width, 520));
        if (pool == null || pool.isEmpty()) {
            context.method_51433(field_22793, tr("screen.tacznpcfire.weapon_pool_empty"), x, y + 18, 0xFFC9DEFF, false);
            return weaponPoolRowsHeight(pool, listWidth);
        }

        int total = WeightedPoolEditorModel.totalWeaponPoolWeight(pool);
        context.method_51433(field_22793, poolChanceTotalMessage(total), x, y + 18, poolChanceTotalColor(total), false);

        int eventY = y + 34;
        boolean initEvent = weaponPoolInitEvent(kind);
        renderPoolEventToggleRow(context, mouseX, mouseY, x, eventY, x + 112, 52, initEvent);
        weaponPoolControls.add(new WeaponPoolControl(kind, -1, 4, x + 112, eventY, 52, 18));

        int controlY = y + 58;
        int averageX = x + listWidth - 146;
        weaponPoolControls.add(new WeaponPoolControl(kind, -1, 2, averageX, controlY, 58, 18));
        renderFlatButton(context, averageX, controlY, 58, 18, tr("screen.tacznpcfire.weapon_pool_equal"),
                contains(averageX, controlY, 58, 18, mouseX, mouseY), true);

        TaczNpcFireUiTheme.drawCheckbox(context, x + 4, controlY + 3, checked.all(pool), true);
        weaponPoolControls.add(new WeaponPoolControl(kind, -1, 7, x, controlY, 22, 18));
        context.method_51433(field_22793, tr("screen.tacznpcfire.editor.select_all"), x + 24, controlY + 5,
                0xFFC9DEFF, false);

        boolean selected = checked.any(pool);
        renderFlatButton(context, x + listWidth - 82, controlY, 82, 18,
                tr("screen.tacznpcfire.editor.delete"),
                contains(x + listWidth - 82, controlY, 82, 18, mouseX, mouseY), selected);
        // The delete-selection control is registered only while something is checked, so clicking
        // its disabled drawing does nothing.
        if (selected) weaponPoolControls.add(new WeaponPoolControl(kind, -1, 8, x + listWidth - 82, controlY, 82, 18));

        int rowStart = y + 82;
        int rowY = rowStart;
        for (int index = 0; index < pool.size(); index++) {
            TaczNpcFirePolicySnapshot.WeaponPoolEntry entry = pool.get(index);
            // Blank entries are skipped, but index still counts them, so a control's index always
            // matches its pool position.
            if (entry == null || entry.stack == null || entry.stack.method_7960()) continue;
            int rowHeight = weaponPoolRowHeight(entry, listWidth);
            boolean hovered = contains(x, rowY, listWidth, rowHeight - 2, mouseX, mouseY);
            TaczNpcFireUiTheme.drawSelectableListRow(context, x, rowY, listWidth, rowHeight - 2,
                    checked.contains(entry), hovered);
            TaczNpcFireUiTheme.drawCheckbox(context, x + 4, rowY + 6, checked.contains(entry), true);
            context.method_51427(entry.stack, x + 22, rowY + 3);
            context.method_51431(field_22793, entry.stack, x + 22, rowY + 3);
            int deleteX = x + listWidth - 18;
            int percentX = deleteX - 78;
            int textY = rowY + 6;
            for (String line : DwEditorControlStyle.wrap(field_22793, entry.stack.method_7954().getString(),
                    Math.max(20, listWidth - 144))) {
                context.method_51433(field_22793, line, x + 42, textY, 0xFFE8EEF8, false);
                textY += 10;
            }
            TaczNpcFireUiTheme.drawVerticalDivider(context, percentX - 4, rowY + 2, 1, rowHeight - 6, 0x44596570);
            // The row-body hit stops 5 px before the percent column, so it does not overlap the
            // percent box or the x button.
            weaponPoolControls.add(new WeaponPoolControl(kind, index, 9, x, rowY, Math.max(1, percentX - x - 5), rowHeight - 2));
            // Centres the 18 px controls in the row; a row height of 24 gives an offset of 2.
            int controlY2 = rowY + (rowHeight - 2 - 18) / 2;
            // A single entry holds all the weight, so its percent is shown read-only.
            if (pool.size() == 1) {
                renderReadOnlyPercentBox(context, percentX, controlY2, 72, 18, entry.weight);
            } else {
                renderWeaponPoolPercentBox(context, mouseX, mouseY, kind, index, percentX, controlY2, 72, 18, entry.weight);
            }
            weaponPoolControls.add(new WeaponPoolControl(kind, index, 0, deleteX, controlY2, 18, 18));
            renderFlatButton(context, deleteX, controlY2, 18, 18, "x",
                    contains(deleteX, controlY2, 18, 18, mouseX, mouseY), true);
            rowY += rowHeight;
        }
        return weaponPoolRowsHeight(pool, listWidth);
    }

    /**
     * Row -1 is the select-all line; any other value is an index into pool.choices.
     */
    private record GunPresetHit(int row, int x, int y, int width, int height) {
    }

    private enum WeaponPoolKind {
        RANGED,
        OFFHAND,
        MELEE
    }

    /**
     * Splits a card between the settings column and the NPC preview. sidePreview means the preview
     * sits beside the settings rather than below them.
     */
    private static final class WeaponPreviewLayout {
        final int settingsWidth;
        final int previewX;
        final int previewWidth;
        final boolean sidePreview;

        WeaponPreviewLayout(int settingsWidth, int previewX, int previewWidth, boolean sidePreview) {
            this.settingsWidth = settingsWidth;
            this.previewX = previewX;
            this.previewWidth = previewWidth;
            this.sidePreview = sidePreview;
        }
    }

    /**
     * One clickable rectangle from the last render. action is the code listed above, and index is
     * the pool entry or -1.
     */
    private static final class WeaponPoolControl {
        final WeaponPoolKind kind;
        final int index;
        final int action;
        final int x;
        final int y;
        final int width;
        final int height;

        WeaponPoolControl(WeaponPoolKind kind, int index, int action, int x, int y, int width, int height) {
            this.kind = kind;
            this.index = index;
            this.action = action;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            return TaczNpcFireConfigScreen.contains(x, y, width, height, mouseX, mouseY);
        }
    }

    /**
     * The display name is read once at construction.
     */
    private static final class GunSlot {
        final int slot;
        final class_1799 stack;
        final int x;
        final int y;
        final String name;

        GunSlot(int slot, class_1799 stack, int x, int y) {
            this.slot = slot;
            this.stack = stack;
            this.x = x;
            this.y = y;
            this.name = stack.method_7954().getString();
        }
    }

    /**
     * An on/off switch with its button and label position. scrollContent starts true and is
     * cleared by markToggleFixed.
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

        class_2561 message() {
            return TaczNpcFireText.literal(tr(value
                    ? "screen.tacznpcfire.on" : "screen.tacznpcfire.off"));
        }
    }

}
