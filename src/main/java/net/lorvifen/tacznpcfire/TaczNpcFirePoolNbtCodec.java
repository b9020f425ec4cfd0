/*
 * Stores NPC weapon, skin and armor pools, plus single item stacks, as compound tags inside the
 * entity's persistent warfare data, and reads them back. A pool is saved as a compound holding a
 * Size int and one entry compound per index under the keys "0", "1", and so on. Readers cap Size
 * at 64, skip entries they can't use and pass the result through the matching clean function of
 * TaczNpcFirePolicySnapshot. Writers clean their input first, so the same normalization applies in
 * both directions. Writers return the cleaned list and remove the key when that list is empty.
 */
package net.lorvifen.tacznpcfire;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot.ArmorPoolEntry;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot.SkinPoolEntry;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot.WeaponPoolEntry;
import net.lorvifen.warfare.fabric.persistence.WarfareEntityData;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_7225;

final class TaczNpcFirePoolNbtCodec {
    /**
     * Standard NBT tag type ids (8 string, 10 compound). The type-checked contains treats a key
     * holding any other tag type as absent.
     */
    private static final int STRING_TAG = 8;
    private static final int COMPOUND_TAG = 10;

    /**
     * These key names are the stored format; renaming any of them leaves pools already saved on
     * entities unreadable.
     */
    private static final String SIZE = "Size";
    private static final String STACK = "Stack";
    private static final String WEIGHT = "Weight";
    private static final String SKIN_TYPE = "SkinType";
    private static final String TEXTURE = "Texture";
    private static final String URL = "Url";
    private static final String PLAYER = "Player";
    private static final String OVERLAY = "Overlay";
    private static final String CAPE = "Cape";
    private static final String MODEL = "Model";
    private static final String LABEL = "Label";
    private static final String HEAD = "Head";
    private static final String CHEST = "Chest";
    private static final String LEGS = "Legs";
    private static final String FEET = "Feet";

    private TaczNpcFirePoolNbtCodec() {
    }

    /**
     * Returns the empty stack, never null, when the entity is null, the key is missing or not a
     * compound, or decoding throws. Decoding uses the entity's registry access.
     */
    static class_1799 readStack(class_1309 entity, String key) {
        if (entity == null) {
            return class_1799.field_8037;
        }
        try {
            class_2487 persistent = WarfareEntityData.get(entity);
            if (!persistent.method_10573(key, COMPOUND_TAG)) {
                return class_1799.field_8037;
            }
            return class_1799.method_57359(entity.method_56673(), persistent.method_10562(key));
        } catch (Throwable ignored) {
            return class_1799.field_8037;
        }
    }

    /**
     * A null or empty stack removes the key instead of storing it, so a later readStack returns
     * the empty stack either way. Unlike readStack, this has no try/catch, so failures reach the
     * caller.
     */
    static void writeStack(class_1309 entity, String key, class_1799 stack) {
        if (entity == null) {
            return;
        }
        class_2487 persistent = WarfareEntityData.get(entity);
        if (stack != null && !stack.method_7960()) {
            persistent.method_10566(key, stack.method_57376(entity.method_56673(), new class_2487()));
        } else {
            persistent.method_10551(key);
        }
    }

    /**
     * Entries that are not compounds, that lack a Stack compound or that decode to an empty stack
     * are skipped. For example, Size 3 with entry "1" missing yields at most two entries. The
     * fallback is only handed on to cleanWeaponPool along with whatever was read.
     */
    static List<WeaponPoolEntry> readWeaponPool(class_1309 entity, String key, class_1799 fallback) {
        if (entity == null) {
            return List.of();
        }
        List<WeaponPoolEntry> entries = new ArrayList<>();
        try {
            class_2487 persistent = WarfareEntityData.get(entity);
            if (persistent.method_10573(key, COMPOUND_TAG)) {
                class_2487 pool = persistent.method_10562(key);
                // Clamps Size into 0..64 so a corrupt value can't drive a huge loop. Size 200
                // reads only "0" to "63", and a negative Size reads nothing.
                int size = Math.max(0, Math.min(64, pool.method_10550(SIZE)));
                for (int i = 0; i < size; i++) {
                    String entryKey = Integer.toString(i);
                    if (!pool.method_10573(entryKey, COMPOUND_TAG)) {
                        continue;
                    }
                    class_2487 entryTag = pool.method_10562(entryKey);
                    if (!entryTag.method_10573(STACK, COMPOUND_TAG)) {
                        continue;
                    }
                    class_1799 stack = class_1799.method_57359(entity.method_56673(), entryTag.method_10562(STACK));
                    // A missing, zero or negative weight is raised to 1, so every entry read has
                    // at least weight 1.
                    int weight = Math.max(1, entryTag.method_10550(WEIGHT));
                    if (!stack.method_7960()) {
                        entries.add(new WeaponPoolEntry(stack, weight));
                    }
                }
            }
        } catch (Throwable ignored) {
            // A failure partway through discards everything read so far, so cleanWeaponPool gets
            // either the whole pool or nothing.
            entries.clear();
        }
        return TaczNpcFirePolicySnapshot.cleanWeaponPool(entries, fallback);
    }

    /**
     * Cleans with an empty fallback before storing. With a null entity, the cleaned list is still
     * returned, just not saved. Entries are written under consecutive index keys matching Size,
     * which is the layout readWeaponPool walks.
     */
    static List<WeaponPoolEntry> writeWeaponPool(class_1309 entity, String key, List<WeaponPoolEntry> entries) {
        List<WeaponPoolEntry> clean = TaczNpcFirePolicySnapshot.cleanWeaponPool(entries, class_1799.field_8037);
        if (entity == null) {
            return clean;
        }
        class_2487 persistent = WarfareEntityData.get(entity);
        // An empty pool removes the key rather than storing Size 0, leaving the data as if the
        // pool had never been set.
        if (clean.isEmpty()) {
            persistent.method_10551(key);
        } else {
            class_2487 pool = new class_2487();
            pool.method_10569(SIZE, clean.size());
            for (int i = 0; i < clean.size(); i++) {
                WeaponPoolEntry source = clean.get(i);
                class_2487 entryTag = new class_2487();
                entryTag.method_10566(STACK, source.stack.method_57376(entity.method_56673(), new class_2487()));
                entryTag.method_10569(WEIGHT, Math.max(1, source.weight));
                pool.method_10566(Integer.toString(i), entryTag);
            }
            persistent.method_10566(key, pool);
        }
        return clean;
    }

    /**
     * Unlike weapon entries, every compound entry is kept here: absent strings read as "" through
     * readString, and an absent SkinType reads as 0. Filtering is left to cleanSkinPool.
     */
    static List<SkinPoolEntry> readSkinPool(class_1309 entity, String key) {
        if (entity == null) {
            return List.of();
        }
        List<SkinPoolEntry> entries = new ArrayList<>();
        try {
            class_2487 persistent = WarfareEntityData.get(entity);
            if (persistent.method_10573(key, COMPOUND_TAG)) {
                class_2487 pool = persistent.method_10562(key);
                int size = Math.max(0, Math.min(64, pool.method_10550(SIZE)));
                for (int i = 0; i < size; i++) {
                    String entryKey = Integer.toString(i);
                    if (!pool.method_10573(entryKey, COMPOUND_TAG)) {
                        continue;
                    }
                    class_2487 entryTag = pool.method_10562(entryKey);
                    entries.add(new SkinPoolEntry(
                        entryTag.method_10550(SKIN_TYPE),
                        readString(entryTag, TEXTURE),
                        readString(entryTag, URL),
                        readString(entryTag, PLAYER),
                        readString(entryTag, OVERLAY),
                        readString(entryTag, CAPE),
                        readString(entryTag, MODEL),
                        readString(entryTag, LABEL),
                        Math.max(1, entryTag.method_10550(WEIGHT))
                    ));
                }
            }
        } catch (Throwable ignored) {
            entries.clear();
        }
        return TaczNpcFirePolicySnapshot.cleanSkinPool(entries);
    }

    static List<SkinPoolEntry> writeSkinPool(class_1309 entity, String key, List<SkinPoolEntry> entries) {
        List<SkinPoolEntry> clean = TaczNpcFirePolicySnapshot.cleanSkinPool(entries);
        if (entity == null) {
            return clean;
        }
        class_2487 persistent = WarfareEntityData.get(entity);
        if (clean.isEmpty()) {
            persistent.method_10551(key);
        } else {
            class_2487 pool = new class_2487();
            pool.method_10569(SIZE, clean.size());
            for (int i = 0; i < clean.size(); i++) {
                SkinPoolEntry source = clean.get(i);
                class_2487 entryTag = new class_2487();
                entryTag.method_10569(SKIN_TYPE, source.skinType);
                entryTag.method_10582(TEXTURE, safe(source.texture));
                entryTag.method_10582(URL, safe(source.url));
                // Player is always stored as "", so every entry read back has an empty Player
                // value whatever the source held.
                entryTag.method_10582(PLAYER, "");
                entryTag.method_10582(OVERLAY, safe(source.overlay));
                entryTag.method_10582(CAPE, safe(source.cape));
                // Model text is stored only when modelMappingEnabled is set; otherwise "" is saved
                // in its place.
                entryTag.method_10582(MODEL, safe(source.modelMappingEnabled ? source.model : ""));
                entryTag.method_10582(LABEL, safe(source.label));
                entryTag.method_10569(WEIGHT, Math.max(1, source.weight));
                pool.method_10566(Integer.toString(i), entryTag);
            }
            persistent.method_10566(key, pool);
        }
        return clean;
    }

    /**
     * Entries are not type-checked before use. Each of the four slots is read through
     * readPoolStack, and an entry is kept only when hasAny reports true.
     */
    static List<ArmorPoolEntry> readArmorPool(class_1309 entity, String key) {
        if (entity == null) {
            return List.of();
        }
        List<ArmorPoolEntry> entries = new ArrayList<>();
        try {
            class_2487 persistent = WarfareEntityData.get(entity);
            if (persistent.method_10573(key, COMPOUND_TAG)) {
                class_2487 pool = persistent.method_10562(key);
                int size = Math.max(0, Math.min(64, pool.method_10550(SIZE)));
                for (int i = 0; i < size; i++) {
                    // For an index with no compound, this lookup yields an empty compound, so all
                    // four slots read as empty stacks and hasAny decides whether the entry is
                    // dropped.
                    class_2487 entryTag = pool.method_10562(Integer.toString(i));
                    ArmorPoolEntry entry = new ArmorPoolEntry(
                        readPoolStack(entryTag, HEAD, entity.method_56673()),
                        readPoolStack(entryTag, CHEST, entity.method_56673()),
                        readPoolStack(entryTag, LEGS, entity.method_56673()),
                        readPoolStack(entryTag, FEET, entity.method_56673()),
                        Math.max(1, entryTag.method_10550(WEIGHT))
                    );
                    if (entry.hasAny()) {
                        entries.add(entry);
                    }
                }
            }
        } catch (Throwable ignored) {
            entries.clear();
        }
        return TaczNpcFirePolicySnapshot.cleanArmorPool(entries);
    }

    /**
     * Empty slots get no key, through writePoolStack, so readArmorPool reads them back as empty
     * stacks.
     */
    static List<ArmorPoolEntry> writeArmorPool(class_1309 entity, String key, List<ArmorPoolEntry> entries) {
        List<ArmorPoolEntry> clean = TaczNpcFirePolicySnapshot.cleanArmorPool(entries);
        if (entity == null) {
            return clean;
        }
        class_2487 persistent = WarfareEntityData.get(entity);
        if (clean.isEmpty()) {
            persistent.method_10551(key);
        } else {
            class_2487 pool = new class_2487();
            pool.method_10569(SIZE, clean.size());
            for (int i = 0; i < clean.size(); i++) {
                ArmorPoolEntry source = clean.get(i);
                class_2487 entryTag = new class_2487();
                writePoolStack(entryTag, HEAD, source.head, entity.method_56673());
                writePoolStack(entryTag, CHEST, source.chest, entity.method_56673());
                writePoolStack(entryTag, LEGS, source.legs, entity.method_56673());
                writePoolStack(entryTag, FEET, source.feet, entity.method_56673());
                entryTag.method_10569(WEIGHT, Math.max(1, source.weight));
                pool.method_10566(Integer.toString(i), entryTag);
            }
            persistent.method_10566(key, pool);
        }
        return clean;
    }

    /**
     * Formats the int computed for the stack by method_57355 as unsigned hexadecimal; for example,
     * -1 becomes "ffffffff". A null or empty stack gives "". If hashing throws, the text of the
     * stack's item is used instead.
     */
    static String stackKey(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "";
        }
        try {
            return Integer.toUnsignedString(class_1799.method_57355(stack), 16);
        } catch (Throwable ignored) {
            return String.valueOf(stack.method_7909());
        }
    }

    /**
     * A null tag or a missing or non-compound key gives the empty stack. Decode failures are not
     * caught here; they reach readArmorPool's catch, which clears the whole pool.
     */
    private static class_1799 readPoolStack(class_2487 tag, String key, class_7225.class_7874 registries) {
        if (tag == null || !tag.method_10573(key, COMPOUND_TAG)) {
            return class_1799.field_8037;
        }
        return class_1799.method_57359(registries, tag.method_10562(key));
    }

    /**
     * Stores a copy set to count 1, so armor pool slots always read back with count 1. A null or
     * empty stack writes nothing for that slot.
     */
    private static void writePoolStack(class_2487 tag, String key, class_1799 stack, class_7225.class_7874 registries) {
        if (tag == null || stack == null || stack.method_7960()) {
            return;
        }
        tag.method_10566(key, stack.method_46651(1).method_57376(registries, new class_2487()));
    }

    /**
     * Returns "" for a null tag, a missing key or a key holding a non-string tag.
     */
    private static String readString(class_2487 tag, String key) {
        return tag != null && tag.method_10573(key, STRING_TAG) ? tag.method_10558(key) : "";
    }

    /**
     * Turns null into "", so every string field the skin writer stores is non-null.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
