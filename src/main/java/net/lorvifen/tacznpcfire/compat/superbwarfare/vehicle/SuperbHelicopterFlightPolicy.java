package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

/** Pure 武装直升机自动驾驶 flight 控制 决策. */
public final class SuperbHelicopterFlightPolicy {
    /**
     * Only the listed constants are shown; the transition rules between these states are not
     * decided in this class.
     */
    public enum FlightState {
        TAKEOFF,
        TURN,
        ACCELERATE,
        CRUISE,
        BRAKE,
        HOVER,
        GEOFENCE_RETURN,
        EMERGENCY_CLIMB,
        BLOCKED
    }

    /** Superb 直升机 键位 bits. */
    public static final short FORWARD_COLLECTIVE = 1 << 2;
    public static final short GENTLE_DESCENT = 1 << 3;
    public static final short HOVER_TOGGLE = 1 << 4;

    static final double CRUISE_CLEARANCE = 14.0;
    static final double TARGET_CLEARANCE = 8.0;
    static final double ARRIVAL_HORIZONTAL = 4.0;
    static final double ARRIVAL_VERTICAL = 3.0;
    /** Horizontal distance within which the aircraft may settle into hover. */
    static final double HOVER_HORIZONTAL = 6.0;
    static final double ARRIVAL_HORIZONTAL_SPEED = 0.08;
    static final double ARRIVAL_VERTICAL_SPEED = 0.08;
    static final double MIN_TERRAIN_CLEARANCE = 6.0;
    static final double PREDICTED_TERRAIN_CLEARANCE = 4.0;
    /** Clearance below which a grounded aircraft still needs to take off. */
    static final double TAKEOFF_CLEARANCE = 8.0;
    /** Clearance needed before an ongoing takeoff is considered complete. */
    static final double TAKEOFF_RELEASE_CLEARANCE = 10.0;
    static final double VERTICAL_ALTITUDE_DEAD_BAND = 2.0;
    static final double TAKEOFF_VERTICAL_SPEED_LIMIT = 0.22;
    static final double NORMAL_CLIMB_SPEED_LIMIT = 0.14;
    static final double NORMAL_DESCENT_SPEED_LIMIT = 0.10;
    private static final long VERTICAL_TRIM_PERIOD_TICKS = 4L;

    /** Horizontal speed below which the aircraft may settle into hover near its destination. */
    static final double PRECISION_HORIZONTAL_SPEED = 0.18;
    /** Distance at which a route waypoint is passed without stopping. */
    static final double FLY_THROUGH_HORIZONTAL = 8.0;

    /** Cruise speeds in blocks per tick. */
    static final double BASE_CRUISE_SPEED = 0.55;
    static final double MIN_CRUISE_SPEED = 0.18;
    static final double MAX_CRUISE_SPEED = 0.85;
    /** Per-tick limits on how fast the commanded speed may rise or fall. */
    static final double COMMAND_ACCELERATION = 0.006;
    static final double COMMAND_DECELERATION = 0.014;
    static final double SPEED_DEAD_BAND = 0.03;
    private static final double TURN_ENTER_YAW_ERROR = 35.0;
    private static final double TURN_EXIT_YAW_ERROR = 8.0;
    private static final double ALIGNMENT_SPEED_LIMIT = 0.20;
    /**
     * Braking distance and stopping speed both use the command deceleration, so planning matches
     * the rate at which the commanded speed may actually fall.
     */
    private static final double EFFECTIVE_BRAKE_DECELERATION = COMMAND_DECELERATION;
    private static final double BRAKE_MARGIN = 5.0;
    private static final double GEOFENCE_EDGE_MARGIN = 2.0;
    private static final double MAX_FORWARD_PITCH = 16.0;
    private static final double MAX_BRAKING_PITCH = 14.0;
    private static final double PITCH_TARGET_RATE = 0.8;

    private SuperbHelicopterFlightPolicy() {}

    /**
     * 巡航高度 above the higher of the current and goal terrain, raised above the target when one
     * is tracked, and kept between a small terrain margin and the maximum altitude.
     */
    public static double cruiseAltitude(double currentTerrain, double goalTerrain,
                                        double minimumAltitude, double targetAltitude,
                                        boolean hasTarget, double maximumAltitude) {
        double terrain = Math.max(currentTerrain, goalTerrain);
        // Cruise altitude is the higher of terrain plus 14 and the minimum altitude, e.g. terrain
        // 60 and 70 with minimum 80 gives 84.
        double selected = Math.max(terrain + CRUISE_CLEARANCE, minimumAltitude);
        if (hasTarget && Double.isFinite(targetAltitude)) {
            selected = Math.max(selected, targetAltitude + TARGET_CLEARANCE);
        }
        // The upper bound is lifted to terrain + 4 when the maximum altitude is lower, so clamp
        // never receives min > max and the result stays at least 4 above terrain.
        return clamp(selected,
                terrain + 4.0,
                Math.max(terrain + 4.0, maximumAltitude));
    }

    /**
     * Nose-down travel pitch that grows with distance and eases off while a large climb is still
     * needed.
     */
    public static double travelPitch(double horizontalDistance, double altitudeError,
                                     boolean arrivalTransit, double requestedCruiseSpeed) {
        if (arrivalTransit || horizontalDistance <= ARRIVAL_HORIZONTAL) return 0.0;
        // Max pitch spans 10 degrees at speed 0.25 up to about 12.9 at 1.5; distance 20 gives 8
        // degrees before any climb trim.
        double maxPitch = 8.0
                + 4.0 * Math.sqrt(clamp(requestedCruiseSpeed, 0.25, 1.5));
        double pitch = clamp(horizontalDistance * 0.4, 3.0, maxPitch);
        if (altitudeError > VERTICAL_ALTITUDE_DEAD_BAND) {
            // Climb trim is capped at 10 degrees, so an error of 10 removes 5.2 degrees.
            pitch -= Math.min(10.0, (altitudeError - VERTICAL_ALTITUDE_DEAD_BAND) * 0.65);
        }
        return clamp(pitch, 0.0, maxPitch);
    }

    /** Bounded nose-up attitude used to shed measured horizontal speed. */
    public static double brakingPitch(double horizontalSpeed) {
        if (!Double.isFinite(horizontalSpeed) || horizontalSpeed <= ARRIVAL_HORIZONTAL_SPEED) {
            return 0.0;
        }
        // The result is negative (nose up): speed 0.3 gives -7.2; it is never shallower than -4 or
        // steeper than -12.
        return -clamp(3.0 + horizontalSpeed * 14.0, 4.0, 12.0);
    }

    /** Travel factor from yaw error: full within 15 degrees, none from 60 degrees on. */
    public static double headingTravelFactor(double yawErrorDegrees) {
        double absolute = Math.abs(wrapDegrees(yawErrorDegrees));
        if (absolute <= 15.0) return 1.0;
        if (absolute >= 60.0) return 0.0;
        // Linear between 15 and 60 degrees: 37.5 degrees yields 0.5.
        return (60.0 - absolute) / 45.0;
    }

    /** Cruise speed limit scaled from the base cruise speed. */
    public static double horizontalSpeedLimit(double cruiseSpeed) {
        return horizontalSpeedLimit(cruiseSpeed, 1.0);
    }

    public static double horizontalSpeedLimit(double cruiseSpeed, double configuredMultiplier) {
        // An out-of-range cruise speed is clamped to [0.25, 1.5] and a non-finite multiplier is
        // replaced by 1.0; e.g. 1.0 × 1.25 gives 0.6875.
        double bounded = clamp(cruiseSpeed, 0.25, 1.5);
        double multiplier = Double.isFinite(configuredMultiplier)
                ? clamp(configuredMultiplier, 0.75, 1.25) : 1.0;
        return clamp(BASE_CRUISE_SPEED * multiplier * bounded, MIN_CRUISE_SPEED, MAX_CRUISE_SPEED);
    }

    /** Cruise speed adjusted for lane-aware, arriving or turning segments. */
    public static double navigationCruiseSpeed(double configuredCruiseSpeed, boolean arriving,
                                               boolean turning, boolean laneAware) {
        double base = clamp(configuredCruiseSpeed, MIN_CRUISE_SPEED, MAX_CRUISE_SPEED);
        // Only one factor applies, checked in order lane-aware, arriving, turning, so a lane-aware
        // arriving segment still speeds up.
        double factor = laneAware ? 1.15 : arriving ? 0.72 : turning ? 0.86 : 1.0;
        return clamp(base * factor, MIN_CRUISE_SPEED, MAX_CRUISE_SPEED);
    }

    public static double headingSpeedFactor(double yawErrorDegrees) {
        double absolute = Math.abs(wrapDegrees(yawErrorDegrees));
        if (absolute <= 15.0) return 1.0;
        if (absolute >= 90.0) return 0.25;
        // Falls from 1.0 at 15 degrees to 0.25 at 90; 52.5 degrees gives 0.625.
        return 1.0 - (absolute - 15.0) / 75.0 * 0.75;
    }

    /** 最大 horizontal speed that can still stop 6 blocks short, using v=sqrt(2 a d). */
    public static double stoppingSpeedLimit(double remainingDistance) {
        if (!Double.isFinite(remainingDistance) || remainingDistance <= 6.0) return 0.0;
        // 6 blocks from the goal the limit is zero; 56 blocks gives sqrt(2 × 0.014 × 50) ≈ 1.18,
        // above the cruise cap, so it only bites near the goal.
        return Math.sqrt(2.0 * EFFECTIVE_BRAKE_DECELERATION
                * (remainingDistance - 6.0));
    }

    /**
     * Planned command speed, reduced by heading error and, when heading for a target, by the
     * stopping speed limit.
     */
    public static double plannedHorizontalSpeed(double cruiseSpeed, double remainingDistance,
                                                double yawErrorDegrees, boolean target,
                                                boolean blocked) {
        if (blocked || !Double.isFinite(cruiseSpeed) || cruiseSpeed <= 0.0) return 0.0;
        double limit = clamp(cruiseSpeed, MIN_CRUISE_SPEED, MAX_CRUISE_SPEED)
                * headingSpeedFactor(yawErrorDegrees);
        // The stopping limit applies only when heading for a target; otherwise the heading-scaled
        // cruise speed is kept.
        if (target) limit = Math.min(limit, stoppingSpeedLimit(remainingDistance));
        return clamp(limit, 0.0, MAX_CRUISE_SPEED);
    }

    public static double rampCommandedSpeed(double currentCommandedSpeed, double plannedSpeed) {
        double current = Double.isFinite(currentCommandedSpeed)
                ? clamp(currentCommandedSpeed, 0.0, MAX_CRUISE_SPEED) : 0.0;
        double planned = Double.isFinite(plannedSpeed)
                ? clamp(plannedSpeed, 0.0, MAX_CRUISE_SPEED) : 0.0;
        // Speed falls faster (0.014 per tick) than it rises (0.006), so 0 to 0.85 takes about 142
        // ticks.
        double maximumStep = planned >= current ? COMMAND_ACCELERATION : COMMAND_DECELERATION;
        return approach(current, planned, maximumStep);
    }

    /**
     * Desired pitch from a feedforward on the commanded speed plus a correction on the speed
     * error, bounded between the braking and forward pitch limits.
     */
    public static double speedControlPitch(double commandedSpeed, double horizontalSpeed,
                                           double altitudeError) {
        double commanded = Double.isFinite(commandedSpeed)
                ? clamp(commandedSpeed, 0.0, MAX_CRUISE_SPEED) : 0.0;
        double actual = Double.isFinite(horizontalSpeed) ? horizontalSpeed : 0.0;
        double feedforward = commanded <= 1.0E-6 ? 0.0 : 2.0 + 12.0 * commanded / MAX_CRUISE_SPEED;
        // Speed error gain is 22 degrees per block/tick: commanded 0.5 while at 0.3 gives 9.06 +
        // 4.4 ≈ 13.5 degrees.
        double pitch = feedforward + 22.0 * (commanded - actual);
        // A large remaining climb trims the nose back so altitude is gained first.
        if (altitudeError > VERTICAL_ALTITUDE_DEAD_BAND) {
            pitch -= Math.min(10.0, (altitudeError - VERTICAL_ALTITUDE_DEAD_BAND) * 0.55);
        }
        return clamp(pitch,
                -MAX_BRAKING_PITCH,
                MAX_FORWARD_PITCH);
    }

    public static double rampPitchTarget(double currentTarget, double desiredTarget) {
        // Both values are clamped to the pitch range and NaN falls back to 0, then the target
        // moves at most 0.8 degrees per tick.
        return approach(Double.isFinite(currentTarget) ? clamp(currentTarget, -MAX_BRAKING_PITCH, MAX_FORWARD_PITCH) : 0.0,
                Double.isFinite(desiredTarget) ? clamp(desiredTarget, -MAX_BRAKING_PITCH, MAX_FORWARD_PITCH) : 0.0,
                PITCH_TARGET_RATE);
    }

    /** Distance required to reduce a measured horizontal speed to zero at the braking deceleration. */
    public static double brakingDistance(double horizontalSpeed) {
        if (!Double.isFinite(horizontalSpeed) || horizontalSpeed <= 0.0) return 0.0;
        // At speed 0.5 this is 0.25 / 0.028 ≈ 8.9 blocks.
        return horizontalSpeed * horizontalSpeed / (2.0 * EFFECTIVE_BRAKE_DECELERATION);
    }

    /** Pursuit keeps the vehicle in cruise until its measured stopping envelope reaches the goal. */
    public static boolean shouldBrakeForDestination(double remainingDistance, double horizontalSpeed,
                                                    double closingSpeed, double cruiseSpeed) {
        // Checks are ordered; a nearly stopped vehicle never brakes even when inside the arrival
        // radius or moving away.
        if (horizontalSpeed <= ARRIVAL_HORIZONTAL_SPEED) return false;
        if (horizontalSpeed > horizontalSpeedLimit(cruiseSpeed) * 1.05) return true;
        if (remainingDistance <= ARRIVAL_HORIZONTAL) return true;
        // Zero or negative closing speed means it is not approaching the goal, so it brakes
        // instead of overshooting.
        if (closingSpeed <= 0.0) return true;
        return remainingDistance <= brakingDistance(horizontalSpeed) + BRAKE_MARGIN;
    }

    public static double safePatrolRadius(double patrolRadius) {
        // Radius is at least 8 and NaN becomes 32; 32 loses a margin of 8 and yields 24.
        double bounded = Double.isFinite(patrolRadius) ? Math.max(8.0, patrolRadius) : 32.0;
        double margin = clamp(bounded * 0.25, 4.0, 12.0);
        return Math.max(4.0, bounded - margin);
    }

    public static boolean shouldEnterGeofenceReturn(double horizontalDistanceFromCenter,
                                                    double outwardSpeed, double patrolRadius) {
        double bounded = Double.isFinite(patrolRadius) ? Math.max(8.0, patrolRadius) : 32.0;
        double geofence = bounded - GEOFENCE_EDGE_MARGIN;
        // The fence sits 2 blocks inside the radius; beyond it, return is forced regardless of
        // speed.
        if (horizontalDistanceFromCenter >= geofence) return true;
        if (outwardSpeed <= 0.0) return false;
        // Also enters early when current distance plus outward braking distance plus 2 would reach
        // the radius.
        return horizontalDistanceFromCenter + brakingDistance(outwardSpeed)
                + GEOFENCE_EDGE_MARGIN >= bounded;
    }

    /**
     * Leave geofence return only once well inside the safe patrol radius and no longer moving
     * outward.
     */
    public static boolean shouldReleaseGeofenceReturn(double horizontalDistanceFromPatrolCenter,
                                                      double outwardSpeed, double patrolRadius) {
        // Release uses 85% of the safe radius, well inside the entry line, so the state does not
        // flicker at the edge.
        return horizontalDistanceFromPatrolCenter <= safePatrolRadius(patrolRadius) * 0.85
                && outwardSpeed <= 0.0;
    }

    /** Terrain lookahead: braking distance plus a margin, bounded. */
    public static double terrainLookaheadDistance(double horizontalSpeed) {
        // Stays between 12 and 48 blocks; speed 0.5 gives about 18.9.
        return clamp(brakingDistance(horizontalSpeed) + 10.0, 12.0, 48.0);
    }

    public static boolean needsEmergencyClimb(double currentClearance, double predictedClearance) {
        return currentClearance < MIN_TERRAIN_CLEARANCE
                || predictedClearance < PREDICTED_TERRAIN_CLEARANCE;
    }

    public static boolean needsTakeoff(double currentAltitude) {
        return updateTakeoffState(currentAltitude, false);
    }

    /**
     * Entry below 8 and release at 10 give a 2-block hysteresis band; non-finite altitude always
     * demands takeoff.
     */
    public static boolean updateTakeoffState(double currentAltitude, boolean wasAirborne) {
        if (!Double.isFinite(currentAltitude)) return true;
        return wasAirborne ? currentAltitude < TAKEOFF_RELEASE_CLEARANCE
                : currentAltitude < TAKEOFF_CLEARANCE;
    }

    public static boolean shouldTurn(double yawErrorDegrees, boolean currentlyTurning) {
        double absolute = Math.abs(wrapDegrees(yawErrorDegrees));
        // Enters a turn above 35 degrees and leaves only below 8, so small swings do not toggle
        // turning.
        return currentlyTurning ? absolute > TURN_EXIT_YAW_ERROR : absolute > TURN_ENTER_YAW_ERROR;
    }

    public static boolean shouldAlignBeforeTravel(double yawErrorDegrees,
                                                  double horizontalSpeed, boolean currentlyTurning) {
        // Fast-moving aircraft never stop to align in place; they turn while travelling.
        if (!Double.isFinite(horizontalSpeed) || horizontalSpeed > ALIGNMENT_SPEED_LIMIT) {
            return false;
        }
        return shouldTurn(yawErrorDegrees, currentlyTurning);
    }

    /** Aim pitch from the vertical offset and horizontal distance to the target. */
    public static double targetAimPitch(double verticalOffset, double horizontalDistance) {
        if (horizontalDistance <= 1.0E-6) {
            // With no horizontal distance the pitch is the full 20-degree limit toward the
            // vertical side.
            return verticalOffset > 0.0 ? -20.0
                    : verticalOffset < 0.0 ? 20.0 : 0.0;
        }
        // A target above gives a negative pitch; the result is limited to +/-20 degrees.
        return clamp(-Math.toDegrees(Math.atan2(verticalOffset, horizontalDistance)), -20.0, 20.0);
    }

    /** Mouse axis with a dead zone, scaled by the curve divisor and limited to [-1, 1]. */
    public static double mouseAxis(double normalizedInput, double deadZone, double curve) {
        // A negative dead zone is treated as zero; curves under 1 never amplify input.
        if (!Double.isFinite(normalizedInput) || Math.abs(normalizedInput) <= Math.max(0.0, deadZone)) {
            return 0.0;
        }
        return clamp(normalizedInput / Math.max(1.0, curve), -1.0, 1.0);
    }

    public static short collectiveInput(boolean airborne, double altitudeError, double verticalSpeed,
                                        boolean climbPermitted, boolean emergencyClimb, long tick) {
        return collectiveInput(airborne, altitudeError, verticalSpeed, climbPermitted, false,
                emergencyClimb, tick);
    }

    /**
     * Computes the vertical action only. Outside takeoff and emergency climbs, collective or descent
     * is pulsed every few ticks to track a bounded vertical speed toward the altitude error.
     */
    public static short collectiveInput(boolean airborne, double altitudeError, double verticalSpeed,
                                        boolean climbPermitted, boolean takeoff,
                                        boolean emergencyClimb, long tick) {
        // Collective is held on the ground, even without climb permission.
        if (!airborne) return FORWARD_COLLECTIVE;
        if (emergencyClimb) return climbPermitted ? FORWARD_COLLECTIVE : 0;
        double measuredVerticalSpeed = Double.isFinite(verticalSpeed) ? verticalSpeed : 0.0;
        if (takeoff) {
            return climbPermitted && measuredVerticalSpeed < TAKEOFF_VERTICAL_SPEED_LIMIT
                    ? FORWARD_COLLECTIVE : 0;
        }
        double desiredVerticalSpeed = verticalSpeedTarget(altitudeError, false);
        if (desiredVerticalSpeed != 0.0
                && Math.floorMod(tick, VERTICAL_TRIM_PERIOD_TICKS) == 0L) {
            if (desiredVerticalSpeed > 0.0) {
                // A 0.025 tolerance stops pulsing once vertical speed is close to the target.
                return climbPermitted && measuredVerticalSpeed < desiredVerticalSpeed - 0.025
                        ? FORWARD_COLLECTIVE : 0;
            }
            if (measuredVerticalSpeed > desiredVerticalSpeed + 0.025) return GENTLE_DESCENT;
            return 0;
        }
        return 0;
    }

    /**
     * Bounded vertical speed target proportional to the altitude error, zero inside
     * {@link #VERTICAL_ALTITUDE_DEAD_BAND}; a forced climb uses a fixed fast rate.
     */
    public static double verticalSpeedTarget(double altitudeError, boolean forceClimb) {
        if (forceClimb) return 0.3;
        if (!Double.isFinite(altitudeError)) return 0.0;
        if (Math.abs(altitudeError) <= VERTICAL_ALTITUDE_DEAD_BAND) return 0.0;
        if (altitudeError > 0.0) {
            // Climb is at least 0.05 and at most 0.14: an error of 4 gives 0.1.
            double climb = Math.max(0.05, altitudeError * 0.025);
            return Math.min(NORMAL_CLIMB_SPEED_LIMIT, climb);
        }
        // Descent is at least 0.04 and at most 0.10: an error of -3 gives 0.06.
        double magnitude = Math.max(0.04, -altitudeError * 0.02);
        return -Math.min(NORMAL_DESCENT_SPEED_LIMIT, magnitude);
    }

    public static boolean shouldHover(double horizontalDistance, boolean targetPersists,
                                      boolean interrupted) {
        // Any interruption or lost target forces hover regardless of distance.
        return interrupted || !targetPersists || horizontalDistance <= HOVER_HORIZONTAL;
    }

    /** Advance to the next waypoint without stopping once close enough on an advanceable route. */
    public static boolean shouldAdvanceFlyThrough(double remainingDistance, boolean routeAdvanceable) {
        return routeAdvanceable && Double.isFinite(remainingDistance)
                && remainingDistance <= FLY_THROUGH_HORIZONTAL;
    }

    /** Patrol transit needs a safe patrol radius of at least 12 blocks. */
    public static boolean supportsPatrolTransit(double patrolRadius) {
        return safePatrolRadius(patrolRadius) >= 12.0;
    }

    public static boolean shouldUseHover(double horizontalDistance, double horizontalSpeed,
                                         boolean targetPersists, boolean interrupted,
                                         boolean arrivalPermitted, boolean altitudeHold) {
        // && binds tighter than ||: distance and slow speed must both hold only for the last
        // clause.
        return interrupted || arrivalPermitted || altitudeHold || !targetPersists
                || horizontalDistance <= HOVER_HORIZONTAL
                        && horizontalSpeed <= PRECISION_HORIZONTAL_SPEED;
    }

    public static boolean arrived(double horizontalDistanceSqr, double altitudeError,
                                  double horizontalSpeed, double verticalSpeed) {
        // Compares squared distance so callers can skip the square root.
        return horizontalDistanceSqr <= ARRIVAL_HORIZONTAL * ARRIVAL_HORIZONTAL
                && Math.abs(altitudeError) <= ARRIVAL_VERTICAL
                && Math.abs(horizontalSpeed) <= ARRIVAL_HORIZONTAL_SPEED
                && Math.abs(verticalSpeed) <= ARRIVAL_VERTICAL_SPEED;
    }

    public static double wrapDegrees(double degrees) {
        // Java % keeps the sign, so this maps into [-180, 180): 540 gives -180, -190 gives 170.
        double wrapped = degrees % 360.0;
        if (wrapped >= 180.0) wrapped -= 360.0;
        if (wrapped < -180.0) wrapped += 360.0;
        return wrapped;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double approach(double current, double desired, double maximumStep) {
        if (desired > current) return Math.min(desired, current + maximumStep);
        return Math.max(desired, current - maximumStep);
    }
}
