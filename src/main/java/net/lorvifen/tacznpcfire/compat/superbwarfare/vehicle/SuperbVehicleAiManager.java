/*
 * Runs the autonomous AI for SuperbWarfare vehicles from a per-vehicle tick hook, keeping each
 * vehicle's settings and progress in a SuperbVehicleAiState fetched from SuperbVehicleAiStorage.
 * Each tick first handles the server-wide switch, a disabled or OFF state, and passengers who are
 * not autonomous crew. It then picks a target, lets the weapon controller act, and derives a
 * destination from the mode, orders and combat rules. The helicopter, fixed-wing or ground
 * navigator turns that destination into an input mask for processInput, and arrival handling moves
 * patrols, roaming and orders forward. initialize must run once before tick, the
 * passengerless-input checks or onDamaged do anything, since each of them returns early until it
 * has; any exception during a tick turns the AI off for that vehicle.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.ServerAiSettings;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbWarfareMixinStatus;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityMountEvent;

/**
 * Holds only static members, and the private constructor blocks instances; the warning flags below
 * are per process, shared by every vehicle rather than kept per vehicle.
 */
public final class SuperbVehicleAiManager {
    /**
     * The roaming-destination loop in wanderDestination runs this many times per decision; with 1,
     * a null candidate goes straight to the retry delay set from the path failure streak.
     */
    private static final int WANDER_PATH_ATTEMPTS = 1;

    /**
     * logSurfaceMovementTrace writes a trace for a surface vehicle at most once per this many game
     * ticks, tracked per vehicle in state.nextSurfaceMovementTraceTick. It is not gated by the
     * debug flag.
     */
    private static final long SURFACE_MOVEMENT_TRACE_INTERVAL_TICKS = 100L;

    /**
     * Set once by initialize. tick, onDamaged and the three allowsPassengerless checks all return
     * early or false until it is true; mutate and handleCompatibilityFailure do not check it.
     */
    private static boolean initialized;

    /**
     * Ensures the warning about unverified ground movement support is logged only once per
     * process, no matter how many vehicles hit it.
     */
    private static boolean movementAbiWarningLogged;

    /**
     * Ensures the helicopter warning is logged once per process; every later tick still sets the
     * failure reason on each affected vehicle's state.
     */
    private static boolean helicopterAbiWarningLogged;

    /**
     * Ensures the fixed-wing warning is logged once per process, like the ground and helicopter
     * flags above.
     */
    private static boolean fixedWingAbiWarningLogged;

    /**
     * Only the first compatibility failure writes a warning; later failures still disable their
     * own vehicle, but silently.
     */
    private static boolean runtimeFailureLogged;

    private SuperbVehicleAiManager() {
    }

    /**
     * Idempotent and synchronized, so the mount and command listeners are added to the Forge bus
     * exactly once even if several callers race to initialize.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        MinecraftForge.EVENT_BUS.addListener(SuperbVehicleAiManager::onRegisterCommands);
        MinecraftForge.EVENT_BUS.addListener(SuperbVehicleAiManager::onEntityMount);
    }

    /**
     * Entry point per vehicle tick. It needs both the general and the tick-hook support flags from
     * SuperbWarfareMixinStatus, and any Throwable from the tick body disables the AI on that
     * vehicle instead of propagating.
     */
    public static void tick(VehicleEntity entity) {
        if (!initialized) {
            return;
        }
        if (!SuperbWarfareMixinStatus.latestAbiVerified()
                || !SuperbWarfareMixinStatus.vehicleTickHookVerified()) {
            return;
        }
        try {
            tickInternal(entity);
        } catch (Throwable throwable) {
            disableAfterRuntimeFailure(entity, throwable);
        }
    }

    /**
     * Works through a fixed order: global switch, disabled state, home capture, passenger
     * suspension, energy, ammo, targeting, weapon fire, destination choice, navigation, input,
     * logging and arrival. Later steps read state fields written by earlier ones, such as
     * combatRetreatActive set while choosing the destination.
     */
    private static void tickInternal(VehicleEntity entity) {
        // Does nothing when the vehicle's m_9236_().f_46443_ flag is set; the same check guards
        // every other method here that writes state.
        if (entity == null || entity.m_9236_().f_46443_) {
            return;
        }
        SuperbVehicleAiState state = SuperbVehicleAiStorage.get(entity);
        long gameTime = entity.m_9236_().m_46467_();
        // While the server-wide VEHICLE_AI feature is off, cleanup runs once per switch-off thanks
        // to globalAiSuspended, and controls are only zeroed when no one or autonomous crew holds
        // the controller seat, so a person's own inputs are left alone.
        if (!globalAiEnabled()) {
            if (!state.globalAiSuspended) {
                state.globalAiSuspended = true;
                Entity passenger = entity.m_146895_();
                if (passenger == null || SuperbVehicleCrewPolicy.isAutonomousCrewController(entity, passenger)) {
                    if (state.hasActiveWeaponChannel()) {
                        SuperbVehicleWeaponController.stopAiming(entity, state, gameTime);
                    }
                    if (state.enabled) {
                        // Input is zeroed only when the AI was enabled, so a vehicle the AI never
                        // drove keeps whatever input it had.
                        entity.processInput((short) 0);
                    }
                    clearAutonomousFlightControls(entity);
                }
                SuperbVehicleAmmoController.suspend(entity, state);
                state.resetWeaponFireControl();
                state.targetUuid = null;
                state.resetDriveRecovery();
                state.invalidatePath("GLOBAL_AI_OFF");
            }
            return;
        }
        // On the first tick after the server switch returns, drive recovery and the stored path
        // are dropped so the vehicle replans from where it is now.
        if (state.globalAiSuspended) {
            state.globalAiSuspended = false;
            state.resetDriveRecovery();
            state.invalidatePath("GLOBAL_AI_RESUMED");
        }
        // Crew upkeep runs before the enabled check, so it happens even for vehicles whose AI is
        // off.
        SuperbVehicleCrewPolicy.maintain(entity, state);
        // A disabled or OFF vehicle has its drive, helicopter and fixed-wing control fields reset
        // every tick; fixed-wing state goes back to STARTUP with tick 0, so the next time the AI
        // is enabled the aircraft starts from startup again.
        if (!state.enabled || state.mode == SuperbVehicleAiMode.OFF) {
            state.resetDriveControl();
            state.helicopterBrakingActive = false;
            state.helicopterGeofenceReturnActive = false;
            state.helicopterTurningActive = false;
            state.helicopterCommandedSpeed = 0.0D;
            state.helicopterDesiredPitch = 0.0D;
            state.fixedWingFlightState = SuperbFixedWingFlightPolicy.FlightState.STARTUP;
            state.fixedWingStateSinceTick = 0L;
            state.fixedWingGeofenceReturnActive = false;
            state.fixedWingDesiredPitch = 0.0D;
            state.fixedWingDesiredRoll = 0.0D;
            // A live weapon channel is closed through stopAiming; otherwise only the fire-control
            // fields are reset.
            if (state.hasActiveWeaponChannel()) {
                SuperbVehicleWeaponController.stopAiming(entity, state, gameTime);
            } else {
                state.resetWeaponFireControl();
            }
            clearAutonomousFlightControls(entity);
            return;
        }
        // The first enabled tick without a home stores the current dimension and position as home
        // and saves them, so leash and RETURN_HOME logic have an anchor.
        if (state.homePosition == null) {
            state.homeDimension = dimensionId(entity);
            state.homePosition = entity.m_20182_();
            SuperbVehicleAiStorage.save(entity, state);
        }
        // Player passengers are ejected on every enabled tick, so no player stays aboard while the
        // AI drives.
        ejectPlayerPassengers(entity);
        Entity controller = entity.m_146895_();
        // A controller that isn't autonomous crew suspends the AI. resumeAfterTick is pushed to
        // now + 20 on each such tick, so driving resumes 20 ticks after that controller leaves;
        // drive recovery is reset only on the first suspended tick.
        if (controller != null && !SuperbVehicleCrewPolicy.isAutonomousCrewController(entity, controller)) {
            SuperbVehicleAmmoController.suspend(entity, state);
            if (!state.suspendedForPassenger) {
                state.resetDriveRecovery();
            }
            state.suspendedForPassenger = true;
            state.resumeAfterTick = gameTime + 20L;
            state.lastInputMask = 0;
            state.setNavigationFailureReason("PLAYER_OR_PASSENGER_CONTROL");
            SuperbVehicleWeaponController.stopAiming(entity, state, gameTime);
            return;
        }
        // During the 20-tick grace period after the controller leaves, keyboard and mouse inputs
        // are held at zero and weapons stay lowered on every tick.
        if (state.suspendedForPassenger && gameTime < state.resumeAfterTick) {
            state.lastInputMask = 0;
            SuperbVehicleWeaponController.stopAiming(entity, state, gameTime);
            entity.processInput((short) 0);
            SuperbHelicopterNavigator.clearMouseInput(entity);
            SuperbFixedWingNavigator.clearMouseInput(entity);
            return;
        }
        state.suspendedForPassenger = false;
        // The movement kind is resolved from engine info on every tick, and exactly one of the
        // three booleans below can be true; other kinds fall to the final else branch.
        SuperbVehicleMovementKind movementKind = SuperbVehicleMovementKind.resolve(entity.getEngineInfo());
        boolean isHelicopter = movementKind == SuperbVehicleMovementKind.HELICOPTER;
        boolean isFixedWing = movementKind == SuperbVehicleMovementKind.FIXED_WING;
        boolean isGround = movementKind == SuperbVehicleMovementKind.SURFACE;

        // Runs before the navigators so powered vehicles are never stalled for lack of energy.
        maintainAutonomousEnergy(entity);

        SuperbVehicleAmmoController.maintain(entity, state, gameTime);

        // The target is chosen before the weapon tick, and the weapon tick runs before the
        // destination, because movementDestination asks the weapon controller how well the current
        // target can be engaged.
        Entity target = SuperbVehicleTargeting.updateTarget(entity, state, gameTime);
        boolean activeWeaponFire = SuperbVehicleWeaponController.tick(entity, state, target, gameTime);
        Vec3 destination = movementDestination(entity, state, target, gameTime);
        // movementDestination clears combatRetreatActive first and only retreatDestination sets it
        // again, so retreat bookkeeping is wiped whenever this tick did not choose a retreat.
        if (!state.combatRetreatActive) {
            state.resetCombatRetreat();
        }
        // navigationEvaluated stays false unless a navigator actually steered toward the
        // destination; the weapon-fire pause branches and unverified-support branches leave it
        // false, which turns handleArrival into a no-op.
        short inputMask = 0;
        Vec3 logDestination = destination;
        boolean helicopterArrived = false;
        boolean helicopterArrivalEligible = false;
        boolean fixedWingArrived = false;
        boolean fixedWingArrivalEligible = false;
        boolean navigationEvaluated = false;
        // A helicopter that is firing steers toward its own current position, so it holds station
        // while shooting; its arrival flags are not read.
        if (activeWeaponFire && isHelicopter) {
            state.lastMovementDecision = "WEAPON_FIRE_PAUSE";
            if (!SuperbWarfareMixinStatus.helicopterEngineAbiVerified()) {
                state.setNavigationFailureReason("HELICOPTER_ENGINE_ABI_NOT_VERIFIED");
                SuperbHelicopterNavigator.clearMouseInput(entity);
            } else {
                SuperbHelicopterNavigator.ControlFrame control = SuperbHelicopterNavigator.steer(entity, state, entity.m_20182_(), target, gameTime);
                inputMask = control.inputMask();
                logDestination = control.flightDestination();
                entity.mouseInput(control.mouseX(), control.mouseY());
                logHelicopterNavigation(entity, state, control, gameTime);
            }
        } else if (activeWeaponFire && isGround) {
            state.lastMovementDecision = "WEAPON_FIRE_PAUSE";
            inputMask = SuperbVehicleNavigator.stopForWeaponFire(entity, state, gameTime);
        } else if (isHelicopter) {
            if (!SuperbWarfareMixinStatus.helicopterEngineAbiVerified()) {
                state.setNavigationFailureReason("HELICOPTER_ENGINE_ABI_NOT_VERIFIED");
                SuperbHelicopterNavigator.clearMouseInput(entity);
                if (!helicopterAbiWarningLogged) {
                    helicopterAbiWarningLogged = true;
                    TaczNpcFireMod.warn("SuperbWarfare autonomous helicopter movement disabled: helicopter controller-reset ABI was not verified.");
                }
            } else {
                // The control frame carries the input mask, the flight destination used in logs,
                // arrival flags and mouse deltas; the mouse deltas are applied straight to the
                // vehicle.
                SuperbHelicopterNavigator.ControlFrame control = SuperbHelicopterNavigator.steer(entity, state, destination, target, gameTime);
                inputMask = control.inputMask();
                logDestination = control.flightDestination();
                helicopterArrived = control.arrived();
                helicopterArrivalEligible = control.arrivalEligible();
                navigationEvaluated = true;
                entity.mouseInput(control.mouseX(), control.mouseY());
                logHelicopterNavigation(entity, state, control, gameTime);
            }
        } else if (isFixedWing) {
            if (!SuperbWarfareMixinStatus.fixedWingEngineAbiVerified()) {
                state.setNavigationFailureReason("FIXED_WING_ENGINE_ABI_NOT_VERIFIED");
                SuperbFixedWingNavigator.clearMouseInput(entity);
                if (!fixedWingAbiWarningLogged) {
                    fixedWingAbiWarningLogged = true;
                    TaczNpcFireMod.warn("SuperbWarfare autonomous fixed-wing movement disabled: aircraft passenger-reset ABI was not verified.");
                }
            } else {
                SuperbFixedWingNavigator.ControlFrame control = SuperbFixedWingNavigator.steer(entity, state, destination, target, gameTime);
                inputMask = control.inputMask();
                logDestination = control.flightDestination();
                fixedWingArrived = control.arrived();
                fixedWingArrivalEligible = control.arrivalEligible();
                navigationEvaluated = true;
                entity.mouseInput(control.mouseX(), control.mouseY());
                logFixedWingNavigation(entity, state, control, gameTime);
            }
        } else if (isGround && destination != null) {
            if (!SuperbWarfareMixinStatus.groundEngineAbiVerified()) {
                state.setNavigationFailureReason("GROUND_ENGINE_ABI_NOT_VERIFIED");
                if (!movementAbiWarningLogged) {
                    movementAbiWarningLogged = true;
                    TaczNpcFireMod.warn("SuperbWarfare autonomous ground movement disabled: wheel/track/ship passenger-reset ABI was not verified.");
                }
            } else {
                navigationEvaluated = true;
                inputMask = state.combatRetreatActive
                        ? SuperbVehicleNavigator.steerEmergencyRetreat(entity, state, destination, state.combatRetreatThreatPosition, gameTime)
                        : SuperbVehicleNavigator.steer(entity, state, destination, gameTime);
                handleCombatRetreatNavigationFailure(state, gameTime);
                handleAutonomousNavigationFailure(state, destination, entity.m_19879_(), gameTime);
                // If the navigator produced no input and has no coarse path, recoverWithoutPath
                // gets a chance to free the vehicle, for example after the path search failed.
                if (inputMask == 0 && state.coarsePath.isEmpty()) {
                    inputMask = SuperbVehicleNavigator.recoverWithoutPath(entity, state, gameTime);
                }
            }
        } else if (isGround) {
            if (SuperbWarfareMixinStatus.groundEngineAbiVerified()) {
                navigationEvaluated = true;
                inputMask = SuperbVehicleNavigator.recoverWithoutPath(entity, state, gameTime);
            }
            if (inputMask == 0) {
                state.resetDriveControl();
            }
        } else {
            SuperbHelicopterNavigator.clearMouseInput(entity);
            SuperbFixedWingNavigator.clearMouseInput(entity);
            state.resetDriveControl();
            if (destination != null) {
                state.setNavigationFailureReason("MOVEMENT_CONTROLLER_UNAVAILABLE");
            }
        }
        // The mask is stored before processInput, so the status command and the passenger checks
        // see what was actually applied this tick.
        state.lastInputMask = inputMask;
        logNavigationFailure(entity, state, logDestination, inputMask, gameTime);
        entity.processInput(inputMask);
        // A nonzero mask starts the engine for every kind except helicopters, and never on a
        // wreck.
        if (inputMask != 0 && !entity.isWreck() && !isHelicopter) {
            entity.setEngineStart(true);
        }
        logSurfaceMovementTrace(entity, state, movementKind, target, logDestination, inputMask, gameTime);
        // A null destination is passed unless a navigator evaluated this tick, which keeps
        // weapon-fire pauses and unverified support from counting as arrival.
        handleArrival(entity, state, navigationEvaluated ? destination : null, gameTime,
                isHelicopter, helicopterArrived, helicopterArrivalEligible,
                isFixedWing, fixedWingArrived, fixedWingArrivalEligible);
    }

    /**
     * Writes one debug line per vehicle at most every 40 ticks, and only when state.debug is set;
     * nextDebugLogTick is shared with the fixed-wing logger.
     */
    private static void logHelicopterNavigation(VehicleEntity entity, SuperbVehicleAiState state,
                                                SuperbHelicopterNavigator.ControlFrame control, long gameTime) {
        if (!state.debug || gameTime < state.nextDebugLogTick) {
            return;
        }
        state.nextDebugLogTick = gameTime + 40L;
        Vec3 position = entity.m_20182_();
        Vec3 flightDestination = control.flightDestination();
        // Locale.ROOT keeps the decimal separator a dot whatever the server locale is, so the log
        // lines stay easy to parse.
        String destination = flightDestination == null
                ? "none"
                : String.format(Locale.ROOT, "(%.2f,%.2f,%.2f)", SuperbVehicleRuntimeAccess.x(flightDestination), SuperbVehicleRuntimeAccess.y(flightDestination), SuperbVehicleRuntimeAccess.z(flightDestination));
        TaczNpcFireMod.log(String.format(
                Locale.ROOT,
                "helicopter-nav id=%d type=%s mode=%s flight=%s reason=%s pos=(%.2f,%.2f,%.2f) dest=%s homeDistance=%.2f guardRadius=%.2f speedH=%.3f targetH=%.3f commandH=%.3f speedV=%.3f closing=%.3f agl=%.2f predictedAgl=%.2f terrainMaxY=%d terrainKnown=%s blocked=%s yaw=%.1f desiredYaw=%.1f yawError=%.1f mouseX=%.3f pitch=%.1f desiredPitch=%.1f altitudeError=%.2f mouseY=%.3f hover=%s input=%d arrived=%s",
                entity.m_19879_(),
                entity.getClass().getSimpleName(),
                state.mode,
                control.flightState(),
                state.lastNavigationFailureReason,
                SuperbVehicleRuntimeAccess.x(position),
                SuperbVehicleRuntimeAccess.y(position),
                SuperbVehicleRuntimeAccess.z(position),
                destination,
                control.homeDistance(),
                state.guardRadius,
                control.horizontalSpeed(),
                control.targetHorizontalSpeed(),
                control.commandedHorizontalSpeed(),
                control.verticalSpeed(),
                control.closingSpeed(),
                control.currentClearance(),
                control.predictedClearance(),
                control.lookaheadSurfaceY(),
                control.terrainKnown(),
                control.blocked(),
                control.currentYaw(),
                control.desiredYaw(),
                control.yawError(),
                control.mouseX(),
                entity.m_146909_(),
                control.desiredPitch(),
                control.altitudeError(),
                control.mouseY(),
                control.hoverRequested(),
                control.inputMask(),
                control.arrived()));
    }

    /**
     * Same throttle as the helicopter logger; the type field comes from m_6095_ rather than the
     * Java class name.
     */
    private static void logFixedWingNavigation(VehicleEntity entity, SuperbVehicleAiState state,
                                               SuperbFixedWingNavigator.ControlFrame control, long gameTime) {
        if (!state.debug || gameTime < state.nextDebugLogTick) {
            return;
        }
        state.nextDebugLogTick = gameTime + 40L;
        Vec3 position = entity.m_20182_();
        Vec3 flightDestination = control.flightDestination();
        String destination = flightDestination == null
                ? "none"
                : String.format(Locale.ROOT, "(%.2f,%.2f,%.2f)", SuperbVehicleRuntimeAccess.x(flightDestination), SuperbVehicleRuntimeAccess.y(flightDestination), SuperbVehicleRuntimeAccess.z(flightDestination));
        TaczNpcFireMod.log(String.format(
                Locale.ROOT,
                "fixed-wing-nav id=%d type=%s mode=%s flight=%s reason=%s pos=(%.2f,%.2f,%.2f) dest=%s speedH=%.3f speedV=%.3f clearance=%.2f predicted=%.2f terrainMaxY=%d terrainKnown=%s geofence=%s yaw=%.1f desiredYaw=%.1f yawError=%.1f pitch=%.1f desiredPitch=%.1f roll=%.1f desiredRoll=%.1f mouse=(%.3f,%.3f) input=%d arrived=%s",
                entity.m_19879_(),
                entity.m_6095_(),
                state.mode,
                control.flightState(),
                state.lastNavigationFailureReason,
                SuperbVehicleRuntimeAccess.x(position),
                SuperbVehicleRuntimeAccess.y(position),
                SuperbVehicleRuntimeAccess.z(position),
                destination,
                control.horizontalSpeed(),
                control.verticalSpeed(),
                control.currentClearance(),
                control.predictedClearance(),
                control.lookaheadSurfaceY(),
                control.terrainKnown(),
                control.geofenceReturn(),
                control.currentYaw(),
                control.desiredYaw(),
                control.yawError(),
                entity.m_146909_(),
                control.desiredPitch(),
                entity.getRoll(),
                control.desiredRoll(),
                control.mouseX(),
                control.mouseY(),
                control.inputMask(),
                control.arrived()));
    }

    /**
     * A summary is written only when debug is on and the reason is loggable, either by
     * SuperbVehicleDrivePolicy or because it is WATER_ESCAPE_ENCLOSED; whether to emit it now is
     * decided by the policy from the previous reason, whether the destination changed, and the
     * next summary tick.
     */
    private static void logNavigationFailure(VehicleEntity entity, SuperbVehicleAiState state, Vec3 destination, short inputMask, long gameTime) {
        String reason = state.lastNavigationFailureReason;
        boolean loggable = SuperbVehicleDrivePolicy.shouldLogNavigationFailure(reason)
                || "WATER_ESCAPE_ENCLOSED".equals(reason);
        // Leaving the failure state, or turning debug off, clears the remembered reason and
        // destination, so the next failure logs right away instead of waiting out the summary
        // interval.
        if (!state.debug || !loggable) {
            clearNavigationFailureLogState(state);
            return;
        }
        boolean destinationChanged = destinationChanged(destination, state.lastLoggedNavigationFailureDestination);
        if (!SuperbVehicleDrivePolicy.shouldEmitNavigationFailureLog(
                true, true, reason, state.lastLoggedNavigationFailureReason, destinationChanged, gameTime,
                state.nextNavigationFailureLogTick)) {
            return;
        }
        state.nextNavigationFailureLogTick = SuperbVehicleDrivePolicy.nextNavigationFailureSummaryTick(gameTime);
        state.lastLoggedNavigationFailureReason = reason;
        state.lastLoggedNavigationFailureDestination = destination;
        Vec3 position = entity.m_20182_();
        String destinationText = destination == null
                ? "none"
                : String.format(Locale.ROOT, "(%.2f,%.2f,%.2f)", SuperbVehicleRuntimeAccess.x(destination), SuperbVehicleRuntimeAccess.y(destination), SuperbVehicleRuntimeAccess.z(destination));
        // The speed field is the horizontal magnitude of m_20184_: x 0.3 and z 0.4 give 0.5, and
        // the vertical part is ignored.
        TaczNpcFireMod.log(String.format(
                Locale.ROOT,
                "vehicle-nav blocked id=%d type=%s mode=%s reason=%s input=%d pos=(%.2f,%.2f,%.2f) dest=%s path=%d/%d reached=%s visited=%d planUs=%d failures=%d yaw=%.1f pitch=%.1f yawError=%.1f speed=%.3f reversing=%s recoveryAttempt=%d",
                entity.m_19879_(),
                entity.getClass().getSimpleName(),
                state.mode,
                reason,
                inputMask,
                SuperbVehicleRuntimeAccess.x(position),
                SuperbVehicleRuntimeAccess.y(position),
                SuperbVehicleRuntimeAccess.z(position),
                destinationText,
                state.pathWaypointIndex,
                state.coarsePath.size(),
                state.lastPathReachedGoal,
                state.lastPathSearchVisitedNodes,
                state.lastPathSearchMicros,
                state.pathFailureStreak,
                entity.m_146908_(),
                entity.m_146909_(),
                state.lastNavigationYawError,
                Math.sqrt(SuperbVehicleRuntimeAccess.x(entity.m_20184_()) * SuperbVehicleRuntimeAccess.x(entity.m_20184_())
                        + SuperbVehicleRuntimeAccess.z(entity.m_20184_()) * SuperbVehicleRuntimeAccess.z(entity.m_20184_())),
                state.reverseRecoveryStartPosition != null,
                state.recoveryAttemptSequence));
    }

    /**
     * The empty reason and null destination mean the next loggable failure always looks new to
     * shouldEmitNavigationFailureLog.
     */
    private static void clearNavigationFailureLogState(SuperbVehicleAiState state) {
        state.nextNavigationFailureLogTick = 0L;
        state.lastLoggedNavigationFailureReason = "";
        state.lastLoggedNavigationFailureDestination = null;
    }

    /**
     * Runs for surface vehicles whether or not debug is set, limited only by
     * SURFACE_MOVEMENT_TRACE_INTERVAL_TICKS; it records the decision, path, drive-phase and engine
     * fields gathered this tick.
     */
    private static void logSurfaceMovementTrace(VehicleEntity entity, SuperbVehicleAiState state,
                                                SuperbVehicleMovementKind movementKind, Entity target,
                                                Vec3 destination, short inputMask, long gameTime) {
        if (movementKind != SuperbVehicleMovementKind.SURFACE
                || gameTime < state.nextSurfaceMovementTraceTick) {
            return;
        }
        state.nextSurfaceMovementTraceTick = gameTime + SURFACE_MOVEMENT_TRACE_INTERVAL_TICKS;
        Vec3 position = entity.m_20182_();
        Vec3 velocity = entity.m_20184_();
        Entity controller = entity.m_146895_();
        String destinationText = vectorLabel(destination);
        String roamDestinationText = vectorLabel(state.wanderDestination);
        String targetText = target == null ? "none"
                : target.m_19879_() + ":" + target.getClass().getSimpleName();
        String controllerText = controller == null ? "none"
                : controller.m_19879_() + ":" + controller.getClass().getSimpleName();
        // Vehicles without energy storage report "none" instead of a number, so getEnergy is only
        // read when storage exists.
        String energyText = entity.hasEnergyStorage()
                ? Integer.toString(entity.getEnergy())
                : "none";
        TaczNpcFireMod.log(String.format(
                Locale.ROOT,
                "vehicle-move trace id=%d type=%s mode=%s decision=%s target=%s dest=%s roam=%s input=%d failure=%s navFailure=%s path=%d/%d reached=%s visited=%d planUs=%d search=%s pos=(%.2f,%.2f,%.2f) speed=%.3f phase=%s targetSpeed=%.3f remaining=%.2f stopDist=%.2f forwardSpeed=%.3f throttle=%.2f energy=%s power=%.3f engine=%s controller=%s groundAbi=%s",
                entity.m_19879_(),
                entity.getClass().getSimpleName(),
                state.mode,
                state.lastMovementDecision,
                targetText,
                destinationText,
                roamDestinationText,
                inputMask,
                state.lastFailureReason,
                state.lastNavigationFailureReason,
                state.pathWaypointIndex,
                state.coarsePath.size(),
                state.lastPathReachedGoal,
                state.lastPathSearchVisitedNodes,
                state.lastPathSearchMicros,
                state.lastPathSearchDetail,
                SuperbVehicleRuntimeAccess.x(position),
                SuperbVehicleRuntimeAccess.y(position),
                SuperbVehicleRuntimeAccess.z(position),
                Math.sqrt(SuperbVehicleRuntimeAccess.x(velocity) * SuperbVehicleRuntimeAccess.x(velocity)
                        + SuperbVehicleRuntimeAccess.z(velocity) * SuperbVehicleRuntimeAccess.z(velocity)),
                state.drivePhase,
                state.driveTargetSpeed,
                state.driveRemainingDistance,
                state.driveStoppingDistance,
                state.driveActualForwardSpeed,
                state.driveThrottle,
                energyText,
                entity.getPower(),
                entity.getEngineStart(),
                controllerText,
                SuperbWarfareMixinStatus.groundEngineAbiVerified()));
    }

    /**
     * Formats a vector as (x,y,z) to two decimals, with "none" for null, using the same
     * root-locale format as the inline destination labels.
     */
    private static String vectorLabel(Vec3 vector) {
        return vector == null ? "none" : String.format(
                Locale.ROOT,
                "(%.2f,%.2f,%.2f)",
                SuperbVehicleRuntimeAccess.x(vector),
                SuperbVehicleRuntimeAccess.y(vector),
                SuperbVehicleRuntimeAccess.z(vector));
    }

    /**
     * Two nulls count as unchanged and exactly one null as changed; otherwise only horizontal
     * position is compared, so a destination that differs only in height does not restart failure
     * logging.
     */
    private static boolean destinationChanged(Vec3 current, Vec3 previous) {
        if (current == null || previous == null) {
            return current != previous;
        }
        return !SuperbVehicleAutonomy.sameHorizontalDestination(current, previous);
    }

    /**
     * A vehicle with energy storage whose energy has reached zero or less is refilled to its
     * maximum, e.g. 0 of 24000 becomes 24000; with a maximum of 0 or less nothing changes, and
     * energy above zero is left as is.
     */
    private static void maintainAutonomousEnergy(VehicleEntity entity) {
        if (!entity.hasEnergyStorage()) {
            return;
        }
        if (entity.getEnergy() > 0) {
            return;
        }
        int maxEnergy = entity.getMaxEnergy();
        if (maxEnergy > 0) {
            entity.setEnergy(maxEnergy);
        }
    }

    /**
     * Turns the AI off for one vehicle and persists that: enabled false, mode OFF, input zeroed, a
     * failure reason set. Every cleanup step is wrapped so this path itself never throws, even
     * when the failure came from the same code it calls.
     */
    private static void disableAfterRuntimeFailure(VehicleEntity entity, Throwable throwable) {
        try {
            if (entity != null && !entity.m_9236_().f_46443_) {
                SuperbVehicleAiState state = SuperbVehicleAiStorage.get(entity);
                state.enabled = false;
                state.mode = SuperbVehicleAiMode.OFF;
                state.lastInputMask = 0;
                state.setNavigationFailureReason("RUNTIME_COMPATIBILITY_FAILURE");
                // stopAiming may fail for the same reason the tick did, so the fallback resets
                // turret sync, aim stability and fire control directly on the state.
                try {
                    SuperbVehicleWeaponController.stopAiming(entity, state, entity.m_9236_().m_46467_());
                } catch (Throwable ignoredCleanup) {
                    state.turretSyncActive = false;
                    state.resetAimStability();
                    state.resetWeaponFireControl();
                }
                entity.processInput((short) 0);
                SuperbHelicopterNavigator.clearMouseInput(entity);
                SuperbFixedWingNavigator.clearMouseInput(entity);
                SuperbVehicleAiStorage.save(entity, state);
            }
        } catch (Throwable ignoredPersistenceFailure) {
            // Cleanup failures are swallowed so the disable path never throws.
        }
        // The warning names the Throwable's class and message; after the first one, disabling
        // still happens but nothing more is logged.
        if (!runtimeFailureLogged) {
            runtimeFailureLogged = true;
            TaczNpcFireMod.warn("SuperbWarfare vehicle AI disabled after a compatibility failure: "
                    + throwable.getClass().getName() + ": " + throwable.getMessage());
        }
    }

    /**
     * Tells callers whether ground input may be applied with no passenger aboard. It needs the
     * general and ground support flags, no outside controller, a non-wreck that supports ground
     * movement, and an enabled, unsuspended state whose mode moves(); unlike the flight checks it
     * does not require the tick-hook flag.
     */
    public static boolean allowsPassengerlessTrackedInput(VehicleEntity entity) {
        if (!initialized || !SuperbWarfareMixinStatus.latestAbiVerified()
                || !SuperbWarfareMixinStatus.groundEngineAbiVerified() || entity == null) {
            return false;
        }
        try {
            Entity controller = entity.m_146895_();
            if ((controller != null
                    && !SuperbVehicleCrewPolicy.isAutonomousCrewController(entity, controller))
                    || entity.isWreck()
                    || !SuperbVehicleNavigator.supportsGroundMovement(entity)) {
                return false;
            }
            SuperbVehicleAiState state = SuperbVehicleAiStorage.get(entity);
            return state.enabled
                    && !state.suspendedForPassenger && state.mode.moves();
        } catch (LinkageError error) {
            disableAfterRuntimeFailure(entity, error);
            return false;
        }
    }

    /**
     * The flight checks accept any mode except OFF, unlike the ground check's moves() test, so a
     * helicopter whose mode does not move can still receive input; they also require the tick-hook
     * flag.
     */
    public static boolean allowsPassengerlessHelicopterInput(VehicleEntity entity) {
        if (!initialized || !SuperbWarfareMixinStatus.latestAbiVerified()
                || !SuperbWarfareMixinStatus.vehicleTickHookVerified()
                || !SuperbWarfareMixinStatus.helicopterEngineAbiVerified() || entity == null) {
            return false;
        }
        try {
            Entity controller = entity.m_146895_();
            if ((controller != null
                    && !SuperbVehicleCrewPolicy.isAutonomousCrewController(entity, controller))
                    || entity.isWreck()
                    || !SuperbHelicopterNavigator.supportsHelicopterMovement(entity)) {
                return false;
            }
            SuperbVehicleAiState state = SuperbVehicleAiStorage.get(entity);
            return state.enabled
                    && !state.suspendedForPassenger
                    && state.mode != SuperbVehicleAiMode.OFF;
        } catch (LinkageError error) {
            disableAfterRuntimeFailure(entity, error);
            return false;
        }
    }

    /**
     * Same rules as the helicopter check, but for vehicles that support fixed-wing movement and
     * with the fixed-wing support flag.
     */
    public static boolean allowsPassengerlessFixedWingInput(VehicleEntity entity) {
        if (!initialized || !SuperbWarfareMixinStatus.latestAbiVerified()
                || !SuperbWarfareMixinStatus.vehicleTickHookVerified()
                || !SuperbWarfareMixinStatus.fixedWingEngineAbiVerified() || entity == null) {
            return false;
        }
        try {
            Entity controller = entity.m_146895_();
            if ((controller != null
                    && !SuperbVehicleCrewPolicy.isAutonomousCrewController(entity, controller))
                    || entity.isWreck()
                    || !SuperbFixedWingNavigator.supportsFixedWingMovement(entity)) {
                return false;
            }
            SuperbVehicleAiState state = SuperbVehicleAiStorage.get(entity);
            return state.enabled
                    && !state.suspendedForPassenger
                    && state.mode != SuperbVehicleAiMode.OFF;
        } catch (LinkageError error) {
            disableAfterRuntimeFailure(entity, error);
            return false;
        }
    }

    /**
     * Public route into the same per-vehicle disable and one-time warning used by tick, for
     * failures caught elsewhere.
     */
    public static void handleCompatibilityFailure(VehicleEntity entity, Throwable throwable) {
        disableAfterRuntimeFailure(entity, throwable);
    }

    /**
     * Records who damaged an AI vehicle so targeting can react. A projectile with an owner
     * (m_19749_) is replaced by that owner, and self-inflicted hits or disabled damage alerts are
     * ignored.
     */
    public static void onDamaged(VehicleEntity entity, Entity source) {
        if (!initialized || !SuperbWarfareMixinStatus.latestAbiVerified()
                || entity == null || source == null || entity.m_9236_().f_46443_) {
            return;
        }
        if (!globalAiEnabled()) {
            return;
        }
        if (source instanceof Projectile projectile && projectile.m_19749_() != null) {
            source = projectile.m_19749_();
        }
        if (source == entity) {
            return;
        }
        SuperbVehicleAiState state = SuperbVehicleAiStorage.get(entity);
        if (!state.enabled || !state.damageAlertEnabled) {
            return;
        }
        state.recordDamageAttacker(source, entity.m_9236_().m_46467_());
    }

    /**
     * Applies a configuration change and then always invalidates the path, autonomous navigation
     * and drive recovery before saving, so any edit makes the vehicle replan. It does nothing
     * while the server-wide AI feature is off, and it ejects player passengers when the result is
     * enabled.
     */
    public static void mutate(VehicleEntity entity, Consumer<SuperbVehicleAiState> consumer) {
        if (!globalAiEnabled()) {
            return;
        }
        if (entity == null || consumer == null || entity.m_9236_().f_46443_) {
            return;
        }
        SuperbVehicleAiState state = SuperbVehicleAiStorage.get(entity);
        consumer.accept(state);
        state.invalidatePath("CONFIG_CHANGED");
        state.resetAutonomousNavigation();
        state.resetDriveRecovery();
        SuperbVehicleAiStorage.save(entity, state);
        if (state.enabled) {
            ejectPlayerPassengers(entity);
        }
    }

    /**
     * Runs on every mount or dismount while the server-wide feature is on. An NPC hostile to the
     * vehicle's faction is refused boarding and a Mob also gets m_6710_(null); for players,
     * SuperbVehicleBoardingPolicy decides from the mounting flag and whether the AI is enabled.
     */
    private static void onEntityMount(EntityMountEvent event) {
        if (!globalAiEnabled()) {
            return;
        }
        if (event == null || event.getLevel().f_46443_) {
            return;
        }
        if (!(event.getEntityBeingMounted() instanceof VehicleEntity vehicle)) {
            return;
        }
        Entity mounting = event.getEntityMounting();
        // The hostility check applies only when mounting, so a hostile NPC already aboard can
        // still get off.
        if (event.isMounting() && mounting instanceof LivingEntity living
                && SuperbVehicleFactionCatalog.isNpcHostileToVehicle(
                living, SuperbVehicleAiStorage.get(vehicle).factionId)) {
            event.setCanceled(true);
            if (living instanceof Mob mob) {
                mob.m_6710_(null);
            }
            return;
        }
        if (!(mounting instanceof Player player)) {
            return;
        }
        boolean aiEnabled = SuperbVehicleAiStorage.isEnabled(vehicle);
        if (!SuperbVehicleBoardingPolicy.blocksPlayerBoarding(
                event.isMounting(), true, aiEnabled)) {
            return;
        }
        event.setCanceled(true);
        // Only server players get the blocked-boarding message, sent through m_5661_ with the flag
        // set to true.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.m_5661_(TaczNpcFireText.translatable("message.tacznpcfire.vehicle_ai.mount_blocked"),
                    true);
        }
    }

    private static void ejectPlayerPassengers(VehicleEntity entity) {
        if (entity == null) {
            return;
        }
        // Loops over a copy of the passenger list, so passengers removed during the loop do not
        // disturb it; only Player instances are removed.
        for (Entity passenger : List.copyOf(entity.m_20197_())) {
            if (passenger instanceof Player) {
                passenger.m_8127_();
            }
        }
    }

    /**
     * Checks the server-wide VEHICLE_AI feature, read on each call so a settings change takes
     * effect on the next tick.
     */
    private static boolean globalAiEnabled() {
        return ServerAiSettings.allows(ServerAiPolicy.Feature.VEHICLE_AI);
    }

    /**
     * Only vehicles that support helicopter or fixed-wing movement are touched, and only when no
     * one or autonomous crew holds the controller seat, so a person flying it keeps their
     * controls.
     */
    private static void clearAutonomousFlightControls(VehicleEntity entity) {
        boolean helicopter = SuperbHelicopterNavigator.supportsHelicopterMovement(entity);
        boolean fixedWing = SuperbFixedWingNavigator.supportsFixedWingMovement(entity);
        if (!helicopter && !fixedWing) {
            return;
        }
        Entity controller = entity.m_146895_();
        if (controller == null || SuperbVehicleCrewPolicy.isAutonomousCrewController(entity, controller)) {
            entity.processInput((short) 0);
            SuperbHelicopterNavigator.clearMouseInput(entity);
            SuperbFixedWingNavigator.clearMouseInput(entity);
        }
    }

    /**
     * Picks a destination in priority order: a MOVE_TO order, then RETURN_HOME, then a combat
     * position unless the engagement assessment lets autonomy resume, and last the mode's own
     * roaming. Each result is labelled through recordMovementDecision, e.g. COMBAT_TOO_CLOSE or
     * AUTONOMY_NO_TARGET.
     */
    private static Vec3 movementDestination(VehicleEntity entity, SuperbVehicleAiState state, Entity target, long gameTime) {
        // Cleared here so only a retreat chosen in this call leaves it true for the rest of the
        // tick.
        state.combatRetreatActive = false;
        if (state.mode == SuperbVehicleAiMode.MOVE_TO) {
            return recordMovementDecision(state, "ORDERED_MOVE", state.orderedDestination);
        }
        if (state.mode == SuperbVehicleAiMode.RETURN_HOME) {
            return recordMovementDecision(state, "RETURN_HOME", state.homePosition);
        }
        String movementDecision = target == null ? "NO_TARGET" : "NO_USABLE_WEAPON";
        if (target != null) {
            SuperbVehicleWeaponEngagementPolicy.Assessment engagement =
                    SuperbVehicleWeaponController.assessMovementEngagement(entity, state, target);
            if (!SuperbVehicleWeaponEngagementPolicy.shouldResumeAutonomy(engagement)) {
                Vec3 combatDestination = combatDestination(entity, state, target, true, engagement);
                // A null combat destination still ends the choice, meaning the vehicle holds,
                // unless the policy says an area patrol should go on; in that case roaming
                // continues under a TARGET_ label.
                if (combatDestination != null
                        || !SuperbVehicleWeaponEngagementPolicy.shouldContinueAreaPatrolAfterCombatHold(
                        state.mode, engagement)) {
                    return recordMovementDecision(state, "COMBAT_" + engagement.relation(), combatDestination);
                }
                movementDecision = "TARGET_" + engagement.relation();
            }
        }
        Vec3 roam;
        switch (state.mode) {
            case AREA_PATROL, WANDER -> roam = wanderDestination(entity, state, null, gameTime);
            case ROUTE_PATROL, PATROL -> roam = patrolDestination(entity, state, gameTime);
            // ENGAGE and RETURN_ONLY move only to return home, and only once the vehicle is more
            // than 4 blocks outside its home leash; otherwise they stay put.
            case ENGAGE, RETURN_ONLY ->
                    roam = SuperbVehicleAutonomy.outsideHomeLeash(entity.m_20182_(), state.homePosition, 4.0)
                            ? state.homePosition
                            : null;
            default -> roam = null;
        }
        return recordMovementDecision(state, "AUTONOMY_" + movementDecision, roam);
    }

    /**
     * A null or blank decision is stored as NONE, so the trace and status output never show an
     * empty label.
     */
    private static Vec3 recordMovementDecision(SuperbVehicleAiState state, String decision, Vec3 destination) {
        state.lastMovementDecision = decision == null || decision.isBlank() ? "NONE" : decision;
        return destination;
    }

    /**
     * Route patrol that needs more points waits with PATROL_REQUIRES_TWO_POINTS, and that reason
     * is cleared only by this method once the route is usable. With no explicit waypoints a
     * generated four-point square around home is used; otherwise the stored list is walked in
     * order.
     */
    private static Vec3 patrolDestination(VehicleEntity entity, SuperbVehicleAiState state, long gameTime) {
        int explicitWaypoints = state.patrolWaypoints.size();
        if (SuperbVehiclePatrolPolicy.awaitingRoute(state.mode, state.patrolWaypoints.size())) {
            state.setNavigationFailureReason("PATROL_REQUIRES_TWO_POINTS");
            return null;
        }
        if ("PATROL_REQUIRES_TWO_POINTS".equals(state.lastNavigationFailureReason)) {
            state.setNavigationFailureReason("");
        }
        // nextPatrolMoveTick is set by handleArrival from patrolWaitTicks, so the vehicle idles at
        // each reached waypoint for that long.
        if (gameTime < state.nextPatrolMoveTick) {
            state.setNavigationFailureReason("PATROL_WAITING");
            return null;
        }
        if (explicitWaypoints == 0) {
            Vec3 point = automaticPatrolPoint(state, state.patrolIndex);
            if (shouldAdvanceHelicopterPatrolPoint(entity, state, point, 4)) {
                state.patrolIndex = (state.patrolIndex + 1) % 4;
                SuperbVehicleAiStorage.save(entity, state);
                point = automaticPatrolPoint(state, state.patrolIndex);
            }
            return point;
        }
        // floorMod keeps the index valid if the list shrank: index 5 with 3 points picks point 2,
        // and the advance below then wraps to 6 % 3 = 0.
        Vec3 point = state.patrolWaypoints.get(Math.floorMod(state.patrolIndex, explicitWaypoints));
        if (shouldAdvanceHelicopterPatrolPoint(entity, state, point, explicitWaypoints)) {
            state.patrolIndex = (state.patrolIndex + 1) % explicitWaypoints;
            SuperbVehicleAiStorage.save(entity, state);
            point = state.patrolWaypoints.get(state.patrolIndex);
        }
        return point;
    }

    /**
     * Only helicopters pass their waypoints without stopping, and only on routes of at least two
     * points with no wait time; the flight policy decides from the horizontal distance. Other
     * vehicles advance only through handleArrival.
     */
    private static boolean shouldAdvanceHelicopterPatrolPoint(
            VehicleEntity entity,
            SuperbVehicleAiState state,
            Vec3 point,
            int waypointCount) {
        if (!SuperbHelicopterNavigator.supportsHelicopterMovement(entity)
                || state.patrolWaitTicks > 0
                || waypointCount < 2
                || point == null) {
            return false;
        }
        double horizontalDistance = Math.sqrt(
                horizontalDistanceSquared(entity.m_20182_(), point));
        return SuperbHelicopterFlightPolicy.shouldAdvanceFlyThrough(
                horizontalDistance, true);
    }

    /**
     * Returns null without a home; otherwise the four corners go +x, +z, -x, -z around home at
     * radius max(8, guardRadius), keeping home's height. Home (100,64,200) with guard radius 5
     * gives (108,64,200), (100,64,208), (92,64,200) and (100,64,192).
     */
    private static Vec3 automaticPatrolPoint(SuperbVehicleAiState state, int routeIndex) {
        if (state.homePosition == null) {
            return null;
        }
        double radius = Math.max(8.0, state.guardRadius);
        return switch (Math.floorMod(routeIndex, 4)) {
            case 0 -> new Vec3(
                    SuperbVehicleRuntimeAccess.x(state.homePosition) + radius,
                    SuperbVehicleRuntimeAccess.y(state.homePosition),
                    SuperbVehicleRuntimeAccess.z(state.homePosition));
            case 1 -> new Vec3(
                    SuperbVehicleRuntimeAccess.x(state.homePosition),
                    SuperbVehicleRuntimeAccess.y(state.homePosition),
                    SuperbVehicleRuntimeAccess.z(state.homePosition) + radius);
            case 2 -> new Vec3(
                    SuperbVehicleRuntimeAccess.x(state.homePosition) - radius,
                    SuperbVehicleRuntimeAccess.y(state.homePosition),
                    SuperbVehicleRuntimeAccess.z(state.homePosition));
            default -> new Vec3(
                    SuperbVehicleRuntimeAccess.x(state.homePosition),
                    SuperbVehicleRuntimeAccess.y(state.homePosition),
                    SuperbVehicleRuntimeAccess.z(state.homePosition) - radius);
        };
    }

    /**
     * Returns the current roaming destination and picks a new one when none is set and
     * nextWanderDecisionTick has passed. Outside the home leash a ground vehicle goes straight
     * home, while a helicopter drops a destination that doesn't bring it closer to home and picks
     * again at once.
     */
    private static Vec3 wanderDestination(VehicleEntity entity, SuperbVehicleAiState state, Entity target, long gameTime) {
        Vec3 current = entity.m_20182_();
        boolean helicopter = SuperbHelicopterNavigator.supportsHelicopterMovement(entity);
        boolean outsideLeash = SuperbVehicleAutonomy.outsideHomeLeash(
                current, state.homePosition, state.guardRadius);

        if (!helicopter && outsideLeash) {
            state.wanderDestination = null;
            return state.homePosition;
        }
        if (outsideLeash
                && state.wanderDestination != null
                && !SuperbVehicleAutonomy.advancesTowardHome(
                current, state.homePosition, state.wanderDestination)) {
            state.wanderDestination = null;
            state.nextWanderDecisionTick = gameTime;
            state.invalidatePath("PATROL_LEASH_REENTRY");
        } else if (outsideLeash && state.wanderDestination == null) {
            // Outside the leash, pick a new destination now instead of waiting out the idle pause.
            state.nextWanderDecisionTick = Math.min(state.nextWanderDecisionTick, gameTime);
        }

        if (target != null) {
            return combatDestination(entity, state, target, true);
        }
        // Ground vehicles may also be sent home when VehicleRoamElevationPolicy judges the height
        // difference from home, for their traversal kind and mode, to be too great.
        if (!helicopter && state.homePosition != null
                && VehicleRoamElevationPolicy.shouldReturnHome(
                VehicleTraversalProfile.from(entity).kind(),
                state.mode,
                SuperbVehicleRuntimeAccess.y(current),
                SuperbVehicleRuntimeAccess.y(state.homePosition))) {
            state.wanderDestination = null;
            return state.homePosition;
        }
        // A helicopter near enough to fly through its roaming point drops it and decides again on
        // this same tick, so it keeps moving instead of braking to hover.
        if (helicopter
                && state.wanderDestination != null
                && SuperbHelicopterFlightPolicy.shouldAdvanceFlyThrough(
                Math.sqrt(horizontalDistanceSquared(current, state.wanderDestination)), true)) {
            state.wanderDestination = null;
            state.nextWanderDecisionTick = gameTime;
        }

        // When the guard radius is too small for helicopter patrol transit, the helicopter holds
        // where it is and checks again every 40 ticks, with no failure reason shown.
        if (helicopter
                && !SuperbHelicopterFlightPolicy.supportsPatrolTransit(state.guardRadius)) {
            state.wanderDestination = null;
            state.nextWanderDecisionTick = gameTime + 40L;
            state.setNavigationFailureReason("");
            return null;
        }

        if (state.wanderDestination == null && gameTime >= state.nextWanderDecisionTick) {
            for (int attempt = 0; attempt < WANDER_PATH_ATTEMPTS; attempt++) {
                // The seed mixes the entity id, the game time and a sequence number incremented on
                // each attempt, so two vehicles, or two tries on one tick, get different
                // candidates.
                long seed = SuperbVehicleAutonomy.decisionSeed(
                        entity.m_19879_(), gameTime, state.wanderSequence++);
                Vec3 candidate = helicopter
                        ? SuperbVehicleAutonomy.chooseHelicopterPatrolDestination(
                        current, state.homePosition, state.guardRadius, seed,
                        (entity.m_19879_() & 1) == 0)
                        : SuperbVehicleAutonomy.chooseAreaPatrolDestination(
                        current, state.homePosition, state.guardRadius, entity.m_146908_(), seed,
                        state.recentAreaPatrolSectors);
                if (candidate == null) {
                    continue;
                }
                // Helicopters keep their path state, while ground vehicles record the patrol
                // sector relative to home, which feeds the spreading of later choices, and
                // invalidate the path so it is replanned.
                if (helicopter) {
                    state.wanderDestination = candidate;
                    break;
                }
                state.wanderDestination = candidate;
                state.rememberAreaPatrolSector(
                        SuperbVehicleAutonomy.patrolSector(state.homePosition, candidate));
                state.invalidatePath("PATROL_DESTINATION_SELECTED");
                break;
            }
            // With no candidate, the next try is pushed back by a delay from
            // SuperbVehicleDrivePolicy based on the path failure streak and the entity id.
            if (state.wanderDestination == null) {
                state.nextWanderDecisionTick = gameTime
                        + SuperbVehicleDrivePolicy.wanderPathRetryTicks(
                        state.pathFailureStreak, entity.m_19879_());
                state.setNavigationFailureReason("WANDER_NO_DESTINATION_CANDIDATE");
            }
        }
        return state.wanderDestination;
    }

    /**
     * Only in AREA_PATROL or WANDER, and only when the failed destination is the roaming
     * destination rather than home or a combat point, does a path failure give up the destination;
     * the four listed reasons then schedule a retry after a streak-based delay.
     */
    private static void handleAutonomousNavigationFailure(
            SuperbVehicleAiState state, Vec3 destination, int vehicleId, long gameTime) {
        if ((state.mode != SuperbVehicleAiMode.AREA_PATROL
                && state.mode != SuperbVehicleAiMode.WANDER)
                || !SuperbVehicleAutonomy.sameHorizontalDestination(destination, state.wanderDestination)) {
            return;
        }
        if (!"PATH_NOT_FOUND".equals(state.lastNavigationFailureReason)
                && !"PATH_EXHAUSTED".equals(state.lastNavigationFailureReason)
                && !"PATH_SEARCH_LIMIT".equals(state.lastNavigationFailureReason)
                && !"RECOVERY_ENCLOSED".equals(state.lastNavigationFailureReason)) {
            return;
        }
        // The reason is copied before the destination is cleared, so invalidatePath records which
        // failure caused the replan.
        String failedReason = state.lastNavigationFailureReason;
        state.wanderDestination = null;
        state.nextWanderDecisionTick = gameTime
                + SuperbVehicleDrivePolicy.wanderPathRetryTicks(state.pathFailureStreak, vehicleId);
        state.invalidatePath(failedReason);
    }

    /**
     * Decides arrival per movement kind, then moves the active mode forward. Helicopters and fixed
     * wings rely on the navigator's arrived and eligible flags; ground vehicles need to be within
     * 4 blocks horizontally and in the ARRIVED drive phase, so an offset of (3, 3) gives 18 > 16
     * and does not count.
     */
    private static void handleArrival(
            VehicleEntity entity,
            SuperbVehicleAiState state,
            Vec3 destination,
            long gameTime,
            boolean helicopter,
            boolean helicopterArrived,
            boolean helicopterArrivalEligible,
            boolean fixedWing,
            boolean fixedWingArrived,
            boolean fixedWingArrivalEligible) {
        if (destination == null) {
            return;
        }
        Vec3 pos = entity.m_20182_();
        double radius = 4.0D;
        boolean lateralArrival = horizontalDistanceSquared(pos, destination) <= radius * radius;
        boolean arrived = helicopter
                ? helicopterArrived && helicopterArrivalEligible
                : fixedWing
                ? fixedWingArrivalEligible && fixedWingArrived
                : lateralArrival && state.drivePhase == SuperbVehicleDrivePhase.ARRIVED;
        if (!arrived) {
            return;
        }
        boolean changed = false;
        // Reaching the roaming point starts a random pause between wanderPauseMinTicks and
        // wanderPauseMaxTicks before the next choice; this branch does not mark the state for
        // saving.
        if ((state.mode == SuperbVehicleAiMode.AREA_PATROL || state.mode == SuperbVehicleAiMode.WANDER)
                && SuperbVehicleAutonomy.sameHorizontalDestination(destination, state.wanderDestination)) {
            long seed = SuperbVehicleAutonomy.decisionSeed(entity.m_19879_(), gameTime, state.wanderSequence);
            state.wanderDestination = null;
            state.nextWanderDecisionTick = gameTime + SuperbVehicleAutonomy.arrivalPauseTicks(
                    seed, state.wanderPauseMinTicks, state.wanderPauseMaxTicks);
            state.invalidatePath("");
        } else if ((state.mode == SuperbVehicleAiMode.ROUTE_PATROL || state.mode == SuperbVehicleAiMode.PATROL)
                && SuperbVehiclePatrolPolicy.routeReady(state.patrolWaypoints.size())) {
            // An empty waypoint list means the generated four-point square, so the index wraps at
            // 4; otherwise it wraps at the list size, and the next move waits patrolWaitTicks.
            int explicitWaypoints = state.patrolWaypoints.size();
            int waypointCount = explicitWaypoints == 0 ? 4 : explicitWaypoints;
            state.patrolIndex = (state.patrolIndex + 1) % waypointCount;
            state.nextPatrolMoveTick = gameTime + state.patrolWaitTicks;
            state.invalidatePath("PATROL_WAYPOINT_REACHED");
            changed = true;
        } else if (state.mode == SuperbVehicleAiMode.MOVE_TO || state.mode == SuperbVehicleAiMode.RETURN_HOME) {
            // Completed orders fall back to resumeMode when it is persistent and to AREA_PATROL
            // otherwise, and the ordered destination is cleared.
            state.mode = state.resumeMode.persistent() ? state.resumeMode : SuperbVehicleAiMode.AREA_PATROL;
            state.orderedDestination = null;
            state.invalidatePath("ORDER_DESTINATION_REACHED");
            changed = true;
        }
        if (changed) {
            SuperbVehicleAiStorage.save(entity, state);
        }
    }

    /**
     * Convenience form that passes no assessment, so the full method asks the weapon controller
     * for a fresh one.
     */
    private static Vec3 combatDestination(VehicleEntity entity, SuperbVehicleAiState state, Entity target, boolean guardMode) {
        return combatDestination(
                entity,
                state,
                target,
                guardMode,
                null);
    }

    /**
     * Returns where to move for a target, or null to stay put. HOLD keeps the vehicle still unless
     * minimum-range repositioning is enabled; a forced minimum-range retreat beats the home leash,
     * and the leash beats the ADVANCE and retreat rules.
     */
    private static Vec3 combatDestination(VehicleEntity entity, SuperbVehicleAiState state, Entity target,
                                          boolean guardMode,
                                          SuperbVehicleWeaponEngagementPolicy.Assessment engagement) {
        SuperbVehicleCombatMovementMode combatMovement = state.combatMovementMode;
        boolean ignoreHoldForSafety = state.weaponMinimumRangeRepositionEnabled;
        if (combatMovement == SuperbVehicleCombatMovementMode.HOLD && !ignoreHoldForSafety) {
            return null;
        }
        Vec3 pos = entity.m_20182_();
        Vec3 aimPoint = SuperbVehicleTargeting.aimPoint(target);
        if (aimPoint == null) {
            return null;
        }
        // home holds the squared horizontal distance from the vehicle to the target's aim point,
        // not a distance to home; approach is never under 4 blocks.
        double home = horizontalDistanceSquared(pos, aimPoint);
        double approach = Math.max(4.0, state.approachDistance);
        SuperbVehicleWeaponEngagementPolicy.Assessment decisionEngagement = engagement != null
                ? engagement
                : SuperbVehicleWeaponController.assessMovementEngagement(entity, state, target);
        SuperbVehicleMinimumRangeRepositionPolicy.Decision safetyDecision =
                SuperbVehicleMinimumRangeRepositionPolicy.decide(
                        state.weaponMinimumRangeRepositionEnabled, decisionEngagement);
        if (safetyDecision == SuperbVehicleMinimumRangeRepositionPolicy.Decision.FORCE_MINIMUM_RANGE_RETREAT) {
            return retreatDestination(
                    entity, state, target, aimPoint, decisionEngagement.recommendedDistance(), guardMode, true);
        }
        if (SuperbVehicleMinimumRangeRepositionPolicy.shouldRestoreHomeLeash(
                guardMode,
                state.mode.moves(),
                SuperbVehicleAutonomy.outsideHomeLeash(pos, state.homePosition, state.guardRadius),
                safetyDecision)) {
            return state.homePosition;
        }
        // Reached by HOLD only when repositioning is enabled and did not force a retreat or a
        // leash return, so the vehicle still stays put.
        if (combatMovement == SuperbVehicleCombatMovementMode.HOLD) {
            return null;
        }
        // ADVANCE stops once in range or with no usable weapon, backs off when too close, and
        // otherwise drives to the aim point; in guard mode, a target beyond the home leash sends
        // the vehicle home instead of chasing it.
        if (combatMovement == SuperbVehicleCombatMovementMode.ADVANCE) {
            if (safetyDecision == SuperbVehicleMinimumRangeRepositionPolicy.Decision.SUPPRESS_MINIMUM_RANGE_RETREAT) {
                return null;
            }
            if (decisionEngagement.relation() == SuperbVehicleWeaponEngagementPolicy.Relation.IN_RANGE
                    || decisionEngagement.relation() == SuperbVehicleWeaponEngagementPolicy.Relation.NO_USABLE_WEAPON) {
                return null;
            }
            if (decisionEngagement.relation() == SuperbVehicleWeaponEngagementPolicy.Relation.TOO_CLOSE) {
                return retreatDestination(
                        entity, state, target, aimPoint, decisionEngagement.recommendedDistance(), guardMode, false);
            }
            if (guardMode && SuperbVehicleAutonomy.outsideHomeLeash(aimPoint, state.homePosition, state.guardRadius)) {
                return state.homePosition;
            }
            return aimPoint;
        }
        // Any other movement mode keeps a standoff of min(approach, retreatDistance), at least 0,
        // widened to the recommended distance when too close. With approach 10, retreatDistance 6
        // and a target 5 blocks away, 25 < 36, so the vehicle retreats.
        double retreat = Math.max(0.0D, Math.min(approach, state.retreatDistance));
        if (decisionEngagement.relation() == SuperbVehicleWeaponEngagementPolicy.Relation.TOO_CLOSE
                && safetyDecision != SuperbVehicleMinimumRangeRepositionPolicy.Decision.SUPPRESS_MINIMUM_RANGE_RETREAT) {
            retreat = Math.max(retreat, decisionEngagement.recommendedDistance());
        }
        if (retreat <= 0.0D || home >= retreat * retreat) {
            return null;
        }
        return retreatDestination(entity, state, target, aimPoint, retreat, guardMode, false);
    }

    /**
     * Computes a point away from the threat, keeping the vehicle's current height, and records the
     * retreat state that emergency steering and the candidate rotation use. A new target resets
     * the candidate index to 0, and the vehicle moves only far enough to reach the requested gap.
     */
    private static Vec3 retreatDestination(VehicleEntity entity, SuperbVehicleAiState state, Entity target,
                                           Vec3 threatPosition,
                                           double requestedRetreat, boolean guardMode, boolean emergency) {
        if (state.combatRetreatTargetUuid == null || target == null
                || !state.combatRetreatTargetUuid.equals(target.m_20148_())) {
            state.combatRetreatCandidateIndex = 0;
        }
        state.combatRetreatActive = target != null;
        state.combatRetreatTargetUuid = target == null ? null : target.m_20148_();
        state.combatRetreatThreatPosition = threatPosition;
        Vec3 pos = entity.m_20182_();
        double dx = SuperbVehicleRuntimeAccess.x(pos) - SuperbVehicleRuntimeAccess.x(threatPosition);
        double dz = SuperbVehicleRuntimeAccess.z(pos) - SuperbVehicleRuntimeAccess.z(threatPosition);
        double length = Math.sqrt(dx * dx + dz * dz);
        // When the vehicle sits on the threat's position, the away direction comes from entity id
        // * 73 mod 360 degrees, so it stays fixed for a given vehicle.
        if (length <= 1.0E-6D) {
            double yaw = Math.toRadians(Math.floorMod(entity.m_19879_() * 73, 360));
            dx = Math.cos(yaw);
            dz = Math.sin(yaw);
            length = 1.0D;
        }
        // Distance is the missing gap plus 2, at least 4: a requested 12 with the threat 5 away
        // gives 12 - 5 + 2 = 9 blocks.
        double distance = Math.max(4.0D, Math.max(0.0D, requestedRetreat - length) + 2.0D);
        double offset = SuperbVehicleMinimumRangeRepositionPolicy.retreatCandidateAngleRadians(
                state.combatRetreatCandidateIndex);
        double ux = dx / length;
        double uz = dz / length;
        // Turns the away direction by the current candidate's angle, so failed retreats try other
        // headings around the vehicle.
        double rotatedX = ux * Math.cos(offset) - uz * Math.sin(offset);
        double rotatedZ = ux * Math.sin(offset) + uz * Math.cos(offset);
        Vec3 candidate = new Vec3(SuperbVehicleRuntimeAccess.x(pos) + rotatedX * distance,
                SuperbVehicleRuntimeAccess.y(pos), SuperbVehicleRuntimeAccess.z(pos) + rotatedZ * distance);
        double leashRadius = emergency
                ? SuperbVehicleMinimumRangeRepositionPolicy.emergencyHomeLeashRadius(
                state.guardRadius, requestedRetreat)
                : state.guardRadius;
        // In guard mode a point outside the leash is clamped to the wider emergency radius for
        // forced retreats; otherwise the retreat is dropped and the vehicle heads home.
        if (guardMode && SuperbVehicleAutonomy.outsideHorizontalRadius(candidate, state.homePosition, leashRadius)) {
            if (emergency) {
                return SuperbVehicleAutonomy.clampToHorizontalRadius(
                        candidate, state.homePosition, leashRadius);
            }
            state.combatRetreatActive = false;
            return state.homePosition;
        }
        return candidate;
    }

    /**
     * When a retreat's path fails for a reason the policy accepts, the next candidate angle is
     * selected; a replan is requested for the next tick unless the index has wrapped back to 0.
     */
    private static void handleCombatRetreatNavigationFailure(SuperbVehicleAiState state, long gameTime) {
        if (state.combatRetreatActive
                && SuperbVehicleDrivePolicy.shouldTryAlternateCombatRetreat(
                state.lastNavigationFailureReason)) {
            state.combatRetreatCandidateIndex =
                    SuperbVehicleMinimumRangeRepositionPolicy.nextRetreatCandidate(
                            state.combatRetreatCandidateIndex);
            if (state.combatRetreatCandidateIndex != 0) {
                state.nextPathReplanTick = gameTime + 1L;
            }
        }
    }

    /**
     * Registers the dw vehicle_ai command tree, gated by m_6761_(2). Each subcommand targets the
     * vehicle the operator is looking at and applies its change through mutate, and status only
     * reads.
     */
    private static void onRegisterCommands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = LiteralArgumentBuilder
                .<CommandSourceStack>literal("dw")
                .requires(stack -> stack.m_6761_(2));
        LiteralArgumentBuilder<CommandSourceStack> vehicle = LiteralArgumentBuilder.<CommandSourceStack>literal("vehicle_ai");
        vehicle.then(action("enable", (entity, player) -> {
            mutate(entity, state -> {
                state.enabled = true;
                state.mode = SuperbVehicleAiMode.AREA_PATROL;
                state.resumeMode = SuperbVehicleAiMode.AREA_PATROL;
                state.combatMovementMode = SuperbVehicleCombatMovementMode.ADVANCE;
                // Only enable records the operator as owner, and like guard and wander it moves
                // home to where the vehicle stands now.
                state.ownerUuid = player.m_20148_();
                state.homeDimension = dimensionId(entity);
                state.homePosition = entity.m_20182_();
            });
            return "enabled AREA_PATROL with ADVANCE combat movement";
        }));
        vehicle.then(action("disable", (entity, player) -> {
            mutate(entity, state -> {
                state.enabled = false;
                state.mode = SuperbVehicleAiMode.OFF;
                state.clearTransientTarget();
                state.lastInputMask = 0;
                // Input is zeroed inside the change itself, so the vehicle stops at once instead
                // of on its next tick.
                entity.processInput((short) 0);
            });
            return "disabled";
        }));
        vehicle.then(action("guard", (entity, player) -> {
            mutate(entity, state -> {
                state.enabled = true;
                state.mode = SuperbVehicleAiMode.STATIONARY;
                state.resumeMode = SuperbVehicleAiMode.STATIONARY;
                state.combatMovementMode = SuperbVehicleCombatMovementMode.HOLD;
                state.homeDimension = dimensionId(entity);
                state.homePosition = entity.m_20182_();
            });
            return "set STATIONARY/HOLD and updated home";
        }));
        vehicle.then(action("wander", (entity, player) -> {
            mutate(entity, state -> {
                state.enabled = true;
                state.mode = SuperbVehicleAiMode.AREA_PATROL;
                state.resumeMode = SuperbVehicleAiMode.AREA_PATROL;
                state.combatMovementMode = SuperbVehicleCombatMovementMode.ADVANCE;
                state.homeDimension = dimensionId(entity);
                state.homePosition = entity.m_20182_();
            });
            return "set AREA_PATROL/ADVANCE and updated home";
        }));
        vehicle.then(action("engage", (entity, player) -> {
            mutate(entity, state -> {
                state.enabled = true;
                // engage leaves home unchanged, so the vehicle returns to its earlier home.
                state.mode = SuperbVehicleAiMode.RETURN_ONLY;
                state.resumeMode = SuperbVehicleAiMode.RETURN_ONLY;
                state.combatMovementMode = SuperbVehicleCombatMovementMode.ADVANCE;
            });
            return "set RETURN_ONLY/ADVANCE";
        }));
        vehicle.then(action("move_to_me", (entity, player) -> {
            mutate(entity, state -> {
                state.enabled = true;
                // The current mode is kept to resume later only when it is persistent, so chaining
                // move_to_me twice does not resume into MOVE_TO.
                state.resumeMode = state.mode.persistent() ? state.mode : state.resumeMode;
                state.mode = SuperbVehicleAiMode.MOVE_TO;
                state.orderedDestination = player.m_20182_();
            });
            return "set MOVE_TO destination to operator position";
        }));
        vehicle.then(action("return_home", (entity, player) -> {
            mutate(entity, state -> {
                state.enabled = true;
                state.resumeMode = state.mode.persistent() ? state.mode : state.resumeMode;
                state.mode = SuperbVehicleAiMode.RETURN_HOME;
            });
            return "set RETURN_HOME mode";
        }));
        vehicle.then(action("patrol_add", (entity, player) -> {
            mutate(entity, state -> {
                // The route is capped at 64 points; past that the position is not added, but the
                // mode is still set to ROUTE_PATROL.
                if (state.patrolWaypoints.size() < 64) {
                    state.patrolWaypoints.add(player.m_20182_());
                }
                state.enabled = true;
                state.mode = SuperbVehicleAiMode.ROUTE_PATROL;
                state.resumeMode = SuperbVehicleAiMode.ROUTE_PATROL;
            });
            return "added operator position to patrol";
        }));
        vehicle.then(action("patrol_clear", (entity, player) -> {
            mutate(entity, state -> {
                state.patrolWaypoints.clear();
                state.patrolIndex = 0;
            });
            return "cleared patrol points without changing vehicle mode";
        }));
        // Status reads the stored state directly and does not go through mutate, so it neither
        // resets navigation nor needs the server-wide feature on.
        vehicle.then(LiteralArgumentBuilder.<CommandSourceStack>literal("status").executes(context -> {
            CommandSourceStack source = context.getSource();
            VehicleEntity entity = findLookedAtVehicle(source);
            if (entity == null) {
                feedback(source, "No SuperbWarfare vehicle is targeted within 24 blocks.");
                return 0;
            }
            SuperbVehicleAiState state = SuperbVehicleAiStorage.get(entity);
            feedback(source, "vehicle #" + entity.m_19879_()
                    + " enabled=" + state.enabled
                    + " mode=" + state.mode
                    + " target=" + state.targetUuid
                    + " roamDestination=" + state.wanderDestination
                    + " weapon=" + state.selectedWeaponName
                    + " passengerWeapon=" + state.selectedPassengerWeaponName
                    + " input=" + state.lastInputMask
                    + " failure=" + state.lastFailureReason);
            return 1;
        }));
        root.then(vehicle);
        event.getDispatcher().register(root);
    }

    /**
     * Wraps a change as a subcommand that needs a player source and a looked-at vehicle; it
     * returns 0 with a hint when either is missing and 1 after reporting the action's text.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> action(String name, VehicleCommandAction action) {
        return LiteralArgumentBuilder.<CommandSourceStack>literal(name).executes(context -> {
            CommandSourceStack source = context.getSource();
            ServerPlayer player = source.m_230896_();
            VehicleEntity entity = findLookedAtVehicle(source);
            if (player == null || entity == null) {
                feedback(source, "Look directly at a SuperbWarfare vehicle within 24 blocks.");
                return 0;
            }
            String result = action.run(entity, player);
            feedback(source, "vehicle #" + entity.m_19879_() + " " + result);
            return 1;
        });
    }

    /**
     * Casts a 24-block segment from the player's eye along m_20252_, searches a box around it
     * grown by 3 blocks, keeps vehicles whose bounding-box centre lies within 3 blocks of the
     * segment (squared 9), and picks the one nearest the line rather than nearest the player.
     */
    private static VehicleEntity findLookedAtVehicle(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            return null;
        }
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 end = SuperbVehicleRuntimeAccess.add(eye, SuperbVehicleRuntimeAccess.scale(player.m_20252_(1.0F), 24.0D));
        AABB search = SuperbVehicleRuntimeAccess.inflate(new AABB(eye, end), 3.0D);
        return SuperbVehicleRuntimeAccess.entitiesOfClass(source.m_81372_(), VehicleEntity.class, search,
                        vehicle -> distanceSquaredToSegment(SuperbVehicleRuntimeAccess.center(vehicle.m_20191_()), eye, end) <= 9.0D)
                .stream()
                .min(Comparator.comparingDouble(vehicle -> distanceSquaredToSegment(SuperbVehicleRuntimeAccess.center(vehicle.m_20191_()), eye, end)))
                .orElse(null);
    }

    /**
     * Sends the message to the command source through m_288197_ with the flag false.
     */
    private static void feedback(CommandSourceStack source, String message) {
        source.m_288197_(() -> TaczNpcFireText.literal(message), false);
    }

    /**
     * Builds the dimension id string stored as homeDimension from m_46472_().m_135782_() on the
     * vehicle's m_9236_().
     */
    private static String dimensionId(VehicleEntity entity) {
        return entity.m_9236_().m_46472_().m_135782_().toString();
    }

    /**
     * Null on either side gives positive infinity, so every radius test against it fails; (0,64,0)
     * to (3,70,4) gives 25 because height is ignored.
     */
    private static double horizontalDistanceSquared(Vec3 left, Vec3 right) {
        if (left == null || right == null) {
            return Double.POSITIVE_INFINITY;
        }
        double dx = SuperbVehicleRuntimeAccess.x(left) - SuperbVehicleRuntimeAccess.x(right);
        double dz = SuperbVehicleRuntimeAccess.z(left) - SuperbVehicleRuntimeAccess.z(right);
        return dx * dx + dz * dz;
    }

    /**
     * Projects the point onto the segment and clamps the fraction to 0..1, measuring to the start
     * when the segment has no length. From (0,0,0) to (10,0,0), the point (5,2,0) gives t 0.5 and
     * 4, and (-3,1,0) is clamped to the start and gives 10.
     */
    private static double distanceSquaredToSegment(Vec3 point, Vec3 start, Vec3 end) {
        double sx = SuperbVehicleRuntimeAccess.x(end) - SuperbVehicleRuntimeAccess.x(start);
        double sy = SuperbVehicleRuntimeAccess.y(end) - SuperbVehicleRuntimeAccess.y(start);
        double sz = SuperbVehicleRuntimeAccess.z(end) - SuperbVehicleRuntimeAccess.z(start);
        double px = SuperbVehicleRuntimeAccess.x(point) - SuperbVehicleRuntimeAccess.x(start);
        double py = SuperbVehicleRuntimeAccess.y(point) - SuperbVehicleRuntimeAccess.y(start);
        double pz = SuperbVehicleRuntimeAccess.z(point) - SuperbVehicleRuntimeAccess.z(start);
        double length = sx * sx + sy * sy + sz * sz;
        double t = length <= 1.0E-9D ? 0.0D : (px * sx + py * sy + pz * sz) / length;
        t = Math.max(0.0D, Math.min(1.0D, t));
        double dx = SuperbVehicleRuntimeAccess.x(point) - (SuperbVehicleRuntimeAccess.x(start) + sx * t);
        double dy = SuperbVehicleRuntimeAccess.y(point) - (SuperbVehicleRuntimeAccess.y(start) + sy * t);
        double dz = SuperbVehicleRuntimeAccess.z(point) - (SuperbVehicleRuntimeAccess.z(start) + sz * t);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * One subcommand's change; the returned text is added after the vehicle number in the operator
     * feedback.
     */
    @FunctionalInterface
    private interface VehicleCommandAction {
        String run(VehicleEntity vehicle, ServerPlayer player);
    }
}
