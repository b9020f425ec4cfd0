/*
 * Keeps short-lived sound events per level, indexed three ways. A 32-block x/z grid serves range
 * queries, a merge key collapses rapid repeats from one source, and insertion order drives the
 * 256-entry cap and the expiry purge. emitAt validates and records a stimulus, emit fills in the
 * source's position, and nearby returns stimuli in range after purging expired ones. remove and
 * purgeExpired keep all three indexes consistent, so other removals should go through them.
 */
package net.lorvifen.tacznpcfire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

/**
 * Stores sparse, expiring sound facts. Stimuli do not mutate NPC state.
 */
final class HearingStimulusService {
    /**
     * Type codes; isSupportedType relies on them forming the contiguous range 0..3.
     */
    static final int GUNSHOT = 0;
    static final int RELOAD = 1;
    static final int BLOCK_BREAK = 2;
    static final int BLOCK_PLACE = 3;

    private static final int CELL_SIZE = 32;
    private static final int MAX_PER_LEVEL = 256;
    private static final long MERGE_WINDOW_MS = 150L;

    private final Map<class_3218, LevelStimuli> levels = new IdentityHashMap<>();

    void emit(class_3218 level,
              class_1297 source,
              int type,
              double range,
              long lifetimeMs) {
        if (source == null) return;
        emitAt(level, source, type, source.method_23317(), source.method_23318(),
                source.method_23321(), range, lifetimeMs, "");
    }

    void emitAt(class_3218 level,
                class_1297 source,
                int type,
                double x,
                double y,
                double z,
                double range,
                long lifetimeMs,
                String eventKey) {
        if (level == null || range <= 0D || !Double.isFinite(range)
                || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !isSupportedType(type)) return;

        final long now = System.currentTimeMillis();
        final LevelStimuli data = levels.computeIfAbsent(level, ignored -> new LevelStimuli());
        // With a source, the key is the string from method_5667. Without one, the position is
        // rounded to half blocks (x 10.3 becomes 21) and the event key is appended, so sourceless
        // sounds at one spot with one key share a key.
        final String sourceKey = source == null
                ? "position:" + Math.round(x * 2D) + ":" + Math.round(y * 2D)
                        + ":" + Math.round(z * 2D) + ":" + (eventKey == null ? "" : eventKey)
                : source.method_5667().toString();
        // The type is part of the key, so a gunshot and a reload from one source never merge.
        final String mergeKey = sourceKey + ":" + type;
        final Stimulus previous = data.bySource.get(mergeKey);
        // A repeat within 150 ms replaces the earlier stimulus outright. An older previous entry
        // stays indexed until it expires or is evicted; only its merge-key slot is taken over by
        // the new one.
        if (previous != null && now - previous.createdAtMs <= MERGE_WINDOW_MS) {
            remove(data, previous);
        }

        final Stimulus stimulus = new Stimulus(source == null ? -1 : source.method_5628(),
                type, x, y, z, range, now, now + Math.max(1L, lifetimeMs), mergeKey);
        data.bySource.put(mergeKey, stimulus);
        data.cells.computeIfAbsent(key(cell(stimulus.x), cell(stimulus.z)), ignored -> new ArrayList<>()).add(stimulus);
        data.insertionOrder.put(stimulus, Boolean.TRUE);

        // The oldest insertion is evicted first once more than 256 are stored.
        while (data.insertionOrder.size() > MAX_PER_LEVEL) {
            final Stimulus oldest = data.insertionOrder.keySet().iterator().next();
            remove(data, oldest);
        }
    }

    static boolean isSupportedType(int type) {
        return type >= GUNSHOT && type <= BLOCK_PLACE;
    }

    List<Stimulus> nearby(class_3218 level, double x, double y, double z, double maxRange, long now) {
        final LevelStimuli data = levels.get(level);
        if (data == null || maxRange <= 0D) return List.of();
        // Expired entries are removed first, so results never include a stimulus whose expiry is
        // at or before now.
        purgeExpired(data, now);
        final int minX = cell(x - maxRange);
        final int maxX = cell(x + maxRange);
        final int minZ = cell(z - maxRange);
        final int maxZ = cell(z + maxRange);
        final List<Stimulus> result = new ArrayList<>();
        // Only x and z pick cells; y is checked in the exact distance test below.
        for (int cellX = minX; cellX <= maxX; cellX++) {
            for (int cellZ = minZ; cellZ <= maxZ; cellZ++) {
                final List<Stimulus> bucket = data.cells.get(key(cellX, cellZ));
                if (bucket == null) continue;
                for (Stimulus stimulus : bucket) {
                    final double dx = stimulus.x - x;
                    final double dy = stimulus.y - y;
                    final double dz = stimulus.z - z;
                    // Reach is the smaller of the query range and the sound's own range, e.g. a
                    // 40-block gunshot queried at 20 is found only within 20.
                    final double effective = Math.min(maxRange, stimulus.range);
                    if (dx * dx + dy * dy + dz * dz <= effective * effective) result.add(stimulus);
                }
            }
        }
        return result;
    }

    void clear() {
        levels.clear();
    }

    private static void purgeExpired(LevelStimuli data, long now) {
        final Iterator<Stimulus> iterator = data.insertionOrder.keySet().iterator();
        while (iterator.hasNext()) {
            final Stimulus stimulus = iterator.next();
            if (stimulus.expiresAtMs > now) continue;
            iterator.remove();
            // The two-argument remove leaves bySource alone when a newer stimulus already holds
            // the key.
            data.bySource.remove(stimulus.mergeKey, stimulus);
            removeFromCell(data, stimulus);
        }
    }

    private static void remove(LevelStimuli data, Stimulus stimulus) {
        data.insertionOrder.remove(stimulus);
        data.bySource.remove(stimulus.mergeKey, stimulus);
        removeFromCell(data, stimulus);
    }

    private static void removeFromCell(LevelStimuli data, Stimulus stimulus) {
        final long cell = key(cell(stimulus.x), cell(stimulus.z));
        final List<Stimulus> bucket = data.cells.get(cell);
        if (bucket == null) return;
        bucket.remove(stimulus);
        if (bucket.isEmpty()) data.cells.remove(cell);
    }

    private static int cell(double coordinate) {
        // Floor division keeps negatives right: -1 maps to cell -1, 31.9 to 0 and 32 to 1.
        return (int) Math.floor(coordinate / CELL_SIZE);
    }

    private static long key(int x, int z) {
        // Packs x into the high 32 bits and z into the low 32; the mask stops a negative z from
        // sign-extending over the x bits.
        return ((long) x << 32) ^ (z & 0xffff_ffffL);
    }

    static final class Stimulus {
        final int sourceEntityId;
        final int type;
        final double x;
        final double y;
        final double z;
        final double range;
        final long createdAtMs;
        final long expiresAtMs;
        final String mergeKey;

        Stimulus(int sourceEntityId, int type, double x, double y, double z,
                 double range, long createdAtMs, long expiresAtMs, String mergeKey) {
            this.sourceEntityId = sourceEntityId;
            this.type = type;
            this.x = x;
            this.y = y;
            this.z = z;
            this.range = range;
            this.createdAtMs = createdAtMs;
            this.expiresAtMs = expiresAtMs;
            this.mergeKey = mergeKey;
        }
    }

    private static final class LevelStimuli {
        final Map<Long, List<Stimulus>> cells = new HashMap<>();
        final Map<String, Stimulus> bySource = new HashMap<>();
        final LinkedHashMap<Stimulus, Boolean> insertionOrder = new LinkedHashMap<>();
    }
}
