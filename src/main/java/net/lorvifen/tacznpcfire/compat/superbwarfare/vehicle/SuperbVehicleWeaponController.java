/*
 * Runs one tick of weapon fire control for an AI-driven vehicle. The tick filters the vehicle's
 * guns through rule, crew, range and aim-geometry gates, then chooses a subset of the remaining
 * candidates and groups them by mount. For each mount it turns the turret or passenger station
 * toward the target, tracks how many ticks the aim has held steady, and puts each weapon through
 * an ordered chain of gates before firing it through the gun library. Per-weapon statuses, the
 * combined failure reason, mount sync packets and throttled gate logs are written back into the
 * shared SuperbVehicleAiState. Package-level helpers reuse the same gates without aiming so that
 * movement planning can ask whether a usable weapon exists and how far the vehicle should move to
 * reach an engagement window.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponMount;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponRangeProfile;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponRule;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponUseMode;
import net.lorvifen.tacznpcfire.network.SuperbVehicleAiPackets;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector4d;

/**
 * Has only static methods and no instances. Everything that must persist between ticks lives in
 * the SuperbVehicleAiState and its channel and fire states, which the caller passes in.
 */
public final class SuperbVehicleWeaponController {
    /**
     * The same tolerance serves twice: in radians for the angle between the barrel and the wanted
     * direction, and in degrees as the slack given to the pitch envelope check.
     */
    private static final double AIM_TOLERANCE_DEGREES = 4.0;
    private static final double AIM_TOLERANCE_RADIANS = Math.toRadians(AIM_TOLERANCE_DEGREES);
    /**
     * Smallest distance from the muzzle to the aim point at which a weapon may fire. Guns with no
     * explosion radius use the small value. Explosive guns use at least the larger value, or their
     * own radius when that is bigger.
     */
    private static final double NON_EXPLOSIVE_SAFE_DISTANCE = 0.5;
    private static final double EXPLOSIVE_SAFE_DISTANCE = 4.0;
    /**
     * Caps the combined status strings that go into the failure reason and the gate log, so a
     * vehicle with many weapons cannot produce an unbounded message.
     */
    private static final int MAX_STATUS_LENGTH = 512;

    private SuperbVehicleWeaponController() {
    }

    /**
     * Each path opens with beginWeaponFireControlTick and returns whatever
     * finishWeaponFireControlTick reports. Each early exit calls stopAiming first, which clears
     * mounts, statuses and selection, and only then records a failure reason, so that reason is
     * not wiped by the reset.
     */
    public static boolean tick(VehicleEntity vehicle, SuperbVehicleAiState state, Entity target, long gameTime) {
        state.beginWeaponFireControlTick();
        if (vehicle.isWreck()) {
            stopAiming(vehicle, state, gameTime);
            state.lastFailureReason = "WRECKED";
            return state.finishWeaponFireControlTick(gameTime);
        }
        if (target == null) {
            stopAiming(vehicle, state, gameTime);
            state.lastFailureReason = "NO_TARGET";
            return state.finishWeaponFireControlTick(gameTime);
        }

        // A null or empty gun map means there is nothing to evaluate, and this case is reported
        // the same way as a vehicle without any supported weapon.
        Map<String, GunData> eligibleWeapons = vehicle.getGunDataMap();
        if (eligibleWeapons == null || eligibleWeapons.isEmpty()) {
            stopAiming(vehicle, state, gameTime);
            state.lastFailureReason = "NO_SUPPORTED_WEAPON";
            return state.finishWeaponFireControlTick(gameTime);
        }

        Vec3 desired = SuperbVehicleTargeting.aimPoint(target);
        if (desired == null) {
            stopAiming(vehicle, state, gameTime);
            state.lastFailureReason = "INVALID_AIM_POINT";
            return state.finishWeaponFireControlTick(gameTime);
        }

        // Measured from the vehicle's m_20182_ point rather than from a muzzle. It is the fallback
        // distance for weapons whose shoot position is null, and it is the distance printed in the
        // gate log.
        double estimatedDistance = Math.sqrt(distanceSquared(vehicle.m_20182_(), desired));
        Map<String, String> initialStatuses = new LinkedHashMap<>();
        List<WeaponCandidate> candidates = collectCandidates(vehicle, state, desired, estimatedDistance, gameTime,
                eligibleWeapons, initialStatuses);
        // stopAiming clears lastWeaponStatuses, so the per-weapon exclusion statuses are copied
        // back in after it. Choice of reason: CREW_REQUIRED if any weapon was gated by crew.
        // Otherwise, if some weapon passes rules, crew and ammunition potential, range or geometry
        // must have excluded it, so the reason is TARGET_OUTSIDE_ALL_WEAPON_RANGES. If neither
        // holds, the reason is NO_SUPPORTED_WEAPON.
        if (candidates.isEmpty()) {
            stopAiming(vehicle, state, gameTime);
            state.lastWeaponStatuses.putAll(initialStatuses);
            state.lastFailureReason = initialStatuses.containsValue("CREW_REQUIRED")
                    ? "CREW_REQUIRED"
                    : hasUsableWeaponForTarget(vehicle, state, target, gameTime)
                    ? "TARGET_OUTSIDE_ALL_WEAPON_RANGES"
                    : "NO_SUPPORTED_WEAPON";
            logWeaponGate(vehicle, state, target, estimatedDistance, gameTime);
            return state.finishWeaponFireControlTick(gameTime);
        }

        // The use mode turns the configured weapons-per-attack count and the candidate count into
        // the largest number of weapons this tick may use.
        int limit = state.weaponUseMode.selectionLimit(state.weaponsPerAttack, candidates.size());
        List<SuperbVehicleWeaponSelectionPolicy.Candidate> selectionCandidates =
                new ArrayList<>(candidates.size());
        // The selection policy works on names, priorities and fireability only, so this map leads
        // each chosen name back to its full candidate with its data, mount and accuracy.
        Map<String, WeaponCandidate> candidateByName = new LinkedHashMap<>();
        for (WeaponCandidate candidate : candidates) {
            selectionCandidates.add(new SuperbVehicleWeaponSelectionPolicy.Candidate(
                    candidate.name(),
                    candidate.priority(),
                    candidate.fireableNow()));
            candidateByName.put(candidate.name(), candidate);
        }

        List<String> selected = selectWeaponNames(vehicle, state, target, candidates, selectionCandidates, limit, gameTime);
        // EnumMap iterates in enum declaration order, so mounts are later ticked in a fixed order
        // no matter what order the selection came back in.
        EnumMap<SuperbVehicleWeaponMount, List<WeaponCandidate>> byMount =
                new EnumMap<>(SuperbVehicleWeaponMount.class);
        for (String selectedName : selected) {
            WeaponCandidate candidate = candidateByName.get(selectedName);
            if (candidate != null) {
                byMount.computeIfAbsent(candidate.mount(), mount -> new ArrayList<>()).add(candidate);
            }
        }

        // Read before syncSelectedMounts overwrites the syncActive flags. A mount going inactive
        // this tick still needs one last packet that marks it inactive.
        boolean previousActive = state.primaryWeaponChannel.syncActive || state.passengerWeaponChannel.syncActive;
        Set<SuperbVehicleWeaponMount> activeNativeMounts = EnumSet.noneOf(SuperbVehicleWeaponMount.class);
        List<WeaponResult> results = new ArrayList<>();
        // The exclusion statuses from collection and the results of ticked candidates cover
        // different weapon names, because collection skips excluded weapons. Putting both into the
        // map gives a complete picture without one overwriting the other.
        state.lastWeaponStatuses.clear();
        state.lastWeaponStatuses.putAll(initialStatuses);

        // Every mount is visited, not only mounts that have a selection. A mount that lost all its
        // weapons has its channel reset, so stale aim stability cannot carry over to a later
        // selection.
        for (SuperbVehicleWeaponMount mount : SuperbVehicleWeaponMount.values()) {
            SuperbVehicleWeaponChannelState channel = state.channelFor(mount);
            List<WeaponCandidate> mountCandidates = byMount.get(mount);
            if (mountCandidates == null || mountCandidates.isEmpty()) {
                channel.reset();
                continue;
            }
            MountResult mountResult = tickMount(vehicle, state, target, desired, gameTime, mount, channel,
                    mountCandidates);
            results.addAll(mountResult.weaponResults());
            if (mountResult.nativeAimActive()) {
                activeNativeMounts.add(mount);
            }
        }
        syncSelectedMounts(vehicle, state, target, activeNativeMounts, previousActive, gameTime);
        for (WeaponResult result : results) {
            state.lastWeaponStatuses.put(result.weaponName(), result.status());
        }
        state.syncLegacyPrimaryWeaponState();
        // Built from this tick's weapon results only. Excluded weapons stay visible in
        // lastWeaponStatuses but not in the failure reason. If the selection was empty, the reason
        // becomes NO_SUPPORTED_WEAPON.
        state.lastFailureReason = combinedStatus(results);
        logWeaponGate(vehicle, state, target, estimatedDistance, gameTime);
        return state.finishWeaponFireControlTick(gameTime);
    }

    /**
     * ALL_ELIGIBLE takes every candidate in collection order. Other modes keep the previous
     * selection while it remains valid and otherwise draw a weighted random subset. Either branch
     * records the chosen set, the target and a reselection deadline 20 ticks ahead in the state.
     */
    private static List<String> selectWeaponNames(VehicleEntity vehicle, SuperbVehicleAiState state,
                                                  Entity target, List<WeaponCandidate> candidates,
                                                  List<SuperbVehicleWeaponSelectionPolicy.Candidate> policy,
                                                  int limit, long gameTime) {
        if (state.weaponUseMode == SuperbVehicleWeaponUseMode.ALL_ELIGIBLE) {
            List<String> everything = candidates.stream()
                    .map(WeaponCandidate::name)
                    .toList();
            state.selectedWeaponSet.clear();
            state.selectedWeaponSet.addAll(everything);
            state.weaponSelectionTargetUuid = target.m_20148_();
            state.nextWeaponSelectionTick = gameTime + 20L;
            return everything;
        }

        // Names are the keys in this map. Two gun map entries with the same name cannot occur, so
        // each candidate keeps its own entry.
        Map<String, WeaponCandidate> byName = new LinkedHashMap<>();
        for (WeaponCandidate candidate : candidates) {
            byName.put(candidate.name(), candidate);
        }
        // Clamps the limit to between zero and the candidate count. A limit of 5 with 3 candidates
        // becomes 3, and a negative limit becomes 0, which yields an empty selection.
        int effectiveLimit = Math.min(Math.max(0, limit), candidates.size());
        // Keeps earlier picks that are still candidates, in their previous order, up to the limit.
        // Example: previous set {A, D}, candidates A, B, C, limit 2. D is gone, so only A is
        // retained, countChanged becomes true and a new draw follows.
        LinkedHashSet<String> retained = new LinkedHashSet<>();
        for (String name : state.selectedWeaponSet) {
            if (byName.containsKey(name) && retained.size() < effectiveLimit) {
                retained.add(name);
            }
        }

        boolean targetChanged = !target.m_20148_().equals(state.weaponSelectionTargetUuid);
        boolean countChanged = retained.size() != effectiveLimit;
        // True when some candidate could fire right now but none of the retained picks can. A
        // ready weapon is then preferred at once, without waiting out the 20-tick period.
        boolean fireableCandidateAppeared =
                candidates.stream().anyMatch(WeaponCandidate::fireableNow)
                        && retained.stream().map(byName::get).noneMatch(
                        candidate -> candidate != null && candidate.fireableNow());
        // Keep the previous selection until the target, the count or fireability changes, or the period ends.
        boolean periodDue = gameTime >= state.nextWeaponSelectionTick;
        if (!targetChanged && !countChanged && !fireableCandidateAppeared && !periodDue) {
            return List.copyOf(retained);
        }

        // The seed mixes the vehicle's and the target's m_19879_ values with a per-state sequence
        // counter. The counter is post-incremented, so each redraw for the same pair gets a
        // different seed.
        long seed = ((long) vehicle.m_19879_() << 32)
                ^ ((long) target.m_19879_() * 0x9E3779B97F4A7C15L)
                ^ state.weaponSelectionSequence++;
        List<String> selected = SuperbVehicleWeaponSelectionPolicy.selectWeighted(policy, effectiveLimit, seed);
        state.selectedWeaponSet.clear();
        state.selectedWeaponSet.addAll(selected);
        state.weaponSelectionTargetUuid = target.m_20148_();
        state.nextWeaponSelectionTick = gameTime + 20L;
        return selected;
    }

    /**
     * Gates run in a fixed order and the first failure decides the status. Null or blank names and
     * melee-only guns are skipped without any status. Then come DISABLED by rules, CREW_REQUIRED,
     * and finally a geometry exclusion text from range, direction or pitch.
     */
    private static List<WeaponCandidate> collectCandidates(VehicleEntity vehicle,
                                                           SuperbVehicleAiState state, Vec3 desired,
                                                           double estimatedDistance, long gameTime,
                                                           Map<String, GunData> eligibleWeapons,
                                                           Map<String, String> initialStatuses) {
        List<WeaponCandidate> candidates = new ArrayList<>();
        for (Map.Entry<String, GunData> entry : eligibleWeapons.entrySet()) {
            String weaponName = entry.getKey();
            GunData data = entry.getValue();
            if (weaponName == null || weaponName.isBlank() || !eligible(data)) {
                continue;
            }
            SuperbVehicleWeaponRule rule = ruleFor(state, weaponName);
            if (!allowed(state, weaponName, rule)) {
                initialStatuses.put(weaponName, "DISABLED");
                continue;
            }
            if (!crewSatisfied(vehicle, weaponName, data, rule)) {
                initialStatuses.put(weaponName, "CREW_REQUIRED");
                continue;
            }
            WeaponGeometry geometry = weaponGeometry(vehicle, weaponName, data,
                    desired, estimatedDistance);
            String exclusion = geometryExclusionStatus(geometry);
            if (exclusion != null) {
                initialStatuses.put(weaponName, exclusion);
                continue;
            }
            // A weapon without a rule gets default priority 50 and accuracy 100. fireableNow is
            // computed here so that the selection can prefer weapons that are ready.
            candidates.add(new WeaponCandidate(
                    weaponName,
                    data,
                    geometry.mount(),
                    rule == null ? 50 : rule.priority(),
                    rule == null ? 100.0D : rule.accuracy(),
                    fireableNow(vehicle, state, weaponName, data, gameTime)));
        }
        return candidates;
    }

    /**
     * Classifies the target and delegates, so callers that lack a target kind get the same answer
     * as those that have one.
     */
    static boolean hasUsableWeaponForTarget(VehicleEntity vehicle, SuperbVehicleAiState state,
                                            Entity target, long gameTime) {
        return hasUsableWeaponForTarget(vehicle, state, target,
                SuperbVehicleTargetClassifier.classify(target), gameTime);
    }

    /**
     * Checks compatibility, crew requirements and ammunition potential
     * without distance or aiming geometry.
     */
    static boolean hasUsableWeaponForTarget(VehicleEntity vehicle, SuperbVehicleAiState state,
                                            Entity target, SuperbVehicleWeaponRule.TargetKind kind,
                                            long gameTime) {
        return vehicle != null
                && state != null
                && target != null
                && hasUsableWeaponForTarget(vehicle, state, target, kind, gameTime,
                vehicle.getGunDataMap());
    }

    /**
     * Returns true at the first weapon that passes rules, crew and ammunition potential. Range,
     * facing and pitch are not checked, which lets the caller tell a target that is out of reach
     * apart from one no weapon can engage at all.
     */
    static boolean hasUsableWeaponForTarget(VehicleEntity vehicle, SuperbVehicleAiState state,
                                            Entity target, SuperbVehicleWeaponRule.TargetKind kind,
                                            long gameTime, Map<String, GunData> eligibleWeapons) {
        if (vehicle == null || state == null || target == null || eligibleWeapons == null
                || eligibleWeapons.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, GunData> entry : eligibleWeapons.entrySet()) {
            String weaponName = entry.getKey();
            GunData data = entry.getValue();
            if (weaponName == null || weaponName.isBlank() || !eligible(data)) {
                continue;
            }
            SuperbVehicleWeaponRule rule = ruleFor(state, weaponName);
            if (compatible(state, weaponName, rule)
                    && crewSatisfied(vehicle, weaponName, data, rule)
                    && SuperbVehicleAmmoController.hasAmmunitionPotential(state, weaponName, data)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Evaluates the engagement window of every weapon that movement planning
     * may still rely on.
     */
    static SuperbVehicleWeaponEngagementPolicy.Assessment assessMovementEngagement(
            VehicleEntity vehicle, SuperbVehicleAiState state, Entity target) {
        if (vehicle == null || state == null || target == null) {
            return SuperbVehicleWeaponEngagementPolicy.assess(List.of());
        }
        Map<String, GunData> eligibleWeapons = vehicle.getGunDataMap();
        Vec3 desired = SuperbVehicleTargeting.aimPoint(target);
        if (eligibleWeapons == null || eligibleWeapons.isEmpty() || desired == null) {
            return SuperbVehicleWeaponEngagementPolicy.assess(List.of());
        }
        Vec3 position = vehicle.m_20182_();
        double dx = SuperbVehicleRuntimeAccess.x(position) - SuperbVehicleRuntimeAccess.x(desired);
        double dz = SuperbVehicleRuntimeAccess.z(position) - SuperbVehicleRuntimeAccess.z(desired);
        // Horizontal distance from the chassis to the aim point. Movement works on the ground
        // plane, so height is ignored here.
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        List<SuperbVehicleWeaponEngagementPolicy.Candidate> candidates = new ArrayList<>();
        for (Map.Entry<String, GunData> entry : eligibleWeapons.entrySet()) {
            String weaponName = entry.getKey();
            GunData data = entry.getValue();
            if (weaponName == null || weaponName.isBlank() || !eligible(data)) {
                continue;
            }
            SuperbVehicleWeaponRule rule = ruleFor(state, weaponName);
            if (!compatible(state, weaponName, rule)
                    || !crewSatisfied(vehicle, weaponName, data, rule)
                    || !SuperbVehicleAmmoController.hasAmmunitionPotential(state, weaponName, data)
                    || !SuperbVehicleWeaponEngagementPolicy.statusAllowsMovementCandidate(
                    state.lastWeaponStatuses.get(weaponName))) {
                continue;
            }
            candidates.add(engagementCandidate(vehicle, weaponName, data, desired, position,
                    horizontalDistance, rule == null ? 50 : rule.priority()));
        }
        return SuperbVehicleWeaponEngagementPolicy.assess(candidates);
    }

    /**
     * Uses the aggregate engagement window, not minimum range alone.
     */
    static SuperbVehicleWeaponEngagementPolicy.Assessment assessMinimumRangeRepositionEngagement(
            VehicleEntity vehicle, SuperbVehicleAiState state, Entity target) {
        // Movement planning for minimum-range repositioning uses the full assessment from
        // assessMovementEngagement as it stands.
        return assessMovementEngagement(vehicle, state, target);
    }

    /**
     * Classifies one weapon as IN_RANGE, TOO_CLOSE or TOO_FAR against the aim point, and gives the
     * horizontal distance the vehicle should aim for. IN_RANGE needs every check to pass and gives
     * 0. A weapon that points away or cannot reach the pitch, yet is still inside maximum range,
     * counts as too close, because backing off is what can fix it.
     */
    private static SuperbVehicleWeaponEngagementPolicy.Candidate engagementCandidate(
            VehicleEntity vehicle, String weaponName, GunData data, Vec3 desired,
            Vec3 vehiclePosition, double horizontalDistance, int priority) {
        WeaponGeometry geometry = weaponGeometry(vehicle, weaponName, data, desired,
                Math.sqrt(distanceSquared(vehiclePosition, desired)));
        Vec3 muzzle = geometry.muzzle();
        double distance = geometry.distance();
        SuperbVehicleWeaponRangeProfile range = geometry.range();
        boolean forward = geometry.forward();
        SuperbVehicleWeaponAimEnvelope.Assessment pitch = geometry.pitch();
        SuperbVehicleWeaponEngagementPolicy.Relation relation;
        double engagementDistance;
        if (range.contains(distance) && forward && pitch.reachable()) {
            relation = SuperbVehicleWeaponEngagementPolicy.Relation.IN_RANGE;
            engagementDistance = 0.0D;
        } else if (distance < range.minimumRange()
                || !forward && distance <= range.maximumRange()
                || !pitch.reachable() && distance <= range.maximumRange()) {
            relation = SuperbVehicleWeaponEngagementPolicy.Relation.TOO_CLOSE;
            // A null muzzle counts as sitting on the chassis. Otherwise this is how far the muzzle
            // sticks out horizontally from the vehicle position.
            double muzzleHorizontal = muzzle == null ? 0.0D
                    : Math.sqrt(horizontalDistanceSquared(vehiclePosition, muzzle));
            double rangeShortfall = Math.max(0.0D, range.minimumRange() - distance);
            // The pitch shortfall is measured from the mount's aim origin, not from the chassis.
            double desiredHorizontal = Math.sqrt(horizontalDistanceSquared(
                    geometry.aimOrigin(), desired));
            // Zero when the pitch is reachable. Otherwise it is how much the horizontal gap from
            // the aim origin falls short of what the envelope needs.
            double pitchShortfall = pitch.reachable()
                    ? 0.0D
                    : Math.max(0.0D,
                    pitch.requiredHorizontalDistance() - desiredHorizontal);
            double shortfall = Math.max(rangeShortfall, pitchShortfall);
            // Worked example: horizontal distance 10, muzzle distance 12, minimum range 15,
            // maximum 100, muzzle offset 2, pitch reachable. The shortfall is 3, the cap is
            // max(14, 99) = 99, and the result is min(99, max(10+3+1.5, 2+15+1.5)) = 18.5.
            double maximumReachable = Math.max(
                    horizontalDistance + 4.0D,
                    range.maximumRange() - 1.0D);
            engagementDistance = Math.min(maximumReachable,
                    Math.max(horizontalDistance + shortfall + 1.5D,
                            muzzleHorizontal + range.minimumRange() + 1.5D));
        } else {
            relation = SuperbVehicleWeaponEngagementPolicy.Relation.TOO_FAR;
            // Beyond maximum range the wanted distance is the maximum range itself, so the vehicle
            // closes in until the weapon just reaches.
            engagementDistance = range.maximumRange();
        }
        return new SuperbVehicleWeaponEngagementPolicy.Candidate(relation,
                engagementDistance, priority);
    }

    /**
     * Every weapon on one mount shares a single reference weapon for aiming. The mount is turned
     * toward the target from its pivot, and the channel's stability counter is updated from how
     * closely the reference barrel matches. Each weapon is then gated against that shared aim. If
     * no weapon on the mount has a usable shoot vector, every weapon on it is reported as
     * INVALID_AIM_POINT and the aim is reset.
     */
    private static MountResult tickMount(VehicleEntity vehicle, SuperbVehicleAiState state, Entity target,
                                         Vec3 desired, long gameTime,
                                         SuperbVehicleWeaponMount mount,
                                         SuperbVehicleWeaponChannelState channel,
                                         List<WeaponCandidate> mountCandidates) {
        WeaponCandidate reference = firstAimable(vehicle, desired, mountCandidates, channel.selectedWeaponName);
        if (reference == null) {
            channel.resetAim();
            List<WeaponResult> invalid = new ArrayList<>();
            for (WeaponCandidate candidate : mountCandidates) {
                invalid.add(result(candidate.name(), "INVALID_AIM_POINT"));
            }
            return new MountResult(invalid, false);
        }

        // Compared with the reference weapon of the previous tick. If the reference or the target
        // changes, the stability count starts again from zero, so a barrel that settled for a
        // different gun or target cannot fire at once.
        boolean selectedChanged = !reference.name().equals(channel.aimStableWeaponName);
        channel.selectedWeaponName = reference.name();
        if (!target.m_20148_().equals(channel.aimStableTargetUuid) || selectedChanged) {
            channel.resetAim();
            channel.aimStableTargetUuid = target.m_20148_();
        }
        channel.aimStableWeaponName = reference.name();

        // Aims from the turret or station pivot when the transform can be resolved. Other mounts,
        // and any failure, fall back to the reference weapon's shoot position.
        Vec3 origin = mountAimOrigin(vehicle, mount,
                vehicle.getShootPos(reference.name(), 1.0F));
        Vec3 desiredDirection = SuperbVehicleRuntimeAccess.direction(origin, desired);
        // If the pivot sits on the aim point, there is no direction to aim. The mount's current
        // barrel direction is used instead so the aim holds still rather than going to an
        // undefined vector.
        if (SuperbVehicleRuntimeAccess.lengthSquared(desiredDirection) <= 1.0E-6D) {
            desiredDirection = currentMountDirection(vehicle, mount);
        }
        if (desiredDirection == null || SuperbVehicleRuntimeAccess.lengthSquared(desiredDirection) <= 1.0E-6D) {
            channel.resetAim();
            List<WeaponResult> invalid = new ArrayList<>();
            for (WeaponCandidate candidate : mountCandidates) {
                invalid.add(result(candidate.name(), "INVALID_AIM_VECTOR"));
            }
            return new MountResult(invalid, false);
        }

        aimMount(vehicle, mount, target, desiredDirection);
        // For SEAT_WEAPON mounts shootVector returns the wanted direction itself. The error is
        // then zero and stability builds up on each tick that has a valid vector.
        Vec3 measuredReference = shootVector(vehicle, reference, desiredDirection);
        if (measuredReference != null && !(SuperbVehicleRuntimeAccess.lengthSquared(measuredReference) <= 1.0E-6D)) {
            double error = angle(normalize(measuredReference), desiredDirection);
            channel.aimStableTicks = SuperbVehicleAimPolicy.nextStableTicks(channel.aimStableTicks,
                    error <= AIM_TOLERANCE_RADIANS);
        } else {
            // A missing or degenerate barrel vector cannot show that the aim is steady, so the
            // stability count drops back to zero.
            channel.aimStableTicks = 0;
        }

        List<WeaponResult> results = new ArrayList<>(mountCandidates.size());
        for (WeaponCandidate candidate : mountCandidates) {
            results.add(tickWeapon(vehicle, state, target, desired, gameTime, mount, channel, candidate,
                    desiredDirection));
        }
        // Only turret and passenger-station mounts have a native aim, which syncSelectedMounts
        // must report. This flag does not depend on whether any weapon fired.
        boolean nativeAimActive = mount == SuperbVehicleWeaponMount.PRIMARY_TURRET
                || mount == SuperbVehicleWeaponMount.PASSENGER_STATION;
        return new MountResult(results, nativeAimActive);
    }

    /**
     * Prefers the channel's previously selected weapon if it can still aim, so the reference does
     * not jump between guns and reset stability each tick. Otherwise it takes the first weapon in
     * the list that can aim.
     */
    private static WeaponCandidate firstAimable(VehicleEntity vehicle, Vec3 desired,
                                                List<WeaponCandidate> candidates, String preferred) {
        if (preferred != null && !preferred.isBlank()) {
            for (WeaponCandidate candidate : candidates) {
                if (preferred.equals(candidate.name()) && hasAimVector(vehicle, desired, candidate)) {
                    return candidate;
                }
            }
        }
        for (WeaponCandidate candidate : candidates) {
            if (hasAimVector(vehicle, desired, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A weapon can aim when its shoot position exists and differs from the aim point by more than
     * a tiny squared length.
     */
    private static boolean hasAimVector(VehicleEntity vehicle, Vec3 desired, WeaponCandidate candidate) {
        Vec3 origin = vehicle.getShootPos(candidate.name(), 1.0F);
        return origin != null && SuperbVehicleRuntimeAccess.lengthSquared(
                SuperbVehicleRuntimeAccess.direction(origin, desired)) > 1.0E-6D;
    }

    /**
     * Runs a fixed chain of gates and returns the first status that blocks: vector validity, aim
     * error, settling, fire corridor, safe distance, cooldown, burst pause, ammunition, the native
     * gun gate, stop-to-fire rules and fire-wait preparation. Only when all of them pass does it
     * fire, set the cooldown and burst counters, and return FIRED. Because aim gates run before
     * cooldown, a weapon that is still aiming reports aiming rather than cooldown.
     */
    private static WeaponResult tickWeapon(VehicleEntity vehicle, SuperbVehicleAiState state, Entity target,
                                           Vec3 desiredPoint, long gameTime,
                                           SuperbVehicleWeaponMount mount,
                                           SuperbVehicleWeaponChannelState channel,
                                           WeaponCandidate candidate, Vec3 desiredDirection) {
        String weaponName = candidate.name();
        GunData data = candidate.data();
        SuperbVehicleWeaponFireState fireState = state.weaponFireState(weaponName);
        // Burst state is kept per weapon and per target. Turning burst fire off, or switching
        // target, clears any burst in progress so an old pause does not delay the new target.
        if (!state.burstFireEnabled) {
            fireState.resetBurst();
        } else if (!target.m_20148_().equals(fireState.burstTargetUuid)) {
            fireState.resetBurst();
            fireState.burstTargetUuid = target.m_20148_();
        }

        Vec3 origin = vehicle.getShootPos(weaponName, 1.0F);
        if (origin == null) {
            return result(weaponName, "INVALID_AIM_POINT");
        }
        Vec3 geometricDirection = SuperbVehicleRuntimeAccess.direction(origin, desiredPoint);
        if (SuperbVehicleRuntimeAccess.lengthSquared(geometricDirection) <= 1.0E-6D) {
            return result(weaponName, "INVALID_AIM_VECTOR");
        }
        // Weapons on native aim mounts are judged against the direction from the mount pivot,
        // which is what the mount was turned to. Other weapons are judged against the straight
        // line from their own muzzle to the aim point.
        Vec3 desired = usesNativeAimMount(mount) ? desiredDirection : geometricDirection;
        Vec3 nativeReference = shootVector(vehicle, candidate, desired);
        if (nativeReference == null || SuperbVehicleRuntimeAccess.lengthSquared(nativeReference) <= 1.0E-6D) {
            debugAim(vehicle, state, channel, fireState, target, weaponName, mount, desired,
                    nativeReference, Double.NaN, "INVALID_NATIVE_SHOOT_VECTOR", gameTime);
            return result(weaponName, "INVALID_NATIVE_SHOOT_VECTOR");
        }
        nativeReference = normalize(nativeReference);

        // Both vectors are unit length at this point, so this is the angle between the barrel and
        // the wanted line. Any value above 4 degrees blocks firing.
        double error = angle(nativeReference, desired);
        if (error > AIM_TOLERANCE_RADIANS) {
            debugAim(vehicle, state, channel, fireState, target, weaponName, mount, desired,
                    nativeReference, error, "TURRET_AIMING", gameTime);
            return result(weaponName, "TURRET_AIMING");
        }
        if (!SuperbVehicleAimPolicy.settled(channel.aimStableTicks)) {
            debugAim(vehicle, state, channel, fireState, target, weaponName, mount, desired,
                    nativeReference, error, "TURRET_SETTLING", gameTime);
            return result(weaponName, "TURRET_SETTLING");
        }

        // A clear-shot check runs at most once every 3 ticks per weapon. Between checks the cached
        // result decides, so a corridor that just became blocked may still allow up to two more
        // ticks of fire.
        if (gameTime >= fireState.nextLineOfSightTick) {
            fireState.nextLineOfSightTick = gameTime + 3L;
            Vec3 safetyOrigin = vehicle.getShootPos(weaponName, 1.0F);
            if (safetyOrigin != null) {
                // When the check runs, the origin is refreshed from the shoot position. The
                // safe-distance test below then uses this origin as well.
                origin = safetyOrigin;
            }
            fireState.lastSafeToFire = SuperbVehicleTargeting.hasClearShot(vehicle, state, target,
                    origin, desiredPoint);
        }
        if (!fireState.lastSafeToFire) {
            debugAim(vehicle, state, channel, fireState, target, weaponName, mount, desired,
                    nativeReference, error, "UNSAFE_FIRE_CORRIDOR", gameTime);
            return result(weaponName, "UNSAFE_FIRE_CORRIDOR");
        }

        double minimumDistance = minimumSafeDistance(data);
        if (distanceSquared(origin, desiredPoint) < minimumDistance * minimumDistance) {
            debugAim(vehicle, state, channel, fireState, target, weaponName, mount, desired,
                    nativeReference, error, "TARGET_INSIDE_WEAPON_SAFE_DISTANCE", gameTime);
            return result(weaponName, "TARGET_INSIDE_WEAPON_SAFE_DISTANCE");
        }
        // The cooldown is set when a weapon fires. A weapon that has never fired defaults to tick
        // 0 and is never blocked by it.
        if (gameTime < state.nextFireTickByWeapon.getOrDefault(weaponName, 0L)) {
            return result(weaponName, "WEAPON_COOLDOWN");
        }
        if (state.burstFireEnabled && gameTime < fireState.burstPauseUntilTick) {
            return result(weaponName, "BURST_PAUSE");
        }
        // A new burst length is drawn only once the previous burst has run out. Together with the
        // pause check above, this means the next shot after a pause starts a fresh burst.
        if (state.burstFireEnabled && fireState.burstShotsRemaining <= 0) {
            fireState.burstShotsRemaining = burstLength(vehicle, target, gameTime,
                    state.burstFireMinShots, state.burstFireMaxShots);
        }

        String ammoStatus = SuperbVehicleAmmoController.gateStatus(state, weaponName, data, gameTime);
        if (ammoStatus != null) {
            debugAim(vehicle, state, channel, fireState, target, weaponName, mount, desired,
                    nativeReference, error, ammoStatus, gameTime);
            return result(weaponName, ammoStatus);
        }
        boolean nativeReady;
        // Available rounds are synced into the gun data before canShoot reads them. Any exception
        // from the library counts as not ready, and nativeGateStatus then tries to give a more
        // specific reason.
        try {
            SuperbVehicleAmmoController.synchronizeNativeAvailableRounds(data);
            nativeReady = data.canShoot(vehicle.getAmmoSupplier());
        } catch (Throwable throwable) {
            nativeReady = false;
        }
        if (!nativeReady) {
            String status = nativeGateStatus(vehicle, data);
            debugAim(vehicle, state, channel, fireState, target, weaponName, mount, desired,
                    nativeReference, error, status, gameTime);
            return result(weaponName, status);
        }

        SuperbVehicleWeaponRule rule = ruleFor(state, weaponName);
        boolean requiresStop = rule != null && rule.pauseMovementBeforeFire();
        SuperbVehicleMovementKind movementKind =
                SuperbVehicleMovementKind.resolve(vehicle.getEngineInfo());
        // A weapon whose rule needs the vehicle to stop before firing cannot be used on a
        // fixed-wing mover, which cannot stop. Any preparation in progress is cancelled.
        if (requiresStop && movementKind == SuperbVehicleMovementKind.FIXED_WING) {
            fireState.cancelPreparation();
            return result(weaponName, "FIRE_STOP_UNSUPPORTED_FIXED_WING");
        }
        if (requiresStop && !state.weaponMovementPauseAllowed(gameTime)) {
            fireState.cancelPreparation();
            return result(weaponName, "FIRE_MOVEMENT_RESUMING");
        }
        // Waits for the longer of the rule's fire wait and the gun's native wait. For example, a
        // rule of 5 ticks and a native wait of 10 ticks gives 10.
        int perWeaponFireWait = Math.max(rule == null ? 0 : rule.fireWaitTicks(),
                SuperbVehicleWeaponRangeResolver.nativeFireWaitTicks(data));
        SuperbVehicleWeaponFireState.PreparationStatus preparationStatus =
                fireState.prepareForFire(target.m_20148_(), gameTime, perWeaponFireWait, requiresStop);
        if (preparationStatus == SuperbVehicleWeaponFireState.PreparationStatus.TIMED_OUT) {
            return result(weaponName, "FIRE_STOP_TIMEOUT");
        }
        if (preparationStatus == SuperbVehicleWeaponFireState.PreparationStatus.RELEASING_MOVEMENT) {
            return result(weaponName, "FIRE_MOVEMENT_RESUMING");
        }
        // This check comes after the timeout and release checks but before WAITING. A weapon that
        // needs a stop reports FIRE_STOPPING until the vehicle is slow enough, and only then
        // counts down its wait.
        if (requiresStop && !stoppedForFire(vehicle, movementKind)) {
            return result(weaponName, "FIRE_STOPPING");
        }
        if (preparationStatus == SuperbVehicleWeaponFireState.PreparationStatus.WAITING) {
            return result(weaponName, "FIRE_WAIT");
        }

        fireNativeWeapon(vehicle, target, desiredPoint, weaponName, data, origin, nativeReference,
                candidate.accuracy());
        // The rate of fire is clamped to at least 1 and turned into ticks using 1200 ticks per
        // minute, with a minimum of 1. Examples: 600 rpm gives 2 ticks, 700 rpm rounds 1.71 to 2,
        // and 1 rpm gives 1200.
        int rpm = Math.max(1, vehicle.vehicleWeaponRpm(weaponName));
        long intervalTicks = Math.max(1L, Math.round(1200.0D / rpm));
        state.nextFireTickByWeapon.put(weaponName, gameTime + intervalTicks);
        state.lastFiredTickByWeapon.put(weaponName, gameTime);
        channel.lastFiredWeaponName = weaponName;
        fireState.cancelPreparation();
        // After a stop-to-fire shot the state holds the vehicle still, so it does not roll off
        // before the shot settles.
        if (requiresStop) {
            state.holdAfterWeaponShot(gameTime);
        }
        if (state.burstFireEnabled) {
            // When the last shot of a burst is fired, the pause starts. It lasts at least 1 tick
            // even if the configured pause is zero or negative.
            fireState.burstShotsRemaining = Math.max(0, fireState.burstShotsRemaining - 1);
            if (fireState.burstShotsRemaining == 0) {
                fireState.burstPauseUntilTick = gameTime + Math.max(1, state.burstFirePauseTicks);
            }
        }
        debugShot(vehicle, state, channel, fireState, target, weaponName, mount, desired,
                nativeReference, error, rpm, intervalTicks, gameTime);
        return result(weaponName, "FIRED");
    }

    /**
     * Helicopters must nearly stop both horizontally and vertically: horizontal speed at most 0.08
     * and vertical at most 0.08. Other movers need only horizontal speed at most 0.04. The
     * thresholds are compared as squares to avoid a square root.
     */
    private static boolean stoppedForFire(VehicleEntity vehicle,
                                          SuperbVehicleMovementKind kind) {
        Vec3 velocity = vehicle.m_20184_();
        double horizontalSpeedSquared = SuperbVehicleRuntimeAccess.x(velocity)
                * SuperbVehicleRuntimeAccess.x(velocity)
                + SuperbVehicleRuntimeAccess.z(velocity)
                * SuperbVehicleRuntimeAccess.z(velocity);
        if (kind == SuperbVehicleMovementKind.HELICOPTER) {
            return horizontalSpeedSquared <= 0.0064D
                    && Math.abs(SuperbVehicleRuntimeAccess.y(velocity)) <= 0.08D;
        }
        return horizontalSpeedSquared <= 0.0016D;
    }

    /**
     * Seat weapons have no native barrel vector, so the wanted direction stands in for it and
     * always counts as aligned. Other mounts ask the vehicle for the weapon's shoot vector.
     */
    private static Vec3 shootVector(VehicleEntity vehicle, WeaponCandidate candidate, Vec3 desired) {
        return candidate.mount() == SuperbVehicleWeaponMount.SEAT_WEAPON
                ? desired
                : vehicle.getShootVec(candidate.name(), 1.0F);
    }

    private static boolean usesNativeAimMount(SuperbVehicleWeaponMount mount) {
        return mount == SuperbVehicleWeaponMount.PRIMARY_TURRET
                || mount == SuperbVehicleWeaponMount.PASSENGER_STATION;
    }

    /**
     * Returns the pivot position of a turret or passenger station, or the
     * given fallback for other mounts and on failure.
     */
    private static Vec3 mountAimOrigin(VehicleEntity vehicle, SuperbVehicleWeaponMount mount,
                                       Vec3 fallback) {
        Vector4d aimOrigin;
        try {
            switch (mount) {
                case PRIMARY_TURRET -> aimOrigin = vehicle.transformPosition(
                        vehicle.getTurretTransform(1.0F), 0.0D, 0.0D, 0.0D);
                case PASSENGER_STATION -> aimOrigin = vehicle.transformPosition(
                        vehicle.getPassengerWeaponStationBarrelTransform(1.0F), 0.0D, 0.0D, 0.0D);
                default -> {
                    return fallback;
                }
            }
            return aimOrigin == null
                    || !Double.isFinite(aimOrigin.x)
                    || !Double.isFinite(aimOrigin.y)
                    || !Double.isFinite(aimOrigin.z)
                    ? fallback
                    : new Vec3(aimOrigin.x, aimOrigin.y, aimOrigin.z);
        } catch (Throwable throwable) {
            return fallback;
        }
    }

    /**
     * The target counts as ahead when, from both the mount pivot and the muzzle, it lies on the
     * same side. A null muzzle or aim point counts as not ahead.
     */
    private static boolean hasForwardShotGeometry(VehicleEntity vehicle,
                                                  SuperbVehicleWeaponMount mount,
                                                  String weaponName, Vec3 desired) {
        Vec3 muzzle = vehicle.getShootPos(weaponName, 1.0F);
        if (muzzle == null || desired == null) {
            return false;
        }
        return targetAheadOfMuzzle(mountAimOrigin(vehicle, mount, muzzle), muzzle, desired);
    }

    /**
     * Gathers everything the range and facing gates need for one weapon in one place. Without a
     * muzzle, the caller's fallback distance is used and the vehicle's m_20182_ point stands in as
     * the origin fallback. In that case forward is false, so the weapon is excluded as having an
     * invalid aim point or as facing away.
     */
    private static WeaponGeometry weaponGeometry(VehicleEntity vehicle, String weaponName,
                                                 GunData data, Vec3 desired,
                                                 double fallbackDistance) {
        SuperbVehicleWeaponMount mount = SuperbVehicleWeaponMount.from(data);
        Vec3 muzzle = vehicle.getShootPos(weaponName, 1.0F);
        double distance = muzzle == null
                ? fallbackDistance
                : Math.sqrt(distanceSquared(muzzle, desired));
        SuperbVehicleWeaponRangeProfile range =
                SuperbVehicleWeaponRangeResolver.resolve(data);
        Vec3 originFallback = muzzle == null ? vehicle.m_20182_() : muzzle;
        Vec3 aimOrigin = mountAimOrigin(vehicle, mount, originFallback);
        boolean forward = muzzle != null && targetAheadOfMuzzle(aimOrigin, muzzle, desired);
        SuperbVehicleWeaponAimEnvelope.Assessment pitch =
                pitchAssessment(vehicle, mount, aimOrigin, desired);
        return new WeaponGeometry(mount, muzzle, aimOrigin, distance,
                range, forward, pitch);
    }

    /**
     * Only turret and passenger-station mounts have pitch limits. Any other mount, a missing
     * input, a missing barrel direction or an exception gives an assessment without limits. The
     * current aim pitch is the barrel's world pitch plus the mount's own pitch rotation, and it is
     * checked against the mount's minimum and maximum pitch for the height and horizontal gap to
     * the aim point.
     */
    private static SuperbVehicleWeaponAimEnvelope.Assessment pitchAssessment(
            VehicleEntity vehicle, SuperbVehicleWeaponMount mount, Vec3 aimOrigin, Vec3 desired) {
        if (!usesNativeAimMount(mount) || aimOrigin == null || desired == null) {
            return unrestrictedPitchAssessment();
        }
        Vec3 direction = currentMountDirection(vehicle, mount);
        if (direction == null || SuperbVehicleRuntimeAccess.lengthSquared(direction) <= 1.0E-6D) {
            return unrestrictedPitchAssessment();
        }
        double horizontal = Math.sqrt(
                SuperbVehicleRuntimeAccess.x(direction) * SuperbVehicleRuntimeAccess.x(direction)
                        + SuperbVehicleRuntimeAccess.z(direction) * SuperbVehicleRuntimeAccess.z(direction));
        // atan2 of the vertical part over the horizontal length gives the barrel's elevation in
        // degrees. A level barrel gives 0 and a barrel pointing straight up gives 90.
        double rotationPitch = Math.toDegrees(Math.atan2(
                SuperbVehicleRuntimeAccess.y(direction), horizontal));
        double mountedPitch;
        double minimumPitch;
        double maximumPitch;
        try {
            if (mount == SuperbVehicleWeaponMount.PRIMARY_TURRET) {
                mountedPitch = vehicle.getTurretXRot();
                minimumPitch = vehicle.getTurretMinPitch();
                maximumPitch = vehicle.getTurretMaxPitch();
            } else {
                mountedPitch = vehicle.getGunXRot();
                minimumPitch = vehicle.getPassengerWeaponMinPitch();
                maximumPitch = vehicle.getPassengerWeaponMaxPitch();
            }
        } catch (Throwable throwable) {
            return unrestrictedPitchAssessment();
        }
        double aimPitch = rotationPitch + mountedPitch;
        double horizontalDistance = Math.sqrt(horizontalDistanceSquared(aimOrigin, desired));
        return SuperbVehicleWeaponAimEnvelope.assess(
                SuperbVehicleRuntimeAccess.y(desired) - SuperbVehicleRuntimeAccess.y(aimOrigin),
                horizontalDistance,
                aimPitch,
                minimumPitch,
                maximumPitch,
                AIM_TOLERANCE_DEGREES);
    }

    /**
     * Describes a level shot, with no height difference over one unit of horizontal distance,
     * inside a window of minus 90 to 90 degrees. It is used wherever no real pitch limits apply.
     */
    private static SuperbVehicleWeaponAimEnvelope.Assessment
    unrestrictedPitchAssessment() {
        return SuperbVehicleWeaponAimEnvelope.assess(0.0D, 1.0D, 0.0D,
                -90.0D, 90.0D, AIM_TOLERANCE_DEGREES);
    }

    /**
     * Returns null when the weapon may be a candidate. Otherwise it returns the first failing
     * check, in this order: missing muzzle, too close, too far, facing away, pitch below the
     * minimum, pitch above the maximum. The text carries the measured numbers, for example
     * TOO_CLOSE distance=3.20 minimum=5.00. Those prefixes are what actionableGateStatus matches
     * on.
     */
    private static String geometryExclusionStatus(WeaponGeometry geometry) {
        if (geometry.muzzle() == null) {
            return "INVALID_AIM_POINT";
        }
        if (geometry.distance() < geometry.range().minimumRange()) {
            return String.format(Locale.ROOT,
                    "TOO_CLOSE distance=%.2f minimum=%.2f",
                    geometry.distance(), geometry.range().minimumRange());
        }
        if (geometry.distance() > geometry.range().maximumRange()) {
            return String.format(Locale.ROOT,
                    "TOO_FAR distance=%.2f maximum=%.2f",
                    geometry.distance(), geometry.range().maximumRange());
        }
        if (!geometry.forward()) {
            return String.format(Locale.ROOT, "BEHIND_MUZZLE distance=%.2f", geometry.distance());
        }
        SuperbVehicleWeaponAimEnvelope.Assessment pitch = geometry.pitch();
        if (pitch.relation()
                == SuperbVehicleWeaponAimEnvelope.Relation.BELOW_MINIMUM) {
            return String.format(Locale.ROOT,
                    "TOO_CLOSE_BY_PITCH desired=%.2f allowed=%.2f..%.2f requiredHorizontal=%.2f",
                    pitch.desiredPitchDegrees(),
                    pitch.minimumPitchDegrees(),
                    pitch.maximumPitchDegrees(),
                    pitch.requiredHorizontalDistance());
        }
        if (pitch.relation()
                == SuperbVehicleWeaponAimEnvelope.Relation.ABOVE_MAXIMUM) {
            return String.format(Locale.ROOT,
                    "TOO_HIGH_BY_PITCH desired=%.2f allowed=%.2f..%.2f requiredHorizontal=%.2f",
                    pitch.desiredPitchDegrees(),
                    pitch.minimumPitchDegrees(),
                    pitch.maximumPitchDegrees(),
                    pitch.requiredHorizontalDistance());
        }
        return null;
    }

    /**
     * Uses the sign of the dot product between the pivot-to-target and muzzle-to-target
     * directions. If the muzzle sits between the pivot and the target, both directions agree and
     * the result is true. If the target sits between the pivot and the muzzle, they point opposite
     * ways and the result is false. A zero-length direction also counts as false.
     */
    static boolean targetAheadOfMuzzle(Vec3 mountOrigin, Vec3 muzzle, Vec3 desired) {
        if (mountOrigin == null || muzzle == null || desired == null) {
            return false;
        }
        Vec3 mountDirection = SuperbVehicleRuntimeAccess.direction(mountOrigin, desired);
        Vec3 fromMuzzle = SuperbVehicleRuntimeAccess.direction(muzzle, desired);
        return SuperbVehicleRuntimeAccess.lengthSquared(mountDirection) > 1.0E-6D
                && SuperbVehicleRuntimeAccess.lengthSquared(fromMuzzle) > 1.0E-6D
                && SuperbVehicleRuntimeAccess.dot(mountDirection, fromMuzzle) > 0.0D;
    }

    /**
     * Seat weapons and other mounts have no barrel vector, so this returns null for them. It also
     * returns null on any exception, and callers treat null as having no usable direction.
     */
    private static Vec3 currentMountDirection(VehicleEntity vehicle, SuperbVehicleWeaponMount mount) {
        try {
            Vec3 direction = switch (mount) {
                case PRIMARY_TURRET -> vehicle.getBarrelVector(1.0F);
                case PASSENGER_STATION -> vehicle.getPassengerWeaponStationVector(1.0F);
                default -> null;
            };
            return direction == null ? null : normalize(direction);
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Gets a unit vector by taking the direction from the origin to the vector's tip.
     */
    private static Vec3 normalize(Vec3 vector) {
        return SuperbVehicleRuntimeAccess.direction(new Vec3(0.0D, 0.0D, 0.0D), vector);
    }

    /**
     * Clamps the dot product to the range acos accepts, so that rounding slightly past plus or
     * minus 1 gives 0 or pi instead of NaN. Both inputs are expected to be unit vectors.
     */
    private static double angle(Vec3 a, Vec3 b) {
        return Math.acos(clamp(SuperbVehicleRuntimeAccess.dot(a, b), -1.0D, 1.0D));
    }

    /**
     * Clears the AI target strings on both native mounts. It sends an inactive packet only if a
     * mount was active, so an idle vehicle does not send a packet every tick. It then resets every
     * channel, and every fire state's cached clear-shot result and burst, along with fire control,
     * statuses and selection. After this call, any weapon must pass the clear-shot check again
     * before firing.
     */
    public static void stopAiming(VehicleEntity vehicle, SuperbVehicleAiState state, long gameTime) {
        boolean previousActive = state.primaryWeaponChannel.syncActive || state.passengerWeaponChannel.syncActive;
        vehicle.setAiTurretTargetUUID("");
        vehicle.setAiPassengerWeaponTargetUUID("");
        if (previousActive) {
            sendTurretState(vehicle, -1, false, gameTime);
        }
        for (SuperbVehicleWeaponMount mount : SuperbVehicleWeaponMount.values()) {
            state.channelFor(mount).reset();
        }
        for (SuperbVehicleWeaponFireState fireState : state.weaponFireStates.values()) {
            fireState.lastSafeToFire = false;
            fireState.nextLineOfSightTick = 0L;
            fireState.resetBurst();
        }
        state.resetWeaponFireControl();
        state.lastWeaponStatuses.clear();
        state.resetWeaponSelection();
        state.syncLegacyPrimaryWeaponState();
    }

    /**
     * Sets the mount's AI target string and turns it toward the given direction. Seat weapons and
     * other mounts have no native aim, so nothing happens for them.
     */
    private static void aimMount(VehicleEntity vehicle, SuperbVehicleWeaponMount mount, Entity target, Vec3 direction) {
        if (mount == SuperbVehicleWeaponMount.PASSENGER_STATION) {
            vehicle.setAiPassengerWeaponTargetUUID(target.m_20148_().toString());
            vehicle.passengerWeaponAutoAimFormVector(direction);
        } else if (mount == SuperbVehicleWeaponMount.PRIMARY_TURRET) {
            vehicle.setAiTurretTargetUUID(target.m_20148_().toString());
            vehicle.turretAutoAimFromVector(direction);
        }
    }

    /**
     * Clears the AI target string of each native mount that is not active. A packet goes out while
     * a mount is active, and once more on the tick when the last one goes inactive, with target id
     * -1 and the active flag off. The syncActive flags are written last so that the next tick can
     * detect that change.
     */
    private static void syncSelectedMounts(VehicleEntity vehicle, SuperbVehicleAiState state,
                                           Entity target, Set<SuperbVehicleWeaponMount> activeMounts,
                                           boolean previousActive, long gameTime) {
        boolean turretActive = activeMounts.contains(SuperbVehicleWeaponMount.PRIMARY_TURRET);
        boolean passengerActive = activeMounts.contains(SuperbVehicleWeaponMount.PASSENGER_STATION);
        if (!turretActive) {
            vehicle.setAiTurretTargetUUID("");
        }
        if (!passengerActive) {
            vehicle.setAiPassengerWeaponTargetUUID("");
        }
        boolean active = turretActive || passengerActive;
        if (active || previousActive) {
            sendTurretState(vehicle, active ? target.m_19879_() : -1, active, gameTime);
        }
        state.primaryWeaponChannel.syncActive = turretActive;
        state.passengerWeaponChannel.syncActive = passengerActive;
    }

    /**
     * Sends the turret's and the gun's current yaw and pitch as read at this moment, after
     * aimMount has already run for this tick.
     */
    private static void sendTurretState(VehicleEntity vehicle, int targetId, boolean active, long gameTime) {
        SuperbVehicleAiPackets.sendTurretState(vehicle, targetId,
                vehicle.getTurretYRot(), vehicle.getTurretXRot(),
                vehicle.getGunYRot(), vehicle.getGunXRot(), active, gameTime);
    }

    /**
     * A cheap readiness check used to guide selection. It looks only at cooldown, burst pause and
     * the ammunition controller's view, with no aiming or corridor checks. An exception from the
     * ammunition check counts as not ready.
     */
    private static boolean fireableNow(VehicleEntity vehicle, SuperbVehicleAiState state,
                                       String weaponName, GunData data, long gameTime) {
        if (!eligible(data) || gameTime < state.nextFireTickByWeapon.getOrDefault(weaponName, 0L)) {
            return false;
        }
        SuperbVehicleWeaponFireState fireState = state.weaponFireState(weaponName);
        if (state.burstFireEnabled && gameTime < fireState.burstPauseUntilTick) {
            return false;
        }
        try {
            return SuperbVehicleAmmoController.canEngageNow(vehicle, state, weaponName, data);
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * When any weapon rules exist, only weapons with an enabled rule are allowed, and a weapon
     * with no rule is refused. With no rules, the allowed-weapons list decides, and an empty list
     * allows every weapon.
     */
    private static boolean allowed(SuperbVehicleAiState state, String weaponName,
                                   SuperbVehicleWeaponRule rule) {
        if (!state.weaponRules.isEmpty()) {
            return rule != null && rule.enabled();
        }
        return state.allowedWeapons.isEmpty() || state.allowedWeapons.contains(weaponName);
    }

    private static boolean compatible(SuperbVehicleAiState state, String weaponName,
                                      SuperbVehicleWeaponRule rule) {
        return allowed(state, weaponName, rule);
    }

    private static boolean crewSatisfied(VehicleEntity vehicle, String weaponName,
                                         GunData data, SuperbVehicleWeaponRule rule) {
        return SuperbVehicleCrewPolicy.weaponCrewSatisfied(vehicle, weaponName, data,
                rule == null ? null : rule.crewRequirement());
    }

    /**
     * Linear search that returns the first rule whose key matches the name exactly. If two rules
     * share a key, the later one is never seen.
     */
    private static SuperbVehicleWeaponRule ruleFor(SuperbVehicleAiState state, String weaponName) {
        for (SuperbVehicleWeaponRule rule : state.weaponRules) {
            if (rule.weaponKey().equals(weaponName)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Fires only inside a server level. The shot runs within modifyGunData, so the library applies
     * changes to the stored gun data. The spread is the nominal spread, treated as 0 if null or
     * not finite and at least 0, plus the extra spread from the accuracy setting. The gun data is
     * then fetched again so that round syncing and afterShoot see the state after the shot.
     */
    private static void fireNativeWeapon(VehicleEntity vehicle, Entity target, Vec3 desired,
                                         String weaponName, GunData data, Vec3 origin,
                                         Vec3 direction, double accuracy) {
        if (!(vehicle.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        vehicle.modifyGunData(weaponName, gunData -> {
            Number nominalSpread = (Number) gunData.get(GunProp.SPREAD);
            double base = nominalSpread == null ? 0.0D : nominalSpread.doubleValue();
            if (!Double.isFinite(base)) {
                base = 0.0D;
            }
            base = Math.max(0.0D, base)
                    + SuperbVehicleAccuracyPolicy.additionalSpreadDegrees(accuracy);
            gunData.shoot(new ShootParameters(vehicle.getAmmoSupplier(), null, level, origin,
                    direction, gunData, base, true, target == null ? null : target.m_20148_(), desired));
        });
        GunData afterShot = vehicle.getGunData(weaponName);
        if (afterShot != null) {
            SuperbVehicleAmmoController.synchronizeNativeAvailableRounds(afterShot);
            vehicle.afterShoot(afterShot, direction);
        }
        vehicle.playShootSound3p(null, weaponName);
    }

    static SuperbVehicleWeaponRule.TargetKind targetKind(Entity target) {
        return SuperbVehicleTargetClassifier.classify(target);
    }

    private static boolean eligible(GunData data) {
        return data != null && !data.meleeOnly();
    }

    /**
     * Examples: no explosion radius, or a radius of 0, gives 0.5. A radius of 2.5 gives 4.0. A
     * radius of 6 gives 6. A null GunData or an exception gives 0.5.
     */
    static double minimumSafeDistance(GunData data) {
        if (data == null) {
            return NON_EXPLOSIVE_SAFE_DISTANCE;
        }
        try {
            Number radius = (Number) data.get(GunProp.EXPLOSION_RADIUS);
            if (radius == null
                    || !Double.isFinite(radius.doubleValue())
                    || radius.doubleValue() <= 0.0D) {
                return NON_EXPLOSIVE_SAFE_DISTANCE;
            }
            return Math.max(EXPLOSIVE_SAFE_DISTANCE, radius.doubleValue());
        } catch (Throwable throwable) {
            return NON_EXPLOSIVE_SAFE_DISTANCE;
        }
    }

    /**
     * Explains why the native canShoot check refused, trying the likely causes in order:
     * reloading, charging, heat, bolt, projectile count, then ammunition. If no cause matches, or
     * any lookup throws, the generic NATIVE_GUN_GATE is returned.
     */
    private static String nativeGateStatus(VehicleEntity vehicle, GunData data) {
        try {
            if (data.reloading()) {
                return "RELOADING";
            }
            if (data.charging()) {
                return "CHARGING";
            }
            // && binds tighter than ||, so a gun counts as overheated when its overheat flag is
            // set, or when it builds heat per shot and its heat is above 100.
            if (data.overHeat.get()
                    || numeric(data.get(GunProp.HEAT_PER_SHOOT), 0.0D) > 0.0D
                    && data.heat.get() > 100.0D) {
                return "OVERHEATED";
            }
            if (data.bolt.needed.get()) {
                return "BOLT_ACTION_REQUIRED";
            }
            double projectiles = numeric(data.get(GunProp.PROJECTILE_AMOUNT), 0.0D);
            if (projectiles <= 0.0D) {
                return "INVALID_PROJECTILE_AMOUNT";
            }
            // The ammunition cost defaults to 1 when missing, is cut to an int and is kept at 0 or
            // more. A cost of 0 therefore never reports NO_AMMO.
            int ammoCost = Math.max(0,
                    (int) numeric(data.get(GunProp.AMMO_COST_PER_SHOOT), 1.0D));
            if (data.currentAvailableAmmo(vehicle.getAmmoSupplier()) < ammoCost) {
                return "NO_AMMO";
            }
        } catch (Throwable ignored) {
        }
        return "NATIVE_GUN_GATE";
    }

    /**
     * Null, non-numeric, NaN or infinite values all give the fallback.
     */
    private static double numeric(Object value, double fallback) {
        return value instanceof Number number && Double.isFinite(number.doubleValue())
                ? number.doubleValue()
                : fallback;
    }

    private static WeaponResult result(String weaponName, String status) {
        return new WeaponResult(weaponName, status);
    }

    /**
     * Joins results in the order they were ticked, for example A=FIRED; B=TURRET_AIMING. Once 512
     * characters are reached the text is cut, which may end partway through an entry, and no
     * further weapons are added.
     */
    private static String combinedStatus(List<WeaponResult> results) {
        if (results == null || results.isEmpty()) {
            return "NO_SUPPORTED_WEAPON";
        }
        StringBuilder out = new StringBuilder();
        for (WeaponResult result : results) {
            if (out.length() > 0) {
                out.append("; ");
            }
            out.append(result.weaponName()).append('=').append(result.status());
            if (out.length() >= MAX_STATUS_LENGTH) {
                out.setLength(MAX_STATUS_LENGTH);
                break;
            }
        }
        return out.toString();
    }

    /**
     * Same format as the result-list version. An empty or null map gives NO_WEAPON_STATUS.
     */
    private static String combinedStatus(Map<String, String> statuses) {
        if (statuses == null || statuses.isEmpty()) {
            return "NO_WEAPON_STATUS";
        }
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> entry : statuses.entrySet()) {
            if (out.length() > 0) {
                out.append("; ");
            }
            out.append(entry.getKey()).append('=').append(entry.getValue());
            if (out.length() >= MAX_STATUS_LENGTH) {
                out.setLength(MAX_STATUS_LENGTH);
                break;
            }
        }
        return out.toString();
    }

    /**
     * Logs why weapons are not firing, with throttling. Any FIRED status, or no statuses at all,
     * clears the throttle so the next failure logs at once. Statuses that are expected to clear by
     * themselves, such as cooldowns, are not logged. An unchanged summary logs at most every 100
     * ticks.
     */
    private static void logWeaponGate(VehicleEntity vehicle, SuperbVehicleAiState state,
                                      Entity target, double estimatedDistance, long gameTime) {
        if (state.lastWeaponStatuses.isEmpty()
                || state.lastWeaponStatuses.values().stream()
                .anyMatch(status -> "FIRED".equals(status))) {
            state.lastLoggedWeaponGateSummary = "";
            state.nextWeaponGateLogTick = 0L;
            return;
        }
        boolean actionableStatus = state.lastWeaponStatuses.values().stream()
                .anyMatch(SuperbVehicleWeaponController::actionableGateStatus);
        if (!actionableStatus) {
            return;
        }
        String statusSummary = combinedStatus(state.lastWeaponStatuses);
        // The key includes the target's m_19879_ value, so changing target counts as a changed
        // summary even when the weapon statuses are the same.
        String key = target.m_19879_() + "|" + statusSummary;
        boolean changed = !key.equals(state.lastLoggedWeaponGateSummary);
        // A changed summary may be logged up to 80 ticks before the regular interval ends.
        long earliestChangedLog = Math.max(0L, state.nextWeaponGateLogTick - 80L);
        if ((!changed && gameTime < state.nextWeaponGateLogTick)
                || (changed && gameTime < earliestChangedLog)) {
            return;
        }
        state.lastLoggedWeaponGateSummary = key;
        state.nextWeaponGateLogTick = gameTime + 100L;
        TaczNpcFireMod.log(String.format(
                Locale.ROOT,
                "superbVehicleWeaponGate id=%d target=%d distance=%.2f reason=%s statuses=%s",
                vehicle.m_19879_(),
                target.m_19879_(),
                estimatedDistance,
                state.lastFailureReason,
                statusSummary));
    }

    /**
     * DISABLED is excluded because the configuration causes it on purpose. Statuses not listed
     * here, such as RELOADING, CHARGING, WEAPON_COOLDOWN, BURST_PAUSE, TURRET_SETTLING and the
     * FIRE_ preparation statuses, are never logged.
     */
    private static boolean actionableGateStatus(String status) {
        if (status == null || status.isBlank() || status.equals("DISABLED")) {
            return false;
        }
        // Only statuses that point at a persistent gate failure are worth logging.
        return status.startsWith("TOO_")
                || status.startsWith("BEHIND_")
                || status.startsWith("INVALID_")
                || status.startsWith("UNSAFE_")
                || status.equals("TURRET_AIMING")
                || status.equals("TARGET_INSIDE_WEAPON_SAFE_DISTANCE")
                || status.equals("CREW_REQUIRED")
                || status.equals("NO_AMMO")
                || status.equals("OVERHEATED")
                || status.equals("BOLT_ACTION_REQUIRED")
                || status.equals("INVALID_PROJECTILE_AMOUNT")
                || status.equals("NATIVE_GUN_GATE");
    }

    /**
     * Runs only in debug mode and at most once every 20 ticks per weapon. It shares that timer for
     * all aim statuses of the weapon, so a status that changes within the window is not printed.
     */
    private static void debugAim(VehicleEntity vehicle, SuperbVehicleAiState state,
                                 SuperbVehicleWeaponChannelState channel,
                                 SuperbVehicleWeaponFireState fireState,
                                 Entity target, String weaponName,
                                 SuperbVehicleWeaponMount mount, Vec3 desired, Vec3 actual,
                                 double errorRadians, String status, long gameTime) {
        if (!state.debug || gameTime < fireState.nextDebugLogTick) {
            return;
        }
        fireState.nextDebugLogTick = gameTime + 20L;
        TaczNpcFireMod.log(String.format(
                Locale.ROOT,
                "superbVehicleAim id=%d mount=%s weapon=%s target=%d status=%s turretYaw=%.2f turretPitch=%.2f errorDeg=%.3f stable=%d/%d desired=%s actual=%s",
                vehicle.m_19879_(),
                mount.name(),
                weaponName,
                target.m_19879_(),
                status,
                vehicle.getTurretYRot(),
                vehicle.getTurretXRot(),
                Math.toDegrees(errorRadians),
                channel.aimStableTicks,
                3,
                vectorText(desired),
                vectorText(actual)));
    }

    /**
     * Uses its own timer, separate from aim debugging, so a shot is logged even when an aim
     * message was printed just before it.
     */
    private static void debugShot(VehicleEntity vehicle, SuperbVehicleAiState state,
                                  SuperbVehicleWeaponChannelState channel,
                                  SuperbVehicleWeaponFireState fireState,
                                  Entity target, String weaponName,
                                  SuperbVehicleWeaponMount mount, Vec3 desired, Vec3 actual,
                                  double errorRadians, int rpm, long intervalTicks, long gameTime) {
        if (!state.debug || gameTime < fireState.nextShotDebugLogTick) {
            return;
        }
        fireState.nextShotDebugLogTick = gameTime + 20L;
        TaczNpcFireMod.log(String.format(
                Locale.ROOT,
                "superbVehicleShot id=%d mount=%s weapon=%s target=%d status=FIRED turretYaw=%.2f turretPitch=%.2f errorDeg=%.3f stable=%d/%d rpm=%d nextTicks=%d desired=%s actual=%s",
                vehicle.m_19879_(),
                mount.name(),
                weaponName,
                target.m_19879_(),
                vehicle.getTurretYRot(),
                vehicle.getTurretXRot(),
                Math.toDegrees(errorRadians),
                channel.aimStableTicks,
                3,
                rpm,
                intervalTicks,
                vectorText(desired),
                vectorText(actual)));
    }

    private static String vectorText(Vec3 vector) {
        if (vector == null) {
            return "(null)";
        }
        return String.format(Locale.ROOT, "(%.3f,%.3f,%.3f)",
                SuperbVehicleRuntimeAccess.x(vector),
                SuperbVehicleRuntimeAccess.y(vector),
                SuperbVehicleRuntimeAccess.z(vector));
    }

    private static double distanceSquared(Vec3 a, Vec3 b) {
        return SuperbVehicleRuntimeAccess.distanceSquared(a, b);
    }

    /**
     * Squared distance on the ground plane only, ignoring height.
     */
    private static double horizontalDistanceSquared(Vec3 a, Vec3 b) {
        double dx = SuperbVehicleRuntimeAccess.x(a) - SuperbVehicleRuntimeAccess.x(b);
        double dz = SuperbVehicleRuntimeAccess.z(a) - SuperbVehicleRuntimeAccess.z(b);
        return dx * dx + dz * dz;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Both bounds are clamped to between 1 and 64, with the maximum raised to the minimum if
     * needed. The result is fixed by the vehicle id, the target id and the tick rather than
     * random. Example: minimum 3, maximum 5, vehicle id 10, target id 7, tick 100: 310 + 119 + 100
     * = 529, 529 mod 3 = 1, so the burst is 4 shots.
     */
    private static int burstLength(VehicleEntity vehicle, Entity target, long gameTime,
                                   int minimum, int maximum) {
        int min = Math.max(1, Math.min(64, minimum));
        int max = Math.max(min, Math.min(64, maximum));
        return min + (int) Math.floorMod(
                ((long) vehicle.m_19879_() * 31L) + ((long) target.m_19879_() * 17L) + gameTime,
                max - min + 1L);
    }

    /**
     * Priority and fireableNow feed the weighted selection, accuracy adds spread when firing, and
     * mount decides which channel ticks the weapon.
     */
    private record WeaponCandidate(String name, GunData data, SuperbVehicleWeaponMount mount,
                                   int priority, double accuracy, boolean fireableNow) {
    }

    /**
     * A null muzzle means the weapon has no shoot position. The distance is then the caller's
     * fallback and forward is false.
     */
    private record WeaponGeometry(SuperbVehicleWeaponMount mount, Vec3 muzzle,
                                  Vec3 aimOrigin,
                                  double distance, SuperbVehicleWeaponRangeProfile range,
                                  boolean forward,
                                  SuperbVehicleWeaponAimEnvelope.Assessment pitch) {
    }

    private record WeaponResult(String weaponName, String status) {
    }

    /**
     * nativeAimActive tells syncSelectedMounts that this mount holds a native aim target for the
     * tick.
     */
    private record MountResult(List<WeaponResult> weaponResults, boolean nativeAimActive) {
    }
}
