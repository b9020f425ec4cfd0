/*
 * Lets the user edit the percent weights of weapon, armor and skin pool entries in a draft policy
 * snapshot through small inline text boxes. Clicks are hit-tested against per-pool region lists
 * that map screen boxes to pool indexes. A hit opens an edit object holding the box's text and
 * caret, and typed characters and keys change only that edit. Enter, or a click on another box of
 * the same pool, parses the text and writes the percent back into the draft pool through
 * WeightedPoolEditorModel. Opening or committing an edit first requires validActivePoolEdits to
 * pass, and each pool type keeps at most one open edit.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.minecraft.class_1799;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * All commits write into the pool lists of this snapshot in place; draft.skinPool may be null
     * until addCurrentSkinToPool creates it.
     */
    private final TaczNpcFirePolicySnapshot draft;

    // Clickable percent boxes of the weapon pools, with their pool kind and entry index.
    private static final class WeaponPoolPercentRegion {
        /**
         * Kind and index together identify the entry, so the same index in two weapon pools counts
         * as two different boxes when matching an open edit.
         */
        final WeaponPoolKind kind;
        final int index;
        final int x;
        final int y;
        final int width;
        final int height;

        WeaponPoolPercentRegion(WeaponPoolKind kind, int index, int x, int y, int width, int height) {
            this.kind = kind;
            this.index = index;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /**
         * Delegates to the shared static contains, so all three region types use one hit-test
         * rule.
         */
        boolean contains(double mouseX, double mouseY) {
            return TaczNpcFireConfigScreen.contains(x, y, width, height, mouseX, mouseY);
        }
    }

    /**
     * Mutable text and caret for one weapon percent box; nothing here bounds index to the pool's
     * size, so commit rechecks it against the live list.
     */
    private static final class WeaponPoolPercentEdit {
        final WeaponPoolKind kind;
        final int index;
        String text;
        int cursor;

        WeaponPoolPercentEdit(WeaponPoolKind kind, int index, String text, int cursor) {
            this.kind = kind;
            this.index = index;
            // A null text becomes empty so the caret clamp below has a length to work with.
            this.text = text == null ? "" : text;
            // Clamps the caret into [0, length]: with text "12.5", a caret of 9 becomes 4 and a
            // caret of -2 becomes 0.
            this.cursor = Math.max(0, Math.min(this.text.length(), cursor));
        }
    }

    /**
     * Click handlers walk these lists in order and act on the first region containing the mouse,
     * so overlapping boxes resolve by list order.
     */
    private final List<WeaponPoolPercentRegion> weaponPoolPercentRegions = new ArrayList<>();
    private final List<ArmorPoolPercentRegion> armorPoolPercentRegions = new ArrayList<>();
    private final List<SkinPoolPercentRegion> skinPoolPercentRegions = new ArrayList<>();
    /**
     * Null means no box of that pool type is open; the three fields are independent, so up to
     * three edits can exist at once.
     */
    private WeaponPoolPercentEdit activeWeaponPoolPercentEdit;
    private ArmorPoolPercentEdit activeArmorPoolPercentEdit;
    private SkinPoolPercentEdit activeSkinPoolPercentEdit;
    /**
     * Starts as four class_1799.field_8037 pieces with weight 10_000; resetArmorDraftSet builds
     * the same value, so both must change together.
     */
    private TaczNpcFirePolicySnapshot.ArmorPoolEntry armorDraftSet = new TaczNpcFirePolicySnapshot.ArmorPoolEntry(class_1799.field_8037, class_1799.field_8037, class_1799.field_8037, class_1799.field_8037, 10_000);
    private int selectedArmorDraftSlot;
    /**
     * A value of -1 means the draft set is not tied to any existing armor pool entry.
     */
    private int editingArmorPoolIndex = -1;

    /**
     * Every click handler rejects points outside this rectangle before looking at regions, so
     * boxes that extend past it cannot be hit there.
     */
    private int contentAreaX;
    private int contentAreaY;
    private int contentAreaWidth;
    private int contentAreaHeight;

    /**
     * Set on any skin box hit, even when no edit can be opened for it; -1 means none.
     */
    private int visualPreviewSkinPoolIndex = -1;
    /**
     * addCurrentSkinToPool sets this with color 0xFFCC66 for warnings and 0xFFA7FF70 for success.
     */
    private String targetJsonStatus = "";
    private int targetJsonStatusColor = 0xD8DDE8;


    private static final class ArmorPoolPercentRegion {
        final int index;
        final int x;
        final int y;
        final int width;
        final int height;
        /**
         * When true, a hit also needs armorPoolListContains to pass, so the part of a box lying
         * outside the armor list area ignores clicks.
         */
        final boolean poolListClipped;

        ArmorPoolPercentRegion(int index, int x, int y, int width, int height, boolean poolListClipped) {
            this.index = index;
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

    /**
     * Same role as WeaponPoolPercentEdit, but with no kind field because only draft.armorPool is
     * addressed.
     */
    private static final class ArmorPoolPercentEdit {
        final int index;
        String text;
        int cursor;

        ArmorPoolPercentEdit(int index, String text, int cursor) {
            this.index = index;
            this.text = text == null ? "" : text;
            this.cursor = Math.max(0, Math.min(this.text.length(), cursor));
        }
    }

    private static final class SkinPoolPercentRegion {
        final int index;
        final int x;
        final int y;
        final int width;
        final int height;

        SkinPoolPercentRegion(int index, int x, int y, int width, int height) {
            this.index = index;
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
     * Open edit for one draft.skinPool entry; its text and caret follow the same rules as the
     * weapon edit.
     */
    private static final class SkinPoolPercentEdit {
        final int index;
        String text;
        int cursor;

        SkinPoolPercentEdit(int index, String text, int cursor) {
            this.index = index;
            this.text = text == null ? "" : text;
            this.cursor = Math.max(0, Math.min(this.text.length(), cursor));
        }
    }


    /**
     * Resets the draft set, then calls method_37067 followed by method_25426, the same pair every
     * committed change in this screen ends with.
     */
    private void clearArmorDraftSet() {
        resetArmorDraftSet();
        method_37067();
        method_25426();
    }

    /**
     * Besides the piece values, this drops the link to an edited pool entry and returns the slot
     * selection to 0.
     */
    private void resetArmorDraftSet() {
        armorDraftSet = new TaczNpcFirePolicySnapshot.ArmorPoolEntry(class_1799.field_8037, class_1799.field_8037, class_1799.field_8037, class_1799.field_8037, 10_000);
        editingArmorPoolIndex = -1;
        selectedArmorDraftSlot = 0;
    }

    /**
     * On failure only the status text and color change and the method returns early; only the
     * success path normalizes the pool and calls method_37067 and method_25426.
     */
    private void addCurrentSkinToPool() {
        TaczNpcFirePolicySnapshot.SkinPoolEntry current = currentNpcSkinPoolEntry();
        if (current == null || !current.isUsable()) {
            targetJsonStatus = tr("screen.tacznpcfire.visual_pool_no_current");
            targetJsonStatusColor = 0xFFCC66;
            return;
        }
        // Creates the list lazily, so a draft with no skin pool gains one on its first add.
        if (draft.skinPool == null) {
            draft.skinPool = new ArrayList<>();
        }
        // Duplicates are found by equal key(); null entries are skipped rather than compared.
        for (TaczNpcFirePolicySnapshot.SkinPoolEntry entry : draft.skinPool) {
            if (entry != null && entry.key().equals(current.key())) {
                targetJsonStatus = tr("screen.tacznpcfire.visual_pool_duplicate");
                targetJsonStatusColor = 0xFFCC66;
                return;
            }
        }
        draft.skinPool.add(current);
        // Runs after the add so the new entry is counted when the whole list's percents are
        // normalized.
        TaczNpcFirePolicySnapshot.normalizeSkinPoolPercent(draft.skinPool);
        targetJsonStatus = tr("screen.tacznpcfire.visual_pool_added", current.label);
        targetJsonStatusColor = 0xFFA7FF70;
        method_37067();
        method_25426();
    }

    /**
     * Returns true when the click is consumed, including the cases where nothing changes. A hit on
     * the box already open only moves the caret. A hit on another box stops if
     * validActivePoolEdits fails; otherwise it commits the current weapon edit and opens a new one
     * seeded from the entry's weight.
     */
    private boolean handleWeaponPoolPercentClick(double mouseX, double mouseY) {
        if (!TaczNpcFireConfigScreen.contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)) return false;
        for (WeaponPoolPercentRegion region : weaponPoolPercentRegions) {
            if (!region.contains(mouseX, mouseY)) continue;
            if (activeWeaponPoolPercentEdit != null && activeWeaponPoolPercentEdit.kind == region.kind && activeWeaponPoolPercentEdit.index == region.index) {
                activeWeaponPoolPercentEdit.cursor = percentCursorFromMouseX(activeWeaponPoolPercentEdit.text, region.x, mouseX);
                return true;
            }
            if (!validActivePoolEdits()) return true;
            // Passes false so that no method_37067 or method_25426 call happens while this loop is
            // still walking weaponPoolPercentRegions.
            commitWeaponPoolPercentEdit(false);
            List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool = weaponPool(region.kind);
            // A stale or out-of-range index still consumes the click, but no new edit is opened.
            if (pool == null || region.index < 0 || region.index >= pool.size()) return true;
            TaczNpcFirePolicySnapshot.WeaponPoolEntry entry = pool.get(region.index);
            if (entry == null) return true;
            String text = WeightedPoolEditorModel.formatPoolPercentInput(entry.weight);
            activeWeaponPoolPercentEdit = new WeaponPoolPercentEdit(region.kind, region.index, text, percentCursorFromMouseX(text, region.x, mouseX));
            return true;
        }
        return false;
    }

    /**
     * Rejected characters still return true, so they are swallowed while an edit is open; a comma
     * is accepted as a decimal point.
     */
    private boolean handleWeaponPoolPercentCharTyped(char codePoint) {
        if (activeWeaponPoolPercentEdit == null) return false;
        char chr = codePoint == ',' ? '.' : codePoint;
        if (!Character.isDigit(chr) && chr != '.' && chr != '%') return true;
        String text = activeWeaponPoolPercentEdit.text == null ? "" : activeWeaponPoolPercentEdit.text;
        // At most one point and one percent sign are allowed, and the sign may land at any caret
        // position; the text is only read when parsePoolPercent runs.
        if (chr == '.' && text.contains(".")) return true;
        if (chr == '%' && text.contains("%")) return true;
        // Inserting is refused once the text holds 8 characters. Example: with text "12.5" and the
        // caret at 2, typing '7' gives "127.5" with the caret at 3.
        if (text.length() < 8) {
            int cursor = clampCursor(activeWeaponPoolPercentEdit.cursor, text);
            activeWeaponPoolPercentEdit.text = text.substring(0, cursor) + chr + text.substring(cursor);
            activeWeaponPoolPercentEdit.cursor = cursor + 1;
        }
        return true;
    }

    /**
     * Returns false for keys it does not handle, so they can reach other handlers.
     */
    private boolean handleWeaponPoolPercentKeyPressed(int keyCode) {
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // The validity check runs before the null check, so Enter is consumed when
            // validActivePoolEdits fails even if no weapon edit is open.
            if (!validActivePoolEdits()) return true;
            if (activeWeaponPoolPercentEdit == null) return false;
            commitWeaponPoolPercentEdit(true);
            return true;
        }
        if (activeWeaponPoolPercentEdit == null) return false;
        // Escape discards the text without writing anything to the pool.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            activeWeaponPoolPercentEdit = null;
            return true;
        }
        String text = activeWeaponPoolPercentEdit.text == null ? "" : activeWeaponPoolPercentEdit.text;
        // Backspace and Delete work from the clamped caret, so a stale caret cannot make substring
        // go out of range.
        int cursor = clampCursor(activeWeaponPoolPercentEdit.cursor, text);
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (cursor > 0) {
                activeWeaponPoolPercentEdit.text = text.substring(0, cursor - 1) + text.substring(cursor);
                activeWeaponPoolPercentEdit.cursor = cursor - 1;
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DELETE) {
            if (cursor < text.length()) {
                activeWeaponPoolPercentEdit.text = text.substring(0, cursor) + text.substring(cursor + 1);
            }
            return true;
        }
        // Left and Right clamp their own result to [0, length] instead of going through
        // clampCursor.
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            activeWeaponPoolPercentEdit.cursor = Math.max(0, activeWeaponPoolPercentEdit.cursor - 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            activeWeaponPoolPercentEdit.cursor = Math.min(text.length(), activeWeaponPoolPercentEdit.cursor + 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_HOME) {
            activeWeaponPoolPercentEdit.cursor = 0;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_END) {
            activeWeaponPoolPercentEdit.cursor = text.length();
            return true;
        }
        return false;
    }

    /**
     * Mirrors the weapon click handler against draft.skinPool, and also records the hit index for
     * preview before any validity check.
     */
    private boolean handleSkinPoolPercentClick(double mouseX, double mouseY) {
        if (!TaczNpcFireConfigScreen.contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)) return false;
        for (SkinPoolPercentRegion region : skinPoolPercentRegions) {
            if (!region.contains(mouseX, mouseY)) continue;
            visualPreviewSkinPoolIndex = region.index;
            if (activeSkinPoolPercentEdit != null && activeSkinPoolPercentEdit.index == region.index) {
                activeSkinPoolPercentEdit.cursor = percentCursorFromMouseX(activeSkinPoolPercentEdit.text, region.x, mouseX);
                return true;
            }
            if (!validActivePoolEdits()) return true;
            // As with the weapon pool, the commit passes false because the region loop is still
            // running.
            commitSkinPoolPercentEdit(false);
            List<TaczNpcFirePolicySnapshot.SkinPoolEntry> pool = draft.skinPool;
            if (pool == null || region.index < 0 || region.index >= pool.size()) return true;
            TaczNpcFirePolicySnapshot.SkinPoolEntry entry = pool.get(region.index);
            if (entry == null) return true;
            String text = WeightedPoolEditorModel.formatPoolPercentInput(entry.weight);
            activeSkinPoolPercentEdit = new SkinPoolPercentEdit(region.index, text, percentCursorFromMouseX(text, region.x, mouseX));
            return true;
        }
        return false;
    }

    /**
     * Same filtering and 8-character limit as the weapon box, applied to the open skin edit.
     */
    private boolean handleSkinPoolPercentCharTyped(char codePoint) {
        if (activeSkinPoolPercentEdit == null) return false;
        char chr = codePoint == ',' ? '.' : codePoint;
        if (!Character.isDigit(chr) && chr != '.' && chr != '%') return true;
        String text = activeSkinPoolPercentEdit.text == null ? "" : activeSkinPoolPercentEdit.text;
        if (chr == '.' && text.contains(".")) return true;
        if (chr == '%' && text.contains("%")) return true;
        if (text.length() < 8) {
            int cursor = clampCursor(activeSkinPoolPercentEdit.cursor, text);
            activeSkinPoolPercentEdit.text = text.substring(0, cursor) + chr + text.substring(cursor);
            activeSkinPoolPercentEdit.cursor = cursor + 1;
        }
        return true;
    }

    /**
     * Same key handling as the weapon box; Enter still commits only the skin edit.
     */
    private boolean handleSkinPoolPercentKeyPressed(int keyCode) {
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            if (!validActivePoolEdits()) return true;
            if (activeSkinPoolPercentEdit == null) return false;
            commitSkinPoolPercentEdit(true);
            return true;
        }
        if (activeSkinPoolPercentEdit == null) return false;
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            activeSkinPoolPercentEdit = null;
            return true;
        }
        String text = activeSkinPoolPercentEdit.text == null ? "" : activeSkinPoolPercentEdit.text;
        int cursor = clampCursor(activeSkinPoolPercentEdit.cursor, text);
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (cursor > 0) {
                activeSkinPoolPercentEdit.text = text.substring(0, cursor - 1) + text.substring(cursor);
                activeSkinPoolPercentEdit.cursor = cursor - 1;
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DELETE) {
            if (cursor < text.length()) {
                activeSkinPoolPercentEdit.text = text.substring(0, cursor) + text.substring(cursor + 1);
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            activeSkinPoolPercentEdit.cursor = Math.max(0, activeSkinPoolPercentEdit.cursor - 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            activeSkinPoolPercentEdit.cursor = Math.min(text.length(), activeSkinPoolPercentEdit.cursor + 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_HOME) {
            activeSkinPoolPercentEdit.cursor = 0;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_END) {
            activeSkinPoolPercentEdit.cursor = text.length();
            return true;
        }
        return false;
    }

    // Picks the caret position whose text width lies closest to the mouse, past the box's 3px inset.
    private int percentCursorFromMouseX(String text, int boxX, double mouseX) {
        String safe = text == null ? "" : text;
        // The 3px inset is subtracted, and points left of the text are treated as position 0.
        int localX = (int) Math.round(mouseX - boxX - 3);
        if (localX < 0) localX = 0;
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        // Measures every prefix from empty to the full text with field_22793.method_1727. The
        // strict less-than sends ties to the left caret: with prefix widths 0, 6 and 12 and localX
        // 9, the distances are 9, 3 and 3, so the result is 1.
        for (int offset = 0; offset <= safe.length(); offset++) {
            int width = this.field_22793.method_1727(safe.substring(0, offset));
            int distance = Math.abs(width - localX);
            if (distance < bestDistance) {
                best = offset;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * A null text counts as length 0, so any caret collapses to 0.
     */
    private static int clampCursor(int cursor, String text) {
        int len = text == null ? 0 : text.length();
        if (cursor < 0) return 0;
        if (cursor > len) return len;
        return cursor;
    }

    /**
     * Clears the active edit before any checks, so the edit is dropped even when its index no
     * longer fits the pool.
     */
    private void commitWeaponPoolPercentEdit(boolean rebuild) {
        WeaponPoolPercentEdit edit = activeWeaponPoolPercentEdit;
        if (edit == null) return;
        activeWeaponPoolPercentEdit = null;
        List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool = weaponPool(edit.kind);
        if (pool == null || edit.index < 0 || edit.index >= pool.size()) return;
        TaczNpcFirePolicySnapshot.WeaponPoolEntry entry = pool.get(edit.index);
        if (entry == null) return;
        // The entry's current weight is passed along with the text, and the result goes to
        // setWeaponPoolPercent with the same pool and index.
        int percent = WeightedPoolEditorModel.parsePoolPercent(edit.text, entry.weight);
        WeightedPoolEditorModel.setWeaponPoolPercent(pool, edit.index, percent);
        // Only the Enter path passes true; commits triggered from a click pass false.
        if (rebuild) {
            method_37067();
            method_25426();
        }
    }

    /**
     * Same steps as the weapon commit, applied to draft.skinPool through setSkinPoolPercent.
     */
    private void commitSkinPoolPercentEdit(boolean rebuild) {
        SkinPoolPercentEdit edit = activeSkinPoolPercentEdit;
        if (edit == null) return;
        activeSkinPoolPercentEdit = null;
        List<TaczNpcFirePolicySnapshot.SkinPoolEntry> pool = draft.skinPool;
        if (pool == null || edit.index < 0 || edit.index >= pool.size()) return;
        TaczNpcFirePolicySnapshot.SkinPoolEntry entry = pool.get(edit.index);
        if (entry == null) return;
        int percent = WeightedPoolEditorModel.parsePoolPercent(edit.text, entry.weight);
        WeightedPoolEditorModel.setSkinPoolPercent(pool, edit.index, percent);
        if (rebuild) {
            method_37067();
            method_25426();
        }
    }

    /**
     * Same flow as the weapon click handler against draft.armorPool, with an extra clip test for
     * regions flagged poolListClipped.
     */
    private boolean handleArmorPoolPercentClick(double mouseX, double mouseY) {
        if (!TaczNpcFireConfigScreen.contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)) return false;
        for (ArmorPoolPercentRegion region : armorPoolPercentRegions) {
            // The clip test comes before the box test, so a clipped box whose visible part is
            // missed is skipped without affecting later regions.
            if (region.poolListClipped && !armorPoolListContains(mouseX, mouseY)) continue;
            if (!region.contains(mouseX, mouseY)) continue;
            if (activeArmorPoolPercentEdit != null && activeArmorPoolPercentEdit.index == region.index) {
                activeArmorPoolPercentEdit.cursor = percentCursorFromMouseX(activeArmorPoolPercentEdit.text, region.x, mouseX);
                return true;
            }
            if (!validActivePoolEdits()) return true;
            // Only the armor edit is committed here before a new armor edit is opened.
            commitArmorPoolPercentEdit(false);
            List<TaczNpcFirePolicySnapshot.ArmorPoolEntry> pool = draft.armorPool;
            if (pool == null || region.index < 0 || region.index >= pool.size()) return true;
            TaczNpcFirePolicySnapshot.ArmorPoolEntry entry = pool.get(region.index);
            if (entry == null) return true;
            String text = WeightedPoolEditorModel.formatPoolPercentInput(entry.weight);
            activeArmorPoolPercentEdit = new ArmorPoolPercentEdit(region.index, text, percentCursorFromMouseX(text, region.x, mouseX));
            return true;
        }
        return false;
    }

    /**
     * Same filtering and 8-character limit as the weapon box, applied to the open armor edit.
     */
    private boolean handleArmorPoolPercentCharTyped(char codePoint) {
        if (activeArmorPoolPercentEdit == null) return false;
        char chr = codePoint == ',' ? '.' : codePoint;
        if (!Character.isDigit(chr) && chr != '.' && chr != '%') return true;
        String text = activeArmorPoolPercentEdit.text == null ? "" : activeArmorPoolPercentEdit.text;
        if (chr == '.' && text.contains(".")) return true;
        if (chr == '%' && text.contains("%")) return true;
        if (text.length() < 8) {
            int cursor = clampCursor(activeArmorPoolPercentEdit.cursor, text);
            activeArmorPoolPercentEdit.text = text.substring(0, cursor) + chr + text.substring(cursor);
            activeArmorPoolPercentEdit.cursor = cursor + 1;
        }
        return true;
    }

    /**
     * Same key handling as the weapon box; Escape drops the armor edit without touching
     * draft.armorPool.
     */
    private boolean handleArmorPoolPercentKeyPressed(int keyCode) {
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            if (!validActivePoolEdits()) return true;
            if (activeArmorPoolPercentEdit == null) return false;
            // Passing true calls method_37067 and method_25426 once the new percent is stored.
            commitArmorPoolPercentEdit(true);
            return true;
        }
        if (activeArmorPoolPercentEdit == null) return false;
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            activeArmorPoolPercentEdit = null;
            return true;
        }
        String text = activeArmorPoolPercentEdit.text == null ? "" : activeArmorPoolPercentEdit.text;
        int cursor = clampCursor(activeArmorPoolPercentEdit.cursor, text);
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (cursor > 0) {
                activeArmorPoolPercentEdit.text = text.substring(0, cursor - 1) + text.substring(cursor);
                activeArmorPoolPercentEdit.cursor = cursor - 1;
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DELETE) {
            if (cursor < text.length()) {
                activeArmorPoolPercentEdit.text = text.substring(0, cursor) + text.substring(cursor + 1);
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            activeArmorPoolPercentEdit.cursor = Math.max(0, activeArmorPoolPercentEdit.cursor - 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            activeArmorPoolPercentEdit.cursor = Math.min(text.length(), activeArmorPoolPercentEdit.cursor + 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_HOME) {
            activeArmorPoolPercentEdit.cursor = 0;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_END) {
            activeArmorPoolPercentEdit.cursor = text.length();
            return true;
        }
        return false;
    }

}
