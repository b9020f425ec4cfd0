/*
 * Tracks qualifying grenade entities per server level as they join and leave, and answers which
 * tracked grenade an NPC should react to. onEntityJoin records the spawn time and a fuse read by
 * reflection. nearestThreat and trackedThreat turn each record into a Threat snapshot and drop
 * records whose snapshot comes back null. Every entry point that touches TRACKED synchronizes on
 * the class, since all of them share that map and the per-grenade motion samples. Reflection
 * lookups are cached per entity class.
 */
package net.lorvifen.tacznpcfire;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3218;

/**
 * Maintains lightweight grenade visibility from entity join/leave events.
 * It deliberately never polls the whole level by itself; AI reaction still
 * depends on NPC scan gates.
 */
final class GrenadeThreatTracker {
    private static final int DEFAULT_FUSE_TICKS = 60;
    /**
     * Weak keys let an unused level be collected. Inner maps are keyed by the int from method_5628
     * and are removed once empty.
     */
    private static final Map<class_3218, Map<Integer, TrackedGrenade>> TRACKED =
            new WeakHashMap<>();
    private static final Map<Class<?>, Method> ON_GROUND_METHODS =
            new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> LIFE_METHODS =
            new ConcurrentHashMap<>();

    private GrenadeThreatTracker() {
    }

    static synchronized void onEntityJoin(class_1297 entity, long now) {
        // Only entities whose world is a class_3218 and whose runtime class name passes the policy
        // are tracked. A second join with the same key replaces the earlier record and restarts
        // its fuse clock.
        if (entity == null
                || !(entity.method_37908() instanceof class_3218 level)
                || !GrenadeCoverPolicy.isSupportedExplosive(
                        entity.getClass().getName())) return;
        TRACKED.computeIfAbsent(level, ignored -> new HashMap<>())
                .put(entity.method_5628(),
                        new TrackedGrenade(entity, now, readFuseTicks(entity)));
    }

    static synchronized void onEntityLeave(class_1297 entity) {
        if (entity == null || !(entity.method_37908() instanceof class_3218 level)) return;
        final Map<Integer, TrackedGrenade> levelGrenades = TRACKED.get(level);
        if (levelGrenades == null) return;
        levelGrenades.remove(entity.method_5628());
        // Removing an untracked key is harmless; the level entry goes when its last grenade
        // leaves.
        if (levelGrenades.isEmpty()) TRACKED.remove(level);
    }

    static synchronized Threat nearestThreat(class_3218 level,
                                            class_1309 npc,
                                            double dangerRadius,
                                            boolean inCombat,
                                            boolean idleAutonomyEnabled,
                                            boolean positiveLegalRangedMarker,
                                            long now) {
        if (level == null || npc == null) return null;
        // The scan gate is checked before touching any grenade, so NPCs that fail it do no
        // per-grenade work.
        if (!GrenadeCoverPolicy.shouldScan(
                inCombat, idleAutonomyEnabled, positiveLegalRangedMarker)) return null;
        final Map<Integer, TrackedGrenade> levelGrenades = TRACKED.get(level);
        if (levelGrenades == null || levelGrenades.isEmpty()) return null;

        Threat best = null;
        double bestUrgency = Double.POSITIVE_INFINITY;
        final Iterator<TrackedGrenade> iterator = levelGrenades.values().iterator();
        while (iterator.hasNext()) {
            final TrackedGrenade tracked = iterator.next();
            final Threat threat = tracked.snapshot(now);
            if (threat == null) {
                // Stale records are pruned through the iterator, so this query also cleans the
                // map.
                iterator.remove();
                continue;
            }
            final double dx = npc.method_23317() - threat.point().x();
            final double dy = npc.method_23318() - threat.point().y();
            final double dz = npc.method_23321() - threat.point().z();
            final double distanceSquared = dx * dx + dy * dy + dz * dz;
            if (!GrenadeCoverPolicy.shouldReact(inCombat,
                    idleAutonomyEnabled, positiveLegalRangedMarker, distanceSquared,
                    dangerRadius, threat.landed(), threat.remainingFuseMs())) continue;
            // Lower is more urgent: remaining fuse in ms, floored at 0, plus 50 per block of
            // distance. A grenade 4 blocks away with 800 ms left scores 1000 and beats one 2
            // blocks away with 1000 ms left (1100). Ties keep the first seen.
            final double urgency = Math.max(0L, threat.remainingFuseMs())
                    + Math.sqrt(distanceSquared) * 50D;
            if (best == null || urgency < bestUrgency) {
                best = threat;
                bestUrgency = urgency;
            }
        }
        // Pruning may have emptied this level's map.
        if (levelGrenades.isEmpty()) TRACKED.remove(level);
        return best;
    }

    /**
     * Looks up one grenade by key. This path applies no scan or reaction gates and drops the
     * record only when its snapshot is null.
     */
    static synchronized Threat trackedThreat(class_3218 level,
                                            int entityId,
                                            long now) {
        final Map<Integer, TrackedGrenade> levelGrenades = TRACKED.get(level);
        if (levelGrenades == null) return null;
        final TrackedGrenade tracked = levelGrenades.get(entityId);
        if (tracked == null) return null;
        final Threat threat = tracked.snapshot(now);
        if (threat == null) levelGrenades.remove(entityId);
        return threat;
    }

    static synchronized void clear() {
        TRACKED.clear();
    }

    private static int readFuseTicks(class_1297 entity) {
        try {
            final Method method = LIFE_METHODS.computeIfAbsent(
                    entity.getClass(),
                    type -> findNoArgMethod(type, "getLife"));
            if (method == null) return DEFAULT_FUSE_TICKS;
            final Object result = method.invoke(entity);
            if (!(result instanceof Number number)) return DEFAULT_FUSE_TICKS;
            // Clamped to 1..1200 ticks. A missing method, a non-number result or any thrown error
            // yields 60 ticks.
            return Math.max(1, Math.min(1200, number.intValue()));
        } catch (Throwable ignored) {
            return DEFAULT_FUSE_TICKS;
        }
    }

    private static boolean isOnGround(class_1297 entity) {
        try {
            final Method method = ON_GROUND_METHODS.computeIfAbsent(
                    entity.getClass(),
                    type -> findNoArgMethod(type, "m_20096_", "onGround"));
            // Only a Boolean true counts; a missing method, any other result or an exception reads
            // as not on ground.
            return method != null && method.invoke(entity) instanceof Boolean value
                    && value;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Method findNoArgMethod(Class<?> type, String... names) {
        // Walks from the runtime class up through its superclasses, trying each name in order on
        // each class before moving up, and returns the first match made accessible. When nothing
        // matches it returns null, and since computeIfAbsent records no mapping for null, the
        // search repeats on later calls.
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            for (String name : names) {
                try {
                    final Method method = WarfareReflection.getDeclaredMethod(cursor, name);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignored) {
                    // Try the next name, then the superclass.
                }
            }
        }
        return null;
    }

    /**
     * remainingFuseMs goes negative once the fuse time has passed; safeAfterMs is when the danger
     * window ends.
     */
    record Threat(int entityId,
                  NpcCoverFinder.ThreatPoint point,
                  long remainingFuseMs,
                  long safeAfterMs,
                  boolean landed) {
    }

    private static final class TrackedGrenade {
        final class_1297 entity;
        final long spawnedMs;
        final long fuseMs;
        double lastX;
        double lastY;
        double lastZ;
        long lastSampleMs;
        /**
         * Starts at infinity, so isLanded cannot use motion until a first sample spanning at least
         * 25 ms exists.
         */
        double movementPerTickSqr = Double.POSITIVE_INFINITY;

        TrackedGrenade(class_1297 entity, long spawnedMs, int fuseTicks) {
            this.entity = entity;
            this.spawnedMs = spawnedMs;
            // Ticks convert at 50 ms each, e.g. 60 ticks gives 3000 ms.
            this.fuseMs = Math.max(1, fuseTicks) * 50L;
            this.lastX = entity.method_23317();
            // Points are lifted 0.25 above method_23318 here and in snapshot, so motion samples
            // compare like with like.
            this.lastY = entity.method_23318() + 0.25D;
            this.lastZ = entity.method_23321();
            this.lastSampleMs = spawnedMs;
        }

        Threat snapshot(long now) {
            final long safeAfterMs = GrenadeCoverPolicy.safeAfterMs(spawnedMs, fuseMs);
            // Null tells callers to drop the record: either method_5805 is false or now is past
            // the safe time.
            if (!entity.method_5805() || now > safeAfterMs) return null;
            final double x = entity.method_23317();
            final double y = entity.method_23318() + 0.25D;
            final double z = entity.method_23321();
            final long elapsed = now - lastSampleMs;
            // Samples less than 25 ms apart are skipped, and displacement is rescaled to one 50 ms
            // tick. For example, 0.2 blocks over 100 ms gives scale 0.5, 0.1 per tick and 0.01
            // squared, exactly at the landed limit.
            if (elapsed >= 25L) {
                final double scale = 50D / elapsed;
                final double dx = (x - lastX) * scale;
                final double dy = (y - lastY) * scale;
                final double dz = (z - lastZ) * scale;
                movementPerTickSqr = dx * dx + dy * dy + dz * dz;
                lastX = x;
                lastY = y;
                lastZ = z;
                lastSampleMs = now;
            }
            // This goes negative after the fuse time; shouldReact still accepts it for the 500 ms
            // aftermath.
            final long remainingFuseMs = spawnedMs + fuseMs - now;
            final boolean landed = GrenadeCoverPolicy.isLanded(
                    Math.max(0L, now - spawnedMs), isOnGround(entity), movementPerTickSqr);
            return new Threat(entity.method_5628(),
                    new NpcCoverFinder.ThreatPoint(x, y, z),
                    remainingFuseMs, safeAfterMs, landed);
        }
    }
}
