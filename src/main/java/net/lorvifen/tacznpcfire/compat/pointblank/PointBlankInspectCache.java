/*
 * Caches inspection results by the identity of each stack object, returning a hit only while that
 * stack still has the same item, count and components as when it was stored. get returns null on a
 * miss or on a stale entry. Once 256 entries exist, storing a new stack clears the whole map
 * rather than evicting a single entry, while storing to an existing key simply overwrites it.
 */
package net.lorvifen.tacznpcfire.compat.pointblank;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import net.lorvifen.tacznpcfire.weapon.ManagedGunInfo;
import net.minecraft.class_1799;

final class PointBlankInspectCache {
    private static final int MAX_ENTRIES = 256;

    private final Map<class_1799, Entry> entries = new IdentityHashMap<>();

    ManagedGunInfo get(class_1799 stack) {
        Entry entry = entries.get(stack);
        return entry != null && entry.matches(stack) ? entry.info : null;
    }

    void put(class_1799 stack, ManagedGunInfo info) {
        if (stack == null || info == null) {
            return;
        }
        if (entries.size() >= MAX_ENTRIES && !entries.containsKey(stack)) {
            entries.clear();
        }
        entries.put(stack, new Entry(stack.method_7909(), stack.method_7947(), stack.method_57380(), info));
    }

    void invalidate(class_1799 stack) {
        if (stack != null) {
            entries.remove(stack);
        }
    }

    private record Entry(Object itemIdentity, int count, Object components, ManagedGunInfo info) {
        private boolean matches(class_1799 stack) {
            // A stack for which method_7960 returns true never matches, even when every stored
            // field is equal.
            return stack != null
                    && !stack.method_7960()
                    && stack.method_7909() == itemIdentity
                    && stack.method_7947() == count
                    && Objects.equals(stack.method_57380(), components);
        }
    }
}
