package net.lorvifen.tacznpcfire;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.LongSupplier;

/**
 * A short-lived cache of loaded pose definitions for per-tick lookups. An entry is served until
 * it is ttlNanos old; a miss or an expired entry calls the loader. A loader result of null is
 * cached too, so a missing pose file is not probed every tick.
 */
final class RuntimePoseCache {
    private final long ttlNanos;
    private final int maxEntries;
    private final LongSupplier clock;
    private final Function<String, TaczNpcPoseDefinition> loader;
    /**
     * Insertion order, so the oldest load is evicted first once maxEntries is reached.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    RuntimePoseCache(long ttlNanos, int maxEntries, LongSupplier clock,
                     Function<String, TaczNpcPoseDefinition> loader) {
        this.ttlNanos = Math.max(0L, ttlNanos);
        this.maxEntries = Math.max(1, maxEntries);
        this.clock = clock;
        this.loader = loader;
    }

    /**
     * The same Snapshot instance is returned until the entry expires or is invalidated, so
     * callers can compare snapshots by identity to see whether the pose was reloaded.
     */
    synchronized Snapshot get(String name) {
        long now = clock.getAsLong();
        Entry entry = entries.get(name);
        if (entry != null && now - entry.loadedAtNanos < ttlNanos) {
            return entry.snapshot;
        }
        entries.remove(name);
        Snapshot snapshot = new Snapshot(name, loader.apply(name));
        if (entries.size() >= maxEntries) {
            Iterator<String> oldest = entries.keySet().iterator();
            oldest.next();
            oldest.remove();
        }
        entries.put(name, new Entry(snapshot, now));
        return snapshot;
    }

    synchronized void invalidate(String name) {
        entries.remove(name);
    }

    /**
     * definition is null when the loader found no usable pose. It is shared by every caller of
     * get and must not be changed.
     */
    record Snapshot(String name, TaczNpcPoseDefinition definition) {
    }

    private record Entry(Snapshot snapshot, long loadedAtNanos) {
    }
}
