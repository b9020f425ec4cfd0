/*
 * buildSeeds returns up to maxCandidates distinct cells within a radius of 3 to 12 blocks of the
 * origin. In the first pass, each obstacle's eight neighbours that point away from the threat are
 * scored by distance to the NPC plus misalignment. Seeds are merged per cell, keeping the lowest
 * score, and at most three quarters of the budget is taken in score order. A spiral pass then
 * fills the rest, skipping cells already chosen or outside the disc. Seed records its backing
 * obstacle, or Integer.MIN_VALUE when there is none.
 */
package net.lorvifen.tacznpcfire;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Orders sparse cover-search probes: cells behind known obstacles (as seen from the threat) come
 * first, followed by a uniform golden-angle fallback around the NPC.
 */
final class CoverCandidateSamplingPolicy {
    /**
     * In radians, about 137.5 degrees; each spiral step turns by it, so successive angles don't
     * line up.
     */
    private static final double GOLDEN_ANGLE = 2.399963229728653D;
    // Only neighbors on the side of the obstacle facing away from the threat qualify.
    private static final double MIN_BACKSIDE_ALIGNMENT = 0.70D;
    /**
     * Four axis offsets and four diagonal offsets; diagonals are normalised by sqrt(2) before the
     * alignment test.
     */
    private static final int[][] NEIGHBORS = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
    };

    private CoverCandidateSamplingPolicy() {
    }

    static List<Seed> buildSeeds(double originX, double originZ, double threatX, double threatZ,
                                 int searchRadius, double angleOffset,
                                 List<Cell> obstacleCells, int maxCandidates) {
        // E.g. a searchRadius of 20 becomes 12, giving maxDistanceSq 144.
        int radius = Math.max(3, Math.min(12, searchRadius));
        int requested = Math.max(1, maxCandidates);
        double maxDistanceSq = (double) radius * radius;
        Map<Long, Seed> obstacleSeeds = new HashMap<>();
        if (obstacleCells != null) {
            for (Cell obstacle : obstacleCells) {
                if (obstacle == null) continue;
                // Cell centres are compared, so a cell (x, z) is measured from x + 0.5, z + 0.5.
                double obstacleX = obstacle.x() + 0.5D;
                double obstacleZ = obstacle.z() + 0.5D;
                double awayX = obstacleX - threatX;
                double awayZ = obstacleZ - threatZ;
                double awayLength = Math.sqrt(awayX * awayX + awayZ * awayZ);
                // A threat standing on the obstacle centre gives no away direction, so that
                // obstacle is skipped.
                if (awayLength <= 0.001D) continue;
                awayX /= awayLength;
                awayZ /= awayLength;
                double threatToObstacleSq = distanceSq(obstacleX, obstacleZ, threatX, threatZ);
                for (int[] neighbor : NEIGHBORS) {
                    double neighborLength = Math.sqrt(neighbor[0] * neighbor[0] + neighbor[1] * neighbor[1]);
                    double alignment = (neighbor[0] / neighborLength) * awayX
                            + (neighbor[1] / neighborLength) * awayZ;
                    // E.g. with the threat due west, away is (1, 0): neighbour (1, 0) scores 1,
                    // (1, 1) and (1, -1) score 0.707 and pass, and (0, 1) scores 0 and fails.
                    if (alignment < MIN_BACKSIDE_ALIGNMENT) continue;
                    int x = obstacle.x() + neighbor[0];
                    int z = obstacle.z() + neighbor[1];
                    double samplingX = x + 0.5D;
                    double samplingZ = z + 0.5D;
                    double distanceSq = distanceSq(samplingX, samplingZ, originX, originZ);
                    // Rejects cells beyond the radius and cells whose centre lies within about
                    // 0.45 blocks of the origin.
                    if (distanceSq > maxDistanceSq || distanceSq < 0.2D) continue;
                    double threatToSample = distanceSq(samplingX, samplingZ, threatX, threatZ);
                    // The sample must be farther from the threat than the obstacle is, so it lies
                    // behind the obstacle.
                    if (threatToSample <= threatToObstacleSq + 0.2D) continue;
                    // Nearer, better-aligned cells score lower; e.g. distance² 4 at alignment 1
                    // scores 2.2, and a diagonal at distance² 2 scores about 1.98.
                    double priority = distanceSq * 0.55D + (1.0D - alignment) * 3.0D;
                    Seed seed = new Seed(x, z, true, priority,
                            obstacle.x(), obstacle.z(), alignment);
                    // A cell behind several obstacles keeps only its lowest-scoring seed.
                    obstacleSeeds.merge(key(x, z), seed,
                            (a, b) -> a.priority <= b.priority ? a : b);
                }
            }
        }

        List<Seed> ordered = new ArrayList<>(obstacleSeeds.values());
        ordered.sort(Comparator.comparingDouble(Seed::priority));
        List<Seed> seeds = new ArrayList<>(requested);
        Set<Long> keys = new HashSet<>();
        // E.g. 8 requested allows 6 obstacle seeds, while 1 requested still allows 1.
        int obstacleBudget = Math.max(1, requested * 3 / 4);
        for (Seed seed : ordered) {
            if (seeds.size() >= obstacleBudget) break;
            // Records the keys so the spiral pass won't repeat an obstacle cell.
            if (keys.add(key(seed.x(), seed.z()))) {
                seeds.add(seed);
            }
        }

        // Golden-angle spiral gives deterministic, uniform coverage over the disc. Radius cycles
        // independently from angle.
        int fallbackBudget = requested * 8;
        // Capped at eight times the request, so many collisions can leave fewer seeds than
        // requested.
        for (int i = 0; i < fallbackBudget && seeds.size() < requested; i++) {
            // The distance cycles through nine steps from 1.25 to radius; e.g. radius 8 at index 4
            // gives 4.625.
            int radialIndex = i % 9;
            double fraction = radialIndex / 8.0D;
            double distance = 1.25D + (radius - 1.25D) * fraction;
            double angle = angleOffset + i * GOLDEN_ANGLE;
            int x = (int) Math.floor(originX + Math.cos(angle) * distance);
            int z = (int) Math.floor(originZ + Math.sin(angle) * distance);
            long key = key(x, z);
            // The key is stored before the range check, so out-of-range cells are also never
            // retried.
            if (!keys.add(key)) continue;
            double distanceSq = distanceSq(x + 0.5D, z + 0.5D, originX, originZ);
            if (distanceSq > maxDistanceSq || distanceSq < 0.2D) continue;
            // An obstacle score can reach only about 80 at radius 12, so adding 1000 ranks every
            // spiral seed after it.
            seeds.add(new Seed(x, z, false, 1000.0D + distanceSq,
                    Integer.MIN_VALUE, Integer.MIN_VALUE, 1.0D));
        }
        return List.copyOf(seeds);
    }

    private static double distanceSq(double ax, double az, double bx, double bz) {
        double dx = ax - bx;
        double dz = az - bz;
        return dx * dx + dz * dz;
    }

    private static long key(int x, int z) {
        // Puts x in the high 32 bits and z, masked against sign extension, in the low 32 bits, so
        // distinct cells get distinct keys.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    record Cell(int x, int z) {
    }

    record Seed(int x, int z, boolean obstacleBacked, double priority,
                int obstacleX, int obstacleZ, double backsideAlignment) {
    }
}
