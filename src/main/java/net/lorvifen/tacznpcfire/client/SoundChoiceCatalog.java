/*
 * Builds a sorted list of sound ids for a picker and filters it by namespace and text. The list
 * loads lazily on first use from the sound registry and from the sound manager's available sounds,
 * which are read by reflection, and it always includes one fixed pling id. The namespace list
 * derives from it, and both are cached for the life of the instance. The last filter result is
 * also cached, so repeated identical queries return the same list.
 */
package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1144;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

final class SoundChoiceCatalog {
    private List<String> values;
    private List<String> namespaces;
    /**
     * A trimmed query can never be the NUL string, so the first filtered call always computes.
     */
    private String lastQuery = "\0";
    private String lastNamespace = "\0";
    private List<String> lastFiltered = List.of();
    private static Method availableSoundsMethod;
    private static boolean availableSoundsUnavailable;

    List<String> values() {
        if (values == null) {
            load();
        }
        return values;
    }

    List<String> namespaces() {
        if (namespaces == null) {
            Set<String> found = new LinkedHashSet<>();
            for (String value : values()) {
                int split = value.indexOf(':');
                // split > 0 skips ids with no colon or with an empty namespace.
                if (split > 0) {
                    found.add(value.substring(0, split));
                }
            }
            List<String> sorted = new ArrayList<>(found);
            sorted.sort(String.CASE_INSENSITIVE_ORDER);
            namespaces = List.copyOf(sorted);
        }
        return namespaces;
    }

    List<String> filtered(String query, String namespace) {
        String cleanQuery = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        String cleanNamespace = namespace == null ? "" : namespace.trim();
        // Repeating the last cleaned query and namespace returns the cached list without scanning.
        if (cleanQuery.equals(lastQuery) && cleanNamespace.equals(lastNamespace)) {
            return lastFiltered;
        }
        List<String> result = new ArrayList<>();
        for (String value : values()) {
            // The namespace must match case-sensitively as a prefix up to the colon, while the
            // query matches any substring ignoring case: namespace minecraft with query PLING
            // keeps minecraft:block.note_block.pling.
            if ((!cleanNamespace.isBlank() && !value.startsWith(cleanNamespace + ':'))
                    || (!cleanQuery.isBlank() && !value.toLowerCase(Locale.ROOT).contains(cleanQuery))) {
                continue;
            }
            result.add(value);
        }
        lastQuery = cleanQuery;
        lastNamespace = cleanNamespace;
        lastFiltered = List.copyOf(result);
        return lastFiltered;
    }

    private void load() {
        Set<String> ids = new LinkedHashSet<>();
        ids.add("minecraft:block.note_block.pling");
        // Registry read failures are ignored so the fixed id and the manager's ids still load; the
        // LinkedHashSet drops duplicates across both sources.
        try {
            for (class_2960 id : class_7923.field_41172.method_10235()) {
                if (id != null) {
                    ids.add(id.toString());
                }
            }
        } catch (RuntimeException ignored) {
        }
        addSoundManagerIds(ids);
        List<String> sorted = new ArrayList<>(ids);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        values = List.copyOf(sorted);
    }

    private static void addSoundManagerIds(Set<String> ids) {
        // The flag and the cached Method are static, so one failure stops every catalog from
        // asking the manager again.
        if (availableSoundsUnavailable) {
            return;
        }
        try {
            class_310 minecraft = class_310.method_1551();
            class_1144 manager = minecraft == null ? null : minecraft.method_1483();
            if (manager == null) {
                return;
            }
            if (availableSoundsMethod == null) {
                // The method is resolved once, from the first manager's runtime class, under
                // either of the two names.
                availableSoundsMethod = findNoArgMethod(manager.getClass(), "getAvailableSounds", "m_120354_");
            }
            Object value = availableSoundsMethod.invoke(manager);
            if (value instanceof Iterable<?> iterable) {
                for (Object entry : iterable) {
                    if (entry instanceof class_2960 id) {
                        ids.add(id.toString());
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            availableSoundsUnavailable = true;
        }
    }

    private static Method findNoArgMethod(Class<?> concreteType, String... names)
            throws NoSuchMethodException {
        NoSuchMethodException last = null;
        // Walks from the concrete class up through its superclasses, trying each name per class
        // and returning the first match made accessible; if none match, the last
        // NoSuchMethodException is thrown.
        for (Class<?> type = concreteType; type != null; type = type.getSuperclass()) {
            for (String name : names) {
                try {
                    Method method = WarfareReflection.getDeclaredMethod(type, name);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException exception) {
                    last = exception;
                }
            }
        }
        throw last == null ? new NoSuchMethodException(names[0]) : last;
    }
}
