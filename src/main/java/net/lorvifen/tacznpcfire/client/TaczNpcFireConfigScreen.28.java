/*
 * Draws the armor tab of the config screen from the draft policy snapshot: the armor stacks
 * rebuilt into armorSlots, a four-slot draft set with its add/save and clear buttons, and a
 * weighted, scrollable pool of saved sets with checkboxes and batch actions, followed by an NPC
 * preview. Each interactive element is drawn and also appended to armorPoolControls as an
 * ArmorPoolControl carrying a pool index (-1 for panel-wide controls) and an action code, so a
 * point can later be mapped back to what was drawn there. The instance fields
 * selectedArmorDraftSlot, editingArmorPoolIndex and armorPoolScroll steer what is drawn, while
 * armorPoolList* and armorPoolScrollbarDragging hold list geometry and drag state between frames.
 * Vertical placement is fixed offsets from selectorCardTop, and only the pool panel's bottom and
 * the visible row count depend on ArmorCategoryLayout.
 */
package net.lorvifen.tacznpcfire.client;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.List;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.minecraft.class_1058;
import net.minecraft.class_1723;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {
    private final TaczNpcFirePolicySnapshot draft;
    private final List<GunSlot> armorSlots = new ArrayList<>();
    private final DwEditorListSelection armorChecked = new DwEditorListSelection();
    private final List<ArmorPoolControl> armorPoolControls = new ArrayList<>();
    private int selectedArmorDraftSlot;
    private int editingArmorPoolIndex = -1;
    private int armorPoolScroll;
    private int armorPoolListX;
    private int armorPoolListY;
    private int armorPoolListWidth;
    private int armorPoolListHeight;
    private boolean armorPoolScrollbarDragging;

    /**
     * Horizontal split between the settings column and the NPC preview; when sidePreview is false
     * the preview is stacked below instead.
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
     * Hit region recorded during rendering; index is the pool row it acts on, or -1 for controls
     * not tied to a row, and action selects the operation.
     */
    private static final class ArmorPoolControl {
        final int index;
        final int action;
        final int x;
        final int y;
        final int width;
        final int height;
        /**
         * Rows pass true here for their checkbox; every panel-level control passes false.
         */
        final boolean poolListClipped;

        ArmorPoolControl(int index, int action, int x, int y, int width, int height, boolean poolListClipped) {
            this.index = index;
            this.action = action;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.poolListClipped = poolListClipped;
        }

        boolean contains(double mouseX, double mouseY) {
            return TaczNpcFireConfigScreen.contains(x, y, width, height, mouseX, mouseY);
        }
    }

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
            // The display name is resolved once at construction, so it is not refreshed if the
            // stack changes afterwards.
            this.name = stack.method_7954().getString();
        }
    }

    private void renderArmorSelector(class_332 graphics, int mouseX, int mouseY, int x, int top, int width) {
        final WeaponPreviewLayout layout = weaponPreviewLayout(x, width, true);
        final boolean compact = !layout.sidePreview;
        final int leftWidth = layout.settingsWidth;
        final int contentWidth = leftWidth;
        final int previewX = layout.previewX;
        final int previewWidth = layout.previewWidth;

        final int selectorCardTop = top + 60;
        final int poolCount = draft.armorPool == null ? 0 : draft.armorPool.size();
        // Clamped before measuring and drawing, so a pool that shrank since the last frame cannot
        // leave the scroll offset past its end.
        armorPoolScroll = ArmorCategoryLayout.clampPoolScroll(poolCount, armorPoolScroll);
        final ArmorCategoryLayout.Metrics armorLayout = ArmorCategoryLayout.measure(poolCount, layout.sidePreview);
        final int wearableCardTop = selectorCardTop + 18;
        // Offsets used below, relative to selectorCardTop (top + 60): wearable slots +18, draft
        // card +130, draft slots +150, draft buttons +202, pool helper +238, batch row and column
        // headers +298, rows +322.
        final int wearableCardBottom = selectorCardTop + armorLayout.leftBottomOffset();

        final int draftCardTop = selectorCardTop + 130;
        final int h2HelperTop = selectorCardTop + 238;

        final int wearableSelectorTop = top;
        // The height works out to (top + 190 - 6) - top - 4 = 180 regardless of top, so the
        // Math.max floor of 36 never applies here.
        renderSectionPanel(graphics, x, wearableSelectorTop, leftWidth,
                Math.max(36, draftCardTop - 6 - wearableSelectorTop - 4),
                "screen.tacznpcfire.player_armor");
        addFrameHover(x, selectorCardTop - 1, Math.min(contentWidth, 190), 18, "tooltip.tacznpcfire.player_armor");

        rebuildArmorSlots(x, wearableCardTop, contentWidth);
        if (armorSlots.isEmpty()) {
            graphics.method_51433(field_22793, tr("screen.tacznpcfire.no_armor"), x,
                    wearableCardTop + 4, 13159896, false);
        } else {
            for (GunSlot slot : armorSlots) {
                final int selectedX = slot.x - 2;
                final int selectedY = slot.y - 2;
                // Hover is tested on the 22-pixel cell drawn two pixels up and left of the slot
                // origin, matching the cell passed to renderArmorSlotCell.
                final boolean hovered = contains(selectedX, selectedY, 22, 22, mouseX, mouseY);
                renderArmorSlotCell(graphics, slot.stack, armorSlotIndexForStack(slot.stack),
                        selectedX, selectedY, 22, false, hovered);
            }
        }

        // The edited index is shown 1-based, so editingArmorPoolIndex 0 reads as set 1; -1 means a
        // new set is being composed.
        final String editTitle = editingArmorPoolIndex >= 0
                ? tr("screen.tacznpcfire.armor_pool_editing", editingArmorPoolIndex + 1)
                : tr("screen.tacznpcfire.armor_pool_new_set");
        final String draftText = tr("screen.tacznpcfire.armor_draft_set") + " - " + editTitle;
        final String clippedDraftText = trimToWidth(draftText, Math.min(contentWidth, 260));
        renderSectionPanelLiteral(graphics, x, draftCardTop - 6,
                leftWidth, Math.max(36, h2HelperTop - draftCardTop - 4), clippedDraftText);

        final int draftSlotsTop = selectorCardTop + 150;
        final int draftSlotSize = 24;
        // Stride is (contentWidth - 24) / 3 clamped to 50..58; with contentWidth 200 it is 176 / 3
        // = 58, so the four cells span 24 + 174 = 198 and start at x + (200 - 198) / 2 = x + 1.
        final int draftSlotStride = Math.max(50, Math.min(58, Math.max(1, contentWidth - 24) / 3));
        final int draftSlotsWidth = draftSlotSize + draftSlotStride * 3;
        // With contentWidth 150 the stride floors at 50, the span becomes 174 and the negative
        // offset -12 is clamped to 0, so the cells run past the centering width instead of
        // shifting left.
        int draftSlotX = x + Math.max(0, (Math.min(contentWidth, 260) - draftSlotsWidth) / 2);
        for (int slot = 0; slot < 4; slot++) {
            final class_1799 stack = armorDraftSlot(slot);
            final int cellX = draftSlotX - 2;
            final int cellY = draftSlotsTop - 2;
            final boolean selected = selectedArmorDraftSlot == slot;
            final boolean hovered = contains(cellX, cellY, draftSlotSize, draftSlotSize, mouseX, mouseY);
            renderArmorSlotCell(graphics, stack, slot, cellX, cellY, draftSlotSize,
                    selected, hovered);
            graphics.method_51433(field_22793, trimToWidth(tr(armorSlotLabelKey(slot)), 54),
                    cellX, draftSlotsTop + draftSlotSize + 2,
                    selected ? -5767312 : -3547393, false);
            // Draft slot cells register actions 10 to 13, one per slot index, with no pool index.
            armorPoolControls.add(new ArmorPoolControl(-1, 10 + slot, cellX, cellY,
                    draftSlotSize, draftSlotSize, false));
            // The tooltip area of 50 by 42 covers both the 24-pixel cell and the label beneath it.
            addFrameHover(cellX, cellY, 50, 42, "tooltip.tacznpcfire.armor_draft_slot");
            draftSlotX += draftSlotStride;
        }

        final int draftButtonsTop = selectorCardTop + 202;
        final int draftButtonWidth = 82;
        final String addArmorLabel = editingArmorPoolIndex >= 0
                ? tr("screen.tacznpcfire.armor_pool_save_set")
                : tr("screen.tacznpcfire.armor_pool_add_set");
        // Action codes 1, 2 and 3 belong to the three draft buttons; the first is labelled save
        // while a pool set is being edited and add otherwise.
        addArmorPoolControl(graphics, mouseX, mouseY, -1, 1,
                x, draftButtonsTop, draftButtonWidth, addArmorLabel);
        addArmorPoolControl(graphics, mouseX, mouseY, -1, 2,
                x + draftButtonWidth + 8, draftButtonsTop, draftButtonWidth,
                tr("screen.tacznpcfire.armor_pool_clear_slot"));
        addArmorPoolControl(graphics, mouseX, mouseY, -1, 3,
                x + (draftButtonWidth + 8) * 2, draftButtonsTop, draftButtonWidth,
                tr("screen.tacznpcfire.armor_pool_clear_set"));
        final String poolLabel = armorPoolLabel();
        final int listTextWidth = Math.max(1, Math.min(420, leftWidth));
        final int poolWeight = WeightedPoolEditorModel.totalArmorPoolWeight(draft.armorPool);

        final int poolPanelTop = h2HelperTop - 6;
        // The pool panel stretches from helper top - 6 down to the layout's left bottom, i.e.
        // leftBottomOffset - 232 pixels, but never shorter than 36.
        final int poolPanelHeight = Math.max(36, wearableCardBottom - poolPanelTop);
        renderSectionPanelLiteral(graphics, x, poolPanelTop, leftWidth, poolPanelHeight,
                trimToWidth(poolLabel, listTextWidth));
        // The chance total, the event toggle (action 6) and the divider are drawn only when the
        // pool has entries.
        if (poolCount > 0) {
            graphics.method_51433(field_22793, trimToWidth(poolChanceTotalMessage(poolWeight), listTextWidth), x,
                    h2HelperTop + 18, poolChanceTotalColor(poolWeight), false);
            final int eventRowY = h2HelperTop + 34;
            final int eventStateX = x + 112;
            final int eventStateWidth = 52;
            renderPoolEventToggleRow(graphics, mouseX, mouseY, x, eventRowY,
                    eventStateX, eventStateWidth, draft.armorPoolApplyOnInitEvent);
            armorPoolControls.add(new ArmorPoolControl(-1, 6, eventStateX, eventRowY, eventStateWidth, 18, false));

            final int equalW = 58;
            TaczNpcFireUiTheme.drawHorizontalDivider(graphics, x + 4, h2HelperTop + 56,
                    Math.max(1, listTextWidth - 8), 1, 1716804968);
        }
        addFrameHover(x, h2HelperTop, listTextWidth, 52, "tooltip.tacznpcfire.armor_pool");

        final List<TaczNpcFirePolicySnapshot.ArmorPoolEntry> armorPool = draft.armorPool;
        final int tableHeaderY = selectorCardTop + 298;
        // Runs before the all and any queries below so both are evaluated against the current pool
        // contents.
        armorChecked.retain(draft.armorPool);
        final int batchY = h2HelperTop + 60;
        final int equalX = x + listTextWidth - 146;
        // The equal button is always drawn but only enabled and registered (action 4) when the
        // pool has entries.
        renderFlatButton(graphics, equalX, batchY, 58, 18,
                tr("screen.tacznpcfire.weapon_pool_equal"),
                contains(equalX, batchY, 58, 18, mouseX, mouseY), poolCount > 0);
        if (poolCount > 0) {
            armorPoolControls.add(new ArmorPoolControl(-1, 4, equalX, batchY, 58, 18, false));
        }
        final boolean selectAll = armorChecked.all(draft.armorPool);
        TaczNpcFireUiTheme.drawCheckbox(graphics, x + 5, batchY + 3, selectAll, poolCount > 0);
        // The select-all checkbox (action 7) is registered even when the pool is empty.
        armorPoolControls.add(new ArmorPoolControl(-1, 7, x, batchY, 24, 18, false));
        final boolean canBatchDelete = armorChecked.any(draft.armorPool);
        final int batchDeleteX = x + listTextWidth - 82;
        renderFlatButton(graphics, batchDeleteX, batchY, 82, 18,
                tr("screen.tacznpcfire.editor.delete"),
                contains(batchDeleteX, batchY, 82, 18, mouseX, mouseY), canBatchDelete);
        // Batch delete (action 8) becomes a hit region only while at least one entry is checked,
        // so a disabled button cannot be clicked.
        if (canBatchDelete) {
            armorPoolControls.add(new ArmorPoolControl(-1, 8, batchDeleteX, batchY, 82, 18, false));
        }

        final int rowsTop = selectorCardTop + 322;
        renderArmorPoolColumnHeaders(graphics, x, tableHeaderY);
        // The list rectangle is kept in fields that outlive this call; its height is the visible
        // row count times the 30-pixel row height.
        armorPoolListX = x;
        armorPoolListY = rowsTop;
        armorPoolListWidth = listTextWidth;
        armorPoolListHeight = armorLayout.visiblePoolRows() * 30;
        if (armorPool == null || armorPool.isEmpty()) {
            graphics.method_51433(field_22793, tr("screen.tacznpcfire.armor_pool_empty"), x,
                    rowsTop + 6, -3547393, false);
        } else {
            for (int row = 0; row < armorLayout.visiblePoolRows(); row++) {
                // A negative index means the pool ran out before the visible rows did, so the loop
                // stops there.
                final int index = ArmorCategoryLayout.poolIndexAtVisibleRow(armorPool.size(), armorPoolScroll, row);
                if (index < 0) {
                    break;
                }
                final int rowY = rowsTop + row * 30;
                renderArmorPoolRow(graphics, mouseX, mouseY, x, rowY, listTextWidth,
                        index, armorPool.get(index), armorLayout.maxPoolScroll() > 0);
            }
            if (armorLayout.maxPoolScroll() > 0) {
                renderArmorPoolScrollbar(graphics, rowsTop, armorLayout, armorPool.size());
            }
        }

        // A stacked preview sits 16 below the wearable card; a side preview starts at
        // selectorCardTop - 54, which is top + 6.
        final int previewY = compact ? wearableCardBottom + 16 : selectorCardTop - 54;
        renderNpcPreview(graphics, previewX, previewY, previewWidth, mouseX, mouseY, class_1799.field_8037,
                previewSkinPoolEntry(), previewArmorEntry());
    }

    private void renderArmorPoolColumnHeaders(class_332 graphics, int editXRight, int editY) {
        final int cellSize = 24;
        final int gap = 4;
        // Header icons start 30 pixels in and step 28 (24 cell plus 4 gap), the same columns used
        // by renderArmorPoolRow for the stacks.
        int x = editXRight + 30;
        for (int slot = 0; slot < 4; slot++) {
            final int iconX = x + ArmorCategoryLayout.centeredItemOffset(cellSize);
            renderArmorSlotLogo(graphics, slot, iconX, editY + 2);
            addFrameHover(x, editY, cellSize, 20, armorSlotLabelKey(slot));
            x += cellSize + gap;
        }
    }

    private void renderArmorPoolRow(class_332 graphics, int mouseX, int mouseY, int editXRight, int rowY, int width,
                                    int index, TaczNpcFirePolicySnapshot.ArmorPoolEntry entry, boolean hasScrollbar) {
        final int cellSize = 24;
        final int gap = 4;
        final int rowBottom = rowY + 29;
        // The right edge reserves 15 pixels when a scrollbar is shown and 4 otherwise; the hover
        // test and the edit outline use the same reduced width.
        final int contentRight = editXRight + width - (hasScrollbar ? 15 : 4);
        final boolean hovered = contains(editXRight, rowY, width - (hasScrollbar ? 15 : 4), 30, mouseX, mouseY);
        if (hovered || armorChecked.contains(entry)) {
            graphics.method_25294(editXRight, rowY, contentRight, rowBottom, 858601538);
        }
        TaczNpcFireUiTheme.drawHorizontalDivider(graphics, editXRight, rowBottom, contentRight - editXRight, 1,
                1429881421);
        if (editingArmorPoolIndex == index) {
            graphics.method_49601(editXRight, rowY, width - (hasScrollbar ? 15 : 4), 29, -5767312);
        }
        final boolean checked = armorChecked.contains(entry);
        TaczNpcFireUiTheme.drawCheckbox(graphics, editXRight + 5, rowY + 9, checked, true);
        // The row checkbox is a 24 by 30 region at the row's left edge with action 9 and the row's
        // pool index.
        armorPoolControls.add(new ArmorPoolControl(index, 9, editXRight, rowY, 24, 30, true));

        // Stacks are listed in head, chest, legs, feet order so the loop index matches the slot
        // numbers used by renderArmorSlotLogo.
        final List<class_1799> stacks = List.of(entry.head, entry.chest, entry.legs, entry.feet);
        int armorX = editXRight + 30;
        for (int slot = 0; slot < 4; slot++) {
            renderArmorSlotCell(graphics, stacks.get(slot), slot,
                    armorX, rowY + 3, cellSize, false, contains(armorX, rowY + 3, cellSize, cellSize, mouseX, mouseY));
            armorX += cellSize + gap;
        }

        final int deleteW = 18;
        final int editW = 42;
        final int percentW = 72;
        // Controls are laid out right to left from contentRight: with editXRight 10, width 300 and
        // no scrollbar, contentRight is 306, delete at 288, edit at 240 and the percent box at
        // 162.
        final int deleteX = contentRight - deleteW;
        final int editSetX = deleteX - editW - 6;
        final int percentX = editSetX - percentW - 6;
        final int controlsY = rowY + 7;
        // A single-entry pool gets a read-only percent box; otherwise the weight is editable in
        // the row.
        if (draft.armorPool != null && draft.armorPool.size() == 1) {
            renderReadOnlyPercentBox(graphics, percentX, controlsY, percentW, 16, entry.weight);
        } else {
            renderArmorPoolListPercentBox(graphics, mouseX, mouseY, index, percentX, controlsY, percentW, 16, entry.weight);
        }
        // Edit set uses action 5 and the x button uses action 0, both tied to this row's index.
        addArmorPoolListControl(graphics, mouseX, mouseY, index, 5, editSetX, controlsY, editW,
                tr("screen.tacznpcfire.armor_pool_edit_set"));
        addArmorPoolListControl(graphics, mouseX, mouseY, index, 0, deleteX, controlsY, deleteW, "x");
    }

    private void renderArmorPoolScrollbar(class_332 graphics, int rowsTop,
                                          ArmorCategoryLayout.Metrics layout, int poolCount) {
        final int viewHeight = layout.visiblePoolRows() * 30;
        final int x = armorPoolScrollbarX();
        final int trackWidth = 13;
        final int thumbHeight = ArmorCategoryLayout.poolScrollbarThumbHeight(poolCount);
        // The thumb offset comes from the pool size and the clamped scroll value, so it stays
        // inside the track of visiblePoolRows * 30 pixels.
        final int thumbY = rowsTop + ArmorCategoryLayout.poolScrollbarThumbOffset(poolCount, armorPoolScroll);
        TaczNpcFireUiTheme.drawScrollbar(graphics, x, rowsTop, trackWidth, viewHeight,
                thumbY, thumbHeight, armorPoolScrollbarDragging);
    }

    private void renderArmorSlotCell(class_332 graphics, class_1799 stack, int slot, int x, int y,
                                     int size, boolean selected, boolean hovered) {
        TaczNpcFireUiTheme.drawItemSlot(graphics, x, y, size, size, selected);
        int iconInset = ArmorCategoryLayout.centeredItemOffset(size);
        int iconX = x + iconInset;
        int iconY = y + iconInset;
        // A non-null stack for which method_7960 returns false is drawn as an item; anything else
        // falls back to the slot's outline logo.
        if (stack != null && !stack.method_7960()) {
            renderItemStackIsolated(graphics, stack, iconX, iconY);
        } else {
            renderArmorSlotLogo(graphics, slot, iconX, iconY);
        }
    }

    /**
     * Forces a white shader color while drawing the stack and its decorations so a tint set by
     * surrounding UI does not color the icon, then restores the previous four components in
     * finally even if drawing throws.
     */
    private void renderItemStackIsolated(class_332 graphics, class_1799 stack, int x, int y) {
        final float[] shaderColor = RenderSystem.getShaderColor();
        final float red = shaderColor[0];
        final float green = shaderColor[1];
        final float blue = shaderColor[2];
        final float alpha = shaderColor[3];
        try {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            graphics.method_51427(stack, x, y);
            graphics.method_51431(field_22793, stack, x, y);
        } finally {
            RenderSystem.setShaderColor(red, green, blue, alpha);
        }
    }

    private void renderArmorSlotLogo(class_332 graphics, int slot, int x, int y) {
        // Slots 1 to 3 pick their own logo; slot 0 and any out-of-range value share the default.
        final class_2960 logo = switch (slot) {
            case 1 -> class_1723.field_21670;
            case 2 -> class_1723.field_21671;
            case 3 -> class_1723.field_21672;
            default -> class_1723.field_21669;
        };
        // The sprite is looked up through method_1549 with field_21668 and cast to class_1058
        // before drawing at 16 by 16.
        graphics.method_25298(x, y, 0, 16, 16,
                (class_1058) class_310.method_1551().method_1549(class_1723.field_21668).apply(logo));
    }

}
