/*
 * Builds, once per tick, a synthetic control frame (input bit mask plus mouse axes) that flies a
 * helicopter-type vehicle toward a horizontal goal at an altitude derived from terrain. steer
 * reads position and velocity and picks a horizontal goal: the movement destination, the home of a
 * stationary vehicle, or home while a geofence return is latched. It scans loaded terrain along
 * the velocity and goal headings for the highest surface, then asks SuperbHelicopterFlightPolicy
 * for cruise altitude, speeds, pitch and collective input. Latches and ramped values persist in
 * the SuperbVehicleAiState passed in, so each vehicle needs the same state object every tick for
 * hysteresis and ramps to carry over.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Steers SB helicopters by synthesizing the mouse/input frame that the client would send to the
 * vehicle engine, instead of moving the vehicle directly.
 */
public final class SuperbHelicopterNavigator {
    /**
     * Yaw offsets tried in order by selectClearYaw: straight first, then 35 and 70 degrees, with
     * the negative side before the positive at each width, so the direct heading always wins when
     * its corridor is clear.
     */
    private static final double[] CORRIDOR_YAW_OFFSETS = {
            0.0,
            -35.0,
            35.0,
            -70.0,
            70.0
    };
    /**
     * Lower bound on corridor probe length, so a goal 5 blocks or closer is still probed 5 blocks
     * ahead; the lookahead still caps it, because steer applies min(lookahead, max(5, distance)).
     */
    private static final double MIN_CORRIDOR_DISTANCE = 5.0;
    /**
     * Caps collision probes per corridor; with one probe per 3 blocks, lookaheads beyond 48 blocks
     * are sampled more sparsely.
     */
    private static final int MAX_CORRIDOR_SAMPLES = 16;
    /**
     * Caps terrain segments per direction; at one segment per 4 blocks and three lateral samples
     * each, a direction costs at most 36 heightmap lookups.
     */
    private static final int MAX_TERRAIN_SAMPLES = 12;
    /**
     * Sideways distance of the left and right terrain samples from the scan centre line, widening
     * the scan to the helicopter's footprint.
     */
    private static final double TERRAIN_LATERAL_OFFSET = 2.5;
    /**
     * Upward shift of the bounding box used by overheadClear, also reused as the margin below the
     * build limit.
     */
    private static final double CEILING_PROBE_HEIGHT = 2.5;
    /**
     * Speeds and distances at or below this are treated as zero, which keeps the normalisations
     * and projections from dividing by zero.
     */
    private static final double DIRECTION_EPSILON = 1.0E-6;

    private SuperbHelicopterNavigator() {
    }

    /**
     * Null-safe; true only for an engine that is a Helicopter but not an Aircraft. steer relies on
     * this check before casting the engine info.
     */
    public static boolean supportsHelicopterMovement(VehicleEntity vehicle) {
        if (vehicle == null) {
            return false;
        }
        EngineInfo engine = vehicle.getEngineInfo();
        return engine instanceof EngineInfo.Helicopter && !(engine instanceof EngineInfo.Aircraft);
    }

    /**
     * Builds the client input frame for one tick. The destination is an aerial point above the
     * horizontal goal, at the altitude chosen from the scanned terrain.
     */
    public static ControlFrame steer(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            Vec3 movementDestination,
            Entity target,
            long gameTick
    ) {
        // Any unusable vehicle gets a zero-input stopped frame; a reason is recorded only when a
        // state exists to hold it.
        if (vehicle == null || state == null || !(vehicle.level() instanceof ServerLevel level) || vehicle.isWreck()
                || !supportsHelicopterMovement(vehicle)) {
            if (state != null) {
                state.setNavigationFailureReason("HELICOPTER_MOVEMENT_UNAVAILABLE");
            }
            return ControlFrame.stopped(movementDestination);
        }
        // The energy check applies only to vehicles that have energy storage.
        if (vehicle.hasEnergyStorage() && vehicle.getEnergy() <= 0) {
            state.setNavigationFailureReason("NO_ENGINE_ENERGY");
            return ControlFrame.stopped(movementDestination);
        }

        Vec3 position = vehicle.position();
        Vec3 velocity = vehicle.getDeltaMovement();
        double velocityX = SuperbVehicleRuntimeAccess.x(velocity);
        double velocityZ = SuperbVehicleRuntimeAccess.z(velocity);
        double horizontalSpeed = Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);
        double verticalSpeed = SuperbVehicleRuntimeAccess.y(velocity);
        // The cast holds because supportsHelicopterMovement has already passed above.
        EngineInfo.Helicopter helicopterEngine = (EngineInfo.Helicopter) vehicle.getEngineInfo();
        Vec3 targetPoint = target == null ? null : SuperbVehicleTargeting.aimPoint(target);
        Vec3 destination = horizontalAnchor(position, state, movementDestination);
        // Only AREA_PATROL and WANDER with a known home are leashed; their destination is pulled
        // inside the safe patrol radius around home.
        boolean leashed = areaPatrolLeashEnabled(state.mode) && state.homePosition != null;
        if (leashed) {
            destination = SuperbVehicleAutonomy.clampToHorizontalRadius(
                    destination,
                    state.homePosition,
                    SuperbHelicopterFlightPolicy.safePatrolRadius(state.guardRadius)
            );
        }

        // outwardSpeed is positive while the vehicle moves away from home, which lets the policy
        // tell a drifting vehicle from one already heading back.
        HomeMetrics home = homeMetrics(position, velocityX, velocityZ, state.homePosition);
        if (!leashed) {
            state.helicopterGeofenceReturnActive = false;
        } else {
            // Release is tested before entry, using separate policy checks, which forms a latch;
            // outside leash mode the latch is always cleared.
            if (state.helicopterGeofenceReturnActive && SuperbHelicopterFlightPolicy.shouldReleaseGeofenceReturn(
                    home.distance(),
                    home.outwardSpeed(),
                    state.guardRadius
            )) {
                state.helicopterGeofenceReturnActive = false;
            }
            if (!state.helicopterGeofenceReturnActive && SuperbHelicopterFlightPolicy.shouldEnterGeofenceReturn(
                    home.distance(),
                    home.outwardSpeed(),
                    state.guardRadius
            )) {
                state.helicopterGeofenceReturnActive = true;
            }
        }

        boolean returningHome = state.helicopterGeofenceReturnActive;
        // During a geofence return the clamped destination is ignored and home's XZ becomes the
        // goal.
        Vec3 horizontalGoal = returningHome ? state.homePosition : destination;
        double goalDeltaX = SuperbVehicleRuntimeAccess.x(horizontalGoal) - SuperbVehicleRuntimeAccess.x(position);
        double goalDeltaZ = SuperbVehicleRuntimeAccess.z(horizontalGoal) - SuperbVehicleRuntimeAccess.z(position);
        double horizontalDistance = Math.sqrt(goalDeltaX * goalDeltaX + goalDeltaZ * goalDeltaZ);
        double lookahead = SuperbHelicopterFlightPolicy.terrainLookaheadDistance(horizontalSpeed);
        // The surface directly below the vehicle is read without a load check, unlike the scanned
        // and goal samples.
        int currentSurface = surfaceY(level, position);
        TerrainScan terrain = scanTerrain(
                level,
                position,
                velocityX,
                velocityZ,
                horizontalGoal,
                horizontalSpeed,
                horizontalDistance,
                lookahead,
                currentSurface
        );
        // Null when the goal column is unloaded; the vehicle's own Y serves only as the height for
        // the load check.
        Integer goalSurface = loadedSurfaceY(level, horizontalGoal, SuperbVehicleRuntimeAccess.y(position));
        // Terrain counts as known only if every scan sample and the goal column were loaded.
        boolean terrainLoaded = terrain.complete() && goalSurface != null;
        // Flies over the highest known surface; for example, current 64, highest scanned 70 and
        // goal 66 give a reference of 70.
        int referenceSurface = Math.max(terrain.maximumSurfaceY(), goalSurface == null ? currentSurface : goalSurface);
        double homeY = state.homePosition == null ? currentSurface : SuperbVehicleRuntimeAccess.y(state.homePosition);
        // NaN when there is no target; the separate targetPoint != null flag tells the policy
        // whether targetY is meaningful.
        double targetY = targetPoint == null ? Double.NaN : SuperbVehicleRuntimeAccess.y(targetPoint);
        double ceiling = SuperbVehicleRuntimeAccess.maxBuildHeight(level) - 6.0;
        double desiredY = SuperbHelicopterFlightPolicy.cruiseAltitude(
                currentSurface,
                referenceSurface,
                homeY,
                targetY,
                targetPoint != null,
                ceiling
        );
        // The goal's own Y is discarded; only its XZ survives, with the computed cruise altitude.
        Vec3 flightDestination = new Vec3(
                SuperbVehicleRuntimeAccess.x(horizontalGoal),
                desiredY,
                SuperbVehicleRuntimeAccess.z(horizontalGoal)
        );
        double dx = SuperbVehicleRuntimeAccess.x(flightDestination) - SuperbVehicleRuntimeAccess.x(position);
        double dz = SuperbVehicleRuntimeAccess.z(flightDestination) - SuperbVehicleRuntimeAccess.z(position);
        double distanceSq = dx * dx + dz * dz;
        double distance = Math.sqrt(distanceSq);
        // Positive means the vehicle must climb to reach the cruise altitude.
        double altitudeError = desiredY - SuperbVehicleRuntimeAccess.y(position);
        // Horizontal velocity projected onto the goal direction; velocity (0.3, 0) with dx=3, dz=4
        // (distance 5) gives 0.3*3/5 = 0.18 blocks per tick toward the goal.
        double closingSpeed = distance <= DIRECTION_EPSILON
                ? 0.0
                : (velocityX * dx + velocityZ * dz) / distance;

        // && binds tighter than ||, so the 4-block threshold applies only to the STATIONARY case;
        // a return or explicit destination always needs the goal.
        boolean goalRequired = returningHome || movementDestination != null
                || state.mode == SuperbVehicleAiMode.STATIONARY && distance > 4.0;
        boolean overheadClear = overheadClear(level, vehicle);
        // Both clearances are measured from the bottom of the bounding box; box minY 70, surface
        // below 64 and route surface 68 give 6 and 2.
        double clearance = SuperbVehicleRuntimeAccess.minY(vehicle.getBoundingBox()) - currentSurface;
        double routeClearance = SuperbVehicleRuntimeAccess.minY(vehicle.getBoundingBox()) - referenceSurface;
        // The takeoff latch is updated from clearance every tick; an emergency climb can only
        // start once takeoff has ended.
        state.helicopterTakeoffActive = SuperbHelicopterFlightPolicy.updateTakeoffState(
                clearance,
                state.helicopterTakeoffActive
        );
        boolean takeoff = state.helicopterTakeoffActive;
        boolean emergencyClimb = !takeoff && SuperbHelicopterFlightPolicy.needsEmergencyClimb(clearance, routeClearance);

        double currentYaw = vehicle.getYRot();
        double directYaw = currentYaw;
        Double requestedYaw = null;
        // Within 4 blocks the yaw stays at the current heading, so no turn is requested near the
        // goal; requestedYaw stays null there and is read only under the same condition.
        if (goalRequired && distance > 4.0) {
            // Minecraft's reversed yaw convention produces world XZ directly from -sin/cos.
            directYaw = Math.toDegrees(Math.atan2(-dx, dz));
            requestedYaw = directYaw;
        }

        // Unloaded terrain blocks travel unless the vehicle is taking off.
        boolean blocked = !takeoff && !terrainLoaded;
        String blockedReason = blocked ? "HELICOPTER_TERRAIN_UNLOADED" : "";
        double goalYaw = directYaw;
        if (goalRequired && distance > 4.0 && !takeoff && terrainLoaded) {
            // With lookahead 20, a goal 8 blocks away is probed 8 blocks out and one 30 blocks
            // away only 20.
            double sampledDistance = Math.min(lookahead, Math.max(MIN_CORRIDOR_DISTANCE, distance));
            Double clearYaw = selectClearYaw(level, vehicle, directYaw, altitudeError, sampledDistance);
            // With every corridor blocked, the vehicle climbs at least 6 blocks if the space above
            // is free, and otherwise holds altitude by zeroing the error.
            if (clearYaw == null) {
                goalYaw = directYaw;
                blocked = true;
                blockedReason = overheadClear ? "HELICOPTER_OBSTACLE_CLIMB" : "HELICOPTER_OBSTACLE_ENCLOSED";
                altitudeError = overheadClear ? Math.max(altitudeError, 6.0) : 0.0;
            } else {
                goalYaw = clearYaw;
                // The bypass reason is set only when the chosen corridor differs from the direct
                // heading by more than one degree.
                if (Math.abs(SuperbHelicopterFlightPolicy.wrapDegrees(goalYaw - requestedYaw)) > 1.0) {
                    blockedReason = "HELICOPTER_OBSTACLE_BYPASS";
                }
            }
        } else if (!goalRequired && targetPoint != null) {
            double targetDx = SuperbVehicleRuntimeAccess.x(targetPoint) - SuperbVehicleRuntimeAccess.x(position);
            double targetDz = SuperbVehicleRuntimeAccess.z(targetPoint) - SuperbVehicleRuntimeAccess.z(position);
            if (targetDx * targetDx + targetDz * targetDz > DIRECTION_EPSILON) {
                goalYaw = Math.toDegrees(Math.atan2(-targetDx, targetDz));
            }
        }

        double yawError = SuperbHelicopterFlightPolicy.wrapDegrees(goalYaw - currentYaw);
        // The turning latch is kept only while there is a goal beyond 4 blocks; otherwise it is
        // cleared.
        if (goalRequired && distance > 4.0) {
            state.helicopterTurningActive = SuperbHelicopterFlightPolicy.shouldAlignBeforeTravel(
                    yawError,
                    horizontalSpeed,
                    state.helicopterTurningActive
            );
        } else {
            state.helicopterTurningActive = false;
        }
        boolean turning = state.helicopterTurningActive;
        boolean movementPatrol = state.mode == SuperbVehicleAiMode.AREA_PATROL
                || state.mode == SuperbVehicleAiMode.WANDER
                || state.mode == SuperbVehicleAiMode.ROUTE_PATROL
                || state.mode == SuperbVehicleAiMode.PATROL;
        // Route and patrol modes flow continuously only once their wait ticks have run out; a
        // continuous patrol does not pass stopAtGoal to the speed planner.
        boolean continuousPatrol = !returningHome && movementDestination != null && (
                state.mode == SuperbVehicleAiMode.AREA_PATROL
                        || state.mode == SuperbVehicleAiMode.WANDER
                        || (state.mode == SuperbVehicleAiMode.ROUTE_PATROL
                        || state.mode == SuperbVehicleAiMode.PATROL) && state.patrolWaitTicks <= 0
        );
        boolean stopAtGoal = !continuousPatrol;
        double maxHorizontalSpeed = SuperbHelicopterFlightPolicy.horizontalSpeedLimit(
                state.movementSpeedPolicy,
                helicopterEngine.getSpeed()
        );
        double cruiseHorizontalSpeed = SuperbHelicopterFlightPolicy.navigationCruiseSpeed(
                maxHorizontalSpeed,
                targetPoint != null,
                movementPatrol,
                returningHome
        );
        // The last argument is true when there is no goal or the vehicle is taking off, climbing
        // urgently, blocked or turning.
        double desiredHorizontalSpeed = SuperbHelicopterFlightPolicy.plannedHorizontalSpeed(
                cruiseHorizontalSpeed,
                distance,
                yawError,
                stopAtGoal,
                !goalRequired || takeoff || emergencyClimb || blocked || turning
        );
        // The commanded speed is ramped from last tick's stored value toward the planned speed,
        // not set directly.
        state.helicopterCommandedSpeed = SuperbHelicopterFlightPolicy.rampCommandedSpeed(
                state.helicopterCommandedSpeed,
                desiredHorizontalSpeed
        );
        // A final approach means stopping at the goal with the plan below 75% of cruise; with
        // cruise 0.8 the threshold is 0.6.
        boolean final3DApproach = stopAtGoal
                && desiredHorizontalSpeed < cruiseHorizontalSpeed * 0.75;
        // This preliminary pitch uses ground speed and serves only to decide braking; it is
        // replaced by the ramped pitch further down.
        double desiredPitch = SuperbHelicopterFlightPolicy.speedControlPitch(
                state.helicopterCommandedSpeed,
                horizontalSpeed,
                altitudeError
        );
        boolean braking = !takeoff && !emergencyClimb && !blocked && final3DApproach && desiredPitch < -0.5;
        state.helicopterBrakingActive = braking;
        // While braking above 0.18 blocks per tick, the goal yaw becomes the heading of the
        // current velocity instead of the goal heading.
        if (braking && final3DApproach && horizontalSpeed > 0.18) {
            goalYaw = Math.toDegrees(Math.atan2(-velocityX, velocityZ));
            yawError = SuperbHelicopterFlightPolicy.wrapDegrees(goalYaw - currentYaw);
        }

        SuperbHelicopterFlightPolicy.FlightState flightState;
        double rawDesiredPitch;
        // States are checked in priority order: takeoff, emergency climb, blocked and turn hold a
        // level pitch before travel, return, target hover and plain hover.
        if (takeoff) {
            flightState = SuperbHelicopterFlightPolicy.FlightState.TAKEOFF;
            rawDesiredPitch = 0.0;
        } else if (emergencyClimb) {
            flightState = SuperbHelicopterFlightPolicy.FlightState.EMERGENCY_CLIMB;
            rawDesiredPitch = 0.0;
        } else if (blocked) {
            flightState = SuperbHelicopterFlightPolicy.FlightState.BLOCKED;
            rawDesiredPitch = 0.0;
        } else if (turning) {
            flightState = SuperbHelicopterFlightPolicy.FlightState.TURN;
            rawDesiredPitch = 0.0;
        } else if (goalRequired && distance > 4.0) {
            // Braking controls total ground speed; otherwise closing speed is clamped at zero, so
            // moving away never counts as negative speed.
            double controlledSpeed = braking && final3DApproach
                    ? horizontalSpeed
                    : Math.max(0.0, closingSpeed);
            rawDesiredPitch = SuperbHelicopterFlightPolicy.speedControlPitch(
                    state.helicopterCommandedSpeed,
                    controlledSpeed,
                    altitudeError
            );
            if (braking) {
                flightState = SuperbHelicopterFlightPolicy.FlightState.BRAKE;
            } else if (returningHome) {
                flightState = SuperbHelicopterFlightPolicy.FlightState.GEOFENCE_RETURN;
            } else if (horizontalSpeed + 0.03 < state.helicopterCommandedSpeed) {
                flightState = SuperbHelicopterFlightPolicy.FlightState.ACCELERATE;
            } else {
                flightState = SuperbHelicopterFlightPolicy.FlightState.CRUISE;
            }
        } else if (returningHome) {
            flightState = SuperbHelicopterFlightPolicy.FlightState.GEOFENCE_RETURN;
            rawDesiredPitch = 0.0;
        } else if (targetPoint != null) {
            flightState = SuperbHelicopterFlightPolicy.FlightState.HOVER;
            double targetDx = SuperbVehicleRuntimeAccess.x(targetPoint) - SuperbVehicleRuntimeAccess.x(position);
            double targetDz = SuperbVehicleRuntimeAccess.z(targetPoint) - SuperbVehicleRuntimeAccess.z(position);
            double targetHorizontal = Math.sqrt(targetDx * targetDx + targetDz * targetDz);
            // Hovering with a target pitches the nose from the target's height difference over its
            // horizontal distance.
            rawDesiredPitch = SuperbHelicopterFlightPolicy.targetAimPitch(
                    SuperbVehicleRuntimeAccess.y(targetPoint) - SuperbVehicleRuntimeAccess.y(position),
                    targetHorizontal
            );
        } else {
            flightState = SuperbHelicopterFlightPolicy.FlightState.HOVER;
            rawDesiredPitch = 0.0;
        }

        // Recomputed from the final goal yaw, so the braking override is reflected in the stored
        // error and mouse input.
        yawError = SuperbHelicopterFlightPolicy.wrapDegrees(goalYaw - currentYaw);
        // The pitch target is ramped from last tick's value, so state changes do not jump the
        // nose.
        state.helicopterDesiredPitch = SuperbHelicopterFlightPolicy.rampPitchTarget(
                state.helicopterDesiredPitch,
                rawDesiredPitch
        );
        desiredPitch = state.helicopterDesiredPitch;
        // The error is taken against the vehicle's actual pitch, not the ramped target from the
        // previous tick.
        double pitchError = desiredPitch - vehicle.getXRot();
        state.lastNavigationYawError = (float) yawError;
        // Yaw and pitch errors map to mouse axes with different policy parameters (1.0 and 18.0
        // for yaw, 0.75 and 8.0 for pitch).
        double mouseX = SuperbHelicopterFlightPolicy.mouseAxis(yawError, 1.0, 18.0);
        double mouseY = SuperbHelicopterFlightPolicy.mouseAxis(pitchError, 0.75, 8.0);
        short mask = SuperbHelicopterFlightPolicy.collectiveInput(
                vehicle.getEngineStartOver(),
                altitudeError,
                verticalSpeed,
                overheadClear,
                takeoff,
                emergencyClimb,
                gameTick
        );
        boolean desiredHoverMode = SuperbHelicopterFlightPolicy.shouldUseHover(
                distance,
                horizontalSpeed,
                goalRequired,
                takeoff,
                emergencyClimb,
                blocked
        );
        // The bit is sent only on a mismatch, so hover mode flips once to the desired value
        // instead of flipping every tick.
        if (vehicle.getHoverMode() != desiredHoverMode) {
            // Input bit that toggles the hover mode.
            mask |= 0x10;
        }
        boolean arrived = SuperbHelicopterFlightPolicy.arrived(
                distanceSq,
                altitudeError,
                horizontalSpeed,
                verticalSpeed
        );
        // Reasons are chosen by priority; takeoff masks unloaded terrain, and an empty string
        // clears any earlier reason.
        if (takeoff) {
            state.setNavigationFailureReason("HELICOPTER_TAKEOFF");
        } else if (!terrainLoaded) {
            state.setNavigationFailureReason("HELICOPTER_TERRAIN_UNLOADED");
        } else if (emergencyClimb) {
            state.setNavigationFailureReason("HELICOPTER_TERRAIN_CLIMB");
        } else if (!blockedReason.isEmpty()) {
            state.setNavigationFailureReason(blockedReason);
        } else if (returningHome) {
            state.setNavigationFailureReason("HELICOPTER_GEOFENCE_RETURN");
        } else {
            state.setNavigationFailureReason("");
        }
        // Arrival is not eligible during a geofence return; the reference surface and route
        // clearance fill the lookahead fields.
        return new ControlFrame(
                mask,
                mouseX,
                mouseY,
                flightDestination,
                arrived,
                !returningHome,
                flightState,
                desiredHoverMode,
                horizontalSpeed,
                desiredHorizontalSpeed,
                state.helicopterCommandedSpeed,
                verticalSpeed,
                closingSpeed,
                home.distance(),
                clearance,
                routeClearance,
                referenceSurface,
                currentYaw,
                goalYaw,
                yawError,
                desiredPitch,
                altitudeError,
                terrainLoaded,
                blocked
        );
    }

    /**
     * Resets the helicopter's mouse input to zero.
     */
    public static void clearMouseInput(VehicleEntity vehicle) {
        // Only helicopter-type vehicles are touched; a null vehicle fails the support check and is
        // ignored.
        if (supportsHelicopterMovement(vehicle)) {
            vehicle.mouseInput(0.0D, 0.0D);
        }
    }

    /**
     * These two modes are the only ones clamped to the patrol radius and subject to the geofence
     * return.
     */
    private static boolean areaPatrolLeashEnabled(SuperbVehicleAiMode mode) {
        return mode == SuperbVehicleAiMode.AREA_PATROL || mode == SuperbVehicleAiMode.WANDER;
    }

    /**
     * Priority is the explicit destination, then home for a stationary vehicle, then the current
     * position, which yields zero distance and so a hover in place.
     */
    private static Vec3 horizontalAnchor(Vec3 position, SuperbVehicleAiState state, Vec3 movementDestination) {
        if (movementDestination != null) {
            return movementDestination;
        }
        if (state.mode == SuperbVehicleAiMode.STATIONARY && state.homePosition != null) {
            return state.homePosition;
        }
        return position;
    }

    /**
     * Without a home both metrics are zero; distance is horizontal only, and outward speed is
     * velocity projected onto the home-to-vehicle direction.
     */
    private static HomeMetrics homeMetrics(Vec3 position, double velocityX, double velocityZ, Vec3 home) {
        if (home == null) {
            return new HomeMetrics(0.0, 0.0);
        }
        double deltaX = SuperbVehicleRuntimeAccess.x(position) - SuperbVehicleRuntimeAccess.x(home);
        double deltaZ = SuperbVehicleRuntimeAccess.z(position) - SuperbVehicleRuntimeAccess.z(home);
        double distance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        double outwardSpeed = distance <= DIRECTION_EPSILON
                ? 0.0
                : (velocityX * deltaX + velocityZ * deltaZ) / distance;
        return new HomeMetrics(distance, outwardSpeed);
    }

    /**
     * Returns the Y just above the highest motion-blocking, non-leaf block in the vehicle's
     * column.
     */
    private static int surfaceY(ServerLevel level, Vec3 position) {
        return level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(SuperbVehicleRuntimeAccess.x(position)),
                (int) Math.floor(SuperbVehicleRuntimeAccess.z(position))
        );
    }

    private static Integer loadedSurfaceY(ServerLevel level, Vec3 position, double fallbackY) {
        return loadedSurfaceY(
                level,
                SuperbVehicleRuntimeAccess.x(position),
                fallbackY,
                SuperbVehicleRuntimeAccess.z(position)
        );
    }

    /**
     * Null when the block at the fallback height is not loaded, so callers can tell unknown
     * terrain from low terrain.
     */
    private static Integer loadedSurfaceY(ServerLevel level, double x, double fallbackY, double z) {
        int blockX = (int) Math.floor(x);
        int blockY = (int) Math.floor(fallbackY);
        int blockZ = (int) Math.floor(z);
        if (!level.isLoaded(new BlockPos(blockX, blockY, blockZ))) {
            return null;
        }
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockX, blockZ);
    }

    /**
     * Seeded with the current surface and marked complete, this scans along the velocity heading
     * for the full lookahead, then toward the goal for min(lookahead, goal distance). The result
     * carries the higher surface of both scans, and any unloaded sample clears complete. Either
     * scan is skipped when its speed or distance is near zero.
     */
    private static TerrainScan scanTerrain(
            ServerLevel level,
            Vec3 position,
            double velocityX,
            double velocityZ,
            Vec3 goal,
            double horizontalSpeed,
            double goalDistance,
            double lookahead,
            int currentSurface
    ) {
        TerrainScan result = new TerrainScan(currentSurface, true);
        if (horizontalSpeed > DIRECTION_EPSILON) {
            result = scanDirection(
                    level,
                    position,
                    velocityX / horizontalSpeed,
                    velocityZ / horizontalSpeed,
                    lookahead,
                    result
            );
        }
        if (goalDistance > DIRECTION_EPSILON) {
            double goalX = SuperbVehicleRuntimeAccess.x(goal) - SuperbVehicleRuntimeAccess.x(position);
            double goalZ = SuperbVehicleRuntimeAccess.z(goal) - SuperbVehicleRuntimeAccess.z(position);
            double sampledDistance = Math.min(lookahead, goalDistance);
            result = scanDirection(
                    level,
                    position,
                    goalX / goalDistance,
                    goalZ / goalDistance,
                    sampledDistance,
                    result
            );
        }
        return result;
    }

    /**
     * Segments start at 1, so the last one lands at the full distance; a 20-block scan gives
     * ceil(20/4)=5 segments times 3 lateral samples, while 6 blocks still gives the minimum of 3
     * segments. The right vector is the forward direction rotated 90 degrees and scaled to the
     * lateral offset.
     */
    private static TerrainScan scanDirection(
            ServerLevel level,
            Vec3 position,
            double forwardX,
            double forwardZ,
            double distance,
            TerrainScan seed
    ) {
        int maximum = seed.maximumSurfaceY();
        boolean complete = seed.complete();
        double rightX = -forwardZ * TERRAIN_LATERAL_OFFSET;
        double rightZ = forwardX * TERRAIN_LATERAL_OFFSET;
        int segments = Math.max(3, Math.min(MAX_TERRAIN_SAMPLES,
                (int) Math.ceil(distance / 4.0)));
        for (int segment = 1; segment <= segments; segment++) {
            double progress = segment / (double) segments;
            double centerX = SuperbVehicleRuntimeAccess.x(position) + forwardX * distance * progress;
            double centerZ = SuperbVehicleRuntimeAccess.z(position) + forwardZ * distance * progress;
            for (int lateral = -1; lateral <= 1; lateral++) {
                Integer sampledSurface = loadedSurfaceY(
                        level,
                        centerX + rightX * lateral,
                        SuperbVehicleRuntimeAccess.y(position),
                        centerZ + rightZ * lateral
                );
                if (sampledSurface == null) {
                    complete = false;
                } else {
                    maximum = Math.max(maximum, sampledSurface);
                }
            }
        }
        return new TerrainScan(maximum, complete);
    }

    /**
     * Returns the first clear absolute yaw, which is not wrapped and may fall outside -180 to 180,
     * or null when all five corridors collide.
     */
    private static Double selectClearYaw(
            ServerLevel level,
            VehicleEntity vehicle,
            double directYaw,
            double altitudeError,
            double lookahead
    ) {
        for (double offset : CORRIDOR_YAW_OFFSETS) {
            double candidate = directYaw + offset;
            if (corridorClear(level, vehicle, candidate, altitudeError, lookahead)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Sweeps the bounding box forward along the yaw while raising it toward allowedClimb, clamped
     * to 0..6; lookahead 12 with altitudeError 10 probes at 3, 6, 9 and 12 blocks with climbs of
     * 1.5, 3, 4.5 and 6. A negative altitude error never lowers the probes.
     */
    private static boolean corridorClear(
            ServerLevel level,
            VehicleEntity vehicle,
            double yawDegrees,
            double altitudeError,
            double lookahead
    ) {
        double yaw = Math.toRadians(yawDegrees);
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double allowedClimb = Math.max(0.0, Math.min(6.0, altitudeError));
        AABB body = vehicle.getBoundingBox();
        int samples = Math.max(3, Math.min(MAX_CORRIDOR_SAMPLES,
                (int) Math.ceil(lookahead / 3.0)));
        for (int sample = 1; sample <= samples; sample++) {
            double progress = sample / (double) samples;
            AABB probe = SuperbVehicleRuntimeAccess.move(
                    body,
                    forwardX * lookahead * progress,
                    allowedClimb * progress,
                    forwardZ * lookahead * progress
            );
            if (!SuperbVehicleRuntimeAccess.noCollision(level, vehicle, probe)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports false within 4.5 blocks of the build limit even when no blocks are overhead, and
     * otherwise tests the box shifted 2.5 blocks up.
     */
    private static boolean overheadClear(ServerLevel level, VehicleEntity vehicle) {
        if (vehicle.getY() + CEILING_PROBE_HEIGHT >= SuperbVehicleRuntimeAccess.maxBuildHeight(level) - 2.0) {
            return false;
        }
        return SuperbVehicleRuntimeAccess.noCollision(
                level,
                vehicle,
                SuperbVehicleRuntimeAccess.move(vehicle.getBoundingBox(), 0.0, CEILING_PROBE_HEIGHT, 0.0)
        );
    }

    /**
     * Horizontal distance from home and the velocity component pointing away from it.
     */
    private record HomeMetrics(double distance, double outwardSpeed) {
    }

    /**
     * Highest surface Y seen so far and whether every sample was loaded.
     */
    private record TerrainScan(int maximumSurfaceY, boolean complete) {
    }

    /**
     * Carries the input to apply (mask and mouse axes) plus diagnostic values from the same tick's
     * computation.
     */
    public record ControlFrame(
            short inputMask,
            double mouseX,
            double mouseY,
            Vec3 flightDestination,
            boolean arrived,
            boolean arrivalEligible,
            SuperbHelicopterFlightPolicy.FlightState flightState,
            boolean hoverRequested,
            double horizontalSpeed,
            double targetHorizontalSpeed,
            double commandedHorizontalSpeed,
            double verticalSpeed,
            double closingSpeed,
            double homeDistance,
            double currentClearance,
            double predictedClearance,
            int lookaheadSurfaceY,
            double currentYaw,
            double desiredYaw,
            double yawError,
            double desiredPitch,
            double altitudeError,
            boolean terrainKnown,
            boolean blocked
    ) {
        /**
         * A zero-input frame reporting BLOCKED with hover requested; the destination passes
         * through unchanged and may be null.
         */
        static ControlFrame stopped(Vec3 destination) {
            return new ControlFrame(
                    (short) 0,
                    0.0,
                    0.0,
                    destination,
                    false,
                    false,
                    SuperbHelicopterFlightPolicy.FlightState.BLOCKED,
                    true,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    0,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    false,
                    true
            );
        }
    }
}
