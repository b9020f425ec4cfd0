/*
 * trace turns the aim into seeded pellet directions and gathers candidate entities once for every
 * pellet, using one world query per 16-block segment. For each pellet it then keeps whichever is
 * closer: the nearest entity box hit or the first block that stops the ray. Blocks accepted by the
 * destroy predicate are only collected, not broken here, and timings and counts go into Metrics. A
 * pellet that hits nothing adds no entry, so hits can be shorter than the pellet count.
 */
package net.lorvifen.tacznpcfire.compat.pointblank;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import net.lorvifen.tacznpcfire.compat.VanillaRuntimeAccess;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

/**
 * Server-side hitscan tracing for a batch of pellets: each pellet hits the nearest entity or
 * block along its ray, optionally passing through or destroying blocks, and fluids are ignored.
 */
final class PointBlankHitscanBatch {
    /**
     * Each candidate's box is grown by this much on every side before clipping, so near misses
     * still count as hits.
     */
    private static final double ENTITY_INFLATION = 0.3;
    /**
     * Padding around each segment's query box, so entities whose boxes straddle its edge are still
     * returned.
     */
    private static final double QUERY_PADDING = 1.0;
    /**
     * Splitting the range into segments of this length keeps each query box to the pellets' span
     * over 16 blocks rather than one box for the whole range.
     */
    private static final double QUERY_SEGMENT_LENGTH = 16.0;
    /**
     * The next raycast starts this far past the point where the ray leaves a passed block so it
     * does not hit the same block again.
     */
    private static final double BLOCK_CONTINUE_EPSILON = 0.01;
    /**
     * Caps the raycasts per pellet; when the cap is reached, the last block hit is returned even
     * if that block was passable.
     */
    private static final int MAX_PASS_THROUGH_BLOCKS = 32;

    private PointBlankHitscanBatch() {
    }

    static BatchResult trace(class_3218 level,
                             class_1309 shooter,
                             class_243 origin,
                             class_243 direction,
                             double maxDistance,
                             int pelletCount,
                             double pelletSpread,
                             long randomSeed,
                             Predicate<class_2248> destroyBlock,
                             Predicate<class_2248> passThroughBlock) {
        // Any missing input yields no hits and zeroed metrics rather than an exception.
        if (level == null || shooter == null || origin == null || direction == null) {
            return BatchResult.empty();
        }

        // The pellet count and the distance are clamped to at least 1, and the spread to at least
        // 0.
        int pellets = Math.max(1, pelletCount);
        double distance = Math.max(1.0, maxDistance);
        List<class_243> directions = pelletDirections(direction, pellets, Math.max(0.0, pelletSpread), randomSeed);

        long queryStarted = System.nanoTime();
        // Candidates are gathered once, so every pellet tests the same list.
        CandidateQuery candidateQuery = queryCandidates(level, shooter, origin, directions, distance);
        List<class_1297> candidates = candidateQuery.candidates();
        long queryNanos = System.nanoTime() - queryStarted;

        List<class_239> hits = new ArrayList<>(pellets);
        // This list is shared by all pellets and nothing here removes the block, so a block struck
        // by several pellets is added once per pellet.
        List<class_2338> destroyedBlocks = new ArrayList<>();
        long entityNanos = 0L;
        long blockNanos = 0L;
        int entityTests = 0;
        int blockRaycasts = 0;

        for (class_243 pelletDirection : directions) {
            class_243 end = addScaled(origin, pelletDirection, distance);

            long entityStarted = System.nanoTime();
            EntityTrace entityTrace = nearestEntity(origin, end, candidates);
            entityNanos += System.nanoTime() - entityStarted;
            // Every candidate counts as a test, including ones nearestEntity skips.
            entityTests += candidates.size();

            long blockStarted = System.nanoTime();
            BlockTrace blockTrace = traceBlocks(level, shooter, origin, end, pelletDirection,
                    destroyBlock, passThroughBlock, destroyedBlocks);
            blockNanos += System.nanoTime() - blockStarted;
            blockRaycasts += blockTrace.raycasts();

            class_239 selected = selectNearest(origin, entityTrace, blockTrace.hit());
            if (selected != null) {
                hits.add(selected);
            }
        }

        // Copies make the returned lists unmodifiable.
        return new BatchResult(List.copyOf(hits), List.copyOf(destroyedBlocks),
                new Metrics(pellets, candidates.size(), candidateQuery.queries(), entityTests,
                        blockRaycasts, queryNanos, entityNanos, blockNanos));
    }

    /**
     * The same seed, count and spread always give the same directions. Each pellet uses its own
     * Random, seeded with randomSeed XOR the next long from a sequence seeded with randomSeed.
     * That Random adds a uniform offset in [-spread, spread) on each axis of the raw direction,
     * and the result is then normalized. Since the offset is applied before normalizing, a longer
     * input direction gives a narrower cone; with a spread of 0, every pellet is the normalized
     * aim.
     */
    static List<class_243> pelletDirections(class_243 direction, int pelletCount, double pelletSpread, long randomSeed) {
        int pellets = Math.max(1, pelletCount);
        double spread = Math.max(0.0, pelletSpread);
        Random sequence = new Random(randomSeed);
        List<class_243> result = new ArrayList<>(pellets);
        for (int index = 0; index < pellets; index++) {
            long pelletSeed = randomSeed ^ sequence.nextLong();
            Random random = new Random(pelletSeed);
            class_243 deviated = new class_243(
                    VanillaRuntimeAccess.x(direction) + symmetric(random) * spread,
                    VanillaRuntimeAccess.y(direction) + symmetric(random) * spread,
                    VanillaRuntimeAccess.z(direction) + symmetric(random) * spread);
            result.add(normalize(deviated));
        }
        return List.copyOf(result);
    }

    private static double symmetric(Random random) {
        // Maps [0, 1) onto [-1, 1); for example 0.25 becomes -0.5.
        return (random.nextDouble() - 0.5) * 2.0;
    }

    private static class_243 normalize(class_243 value) {
        double x = VanillaRuntimeAccess.x(value);
        double y = VanillaRuntimeAccess.y(value);
        double z = VanillaRuntimeAccess.z(value);
        double length = Math.sqrt(x * x + y * y + z * z);
        // A near-zero vector falls back to +Z rather than dividing by almost zero.
        if (length <= 1.0e-9) {
            return new class_243(0.0, 0.0, 1.0);
        }
        return new class_243(x / length, y / length, z / length);
    }

    private static CandidateQuery queryCandidates(class_3218 level,
                                                  class_1309 shooter,
                                                  class_243 origin,
                                                  List<class_243> directions,
                                                  double distance) {
        int segmentCount = querySegmentCount(distance);
        // An identity set, so an entity returned by overlapping segment boxes is kept once.
        Set<class_1297> unique = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int segment = 0; segment < segmentCount; segment++) {
            // Both bounds are clamped to distance: a distance of 40 gives segments 0–16, 16–32 and
            // 32–40.
            double startDistance = Math.min(distance, segment * QUERY_SEGMENT_LENGTH);
            double endDistance = Math.min(distance, (segment + 1) * QUERY_SEGMENT_LENGTH);
            class_238 bounds = querySegmentBounds(origin, directions, startDistance, endDistance);
            unique.addAll(VanillaRuntimeAccess.entities(level, shooter, bounds));
        }
        return new CandidateQuery(List.copyOf(unique), segmentCount);
    }

    static int querySegmentCount(double distance) {
        // NaN or an infinite distance is treated as 1 and gives one segment; a distance of 40
        // gives ceil(2.5) = 3 segments.
        double cleanDistance = Double.isFinite(distance) ? Math.max(1.0, distance) : 1.0;
        return Math.max(1, (int) Math.ceil(cleanDistance / QUERY_SEGMENT_LENGTH));
    }

    /**
     * Each pellet covers a straight piece within the segment, so the box around every pellet's
     * start and end point holds all of them; the padding is added afterwards.
     */
    private static class_238 querySegmentBounds(class_243 origin,
                                                List<class_243> directions,
                                                double startDistance,
                                                double endDistance) {
        double originX = VanillaRuntimeAccess.x(origin);
        double originY = VanillaRuntimeAccess.y(origin);
        double originZ = VanillaRuntimeAccess.z(origin);
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (class_243 direction : directions) {
            double directionX = VanillaRuntimeAccess.x(direction);
            double directionY = VanillaRuntimeAccess.y(direction);
            double directionZ = VanillaRuntimeAccess.z(direction);
            double startX = originX + directionX * startDistance;
            double startY = originY + directionY * startDistance;
            double startZ = originZ + directionZ * startDistance;
            double endX = originX + directionX * endDistance;
            double endY = originY + directionY * endDistance;
            double endZ = originZ + directionZ * endDistance;
            minX = Math.min(minX, Math.min(startX, endX));
            minY = Math.min(minY, Math.min(startY, endY));
            minZ = Math.min(minZ, Math.min(startZ, endZ));
            maxX = Math.max(maxX, Math.max(startX, endX));
            maxY = Math.max(maxY, Math.max(startY, endY));
            maxZ = Math.max(maxZ, Math.max(startZ, endZ));
        }
        return new class_238(minX - QUERY_PADDING, minY - QUERY_PADDING, minZ - QUERY_PADDING,
                maxX + QUERY_PADDING, maxY + QUERY_PADDING, maxZ + QUERY_PADDING);
    }

    /**
     * Keeps the candidate whose inflated box the origin-to-end segment enters closest to origin,
     * comparing squared distances. If nothing is hit, the entity and point are null and the
     * distance is infinite.
     */
    private static EntityTrace nearestEntity(class_243 origin, class_243 end, List<class_1297> candidates) {
        class_1297 nearest = null;
        class_243 nearestPoint = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (class_1297 candidate : candidates) {
            if (candidate == null || candidate.method_7325() || !candidate.method_5863() || !candidate.method_5805()) {
                continue;
            }

            Optional<class_243> intersection = VanillaRuntimeAccess.clip(
                    VanillaRuntimeAccess.inflate(candidate.method_5829(), ENTITY_INFLATION),
                    origin,
                    end);
            if (intersection.isEmpty()) {
                continue;
            }

            double distance = distanceSqr(origin, intersection.get());
            if (distance < nearestDistance) {
                nearest = candidate;
                nearestPoint = intersection.get();
                nearestDistance = distance;
            }
        }
        return new EntityTrace(nearest, nearestPoint, nearestDistance);
    }

    /**
     * Returns the first block that neither predicate accepts. A block that either predicate
     * accepts is passed through, and one accepted by destroyBlock is also recorded; a null
     * predicate accepts nothing.
     */
    private static BlockTrace traceBlocks(class_3218 level,
                                          class_1309 shooter,
                                          class_243 origin,
                                          class_243 end,
                                          class_243 direction,
                                          Predicate<class_2248> destroyBlock,
                                          Predicate<class_2248> passThroughBlock,
                                          List<class_2338> destroyedBlocks) {
        class_243 start = origin;
        int raycasts = 0;
        class_3965 lastHit = null;
        // Each passed or destroyed block costs one more raycast, started just beyond the point
        // where the ray leaves that block.
        for (int pass = 0; pass < MAX_PASS_THROUGH_BLOCKS; pass++) {
            class_3959 context = new class_3959(
                    start,
                    end,
                    class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348,
                    shooter);
            class_3965 hit = level.method_17742(context);
            lastHit = hit;
            raycasts++;
            // A null result, or the result type that selectNearest also treats as no block, ends
            // the walk and is returned as is.
            if (hit == null || VanillaRuntimeAccess.type(hit) == class_239.class_240.field_1333) {
                return new BlockTrace(hit, raycasts);
            }

            class_2338 position = VanillaRuntimeAccess.blockPosition(hit);
            class_2248 block = level.method_8320(position).method_26204();
            boolean passes = passThroughBlock != null && passThroughBlock.test(block);
            boolean destroys = destroyBlock != null && destroyBlock.test(block);
            if (!passes && !destroys) {
                return new BlockTrace(hit, raycasts);
            }
            if (destroys) {
                destroyedBlocks.add(position);
            }

            class_243 location = VanillaRuntimeAccess.location(hit);
            if (location == null) {
                return new BlockTrace(hit, raycasts);
            }
            // Clipping the block's cube from the far end back toward the entry point finds where
            // the ray leaves the block.
            Optional<class_243> exit = VanillaRuntimeAccess.clip(new class_238(position), end, location);
            if (exit.isEmpty()) {
                // If no exit is found, the pellet counts as hitting no block at all, not the block
                // it entered.
                return new BlockTrace(null, raycasts);
            }
            start = addScaled(exit.get(), direction, BLOCK_CONTINUE_EPSILON);
            // Once the next start lies within 0.01 blocks of the end (0.0001 squared), the pellet
            // counts as hitting no block.
            if (distanceSqr(start, end) <= 0.0001) {
                return new BlockTrace(null, raycasts);
            }
        }

        return new BlockTrace(lastHit, raycasts);
    }

    /**
     * The entity wins only when it is strictly closer than the block hit point, so a tie goes to
     * the block; when no usable block hit exists, any entity hit is used.
     */
    private static class_239 selectNearest(class_243 origin, EntityTrace entityTrace, class_3965 blockHit) {
        if (entityTrace.entity() == null || entityTrace.location() == null) {
            return blockHit;
        }
        if (blockHit == null || VanillaRuntimeAccess.type(blockHit) == class_239.class_240.field_1333) {
            return new class_3966(entityTrace.entity(), entityTrace.location());
        }
        class_243 blockLocation = VanillaRuntimeAccess.location(blockHit);
        if (blockLocation == null) {
            return new class_3966(entityTrace.entity(), entityTrace.location());
        }
        if (entityTrace.distanceSqr() < distanceSqr(origin, blockLocation)) {
            return new class_3966(entityTrace.entity(), entityTrace.location());
        }
        return blockHit;
    }

    private static class_243 addScaled(class_243 start, class_243 direction, double scale) {
        return new class_243(
                VanillaRuntimeAccess.x(start) + VanillaRuntimeAccess.x(direction) * scale,
                VanillaRuntimeAccess.y(start) + VanillaRuntimeAccess.y(direction) * scale,
                VanillaRuntimeAccess.z(start) + VanillaRuntimeAccess.z(direction) * scale);
    }

    private static double distanceSqr(class_243 first, class_243 second) {
        double dx = VanillaRuntimeAccess.x(first) - VanillaRuntimeAccess.x(second);
        double dy = VanillaRuntimeAccess.y(first) - VanillaRuntimeAccess.y(second);
        double dz = VanillaRuntimeAccess.z(first) - VanillaRuntimeAccess.z(second);
        return dx * dx + dy * dy + dz * dz;
    }

    private record EntityTrace(class_1297 entity, class_243 location, double distanceSqr) {
    }

    private record CandidateQuery(List<class_1297> candidates, int queries) {
    }

    private record BlockTrace(class_3965 hit, int raycasts) {
    }

    record BatchResult(List<class_239> hits, List<class_2338> destroyedBlocks, Metrics metrics) {
        static BatchResult empty() {
            return new BatchResult(List.of(), List.of(), Metrics.empty());
        }
    }

    /**
     * The nanosecond totals are summed over all pellets, and entityTests equals pellets times
     * candidates.
     */
    record Metrics(int pellets,
                   int candidates,
                   int entityQueries,
                   int entityTests,
                   int blockRaycasts,
                   long entityQueryNanos,
                   long entityPrecisionNanos,
                   long blockRaycastNanos) {
        static Metrics empty() {
            return new Metrics(0, 0, 0, 0, 0, 0L, 0L, 0L);
        }
    }
}
