/*
 * Picks a standing spot near an NPC where blocks shield it from a threat point, plus, when peeking
 * is required, a nearby side step that has line of sight to the threat. find gathers nearby block
 * columns that could give cover and turns them into seeds through CoverCandidateSamplingPolicy.
 * Each seed then passes a chain of filters: a standable feet height, no hazards, room behind
 * obstacle-backed seeds, ray-tested cover geometry, open neighbours and an optional peek point.
 * Surviving candidates are scored and sorted, then path-probed in order until one path reaches
 * close enough to its goal. Box moving, collision tests, ray hit type and location, and vector
 * components go through reflection, with lookups cached in shared static maps and volatile fields.
 * Block and reflection queries catch every Throwable and return a fixed fallback instead of
 * throwing.
 */
package net.lorvifen.tacznpcfire;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

final class NpcCoverFinder {
    /**
     * Minimum number of walkable cardinal neighbours, out of four, that a hide or peek cell needs.
     */
    private static final int MIN_OPEN_NEIGHBORS = 2;
    /**
     * Covered-ray threshold passed to CoverSelectionPolicy.classifyGeometry; evaluateCover casts
     * six rays, so this means four of six.
     */
    private static final int MIN_NEAR_COVER_RAYS = 4;
    /**
     * Largest distance the probed path's end may lie from its goal for the candidate to be
     * accepted, passed to ReloadCoverPolicy.precisePathEndpoint.
     */
    private static final double MAX_PATH_ENDPOINT_DISTANCE = 0.75;
    /**
     * Sideways shift, in blocks, of the left and right cover rays from the column centre.
     */
    private static final double SIDE_RAY_OFFSET = 0.42;
    /**
     * A squared gap of 4.0 means a ray hit must lie within 2 blocks of the body point to count as
     * cover.
     */
    private static final double MAX_COVER_HIT_GAP_SQR = 4.0;
    /**
     * Block id paths, with the namespace stripped, that reject a spot when found in the 3x3x3 area
     * around it, and that never count as cover blocks.
     */
    private static final Set<String> HAZARDOUS_BLOCK_PATHS = Set.of(
            "cactus", "fire", "soul_fire", "lava", "magma_block", "campfire",
            "soul_campfire", "sweet_berry_bush", "powder_snow", "wither_rose"
    );
    /**
     * Block id paths that do not count as cover columns; unlike the hazard set, they do not reject
     * a standing spot.
     */
    private static final Set<String> NON_COVER_BLOCK_PATHS = Set.of(
            "water", "bubble_column", "grass", "tall_grass", "fern", "large_fern", "seagrass",
            "tall_seagrass", "vine", "ladder", "snow", "torch", "wall_torch",
            "redstone_torch", "redstone_wall_torch"
    );
    /**
     * Reflected methods cached per runtime class. computeIfAbsent stores nothing when the lookup
     * returns null, so a failed lookup is retried on the next call.
     */
    private static final Map<Class<?>, Method> AABB_MOVE_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> NO_COLLISION_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> HIT_TYPE_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> HIT_LOCATION_METHODS = new ConcurrentHashMap<>();
    /**
     * Component fields of class_243, resolved lazily by vec3Component; volatile so a field stored
     * by one thread is seen by others, and a race only resolves the same field twice.
     */
    private static volatile Field vec3XField;
    private static volatile Field vec3YField;
    private static volatile Field vec3ZField;

    private NpcCoverFinder() {
    }

    /**
     * Peek-required search with the default search limits and no diagnostics.
     */
    static CoverSpot find(class_3218 level, class_1308 npc, class_1309 target, int radius) {
        return find(level, npc, ThreatPoint.from(target), radius, CoverSelectionPolicy.Mode.PEEK_CAPABLE,
                CoverSelectionPolicy.searchLimits(null), null, 0L);
    }

    /**
     * requirePeek true selects PEEK_CAPABLE; false selects HIDE_ONLY, which skips findPeek and
     * reuses the hide point as the peek point.
     */
    static CoverSpot find(class_3218 level, class_1308 npc, class_1309 target, int radius, boolean requirePeek) {
        return find(level, npc, ThreatPoint.from(target), radius,
                requirePeek ? CoverSelectionPolicy.Mode.PEEK_CAPABLE : CoverSelectionPolicy.Mode.HIDE_ONLY,
                CoverSelectionPolicy.searchLimits(null), null, 0L);
    }

    /**
     * Like the overload above, but diagnosticState and now let spots marked as temporarily failed
     * be skipped and let the stage counters be recorded.
     */
    static CoverSpot find(class_3218 level, class_1308 npc, class_1309 target, int radius, boolean requirePeek,
                          NpcCoverState diagnosticState, long now) {
        return find(level, npc, ThreatPoint.from(target), radius,
                requirePeek ? CoverSelectionPolicy.Mode.PEEK_CAPABLE : CoverSelectionPolicy.Mode.HIDE_ONLY,
                CoverSelectionPolicy.searchLimits(null), diagnosticState, now);
    }

    /**
     * Returns null when a required argument is null, or when no candidate passes every filter and
     * then gets a reachable path ending close to its goal. A null coverMode falls back to
     * HIDE_ONLY and null searchLimits to the defaults.
     */
    static CoverSpot find(class_3218 level, class_1308 npc, ThreatPoint threat, int radius,
                          CoverSelectionPolicy.Mode coverMode, CoverSelectionPolicy.SearchLimits searchLimits,
                          NpcCoverState diagnosticState, long now) {
        if (level == null || npc == null || threat == null) {
            return null;
        }

        // The radius is clamped to 3..12: 20 becomes 12 and 1 becomes 3.
        int scanRadius = Math.max(3, Math.min(12, radius));
        CoverSelectionPolicy.Mode resolvedMode = coverMode == null
                ? CoverSelectionPolicy.Mode.HIDE_ONLY : coverMode;
        CoverSelectionPolicy.SearchLimits limits = searchLimits == null
                ? CoverSelectionPolicy.searchLimits(null) : searchLimits;
        // Candidate feet heights are searched within two blocks of this floored Y.
        int baseY = (int) Math.floor(npc.method_23318());
        // Per-NPC start angle for seed sampling, taken from npc.method_5628(). A value of 5 gives
        // 5*37=185 degrees, about 3.23 radians. floorMod keeps negative values in 0..359, so -1
        // gives 323 degrees.
        double angle = Math.floorMod(npc.method_5628() * 37L, 360L) * Math.PI / 180.0;

        List<CoverCandidate> candidates = new ArrayList<>();
        List<CoverCandidateSamplingPolicy.Cell> potentialCoverColumns =
                findPotentialCoverColumns(level, npc, scanRadius, baseY);
        List<CoverCandidateSamplingPolicy.Seed> seeds = CoverCandidateSamplingPolicy.buildSeeds(
                npc.method_23317(), npc.method_23321(), threat.x(), threat.z(), scanRadius, angle,
                potentialCoverColumns, limits.geometryCandidates());
        // Stage counters. From standable onward, each counts only seeds that passed every earlier
        // filter, and all are handed to recordSearchDiagnostics.
        int geometryCandidates = 0;
        int obstacleSeeds = 0;
        int fallbackSeeds = 0;
        int standable = 0;
        int safe = 0;
        int rearApproachClear = 0;
        int coverQualified = 0;
        int clear = 0;
        int peekQualified = 0;
        for (CoverCandidateSamplingPolicy.Seed seed : seeds) {
            int candidateX = seed.x();
            int candidateZ = seed.z();
            geometryCandidates++;
            if (seed.obstacleBacked()) {
                obstacleSeeds++;
            } else {
                fallbackSeeds++;
            }
            // Takes the first standable height near baseY; columns with none are dropped before
            // the hazard and cover checks.
            Integer feetY = resolveFeetY(level, npc, candidateX, baseY, candidateZ);
            if (feetY == null) {
                continue;
            }

            standable++;
            // Skips spots that diagnosticState reports as temporarily failed at now, and spots
            // with a hazardous block within one block in any direction.
            if ((diagnosticState != null && diagnosticState.isTemporarilyFailedSpot(
                    candidateX, feetY, candidateZ, now)) || isHazardousAtOrNear(level, candidateX, feetY, candidateZ)) {
                continue;
            }
            safe++;
            // Obstacle-backed seeds need a standable, hazard-free cell on the side away from the
            // obstacle and a clear straight move from it; fallback seeds skip this check.
            if (!hasRearApproachSpace(level, npc, seed, feetY)) {
                continue;
            }
            rearApproachClear++;

            // The hide point is the centre of the cell at feet level.
            double hideX = candidateX + 0.5;
            double hideY = feetY;
            double hideZ = candidateZ + 0.5;
            CoverSelectionPolicy.Geometry geometry = evaluateCover(level, npc, threat, hideX, hideY, hideZ);
            // CoverSelectionPolicy decides from the ray results whether this cover suits the mode;
            // rejected candidates are dropped.
            if (!CoverSelectionPolicy.acceptsGeometry(resolvedMode, geometry)) {
                continue;
            }
            coverQualified++;

            int openNeighbors = openNeighborCount(level, npc, candidateX, feetY, candidateZ);
            if (openNeighbors < MIN_OPEN_NEIGHBORS) {
                continue;
            }
            clear++;

            // In HIDE_ONLY mode peek stays null, so the peek coordinates below fall back to the
            // hide point and the peek distance is zero.
            boolean needsPeek = resolvedMode == CoverSelectionPolicy.Mode.PEEK_CAPABLE;
            PeekPoint peek = needsPeek
                    ? findPeek(level, npc, threat, candidateX, feetY, candidateZ)
                    : null;
            if (peek == null && needsPeek) {
                continue;
            }
            peekQualified++;

            double peekX = peek == null ? hideX : peek.x;
            double peekY = peek == null ? hideY : peek.y;
            double peekZ = peek == null ? hideZ : peek.z;
            // Score inputs are the squared horizontal travel from the NPC to the hide point, the
            // squared hide-to-peek step, the cover ratio, the open neighbours and the height
            // change from baseY; the sort below puts lower scores first.
            double hideDistanceSqr = horizontalDistanceSqr(npc.method_23317(), npc.method_23321(), hideX, hideZ);
            double peekDistanceSqr = horizontalDistanceSqr(hideX, hideZ, peekX, peekZ);
            double rawScore = ReloadCoverPolicy.candidateScore(
                    hideDistanceSqr, peekDistanceSqr, geometry.coverRatio(), openNeighbors,
                    Math.abs(feetY - baseY));
            double score = ReloadCoverPolicy.backsideAdjustedScore(
                    rawScore, seed.backsideAlignment(), seed.obstacleBacked());
            candidates.add(new CoverCandidate(candidateX, feetY, candidateZ,
                    hideX, hideY, hideZ, peekX, peekY, peekZ, score,
                    geometry.coverRatio(), openNeighbors, seed.obstacleBacked(),
                    seed.backsideAlignment()));
            // Sampling stops once the qualified-candidate limit is reached, so later seeds are
            // never evaluated.
            if (candidates.size() >= limits.qualifiedCandidates()) {
                break;
            }
        }

        // Ascending sort: the lowest score is probed first.
        candidates.sort(Comparator.comparingDouble(CoverCandidate::score));
        // Only the first pathProbes sorted candidates get a path built.
        int probes = Math.min(limits.pathProbes(), candidates.size());
        CoverCandidate bestCandidate = null;
        Object bestPath = null;
        double bestScore = Double.POSITIVE_INFINITY;
        int bestPathNodes = 0;
        int attemptedProbes = 0;
        int reachablePathCandidates = 0;
        int precisePathCandidates = 0;
        double selectedPathDistance = Double.POSITIVE_INFINITY;
        // The first candidate whose path can reach its goal and ends within
        // MAX_PATH_ENDPOINT_DISTANCE of it wins and ends the loop; later candidates are not
        // probed.
        for (int i = 0; i < probes; i++) {
            CoverCandidate candidate = candidates.get(i);
            attemptedProbes++;
            Object hidePath = NpcNavigationAdapter.createPath(npc, candidate.hideX, candidate.hideY, candidate.hideZ);
            Boolean canReach = NpcNavigationAdapter.pathCanReach(hidePath);
            // A null canReach counts as unreachable, the same as false.
            if (!Boolean.TRUE.equals(canReach)) {
                continue;
            }
            reachablePathCandidates++;
            double pathDistance = NpcNavigationAdapter.pathDistanceToTarget(hidePath);
            if (!ReloadCoverPolicy.precisePathEndpoint(
                    true, pathDistance, MAX_PATH_ENDPOINT_DISTANCE)) {
                continue;
            }
            precisePathCandidates++;
            int pathNodes = NpcNavigationAdapter.pathNodeCount(hidePath);
            bestCandidate = candidate;
            bestPath = hidePath;
            // The returned score is adjusted by the path's node count, while the choice itself
            // followed the unadjusted sorted order.
            bestScore = ReloadCoverPolicy.pathAdjustedScore(candidate.score, pathNodes);
            bestPathNodes = pathNodes;
            selectedPathDistance = pathDistance;
            break;
        }
        // Diagnostics are recorded before the null check, so a search that finds nothing still
        // reports how far its seeds got.
        recordSearchDiagnostics(diagnosticState, potentialCoverColumns.size(), obstacleSeeds, fallbackSeeds,
                geometryCandidates, standable, safe, rearApproachClear,
                coverQualified, clear, peekQualified, candidates.size(),
                attemptedProbes, reachablePathCandidates, precisePathCandidates);
        if (bestCandidate == null) {
            return null;
        }
        // The qualified candidate count is passed as geometryCandidates, alongside the number of
        // path probes tried.
        return new CoverSpot(bestCandidate.hideX, bestCandidate.hideY, bestCandidate.hideZ,
                bestCandidate.peekX, bestCandidate.peekY, bestCandidate.peekZ, bestScore, bestPath,
                bestCandidate.coverRatio, bestCandidate.openNeighbors,
                bestCandidate.obstacleBacked, bestCandidate.backsideAlignment, candidates.size(), attemptedProbes,
                bestPathNodes, selectedPathDistance);
    }

    private static void recordSearchDiagnostics(
            NpcCoverState diagnosticState, int detectedColumns, int obstacleSeeds, int fallbackSeeds,
            int geometryCandidates, int standable, int safe, int rearApproachClear,
            int coverQualified, int clear, int peekQualified, int qualified, int pathProbes,
            int pathReachable, int pathAccepted) {
        if (diagnosticState != null) {
            diagnosticState.recordSearchDiagnostics(
                    detectedColumns, obstacleSeeds, fallbackSeeds, geometryCandidates, standable, safe,
                    rearApproachClear, coverQualified, clear, peekQualified, qualified,
                    pathProbes, pathReachable, pathAccepted);
        }
    }

    /**
     * The step points from the obstacle through the seed: seed (5,3) with obstacle (4,3) gives
     * step (1,0) and rear cell (6,3), and obstacle (4,2) gives the diagonal step (1,1). A seed on
     * its own obstacle cell has no direction and fails.
     */
    private static boolean hasRearApproachSpace(
            class_3218 level, class_1308 npc, CoverCandidateSamplingPolicy.Seed seed, int candidateY) {
        if (!seed.obstacleBacked()) {
            return true;
        }
        int stepX = Integer.compare(seed.x(), seed.obstacleX());
        int stepZ = Integer.compare(seed.z(), seed.obstacleZ());
        if (stepX == 0 && stepZ == 0) {
            return false;
        }
        int rearX = seed.x() + stepX;
        int rearZ = seed.z() + stepZ;
        // The rear height is searched around the candidate's feet height and must differ from it
        // by at most one block.
        Integer rearY = resolveFeetY(level, npc, rearX, candidateY, rearZ);
        if (rearY == null || Math.abs(rearY - candidateY) > 1 ||
                isHazardousAtOrNear(level, rearX, rearY, rearZ)) {
            return false;
        }
        // The NPC must fit at every sample on the straight line from the rear cell centre to the
        // candidate centre.
        return isDirectTransitionClear(
                level, npc, rearX + 0.5, rearY, rearZ + 0.5,
                seed.x() + 0.5, candidateY, seed.z() + 0.5);
    }

    /**
     * Collects columns within radius+1 of the NPC, measured horizontally to cell centres, that
     * hold a cover block near feet level. Radius 3 gives a 9x9 square trimmed to a circle of
     * squared radius 16.
     */
    private static List<CoverCandidateSamplingPolicy.Cell> findPotentialCoverColumns(
            class_3218 level, class_1308 npc, int radius, int baseY) {
        List<CoverCandidateSamplingPolicy.Cell> columns = new ArrayList<>();
        // These hold the NPC's floored cell, which the loops use as the centre of the scanned
        // square.
        int minX = (int) Math.floor(npc.method_23317());
        int minZ = (int) Math.floor(npc.method_23321());
        int searchRadius = radius + 1;
        double maxDistanceSqr = searchRadius * searchRadius;
        for (int x = minX - searchRadius; x <= minX + searchRadius; x++) {
            for (int z = minZ - searchRadius; z <= minZ + searchRadius; z++) {
                if (horizontalDistanceSqr(npc.method_23317(), npc.method_23321(), x + 0.5, z + 0.5)
                        > maxDistanceSqr) {
                    continue;
                }
                if (isPotentialCoverColumn(level, x, baseY, z)) {
                    columns.add(new CoverCandidateSamplingPolicy.Cell(x, z));
                }
            }
        }
        return columns;
    }

    private static boolean isPotentialCoverColumn(class_3218 level, int x, int baseY, int z) {
        // A cover block below feet level only counts when the block above it
        // is cover as well.
        for (int yOffset = -1; yOffset <= 1; yOffset++) {
            class_2338 lower = new class_2338(x, baseY + yOffset, z);
            class_2338 upper = new class_2338(x, baseY + yOffset + 1, z);
            boolean lowerCover = isPotentialCoverBlock(level, lower);
            // At offset 0 or 1 a single cover block is enough; at -1 the block at baseY must also
            // be cover.
            if (lowerCover && (yOffset >= 0 || isPotentialCoverBlock(level, upper))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A block counts as cover when method_26215 is false and its id path is in neither excluded
     * set; any lookup failure means not cover.
     */
    private static boolean isPotentialCoverBlock(class_3218 level, class_2338 pos) {
        try {
            class_2680 state = level.method_8320(pos);
            if (state.method_26215()) {
                return false;
            }
            class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
            if (id == null) {
                return false;
            }
            // Strips the namespace, so an id written namespace:cactus yields cactus; an id with no
            // colon is used whole.
            String value = id.toString();
            int sep = value.indexOf(':');
            String path = sep >= 0 ? value.substring(sep + 1) : value;
            return !HAZARDOUS_BLOCK_PATHS.contains(path) && !NON_COVER_BLOCK_PATHS.contains(path);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Convenience overload that converts the target entity through ThreatPoint.from.
     */
    static boolean isHighCover(class_3218 level, class_1308 npc, class_1309 target, double x, double y, double z) {
        return isHighCover(level, npc, ThreatPoint.from(target), x, y, z);
    }

    /**
     * True whenever evaluateCover returns non-null geometry; isCover runs the same test.
     */
    static boolean isHighCover(class_3218 level, class_1308 npc, ThreatPoint target, double x, double y, double z) {
        return evaluateCover(level, npc, target, x, y, z) != null;
    }

    static boolean isCover(class_3218 level, class_1308 npc, ThreatPoint target, double x, double y, double z) {
        return evaluateCover(level, npc, target, x, y, z) != null;
    }

    private static CoverSelectionPolicy.Geometry evaluateCover(class_3218 level, class_1308 npc,
                                                               ThreatPoint threat, double x, double y, double z) {
        class_243 threatPoint = new class_243(threat.x(), threat.y(), threat.z());
        double awayX = x - threat.x();
        double awayZ = z - threat.z();
        double distance = Math.sqrt(awayX * awayX + awayZ * awayZ);
        // With the spot within 0.001 blocks horizontally of the threat there is no away direction,
        // so no geometry is produced.
        if (distance <= 0.001) {
            return null;
        }

        // Unit vector perpendicular to the threat-to-spot direction: away (3,4) at distance 5
        // gives side (-0.8, 0.6).
        double sideX = -awayZ / distance;
        double sideZ = awayX / distance;
        // Rays toward the left side, center and right side of the body, each
        // at chest and head height.
        double[] sideOffsets = {-SIDE_RAY_OFFSET, 0.0, SIDE_RAY_OFFSET};
        // Head rays sit at 0.9 times npc.method_5751() but never below 1.55: a value of 1.62 gives
        // 1.458, so 1.55 is used. Chest rays sit 1.05 above the feet.
        double standingHeight = Math.max(1.55, npc.method_5751() * 0.9);
        CoverRayResult standing = evaluateCoverRays(
                level, npc, threatPoint, x, y, z, sideX, sideZ, sideOffsets, new double[]{1.05, standingHeight});
        return CoverSelectionPolicy.classifyGeometry(
                standing.centerChestCovered, standing.centerHeadCovered, standing.coveredRays,
                MIN_NEAR_COVER_RAYS);
    }

    /**
     * Casts one ray from the threat point to each side-offset and height pair, counts the covered
     * ones, and keeps the centre chest and centre head results separately.
     */
    private static CoverRayResult evaluateCoverRays(class_3218 level, class_1308 npc,
                                                    class_243 threatPoint, double x, double y, double z,
                                                    double sideX, double sideZ, double[] sideOffsets,
                                                    double[] bodyHeights) {
        boolean centerChestCovered = false;
        boolean centerHeadCovered = false;
        int covered = 0;

        for (int s = 0; s < sideOffsets.length; s++) {
            for (int h = 0; h < bodyHeights.length; h++) {
                class_243 body = new class_243(
                        x + sideX * sideOffsets[s],
                        y + bodyHeights[h],
                        z + sideZ * sideOffsets[s]);
                // A failed ray or component lookup yields no hit, or an infinite or NaN distance,
                // and either one counts as not covered.
                OcclusionHit hit = occlusionHit(level, npc, threatPoint, body);
                // Only a hit close to the body point counts as cover; a block
                // far away from the NPC does not.
                boolean hitCoversBody = hit != null && distanceSqr(hit.location, body) <= MAX_COVER_HIT_GAP_SQR;
                if (hitCoversBody) {
                    covered++;
                }
                // s equal to 1 is the 0.0 centre offset; h 0 is the chest height and h 1 the head
                // height passed by evaluateCover.
                if (s == 1 && h == 0) {
                    centerChestCovered = hitCoversBody;
                } else if (s == 1 && h == 1) {
                    centerHeadCovered = hitCoversBody;
                }
            }
        }
        return new CoverRayResult(centerChestCovered, centerHeadCovered, covered);
    }

    /**
     * Tries side steps of 1.25 and 2 blocks either way across the threat direction. It keeps the
     * best-scoring cell that can be reached in a straight line from the hide point, has a clear
     * ray to the threat and has enough open neighbours, or returns null when none qualifies.
     */
    private static PeekPoint findPeek(class_3218 level, class_1308 npc, ThreatPoint threat, int hideX, int hideY, int hideZ) {
        double cx = hideX + 0.5;
        double cz = hideZ + 0.5;
        double awayX = cx - threat.x();
        double awayZ = cz - threat.z();
        double distance = Math.sqrt(awayX * awayX + awayZ * awayZ);
        if (distance <= 0.001) {
            return null;
        }
        double sideX = -awayZ / distance;
        double sideZ = awayX / distance;
        double[] offsets = {1.25, -1.25, 2.00, -2.00};
        PeekPoint best = null;

        for (double offset : offsets) {
            // The step is added to the hide centre and then floored, so with side (1,0) a 1.25
            // step lands at cx+1.25, which is the next cell.
            int peekX = (int) Math.floor(cx + sideX * offset);
            int peekZ = (int) Math.floor(cz + sideZ * offset);
            Integer peekY = resolveFeetY(level, npc, peekX, hideY, peekZ);
            if (peekY == null || Math.abs(peekY - hideY) > 1 || isHazardousAtOrNear(level, peekX, peekY, peekZ)) {
                continue;
            }
            double peekCenterX = peekX + 0.5;
            double peekCenterZ = peekZ + 0.5;
            if (!isDirectTransitionClear(level, npc, cx, hideY, cz, peekCenterX, peekY, peekCenterZ)) {
                continue;
            }
            class_243 threatEye = new class_243(threat.x(), threat.y(), threat.z());
            class_243 npcEye = new class_243(peekCenterX, peekY + Math.max(1.55, npc.method_5751() * 0.9), peekCenterZ);
            // An occluded ray from the threat point to head height at the peek cell rejects it; a
            // failed ray counts as not occluded.
            if (isOccluded(level, npc, threatEye, npcEye)) {
                continue;
            }
            int openNeighbors = openNeighborCount(level, npc, peekX, peekY, peekZ);
            if (openNeighbors < MIN_OPEN_NEIGHBORS) {
                continue;
            }
            // Lower is better. Offset 1.25 with four open neighbours scores 1.5625, offset 2 with
            // four scores 4.0, and offset 1.25 with two scores 4.5625, so short steps win unless
            // they are cramped.
            double score = offset * offset + (4 - openNeighbors) * 1.5;
            if (best == null || score < best.score) {
                best = new PeekPoint(peekCenterX, peekY, peekCenterZ, score);
            }
        }
        return best;
    }

    /**
     * Tries the given height first, then one below, one above, two below and two above, returning
     * the first standable height, or null.
     */
    private static Integer resolveFeetY(class_3218 level, class_1308 npc, int x, int baseY, int z) {
        int[] offsets = {0, -1, 1, -2, 2};
        for (int offset : offsets) {
            int feetY = baseY + offset;
            if (canStandAt(level, npc, x, feetY, z)) {
                return feetY;
            }
        }
        return null;
    }

    /**
     * The feet and head cells must pass method_26215 and the block below must pass method_26168
     * for this NPC. The NPC's current box, shifted so its feet sit at the cell centre, must also
     * not collide.
     */
    private static boolean canStandAt(class_3218 level, class_1308 npc, int x, int feetY, int z) {
        try {
            class_2338 feet = new class_2338(x, feetY, z);
            class_2338 head = new class_2338(x, feetY + 1, z);
            class_2338 below = new class_2338(x, feetY - 1, z);
            if (!level.method_8320(feet).method_26215()
                    || !level.method_8320(head).method_26215()
                    || !level.method_8320(below).method_26168(level, below, npc)) {
                return false;
            }
            class_238 source = npc.method_5829();
            // The offsets are measured from the NPC's current position, so the box keeps its size
            // and moves by the same amount as the feet.
            class_238 moved = moveBox(source, x + 0.5 - npc.method_23317(), feetY - npc.method_23318(), z + 0.5 - npc.method_23321());
            return moved != null && hasNoCollision(level, npc, moved);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Counts the four cardinal cells that are standable within one block of y and have no hazard
     * nearby; the result ranges from 0 to 4.
     */
    private static int openNeighborCount(class_3218 level, class_1308 npc, int x, int y, int z) {
        int count = 0;
        int[][] offsets = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] offset : offsets) {
            int neighborX = x + offset[0];
            int neighborZ = z + offset[1];
            Integer neighborY = resolveFeetY(level, npc, neighborX, y, neighborZ);
            if (neighborY != null && Math.abs(neighborY - y) <= 1
                    && !isHazardousAtOrNear(level, neighborX, neighborY, neighborZ)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Scans the 27 blocks of the 3x3x3 cube centred on the position; any error counts as
     * hazardous, which rejects the spot.
     */
    private static boolean isHazardousAtOrNear(class_3218 level, int x, int y, int z) {
        try {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        class_2338 pos = new class_2338(x + dx, y + dy, z + dz);
                        class_2960 id = class_7923.field_41175.method_10221(level.method_8320(pos).method_26204());
                        if (id != null) {
                            String value = id.toString();
                            int sep = value.indexOf(':');
                            String path = sep >= 0 ? value.substring(sep + 1) : value;
                            if (HAZARDOUS_BLOCK_PATHS.contains(path)) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Samples the straight line every 0.25 blocks or less, at least twice, and skips the start
     * point: a distance of 1.25 gives 5 samples at 20%, 40% and so on up to the end. Each sample
     * must be occupiable.
     */
    private static boolean isDirectTransitionClear(class_3218 level, class_1308 npc, double fromX, double fromY, double fromZ,
                                                   double toX, double toY, double toZ) {
        double distance = Math.sqrt(horizontalDistanceSqr(fromX, fromZ, toX, toZ));
        int segments = Math.max(2, (int) Math.ceil(distance / 0.25));
        for (int i = 1; i <= segments; i++) {
            double progress = i / (double) segments;
            double sampleX = fromX + (toX - fromX) * progress;
            double sampleY = fromY + (toY - fromY) * progress;
            double sampleZ = fromZ + (toZ - fromZ) * progress;
            if (!canOccupyAt(level, npc, sampleX, sampleY, sampleZ)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike canStandAt, this needs only support under the sample's block and a collision-free box
     * there; the feet and head cells are not checked separately.
     */
    private static boolean canOccupyAt(class_3218 level, class_1308 npc, double x, double y, double z) {
        try {
            int blockX = (int) Math.floor(x);
            int blockY = (int) Math.floor(y);
            int blockZ = (int) Math.floor(z);
            class_2338 below = new class_2338(blockX, blockY - 1, blockZ);
            if (!level.method_8320(below).method_26168(level, below, npc)) {
                return false;
            }
            class_238 source = npc.method_5829();
            class_238 moved = moveBox(source, x - npc.method_23317(), y - npc.method_23318(), z - npc.method_23321());
            return moved != null && hasNoCollision(level, npc, moved);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isOccluded(class_3218 level, class_1308 npc, class_243 from, class_243 to) {
        return occlusionHit(level, npc, from, to) != null;
    }

    /**
     * Raycasts between the two points with the NPC as context. It returns the hit location unless
     * the result is null, its type enum is named MISS, or reflection fails, each of which means no
     * occlusion.
     */
    private static OcclusionHit occlusionHit(class_3218 level, class_1308 npc, class_243 from, class_243 to) {
        try {
            class_3965 hit = level.method_17742(new class_3959(from, to,
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, npc));
            if (hit == null) {
                return null;
            }
            // The hit's type and location getters are looked up by name on its runtime class and
            // cached per class.
            Method type = HIT_TYPE_METHODS.computeIfAbsent(hit.getClass(), c -> findMethod(c, 0, "m_6662_", "getType"));
            Method location = HIT_LOCATION_METHODS.computeIfAbsent(hit.getClass(), c -> findMethod(c, 0, "m_82450_", "getLocation"));
            if (type == null || location == null) {
                return null;
            }
            Object typeValue = type.invoke(hit);
            Object locationValue = location.invoke(hit);
            if (!(typeValue instanceof Enum<?> enumValue) || "MISS".equals(enumValue.name())
                    || !(locationValue instanceof class_243 point)) {
                return null;
            }
            return new OcclusionHit(point);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A null vector or a failed field read gives infinity per component, so the result is infinity
     * or NaN, and the caller's <= test treats either as too far.
     */
    private static double distanceSqr(class_243 a, class_243 b) {
        double dx = vec3Component(a, 0) - vec3Component(b, 0);
        double dy = vec3Component(a, 1) - vec3Component(b, 1);
        double dz = vec3Component(a, 2) - vec3Component(b, 2);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Axis 0 is x, 1 is y and 2 is z; any other axis reads x. Each axis field is resolved once, by
     * trying its two names in order, and then cached.
     */
    private static double vec3Component(class_243 vector, int axis) {
        if (vector == null) {
            return Double.POSITIVE_INFINITY;
        }
        try {
            Field field = axis == 1 ? vec3YField : axis == 2 ? vec3ZField : vec3XField;
            if (field == null) {
                String mojmap = axis == 1 ? "y" : axis == 2 ? "z" : "x";
                String srg = axis == 1 ? "f_82480_" : axis == 2 ? "f_82481_" : "f_82479_";
                field = findField(class_243.class, mojmap, srg);
                if (axis == 1) {
                    vec3YField = field;
                } else if (axis == 2) {
                    vec3ZField = field;
                } else {
                    vec3XField = field;
                }
            }
            return field.getDouble(vector);
        } catch (Throwable ignored) {
            return Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Returns the first declared field found under the given names, made accessible. If none
     * exists it throws the last lookup error, or a new one naming the owner when no names were
     * given.
     */
    private static Field findField(Class<?> owner, String... names) throws NoSuchFieldException {
        NoSuchFieldException error = null;
        for (String name : names) {
            try {
                Field field = WarfareReflection.getDeclaredField(owner, name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ex) {
                error = ex;
            }
        }
        throw error == null ? new NoSuchFieldException(WarfareReflection.name(owner)) : error;
    }

    /**
     * Calls the three-argument move method found on the box's class. A null source, a missing
     * method, a non-box result or any error returns null, which callers treat as not placeable.
     */
    private static class_238 moveBox(class_238 source, double x, double y, double z) {
        if (source == null) {
            return null;
        }
        try {
            Method method = AABB_MOVE_METHODS.computeIfAbsent(source.getClass(),
                    c -> findMethod(c, 3, "m_82386_", "move"));
            if (method == null) {
                return null;
            }
            Object moved = method.invoke(source, x, y, z);
            return moved instanceof class_238 box ? box : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Invokes the two-argument collision check on the level; only a Boolean true counts as no
     * collision, and any failure counts as blocked.
     */
    private static boolean hasNoCollision(class_3218 level, class_1308 npc, class_238 box) {
        try {
            Method method = NO_COLLISION_METHODS.computeIfAbsent(level.getClass(),
                    c -> findMethod(c, 2, "m_45756_", "noCollision"));
            if (method == null) {
                return false;
            }
            Object value = method.invoke(level, npc, box);
            return value instanceof Boolean collision && collision;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Searches public methods, inherited ones included, for a name and parameter count match.
     * Earlier names take priority over later ones, and null is returned when nothing matches.
     */
    private static Method findMethod(Class<?> owner, int parameterCount, String... names) {
        for (String name : names) {
            for (Method method : owner.getMethods()) {
                if (WarfareReflection.name(method).equals(name) && method.getParameterCount() == parameterCount) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Ignores Y and skips the square root; callers compare squared values.
     */
    private static double horizontalDistanceSqr(double x1, double z1, double x2, double z2) {
        double dx = x1 - x2;
        double dz = z1 - z2;
        return dx * dx + dz * dz;
    }

    /**
     * The point that cover rays start from. from builds it from the entity's method_23317,
     * method_23320 and method_23321 values, and returns null for a null entity.
     */
    record ThreatPoint(double x, double y, double z) {
        static ThreatPoint from(class_1309 threat) {
            if (threat == null) {
                return null;
            }
            return new ThreatPoint(threat.method_23317(), threat.method_23320(), threat.method_23321());
        }
    }

    /**
     * Result of find: hide and peek positions (equal when no peek was required), the path-adjusted
     * score, the built path object, the candidate's features and the search counts.
     */
    record CoverSpot(double hideX, double hideY, double hideZ, double peekX, double peekY, double peekZ,
                     double score, Object hidePath, double coverRatio, int openNeighbors,
                     boolean obstacleBacked, double backsideAlignment,
                     int geometryCandidates, int pathProbes, int pathNodes,
                     double pathDistanceToTarget) {
    }

    /**
     * A candidate that passed every filter before path probing; score is the backside-adjusted
     * value used for sorting.
     */
    private record CoverCandidate(int x, int y, int z, double hideX, double hideY, double hideZ,
                                  double peekX, double peekY, double peekZ, double score,
                                  double coverRatio, int openNeighbors,
                                  boolean obstacleBacked, double backsideAlignment) {
    }

    /**
     * Centre chest and centre head ray results, plus how many of all the rays were covered.
     */
    private record CoverRayResult(boolean centerChestCovered, boolean centerHeadCovered, int coveredRays) {
    }

    private record OcclusionHit(class_243 location) {
    }

    /**
     * Peek cell centre at feet level, with the findPeek score where lower is better.
     */
    private record PeekPoint(double x, double y, double z, double score) {
    }
}
