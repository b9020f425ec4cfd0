/*
 * Edits a draft policy snapshot on the client: ranged, offhand and melee weapon pools, skin and
 * armor pools, target tag lists, target JSON profiles and named NPC clone saves. Mouse clicks go
 * to per-flyout handlers that hit-test cached rectangles, change the draft, and for pool edits
 * then call method_37067 followed by method_25426 so everything is rebuilt from the new draft.
 * Weapon pool toggles go through refreshStoredWeaponFromPool, which keeps the selected stack and
 * the draft's stored weapon fields pointing at something still in the pool. A custom NPC's current
 * skin is read by reflection from its display object and turned into a skin pool entry.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;
import net.lorvifen.tacznpcfire.CustomNpcSkinResource;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicyStore;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Every handler writes into the one draft object. The contentArea* and targetTag* coordinates are
 * cached layout values that the click handlers read as the current positions on screen.
 */
final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * While NONE, handleTargetJsonFlyoutClick returns false, so the click passes on to other
     * handlers.
     */
    private enum TargetJsonFlyoutMode { NONE, IMPORT, EXPORT }

    /**
     * While NONE, handleTargetTagFlyoutClick returns false without hit-testing anything.
     */
    private enum TargetTagFlyoutMode { NONE, INCLUDE, EXCLUDE }

    /**
     * Gates slot clicks: selectGunSlot only acts on GUN and selectMeleeSlot only acts on MELEE.
     */
    private Category activeCategory = Category.OVERVIEW;

    /**
     * Bounds of the content area. A click on a slot rectangle that lies outside this area is
     * ignored.
     */
    private int contentAreaX;
    private int contentAreaY;
    private int contentAreaWidth;
    private int contentAreaHeight;

    /**
     * The reference is final, but its fields are replaced and mutated in place. A weapon pool may
     * be null until toggleWeaponPoolSlot creates it.
     */
    private final TaczNpcFirePolicySnapshot draft;
    /**
     * Each GunSlot is a 20x20 hit box; the list is scanned in order and the first hit wins.
     */
    private final List<GunSlot> gunSlots = new ArrayList<>();
    private final List<GunSlot> meleeSlots = new ArrayList<>();
    /**
     * Checked rows for each pool kind, looked up through weaponPoolSelection.
     */
    private final DwEditorListSelection offhandChecked = new DwEditorListSelection();
    private final DwEditorListSelection rangedChecked = new DwEditorListSelection();
    private final DwEditorListSelection meleeChecked = new DwEditorListSelection();
    /**
     * Non-null only while one armor pool row's percent is being typed; commitArmorPoolPercentEdit
     * clears it.
     */
    private ArmorPoolPercentEdit activeArmorPoolPercentEdit;
    /**
     * The slot index is reset to -1 on every pool change, so the selection is tracked by the stack
     * and not by the index.
     */
    private int selectedGunSlot = -1;
    private class_1799 selectedGunStack = class_1799.field_8037;
    private int selectedMeleeSlot = -1;
    private class_1799 selectedMeleeStack = class_1799.field_8037;

    private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
    private class_342 targetTagEntryBox;
    private int targetTagFlyoutX;
    private int targetTagFlyoutY;
    private int targetTagFlyoutWidth;
    private int targetTagFlyoutHeight;
    private int targetTagListX;
    private int targetTagListY;
    private int targetTagListWidth;
    /**
     * Index of the first visible tag row, kept within 0..size-12 after a removal.
     */
    private int targetTagScroll;
    /**
     * Add, Clear and Close share targetTagActionY and targetTagButtonWidth and are hit-tested as
     * 18 px tall.
     */
    private int targetTagAddX;
    private int targetTagClearX;
    private int targetTagCloseX;
    private int targetTagActionY;
    private int targetTagButtonWidth;

    private TargetJsonFlyoutMode targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
    private class_342 targetJsonProfileBox;
    private TaczNpcFireLoadFlyout.Layout targetJsonLoadLayout;
    private String targetJsonProfileName = "target_entities";
    private int targetJsonFlyoutWidth;
    private int targetJsonProfileScroll;
    private TaczNpcFireSaveAsFlyout.Layout targetJsonSaveAsLayout;

    private class_342 npcCloneSaveNameBox;
    private TaczNpcFireSaveAsFlyout.Layout npcCloneSaveAsLayout;
    private String npcCloneSaveName = "";
    private final List<String> npcCloneNames = new ArrayList<>();
    private int npcCloneSaveScroll;
    /**
     * Reset to false whenever a name is picked from the list, so each newly chosen name starts
     * disarmed.
     */
    private boolean npcCloneOverwriteArmed;

    /**
     * Holds the text and cursor of an in-progress percent edit for the armor pool row at index.
     * Null text becomes "", and the cursor is clamped into 0..length, so cursor 9 on "50" becomes
     * 2.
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

    /**
     * Ends any active edit first and then applies it only if index still points at a non-null
     * entry. A stale index drops the typed text silently.
     */
    private void commitArmorPoolPercentEdit(boolean rebuild) {
        ArmorPoolPercentEdit edit = activeArmorPoolPercentEdit;
        if (edit == null) {
            return;
        }
        // Cleared before validation, so the edit ends even when the row has since disappeared.
        activeArmorPoolPercentEdit = null;
        List<TaczNpcFirePolicySnapshot.ArmorPoolEntry> pool = draft.armorPool;
        if (pool == null || edit.index < 0 || edit.index >= pool.size()) {
            return;
        }
        TaczNpcFirePolicySnapshot.ArmorPoolEntry entry = pool.get(edit.index);
        if (entry == null) {
            return;
        }
        // The entry's current weight is passed along with the text; the parsed value is written
        // back through setArmorPoolPercent by index.
        int parsed = WeightedPoolEditorModel.parsePoolPercent(edit.text, entry.weight);
        WeightedPoolEditorModel.setArmorPoolPercent(pool, edit.index, parsed);
        // With rebuild false the caller gets the draft updated but no method_37067/method_25426
        // pass.
        if (rebuild) {
            method_37067();
            method_25426();
        }
    }

    /**
     * The name is captured once at construction from method_7954().getString(), so stack must not
     * be null.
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
     * Returns null unless the preview NPC is a custom NPC with a readable display object.
     * Runtime-cached textures of type 0 also return null.
     */
    private TaczNpcFirePolicySnapshot.SkinPoolEntry currentNpcSkinPoolEntry() {
        class_1309 npc = previewNpc();
        if (!isCustomNpc(npc)) {
            return null;
        }
        Object display = findCustomNpcDisplay(npc);
        if (display == null) {
            return null;
        }
        // A missing or unparsable skinType reads as 0 before normalizeSkinSource runs.
        int skinType = normalizeSkinSource(intFrom(readMember(display, "skinType"), 0));
        // Field names are tried in order; firstNonBlank skips blank values and the text "null".
        String texture = stringFrom(firstNonBlank(readMember(display, "texture"), readMember(display, "skinTexture")));
        // Only URL skins (type 2) carry a URL.
        String url = skinType == 2
                ? stringFrom(firstNonBlank(readMember(display, "url"), readMember(display, "skinUrl"),
                readMember(display, "skinURL")))
                : "";
        // Textures from the transient runtime cache are not stored.
        if (skinType == 0 && CustomNpcSkinResource.isTransientRuntimeCache(texture)) {
            return null;
        }
        String overlay = stringFrom(firstNonBlank(readMember(display, "glowTexture"),
                readMember(display, "overlayTexture")));
        String cape = stringFrom(firstNonBlank(readMember(display, "cloakTexture"), readMember(display, "capeTexture")));
        // The model is normalized once here; the label and the entry both use this normalized
        // value.
        String model = TaczNpcFirePolicySnapshot.normalizeSkinModelType(stringFrom(readMember(display, "model")));
        String label = skinPoolEntryLabel(texture, url, "", model);
        // The player slot is always "", so the label comes from the texture or URL basename. The
        // weight is a fixed 10000, and the last flag is true only when a model was resolved.
        return new TaczNpcFirePolicySnapshot.SkinPoolEntry(skinType, texture, url, "", overlay, cape, model, label,
                10000, !model.isBlank());
    }

    // Tries the known display field names first, then the getter.
    private static Object findCustomNpcDisplay(class_1309 entity) {
        if (entity == null) {
            return null;
        }
        Object direct = readField(entity, "display");
        if (direct != null) {
            return direct;
        }
        direct = readField(entity, "displayData");
        if (direct != null) {
            return direct;
        }
        // Reached only when neither field is non-null; the getter's result, possibly null, is
        // returned as is.
        return callNoArg(entity, "getDisplay");
    }

    // Returns the first value whose text is neither blank nor "null".
    private static Object firstNonBlank(Object... values) {
        // Returns the original object, not its trimmed text. For example ("", " null ",
        // "skin.png") returns "skin.png". A null varargs array returns null.
        if (values == null) {
            return null;
        }
        for (Object value : values) {
            if (value != null) {
                String text = String.valueOf(value).trim();
                if (!text.isBlank() && !"null".equalsIgnoreCase(text)) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * A Number is truncated through intValue, so 2.7 gives 2. Other values are trimmed and parsed,
     * so " 2 " gives 2, and "abc" gives fallback.
     */
    private static int intFrom(Object value, int fallback) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Null becomes "", so callers never get null back.
     */
    private static String stringFrom(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * Priority is player, then texture basename (plus " + " and the model name when a model is
     * set), then URL basename, then "Skin". For example, texture "skins/bob.png" with a model
     * normalizing to "alex" gives "bob.png + Alex".
     */
    private static String skinPoolEntryLabel(String texture, String url, String player, String model) {
        if (player != null && !player.isBlank()) {
            return player;
        }
        if (texture != null && !texture.isBlank()) {
            String base = lastPath(texture);
            if (model != null && !model.isBlank()) {
                return base + " + " + skinModelDisplayName(model);
            }
            return base;
        }
        if (url != null && !url.isBlank()) {
            return lastPath(url);
        }
        return "Skin";
    }

    /**
     * Accepts either separator. A trailing separator returns the whole trimmed string, so "a/b/"
     * stays "a/b/" while "a\\b.png" gives "b.png".
     */
    private static String lastPath(String value) {
        String clean = value == null ? "" : value.trim();
        int slash = Math.max(clean.lastIndexOf('/'), clean.lastIndexOf('\\'));
        return slash >= 0 && slash + 1 < clean.length() ? clean.substring(slash + 1) : clean;
    }

    /**
     * Anything that does not normalize to "alex", including blank or unknown models, shows as
     * Steve.
     */
    private static String skinModelDisplayName(String model) {
        return "alex".equals(TaczNpcFirePolicySnapshot.normalizeSkinModelType(model))
                ? "Alex"
                : "Steve";
    }

    /**
     * Returns true only when a slot was hit, which tells the caller the click was consumed.
     */
    private boolean selectGunSlot(double mouseX, double mouseY) {
        if (activeCategory != Category.GUN || !contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)) {
            return false;
        }
        for (GunSlot slot : gunSlots) {
            if (contains(slot.x, slot.y, 20, 20, mouseX, mouseY)) {
                toggleWeaponPoolSlot(false, slot.stack);
                return true;
            }
        }
        return false;
    }

    private boolean selectMeleeSlot(double mouseX, double mouseY) {
        if (activeCategory != Category.MELEE || !contains(contentAreaX, contentAreaY, contentAreaWidth, contentAreaHeight, mouseX, mouseY)) {
            return false;
        }
        for (GunSlot slot : meleeSlots) {
            if (contains(slot.x, slot.y, 20, 20, mouseX, mouseY)) {
                toggleWeaponPoolSlot(true, slot.stack);
                return true;
            }
        }
        return false;
    }

    /**
     * The pool is created and stored in the draft on first use. A stack already present, matched
     * by pool key, is removed; otherwise it is added with weight 10000, and only this add path
     * calls normalizeWeaponPoolPercent here. Stacks for which method_7960 is true are ignored.
     */
    private void toggleWeaponPoolSlot(boolean melee, class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return;
        }
        List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool = melee ? draft.meleeWeaponPool : draft.rangedWeaponPool;
        if (pool == null) {
            pool = new ArrayList<>();
            if (melee) {
                draft.meleeWeaponPool = pool;
            } else {
                draft.rangedWeaponPool = pool;
            }
        }
        int index = weaponPoolIndex(pool, stack);
        if (index >= 0) {
            pool.remove(index);
        } else {
            pool.add(new TaczNpcFirePolicySnapshot.WeaponPoolEntry(stack, 10000));
            TaczNpcFirePolicySnapshot.normalizeWeaponPoolPercent(pool);
        }
        // The selection moves to the toggled stack even when it was just removed.
        // refreshStoredWeaponFromPool then falls back to the first entry because the pool no
        // longer contains it.
        if (melee) {
            selectedMeleeSlot = -1;
            selectedMeleeStack = stack.method_46651(1);
        } else {
            selectedGunSlot = -1;
            selectedGunStack = stack.method_46651(1);
        }
        // This must run before method_37067/method_25426 so that the rebuild sees the cleaned pool
        // and the updated stored weapon.
        refreshStoredWeaponFromPool(melee ? WeaponPoolKind.MELEE : WeaponPoolKind.RANGED);
        method_37067();
        method_25426();
    }

    /**
     * OFFHAND lives in draft.gunLoadout, while RANGED and MELEE are top-level draft fields. The
     * three switches below must list the same kinds.
     */
    private enum WeaponPoolKind {
        RANGED, OFFHAND, MELEE
    }

    private List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> weaponPool(WeaponPoolKind kind) {
        return switch (kind) {
            case RANGED -> draft.rangedWeaponPool;
            case OFFHAND -> draft.gunLoadout.currentLeftWeapons;
            case MELEE -> draft.meleeWeaponPool;
        };
    }

    private DwEditorListSelection weaponPoolSelection(WeaponPoolKind kind) {
        return switch (kind) {
            case RANGED -> rangedChecked;
            case OFFHAND -> offhandChecked;
            case MELEE -> meleeChecked;
        };
    }

    private boolean weaponPoolInitEvent(WeaponPoolKind kind) {
        return switch (kind) {
            case RANGED -> draft.rangedWeaponPoolApplyOnInitEvent;
            case OFFHAND -> draft.gunLoadout.currentLeftInitEvent;
            case MELEE -> draft.meleeWeaponPoolApplyOnInitEvent;
        };
    }

    private void toggleWeaponPoolInitEvent(WeaponPoolKind kind) {
        switch (kind) {
            case RANGED -> draft.rangedWeaponPoolApplyOnInitEvent = !draft.rangedWeaponPoolApplyOnInitEvent;
            case OFFHAND -> draft.gunLoadout.currentLeftInitEvent = !draft.gunLoadout.currentLeftInitEvent;
            case MELEE -> draft.meleeWeaponPoolApplyOnInitEvent = !draft.meleeWeaponPoolApplyOnInitEvent;
        }
    }

    /**
     * Replaces the draft list with the cleaned copy from cleanWeaponPool. For ranged and melee,
     * the selected stack is kept if the clean pool still contains it, otherwise the first entry is
     * used. For example, pool [A, B] with B just removed stores A, and an empty pool stores
     * field_8037. Offhand has no selection field and keeps its previous stored stack through
     * poolPreviewStack.
     */
    private void refreshStoredWeaponFromPool(WeaponPoolKind kind) {
        List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> clean = TaczNpcFirePolicySnapshot.cleanWeaponPool(weaponPool(kind), class_1799.field_8037);
        class_1799 first = firstWeaponPoolStack(clean);
        if (kind == WeaponPoolKind.OFFHAND) {
            draft.gunLoadout.currentLeftWeapons = clean;
            draft.storedOffhandWeapon = poolPreviewStack(clean, draft.storedOffhandWeapon);
        } else if (kind == WeaponPoolKind.MELEE) {
            draft.meleeWeaponPool = clean;
            selectedMeleeSlot = -1;
            if (selectedMeleeStack.method_7960() || !weaponPoolContains(clean, selectedMeleeStack)) {
                selectedMeleeStack = first;
            }
            draft.storedMeleeWeapon = selectedMeleeStack.method_7960() ? first : selectedMeleeStack.method_46651(1);
        } else {
            draft.rangedWeaponPool = clean;
            selectedGunSlot = -1;
            if (selectedGunStack.method_7960() || !weaponPoolContains(clean, selectedGunStack)) {
                selectedGunStack = first;
            }
            draft.storedRangedWeapon = selectedGunStack.method_7960() ? first : selectedGunStack.method_46651(1);
        }
    }

    /**
     * Looks only at index 0, so a null first entry yields field_8037 even when later entries
     * exist.
     */
    private static class_1799 firstWeaponPoolStack(List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool) {
        if (pool == null || pool.isEmpty()) {
            return class_1799.field_8037;
        }
        TaczNpcFirePolicySnapshot.WeaponPoolEntry entry = pool.get(0);
        return entry == null || entry.stack == null ? class_1799.field_8037 : entry.stack.method_46651(1);
    }

    /**
     * Returns selected itself, not a method_46651 copy, when the pool still contains it.
     */
    private static class_1799 poolPreviewStack(List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool, class_1799 selected) {
        if (selected != null && !selected.method_7960() && weaponPoolContains(pool, selected)) {
            return selected;
        }
        return firstWeaponPoolStack(pool);
    }

    /**
     * Empty and single-entry pools use kind-specific keys. Larger pools share one summary key with
     * the count and the formatted total weight.
     */
    private String weaponPoolLabel(WeaponPoolKind kind) {
        List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool = weaponPool(kind);
        if (pool == null || pool.isEmpty()) {
            return tr(kind == WeaponPoolKind.MELEE
                    ? "screen.tacznpcfire.selected_melee_none"
                    : "screen.tacznpcfire.selected_none");
        }
        if (pool.size() == 1) {
            class_1799 stack = firstWeaponPoolStack(pool);
            return tr(kind == WeaponPoolKind.MELEE
                    ? "screen.tacznpcfire.selected_melee_stored"
                    : "screen.tacznpcfire.selected_gun_stored", stack.method_7954().getString());
        }
        return tr("screen.tacznpcfire.weapon_pool_summary", pool.size(),
                WeightedPoolEditorModel.formatPoolPercent(WeightedPoolEditorModel.totalWeaponPoolWeight(pool)));
    }

    /**
     * Shows the count and formatted total weight, or the empty-pool key when the list is null or
     * empty.
     */
    private String visualPoolLabel() {
        List<TaczNpcFirePolicySnapshot.SkinPoolEntry> pool = draft.skinPool;
        if (pool == null || pool.isEmpty()) {
            return tr("screen.tacznpcfire.visual_pool_summary_empty");
        }
        return tr("screen.tacznpcfire.visual_pool_summary", pool.size(),
                WeightedPoolEditorModel.formatPoolPercent(WeightedPoolEditorModel.totalSkinPoolWeight(pool)));
    }

    private String armorPoolLabel() {
        List<TaczNpcFirePolicySnapshot.ArmorPoolEntry> pool = draft.armorPool;
        if (pool == null || pool.isEmpty()) {
            return tr("screen.tacznpcfire.armor_pool_summary_empty");
        }
        return tr("screen.tacznpcfire.armor_pool_summary", pool.size(),
                WeightedPoolEditorModel.formatPoolPercent(WeightedPoolEditorModel.totalArmorPoolWeight(pool)));
    }

    private static boolean weaponPoolContains(List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool, class_1799 stack) {
        return weaponPoolIndex(pool, stack) >= 0;
    }

    /**
     * Both sides are keyed through weaponPoolCompareKey, so entries match by key rather than by
     * identity. With duplicate keys the first index is returned. Null and method_7960 entries are
     * skipped.
     */
    private static int weaponPoolIndex(List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool, class_1799 stack) {
        if (pool == null || stack == null || stack.method_7960()) {
            return -1;
        }
        String key = weaponPoolCompareKey(stack);
        for (int i = 0; i < pool.size(); i++) {
            TaczNpcFirePolicySnapshot.WeaponPoolEntry entry = pool.get(i);
            if (entry != null && entry.stack != null && !entry.stack.method_7960()
                    && key.equals(weaponPoolCompareKey(entry.stack))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keys a method_46651(1) copy, so the stack passed in is not changed. The "" key never reaches
     * a comparison because weaponPoolIndex filters those stacks first.
     */
    private static String weaponPoolCompareKey(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "";
        }
        return TaczNpcFirePolicyStore.stackPoolKey(stack.method_46651(1));
    }

    /**
     * Returns false for clicks outside the flyout so other handlers can take them. Inside, every
     * click is consumed, even one that hits nothing. Controls are tested in order: entry box, Add,
     * Clear, Close, then the tag list.
     */
    private boolean handleTargetTagFlyoutClick(double mouseX, double mouseY) {
        if (targetTagFlyoutMode == TargetTagFlyoutMode.NONE || targetTagFlyoutWidth <= 0) {
            return false;
        }
        if (!contains(targetTagFlyoutX, targetTagFlyoutY, targetTagFlyoutWidth, targetTagFlyoutHeight, mouseX, mouseY)) {
            return false;
        }
        // The entry box sits 8 px in from each side and 38 px below the flyout top, 16 px tall.
        if (targetTagEntryBox != null && contains(targetTagFlyoutX + 8, targetTagFlyoutY + 38, targetTagFlyoutWidth - 16, 16, mouseX, mouseY)) {
            invokeMouseClicked(targetTagEntryBox, mouseX, mouseY, 0);
            invokeFocus(targetTagEntryBox);
            invokeDragging(true);
            return true;
        }
        if (contains(targetTagAddX, targetTagActionY, targetTagButtonWidth, 18, mouseX, mouseY)) {
            addTargetTagFromBox();
            return true;
        }
        if (contains(targetTagClearX, targetTagActionY, targetTagButtonWidth, 18, mouseX, mouseY)) {
            // Clearing also resets scroll to 0, since no rows remain.
            setActiveTargetTags(List.of());
            targetTagScroll = 0;
            refreshAdvancedTagButton();
            return true;
        }
        if (contains(targetTagCloseX, targetTagActionY, targetTagButtonWidth, 18, mouseX, mouseY)) {
            closeTargetTagFlyout();
            return true;
        }
        // 12 visible rows of 18px each
        int listHeight = 216;
        if (contains(targetTagListX, targetTagListY, targetTagListWidth, listHeight, mouseX, mouseY)) {
            // Example: list top 100 and mouseY 145 give row 2; with scroll 3 the tag at index 5 is
            // removed. Then with 13 tags left, scroll is clamped to at most 1.
            int row = ((int) mouseY - targetTagListY) / 18;
            int index = targetTagScroll + row;
            List<String> tags = new ArrayList<>(activeTargetTags());
            if (index >= 0 && index < tags.size()) {
                tags.remove(index);
                setActiveTargetTags(tags);
                targetTagScroll = Math.max(0, Math.min(targetTagScroll, Math.max(0, activeTargetTags().size() - 12)));
                refreshAdvancedTagButton();
            }
            return true;
        }
        return true;
    }

    /**
     * In export mode the save-as layout handles the click entirely. In import mode only clicks
     * inside the load panel are consumed.
     */
    private boolean handleTargetJsonFlyoutClick(double mouseX, double mouseY) {
        if (targetJsonFlyoutMode == TargetJsonFlyoutMode.NONE || targetJsonFlyoutWidth <= 0) {
            return false;
        }
        if (targetJsonFlyoutMode == TargetJsonFlyoutMode.EXPORT && targetJsonSaveAsLayout != null) {
            return handleTargetJsonSaveAsClick(mouseX, mouseY);
        }
        if (targetJsonLoadLayout == null || !targetJsonLoadLayout.panelContains(mouseX, mouseY)) {
            return false;
        }
        if (targetJsonProfileBox != null && targetJsonLoadLayout.searchContains(mouseX, mouseY)) {
            invokeMouseClicked(targetJsonProfileBox, mouseX, mouseY, 0);
            invokeFocus(targetJsonProfileBox);
            invokeDragging(true);
            return true;
        }
        if (targetJsonLoadLayout.cancelContains(mouseX, mouseY)) {
            closeTargetJsonFlyout();
            return true;
        }
        if (targetJsonLoadLayout.actionContains(mouseX, mouseY)) {
            importTargetJsonProfile();
            return true;
        }
        // The index refers to the filtered list, so the name is looked up there. Clicking a row
        // only selects it; the import runs from the action button.
        List<String> profiles = filteredTargetJsonProfileNames();
        int index = TaczNpcFireLoadFlyout.profileIndexAt(targetJsonLoadLayout, mouseX, mouseY,
                targetJsonProfileScroll, profiles.size());
        if (index >= 0) {
            targetJsonProfileName = profiles.get(index);
        }
        return true;
    }

    /**
     * Any non-left click, or a click while there is no layout, is still consumed. Controls are
     * tested as input box, cancel, action, then the name list.
     */
    private boolean handleNpcCloneSaveAsClick(double mouseX, double mouseY, int button) {
        if (button != 0 || npcCloneSaveAsLayout == null) {
            return true;
        }
        if (npcCloneSaveAsLayout.inputContains(mouseX, mouseY) && npcCloneSaveNameBox != null) {
            TaczNpcFireScreenInput.mouseClicked(this, List.of(npcCloneSaveNameBox), mouseX, mouseY, button);
            focusNpcCloneSaveNameBox();
            return true;
        }
        if (npcCloneSaveAsLayout.cancelContains(mouseX, mouseY)) {
            closeNpcCloneSaveAs();
            return true;
        }
        if (npcCloneSaveAsLayout.actionContains(mouseX, mouseY)) {
            saveNpcEntityCloneAs();
            return true;
        }
        int index = TaczNpcFireSaveAsFlyout.profileIndexAt(npcCloneSaveAsLayout, mouseX, mouseY,
                npcCloneSaveScroll, npcCloneNames.size());
        // Picking an existing name copies it into the box and disarms overwrite, so saving over
        // that name needs a fresh confirmation.
        if (index >= 0) {
            npcCloneSaveName = npcCloneNames.get(index);
            setBoxValue(npcCloneSaveNameBox, npcCloneSaveName);
            npcCloneOverwriteArmed = false;
            focusNpcCloneSaveNameBox();
        }
        return true;
    }

}
