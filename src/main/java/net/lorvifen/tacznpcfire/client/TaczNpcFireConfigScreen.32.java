/*
 * Drives the client screen that edits a TaczNpcFirePolicySnapshot draft: weapon, armor and skin
 * pools, plus a step-by-step help tour drawn over the editor. Clicks are resolved against control
 * lists (WeaponPoolControl, ArmorPoolControl, SkinPoolControl) that hold a rectangle, a list index
 * and a numeric action code. Each handler first checks that the click is inside the content area,
 * then finds the matching control and changes draft in place. Any change that affects layout ends
 * with method_37067 followed by method_25426, so the widgets are rebuilt from the changed draft.
 * The tour overlay stores its button rectangles in fields each time it is drawn.
 */
package net.lorvifen.tacznpcfire.client;
import java.util.ArrayList;
import java.util.List;
import net.lorvifen.tacznpcfire.ServerAiFeatureFields;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.minecraft.class_1799;
import net.minecraft.class_332;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * The policy being edited; every pool change in this screen writes straight into its lists and
     * flags.
     */
    private final TaczNpcFirePolicySnapshot draft;
    private final List<WeaponPoolControl> weaponPoolControls = new ArrayList<>();
    /**
     * Checked-row sets for the armor and skin lists; the select-all, toggle-row and remove-checked
     * actions (7, 9 and 8) all go through these.
     */
    private final DwEditorListSelection armorChecked = new DwEditorListSelection();
    private final DwEditorListSelection skinChecked = new DwEditorListSelection();
    /**
     * Hit rectangles for the armor and skin lists; the click handlers walk them from last to
     * first, so a control added later wins where two overlap.
     */
    private final List<ArmorPoolControl> armorPoolControls = new ArrayList<>();
    private final List<SkinPoolControl> skinPoolControls = new ArrayList<>();
    /**
     * Tooltip regions; hovered() checks frameHoverRegions before these, so a frame region wins
     * over a widget region at the same point.
     */
    private final List<HoverRegion> widgetHoverRegions = new ArrayList<>();
    private final List<HoverRegion> frameHoverRegions = new ArrayList<>();
    private final List<TourStep> tourSteps = new ArrayList<>();
    /**
     * The armor set being composed: four slots that start as empty stacks, and a final value of
     * 10000.
     */
    private TaczNpcFirePolicySnapshot.ArmorPoolEntry armorDraftSet = new TaczNpcFirePolicySnapshot.ArmorPoolEntry(
            class_1799.field_8037,
            class_1799.field_8037,
            class_1799.field_8037,
            class_1799.field_8037,
            10000
    );
    private int selectedArmorDraftSlot = 0;
    /**
     * -1 means the draft is a new set; otherwise this is the pool index that saveArmorDraftToPool
     * overwrites, and the remove paths shift or reset it.
     */
    private int editingArmorPoolIndex = -1;
    private int armorPoolScroll = 0;
    /**
     * Index into tourSteps of the step on screen; starts at -1.
     */
    private int activeTourIndex = -1;
    /**
     * Bounds of the tour Next/Done and Skip buttons, rewritten on every renderTourOverlay call, so
     * they hold the buttons as last drawn.
     */
    private int tourNextX;
    private int tourNextY;
    private int tourNextWidth;
    private int tourSkipX;
    private int tourSkipY;
    private int tourSkipWidth;
    private Category activeCategory = Category.OVERVIEW;
    /**
     * Every click handler rejects points outside this rectangle before it looks at any control.
     */
    private int contentAreaX;
    private int contentAreaY;
    private int contentAreaWidth;
    private int contentAreaHeight;
    /**
     * Set to 0 by skin action 10 and to 2 by actions 11 and 12.
     */
    private int visualSkinSourceMode = 0;
    /**
     * Clamped to the pool's last index after removals, so it becomes -1 when the skin pool
     * empties.
     */
    private int visualPreviewSkinPoolIndex = -1;
    /**
     * Status text shown after pool operations, with its colour; handlers set both together and
     * clear the text when switching source mode or model type.
     */
    private String targetJsonStatus = "";
    private int targetJsonStatusColor = 0xD8DDE8;

    private static final class HoverRegion {
        final int x;
        final int y;
        final int width;
        final int height;
        final String tooltipKey;
        final String serverAiControlKey;

        HoverRegion(int x, int y, int width, int height, String tooltipKey, String serverAiControlKey) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.tooltipKey = tooltipKey;
            this.serverAiControlKey = serverAiControlKey;
        }

        boolean contains(double mouseX, double mouseY) {
            return TaczNpcFireConfigScreen.contains(x, y, width, height, mouseX, mouseY);
        }

        /**
         * Locked only when the region names a server control key, the server policy is known, and
         * ServerAiFeatureFields reports that key as not editable; regions with a null key are
         * never locked.
         */
        boolean isConfigLocked() {
            return serverAiControlKey != null && ServerAiClientState.known && !ServerAiFeatureFields.editable(ServerAiClientState.policy, serverAiControlKey);
        }
    }

    /**
     * One highlight target of the help tour: the rectangle to outline, its title and tooltip key,
     * and scroll data carried with the step.
     */
    private static final class TourStep {
        final int x;
        final int y;
        final int width;
        final int height;
        final String title;
        final String tooltipKey;
        final boolean scrollable;
        final int contentY;

        TourStep(int x, int y, int width, int height, String title, String tooltipKey, boolean scrollable, int contentY) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.title = title;
            this.tooltipKey = tooltipKey;
            this.scrollable = scrollable;
            this.contentY = contentY;
        }
    }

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

    private static final class ArmorPoolControl {
        final int index;
        final int action;
        final int x;
        final int y;
        final int width;
        final int height;
        /**
         * When true, the control responds only while the pointer is also inside the armor pool
         * list viewport.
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

    private static final class SkinPoolControl {
        final int index;
        final int action;
        final int x;
        final int y;
        final int width;
        final int height;

        SkinPoolControl(int index, int action, int x, int y, int width, int height) {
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
     * Draws the current tour step: dims everything outside a padded highlight, outlines it, then
     * places a text box with step counter, title, wrapped body and Skip/Next buttons beside it.
     */
    private void renderTourOverlay(class_332 graphics) {
        if (!isTourActive()) {
            return;
        }
        TourStep step = tourSteps.get(activeTourIndex);
        int pad = 5;
        // The highlight is the step rectangle grown by 5 on each side and clamped to the editor;
        // for a step at x=3 with width 100, hx=0 and hw=min(editorWidth, 110).
        int hx = Math.max(0, step.x - pad);
        int hy = Math.max(0, step.y - pad);
        int hw = Math.min(editorWidth() - hx, step.width + pad * 2);
        int hh = Math.min(editorHeight() - hy, step.height + pad * 2);
        // Pushes the pose and lifts it 1300 along z so the overlay draws over the editor content;
        // the matching pop is the last statement.
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22904(0.0, 0.0, 1300.0);
        // Four fills (above, left, right, below) cover the whole editor except the highlight
        // rectangle.
        graphics.method_25294(0, 0, editorWidth(), hy, 0x99000000);
        graphics.method_25294(0, hy, hx, hy + hh, 0x99000000);
        graphics.method_25294(hx + hw, hy, editorWidth(), hy + hh, 0x99000000);
        graphics.method_25294(0, hy + hh, editorWidth(), editorHeight(), 0x99000000);
        graphics.method_49601(hx, hy, hw, hh, 0xFFA7FF70);
        // A second border one pixel outside the first gives the highlight a dark outer edge.
        graphics.method_49601(hx - 1, hy - 1, hw + 2, hh + 2, 0xFF101218);

        String title = step.title;
        // On the last step the primary button reads Done instead of Next.
        String nextLabel = tr(activeTourIndex + 1 >= tourSteps.size() ? "screen.tacznpcfire.help.done" : "screen.tacznpcfire.help.next");
        String skipLabel = tr("screen.tacznpcfire.help.skip");
        // Each button is its label width plus 18, but never narrower than 56.
        tourNextWidth = Math.max(56, field_22793.method_1727(nextLabel) + 18);
        tourSkipWidth = Math.max(56, field_22793.method_1727(skipLabel) + 18);
        String stepLabel = tr("screen.tacznpcfire.help.step", activeTourIndex + 1, tourSteps.size());
        // The box may grow to at most 360 and never drops below 220 here; with editorWidth 300 the
        // limit is 276.
        int maxBoxWidth = Math.min(360, Math.max(220, editorWidth() - 24));
        // Body lines are wrapped to the box width less 18, which matches the 9-pixel text inset on
        // each side.
        List<String> lines = wrappedTooltipLines(step.tooltipKey, maxBoxWidth - 18);
        int width = Math.max(field_22793.method_1727(title), field_22793.method_1727(stepLabel));
        for (String line : lines) {
            width = Math.max(width, field_22793.method_1727(line));
        }
        // Keeps the box wide enough for both buttons and the gaps between them.
        width = Math.max(width, tourNextWidth + tourSkipWidth + 20);
        int boxWidth = Math.min(Math.max(220, width + 18), maxBoxWidth);
        int lineHeight = 11;
        int header1Y = 7; // step label
        int header2Y = 19; // title
        int bodyY = 38; // first body line
        // 70 pixels cover the header, the footer and the spacing; with 3 body lines the box is 70
        // + 33 = 103 tall.
        int boxHeight = 70 + lines.size() * lineHeight;
        // Prefer the right of the highlight, then the left, then below or above it
        int ox = hx + hw + 14;
        int oy = hy - 4;
        if (ox + boxWidth > editorWidth() - 8) {
            ox = hx - boxWidth - 14;
        }
        // Neither side fits: align the box with the highlight's left edge (kept on screen) and
        // move it below, or above if below would overflow.
        if (ox < 8) {
            ox = Math.max(8, Math.min(hx, editorWidth() - boxWidth - 8));
            oy = hy + hh + 14;
            if (oy + boxHeight > editorHeight() - 8) {
                oy = hy - boxHeight - 14;
            }
        }
        // Final clamps keep an 8-pixel margin; the top clamp runs last, so a box taller than the
        // editor is pinned to the top and overflows at the bottom.
        if (ox < 8) {
            ox = 8;
        }
        if (oy + boxHeight > editorHeight() - 8) {
            oy = editorHeight() - boxHeight - 8;
        }
        if (oy < 8) {
            oy = 8;
        }
        graphics.method_25294(ox, oy, ox + boxWidth, oy + boxHeight, 0xF0101218);
        graphics.method_49601(ox, oy, boxWidth, boxHeight, 0xFFA7FF70);
        graphics.method_51433(field_22793, stepLabel, ox + 9, oy + header1Y, 0x9FA7B3, false);
        graphics.method_51433(field_22793, trimToWidth(title, boxWidth - 18), ox + 9, oy + header2Y, 0xA7FF70, false);
        for (int i = 0; i < lines.size(); i++) {
            graphics.method_51433(field_22793, trimToWidth(lines.get(i), boxWidth - 18), ox + 9, oy + bodyY + i * lineHeight, 0xE8EEF8, false);
        }

        // Footer row with a hairline above, right-aligned Next/Done and Skip buttons
        int footerY = oy + boxHeight - 25; // row 18px tall
        // Next sits flush right with an 8-pixel inset, and Skip sits 6 pixels to its left.
        tourNextX = ox + boxWidth - tourNextWidth - 8;
        tourNextY = footerY;
        tourSkipX = tourNextX - tourSkipWidth - 6;
        tourSkipY = footerY;
        // A one-pixel hairline drawn 8 pixels above the button row.
        graphics.method_25294(ox + 8, footerY - 8, ox + boxWidth - 8, footerY - 7, 0xFF3A404A);
        renderTourButton(graphics, tourSkipX, tourSkipY, tourSkipWidth, skipLabel, false);
        renderTourButton(graphics, tourNextX, tourNextY, tourNextWidth, nextLabel, true);
        graphics.method_51448().method_22909();
    }

    /**
     * A '|' in the translated text forces a line break; each piece is trimmed and wrapped. An
     * empty result becomes one blank line, so callers always get at least one line.
     */
    private List<String> wrappedTooltipLines(String tooltipKey, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String raw : tr(tooltipKey).split("\\|")) {
            appendWrappedLine(lines, raw.trim(), maxWidth);
        }
        return lines.isEmpty() ? List.of("") : lines;
    }

    /**
     * Greedy word wrap: a blank or fitting line is added whole; otherwise words are packed onto
     * each line while the measured width stays within maxWidth.
     */
    private void appendWrappedLine(List<String> lines, String text, int maxWidth) {
        if (text.isBlank() || field_22793.method_1727(text) <= maxWidth) {
            lines.add(text);
            return;
        }
        String[] words = text.split(" ");
        String current = "";
        for (String word : words) {
            String candidate = current.isEmpty() ? word : current + " " + word;
            if (field_22793.method_1727(candidate) <= maxWidth) {
                current = candidate;
            } else {
                if (!current.isEmpty()) {
                    lines.add(current);
                }
                // A single word wider than maxWidth is cut by trimToWidth, and the cut-off part is
                // not shown.
                current = field_22793.method_1727(word) <= maxWidth ? word : trimToWidth(word, maxWidth);
            }
        }
        if (!current.isEmpty()) {
            lines.add(current);
        }
    }

    /**
     * Draws an 18-pixel-high button with its label centred horizontally; primary picks the accent
     * fill and border.
     */
    private void renderTourButton(class_332 graphics, int x, int y, int width, String label, boolean primary) {
        int fill = primary ? 0xDD5F7F3A : 0xDD3A404A;
        int border = primary ? 0xFFA7FF70 : 0xFF8A9099;
        graphics.method_25294(x, y, x + width, y + 18, fill);
        graphics.method_49601(x, y, width, 18, border);
        int labelX = x + (width - field_22793.method_1727(label)) / 2;
        graphics.method_51433(field_22793, label, labelX, y + 5, 0xFFFFFF, false);
    }

    private HoverRegion hovered(double mouseX, double mouseY) {
        for (HoverRegion region : frameHoverRegions) {
            if (region.contains(mouseX, mouseY)) {
                return region;
            }
        }
        for (HoverRegion region : widgetHoverRegions) {
            if (region.contains(mouseX, mouseY)) {
                return region;
            }
        }
        return null;
    }

    /**
     * Reverse walk so the last-registered control under the pointer handles the click; once a
     * control matches, the click counts as handled even if nothing changes.
     */
    private boolean handleWeaponPoolControlClick(double mouseX, double mouseY) {
        if (!contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)) {
            return false;
        }
        for (int i = weaponPoolControls.size() - 1; i >= 0; i--) {
            WeaponPoolControl control = weaponPoolControls.get(i);
            if (!control.contains(mouseX, mouseY)) {
                continue;
            }
            List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool = weaponPool(control.kind);
            // A kind with no pool still consumes the click.
            if (pool == null) {
                return true;
            }
            DwEditorListSelection weaponChecked = weaponPoolSelection(control.kind);
            // Selection actions only change weaponChecked and return without rebuilding.
            if (control.action == 7) {
                weaponChecked.toggleAll(pool);
                return true;
            } else if (control.action == 9) {
                if (control.index < 0 || control.index >= pool.size()) {
                    return true;
                }
                weaponChecked.toggle(pool.get(control.index));
                return true;
            } else if (control.action == 8) {
                // Remove-checked alters the pool, so the stored weapon is refreshed from it before
                // the rebuild.
                weaponChecked.removeFrom(pool);
                refreshStoredWeaponFromPool(control.kind);
                method_37067();
                method_25426();
                return true;
            }
            // Action 4 only flips the init-event flag for this kind; it neither touches the pool
            // nor rebuilds.
            if (control.action == 4) {
                toggleWeaponPoolInitEvent(control.kind);
            } else if (control.action == 2) {
                WeightedPoolEditorModel.equalizeWeaponPool(pool);
                targetJsonStatus = tr("screen.tacznpcfire.weapon_pool_equalized");
                targetJsonStatusColor = 0xFFA7FF70;
                method_37067();
                method_25426();
            } else if (control.index >= 0 && control.index < pool.size()) {
                if (control.action == 0) {
                    pool.remove(control.index);
                }
                refreshStoredWeaponFromPool(control.kind);
                method_37067();
                method_25426();
            }
            return true;
        }
        return false;
    }

    /**
     * Active only on the VISUAL category; same reverse hit-test and action-code routing as the
     * weapon handler, against draft.skinPool.
     */
    private boolean handleSkinPoolControlClick(double mouseX, double mouseY) {
        if (!contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)) {
            return false;
        }
        if (activeCategory != Category.VISUAL) {
            return false;
        }
        for (int i = skinPoolControls.size() - 1; i >= 0; i--) {
            SkinPoolControl control = skinPoolControls.get(i);
            if (!control.contains(mouseX, mouseY)) {
                continue;
            }
            if (control.action == 7) {
                skinChecked.toggleAll(draft.skinPool);
                return true;
            } else if (control.action == 9) {
                if (draft.skinPool == null || control.index < 0 || control.index >= draft.skinPool.size()) {
                    return true;
                }
                skinChecked.toggle(draft.skinPool.get(control.index));
                return true;
            } else if (control.action == 8) {
                // Value rows are synced from the widgets before the list is changed and the screen
                // rebuilt.
                syncSkinPoolValueRowsFromWidgets();
                skinChecked.removeFrom(draft.skinPool);
                // Percentages are renormalised after removal, so the remaining entries are
                // rescaled together.
                TaczNpcFirePolicySnapshot.normalizeSkinPoolPercent(draft.skinPool);
                // Keeps the preview index within the shortened list; e.g. preview 4 with 3 entries
                // left becomes 2.
                visualPreviewSkinPoolIndex = Math.min(visualPreviewSkinPoolIndex, draft.skinPool.size() - 1);
                method_37067();
                method_25426();
                return true;
            }
            if (control.action == 1) {
                addNewSkinPoolEntryFromInput();
            } else if (control.action == 2) {
                WeightedPoolEditorModel.equalizeSkinPool(draft.skinPool);
                targetJsonStatus = tr("screen.tacznpcfire.visual_chance_equalized");
                targetJsonStatusColor = 0xFFA7FF70;
                method_37067();
                method_25426();
            } else if (control.action == 3) {
                draft.skinPoolApplyOnInitEvent = !draft.skinPoolApplyOnInitEvent;
            } else if (control.action == 20 || control.action == 21) {
                // Action 21 passes -1 rather than the row index; action 20 passes the control's
                // own index.
                cycleSkinPoolEntryType(control.action == 21 ? -1 : control.index);
            } else if (control.action == 10 || control.action == 11 || control.action == 12) {
                // Action 10 sets mode 0; actions 11 and 12 both set mode 2.
                visualSkinSourceMode = control.action == 10 ? 0 : 2;
                targetJsonStatus = "";
                method_37067();
                method_25426();
            } else if (control.action == 31) {
                syncSkinPoolValueRowsFromWidgets();
                // A negative index means the new-entry input row, so its model type cycles instead
                // of a pool entry's.
                if (control.index < 0) {
                    cycleNewSkinPoolModelType();
                } else if (draft.skinPool != null && control.index < draft.skinPool.size()) {
                    cycleSkinPoolEntryModelType(draft.skinPool.get(control.index));
                }
                targetJsonStatus = "";
                method_37067();
                method_25426();
            } else if (control.action == 0) {
                if (draft.skinPool != null && control.index >= 0 && control.index < draft.skinPool.size()) {
                    draft.skinPool.remove(control.index);
                    TaczNpcFirePolicySnapshot.normalizeSkinPoolPercent(draft.skinPool);
                    if (visualPreviewSkinPoolIndex >= draft.skinPool.size()) {
                        visualPreviewSkinPoolIndex = draft.skinPool.size() - 1;
                    }
                    targetJsonStatus = tr("screen.tacznpcfire.visual_pool_removed");
                    targetJsonStatusColor = 0xFFA7FF70;
                    method_37067();
                    method_25426();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Active only on the ARMOR category; handles the checkbox actions, draft slot selection,
     * saving, clearing, equalising, editing and removal of armor sets.
     */
    private boolean handleArmorPoolControlClick(double mouseX, double mouseY) {
        if (!contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)) {
            return false;
        }
        if (activeCategory != Category.ARMOR) {
            return false;
        }
        for (int i = armorPoolControls.size() - 1; i >= 0; i--) {
            ArmorPoolControl control = armorPoolControls.get(i);
            // Clipped controls belong to scrollable rows, so rows outside the list viewport cannot
            // catch clicks.
            if (control.poolListClipped && !armorPoolListContains(mouseX, mouseY)) {
                continue;
            }
            if (!control.contains(mouseX, mouseY)) {
                continue;
            }
            if (control.action == 7) {
                armorChecked.toggleAll(draft.armorPool);
                return true;
            } else if (control.action == 9) {
                if (draft.armorPool == null || control.index < 0 || control.index >= draft.armorPool.size()) {
                    return true;
                }
                armorChecked.toggle(draft.armorPool.get(control.index));
                return true;
            } else if (control.action == 8) {
                // The entry being edited is captured before removal so it can be found again by
                // indexOf; if it was removed, the draft is reset.
                TaczNpcFirePolicySnapshot.ArmorPoolEntry editing =
                        draft.armorPool != null && editingArmorPoolIndex >= 0 && editingArmorPoolIndex < draft.armorPool.size()
                                ? draft.armorPool.get(editingArmorPoolIndex)
                                : null;
                armorChecked.removeFrom(draft.armorPool);
                TaczNpcFirePolicySnapshot.normalizeArmorPoolPercent(draft.armorPool);
                editingArmorPoolIndex = editing == null ? -1 : draft.armorPool.indexOf(editing);
                if (editingArmorPoolIndex < 0) {
                    resetArmorDraftSet();
                }
                // Scroll is clamped to the new size so the list cannot stay scrolled past its end.
                armorPoolScroll = ArmorCategoryLayout.clampPoolScroll(draft.armorPool.size(), armorPoolScroll);
                method_37067();
                method_25426();
                return true;
            }
            // Actions 10–13 select draft slots 0–3.
            if (control.action >= 10 && control.action <= 13) {
                selectedArmorDraftSlot = control.action - 10;
                method_37067();
                method_25426();
            } else if (control.action == 1) {
                saveArmorDraftToPool();
            } else if (control.action == 2) {
                clearArmorDraftSlot();
            } else if (control.action == 3) {
                clearArmorDraftSet();
            } else if (control.action == 4) {
                WeightedPoolEditorModel.equalizeArmorPool(draft.armorPool);
                targetJsonStatus = tr("screen.tacznpcfire.armor_chance_equalized");
                targetJsonStatusColor = 0xFFA7FF70;
                method_37067();
                method_25426();
            } else if (control.action == 6) {
                draft.armorPoolApplyOnInitEvent = !draft.armorPoolApplyOnInitEvent;
            } else if (control.action == 5) {
                beginArmorPoolEdit(control.index);
            } else if (control.action == 0) {
                if (draft.armorPool != null && control.index >= 0 && control.index < draft.armorPool.size()) {
                    draft.armorPool.remove(control.index);
                    TaczNpcFirePolicySnapshot.normalizeArmorPoolPercent(draft.armorPool);
                    armorPoolScroll = ArmorCategoryLayout.clampPoolScroll(draft.armorPool.size(), armorPoolScroll);
                    // Keeps the edit index pointing at the same set: editing index 4 and removing
                    // index 2 leaves 3; removing the edited row itself resets the draft.
                    if (editingArmorPoolIndex == control.index) {
                        resetArmorDraftSet();
                    } else if (editingArmorPoolIndex > control.index) {
                        editingArmorPoolIndex--;
                    }
                    targetJsonStatus = tr("screen.tacznpcfire.armor_pool_removed");
                    targetJsonStatusColor = 0xFFA7FF70;
                    method_37067();
                    method_25426();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Adds the draft set to the armor pool, or overwrites the row being edited. It refuses an
     * empty draft and any set whose key matches another row's.
     */
    private void saveArmorDraftToPool() {
        if (armorDraftSet == null || !armorDraftSet.hasAny()) {
            targetJsonStatus = tr("screen.tacznpcfire.armor_pool_no_set");
            targetJsonStatusColor = 0xFFCC66;
            return;
        }
        if (draft.armorPool == null) {
            draft.armorPool = new ArrayList<>();
        }
        // The stored candidate is the result of armorDraftSet.copy(), not the draft object itself.
        TaczNpcFirePolicySnapshot.ArmorPoolEntry candidate = armorDraftSet.copy();
        String key = candidate.key();
        int editIndex = editingArmorPoolIndex;
        for (int i = 0; i < draft.armorPool.size(); i++) {
            // The row being edited is skipped, so saving an unchanged set back onto itself is not
            // reported as a duplicate.
            if (i == editIndex) {
                continue;
            }
            TaczNpcFirePolicySnapshot.ArmorPoolEntry existing = draft.armorPool.get(i);
            if (existing != null && existing.key().equals(key)) {
                targetJsonStatus = tr("screen.tacznpcfire.armor_pool_duplicate");
                targetJsonStatusColor = 0xFFCC66;
                return;
            }
        }
        boolean editing = editIndex >= 0 && editIndex < draft.armorPool.size();
        if (editing) {
            // Moves the checked state from the old entry to its replacement before the list slot
            // is overwritten.
            armorChecked.replace(draft.armorPool.get(editIndex), candidate);
            draft.armorPool.set(editIndex, candidate);
        } else {
            draft.armorPool.add(candidate);
        }
        TaczNpcFirePolicySnapshot.normalizeArmorPoolPercent(draft.armorPool);
        if (!editing) {
            // A newly added set asks clampPoolScroll for the largest allowed scroll.
            armorPoolScroll = ArmorCategoryLayout.clampPoolScroll(draft.armorPool.size(), Integer.MAX_VALUE);
        }
        resetArmorDraftSet();
        targetJsonStatus = editing
                ? tr("screen.tacznpcfire.armor_pool_saved")
                : tr("screen.tacznpcfire.armor_pool_added");
        targetJsonStatusColor = 0xFFA7FF70;
        method_37067();
        method_25426();
    }

    /**
     * Loads a pool row into the armor draft for editing and selects slot 0; indexes out of range
     * and null rows are ignored.
     */
    private void beginArmorPoolEdit(int index) {
        if (draft.armorPool == null || index < 0 || index >= draft.armorPool.size()) {
            return;
        }
        TaczNpcFirePolicySnapshot.ArmorPoolEntry entry = draft.armorPool.get(index);
        if (entry == null) {
            return;
        }
        armorDraftSet = entry.copy();
        editingArmorPoolIndex = index;
        selectedArmorDraftSlot = 0;
        // The status message shows the row number counting from 1.
        targetJsonStatus = tr("screen.tacznpcfire.armor_pool_editing", index + 1);
        targetJsonStatusColor = 0xFFA7FF70;
        method_37067();
        method_25426();
    }

    /**
     * Sets the currently selected draft slot to an empty stack and rebuilds.
     */
    private void clearArmorDraftSlot() {
        setArmorDraftSlot(selectedArmorDraftSlot, class_1799.field_8037);
        method_37067();
        method_25426();
    }

}
