/*
 * Steers a ground, tracked or ship vehicle toward a destination by turning each tick's situation
 * into a short input mask. In that mask the low two bits carry the steering turn, bit 4 selects
 * forward and bit 8 selects reverse. steer and steerEmergencyRetreat both run through
 * steerInternal, which handles water escape first, then plans a coarse grid path with a bounded A*
 * search, picks a look-ahead waypoint and asks SuperbVehicleDrivePolicy for throttle. Stuck
 * detection and reverse or forward-turn recovery are layered on top of that. All memory between
 * ticks lives in the caller's SuperbVehicleAiState, and path searches are rationed per level per
 * tick through one shared budget object.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated, and every
 * per-vehicle value is passed in or written back through SuperbVehicleAiState.
 */
public final class SuperbVehicleNavigator {
    /**
     * Squared horizontal radius for skipping a waypoint: 0.81 means the vehicle counts as on a
     * waypoint within 0.9 blocks of it.
     */
    private static final double WAYPOINT_REACHED_SQUARED = 0.81D;
    private static final int GRID_STEP = 1;
    /**
     * Upper bound on nodes polled from the open queue in one search; together with
     * MAX_SEARCH_NANOS (8,000,000 ns, i.e. 8 ms) it bounds the cost of a single plan call.
     */
    private static final int MAX_SEARCH_NODES = 256;
    /**
     * At most two path searches may claim the shared budget per level per game tick; further
     * vehicles are deferred by claimPathPlan.
     */
    private static final int MAX_PATH_PLANS_PER_LEVEL_TICK = 2;
    private static final long MAX_SEARCH_NANOS = 8_000_000L;
    /**
     * Sentinel returned by the surface scans when no height fits; callers compare against it
     * before using the value as a y coordinate.
     */
    private static final int NO_SURFACE = Integer.MIN_VALUE;
    /**
     * 16.0 squared means the destination counts as reached within 4 horizontal blocks, well beyond
     * the 0.9-block waypoint radius.
     */
    private static final double DESTINATION_REACHED_SQUARED = 16.0D;
    /**
     * The search goal is pulled back to at most 36 horizontal blocks from the start, so a far
     * destination is approached through a series of partial plans.
     */
    private static final double MAX_PLANNING_DISTANCE = 36.0D;
    /**
     * Extra half-width added around the body envelope in every collision box, so clearance checks
     * keep a small gap to walls.
     */
    private static final double FOOTPRINT_MARGIN = 0.08D;
    private static final double SWEEP_SAMPLE_DISTANCE = 0.5D;
    private static final long PATH_REPLAN_INTERVAL_TICKS = 100L;
    /**
     * Recovery arcs are probed in 5 steps of 0.36 blocks, reaching 1.8 blocks from the current
     * position.
     */
    private static final int RECOVERY_PROBE_STEPS = 5;
    private static final double RECOVERY_PROBE_STEP_DISTANCE = 0.36D;
    /**
     * Each body collision that a manoeuvre removes adds 100 to its clearance score, so any
     * reduction outranks the at most 5 safe steps a probe can count.
     */
    private static final int COLLISION_REDUCTION_CLEARANCE_BONUS = 100;
    /**
     * Water escape probes run further than recovery probes: 12 steps of 0.36 blocks reach 4.32
     * blocks.
     */
    private static final int WATER_ESCAPE_PROBE_STEPS = 12;
    /**
     * Static and shared by every vehicle on the server; claimPathPlan is the only caller that
     * draws from it.
     */
    private static final VehiclePathPlanningBudget PATH_PLANNING_BUDGET =
            new VehiclePathPlanningBudget();

    private SuperbVehicleNavigator() {
    }

    public static boolean supportsTrackedMovement(VehicleEntity vehicle) {
        return vehicle != null && vehicle.getEngineInfo() instanceof EngineInfo.Track;
    }

    public static boolean supportsWaterMovement(VehicleEntity vehicle) {
        return vehicle != null && vehicle.getEngineInfo() instanceof EngineInfo.Ship;
    }

    /**
     * Wheel, track and ship engines all count as ground-capable here, while a wheelchair engine is
     * always excluded even if it matched another type.
     */
    public static boolean supportsGroundMovement(VehicleEntity vehicle) {
        return vehicle != null
                && !(vehicle.getEngineInfo() instanceof EngineInfo.WheelChair)
                && (vehicle.getEngineInfo() instanceof EngineInfo.Wheel
                || vehicle.getEngineInfo() instanceof EngineInfo.Track
                || vehicle.getEngineInfo() instanceof EngineInfo.Ship);
    }

    /**
     * Normal steering: passing a null threat means only the progressing-path rule can accept a new
     * plan, since acceptsEmergencyRetreatPath refuses a null threat.
     */
    public static short steer(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            Vec3 destination,
            long gameTime) {
        return steerInternal(vehicle, state, destination, null, gameTime);
    }

    /**
     * Same pipeline as steer, but a planned path that fails the normal rule may still be accepted
     * when its endpoint moves the vehicle away from threatPosition.
     */
    public static short steerEmergencyRetreat(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            Vec3 destination,
            Vec3 threatPosition,
            long gameTime) {
        return steerInternal(vehicle, state, destination, threatPosition, gameTime);
    }

    /**
     * Asks the drive policy for a command with zero yaw error, full terrain factor and zero
     * remaining distance, so the vehicle is brought to a halt while it fires; the command's fields
     * are also written into state by driveCommand.
     */
    public static short stopForWeaponFire(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            long gameTime) {
        if (vehicle != null && state != null && !vehicle.isWreck()) {
            return driveCommand(
                    vehicle, state, VehicleTraversalProfile.from(vehicle),
                    0.0F, 1.0D, 0.0D, gameTime).inputMask();
        }
        return 0;
    }

    /**
     * Per-tick core of navigation, returning the input mask and recording a failure reason string
     * in state for each way it gives up. Order matters: water escape overrides everything, arrival
     * is checked before any replanning, a running reverse recovery overrides waypoint steering,
     * and the post-recovery brake window holds the vehicle still. Stuck handling first tries one
     * replan and only escalates on the next stuck sample. The final drive command is checked
     * against a forward probe and arc clearance before it is returned.
     */
    private static short steerInternal(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            Vec3 destination,
            Vec3 emergencyThreat,
            long gameTime) {
        // Any missing precondition stops the vehicle with input 0; state is dereferenced without a
        // check, so callers must pass a non-null state.
        if (!(vehicle.m_9236_() instanceof ServerLevel level)
                || destination == null
                || vehicle.isWreck()
                || !supportsGroundMovement(vehicle)) {
            state.setNavigationFailureReason("GROUND_MOVEMENT_UNAVAILABLE");
            return 0;
        }
        // A vehicle that stores energy but has none left cannot drive, so no path is planned for
        // it.
        if (vehicle.hasEnergyStorage() && vehicle.getEnergy() <= 0) {
            state.setNavigationFailureReason("NO_ENGINE_ENERGY");
            return 0;
        }
        Vec3 position = vehicle.m_20182_();
        VehicleTraversalProfile traversalProfile = VehicleTraversalProfile.from(vehicle);
        // Water escape runs before the arrival and path logic because it clears the path itself
        // and replaces the steering input while active.
        WaterEscapeDecision escape = tryWaterEscape(
                level, vehicle, state, traversalProfile, gameTime);
        if (escape.active()) {
            return escape.input();
        }
        double horizontalDistance = Math.sqrt(
                horizontalDistanceSquared(position, destination));
        // Within 4 blocks the policy decides the final approach; only when it reports ARRIVED is
        // the path dropped and recovery reset, otherwise its mask (for example a braking input) is
        // returned as is.
        if (horizontalDistance * horizontalDistance <= DESTINATION_REACHED_SQUARED) {
            SuperbVehicleDrivePolicy.DriveCommand command = driveCommand(
                    vehicle, state, traversalProfile, 0.0F, 1.0D,
                    horizontalDistance, gameTime);
            if (command.phase() == SuperbVehicleDrivePhase.ARRIVED) {
                state.invalidatePath("DESTINATION_REACHED");
                state.resetDriveRecovery();
                applyDriveCommand(state, command);
            }
            return command.inputMask();
        }
        if (needsReplan(state, destination, gameTime)) {
            // When the budget is spent the vehicle keeps following any path it already has; only
            // with no path at all does it wait with input 0 until the deferred retry tick.
            if (!claimPathPlan(level, state, vehicle.m_19879_(), gameTime)) {
                if (state.coarsePath.isEmpty()) {
                    return 0;
                }
            } else {
                // Search timing, goal flag, node count and detail string are stored for
                // diagnostics whether or not the plan is accepted.
                long searchStarted = System.nanoTime();
                PathPlan plan = plan(level, vehicle, state, destination);
                state.lastPathSearchMicros = elapsedMicros(searchStarted);
                state.lastPathReachedGoal = plan.reachedGoal;
                state.lastPathSearchVisitedNodes = plan.visitedNodes;
                state.lastPathSearchDetail = plan.searchDetail;
                Vec3 endpoint = plan.waypoints.isEmpty()
                        ? null : plan.waypoints.get(plan.waypoints.size() - 1);
                // The policy judges a plan by whether it reached the goal or hit a search limit,
                // its length, and whether its endpoint lies closer to the destination than the
                // vehicle does now; an empty plan passes infinity as the endpoint distance.
                boolean acceptableNormalPath = SuperbVehicleDrivePolicy
                        .acceptsProgressingPath(
                                plan.reachedGoal,
                                plan.searchLimitReached,
                                plan.waypoints.size(),
                                horizontalDistanceSquared(position, destination),
                                endpoint == null ? Double.POSITIVE_INFINITY
                                        : horizontalDistanceSquared(endpoint, destination));
                boolean acceptedPath = acceptableNormalPath
                        || acceptsEmergencyRetreatPath(
                        plan, position, emergencyThreat);
                // A rejected plan bumps the failure streak and pushes the next attempt back by a
                // policy backoff that also takes the vehicle id, so repeated failures are not
                // retried every tick.
                if (!acceptedPath) {
                    state.pathFailureStreak++;
                    state.invalidatePath(plan.searchLimitReached
                            ? "PATH_SEARCH_LIMIT" : "PATH_NOT_FOUND");
                    state.nextPathReplanTick = gameTime
                            + SuperbVehicleDrivePolicy.pathFailureBackoffTicks(
                            state.pathFailureStreak, vehicle.m_19879_());
                    return 0;
                }
                // Accepting a plan clears both failure streaks, restarts at the first waypoint and
                // schedules a routine replan 100 ticks later; a partial plan is marked so callers
                // can tell it did not reach the goal.
                state.pathFailureStreak = 0;
                state.enclosedFailureStreak = 0;
                state.coarsePath = plan.waypoints;
                state.pathWaypointIndex = 0;
                state.plannedDestination = destination;
                state.setNavigationFailureReason(
                        plan.reachedGoal ? "" : "PATH_PARTIAL_PROGRESS");
                state.nextPathReplanTick = gameTime + PATH_REPLAN_INTERVAL_TICKS;
            }
        }
        if (state.coarsePath.isEmpty()) {
            state.resetDriveControl();
            return 0;
        }
        // currentWaypoint may advance pathWaypointIndex past reached or passed waypoints; null
        // means the whole path has been used up.
        Vec3 waypoint = currentWaypoint(position, vehicle, state, traversalProfile);
        if (waypoint == null) {
            state.invalidatePath(
                    SuperbVehicleDrivePolicy.exhaustedPathReason(state.lastPathReachedGoal));
            return 0;
        }
        // Yaw toward the waypoint uses the convention that yaw points along (-sin yaw, cos yaw): a
        // waypoint one block toward +x gives atan2(-1, 0) = -90 degrees.
        float targetYaw = (float) Math.toDegrees(Math.atan2(
                -(SuperbVehicleRuntimeAccess.x(waypoint)
                        - SuperbVehicleRuntimeAccess.x(position)),
                SuperbVehicleRuntimeAccess.z(waypoint)
                        - SuperbVehicleRuntimeAccess.z(position)));
        float yawError = wrapDegrees(targetYaw - vehicle.m_146908_());
        state.lastNavigationYawError = yawError;
        // Progress is sampled every tick it is due, even while a reverse recovery is running, so
        // the sample baseline stays current.
        boolean stuck = sampleNavigationProgress(vehicle, state, gameTime);
        // A started reverse recovery keeps reversing with its stored turn until the policy ends it
        // by time, distance moved or a blocked rear, after which a replan or path resume follows.
        if (state.reverseRecoveryStartPosition != null) {
            double distanceMoved = horizontalDistanceSquared(
                    position, state.reverseRecoveryStartPosition);
            boolean rearBlocked = rearBlocked(
                    level, vehicle, state.reverseRecoveryTurnBit);
            if (SuperbVehicleDrivePolicy.shouldEndReverseRecovery(
                    gameTime,
                    state.reverseRecoveryUntilTick,
                    distanceMoved,
                    rearBlocked)) {
                finishReverseRecovery(
                        vehicle, state, gameTime, "RECOVERY_REPLAN");
                return 0;
            }
            return reverseRecoveryInput(state);
        }
        // Short brake window set after a reverse recovery or an enclosed recovery; the vehicle
        // idles until it expires.
        if (gameTime < state.recoveryBrakeUntilTick) {
            state.setNavigationFailureReason("RECOVERY_BRAKE");
            return 0;
        }
        // The first stuck sample only forces an immediate replan; stuckDetourAttempted stays set
        // until a later sample shows progress, so the next stuck sample escalates to recovery.
        if (stuck && !state.stuckDetourAttempted) {
            state.stuckDetourAttempted = true;
            state.nextPathReplanTick = 0L;
            state.setNavigationFailureReason("NO_PROGRESS_REPLAN");
            return 0;
        }
        // On a repeated stuck sample, reversing is tried first; a wheeled vehicle that cannot
        // reverse tries a forward turn or stops, while other kinds fall through to normal driving.
        if (stuck) {
            if (startReverseRecovery(
                    level, vehicle, state, yawError, gameTime, "NO_PROGRESS")) {
                return reverseRecoveryInput(state);
            }
            if (VehicleTraversalProfile.from(vehicle).kind()
                    == VehicleTraversalProfile.Kind.WHEELED) {
                return startWheeledForwardTurnOrStop(
                        level, vehicle, state, yawError, gameTime);
            }
        }
        // When the policy finds the heading error too large for a wheeled vehicle's turn, a
        // forward arc is tried first, then a reverse, and if both are refused the vehicle either
        // waits out the reverse cooldown or is marked enclosed.
        if (SuperbVehicleDrivePolicy.needsWheeledTurnRecovery(
                yawError, traversalProfile.kind())) {
            short turnRecovery = tryStartWheeledForwardTurn(
                    level, vehicle, state, yawError, gameTime,
                    "FORWARD_TURN_ALIGNMENT");
            if (turnRecovery != 0) {
                return turnRecovery;
            }
            if (startReverseRecovery(
                    level, vehicle, state, yawError, gameTime, "TURN_RADIUS")) {
                return reverseRecoveryInput(state);
            }
            if (waitingForReverseRecoveryCooldown(state, gameTime)) {
                return 0;
            }
            markRecoveryEnclosed(state, gameTime);
            return 0;
        }
        // Remaining distance follows the rest of the path rather than the straight line, so the
        // policy starts braking for the actual route length.
        double remainingDistance = estimatedRemainingDistance(
                position, state, destination);
        // The terrain factor lowers the speed for a large heading error, a height change to the
        // waypoint and the vehicle's current pitch.
        SuperbVehicleDrivePolicy.DriveCommand command = driveCommand(
                vehicle, state, traversalProfile, yawError,
                terrainSpeedFactor(
                        yawError,
                        SuperbVehicleRuntimeAccess.y(waypoint)
                                - SuperbVehicleRuntimeAccess.y(position),
                        vehicle.m_146909_()),
                remainingDistance, gameTime);
        short input = command.inputMask();
        // The forward probe only runs when the command moves forward; reversing or stopped
        // commands treat the ground ahead as clear.
        TraversalProbe probe = SuperbVehicleDrivePolicy.commandedForward(input)
                ? forwardProbe(level, vehicle) : TraversalProbe.CLEAR;
        // The two low bits of the input mask carry the steering turn.
        int requestedTurn = input & 3;
        // For a wheeled vehicle steering forward, the arc it is turning into is scored; other
        // cases score 0 but are then treated as clear because only a requested turn is checked.
        int probedTurnClearance = traversalProfile.kind()
                == VehicleTraversalProfile.Kind.WHEELED
                && SuperbVehicleDrivePolicy.commandedForward(input)
                && requestedTurn != 0
                ? maneuverClearanceScore(level, vehicle, requestedTurn, true) : 0;
        boolean requestedArcClear = requestedTurn == 0 || VehiclePredictiveClearancePolicy
                .acceptsForwardArc(
                        probedTurnClearance,
                        RECOVERY_PROBE_STEPS,
                        COLLISION_REDUCTION_CLEARANCE_BONUS);
        int selectedTurn = requestedTurn;
        boolean selectedArcClear = requestedArcClear;
        // If the requested wheeled arc is not acceptable, the mirror arc is scored and taken when
        // the policy accepts it.
        if (traversalProfile.kind() == VehicleTraversalProfile.Kind.WHEELED
                && SuperbVehicleDrivePolicy.commandedForward(input)
                && requestedTurn != 0
                && !selectedArcClear) {
            int oppositeTurn = SuperbVehicleDrivePolicy.oppositeTurn(requestedTurn);
            int oppositeTurnClearance = maneuverClearanceScore(
                    level, vehicle, oppositeTurn, true);
            if (VehiclePredictiveClearancePolicy.acceptsForwardArc(
                    oppositeTurnClearance,
                    RECOVERY_PROBE_STEPS,
                    COLLISION_REDUCTION_CLEARANCE_BONUS)) {
                selectedTurn = oppositeTurn;
                selectedArcClear = true;
            }
        }
        // Ground ahead is passable but neither forward arc is clear, so the wheeled vehicle stops
        // and records an obstacle instead of turning into one.
        if (probe == TraversalProbe.CLEAR
                && traversalProfile.kind() == VehicleTraversalProfile.Kind.WHEELED
                && SuperbVehicleDrivePolicy.commandedForward(input)
                && !selectedArcClear) {
            state.resetDriveControl();
            state.setNavigationFailureReason("OBSTACLE");
            return 0;
        }
        // Steering is swapped to the opposite clear arc through the policy's forward-turn input
        // instead of returning the original mask.
        if (probe == TraversalProbe.CLEAR && selectedTurn != requestedTurn) {
            state.setNavigationFailureReason("CURVED_FORWARD_CLEARANCE");
            return SuperbVehicleDrivePolicy.wheeledForwardTurnInput(selectedTurn);
        }
        // Blocked ground ahead: a wheeled vehicle with a clear requested arc keeps curving
        // forward; otherwise an immediate replan is forced and reverse recovery is tried when the
        // policy treats this probe result as recoverable.
        if (probe != TraversalProbe.CLEAR) {
            if (traversalProfile.kind() == VehicleTraversalProfile.Kind.WHEELED
                    && requestedTurn != 0
                    && selectedArcClear) {
                state.setNavigationFailureReason("CURVED_FORWARD_CLEARANCE");
                return SuperbVehicleDrivePolicy.wheeledForwardTurnInput(selectedTurn);
            }
            state.nextPathReplanTick = 0L;
            if (SuperbVehicleDrivePolicy.shouldRecoverFromTraversalBlock(probe.name())
                    && startReverseRecovery(
                    level, vehicle, state, yawError, gameTime, "OBSTACLE")) {
                return reverseRecoveryInput(state);
            }
            // A wheeled vehicle has no turn in place, so without a reverse it waits for the
            // cooldown or is marked enclosed.
            if (traversalProfile.kind() == VehicleTraversalProfile.Kind.WHEELED) {
                if (waitingForReverseRecoveryCooldown(state, gameTime)) {
                    return 0;
                }
                markRecoveryEnclosed(state, gameTime);
                return 0;
            }
            // Tracked and ship vehicles instead return a bare turn bit with no drive bit, turning
            // on the spot toward the side the policy picks from yaw error and vehicle id.
            state.setNavigationFailureReason(probe.name());
            return (short) SuperbVehicleDrivePolicy.recoveryTurn(
                    yawError, vehicle.m_19879_());
        }
        // Beyond 100 degrees of heading error the command is still returned, only tagged so
        // diagnostics show the vehicle is turning hard.
        if (Math.abs(yawError) > 100.0F) {
            state.setNavigationFailureReason("TURN_RADIUS");
            return input;
        }
        state.setNavigationFailureReason("");
        return input;
    }

    /**
     * Accepts a plan for a retreat when the policy, given the goal flag, waypoint count and
     * squared distances to the threat from the vehicle and from the path endpoint, judges it to
     * move away; null inputs or an empty path always refuse.
     */
    private static boolean acceptsEmergencyRetreatPath(
            PathPlan plan, Vec3 position, Vec3 threatPosition) {
        if (plan == null
                || position == null
                || threatPosition == null
                || plan.waypoints.isEmpty()) {
            return false;
        }
        Vec3 endpoint = plan.waypoints.get(plan.waypoints.size() - 1);
        return SuperbVehicleDrivePolicy.acceptsEmergencyRetreatPath(
                plan.reachedGoal,
                plan.waypoints.size(),
                horizontalDistanceSquared(position, threatPosition),
                horizontalDistanceSquared(endpoint, threatPosition));
    }

    /**
     * Plans a path on demand and stores it only if the stricter acceptsPlannedPath rule passes;
     * unlike steerInternal a rejection sets no backoff tick and success leaves
     * enclosedFailureStreak untouched.
     */
    public static boolean prepareReachablePath(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            Vec3 destination,
            long gameTime) {
        if (vehicle == null
                || state == null
                || destination == null
                || !(vehicle.m_9236_() instanceof ServerLevel level)
                || vehicle.isWreck()
                || !supportsGroundMovement(vehicle)) {
            if (state != null) {
                state.invalidatePath("GROUND_MOVEMENT_UNAVAILABLE");
            }
            return false;
        }
        if (!claimPathPlan(level, state, vehicle.m_19879_(), gameTime)) {
            return false;
        }
        long searchStarted = System.nanoTime();
        PathPlan plan = plan(level, vehicle, state, destination);
        state.lastPathSearchMicros = elapsedMicros(searchStarted);
        state.lastPathReachedGoal = plan.reachedGoal;
        state.lastPathSearchVisitedNodes = plan.visitedNodes;
        state.lastPathSearchDetail = plan.searchDetail;
        if (!SuperbVehicleDrivePolicy.acceptsPlannedPath(
                plan.reachedGoal, plan.waypoints.size())) {
            state.pathFailureStreak++;
            state.invalidatePath(
                    plan.searchLimitReached ? "PATH_SEARCH_LIMIT" : "PATH_NOT_FOUND");
            return false;
        }
        state.pathFailureStreak = 0;
        state.coarsePath = plan.waypoints;
        state.pathWaypointIndex = 0;
        state.plannedDestination = destination;
        state.nextPathReplanTick = gameTime + PATH_REPLAN_INTERVAL_TICKS;
        state.setNavigationFailureReason("");
        return true;
    }

    /**
     * Takes one of the per-level per-tick search slots; on refusal the state is tagged as deferred
     * and the next replan is scheduled after a retry delay the policy derives from the vehicle id,
     * which can spread vehicles over different ticks.
     */
    private static boolean claimPathPlan(
            ServerLevel level,
            SuperbVehicleAiState state,
            int vehicleId,
            long gameTime) {
        if (PATH_PLANNING_BUDGET.tryClaim(level, gameTime, MAX_PATH_PLANS_PER_LEVEL_TICK)) {
            return true;
        }
        state.setNavigationFailureReason("PATH_SEARCH_DEFERRED");
        state.lastPathSearchDetail = "DEFERRED_BUDGET";
        state.nextPathReplanTick = gameTime
                + SuperbVehicleDrivePolicy.pathBudgetRetryTicks(vehicleId);
        return false;
    }

    /**
     * Recovery for a moving vehicle that has no usable path: it shares the water escape and
     * reverse-recovery handling with steerInternal, then lets the policy decide from the last
     * failure reason, pitch and search size whether to reverse or to escape forward. A finished
     * reverse also clears nextWanderDecisionTick so the caller picks a new goal at once.
     */
    public static short recoverWithoutPath(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            long gameTime) {
        if (vehicle == null
                || state == null
                || !(vehicle.m_9236_() instanceof ServerLevel level)
                || vehicle.isWreck()
                || !state.mode.moves()
                || !supportsGroundMovement(vehicle)) {
            return 0;
        }
        Vec3 position = vehicle.m_20182_();
        WaterEscapeDecision escape = tryWaterEscape(
                level, vehicle, state,
                VehicleTraversalProfile.from(vehicle), gameTime);
        if (escape.active()) {
            return escape.input();
        }
        if (state.reverseRecoveryStartPosition != null) {
            double distanceMoved = horizontalDistanceSquared(
                    position, state.reverseRecoveryStartPosition);
            boolean rearBlocked = rearBlocked(
                    level, vehicle, state.reverseRecoveryTurnBit);
            if (SuperbVehicleDrivePolicy.shouldEndReverseRecovery(
                    gameTime,
                    state.reverseRecoveryUntilTick,
                    distanceMoved,
                    rearBlocked)) {
                finishReverseRecovery(
                        vehicle, state, gameTime, "RECOVERY_REPLAN");
                state.nextWanderDecisionTick = 0L;
                return 0;
            }
            return reverseRecoveryInput(state);
        }
        if (gameTime < state.recoveryBrakeUntilTick) {
            return 0;
        }
        VehicleTraversalProfile traversalProfile =
                VehicleTraversalProfile.from(vehicle);
        if (!SuperbVehicleDrivePolicy.shouldRecoverWithoutPath(
                traversalProfile.kind(),
                state.lastNavigationFailureReason,
                vehicle.m_146909_(),
                state.lastPathSearchVisitedNodes,
                state.recoveryAttemptSequence)) {
            return 0;
        }
        // The last recorded yaw error is reused to choose a turn side; a non-finite value, such as
        // before any steering, counts as straight ahead.
        float yawError = Float.isFinite(state.lastNavigationYawError)
                ? state.lastNavigationYawError : 0.0F;
        if (startReverseRecovery(
                level, vehicle, state, yawError, gameTime,
                "PATHLESS_SLOPE_RECOVERY")) {
            return reverseRecoveryInput(state);
        }
        short forwardEscape = pathlessForwardEscapeInput(
                level, vehicle, state, yawError, gameTime);
        if (forwardEscape != 0) {
            return forwardEscape;
        }
        if (waitingForReverseRecoveryCooldown(state, gameTime)) {
            return 0;
        }
        markRecoveryEnclosed(state, gameTime);
        return 0;
    }

    /**
     * Detects a non-ship vehicle whose ground contacts touch water and drives it out. When water
     * blocks the route, any reverse recovery is cancelled, the path is cleared and replanning is
     * held until the next escape scan. STOPPED means escape is active but no manoeuvre scored, so
     * the vehicle idles instead of following its path.
     */
    private static WaterEscapeDecision tryWaterEscape(
            ServerLevel level,
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            VehicleTraversalProfile profile,
            long gameTime) {
        if (profile.kind() == VehicleTraversalProfile.Kind.SHIP) {
            clearWaterEscape(state);
            return WaterEscapeDecision.INACTIVE;
        }
        List<Vec3> contacts = terrainContactOffsets(vehicle, profile);
        // Water is checked at the block the vehicle's y coordinate falls in, using its current
        // heading to place the contact points.
        int groundY = (int) Math.floor(vehicle.m_20186_());
        int waterContacts = groundWaterContactCount(
                level, profile, contacts, vehicle.m_20185_(), groundY,
                vehicle.m_20189_(), vehicle.m_146908_());
        if (!VehicleWaterAvoidancePolicy.blocksGroundRoute(
                profile.kind(), waterContacts)) {
            clearWaterEscape(state);
            return WaterEscapeDecision.INACTIVE;
        }
        int bodyCollisions = bodyCollisionCount(
                level, vehicle, profile, vehicle.m_20185_(), groundY,
                vehicle.m_20189_(), vehicle.m_146908_());
        cancelReverseRecoveryForWater(state);
        // A new manoeuvre is chosen when none is held or every 6 ticks, so the vehicle commits to
        // one input for a few ticks instead of switching each tick.
        if (state.waterEscapeInput == 0 || gameTime >= state.nextWaterEscapeScanTick) {
            state.waterEscapeInput = selectWaterEscapeInput(
                    level, vehicle, profile, contacts, groundY,
                    waterContacts, bodyCollisions, state.waterEscapeInput);
            state.nextWaterEscapeScanTick = gameTime + 6L;
        }
        // The coarse path is dropped and the replan tick tied to the escape scan, so no path
        // follows the vehicle back into water while escaping.
        state.coarsePath = List.of();
        state.pathWaypointIndex = 0;
        state.plannedDestination = null;
        state.nextPathReplanTick = state.nextWaterEscapeScanTick;
        state.driveInputLatch = 0.0D;
        if (state.waterEscapeInput == 0) {
            state.driveThrottle = 0.0D;
            state.drivePhase = SuperbVehicleDrivePhase.RECOVERY;
            state.setNavigationFailureReason("WATER_ESCAPE_ENCLOSED");
            return WaterEscapeDecision.STOPPED;
        }
        // Throttle is kept at least 0.45 during escape so the chosen manoeuvre actually moves the
        // vehicle.
        state.driveThrottle = Math.max(0.45D, state.driveThrottle);
        state.drivePhase = SuperbVehicleDrivePhase.RECOVERY;
        state.setNavigationFailureReason("WATER_ESCAPE");
        return new WaterEscapeDecision(true, state.waterEscapeInput);
    }

    /**
     * Scores six manoeuvres, forward then reverse, each straight, turn 1 and turn 2. Only a
     * strictly higher score replaces the best, so ties keep the earlier candidate, favouring
     * forward and straight. If no score exceeds negative infinity the result stays 0.
     */
    private static short selectWaterEscapeInput(
            ServerLevel level,
            VehicleEntity vehicle,
            VehicleTraversalProfile profile,
            List<Vec3> contacts,
            int groundY,
            int currentWaterContacts,
            int currentBodyCollisions,
            short previousInput) {
        int[] turns = {0, 1, 2};
        short best = 0;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (boolean forward : new boolean[]{true, false}) {
            int direction = forward ? 4 : 8;
            for (int turn : turns) {
                short input = (short) (direction | turn);
                double score = waterEscapeManeuverScore(
                        level, vehicle, profile, contacts, groundY,
                        currentWaterContacts, currentBodyCollisions,
                        turn, forward, input == previousInput);
                if (score > bestScore) {
                    bestScore = score;
                    best = input;
                }
            }
        }
        return best;
    }

    /**
     * Walks up to 12 probe points along the arc this manoeuvre would drive and tracks the fewest
     * water contacts and body collisions seen until the policy stops the probe. The score comes
     * from VehicleWaterAvoidancePolicy using those minima, the safe step count, and whether the
     * move is forward, straight and the same as last time.
     */
    private static double waterEscapeManeuverScore(
            ServerLevel level,
            VehicleEntity vehicle,
            VehicleTraversalProfile profile,
            List<Vec3> contacts,
            int groundY,
            int currentWaterContacts,
            int currentBodyCollisions,
            int turn,
            boolean forward,
            boolean sameAsPrevious) {
        float startYaw = vehicle.m_146908_();
        int turnDirection = turn == 1 ? -1 : turn == 2 ? 1 : 0;
        int bestWaterContacts = currentWaterContacts;
        int bestBodyCollisions = currentBodyCollisions;
        int safeSteps = 0;
        for (int step = 1; step <= WATER_ESCAPE_PROBE_STEPS; step++) {
            double distance = RECOVERY_PROBE_STEP_DISTANCE * step;
            // Heading change is the arc angle distance / radius, with the radius floored at 0.75;
            // for radius 4 the first 0.36-block step turns 0.09 rad, about 5.2 degrees. Turn 1
            // turns negative, turn 2 positive, and reversing flips the sign.
            double yawChange = Math.toDegrees(distance
                    / Math.max(0.75D, profile.turnRadius()))
                    * turnDirection * (forward ? 1.0D : -1.0D);
            float stepYaw = startYaw + (float) (yawChange * 0.5D);
            float endYaw = startYaw + (float) yawChange;
            double radians = Math.toRadians(stepYaw);
            double offsetSign = forward ? 1.0D : -1.0D;
            // The probe point uses the heading halfway through the turn, which places it along the
            // arc's chord; endYaw orients the footprint at that point.
            double probeX = vehicle.m_20185_()
                    - Math.sin(radians) * distance * offsetSign;
            double probeZ = vehicle.m_20189_()
                    + Math.cos(radians) * distance * offsetSign;
            // Water surfaces are allowed here because the probe starts in water, and the footprint
            // check is skipped since body collisions are counted separately below.
            int surfaceY = groundSurfaceY(
                    level, vehicle, profile, contacts,
                    (int) Math.floor(probeX), (int) Math.floor(probeZ),
                    groundY, endYaw, true, true);
            boolean available = surfaceY != NO_SURFACE;
            // An unusable probe point reports MAX_VALUE counts, so the policy sees it as worse
            // than the current pose.
            int waterContacts = available
                    ? groundWaterContactCount(
                    level, profile, contacts, probeX, surfaceY, probeZ, endYaw)
                    : Integer.MAX_VALUE;
            int bodyCollisions = available
                    ? bodyCollisionCount(
                    level, vehicle, profile, probeX, surfaceY, probeZ, endYaw)
                    : Integer.MAX_VALUE;
            if (!VehicleWaterAvoidancePolicy.canContinueEscapeProbe(
                    currentWaterContacts, waterContacts,
                    currentBodyCollisions, bodyCollisions, available)) {
                break;
            }
            safeSteps++;
            bestWaterContacts = Math.min(bestWaterContacts, waterContacts);
            bestBodyCollisions = Math.min(bestBodyCollisions, bodyCollisions);
            // Once a pose with no water and no collisions is found there is nothing better to look
            // for, so probing stops early.
            if (bestWaterContacts == 0 && bestBodyCollisions == 0) {
                break;
            }
        }
        return VehicleWaterAvoidancePolicy.escapeScore(
                currentWaterContacts, bestWaterContacts,
                currentBodyCollisions, bestBodyCollisions,
                safeSteps, forward, turn == 0, sameAsPrevious);
    }

    /**
     * Water escape takes over steering, so every reverse-recovery timer is cleared, including the
     * brake window, to keep the two from fighting.
     */
    private static void cancelReverseRecoveryForWater(SuperbVehicleAiState state) {
        state.reverseRecoveryStartPosition = null;
        state.reverseRecoveryUntilTick = 0L;
        state.reverseRecoveryTurnBit = 0;
        state.recoveryBrakeUntilTick = 0L;
    }

    private static void clearWaterEscape(SuperbVehicleAiState state) {
        state.nextWaterEscapeScanTick = 0L;
        state.waterEscapeInput = 0;
    }

    /**
     * Measures total horizontal speed and forward speed, the velocity projected on the heading
     * vector (-sin yaw, cos yaw), which is negative while rolling backward. Both feed the policy
     * together with stored throttle, latch, last input and hold tick, and the resulting command is
     * written straight back into state.
     */
    private static SuperbVehicleDrivePolicy.DriveCommand driveCommand(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            VehicleTraversalProfile profile,
            float yawError,
            double terrainSpeedFactor,
            double remainingDistance,
            long gameTime) {
        Vec3 velocity = vehicle.m_20184_();
        double horizontalSpeed = Math.sqrt(
                SuperbVehicleRuntimeAccess.x(velocity) * SuperbVehicleRuntimeAccess.x(velocity)
                        + SuperbVehicleRuntimeAccess.z(velocity) * SuperbVehicleRuntimeAccess.z(velocity));
        double yawRadians = Math.toRadians(vehicle.m_146908_());
        double forwardX = -Math.sin(yawRadians);
        double forwardZ = Math.cos(yawRadians);
        double forwardSpeed = SuperbVehicleRuntimeAccess.x(velocity) * forwardX
                + SuperbVehicleRuntimeAccess.z(velocity) * forwardZ;
        SuperbVehicleDrivePolicy.DriveCommand command = SuperbVehicleDrivePolicy.navigationCommand(
                yawError,
                profile.kind(),
                state.movementSpeedPolicy,
                terrainSpeedFactor,
                remainingDistance,
                horizontalSpeed,
                forwardSpeed,
                vehicle.getPower(),
                state.driveThrottle,
                state.driveInputLatch,
                state.lastInputMask,
                state.driveCommandHoldUntilTick,
                gameTime);
        applyDriveCommand(state, command);
        return command;
    }

    /**
     * Copies every drive field of a command into state so the next tick's policy call sees the
     * throttle, latch, phase and hold tick it produced.
     */
    private static void applyDriveCommand(
            SuperbVehicleAiState state, SuperbVehicleDrivePolicy.DriveCommand command) {
        state.driveThrottle = command.throttle();
        state.driveInputLatch = command.driveLatch();
        state.drivePhase = command.phase();
        state.driveCommandHoldUntilTick = command.commandHoldUntilTick();
        state.driveTargetSpeed = command.targetSpeed();
        state.driveRemainingDistance = command.remainingDistance();
        state.driveStoppingDistance = command.stoppingDistance();
        state.driveActualForwardSpeed = command.actualForwardSpeed();
    }

    /**
     * Sums horizontal leg lengths from the vehicle through each remaining waypoint to the
     * destination and never returns less than the straight-line distance. Example: at (0,0) with
     * waypoints (3,0) and (3,4) and destination (3,6), legs 3 + 4 + 2 give 9 against a direct 6.7,
     * so 9.
     */
    private static double estimatedRemainingDistance(
            Vec3 position, SuperbVehicleAiState state, Vec3 destination) {
        double direct = Math.sqrt(horizontalDistanceSquared(position, destination));
        if (state.coarsePath.isEmpty()
                || state.pathWaypointIndex >= state.coarsePath.size()) {
            return direct;
        }
        int startIndex = Math.max(0, state.pathWaypointIndex);
        Vec3 previous = position;
        double cumulative = 0.0D;
        for (int index = startIndex; index < state.coarsePath.size(); index++) {
            Vec3 waypoint = state.coarsePath.get(index);
            cumulative += Math.sqrt(horizontalDistanceSquared(previous, waypoint));
            previous = waypoint;
        }
        return Math.max(direct, cumulative
                + Math.sqrt(horizontalDistanceSquared(previous, destination)));
    }

    /**
     * With no path, replanning waits for the scheduled tick (the failure backoff or budget delay).
     * With a path, it replans when the path is used up or has no recorded destination, when the
     * destination has moved more than 3 blocks (9.0 squared) from the planned one, or at the
     * routine replan tick.
     */
    private static boolean needsReplan(
            SuperbVehicleAiState state,
            Vec3 destination,
            long gameTime) {
        if (state.coarsePath.isEmpty()) {
            return gameTime >= state.nextPathReplanTick;
        }
        if (state.pathWaypointIndex >= state.coarsePath.size()
                || state.plannedDestination == null) {
            return true;
        }
        return horizontalDistanceSquared(state.plannedDestination, destination) > 9.0D
                || gameTime >= state.nextPathReplanTick;
    }

    /**
     * Advances past waypoints that are within 0.9 blocks or that the policy says are already
     * passed, then looks ahead along the path for a farther waypoint that still suits the heading.
     * The chosen index is stored, so skipped waypoints are never revisited.
     */
    private static Vec3 currentWaypoint(
            Vec3 position,
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            VehicleTraversalProfile profile) {
        while (state.pathWaypointIndex < state.coarsePath.size()) {
            Vec3 waypoint = state.coarsePath.get(state.pathWaypointIndex);
            double dx = SuperbVehicleRuntimeAccess.x(waypoint)
                    - SuperbVehicleRuntimeAccess.x(position);
            double dz = SuperbVehicleRuntimeAccess.z(waypoint)
                    - SuperbVehicleRuntimeAccess.z(position);
            double distanceSquared = dx * dx + dz * dz;
            if (distanceSquared > WAYPOINT_REACHED_SQUARED
                    && !SuperbVehicleDrivePolicy.waypointPassed(
                            vehicle.m_146908_(), dx, dz, distanceSquared)) {
                double speed = Math.sqrt(
                        SuperbVehicleRuntimeAccess.x(vehicle.m_20184_())
                                * SuperbVehicleRuntimeAccess.x(vehicle.m_20184_())
                                + SuperbVehicleRuntimeAccess.z(vehicle.m_20184_())
                                * SuperbVehicleRuntimeAccess.z(vehicle.m_20184_()));
                // Look-ahead window in waypoints: tracked vehicles use 3 plus ten times their
                // speed, clamped to 3..6 (speed 0.2 gives 5); wheeled ones use half the wheelbase
                // rounded up, clamped to 1..3 (wheelbase 3 gives 2); ships use 1.
                int baseLookAhead = switch (profile.kind()) {
                    case TRACKED -> Math.max(
                            3, Math.min(6, 3 + (int) Math.ceil(speed * 10.0D)));
                    case WHEELED -> Math.max(
                            1,
                            Math.min(3, (int) Math.ceil(profile.wheelbase() * 0.5D)));
                    default -> 1;
                };
                int lookAhead = baseLookAhead;
                int lastCandidate = Math.min(
                        state.coarsePath.size() - 1,
                        state.pathWaypointIndex + lookAhead - 1);
                Vec3 selected = waypoint;
                int selectedIndex = state.pathWaypointIndex;
                // The reference heading is the grid step into the current waypoint, or the
                // vehicle's yaw snapped to eight directions when still at the first waypoint.
                int[] previousDirection = lookAheadStartDirection(vehicle, state);
                for (int index = state.pathWaypointIndex + 1;
                     index <= lastCandidate;
                     index++) {
                    Vec3 candidate = state.coarsePath.get(index);
                    Vec3 predecessor = state.coarsePath.get(index - 1);
                    int[] candidateDirection = directionForDelta(
                            SuperbVehicleRuntimeAccess.x(candidate)
                                    - SuperbVehicleRuntimeAccess.x(predecessor),
                            SuperbVehicleRuntimeAccess.z(candidate)
                                    - SuperbVehicleRuntimeAccess.z(predecessor));
                    // A candidate qualifies when the path keeps its heading by the clearance
                    // policy, or, for tracked vehicles only, when it turns by at most 45 degrees
                    // and the straight run to it is clear of collisions.
                    boolean directionPreserved =
                            VehiclePredictiveClearancePolicy.keepsPathHeading(
                                    previousDirection[0], previousDirection[1],
                                    candidateDirection[0], candidateDirection[1]);
                    boolean directlyReachable = profile.kind()
                            == VehicleTraversalProfile.Kind.TRACKED
                            && acceptsTrackedLookAheadHeading(
                                    previousDirection, candidateDirection)
                            && hasDirectLookAheadClearance(
                            vehicle, profile, position, candidate);
                    if (!directionPreserved && !directlyReachable) {
                        break;
                    }
                    float targetYaw = wrapDegrees((float) Math.toDegrees(Math.atan2(
                            -(SuperbVehicleRuntimeAccess.x(candidate)
                                    - SuperbVehicleRuntimeAccess.x(position)),
                            SuperbVehicleRuntimeAccess.z(candidate)
                                    - SuperbVehicleRuntimeAccess.z(position)))
                            - vehicle.m_146908_());
                    // The look-ahead also stops at a waypoint that would need turning more than 92
                    // degrees (tracked) or 70 degrees (other kinds) from the current yaw.
                    float continuationLimit = profile.kind()
                            == VehicleTraversalProfile.Kind.TRACKED
                            ? 92.0F
                            : 70.0F;
                    if (Math.abs(targetYaw) > continuationLimit) {
                        break;
                    }
                    selected = candidate;
                    selectedIndex = index;
                    previousDirection = candidateDirection;
                }
                state.pathWaypointIndex = selectedIndex;
                return selected;
            }
            state.pathWaypointIndex++;
        }
        return null;
    }

    /**
     * Accepts a heading change of at most 45 degrees between two grid direction vectors. Example:
     * (1,0) to (1,1) gives cosine 1/sqrt(2), which passes the tolerance-adjusted bound, while
     * (1,0) to (0,1) gives 0 and fails. A zero vector never passes.
     */
    private static boolean acceptsTrackedLookAheadHeading(
            int[] currentDirection, int[] candidateDirection) {
        double currentLength = Math.sqrt(
                currentDirection[0] * currentDirection[0]
                        + currentDirection[1] * currentDirection[1]);
        double candidateLength = Math.sqrt(
                candidateDirection[0] * candidateDirection[0]
                        + candidateDirection[1] * candidateDirection[1]);
        if (currentLength <= 1.0E-6D || candidateLength <= 1.0E-6D) {
            return false;
        }
        double cosine = (currentDirection[0] * candidateDirection[0]
                + currentDirection[1] * candidateDirection[1])
                / (currentLength * candidateLength);
        return cosine >= Math.cos(Math.toRadians(45.0D)) - 1.0E-6D;
    }

    /**
     * Samples the straight segment every 0.5 blocks, interpolating height and turning the
     * footprint gradually from the current yaw to the segment heading, and fails on the first
     * sample whose body collides.
     */
    private static boolean hasDirectLookAheadClearance(
            VehicleEntity vehicle,
            VehicleTraversalProfile profile,
            Vec3 start,
            Vec3 end) {
        if (!(vehicle.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        double dx = SuperbVehicleRuntimeAccess.x(end)
                - SuperbVehicleRuntimeAccess.x(start);
        double dz = SuperbVehicleRuntimeAccess.z(end)
                - SuperbVehicleRuntimeAccess.z(start);
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance <= 1.0E-6D) {
            return true;
        }
        int steps = Math.max(1, (int) Math.ceil(
                horizontalDistance / SWEEP_SAMPLE_DISTANCE));
        float targetYaw = wrapDegrees((float) Math.toDegrees(
                Math.atan2(-dx, dz)) - vehicle.m_146908_());
        for (int step = 1; step <= steps; step++) {
            double fraction = step / (double) steps;
            double x = SuperbVehicleRuntimeAccess.x(start) + dx * fraction;
            double y = SuperbVehicleRuntimeAccess.y(start)
                    + (SuperbVehicleRuntimeAccess.y(end)
                    - SuperbVehicleRuntimeAccess.y(start)) * fraction;
            double z = SuperbVehicleRuntimeAccess.z(start) + dz * fraction;
            float yaw = vehicle.m_146908_() + targetYaw * (float) fraction;
            if (!hasFootprintClearance(level, vehicle, profile, x, y, z, yaw)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A* search on the 1-block grid from the vehicle's block toward the goal clamped to 36 blocks.
     * Search states include height, heading and the count of straight steps since the last turn,
     * so heading rules can be enforced per edge. The search keeps the node nearest the goal, so a
     * search cut off by the node cap, time budget or dead end still yields a partial path. Surface
     * and sweep results are cached per call.
     */
    private static PathPlan plan(
            ServerLevel level,
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            Vec3 destination) {
        Vec3 start = vehicle.m_20182_();
        Vec3 bounded = clampPlanningDistance(start, destination, MAX_PLANNING_DISTANCE);
        VehicleTraversalProfile profile = VehicleTraversalProfile.from(vehicle);
        List<Vec3> contactOffsets = terrainContactOffsets(vehicle, profile);
        Map<SurfaceKey, Integer> surfaceCache = new HashMap<>();
        Map<EdgeKey, Boolean> sweepCache = new HashMap<>();
        int startX = snap(SuperbVehicleRuntimeAccess.x(start));
        int startZ = snap(SuperbVehicleRuntimeAccess.z(start));
        int goalX = snap(SuperbVehicleRuntimeAccess.x(bounded));
        int goalZ = snap(SuperbVehicleRuntimeAccess.z(bounded));
        // The start column's surface is resolved with the vehicle's own yaw; if none fits, the
        // floored vehicle height is used so the search can still begin.
        int startY = cachedSurfaceY(level, vehicle, profile, contactOffsets, surfaceCache,
                startX, startZ, (int) Math.floor(SuperbVehicleRuntimeAccess.y(start)),
                vehicle.m_146908_());
        if (startY == NO_SURFACE) {
            startY = (int) Math.floor(SuperbVehicleRuntimeAccess.y(start));
        }
        // With a home position the policy may cap how high the search may climb relative to it;
        // without one there is no ceiling.
        int ceilingY = state == null || state.homePosition == null
                ? Integer.MAX_VALUE
                : VehicleRoamElevationPolicy.elevationCeiling(
                profile.kind(), state.mode, startY,
                SuperbVehicleRuntimeAccess.y(state.homePosition));
        // The root heading is the vehicle yaw snapped to one of eight grid directions, so the
        // first step is judged against the way the vehicle actually faces.
        int[] startHeading = directionForYaw(vehicle.m_146908_());
        int startDirectionX = startHeading[0];
        int startDirectionZ = startHeading[1];
        SearchNode root = new SearchNode(
                startX, startY, startZ, 0.0D,
                heuristic(startX, startZ, goalX, goalZ), null, startDirectionX, startDirectionZ, 0);
        // The queue orders by score, the cost so far plus the heuristic, so the lowest estimated
        // total is expanded first.
        PriorityQueue<SearchNode> open = new PriorityQueue<>(
                Comparator.comparingDouble(SearchNode::score));
        // Best known cost per state; a state counts as different when height, heading or clamped
        // straight-step count differ, so one block can be reached with several headings.
        Map<NodeKey, Double> bestCost = new HashMap<>();
        open.add(root);
        bestCost.put(new NodeKey(startX, startY, startZ, startDirectionX, startDirectionZ, 0), 0.0D);
        SearchNode closest = root;
        boolean found = false;
        boolean budgetExhausted = false;
        int visitedNodes = 0;
        int rejectedDirection = 0;
        int rejectedChunk = 0;
        int rejectedSurface = 0;
        int rejectedCeiling = 0;
        int rejectedStep = 0;
        int rejectedSweep = 0;
        int rejectedDiagonal = 0;
        int rejectedCost = 0;
        int acceptedNodes = 0;
        int[][] directions = {
                {1, 0}, {-1, 0}, {0, 1}, {0, -1},
                {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
        };
        long searchStarted = System.nanoTime();
        while (!open.isEmpty() && visitedNodes < MAX_SEARCH_NODES) {
            // The clock is checked both per polled node and per neighbour, so one expensive
            // expansion can still be cut short.
            if (System.nanoTime() - searchStarted >= MAX_SEARCH_NANOS) {
                budgetExhausted = true;
                break;
            }
            visitedNodes++;
            SearchNode current = open.poll();
            // The closest node by heuristic is tracked over polled and newly added nodes, and is
            // what the partial path is built from when the goal is not reached.
            if (heuristic(current.x, current.z, goalX, goalZ)
                    < heuristic(closest.x, closest.z, goalX, goalZ)) {
                closest = current;
            }
            if (current.x == goalX && current.z == goalZ) {
                closest = current;
                found = true;
                break;
            }
            // Each expansion tries the four straight and four diagonal neighbours; each rejection
            // reason is counted for the detail string.
            for (int[] direction : directions) {
                if (System.nanoTime() - searchStarted >= MAX_SEARCH_NANOS) {
                    budgetExhausted = true;
                    break;
                }
                if (!acceptsDirectionChange(current, direction, profile)) {
                    rejectedDirection++;
                    continue;
                }
                int nextX = current.x + direction[0];
                int nextZ = current.z + direction[1];
                if (!level.m_46805_(new BlockPos(nextX, current.y, nextZ))) {
                    rejectedChunk++;
                    continue;
                }
                float targetYaw = directionYaw(direction[0], direction[1]);
                int nextY = cachedSurfaceY(
                        level, vehicle, profile, contactOffsets, surfaceCache,
                        nextX, nextZ, current.y, targetYaw);
                if (nextY == NO_SURFACE) {
                    rejectedSurface++;
                    continue;
                }
                if (nextY > ceilingY) {
                    rejectedCeiling++;
                    continue;
                }
                boolean diagonal = direction[0] != 0 && direction[1] != 0;
                if (!profile.acceptsStepHeight(nextY - current.y)) {
                    rejectedStep++;
                    continue;
                }
                // Straight moves cost 2.0 and diagonals 2.8. A heading change after the root adds
                // 0.65 + 0.18 x turnRadius, and a full reversal adds 1.25 more. Example: radius 5
                // reversing straight costs 2.0 + 1.55 + 1.25 = 4.8.
                double moveCost = diagonal ? 2.8D : 2.0D;
                if (current.parent != null
                        && (current.directionX != direction[0]
                        || current.directionZ != direction[1])) {
                    moveCost += 0.65D + profile.turnRadius() * 0.18D;
                }
                if (current.parent != null
                        && current.directionX == -direction[0]
                        && current.directionZ == -direction[1]) {
                    moveCost += 1.25D;
                }
                double cost = current.cost + moveCost
                        + SuperbVehicleDrivePolicy.terrainTransitionPenalty(
                        profile.kind(), nextY - current.y)
                        + hazardPenalty(level, nextX, nextY, nextZ);
                boolean headingChanged = current.directionX != direction[0]
                        || current.directionZ != direction[1];
                // Wheeled vehicles count straight steps up to the number the policy requires
                // before a heading change; other kinds cap the count at 1, which keeps their state
                // space small.
                int wheeledTurnSteps = profile.kind() == VehicleTraversalProfile.Kind.WHEELED
                        ? SuperbVehicleDrivePolicy.requiredStraightStepsForHeadingChange(
                        profile.turnRadius(), GRID_STEP)
                        : 1;
                int nextStraightSteps = headingChanged
                        ? 1 : Math.min(wheeledTurnSteps, current.straightSteps + 1);
                NodeKey nextKey = new NodeKey(
                        nextX, nextY, nextZ, direction[0], direction[1], nextStraightSteps);
                // A state reached again at equal or higher cost is dropped before the expensive
                // sweep check runs.
                if (cost >= bestCost.getOrDefault(nextKey, Double.POSITIVE_INFINITY)) {
                    rejectedCost++;
                    continue;
                }
                // Edge results are cached with the parent heading and root flag because the
                // sweep's start yaw depends on them.
                EdgeKey edgeKey = new EdgeKey(
                        current.x, current.y, current.z,
                        current.directionX, current.directionZ, current.parent == null,
                        nextX, nextY, nextZ);
                boolean sweepClear = sweepCache.computeIfAbsent(edgeKey, ignored -> hasSweptClearance(
                        level, vehicle, profile, current, nextX, nextY, nextZ, targetYaw));
                if (!sweepClear) {
                    rejectedSweep++;
                    continue;
                }
                // A diagonal step also needs a surface in both orthogonal neighbour columns, so
                // the path cannot cut across a corner.
                if (diagonal && !hasDiagonalCorridorClearance(
                        level, vehicle, current, direction, targetYaw,
                        profile, contactOffsets, surfaceCache)) {
                    rejectedDiagonal++;
                    continue;
                }
                acceptedNodes++;
                bestCost.put(nextKey, cost);
                SearchNode next = new SearchNode(
                        nextX, nextY, nextZ, cost,
                        cost + heuristic(nextX, nextZ, goalX, goalZ), current, direction[0], direction[1], nextStraightSteps);
                open.add(next);
                if (heuristic(next.x, next.z, goalX, goalZ)
                        < heuristic(closest.x, closest.z, goalX, goalZ)) {
                    closest = next;
                }
            }
        }
        // The limit flag is only set when the search stopped early with open nodes left, so a
        // fully exhausted queue counts as no path.
        boolean searchLimitReached = !found
                && !open.isEmpty()
                && (visitedNodes >= MAX_SEARCH_NODES || budgetExhausted);
        String endReason = found
                ? "GOAL" : budgetExhausted
                ? "TIME" : visitedNodes >= MAX_SEARCH_NODES
                ? "NODES" : open.isEmpty() ? "EXHAUSTED" : "STOPPED";
        // No node came closer than the start, so the plan is empty and the caller treats it as not
        // found or as a search limit.
        if (closest == root) {
            return new PathPlan(
                    List.of(), false, searchLimitReached,
                    visitedNodes, pathSearchDetail(
                    profile, startY, acceptedNodes, rejectedDirection,
                    rejectedChunk, rejectedSurface, rejectedCeiling,
                    rejectedStep, rejectedSweep, rejectedDiagonal,
                    rejectedCost, endReason));
        }
        // Waypoints are rebuilt from the closest node back to the root (the root itself is
        // excluded), placed at block centres on the surface height, then reversed into driving
        // order.
        List<Vec3> waypoints = new ArrayList<>();
        SearchNode node = closest;
        while (node != null && node != root) {
            waypoints.add(new Vec3(node.x + 0.5D, node.y, node.z + 0.5D));
            node = node.parent;
        }
        Collections.reverse(waypoints);
        return new PathPlan(
                List.copyOf(waypoints), found, searchLimitReached,
                visitedNodes,
                pathSearchDetail(profile, startY, acceptedNodes,
                        rejectedDirection, rejectedChunk, rejectedSurface,
                        rejectedCeiling, rejectedStep, rejectedSweep,
                        rejectedDiagonal, rejectedCost, endReason));
    }

    /**
     * Compact diagnostic string; the reject list always follows the order direction, chunk,
     * surface, ceiling, step, sweep, diagonal, cost.
     */
    private static String pathSearchDetail(
            VehicleTraversalProfile profile,
            int startSurfaceY,
            int acceptedNodes,
            int rejectedDirection,
            int rejectedChunk,
            int rejectedSurface,
            int rejectedCeiling,
            int rejectedStep,
            int rejectedSweep,
            int rejectedDiagonal,
            int rejectedCost,
            String endReason) {
        return "kind=" + profile.kind()
                + ";size=" + String.format(Locale.ROOT, "%.2fx%.2f",
                profile.width(), profile.length())
                + ";startY=" + startSurfaceY
                + ";accepted=" + acceptedNodes
                + ";end=" + endReason
                + ";reject=" + rejectedDirection
                + "," + rejectedChunk
                + "," + rejectedSurface
                + "," + rejectedCeiling
                + "," + rejectedStep
                + "," + rejectedSweep
                + "," + rejectedDiagonal
                + "," + rejectedCost;
    }

    /**
     * Shifts the vehicle's current box so it stands at the given block centre and height, and
     * reports whether the level shows no collision there; used for ships and water surfaces.
     */
    private static boolean hasEntityClearance(ServerLevel level, VehicleEntity vehicle, int x, int y, int z) {
        double centerX = x + 0.5D;
        double centerZ = z + 0.5D;
        double dx = centerX - vehicle.m_20185_();
        double dy = y - vehicle.m_20186_();
        double dz = centerZ - vehicle.m_20189_();
        return SuperbVehicleRuntimeAccess.noCollision(
                level,
                vehicle,
                SuperbVehicleRuntimeAccess.move(vehicle.m_20191_(), dx, dy, dz));
    }

    /**
     * Stops counting at the first colliding sample, which makes a plain yes/no check cheaper than
     * a full count.
     */
    private static boolean hasFootprintClearance(
            ServerLevel level,
            VehicleEntity vehicle,
            VehicleTraversalProfile profile,
            double x,
            double y,
            double z,
            float yaw) {
        return bodyCollisionCount(level, vehicle, profile, x, y, z, yaw, 1) == 0;
    }

    private static int bodyCollisionCount(
            ServerLevel level,
            VehicleEntity vehicle,
            VehicleTraversalProfile profile,
            double x,
            double y,
            double z,
            float yaw) {
        return bodyCollisionCount(
                level, vehicle, profile, x, y, z, yaw, Integer.MAX_VALUE);
    }

    /**
     * Counts colliding boxes along the body's length. Ships use a single moved bounding box
     * instead. Other kinds use a row of square boxes, each as wide as the envelope plus margin,
     * spread over the length that remains once the half-width is subtracted.
     */
    private static int bodyCollisionCount(
            ServerLevel level,
            VehicleEntity vehicle,
            VehicleTraversalProfile profile,
            double x,
            double y,
            double z,
            float yaw,
            int stopAfter) {
        if (profile.kind() == VehicleTraversalProfile.Kind.SHIP) {
            return hasEntityClearance(
                    level, vehicle,
                    (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z))
                    ? 0 : 1;
        }
        VehicleBodyEnvelope envelope = VehicleBodyEnvelope.forVehicle(vehicle, profile);
        double pitchRadians = Math.toRadians(vehicle.m_146909_());
        // Pitch pads the covered length by the envelope's height times |sin pitch|, and raises the
        // box ceiling by its length times |sin pitch|; at 30 degrees and a 2-block height the
        // length grows by 1 block.
        double pitchPadding = Math.abs(Math.sin(pitchRadians))
                * Math.max(Math.abs(envelope.minY()), Math.abs(envelope.maxY()));
        double lateralPadding = Math.abs(Math.sin(pitchRadians))
                * Math.max(Math.abs(envelope.minZ()), Math.abs(envelope.maxZ()));
        double footprintHalfWidth = envelope.width() * 0.5D + FOOTPRINT_MARGIN;
        double footprintHalfLength = Math.max(
                0.0D, envelope.length() * 0.5D + FOOTPRINT_MARGIN
                + pitchPadding - footprintHalfWidth);
        // Example: width 2, length 5, pitch 0 gives half-width 1.08 and half-length 1.5, so
        // samples = ceil(3 / 1.242) + 1 = 4, placed at -1.5, -0.5, 0.5 and 1.5 along the body. The
        // count stays within 2..8, or is 1 for a body no longer than wide.
        int samples = footprintHalfLength <= 1.0E-6D
                ? 1
                : Math.max(2, Math.min(8, (int) Math.ceil(
                footprintHalfLength * 2.0D
                        / Math.max(0.75D, footprintHalfWidth * 1.15D)) + 1));
        double floorOffset = VehicleTerrainSupportPolicy.bodyProbeFloorOffset(profile);
        double floorY = y + floorOffset;
        // The ceiling is at least 0.2 above the probe floor and otherwise reaches the taller of
        // the vehicle height and envelope top plus pitch padding.
        double ceilingY = Math.max(
                floorY + 0.2D,
                y + Math.max(vehicle.m_20206_(), envelope.maxY()) + lateralPadding);
        int collisions = 0;
        for (int sample = 0; sample < samples; sample++) {
            double fraction = samples == 1
                    ? 0.5D : sample / (double) (samples - 1);
            double sampleZ = envelope.centerZ()
                    - footprintHalfLength
                    + footprintHalfLength * 2.0D * fraction;
            VehicleTerrainSupportPolicy.Contact contact =
                    VehicleTerrainSupportPolicy.rotateContact(
                            envelope.centerX(), sampleZ, yaw);
            double checkX = x + contact.x();
            double checkZ = z + contact.z();
            AABB collisionBox = new AABB(
                    checkX - footprintHalfWidth, floorY,
                    checkZ - footprintHalfWidth,
                    checkX + footprintHalfWidth, ceilingY,
                    checkZ + footprintHalfWidth);
            if (!SuperbVehicleRuntimeAccess.noCollision(level, vehicle, collisionBox)) {
                collisions++;
                if (collisions >= stopAfter) {
                    return collisions;
                }
            }
        }
        return collisions;
    }

    /**
     * Samples the move from block centre to block centre every 0.5 blocks, 2 samples for a
     * straight step and 3 for a diagonal. Each sample uses the higher of the two heights and a yaw
     * turned gradually from the node's heading (or the vehicle's own yaw at the root) to the step
     * heading.
     */
    private static boolean hasSweptClearance(
            ServerLevel level,
            VehicleEntity vehicle,
            VehicleTraversalProfile profile,
            SearchNode current,
            int nextX,
            int nextY,
            int nextZ,
            float targetYaw) {
        double startX = current.x + 0.5D;
        double startZ = current.z + 0.5D;
        double endX = nextX + 0.5D;
        double endZ = nextZ + 0.5D;
        double dx = endX - startX;
        double dz = endZ - startZ;
        int steps = Math.max(
                1,
                (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) / SWEEP_SAMPLE_DISTANCE));
        double sweepY = Math.max(current.y, nextY);
        float startYaw = current.parent == null
                ? vehicle.m_146908_()
                : directionYaw(current.directionX, current.directionZ);
        float yawDelta = wrapDegrees(targetYaw - startYaw);
        for (int step = 1; step <= steps; step++) {
            double fraction = step / (double) steps;
            double x = startX + dx * fraction;
            double z = startZ + dz * fraction;
            float yaw = startYaw + yawDelta * (float) fraction;
            if (!hasFootprintClearance(
                    level, vehicle, profile, x, sweepY, z, yaw)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Delegates to the policy with the node's heading, straight-step count, turn radius and a root
     * flag, so the first step from the vehicle can be judged separately.
     */
    private static boolean acceptsDirectionChange(
            SearchNode current,
            int[] direction,
            VehicleTraversalProfile profile) {
        return SuperbVehicleDrivePolicy.acceptsPathHeadingChange(
                current.directionX,
                current.directionZ,
                direction[0],
                direction[1],
                profile.kind(),
                current.straightSteps,
                profile.turnRadius(),
                current.parent == null);
    }

    /**
     * Snaps a yaw to the nearest of eight grid directions by rounding the heading vector (-sin,
     * cos): yaw 0 gives (0,1), 90 gives (-1,0), 45 gives (-1,1); the zero check only guards the
     * result.
     */
    private static int[] directionForYaw(float yaw) {
        double radians = Math.toRadians(yaw);
        int directionX = (int) Math.round(-Math.sin(radians));
        int directionZ = (int) Math.round(Math.cos(radians));
        if (directionX == 0 && directionZ == 0) {
            directionZ = 1;
        }
        return new int[]{directionX, directionZ};
    }

    private static int[] lookAheadStartDirection(
            VehicleEntity vehicle,
            SuperbVehicleAiState state) {
        if (state.pathWaypointIndex > 0) {
            Vec3 previous = state.coarsePath.get(state.pathWaypointIndex - 1);
            Vec3 current = state.coarsePath.get(state.pathWaypointIndex);
            return directionForDelta(
                    SuperbVehicleRuntimeAccess.x(current)
                            - SuperbVehicleRuntimeAccess.x(previous),
                    SuperbVehicleRuntimeAccess.z(current)
                            - SuperbVehicleRuntimeAccess.z(previous));
        }
        return directionForYaw(vehicle.m_146908_());
    }

    /**
     * Reduces a delta to its sign in each axis, so (3.0, -0.5) becomes (1, -1).
     */
    private static int[] directionForDelta(double deltaX, double deltaZ) {
        return new int[]{
                Double.compare(deltaX, 0.0D),
                Double.compare(deltaZ, 0.0D)
        };
    }

    /**
     * Inverse of directionForYaw for grid steps: (0,1) gives 0 degrees and (-1,0) gives 90.
     */
    private static float directionYaw(int directionX, int directionZ) {
        return (float) Math.toDegrees(Math.atan2(-directionX, directionZ));
    }

    private static boolean hasDiagonalCorridorClearance(
            ServerLevel level, VehicleEntity vehicle, SearchNode current,
            int[] direction, float targetYaw, VehicleTraversalProfile profile,
            List<Vec3> contactOffsets, Map<SurfaceKey, Integer> surfaceCache) {
        return cachedSurfaceY(
                level,
                vehicle,
                profile,
                contactOffsets,
                surfaceCache,
                current.x + direction[0],
                current.z,
                current.y,
                targetYaw
        ) != NO_SURFACE
                && cachedSurfaceY(
                level,
                vehicle,
                profile,
                contactOffsets,
                surfaceCache,
                current.x,
                current.z + direction[1],
                current.y,
                targetYaw
        ) != NO_SURFACE;
    }

    /**
     * Adds a flat 12, the cost of six straight steps, when the block below the target has a
     * registry path containing any of the listed hazard words; unregistered blocks add nothing.
     */
    private static double hazardPenalty(ServerLevel level, int x, int y, int z) {
        Block block = level.m_8055_(new BlockPos(x, Math.max(level.m_141937_(), y - 1), z)).m_60734_();
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(block);
        if (key == null) return 0.0D;
        String id = key.m_135815_();
        return id.contains("lava") || id.contains("fire") || id.contains("magma")
                || id.contains("cactus") || id.contains("campfire") || id.contains("powder_snow")
                ? 12.0D : 0.0D;
    }

    /**
     * Checks one point ahead of the vehicle, 0.25 x wheelbase clamped to 0.75..1.25 blocks. If no
     * surface fits there, the result is OBSTACLE when the column still has ground support at the
     * current height, otherwise NO_SUPPORT. A surface outside the step limits gives SLOPE.
     */
    private static TraversalProbe forwardProbe(ServerLevel level, VehicleEntity vehicle) {
        VehicleTraversalProfile profile = VehicleTraversalProfile.from(vehicle);
        double aheadDistance = Math.max(
                0.75D, Math.min(1.25D, profile.wheelbase() * 0.25D));
        double yawRadians = Math.toRadians(vehicle.m_146908_());
        double aheadX = -Math.sin(yawRadians) * aheadDistance;
        double aheadZ = Math.cos(yawRadians) * aheadDistance;
        int x = (int) Math.floor(vehicle.m_20185_() + aheadX);
        int z = (int) Math.floor(vehicle.m_20189_() + aheadZ);
        int y = (int) Math.floor(vehicle.m_20186_());
        int surfaceY = surfaceY(level, vehicle, x, z, y, vehicle.m_146908_());
        if (surfaceY == NO_SURFACE) {
            return hasGroundSupport(level, vehicle, x, y, z)
                    ? TraversalProbe.OBSTACLE : TraversalProbe.NO_SUPPORT;
        }
        if (!profile.acceptsStepHeight(surfaceY - y)) return TraversalProbe.SLOPE;
        return TraversalProbe.CLEAR;
    }

    /**
     * The rear counts as blocked when a reverse along the given turn scores no clearance at all.
     */
    private static boolean rearBlocked(ServerLevel level, VehicleEntity vehicle, int requestedTurn) {
        return maneuverClearanceScore(level, vehicle, requestedTurn, false) <= 0;
    }

    /**
     * Every 15 ticks, compares position and yaw with the previous sample. Only a drive phase that
     * should move can count as stuck, and the very first sample never does. Any unstuck sample
     * re-arms the single detour replan, and moving at least one block resets the recovery attempt
     * counter.
     */
    private static boolean sampleNavigationProgress(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            long gameTime) {
        if (gameTime < state.nextStuckSampleTick) return false;
        Vec3 position = vehicle.m_20182_();
        float yaw = vehicle.m_146908_();
        float yawDelta = Float.isFinite(state.stuckSampleYaw)
                ? Math.abs(wrapDegrees(yaw - state.stuckSampleYaw))
                : Float.POSITIVE_INFINITY;
        double movedSquared = state.stuckSamplePosition == null
                ? Double.POSITIVE_INFINITY
                : horizontalDistanceSquared(position, state.stuckSamplePosition);
        boolean mayMakeProgress = state.drivePhase == SuperbVehicleDrivePhase.ACCELERATE
                || state.drivePhase == SuperbVehicleDrivePhase.CRUISE
                || state.drivePhase == SuperbVehicleDrivePhase.ALIGN
                || state.drivePhase == SuperbVehicleDrivePhase.RECOVERY;
        boolean stuck = mayMakeProgress && state.stuckSamplePosition != null
                && SuperbVehicleDrivePolicy.insufficientNavigationProgress(
                state.lastInputMask, state.driveThrottle, movedSquared, yawDelta);
        if (!stuck) {
            state.stuckDetourAttempted = false;
            if (movedSquared >= 1.0D) {
                state.recoveryAttemptSequence = 0;
            }
        }
        state.stuckSamplePosition = position;
        state.stuckSampleYaw = yaw;
        state.nextStuckSampleTick = gameTime + 15L;
        return stuck;
    }

    /**
     * Starts a 16-tick reverse only after the cooldown, choosing among left, right and straight
     * reverse arcs by clearance and attempt count; a negative choice from the policy means no
     * reverse fits. Clearing nextPathReplanTick makes the path be replanned at the next
     * opportunity.
     */
    private static boolean startReverseRecovery(
            ServerLevel level,
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            float yawError,
            long gameTime,
            String reason) {
        if (gameTime < state.reverseRecoveryCooldownUntilTick) return false;
        int desiredTurn = SuperbVehicleDrivePolicy
                .recoveryTurn(yawError, vehicle.m_19879_());
        int leftClearance = maneuverClearanceScore(level, vehicle, 1, false);
        int rightClearance = maneuverClearanceScore(level, vehicle, 2, false);
        int straightClearance = maneuverClearanceScore(level, vehicle, 0, false);
        int recoveryTurn = SuperbVehicleDrivePolicy.selectRecoveryTurn(
                desiredTurn, leftClearance,
                rightClearance, straightClearance,
                state.recoveryAttemptSequence);
        if (recoveryTurn < 0) return false;
        state.reverseRecoveryStartPosition = vehicle.m_20182_();
        state.driveThrottle = 0.0D;
        state.driveInputLatch = -1.0D;
        state.drivePhase = SuperbVehicleDrivePhase.RECOVERY;
        state.driveTargetSpeed = 0.0D;
        state.reverseRecoveryTurnBit = recoveryTurn;
        state.recoveryAttemptSequence++;
        state.reverseRecoveryUntilTick = gameTime + 16L;
        state.nextPathReplanTick = 0L;
        state.setNavigationFailureReason(reason);
        return true;
    }

    /**
     * Reverse bit 8 combined with the stored turn; the latch of -1 is kept for the drive policy
     * while reversing.
     */
    private static short reverseRecoveryInput(SuperbVehicleAiState state) {
        state.drivePhase = SuperbVehicleDrivePhase.RECOVERY;
        state.driveInputLatch = -1.0D;
        return (short) (8 | state.reverseRecoveryTurnBit);
    }

    private static short startWheeledForwardTurnOrStop(
            ServerLevel level,
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            float yawError,
            long gameTime) {
        short recovery = tryStartWheeledForwardTurn(
                level, vehicle, state, yawError, gameTime, "FORWARD_TURN_RECOVERY");
        if (recovery != 0) return recovery;
        if (waitingForReverseRecoveryCooldown(state, gameTime)) return 0;
        markRecoveryEnclosed(state, gameTime);
        return 0;
    }

    /**
     * Forward escape for a vehicle with no path. While it stays active, the turn chosen first is
     * carried over so the vehicle does not swap sides each tick. The attempt counter and a 10-tick
     * replan delay are only set when the escape starts.
     */
    private static short pathlessForwardEscapeInput(
            ServerLevel level,
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            float yawError,
            long gameTime) {
        boolean alreadyActive = "PATHLESS_FORWARD_ESCAPE".equals(
                state.lastNavigationFailureReason);
        int carriedTurn = alreadyActive && state.reverseRecoveryTurnBit != 0
                ? state.reverseRecoveryTurnBit
                : SuperbVehicleDrivePolicy.recoveryTurn(yawError, vehicle.m_19879_());
        int leftClearance = maneuverClearanceScore(level, vehicle, 1, true);
        int rightClearance = maneuverClearanceScore(level, vehicle, 2, true);
        int straightClearance = maneuverClearanceScore(level, vehicle, 0, true);
        int recoveryTurn = SuperbVehicleDrivePolicy.selectRecoveryTurn(
                carriedTurn,
                leftClearance, rightClearance, straightClearance,
                state.recoveryAttemptSequence);
        if (recoveryTurn < 0) return 0;
        if (!alreadyActive) {
            state.recoveryAttemptSequence++;
            state.nextPathReplanTick = gameTime + 10L;
        }
        state.reverseRecoveryTurnBit = recoveryTurn;
        state.driveThrottle = Math.max(0.35D, state.driveThrottle);
        state.driveInputLatch = 1.0D;
        state.drivePhase = SuperbVehicleDrivePhase.RECOVERY;
        state.setNavigationFailureReason("PATHLESS_FORWARD_ESCAPE");
        return (short) (4 | recoveryTurn);
    }

    /**
     * Tries the turn the policy prefers first and probes the opposite arc only when that one is
     * rejected. Each clearance is zeroed unless the arc is accepted, then mapped to left (turn 1)
     * and right (turn 2) for selectForwardTurn; a negative result means neither arc is usable.
     */
    private static short tryStartWheeledForwardTurn(
            ServerLevel level,
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            float yawError,
            long gameTime,
            String reason) {
        int desiredTurn = SuperbVehicleDrivePolicy
                .recoveryTurn(yawError, vehicle.m_19879_());
        int oppositeTurn = SuperbVehicleDrivePolicy.oppositeTurn(desiredTurn);
        int desiredClearance = maneuverClearanceScore(level, vehicle, desiredTurn, true);
        if (!VehiclePredictiveClearancePolicy.acceptsForwardArc(
                desiredClearance,
                RECOVERY_PROBE_STEPS,
                COLLISION_REDUCTION_CLEARANCE_BONUS)) {
            desiredClearance = 0;
        }
        int oppositeClearance = desiredClearance > 0
                ? 0 : maneuverClearanceScore(level, vehicle, oppositeTurn, true);
        if (!VehiclePredictiveClearancePolicy.acceptsForwardArc(
                oppositeClearance,
                RECOVERY_PROBE_STEPS,
                COLLISION_REDUCTION_CLEARANCE_BONUS)) {
            oppositeClearance = 0;
        }
        int turn = SuperbVehicleDrivePolicy.selectForwardTurn(
                desiredTurn,
                desiredTurn == 1
                        ? desiredClearance : oppositeClearance,
                desiredTurn == 2
                        ? desiredClearance : oppositeClearance);
        if (turn < 0) return 0;
        state.driveThrottle = Math.max(0.35D, state.driveThrottle);
        state.driveInputLatch = 0.0D;
        state.drivePhase = SuperbVehicleDrivePhase.RECOVERY;
        state.nextPathReplanTick = Math.max(
                state.nextPathReplanTick, gameTime + 10L);
        state.setNavigationFailureReason(reason);
        return SuperbVehicleDrivePolicy.wheeledForwardTurnInput(turn);
    }

    /**
     * Probes five 0.36-block steps along a forward or reverse arc and stops at a missing surface
     * or a rise in body collisions. The score is the safe step count plus 100 per collision
     * removed. Example: 2 collisions at start, 1 at best, 3 safe steps give 103; all 5 clear from
     * a clean start give 5.
     */
    private static int maneuverClearanceScore(
            ServerLevel level,
            VehicleEntity vehicle,
            int requestedTurn,
            boolean forward) {
        VehicleTraversalProfile profile =
                VehicleTraversalProfile.from(vehicle);
        List<Vec3> contacts = terrainContactOffsets(vehicle, profile);
        float yaw = vehicle.m_146908_();
        int groundY = (int) Math.floor(vehicle.m_20186_());
        int turnDirection = requestedTurn == 1
                ? -1
                : requestedTurn == 2 ? 1 : 0;
        int baseCollisions = bodyCollisionCount(
                level, vehicle, profile,
                vehicle.m_20185_(), groundY, vehicle.m_20189_(), yaw);
        int bestCollisions = baseCollisions;
        int safeSteps = 0;
        for (int step = 1; step <= RECOVERY_PROBE_STEPS; step++) {
            double distance = RECOVERY_PROBE_STEP_DISTANCE * step;
            double yawChange = Math.toDegrees(distance
                    / Math.max(0.75D, profile.turnRadius()))
                    * turnDirection * (forward ? 1.0D : -1.0D);
            float stepYaw = yaw + (float) (yawChange * 0.5D);
            float endYaw = yaw + (float) yawChange;
            double radians = Math.toRadians(stepYaw);
            double direction = forward ? 1.0D : -1.0D;
            double probeX = vehicle.m_20185_()
                    - Math.sin(radians) * distance * direction;
            double probeZ = vehicle.m_20189_()
                    + Math.cos(radians) * distance * direction;
            int surfaceY = groundSurfaceY(
                    level, vehicle, profile, contacts,
                    (int) Math.floor(probeX), (int) Math.floor(probeZ),
                    groundY, endYaw, false, true);
            if (surfaceY == NO_SURFACE) {
                break;
            }
            int collisions = bodyCollisionCount(
                    level, vehicle, profile, probeX, surfaceY, probeZ, endYaw);
            if (collisions > baseCollisions) break;
            bestCollisions = Math.min(bestCollisions, collisions);
            safeSteps++;
        }
        // Starting in contact and never improving means the arc cannot get the vehicle free, so it
        // scores 0 regardless of how many steps stayed level.
        if (baseCollisions > 0 && bestCollisions >= baseCollisions) {
            return 0;
        }
        return safeSteps + Math.max(0, baseCollisions - bestCollisions)
                * COLLISION_REDUCTION_CLEARANCE_BONUS;
    }

    /**
     * Gives up on the current situation: the path is dropped, the enclosed streak grows up to 6,
     * and both the replan tick and the brake window move to the retry tick the retry policy
     * computes from the streak, so the vehicle stays still until it may plan again.
     */
    private static void markRecoveryEnclosed(
            SuperbVehicleAiState state,
            long gameTime) {
        long previousReplanTick = state.nextPathReplanTick;
        state.invalidatePath("RECOVERY_ENCLOSED");
        state.recoveryAttemptSequence++;
        state.enclosedFailureStreak = Math.min(6, state.enclosedFailureStreak + 1);
        long nextTick = VehicleRecoveryRetryPolicy.retryAt(
                previousReplanTick, gameTime, state.enclosedFailureStreak);
        state.nextPathReplanTick = nextTick;
        state.recoveryBrakeUntilTick = nextTick;
        state.driveThrottle = 0.0D;
        state.driveInputLatch = 0.0D;
        state.drivePhase = SuperbVehicleDrivePhase.RECOVERY;
    }

    /**
     * While the reverse cooldown runs, the vehicle is held at zero throttle in RECOVERY and the
     * caller returns 0 without marking it enclosed.
     */
    private static boolean waitingForReverseRecoveryCooldown(
            SuperbVehicleAiState state,
            long gameTime) {
        if (gameTime >= state.reverseRecoveryCooldownUntilTick) return false;
        state.driveThrottle = 0.0;
        state.driveInputLatch = 0.0;
        state.drivePhase = SuperbVehicleDrivePhase.RECOVERY;
        return true;
    }

    /**
     * Ends a reverse with a 40-tick cooldown and a 3-tick brake, and restarts the stuck sample
     * from the current pose so the next check measures movement after the reverse. The path is
     * kept only when the reverse was for TURN_RADIUS and a path exists.
     */
    private static void finishReverseRecovery(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            long gameTime,
            String reason) {
        boolean resumeCoarsePath = "TURN_RADIUS".equals(state.lastNavigationFailureReason)
                && !state.coarsePath.isEmpty();
        state.reverseRecoveryStartPosition = null;
        state.reverseRecoveryUntilTick = 0L;
        state.reverseRecoveryTurnBit = 0;
        state.reverseRecoveryCooldownUntilTick = gameTime + 40L;
        state.recoveryBrakeUntilTick = gameTime + 3L;
        state.stuckSamplePosition = vehicle.m_20182_();
        state.stuckSampleYaw = vehicle.m_146908_();
        state.nextStuckSampleTick = gameTime + 15L;
        if (resumeCoarsePath) {
            // After a turn-radius reverse the current route is kept instead of replanning.
            state.setNavigationFailureReason("RECOVERY_RESUME_PATH");
            state.nextPathReplanTick = Math.max(
                    state.nextPathReplanTick,
                    gameTime + 20L);
        } else {
            state.invalidatePath(reason);
        }
    }

    private static int surfaceY(ServerLevel level, VehicleEntity vehicle, int x, int z, int referenceY, float targetYaw) {
        VehicleTraversalProfile profile = VehicleTraversalProfile.from(vehicle);
        return surfaceY(level, vehicle, profile, terrainContactOffsets(vehicle, profile),
                x, z, referenceY, targetYaw);
    }

    /**
     * Caches surface results for one plan call, keyed by column, reference height and yaw in
     * tenths of a degree, so 45.04 degrees and 45.0 degrees share key 450.
     */
    private static int cachedSurfaceY(
            ServerLevel level, VehicleEntity vehicle,
            VehicleTraversalProfile profile, List<Vec3> contactOffsets,
            Map<SurfaceKey, Integer> surfaceCache, int x, int z,
            int referenceY, float targetYaw) {
        SurfaceKey key = new SurfaceKey(
                x, z, referenceY, Math.round(wrapDegrees(targetYaw) * 10.0F));
        Integer cached = surfaceCache.get(key);
        if (cached != null) return cached;
        int surfaceY = surfaceY(level, vehicle, profile, contactOffsets,
                x, z, referenceY, targetYaw);
        surfaceCache.put(key, surfaceY);
        return surfaceY;
    }

    /**
     * Ships look for a water surface; every other kind uses the ground scan with its footprint
     * check and with water treated as blocking.
     */
    private static int surfaceY(ServerLevel level, VehicleEntity vehicle,
                                VehicleTraversalProfile profile, List<Vec3> contactOffsets,
                                int x, int z, int referenceY, float targetYaw) {
        if (supportsWaterMovement(vehicle)) {
            return waterSurfaceY(level, vehicle, x, z, referenceY);
        }
        return groundSurfaceY(
                level, vehicle, profile, contactOffsets, x, z, referenceY,
                targetYaw, false, false);
    }

    /**
     * Tries heights in the order same level, then alternately up and down by one, two and so on
     * within the profile's step limits. For maxStepUp 1 and maxStepDown 2 the order is 0, +1, -1,
     * -2. The first height with clear footprint, enough ground support and no blocking water wins,
     * so the same level is preferred.
     */
    private static int groundSurfaceY(
            ServerLevel level,
            VehicleEntity vehicle,
            VehicleTraversalProfile profile,
            List<Vec3> contactOffsets,
            int x,
            int z,
            int referenceY,
            float targetYaw,
            boolean allowWaterSurface,
            boolean footprintAlreadyChecked) {
        int maxUp = Math.max(0, (int) Math.floor(profile.maxStepUp() + 1.0E-6D));
        int maxDown = Math.max(
                0, (int) Math.floor(profile.maxStepDown() + 1.0E-6D));
        List<Integer> yCandidates = new ArrayList<>();
        yCandidates.add(0);
        for (int offset = 1;
             offset <= Math.max(maxUp, maxDown);
             offset++) {
            if (offset <= maxUp) {
                yCandidates.add(offset);
            }
            if (offset <= maxDown) {
                yCandidates.add(-offset);
            }
        }
        for (int yOffset : yCandidates) {
            int y = referenceY + yOffset;
            // Heights at or below the level's lower bound are skipped outright.
            if (y <= level.m_141937_()) continue;
            if (!footprintAlreadyChecked
                    && !hasFootprintClearance(
                    level, vehicle, profile,
                    x + 0.5D, y, z + 0.5D, targetYaw)) {
                continue;
            }
            if (hasGroundSupport(
                    level, vehicle, x, y, z, y != referenceY, targetYaw,
                    profile, contactOffsets)
                    && (allowWaterSurface
                    || !VehicleWaterAvoidancePolicy.blocksGroundRoute(
                            profile.kind(),
                            groundWaterContactCount(
                                    level, profile, contactOffsets,
                                    x + 0.5D, y, z + 0.5D, targetYaw)))) {
                return y;
            }
        }
        return NO_SURFACE;
    }

    /**
     * A ship's surface is the first of the offsets 0, +1, -1, +2, -2 where its box fits and the
     * block below holds fluid.
     */
    private static int waterSurfaceY(ServerLevel level, VehicleEntity vehicle, int x, int z, int referenceY) {
        int[] candidates = {0, 1, -1, 2, -2};
        for (int offset : candidates) {
            int y = referenceY + offset;
            if (y <= level.m_141937_()) continue;
            if (hasEntityClearance(level, vehicle, x, y, z)
                    && isNavigableWater(level, new BlockPos(x, y - 1, z))) {
                return y;
            }
        }
        return NO_SURFACE;
    }

    /**
     * True only for a non-empty fluid in the checked tag; a null fluid state also returns false.
     */
    private static boolean isNavigableWater(ServerLevel level, BlockPos position) {
        FluidState fluid = level.m_6425_(position);
        return fluid != null
                && !fluid.m_76178_()
                && fluid.m_205070_(FluidTags.f_13131_);
    }

    /**
     * Counts water at the centre and at each contact point rotated to the target yaw; ships always
     * report 0 since water is their ground.
     */
    private static int groundWaterContactCount(
            ServerLevel level,
            VehicleTraversalProfile profile,
            List<Vec3> contactOffsets,
            double x,
            int y,
            double z,
            float targetYaw) {
        if (profile.kind() == VehicleTraversalProfile.Kind.SHIP) {
            return 0;
        }
        int count = isWaterAtGroundContact(level, x, y, z) ? 1 : 0;
        for (Vec3 offset : contactOffsets) {
            VehicleTerrainSupportPolicy.Contact contact =
                    VehicleTerrainSupportPolicy.rotateContact(
                            SuperbVehicleRuntimeAccess.x(offset),
                            SuperbVehicleRuntimeAccess.z(offset),
                            targetYaw);
            if (isWaterAtGroundContact(
                    level, x + contact.x(), y, z + contact.z())) {
                count++;
            }
        }
        return count;
    }

    /**
     * A contact touches water when either its own block or the block beneath holds the checked
     * fluid.
     */
    private static boolean isWaterAtGroundContact(
            ServerLevel level, double x, int y, double z) {
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        return isNavigableWater(level, new BlockPos(blockX, y, blockZ))
                || isNavigableWater(level, new BlockPos(blockX, y - 1, blockZ));
    }

    private static boolean hasGroundSupport(ServerLevel level, VehicleEntity vehicle, int x, int y, int z) {
        VehicleTraversalProfile profile = VehicleTraversalProfile.from(vehicle);
        return hasGroundSupport(
                level, vehicle, x, y, z, false, vehicle.m_146908_(),
                profile, terrainContactOffsets(vehicle, profile));
    }

    /**
     * Counts contact points whose small box (0.36 wide, reaching 0.65 below and 0.05 above the
     * height) hits terrain, meaning the ground holds that corner. The support policy may decide
     * early once the required count is met or can no longer be reached; otherwise the final count
     * decides.
     */
    private static boolean hasGroundSupport(
            ServerLevel level,
            VehicleEntity vehicle,
            int x,
            int y,
            int z,
            boolean steppingUpOrDown,
            float targetYaw,
            VehicleTraversalProfile profile,
            List<Vec3> terrainCompat) {
        double centerX = x + 0.5D;
        double centerZ = z + 0.5D;
        int blockingContacts = 0;
        int remainingContacts = terrainCompat.size();
        int requiredSupport = VehicleTerrainSupportPolicy.requiredContacts(
                profile.kind(), remainingContacts, steppingUpOrDown);
        for (Vec3 offset : terrainCompat) {
            VehicleTerrainSupportPolicy.Contact contact =
                    VehicleTerrainSupportPolicy.rotateContact(
                            SuperbVehicleRuntimeAccess.x(offset),
                            SuperbVehicleRuntimeAccess.z(offset),
                            targetYaw);
            double contactX = centerX + contact.x();
            double contactZ = centerZ + contact.z();
            AABB supportSearch = new AABB(
                    contactX - 0.18D,
                    y - 0.65D,
                    contactZ - 0.18D,
                    contactX + 0.18D,
                    y + 0.05D,
                    contactZ + 0.18D);
            if (!SuperbVehicleRuntimeAccess.noCollision(level, vehicle, supportSearch)) {
                blockingContacts++;
            }
            remainingContacts--;
            int decision = VehicleSupportDecision.decide(
                    blockingContacts, remainingContacts, requiredSupport);
            if (decision != 0) {
                return decision > 0;
            }
        }
        return blockingContacts >= requiredSupport;
    }

    /**
     * Uses the vehicle's own terrain contact points when at least two are available, and on any
     * error or shortage falls back to four corners at 0.32 of width and length (never under 0.25):
     * a 3 by 6 body gives offsets of 0.96 and 1.92.
     */
    private static List<Vec3> terrainContactOffsets(
            VehicleEntity vehicle, VehicleTraversalProfile profile) {
        try {
            List<Vec3> terrainCompat = vehicle.computed().getTerrainCompat();
            if (terrainCompat != null && terrainCompat.size() >= 2) {
                return terrainCompat;
            }
        } catch (Throwable ignored) {
            // Conservative four-corner fallback below.
        }
        double halfWidth = Math.max(0.25D, profile.width() * 0.32D);
        double halfLength = Math.max(0.25D, profile.length() * 0.32D);
        return List.of(
                new Vec3(-halfWidth, 0.0D, -halfLength),
                new Vec3(-halfWidth, 0.0D, halfLength),
                new Vec3(halfWidth, 0.0D, -halfLength),
                new Vec3(halfWidth, 0.0D, halfLength));
    }

    /**
     * Keeps the target's height but moves it along the line from start. Example: start (0,0),
     * target (72,0) is 72 away, so factor 0.5 gives (36, target y, 0).
     */
    private static Vec3 clampPlanningDistance(Vec3 start, Vec3 target, double maxDistance) {
        double dx = SuperbVehicleRuntimeAccess.x(target) - SuperbVehicleRuntimeAccess.x(start);
        double dz = SuperbVehicleRuntimeAccess.z(target) - SuperbVehicleRuntimeAccess.z(start);
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance <= maxDistance || distance <= 1.0E-6D) return target;
        double factor = maxDistance / distance;
        return new Vec3(
                SuperbVehicleRuntimeAccess.x(start) + dx * factor,
                SuperbVehicleRuntimeAccess.y(target),
                SuperbVehicleRuntimeAccess.z(start)
                        + dz * factor);
    }

    /**
     * With a grid step of 1 this is a floor to the block: 3.7 becomes 3 and -0.3 becomes -1.
     */
    private static int snap(double coordinate) {
        int value = (int) Math.floor(coordinate);
        return Math.floorDiv(value, GRID_STEP) * GRID_STEP;
    }

    /**
     * Starts from 1 and subtracts heading, height and pitch terms capped at 0.45, 0.35 and 0.35,
     * with 0.25 as the floor. Example: 90 degrees of yaw error (0.45), a 1-block rise (0.18) and
     * 30 degrees of pitch (0.175) leave 0.195, raised to 0.25.
     */
    private static double terrainSpeedFactor(
            float yawError, double heightDelta, float targetPitch) {
        return Math.max(0.25D,
                1.0D - Math.min(0.45D, Math.abs(yawError) / 180.0D)
                        - Math.min(0.35D, Math.abs(heightDelta) * 0.18D)
                        - Math.min(0.35D,
                        (Float.isFinite(targetPitch)
                                ? Math.abs(targetPitch) : 0.0D) / 60.0D * 0.35D));
    }

    /**
     * Straight-line grid distance times 2, matching the 2.0 cost of a straight step.
     */
    private static double heuristic(int x, int z, int goalX, int goalZ) {
        double dx = goalX - x;
        double dz = goalZ - z;
        return Math.sqrt(dx * dx + dz * dz) * 2.0D;
    }

    private static double horizontalDistanceSquared(Vec3 a, Vec3 b) {
        double dx = SuperbVehicleRuntimeAccess.x(a) - SuperbVehicleRuntimeAccess.x(b);
        double dz = SuperbVehicleRuntimeAccess.z(a) - SuperbVehicleRuntimeAccess.z(b);
        return dx * dx + dz * dz;
    }

    private static long elapsedMicros(long searchStarted) {
        return Math.max(0L, (System.nanoTime() - searchStarted) / 1_000L);
    }

    /**
     * Folds an angle into [-180, 180): 190 becomes -170, -190 becomes 170 and 540 becomes -180.
     */
    private static float wrapDegrees(float value) {
        float wrapped = value % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    private enum TraversalProbe { CLEAR, OBSTACLE, SLOPE, NO_SUPPORT }

    /**
     * Identifies one swept move; the parent heading and root flag are part of the key because they
     * set the yaw the sweep starts from.
     */
    private record EdgeKey(
            int fromX, int fromY, int fromZ,
            int parentDirectionX, int parentDirectionZ, boolean isRoot,
            int toX, int toY, int toZ) {
    }

    private record SurfaceKey(int x, int z, int referenceY, int targetYawDecidegrees) {
    }

    /**
     * Search state key; straight steps are clamped to 0..6 exactly as in SearchNode, so keys built
     * from a node and for a new state agree.
     */
    private record NodeKey(
            int x,
            int y,
            int z,
            int directionX,
            int directionZ,
            int straightSteps) {
        private NodeKey {
            straightSteps = Math.max(0, Math.min(6, straightSteps));
        }
    }

    /**
     * INACTIVE lets normal steering continue, while STOPPED keeps escape in control with input 0.
     */
    private record WaterEscapeDecision(boolean active, short input) {
        private static final WaterEscapeDecision INACTIVE =
                new WaterEscapeDecision(false, (short) 0);
        private static final WaterEscapeDecision STOPPED =
                new WaterEscapeDecision(true, (short) 0);
    }

    /**
     * Immutable A* node: cost is the accumulated path cost, score adds the heuristic, and the
     * parent chain rebuilds the path; straight steps are clamped to 0..6.
     */
    private static final class SearchNode {
        final int x;
        final int y;
        final int z;
        final double cost;
        final double score;
        final SearchNode parent;
        final int directionX;
        final int directionZ;
        final int straightSteps;

        SearchNode(int x, int y, int z, double cost, double score, SearchNode parent, int directionX, int directionZ,
                   int straightSteps) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.cost = cost;
            this.score = score;
            this.parent = parent;
            this.directionX = directionX;
            this.directionZ = directionZ;
            this.straightSteps = Math.max(0, Math.min(6, straightSteps));
        }

        double score() {
            return score;
        }
    }

    /**
     * Result of one search: waypoints in driving order (empty when nothing beat the start),
     * whether the goal was reached or a limit stopped it, the polled node count, and the
     * diagnostic detail, which becomes "none" when null.
     */
    private static final class PathPlan {
        final List<Vec3> waypoints;
        final boolean reachedGoal;
        final boolean searchLimitReached;
        final int visitedNodes;
        final String searchDetail;

        PathPlan(List<Vec3> waypoints, boolean reachedGoal,
                 boolean searchLimitReached, int visitedNodes,
                 String searchDetail) {
            this.waypoints = waypoints;
            this.reachedGoal = reachedGoal;
            this.searchLimitReached = searchLimitReached;
            this.visitedNodes = Math.max(0, visitedNodes);
            this.searchDetail = searchDetail == null ? "none" : searchDetail;
        }
    }
}
