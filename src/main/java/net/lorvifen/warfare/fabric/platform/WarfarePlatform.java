/*
 * Holds a shared event bus, a one-shot table of setup tasks keyed by id, and a per-mod-id table of
 * extension objects. Tasks from deferSetup all run in finishSetup, and deferSetup throws after
 * that.
 */
package net.lorvifen.warfare.fabric.platform;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.lorvifen.warfare.fabric.event.WarfareEventBus;

public final class WarfarePlatform {
    public static final WarfareEventBus EVENT_BUS = new WarfareEventBus();
    /**
     * A TreeMap runs tasks in id order, not registration order. For example, registering "b" and
     * then "a" runs "a" first.
     */
    private static final SortedMap<String, Runnable> setup = new TreeMap<>();
    private static boolean setupFinished;

    public static void deferSetup(String id, Runnable task) {
        if (setupFinished) throw new IllegalStateException("Late Warfare setup " + id);
        if (setup.putIfAbsent(id, task) != null) throw new IllegalStateException("Duplicate Warfare setup " + id);
    }

    public static synchronized void finishSetup() {
        if (setupFinished) return;
        for (Runnable task : setup.values()) task.run();
        setupFinished = true;
        // Clearing releases the task references once they have run.
        setup.clear();
    }

    private static final Map<String, Map<Class<?>, Object>> extensions = new HashMap<>();

    public static void setExtension(String id, Class<?> type, Object factory) {
        // Registering the same type again under one id replaces the earlier factory.
        extensions.computeIfAbsent(id, k -> new HashMap<>()).put(type, factory);
    }

    public static Object extension(String id, Class<?> type) {
        // Returns null when the id or the type was never registered.
        return extensions.getOrDefault(id, Map.of()).get(type);
    }
}
