/*
 * Runs a client configuration screen that edits a draft NPC fire policy snapshot through a view
 * model. It arranges the player's inventory into gun, melee and armor grids, and offers target
 * entity types, customnpcs factions and grenade throwables to pick from. Target entries and
 * grenade choices are loaded once, when the fields initialise. Faction choices are read by
 * reflection, and only when the customnpcs mod is loaded. Each grid is rebuilt from a catalog
 * snapshot only when its revision or its layout changes. Armor is edited as a four-piece draft set
 * that is replaced as a whole on every change.
 */
package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.fabric.platform.ModList;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1738;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/**
 * Holds the screen's selection state alongside the draft. Gun and melee selections are keyed by
 * inventory slot number and dropped when a rebuild no longer lists that slot.
 */
final class TaczNpcFireConfigScreen extends class_437 {
    private final TaczNpcFireConfigViewModel viewModel;
    private final TaczNpcFirePolicySnapshot draft;
    /**
     * These three lists are cleared and refilled by the rebuild methods, and hit tests and
     * selection lookups read from them.
     */
    private final List<GunSlot> gunSlots = new ArrayList<GunSlot>();
    private final List<GunSlot> meleeSlots = new ArrayList<GunSlot>();
    private final List<GunSlot> armorSlots = new ArrayList<GunSlot>();
    private final PlayerInventoryCatalog inventoryCatalog = new PlayerInventoryCatalog();
    /**
     * Each layout state remembers the snapshot revision and the x, y and width of its last build,
     * so an unchanged grid is not rebuilt every frame.
     */
    private final InventoryLayoutState gunSlotLayout = new InventoryLayoutState();
    private final InventoryLayoutState meleeSlotLayout = new InventoryLayoutState();
    private final InventoryLayoutState armorSlotLayout = new InventoryLayoutState();
    /**
     * Built during field initialisation, so the loaders are static and cannot depend on other
     * instance state.
     */
    private final List<TargetEntityEntry> targetEntityEntries = loadTargetEntityEntries();
    private final List<GrenadeChoice> grenadeChoices = loadGrenadeChoices();

    /**
     * A value of -1 means no gun is selected. rebuildGunSlots resets it together with the stack
     * when the slot disappears.
     */
    private int selectedGunSlot = -1;
    private class_1799 selectedGunStack = class_1799.field_8037;
    private int selectedMeleeSlot = -1;
    private class_1799 selectedMeleeStack = class_1799.field_8037;
    /**
     * Starts with all four pieces set to the class_1799.field_8037 fallback and 10000 as the last
     * argument, which is the same value setArmorDraftSlot always passes.
     */
    private TaczNpcFirePolicySnapshot.ArmorPoolEntry armorDraftSet = new TaczNpcFirePolicySnapshot.ArmorPoolEntry(class_1799.field_8037, class_1799.field_8037, class_1799.field_8037, class_1799.field_8037, 10000);
    /**
     * Index of the armor piece last written, from 0 for head to 3 for feet. armorSlotIndexForStack
     * falls back to it when a stack's slot is unknown.
     */
    private int selectedArmorDraftSlot;
    /**
     * A profile import resets this to -1.
     */
    private int editingArmorPoolIndex = -1;
    private int armorPoolScroll;
    private Category activeCategory = Category.OVERVIEW;
    /**
     * These are the content bounds; selectArmorSlot ignores clicks that fall outside them.
     */
    private int contentAreaX;
    private int contentAreaY;
    private int contentAreaWidth;
    private int contentAreaHeight;
    /**
     * May be null, so applyGrenadeChoice checks it before relabelling.
     */
    private class_4185 grenadeChoiceButton;
    private TargetEntityTypeFilter targetEntityTypeFilter = TargetEntityTypeFilter.ALL;

    /**
     * Also used for melee and armor cells. Its x and y already include the 2-pixel inset inside a
     * 24-pixel cell.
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
            // The display name is read once, when the slot is built, so it does not change until
            // the next rebuild.
            this.name = stack.method_7954().getString();
        }
    }

    private static final class TargetEntityEntry {
        final String id;
        final TargetEntityTypeFilter typeFilter;

        TargetEntityEntry(String id, TargetEntityTypeFilter typeFilter) {
            this.id = id;
            // A missing filter becomes MISC, so typeFilter is never null.
            this.typeFilter = typeFilter == null ? TargetEntityTypeFilter.MISC : typeFilter;
        }
    }

    private static final class FactionChoice {
        final String value;
        final String name;
        final String label;

        FactionChoice(String value, String name, String label) {
            this.value = value == null ? "" : value;
            this.name = name == null ? "" : name;
            // A blank label falls back to the value, which itself is never null after the line
            // above.
            this.label = label == null || label.isBlank() ? this.value : label;
        }

        /**
         * A blank or null selection never matches. Otherwise the trimmed text is compared,
         * ignoring case, with the value, the name and the label. For example, a choice of value 3,
         * name Bandits and label Bandits #3 matches " bandits ".
         */
        boolean matches(String selected) {
            String clean = selected == null ? "" : selected.trim();
            return !clean.isEmpty()
                    && (this.value.equalsIgnoreCase(clean) || this.name.equalsIgnoreCase(clean) || this.label.equalsIgnoreCase(clean));
        }
    }

    private static final class GrenadeChoice {
        final String labelKey;
        final String throwableId;
        final String itemId;

        GrenadeChoice(String labelKey, String throwableId, String itemId) {
            this.labelKey = labelKey;
            this.throwableId = throwableId;
            this.itemId = itemId;
        }
    }

    /**
     * Runs the import first and only then reads the draft's stored weapons, so the selected stacks
     * reflect the imported profile. Both slot selections become -1 because the imported weapons
     * are not tied to inventory slots.
     */
    private void importFullJsonProfile(String json) {
        this.viewModel.importFullProfile(json);
        this.selectedGunSlot = -1;
        this.selectedMeleeSlot = -1;
        this.selectedGunStack = this.draft.storedRangedWeapon == null ? class_1799.field_8037 : this.draft.storedRangedWeapon.method_46651(1);
        this.selectedMeleeStack = this.draft.storedMeleeWeapon == null ? class_1799.field_8037 : this.draft.storedMeleeWeapon.method_46651(1);
        this.editingArmorPoolIndex = -1;
        this.armorPoolScroll = 0;
        // Armor pool editing, scroll position and flyouts are reset too, so no stale index points
        // into the replaced pool.
        this.closeOpenFlyouts();
    }

    /**
     * Builds a file-name stem. For example, "My Targets..json" loses its suffix to become "My
     * Targets.", the space becomes an underscore, and the trailing dot is stripped, giving
     * My_Targets. Input that ends up empty yields target_entities.
     */
    private static String cleanTargetJsonProfileName(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.toLowerCase(Locale.ROOT).endsWith(".json")) {
            value = value.substring(0, value.length() - 5);
        }
        value = value.replaceAll("[^A-Za-z0-9_.-]", "_");
        // Repeated dots are collapsed before the leading and trailing ones are stripped. For
        // example, "../x" becomes ".._x", then "._x", then "_x".
        while (value.contains("..")) {
            value = value.replace("..", ".");
        }
        value = value.replaceAll("^\\.+", "").replaceAll("\\.+$", "");
        return value.isBlank() ? "target_entities" : value;
    }

    /**
     * Keeps only ids that appear among the loaded target entries, in the order of the cleaned
     * input list. An id with no matching registered entry is silently dropped.
     */
    private List<String> filterTargetEntityIds(List<String> ids) {
        Set<String> available = new LinkedHashSet<>();
        for (TargetEntityEntry entry : this.targetEntityEntries) {
            available.add(entry.id);
        }
        List<String> filtered = new ArrayList<String>();
        for (String id : TaczNpcFirePolicySnapshot.cleanResourceLocationList(ids)) {
            if (available.contains(id)) {
                filtered.add(id);
            }
        }
        return filtered;
    }

    /**
     * Splits on any run of commas or whitespace, so "a, b  c" gives a, b and c. The blank check
     * drops the empty first piece produced by leading separators.
     */
    private static List<String> splitTargetTags(String text) {
        List<String> values = new ArrayList<String>();
        if (text != null) {
            for (String part : text.split("[,\\s]+")) {
                if (!part.isBlank()) {
                    values.add(part);
                }
            }
        }
        return TaczNpcFirePolicySnapshot.cleanTagList(values);
    }

    private static String joinTargetTags(List<String> tags) {
        return String.join(", ", TaczNpcFirePolicySnapshot.cleanTagList(tags));
    }

    private Set<String> targetEntityIdSet() {
        return new LinkedHashSet<String>(this.filterTargetEntityIds(this.draft.targetEntityIds));
    }

    /**
     * The player entry is always present, even if the registry walk fails or no level is loaded.
     * Without a client level, isLivingEntityType rejects every other type, so only the player
     * remains.
     */
    private static List<TargetEntityEntry> loadTargetEntityEntries() {
        Map<String, TargetEntityTypeFilter> entriesById = new LinkedHashMap<>();
        entriesById.put("minecraft:player", TargetEntityTypeFilter.PLAYER);
        class_310 minecraft = class_310.method_1551();
        class_1937 level = minecraft == null ? null : minecraft.field_1687;
        try {
            for (class_2960 id : class_7923.field_41177.method_10235()) {
                class_1299<?> type = id == null ? null : class_7923.field_41177.method_10223(id);
                // customnpcs ids are skipped, and each remaining type must survive the
                // living-entity probe.
                if (id == null || id.toString().startsWith("customnpcs:") || !TaczNpcFireConfigScreen.isLivingEntityType(type, level)) continue;
                String key = id.toString();
                entriesById.put(key, TaczNpcFireConfigScreen.targetEntityTypeFilter(type, key));
            }
        }
        catch (RuntimeException ignored) {
            // keep the entries collected so far
        }
        List<TargetEntityEntry> entries = new ArrayList<TargetEntityEntry>();
        // The entries are sorted by id string, so the list order is alphabetical rather than
        // registry order.
        entriesById.keySet().stream()
                .sorted(Comparator.naturalOrder())
                .forEach(entryId -> entries.add(new TargetEntityEntry(entryId, entriesById.getOrDefault(entryId, TargetEntityTypeFilter.MISC))));
        return entries;
    }

    /**
     * The player id is checked before the null test, so the player is PLAYER even without a type.
     * Any category that is not listed, and any error reading it, falls to MISC.
     */
    private static TargetEntityTypeFilter targetEntityTypeFilter(class_1299<?> type, String id) {
        if ("minecraft:player".equals(id)) {
            return TargetEntityTypeFilter.PLAYER;
        }
        if (type == null) {
            return TargetEntityTypeFilter.MISC;
        }
        try {
            class_1311 category = type.method_5891();
            if (category == class_1311.field_6302) {
                return TargetEntityTypeFilter.HOSTILE;
            }
            if (category == class_1311.field_6294) {
                return TargetEntityTypeFilter.CREATURE;
            }
            if (category == class_1311.field_6303) {
                return TargetEntityTypeFilter.AMBIENT;
            }
            // All three of these categories are grouped under WATER.
            if (category == class_1311.field_6300 || category == class_1311.field_24460 || category == class_1311.field_30092) {
                return TargetEntityTypeFilter.WATER;
            }
        }
        catch (Throwable ignored) {
            // unknown category falls through to MISC
        }
        return TargetEntityTypeFilter.MISC;
    }

    /**
     * Answers by creating a real probe entity in the given level and testing it against
     * class_1309. Any exception counts as not living.
     */
    private static boolean isLivingEntityType(class_1299<?> type, class_1937 level) {
        if (type == null || level == null) {
            return false;
        }
        class_1297 entity = null;
        try {
            entity = type.method_5883(level);
            return entity instanceof class_1309;
        }
        catch (Throwable ignored) {
            return false;
        }
        finally {
            // The finally block calls method_31472 on the probe whatever the outcome, including
            // after an instanceof failure.
            if (entity != null) {
                try {
                    entity.method_31472();
                }
                catch (Throwable ignored) {
                    // the probe entity is discarded on a best-effort basis
                }
            }
        }
    }

    /**
     * Returns an empty list when customnpcs is absent. Any throwable discards every collected
     * choice and also returns an empty list.
     */
    private static List<FactionChoice> loadFactionChoices() {
        if (!ModList.get().isLoaded("customnpcs")) {
            return List.of();
        }
        List<FactionChoice> choices = new ArrayList<FactionChoice>();
        Set<String> seen = new LinkedHashSet<String>();
        try {
            Class<?> controllerClass = WarfareReflection.forName("noppes.npcs.controllers.FactionController");
            Object controller = TaczNpcFireConfigScreen.readStaticField(controllerClass, "instance");
            // Both factionsSync and factions are merged. Duplicates are removed by lowercase
            // value, so the first source wins when both hold the same id.
            TaczNpcFireConfigScreen.addFactionChoicesFromValue(TaczNpcFireConfigScreen.readField(controller, "factionsSync"), choices, seen);
            TaczNpcFireConfigScreen.addFactionChoicesFromValue(TaczNpcFireConfigScreen.readField(controller, "factions"), choices, seen);
            // The list() result is consulted only when the two fields gave nothing.
            if (choices.isEmpty()) {
                TaczNpcFireConfigScreen.addFactionChoicesFromValue(TaczNpcFireConfigScreen.callNoArg(controller, "list"), choices, seen);
            }
            if (choices.isEmpty()) {
                Object names = TaczNpcFireConfigScreen.callNoArg(controller, "getNames");
                if (names != null && names.getClass().isArray()) {
                    int length = Array.getLength(names);
                    for (int i = 0; i < length; ++i) {
                        Object name = Array.get(names, i);
                        if (name == null || String.valueOf(name).isBlank()) continue;
                        TaczNpcFireConfigScreen.addFactionChoice(new FactionChoice("", String.valueOf(name), String.valueOf(name)), choices, seen);
                    }
                }
            }
        }
        catch (Throwable ignored) {
            return List.of();
        }
        // Sorted by lowercase label, then by value, so equal labels keep a stable order.
        choices.sort(Comparator.comparing((FactionChoice choice) -> choice.label.toLowerCase(Locale.ROOT)).thenComparing(choice -> choice.value));
        return choices;
    }

    /**
     * Returns null for bad arguments and for any reflection failure, which the callers' null
     * checks absorb.
     */
    private static Object readStaticField(Class<?> type, String name) {
        if (type == null || name == null || name.isBlank()) {
            return null;
        }
        try {
            java.lang.reflect.Field field = WarfareReflection.getDeclaredField(type, name);
            field.setAccessible(true);
            return field.get(null);
        }
        catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A Map contributes its values and ignores its keys. An Iterable or an array contributes its
     * elements. Any other type adds nothing.
     */
    private static void addFactionChoicesFromValue(Object value, List<FactionChoice> choices, Set<String> seen) {
        if (value == null) {
            return;
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>)value;
            for (Object faction : map.values()) {
                TaczNpcFireConfigScreen.addFactionChoice(TaczNpcFireConfigScreen.factionChoiceFromObject(faction), choices, seen);
            }
            return;
        }
        if (value instanceof Iterable) {
            Iterable<?> iterable = (Iterable<?>)value;
            for (Object faction : iterable) {
                TaczNpcFireConfigScreen.addFactionChoice(TaczNpcFireConfigScreen.factionChoiceFromObject(faction), choices, seen);
            }
            return;
        }
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            for (int i = 0; i < length; ++i) {
                TaczNpcFireConfigScreen.addFactionChoice(TaczNpcFireConfigScreen.factionChoiceFromObject(Array.get(value, i)), choices, seen);
            }
        }
    }

    /**
     * The value prefers the id over the name. For id 3 and name Bandits the result is value 3,
     * label "Bandits #3". With only a name, both become that name. With only an id, both become
     * that id. With neither, null is returned.
     */
    private static FactionChoice factionChoiceFromObject(Object faction) {
        if (faction == null) {
            return null;
        }
        Object idObject = TaczNpcFireConfigScreen.readMember(faction, "id");
        Object nameObject = TaczNpcFireConfigScreen.readMember(faction, "name");
        String id = idObject == null ? "" : String.valueOf(idObject).trim();
        String name = nameObject == null ? "" : String.valueOf(nameObject).trim();
        if (id.isEmpty() && name.isEmpty()) {
            return null;
        }
        String value = id.isEmpty() ? name : id;
        String label = name.isEmpty() ? value : (id.isEmpty() ? name : name + " #" + id);
        return new FactionChoice(value, name, label);
    }

    /**
     * Null choices and choices with a blank value are dropped. Otherwise the first choice for a
     * given lowercase value is kept.
     */
    private static void addFactionChoice(FactionChoice choice, List<FactionChoice> choices, Set<String> seen) {
        if (choice == null || choice.value.isBlank()) {
            return;
        }
        String key = choice.value.toLowerCase(Locale.ROOT);
        if (seen.add(key)) {
            choices.add(choice);
        }
    }

    /**
     * The grid has at most 10 columns and at least 1, and stops after 4 rows. For example, a width
     * of 130 gives 130/24 = 5 columns, and the seventh gun (rendered 6) lands at column 1, row 1,
     * which is x+26, y+26.
     */
    private void rebuildGunSlots(int x, int y, int width) {
        PlayerInventoryCatalog.Snapshot inventory = this.inventoryCatalog.snapshot();
        if (this.gunSlotLayout.matches(inventory.revision(), x, y, width)) {
            return;
        }
        this.gunSlotLayout.update(inventory.revision(), x, y, width);
        this.gunSlots.clear();
        int cell = 24;
        int columns = Math.max(1, Math.min(10, width / cell));
        int rendered = 0;
        for (PlayerInventoryCatalog.SlotEntry entry : inventory.guns()) {
            int col = rendered % columns;
            int row = rendered / columns;
            if (row >= 4) break;
            this.gunSlots.add(new GunSlot(entry.slot(), entry.stack(), x + col * cell + 2, y + row * cell + 2));
            ++rendered;
        }
        // The selection is checked after the rebuild, so a gun that left the inventory, or was
        // pushed past the fourth row, clears the selection.
        if (this.selectedGunSlot >= 0 && this.selectedGun() == null) {
            this.selectedGunSlot = -1;
            this.selectedGunStack = class_1799.field_8037;
        }
    }

    private void rebuildMeleeSlots(int x, int y, int width) {
        PlayerInventoryCatalog.Snapshot inventory = this.inventoryCatalog.snapshot();
        if (this.meleeSlotLayout.matches(inventory.revision(), x, y, width)) {
            return;
        }
        this.meleeSlotLayout.update(inventory.revision(), x, y, width);
        this.meleeSlots.clear();
        int cell = 24;
        int columns = Math.max(1, Math.min(10, width / cell));
        int rendered = 0;
        for (PlayerInventoryCatalog.SlotEntry entry : inventory.melee()) {
            int col = rendered % columns;
            int row = rendered / columns;
            if (row >= 4) break;
            this.meleeSlots.add(new GunSlot(entry.slot(), entry.stack(), x + col * cell + 2, y + row * cell + 2));
            ++rendered;
        }
        if (this.selectedMeleeSlot >= 0 && this.selectedMelee() == null) {
            this.selectedMeleeSlot = -1;
            this.selectedMeleeStack = class_1799.field_8037;
        }
    }

    /**
     * Works like the gun grid, but clears no selection, because armor picks go straight into the
     * draft set.
     */
    private void rebuildArmorSlots(int x, int y, int width) {
        PlayerInventoryCatalog.Snapshot inventory = this.inventoryCatalog.snapshot();
        if (this.armorSlotLayout.matches(inventory.revision(), x, y, width)) {
            return;
        }
        this.armorSlotLayout.update(inventory.revision(), x, y, width);
        this.armorSlots.clear();
        int cell = 24;
        int columns = Math.max(1, Math.min(10, width / cell));
        int rendered = 0;
        for (PlayerInventoryCatalog.SlotEntry entry : inventory.armor()) {
            int col = rendered % columns;
            int row = rendered / columns;
            if (row >= 4) break;
            this.armorSlots.add(new GunSlot(entry.slot(), entry.stack(), x + col * cell + 2, y + row * cell + 2));
            ++rendered;
        }
    }

    /**
     * Handles clicks only while the ARMOR category is active and the pointer is inside the content
     * area. The 22-pixel hit box starts 2 pixels before each stored slot position, covering its
     * cell.
     */
    private boolean selectArmorSlot(double mouseX, double mouseY) {
        if (this.activeCategory != Category.ARMOR || !TaczNpcFireConfigScreen.contains(this.contentAreaX, this.contentAreaY, this.contentAreaWidth, this.contentAreaHeight, mouseX, mouseY)) {
            return false;
        }
        for (GunSlot slot : this.armorSlots) {
            if (!TaczNpcFireConfigScreen.contains(slot.x - 2, slot.y - 2, 22, 22, mouseX, mouseY)) continue;
            // The clicked stack goes into the draft piece matching its equipment slot. It then
            // calls method_37067 and method_25426 before reporting the click as handled.
            this.setArmorDraftSlot(this.armorSlotIndexForStack(slot.stack), slot.stack);
            this.method_37067();
            this.method_25426();
            return true;
        }
        return false;
    }

    /**
     * Indexes 0 to 3 map to head, chest, legs and feet. A null piece or an out-of-range index
     * returns the class_1799.field_8037 fallback.
     */
    private class_1799 armorDraftSlot(int index) {
        return switch (index) {
            case 0 -> this.armorDraftSet.head == null ? class_1799.field_8037 : this.armorDraftSet.head;
            case 1 -> this.armorDraftSet.chest == null ? class_1799.field_8037 : this.armorDraftSet.chest;
            case 2 -> this.armorDraftSet.legs == null ? class_1799.field_8037 : this.armorDraftSet.legs;
            case 3 -> this.armorDraftSet.feet == null ? class_1799.field_8037 : this.armorDraftSet.feet;
            default -> class_1799.field_8037;
        };
    }

    /**
     * The index is clamped into 0 to 3, so -1 writes the head and 7 writes the feet. A new entry
     * is built each time, holding the other three pieces as they were.
     */
    private void setArmorDraftSlot(int index, class_1799 stack) {
        int slot = Math.max(0, Math.min(3, index));
        class_1799 head = this.armorDraftSet.head;
        class_1799 chest = this.armorDraftSet.chest;
        class_1799 legs = this.armorDraftSet.legs;
        class_1799 feet = this.armorDraftSet.feet;
        // A null stack, or one that method_7960 flags, is stored as the class_1799.field_8037
        // fallback. Any other stack is stored as the method_46651(1) result.
        class_1799 copy = stack == null || stack.method_7960() ? class_1799.field_8037 : stack.method_46651(1);
        if (slot == 0) {
            head = copy;
        } else if (slot == 1) {
            chest = copy;
        } else if (slot == 2) {
            legs = copy;
        } else {
            feet = copy;
        }
        this.armorDraftSet = new TaczNpcFirePolicySnapshot.ArmorPoolEntry(head, chest, legs, feet, 10000);
        this.selectedArmorDraftSlot = slot;
    }

    /**
     * A stack that is not a class_1738, or whose getEquipmentSlot result is missing or
     * unrecognised, keeps the current draft slot. That means the click overwrites whichever piece
     * is selected.
     */
    private int armorSlotIndexForStack(class_1799 stack) {
        if (stack == null || stack.method_7960() || !((Object)stack.method_7909() instanceof class_1738)) {
            return this.selectedArmorDraftSlot;
        }
        class_1738 armor = (class_1738)(Object)stack.method_7909();
        Object slot = TaczNpcFireConfigScreen.callNoArg(armor, "getEquipmentSlot");
        if (slot instanceof class_1304) {
            class_1304 equipmentSlot = (class_1304)slot;
            if (equipmentSlot == class_1304.field_6169) {
                return 0;
            }
            if (equipmentSlot == class_1304.field_6174) {
                return 1;
            }
            if (equipmentSlot == class_1304.field_6172) {
                return 2;
            }
            if (equipmentSlot == class_1304.field_6166) {
                return 3;
            }
        }
        return this.selectedArmorDraftSlot;
    }

    /**
     * Unknown indexes reuse the head key, matching setArmorDraftSlot's clamp at the low end.
     */
    private String armorSlotLabelKey(int index) {
        return switch (index) {
            case 0 -> "screen.tacznpcfire.armor_slot.head";
            case 1 -> "screen.tacznpcfire.armor_slot.chest";
            case 2 -> "screen.tacznpcfire.armor_slot.legs";
            case 3 -> "screen.tacznpcfire.armor_slot.feet";
            default -> "screen.tacznpcfire.armor_slot.head";
        };
    }

    /**
     * Looks up by inventory slot number rather than list position, so the selection survives
     * reordering in a rebuild.
     */
    private GunSlot selectedGun() {
        for (GunSlot slot : this.gunSlots) {
            if (slot.slot != this.selectedGunSlot) continue;
            return slot;
        }
        return null;
    }

    private GunSlot selectedMelee() {
        for (GunSlot slot : this.meleeSlots) {
            if (slot.slot != this.selectedMeleeSlot) continue;
            return slot;
        }
        return null;
    }

    /**
     * Writes both the throwable id and the item id into the draft together, then refreshes the
     * button label from the new draft.
     */
    private void applyGrenadeChoice(GrenadeChoice choice) {
        if (choice == null) {
            return;
        }
        this.draft.grenadeThrowableId = choice.throwableId;
        this.draft.grenadeItemId = choice.itemId;
        if (this.grenadeChoiceButton != null) {
            this.grenadeChoiceButton.method_25355(TaczNpcFireText.literal(this.grenadeChoiceButtonLabel()));
        }
    }

    /**
     * Replaces an unmatched throwable id in the draft with the first choice's ids. When there are
     * no choices, the draft is left as it is.
     */
    private void normalizeGrenadeChoice() {
        GrenadeChoice choice = this.selectedGrenadeChoice();
        if (choice != null) {
            this.applyGrenadeChoice(choice);
        } else if (!this.grenadeChoices.isEmpty()) {
            this.applyGrenadeChoice(this.grenadeChoices.get(0));
        }
    }

    /**
     * Falls back to the first choice when the draft's id matches none. Null is returned only when
     * the choice list is empty.
     */
    private GrenadeChoice selectedGrenadeChoice() {
        GrenadeChoice choice = this.grenadeChoiceFor(this.draft.grenadeThrowableId);
        if (choice != null) {
            return choice;
        }
        return this.grenadeChoices.isEmpty() ? null : this.grenadeChoices.get(0);
    }

    private GrenadeChoice grenadeChoiceFor(String throwableId) {
        int index = this.grenadeChoiceIndex(throwableId);
        return index < 0 ? null : this.grenadeChoices.get(index);
    }

    /**
     * The argument is trimmed but the stored ids are not, and the comparison ignores case.
     */
    private int grenadeChoiceIndex(String throwableId) {
        if (throwableId == null) {
            return -1;
        }
        for (int i = 0; i < this.grenadeChoices.size(); ++i) {
            if (!this.grenadeChoices.get(i).throwableId.equalsIgnoreCase(throwableId.trim())) continue;
            return i;
        }
        return -1;
    }

    private String grenadeChoiceButtonLabel() {
        GrenadeChoice choice = this.selectedGrenadeChoice();
        if (choice == null) {
            return TaczNpcFireConfigScreen.tr("screen.tacznpcfire.grenade.no_throwables");
        }
        return this.grenadeChoiceLabel(choice);
    }

    private String grenadeChoiceLabel(GrenadeChoice choice) {
        if (choice == null) {
            return "";
        }
        // A translation equal to its key is treated as missing, and the label falls back to the
        // id's path.
        String translated = TaczNpcFireConfigScreen.tr(choice.labelKey);
        if (!translated.equals(choice.labelKey)) {
            return translated;
        }
        return TaczNpcFireConfigScreen.displayThrowableId(choice.throwableId);
    }

    /**
     * Looks the item up in the registry by id and writes ThrowableId into the new stack through
     * class_9279.method_57452. A blank id, an unknown item or any failure returns the
     * class_1799.field_8037 fallback.
     */
    private static class_1799 grenadeChoiceStack(GrenadeChoice choice) {
        if (choice == null || choice.itemId == null || choice.itemId.isBlank()) {
            return class_1799.field_8037;
        }
        try {
            class_1792 item = (class_1792)class_7923.field_41178.method_10223(class_2960.method_60654(choice.itemId));
            if (item == null) {
                return class_1799.field_8037;
            }
            class_1799 stack = new class_1799(item);
            class_9279.method_57452(class_9334.field_49628, stack, tag -> tag.method_10582("ThrowableId", choice.throwableId));
            return stack;
        }
        catch (Throwable ignored) {
            return class_1799.field_8037;
        }
    }

    /**
     * Returns the live field, not a copy, so callers must not modify it.
     */
    private List<GrenadeChoice> visibleGrenadeChoices() {
        return this.grenadeChoices;
    }

    /**
     * Shows the part after the first colon, so tacz:frag becomes frag. An id without a colon, or
     * one ending in a colon, is returned trimmed and whole.
     */
    private static String displayThrowableId(String throwableId) {
        if (throwableId == null || throwableId.isBlank()) {
            return "";
        }
        String text = throwableId.trim();
        int colon = text.indexOf(58);
        return colon < 0 || colon >= text.length() - 1 ? text : text.substring(colon + 1);
    }

}
