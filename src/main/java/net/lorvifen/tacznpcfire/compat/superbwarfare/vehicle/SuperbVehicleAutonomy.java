/*
 * Picks horizontal destinations and pause lengths for autonomous vehicles as static functions of
 * positions, a radius and a 64-bit seed, with no random source besides that seed. Each chooser
 * draws angles and distances by feeding the seed through mix64 and unit, builds candidates around
 * an anchor, tests distance only in the horizontal plane and copies Y from the vehicle or origin.
 * Coordinates are read only through SuperbVehicleRuntimeAccess. Radii pass through
 * normalizedRadius first, and area patrol falls back to local wander when no sector qualifies.
 * decisionSeed and arrivalPauseTicks derive seeds and pause lengths with the same mixing.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class SuperbVehicleAutonomy {
    static final double MIN_ROAM_RADIUS = 8.0;
    static final int AREA_PATROL_SECTOR_COUNT = 8;
    static final int AREA_PATROL_HISTORY_LIMIT = 6;
    private static final double MIN_TRAVEL_DISTANCE_SQUARED = 36.0;
    /**
     * Added between successive mix64 calls so one seed yields separate angle, distance and jitter
     * values; the wander loops use the same value written as a literal.
     */
    private static final long GOLDEN_GAMMA = -7046029254386353131L;

    private SuperbVehicleAutonomy() {
    }

    /**
     * Tries up to eight seeded points around home, or around the vehicle when home is null, and
     * returns the first one at least 6 blocks horizontally from the vehicle, else the farthest one
     * tried. Because the radius is at least 8, minTravel is always 6; with radius 20 each distance
     * from the anchor lies in [6, 20).
     */
    public static Vec3 chooseWanderDestination(Vec3 vehicle, Vec3 home, double radius, long seed) {
        Vec3 anchor = home == null ? vehicle : home;
        // Y and the travel check use the vehicle position, falling back to the anchor when the
        // vehicle is null.
        Vec3 lowerBound = vehicle == null ? anchor : vehicle;
        if (anchor == null || lowerBound == null) {
            return null;
        }
        double safeRadius = normalizedRadius(radius);
        double minTravel = Math.min(6.0, safeRadius * 0.75);
        Vec3 best = null;
        double bestDistance = -1.0;
        for (int i = 0; i < 8; ++i) {
            // Attempt i offsets the seed by i+1 multiples of the gamma before mixing, and the
            // distance bits are mixed again from the angle bits, so each attempt gets two distinct
            // values.
            long angleBits = SuperbVehicleAutonomy.mix64(seed + -7046029254386353131L * (i + 1L));
            long distanceBits = SuperbVehicleAutonomy.mix64(angleBits + -7046029254386353131L);
            double angle = SuperbVehicleAutonomy.unit(angleBits) * 3.141592653589793 * 2.0;
            double distance = minTravel + (safeRadius - minTravel) * SuperbVehicleAutonomy.unit(distanceBits);
            Vec3 destination = new Vec3(SuperbVehicleRuntimeAccess.x(anchor) + Math.cos(angle) * distance, SuperbVehicleRuntimeAccess.y(lowerBound), SuperbVehicleRuntimeAccess.z(anchor) + Math.sin(angle) * distance);
            double candidateDistance = SuperbVehicleAutonomy.horizontalDistanceSquared(lowerBound, destination);
            if (candidateDistance > bestDistance) {
                best = destination;
                bestDistance = candidateDistance;
            }
            // 36 is 6 squared, the travel at which a candidate is accepted at once.
            if (!(candidateDistance >= 36.0)) continue;
            return destination;
        }
        return best;
    }

    /**
     * Steps from the current target, or from home, by a seeded distance and rejects candidates
     * outside the home radius. Returns the first candidate at least 6 blocks from the origin, else
     * the farthest accepted one, else a step straight toward home.
     */
    public static Vec3 chooseLocalWanderDestination(Vec3 currentTarget, Vec3 home, double radius, double preferredTravelDistance, long seed) {
        Vec3 origin = currentTarget == null ? home : currentTarget;
        if (origin == null) {
            return null;
        }
        double safeRadius = SuperbVehicleAutonomy.normalizedRadius(radius);
        double desiredTravel = Double.isFinite(preferredTravelDistance) ? preferredTravelDistance : 18.0;
        // With radius 32 and preferred travel 18, maxTravel is max(6, 18) = 18 and minTravel is 6;
        // with preferred travel 2 or a negative value, maxTravel is 6 and minTravel is 4.5.
        double maxTravel = Math.max(Math.min(6.0, safeRadius), Math.min(safeRadius, desiredTravel));
        double minTravel = Math.min(6.0, maxTravel * 0.75);
        Vec3 best = null;
        double bestDistance = -1.0;
        for (int i = 0; i < 12; ++i) {
            long angleBits = SuperbVehicleAutonomy.mix64(seed + -7046029254386353131L * (i + 1L));
            long radiusBits = SuperbVehicleAutonomy.mix64(angleBits + -7046029254386353131L);
            double angle = SuperbVehicleAutonomy.unit(angleBits) * 3.141592653589793 * 2.0;
            double travel = minTravel + (maxTravel - minTravel) * SuperbVehicleAutonomy.unit(radiusBits);
            Vec3 candidate = new Vec3(SuperbVehicleRuntimeAccess.x(origin) + Math.cos(angle) * travel, SuperbVehicleRuntimeAccess.y(origin), SuperbVehicleRuntimeAccess.z(origin) + Math.sin(angle) * travel);
            // Only a non-null home constrains candidates; without it every candidate counts.
            if (home != null && SuperbVehicleAutonomy.horizontalDistanceSquared(home, candidate) > safeRadius * safeRadius) {
                continue;
            }
            double distance = SuperbVehicleAutonomy.horizontalDistanceSquared(origin, candidate);
            if (distance > bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
            if (!(distance >= 36.0)) continue;
            return candidate;
        }
        // Reached only when every candidate fell outside the leash: moves up to maxTravel along
        // the line to home, or returns home itself when the origin already sits on it
        // horizontally.
        if (best == null && home != null) {
            double dx = SuperbVehicleRuntimeAccess.x(home) - SuperbVehicleRuntimeAccess.x(origin);
            double dz = SuperbVehicleRuntimeAccess.z(home) - SuperbVehicleRuntimeAccess.z(origin);
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance <= 1.0E-6) {
                return home;
            }
            double travel = Math.min(maxTravel, distance);
            best = new Vec3(SuperbVehicleRuntimeAccess.x(origin) + dx / distance * travel, SuperbVehicleRuntimeAccess.y(origin), SuperbVehicleRuntimeAccess.z(origin) + dz / distance * travel);
        }
        return best;
    }

    /**
     * Splits the circle around home into eight 45-degree sectors and places one seeded candidate
     * per sector at 62 to 92 percent of the radius from home. Returns the highest scorer among
     * those far enough from the origin.
     */
    public static Vec3 chooseAreaPatrolDestination(Vec3 currentTarget, Vec3 home, double radius, float vehicleYawDegrees, long seed, List<Integer> recentSectors) {
        Vec3 origin = currentTarget == null ? home : currentTarget;
        Vec3 anchor = home == null ? origin : home;
        if (origin == null || anchor == null) {
            return null;
        }
        double safeRadius = SuperbVehicleAutonomy.normalizedRadius(radius);
        int currentSector = SuperbVehicleAutonomy.patrolSector(anchor, origin);
        double vehicleYaw = Math.toRadians(vehicleYawDegrees);
        // Forward unit vector from the yaw: yaw 0 points along +Z and yaw 90 along -X.
        double forwardX = -Math.sin(vehicleYaw);
        double forwardZ = Math.cos(vehicleYaw);
        // Radius 8 gives min(7, 6) = 6; radius 40 gives min(14, 30) = 14.
        double minimumTravel = Math.min(Math.max(7.0, safeRadius * 0.35), safeRadius * 0.75);
        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int sector = 0; sector < 8; ++sector) {
            long angleBits = SuperbVehicleAutonomy.mix64(seed + -7046029254386353131L * (sector + 1L));
            long jitterBits = SuperbVehicleAutonomy.mix64(angleBits + -7046029254386353131L);
            double sectorWidth = 0.7853981633974483;
            // The jitter moves each angle at most 0.32 of a sector width either side of the sector
            // centre, so a candidate never crosses into a neighbouring sector.
            double angle = ((double)sector + 0.5) * sectorWidth + (SuperbVehicleAutonomy.unit(angleBits) - 0.5) * sectorWidth * 0.64;
            double travel = safeRadius * (0.62 + SuperbVehicleAutonomy.unit(jitterBits) * 0.3);
            Vec3 candidate = new Vec3(SuperbVehicleRuntimeAccess.x(anchor) + Math.cos(angle) * travel, SuperbVehicleRuntimeAccess.y(origin), SuperbVehicleRuntimeAccess.z(anchor) + Math.sin(angle) * travel);
            double distanceSquared = SuperbVehicleAutonomy.horizontalDistanceSquared(origin, candidate);
            if (distanceSquared < minimumTravel * minimumTravel) {
                continue;
            }
            double distance = Math.sqrt(distanceSquared);
            // Cosine between the heading and the travel direction, within [-1, 1] because distance
            // is at least minimumTravel, which is at least 6.
            double normalizedForward = (forwardX * (SuperbVehicleRuntimeAccess.x(candidate) - SuperbVehicleRuntimeAccess.x(origin)) + forwardZ * (SuperbVehicleRuntimeAccess.z(candidate) - SuperbVehicleRuntimeAccess.z(origin))) / Math.max(1.0, distance);
            double directionDiversity = currentSector < 0 ? 4.0 : (double)SuperbVehicleAutonomy.circularSectorSeparation(currentSector, sector);
            // Rewards distance at 1.25 per block, separation from the current sector at 0.24 r per
            // sector step up to 4, and forward heading up to 0.12 r, then subtracts the
            // recent-sector penalty. When the origin is within 1 block of home the current sector
            // is -1 and every sector gets the full separation of 4.
            double score = distance * 1.25 + directionDiversity * safeRadius * 0.24 + normalizedForward * safeRadius * 0.12 - SuperbVehicleAutonomy.recentSectorPenalty(recentSectors, sector, safeRadius);
            if (!(score > bestScore)) continue;
            bestScore = score;
            best = candidate;
        }
        if (best != null) {
            return best;
        }
        // No sector passed the travel check, so local wander takes over with a travel of min(18,
        // r).
        return SuperbVehicleAutonomy.chooseLocalWanderDestination(origin, anchor, safeRadius, SuperbVehicleAutonomy.adaptiveWanderTravelDistance(safeRadius, 0), seed);
    }

    /**
     * Returns the sector 0 to 7 of point around home by its atan2 angle, or -1 when either is null
     * or point lies within 1 block; dx = 0, dz = 5 gives angle pi/2 and sector 2.
     */
    static int patrolSector(Vec3 home, Vec3 point) {
        if (home == null || point == null) {
            return -1;
        }
        double dx = SuperbVehicleRuntimeAccess.x(point) - SuperbVehicleRuntimeAccess.x(home);
        double dz = SuperbVehicleRuntimeAccess.z(point) - SuperbVehicleRuntimeAccess.z(home);
        if (dx * dx + dz * dz <= 1.0) {
            return -1;
        }
        double angle = Math.atan2(dz, dx);
        if (angle < 0.0) {
            angle += Math.PI * 2;
        }
        return Math.floorMod((int)Math.floor(angle / (Math.PI * 2) * 8.0), 8);
    }

    /**
     * Shortest way round the eight-sector ring: sectors 1 and 7 are 2 apart, not 6.
     */
    private static int circularSectorSeparation(int first, int second) {
        int distance = Math.abs(Math.floorMod(first, 8) - Math.floorMod(second, 8));
        return Math.min(distance, 8 - distance);
    }

    /**
     * Walks the history from the end as newest, with weight 0 first. Only the same sector
     * (proximity 1) or a neighbour (0.35) adds r times proximity times max(0.35, 1.25 - 0.18
     * weight), so the factor bottoms out from the sixth entry back, and duplicates add each time.
     * With r = 32, a newest exact match costs 40.
     */
    private static double recentSectorPenalty(List<Integer> recentSectors, int candidateSector, double radius) {
        if (recentSectors == null || recentSectors.isEmpty()) {
            return 0.0;
        }
        double penalty = 0.0;
        int weight = 0;
        for (int index = recentSectors.size() - 1; index >= 0; --index, ++weight) {
            int sector = recentSectors.get(index);
            int distance = SuperbVehicleAutonomy.circularSectorSeparation(sector, candidateSector);
            if (distance > 1) continue;
            double proximity = distance == 0 ? 1.0 : 0.35;
            penalty += radius * proximity * Math.max(0.35, 1.25 - (double)weight * 0.18);
        }
        return penalty;
    }

    public static Vec3 chooseHelicopterPatrolDestination(Vec3 currentTarget, Vec3 home, double radius, long seed) {
        // Chooses the orbit direction from the seed, clockwise when a mixed value reaches 0.5.
        return SuperbVehicleAutonomy.chooseHelicopterPatrolDestination(currentTarget, home, radius, seed, SuperbVehicleAutonomy.unit(SuperbVehicleAutonomy.mix64(seed + 4354685564936845354L)) >= 0.5);
    }

    /**
     * Returns null unless SuperbHelicopterFlightPolicy accepts the radius. Otherwise moves 80 to
     * 120 degrees around the anchor from the vehicle's current bearing, positive when clockwise is
     * true, to 88 to 98 percent of the safe patrol radius.
     */
    public static Vec3 chooseHelicopterPatrolDestination(Vec3 currentTarget, Vec3 home, double radius, long seed, boolean clockwise) {
        Vec3 vehicle = currentTarget == null ? home : currentTarget;
        Vec3 anchor = home == null ? vehicle : home;
        if (vehicle == null || anchor == null || !SuperbHelicopterFlightPolicy.supportsPatrolTransit(radius)) {
            return null;
        }
        double safePatrolRadius = SuperbHelicopterFlightPolicy.safePatrolRadius(radius);
        double targetDx = SuperbVehicleRuntimeAccess.x(vehicle) - SuperbVehicleRuntimeAccess.x(anchor);
        double targetDz = SuperbVehicleRuntimeAccess.z(vehicle) - SuperbVehicleRuntimeAccess.z(anchor);
        double centerDistance = Math.sqrt(targetDx * targetDx + targetDz * targetDz);
        long apexJitterBits = SuperbVehicleAutonomy.mix64(seed + GOLDEN_GAMMA);
        // Each jitter value is mixed from the previous one plus the gamma, so the apex, progress
        // and transit draws differ.
        long progressJitterBits = SuperbVehicleAutonomy.mix64(SuperbVehicleAutonomy.mix64(apexJitterBits + GOLDEN_GAMMA) + GOLDEN_GAMMA);
        // Near the anchor the bearing is undefined, so a random one is used instead.
        double baseAngle = centerDistance <= 2.0 ? SuperbVehicleAutonomy.unit(apexJitterBits) * Math.PI * 2 : Math.atan2(targetDz, targetDx);
        double transitDirection = clockwise ? 1.0 : -1.0;
        double angle = baseAngle + transitDirection * Math.toRadians(80.0 + 40.0 * SuperbVehicleAutonomy.unit(progressJitterBits));
        long transitJitterBits = SuperbVehicleAutonomy.mix64(progressJitterBits + GOLDEN_GAMMA);
        double orbitDistance = safePatrolRadius * (0.88 + 0.1 * SuperbVehicleAutonomy.unit(transitJitterBits));
        return new Vec3(SuperbVehicleRuntimeAccess.x(anchor) + Math.cos(angle) * orbitDistance, SuperbVehicleRuntimeAccess.y(vehicle), SuperbVehicleRuntimeAccess.z(anchor) + Math.sin(angle) * orbitDistance);
    }

    /**
     * Shortens the preferred 18-block step by 2 per barrier, capped at 8, but never below min(10,
     * r). With r = 32, three barriers give 12 and five or more give 10; r = 8 always gives 8.
     */
    static double adaptiveWanderTravelDistance(double radius, int barrierCount) {
        double safeRadius = SuperbVehicleAutonomy.normalizedRadius(radius);
        double preferred = Math.min(18.0, safeRadius);
        double shortScale = Math.min(8.0, Math.max(0, barrierCount) * 2.0);
        return Math.max(Math.min(10.0, safeRadius), preferred - shortScale);
    }

    /**
     * Uses the normalized radius, so a non-finite radius means 32 and anything below 8 means 8.
     * Null inputs count as inside, which insideHomeLeash then reports as true.
     */
    public static boolean outsideHomeLeash(Vec3 home, Vec3 currentTarget, double radius) {
        if (home == null || currentTarget == null) {
            return false;
        }
        double safeRadius = SuperbVehicleAutonomy.normalizedRadius(radius);
        return SuperbVehicleAutonomy.horizontalDistanceSquared(home, currentTarget) > safeRadius * safeRadius;
    }

    public static boolean insideHomeLeash(Vec3 home, Vec3 currentTarget, double radius) {
        return !SuperbVehicleAutonomy.outsideHomeLeash(home, currentTarget, radius);
    }

    /**
     * The squared horizontal distance to home must drop by more than 0.25, so equal or near-equal
     * targets don't count.
     */
    public static boolean advancesTowardHome(Vec3 previousTarget, Vec3 home, Vec3 newTarget) {
        if (previousTarget == null || home == null || newTarget == null) {
            return false;
        }
        return SuperbVehicleAutonomy.horizontalDistanceSquared(newTarget, home) + 0.25 < SuperbVehicleAutonomy.horizontalDistanceSquared(previousTarget, home);
    }

    public static boolean outsideHorizontalRadius(Vec3 center, Vec3 current, double radius) {
        if (center == null || current == null) {
            return false;
        }
        // Unlike the leash checks this keeps the raw radius down to 0, with a non-finite radius
        // treated as 0.
        double safeRadius = Double.isFinite(radius) ? Math.max(0.0, radius) : 0.0;
        return SuperbVehicleAutonomy.horizontalDistanceSquared(center, current) > safeRadius * safeRadius;
    }

    /**
     * Projects a point outside the circle back onto its edge and keeps its Y. Points inside, or at
     * the centre where no direction exists, come back unchanged, and a null input returns current.
     */
    public static Vec3 clampToHorizontalRadius(Vec3 current, Vec3 center, double radius) {
        if (current == null || center == null) {
            return current;
        }
        double safeRadius = Double.isFinite(radius) ? Math.max(0.0, radius) : 0.0;
        double dx = SuperbVehicleRuntimeAccess.x(current) - SuperbVehicleRuntimeAccess.x(center);
        double dz = SuperbVehicleRuntimeAccess.z(current) - SuperbVehicleRuntimeAccess.z(center);
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance <= safeRadius || distance <= 1.0E-6) {
            return current;
        }
        return new Vec3(SuperbVehicleRuntimeAccess.x(center) + dx / distance * safeRadius, SuperbVehicleRuntimeAccess.y(current), SuperbVehicleRuntimeAccess.z(center) + dz / distance * safeRadius);
    }

    public static boolean sameHorizontalDestination(Vec3 first, Vec3 second) {
        if (first == null || second == null) {
            return false;
        }
        // True within 0.5 blocks horizontally; Y is ignored.
        return SuperbVehicleAutonomy.horizontalDistanceSquared(first, second) < 0.25;
    }

    /**
     * Puts vehicleX in the high 32 bits, XORs in the game time and a gamma multiple of
     * discriminator + 1, then mixes, so different discriminators at the same tick give separate
     * seeds.
     */
    public static long decisionSeed(int vehicleX, long gameTime, int discriminator) {
        long high = (long)vehicleX << 32;
        return SuperbVehicleAutonomy.mix64(high ^ gameTime ^ GOLDEN_GAMMA * ((long)discriminator + 1L));
    }

    public static long arrivalPauseTicks(long seed) {
        return SuperbVehicleAutonomy.arrivalPauseTicks(seed, 20, 80);
    }

    /**
     * Clamps both bounds to 0 to 1200 ticks with the ceiling at least the floor, then returns the
     * floor plus a mixed value mod the inclusive span. The defaults 20 to 80 give 61 possible
     * pauses, and floor 100 with ceiling 50 yields exactly 100.
     */
    public static long arrivalPauseTicks(long seed, int configuredFloorTicks, int configuredCeilingTicks) {
        int floor = Math.max(0, Math.min(1200, configuredFloorTicks));
        int ceiling = Math.max(floor, Math.min(1200, configuredCeilingTicks));
        long range = (long)ceiling - (long)floor + 1L;
        return (long)floor + Math.floorMod(SuperbVehicleAutonomy.mix64(seed), range);
    }

    /**
     * Non-finite radii become 32; other radii are clamped to [8, 256].
     */
    private static double normalizedRadius(double radius) {
        if (!Double.isFinite(radius)) {
            return 32.0;
        }
        return Math.max(8.0, Math.min(256.0, radius));
    }

    private static double horizontalDistanceSquared(Vec3 first, Vec3 second) {
        double dx = SuperbVehicleRuntimeAccess.x(first) - SuperbVehicleRuntimeAccess.x(second);
        double dz = SuperbVehicleRuntimeAccess.z(first) - SuperbVehicleRuntimeAccess.z(second);
        return dx * dx + dz * dz;
    }

    // Maps the top 53 bits to a double in [0, 1).
    private static double unit(long bits) {
        return (double)(bits >>> 11) * 1.1102230246251565E-16;
    }

    // SplitMix64 finalizer.
    private static long mix64(long value) {
        long mixed = (value ^ value >>> 30) * -4658895280553007687L;
        mixed = (mixed ^ mixed >>> 27) * -7723592293110705685L;
        return mixed ^ mixed >>> 31;
    }
}
