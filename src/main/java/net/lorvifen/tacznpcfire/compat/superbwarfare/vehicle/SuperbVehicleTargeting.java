/*
 * Picks and keeps a combat target for an AI-driven vehicle on the server, and answers line-of-fire
 * and hostility questions for other callers. updateTarget is the per-tick entry point and chooses
 * between two paths. The default path works through fixed stages: damage retaliation, then keeping
 * the current target, then a throttled scan of faction defense, hearing and sight. The
 * custom-priority path pools every source into evidence, scores it through
 * SuperbVehicleTargetPriorityPolicy and switches only when that policy allows. Both paths read and
 * write the shared SuperbVehicleAiState: target UUID, retention and switch-lock ticks, a pending
 * candidate that must be confirmed, and the scan schedule.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleTargetPriorityPolicy;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponRule;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class SuperbVehicleTargeting {
    /**
     * Tag that makes any entity count as enemy-like input to the selection policy in
     * isHostileCandidate, alongside Enemy instances.
     */
    public static final String EXPLICIT_TARGET_TAG = "lorvifen_warfare_vehicle_target";
    /**
     * Joined with the vehicle's factionId to form the tag that isProtectedFriendly treats as
     * faction membership.
     */
    public static final String FACTION_TAG_PREFIX = "lorvifen_faction:";

    /**
     * How long, in ticks, the last attacker stays remembered; retaliationTarget forgets it once
     * the age exceeds this.
     */
    private static final long DAMAGE_RETALIATION_MEMORY_TICKS = 60L;

    private SuperbVehicleTargeting() {
    }

    /**
     * Returns the entity to engage this tick, or null, and updates state to match. The current
     * target is judged against 1.35 times the engagement range, so with engagement range 40 it is
     * kept out to 54 blocks. A fresh attacker can pre-empt it, subject to the switch lock. Without
     * either, a retained target inside its retention window is still returned. Otherwise the
     * target is cleared and a new one is looked for, at most once every 5 to 10 ticks.
     */
    public static Entity updateTarget(VehicleEntity vehicle, SuperbVehicleAiState state, long tick) {
        // Targeting needs server-side entity lookups, so on any other level the transient target
        // is dropped.
        if (!(vehicle.m_9236_() instanceof ServerLevel level)) {
            state.clearTransientTarget();
            return null;
        }
        if (state.targetPriorityPolicy.custom()) {
            return updateCustomPriorityTarget(vehicle, state, level, tick);
        }
        Entity current = resolveTarget(level, state);
        boolean currentValid = isValidTarget(vehicle, state, current, state.engagementRange * 1.35D);
        // Acquisition range is floored at 8 blocks here and in the scan below, so a zero or
        // negative setting still searches a small area.
        TargetCandidate retaliation = retaliationCandidate(vehicle, state, Math.max(8.0D, state.acquisitionRange), tick);
        if (retaliation != null) {
            Entity retaliationTarget = retaliation.entity();
            // Sameness is checked by identity and then by UUID, so a retaliator equal to the
            // current target does not count as a switch.
            boolean sameTarget = retaliationTarget == current || current != null && retaliationTarget.m_20148_().equals(current.m_20148_());
            if (SuperbVehicleTargetSwitchPolicy.maySwitch(currentValid, sameTarget, tick, state.targetSwitchLockUntilTick)) {
                state.targetUuid = retaliationTarget.m_20148_();
                state.lastKnownTargetPosition = aimPoint(retaliationTarget);
                state.targetRetentionUntilTick = tick + state.targetRetentionTicks;
                // The lock is only renewed on a real change of target; re-confirming the same
                // valid target leaves the existing lock window alone.
                if (!currentValid || !sameTarget) {
                    lockTargetSwitch(state, tick);
                }
                state.clearPendingTarget();
                state.lastFailureReason = "DAMAGE_RETALIATION";
                return retaliationTarget;
            }
        }
        if (currentValid) {
            state.lastKnownTargetPosition = aimPoint(current);
            state.targetRetentionUntilTick = tick + state.targetRetentionTicks;
            state.clearPendingTarget();
            return current;
        }

        // An invalid current target (out of range, hidden by policy, etc.) can still be kept while
        // tick is within its retention window and it stays hostile and within 1.5 times the
        // acquisition range.
        if (retainedTargetAllowed(vehicle, state, current, tick)) {
            return current;
        }
        // Clearing also zeroes the switch lock, so the next acquisition is not blocked by a lock
        // left over from the lost target.
        clearCurrentTarget(state);
        if (tick < state.nextTargetScanTick) {
            return null;
        }
        // Staggers scans by entity id: 5 plus the id mod 6 gives 5 to 10 ticks, e.g. id 14 waits 5
        // + 2 = 7 ticks. floorMod keeps negative ids in 0..5.
        state.nextTargetScanTick = tick + 5L + Math.floorMod(vehicle.m_19879_(), 6);

        double range = Math.max(8.0D, state.acquisitionRange);
        // Sources are tried in order and the first hit wins: an attacker of a nearby ally, then a
        // heard stimulus, then the nearest visible hostile.
        TargetCandidate candidate = factionDefenseCandidate(vehicle, state, range);
        if (candidate == null) {
            candidate = hearingCandidate(level, vehicle, state, range, System.currentTimeMillis());
        }
        if (candidate == null) {
            candidate = visualCandidate(level, vehicle, state, range);
        }
        if (candidate == null) {
            state.clearPendingTarget();
            return null;
        }
        UUID candidateUuid = candidate.entity().m_20148_();
        // The confirmation clock restarts only when the candidate changes, so the same entity seen
        // on consecutive scans builds up waiting time.
        if (!candidateUuid.equals(state.pendingTargetUuid)) {
            state.pendingTargetUuid = candidateUuid;
            state.pendingTargetSinceTick = tick;
        }
        // The perception policy decides from the pending start tick, the configured delay and the
        // candidate's immediate flag whether enough time has passed; until then nothing is
        // engaged.
        if (!SuperbVehiclePerceptionPolicy.confirmed(state.pendingTargetSinceTick, tick, state.detectionDelayTicks, candidate.immediate())) {
            state.lastFailureReason = "TARGET_CONFIRMING";
            return null;
        }
        state.targetUuid = candidateUuid;
        state.lastKnownTargetPosition = aimPoint(candidate.entity());
        state.targetRetentionUntilTick = tick + state.targetRetentionTicks;
        lockTargetSwitch(state, tick);
        state.clearPendingTarget();
        return candidate.entity();
    }

    /**
     * Priority-scored variant of updateTarget. Unlike the default path, it returns the old target
     * while a new one is still being confirmed, so fire is not interrupted during the detection
     * delay.
     */
    private static Entity updateCustomPriorityTarget(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            ServerLevel level,
            long tick
    ) {
        double range = Math.max(8.0D, state.acquisitionRange);
        Entity current = resolveTarget(level, state);
        // The current target gets 1.5x range as slack. It must also still be hostile or the
        // remembered attacker, and reachable by some usable weapon, or it is dropped right away.
        boolean currentValid = isValidTarget(vehicle, state, current, range * 1.5D)
                && (isHostileCandidate(state, current) || current == retaliationTarget(vehicle, state, range * 1.5D, tick))
                && SuperbVehicleWeaponController.hasUsableWeaponForTarget(vehicle, state, current, tick);
        if (!currentValid) {
            current = null;
            clearCurrentTarget(state);
        }
        // Between scans the already validated current target, or null, is returned unchanged.
        if (tick < state.nextTargetScanTick) {
            return current;
        }
        state.nextTargetScanTick = tick + 5L + Math.floorMod(vehicle.m_19879_(), 6);

        // Evidence is keyed by UUID so an entity reported by several sources becomes one entry
        // with its flags combined by addEvidence.
        Map<UUID, TargetEvidence> evidence = new LinkedHashMap<>();
        if (current != null) {
            addEvidence(evidence, current, true, false, true);
        }
        // The remembered attacker is added directly through retaliationTarget, without the
        // damageAlertEnabled check that retaliationCandidate applies on the default path.
        Entity memory = retaliationTarget(vehicle, state, range, tick);
        if (memory != null) {
            addEvidence(evidence, memory, true, true, memory == current);
        }
        TargetCandidate factionDefense = factionDefenseCandidate(vehicle, state, range);
        if (factionDefense != null) {
            addEvidence(evidence, factionDefense.entity(), true, false, factionDefense.entity() == current);
        }
        TargetCandidate sound = hearingCandidate(level, vehicle, state, range, System.currentTimeMillis());
        if (sound != null) {
            addEvidence(evidence, sound.entity(), sound.immediate(), false, sound.entity() == current);
        }
        for (Entity visible : visualCandidates(level, vehicle, state, range)) {
            // A visible entity counts as immediate only when close detection is on and it lies
            // within closeDetectionDistance.
            addEvidence(evidence, visible, state.closeDetectionEnabled
                            && distanceSquared(vehicle, visible) <= state.closeDetectionDistance * state.closeDetectionDistance,
                    false, visible == current);
        }

        SuperbVehicleTargetPriorityPolicy priorityPolicy = state.targetPriorityPolicy;
        // Memoized so the vehicle's gun data map is fetched at most once per scan, and only if
        // some candidate passes the cheaper checks before the weapon test.
        Supplier<Map> gunDataMap = Suppliers.memoize(vehicle::getGunDataMap);
        // Remembered attackers skip the hostility test; every candidate must be in range and have
        // a usable weapon for its kind. Ties on score go to the nearer entity and then to the
        // lower entity id, so the pick is stable across ticks.
        ScoredTargetCandidate best = evidence.values().stream()
                .filter(candidate -> isValidTarget(vehicle, state, candidate.entity(), range)
                        && (candidate.retaliation() || isHostileCandidate(state, candidate.entity()))
                        && SuperbVehicleWeaponController.hasUsableWeaponForTarget(
                        vehicle, state, candidate.entity(), candidate.kind(), tick, gunDataMap.get()))
                .map(candidate -> scoreCandidate(vehicle, priorityPolicy, candidate, range))
                .sorted(Comparator.comparingDouble(ScoredTargetCandidate::score).reversed()
                        .thenComparingDouble(ScoredTargetCandidate::distanceSquared)
                        .thenComparingInt(candidate -> candidate.entity().m_19879_()))
                .findFirst()
                .orElse(null);
        if (best == null) {
            state.clearPendingTarget();
            // With no scorable candidate the old target may still be held through its retention
            // window.
            return retainedTargetAllowed(vehicle, state, current, tick) ? current : null;
        }

        if (current != null && best.entity() != current) {
            // A challenger cannot replace the current target while the switch lock is active; the
            // current target's aim point and retention are refreshed instead.
            if (!SuperbVehicleTargetSwitchPolicy.maySwitch(true, false, tick, state.targetSwitchLockUntilTick)) {
                state.clearPendingTarget();
                state.lastKnownTargetPosition = aimPoint(current);
                state.targetRetentionUntilTick = tick + state.targetRetentionTicks;
                return current;
            }
            TargetEvidence currentEvidence = evidence.get(current.m_20148_());
            // Negative infinity means any challenger beats a current target with no evidence
            // entry; otherwise the policy compares the two scores, for example to require a
            // margin.
            double currentScore = currentEvidence == null
                    ? Double.NEGATIVE_INFINITY
                    : scoreCandidate(vehicle, priorityPolicy, currentEvidence, range).score();
            if (!priorityPolicy.shouldSwitch(currentScore, best.score())) {
                state.clearPendingTarget();
                state.lastKnownTargetPosition = aimPoint(current);
                state.targetRetentionUntilTick = tick + state.targetRetentionTicks;
                return current;
            }
        }
        if (best.entity() == current) {
            state.clearPendingTarget();
            state.lastKnownTargetPosition = aimPoint(current);
            state.targetRetentionUntilTick = tick + state.targetRetentionTicks;
            return current;
        }
        UUID candidateUuid = best.entity().m_20148_();
        if (!candidateUuid.equals(state.pendingTargetUuid)) {
            state.pendingTargetUuid = candidateUuid;
            state.pendingTargetSinceTick = tick;
        }
        // Same confirmation rule as the default path; the pending candidate is tracked by UUID
        // across scans.
        if (!SuperbVehiclePerceptionPolicy.confirmed(state.pendingTargetSinceTick, tick, state.detectionDelayTicks, best.immediate())) {
            state.lastFailureReason = "TARGET_CONFIRMING";
            return current;
        }
        state.targetUuid = candidateUuid;
        state.lastKnownTargetPosition = aimPoint(best.entity());
        state.targetRetentionUntilTick = tick + state.targetRetentionTicks;
        lockTargetSwitch(state, tick);
        state.clearPendingTarget();
        return best.entity();
    }

    /**
     * All entities in the inflated bounding box that are valid, hostile and seen, copied into an
     * unmodifiable list for the evidence loop.
     */
    private static List<Entity> visualCandidates(
            ServerLevel level,
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            double range
    ) {
        AABB box = SuperbVehicleRuntimeAccess.inflate(vehicle.m_20191_(), range);
        return List.copyOf(SuperbVehicleRuntimeAccess.entitiesOfClass(
                level,
                Entity.class,
                box,
                candidate -> isValidTarget(vehicle, state, candidate, range)
                        && isHostileCandidate(state, candidate)
                        && visuallyPerceived(vehicle, state, candidate)
        ));
    }

    /**
     * Records one observation of an entity. On a repeat UUID, the first entity and its classified
     * kind are kept and the immediate, retaliation and current flags are OR'ed, so any source that
     * marks a flag keeps it set.
     */
    private static void addEvidence(
            Map<UUID, TargetEvidence> evidence,
            Entity entity,
            boolean immediate,
            boolean retaliation,
            boolean current
    ) {
        if (entity == null) {
            return;
        }
        evidence.merge(
                entity.m_20148_(),
                new TargetEvidence(
                        entity,
                        immediate,
                        retaliation,
                        current,
                        SuperbVehicleTargetClassifier.classify(entity)
                ),
                (left, right) -> new TargetEvidence(
                        left.entity(),
                        left.immediate() || right.immediate(),
                        left.retaliation() || right.retaliation(),
                        left.current() || right.current(),
                        left.kind()
                )
        );
    }

    /**
     * Scores by straight-line distance (square root of the squared distance) relative to the
     * search range, together with the kind, retaliation and current flags; the squared distance is
     * kept for tie-breaking.
     */
    private static ScoredTargetCandidate scoreCandidate(
            VehicleEntity vehicle,
            SuperbVehicleTargetPriorityPolicy priorityPolicy,
            TargetEvidence candidate,
            double range
    ) {
        double distanceSquared = distanceSquared(vehicle, candidate.entity());
        double score = priorityPolicy.score(
                candidate.kind(),
                Math.sqrt(distanceSquared),
                range,
                candidate.retaliation(),
                candidate.current()
        );
        return new ScoredTargetCandidate(candidate.entity(), candidate.immediate(), score, distanceSquared);
    }

    /**
     * Nearest hostile entity that passes both the angle and line-of-sight checks, or null when
     * none qualifies.
     */
    private static TargetCandidate visualCandidate(
            ServerLevel level,
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            double range
    ) {

        AABB box = SuperbVehicleRuntimeAccess.inflate(vehicle.m_20191_(), range);

        Entity nearest = SuperbVehicleRuntimeAccess.entitiesOfClass(
                        level,
                        Entity.class,
                        box,
                        candidate -> isValidTarget(vehicle, state, candidate, range)
                                && isHostileCandidate(state, candidate)
                                && visuallyPerceived(vehicle, state, candidate)
                ).stream()
                .min(Comparator.comparingDouble(candidate -> distanceSquared(vehicle, candidate)))
                .orElse(null);
        if (nearest == null) {
            return null;
        }
        // Comparison is in squared units: with close distance 6, anything within 36 squared blocks
        // is immediate and skips the normal wait.
        boolean immediate = state.closeDetectionEnabled
                && distanceSquared(vehicle, nearest) <= state.closeDetectionDistance * state.closeDetectionDistance;

        return new TargetCandidate(nearest, immediate);
    }

    /**
     * Returns the remembered attacker as an immediate candidate, or null when damage alerts are
     * off or no valid attacker is remembered.
     */
    private static TargetCandidate retaliationCandidate(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            double range,
            long tick
    ) {
        if (!state.damageAlertEnabled) {
            return null;
        }
        Entity attacker = retaliationTarget(vehicle, state, range, tick);
        return attacker == null ? null : new TargetCandidate(attacker, true);
    }

    /**
     * Defends allies: finds friendly living entities near the vehicle and returns the nearest
     * hostile entity they map to through m_21188_, marked immediate.
     */
    private static TargetCandidate factionDefenseCandidate(VehicleEntity vehicle, SuperbVehicleAiState state, double range) {
        if (!state.factionDefenseEnabled || state.factionId.isBlank() || !(vehicle.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        // Clamped between 1 block and the search range; for example range 64 with a setting of 0
        // gives 1, and a setting of 100 gives 64.
        double radius = Math.min(range, Math.max(1.0D, state.factionDefenseRadius));

        AABB allyBox = SuperbVehicleRuntimeAccess.inflate(vehicle.m_20191_(), radius);

        var allies = SuperbVehicleRuntimeAccess.entitiesOfClass(
                level,
                LivingEntity.class,
                allyBox,
                candidate -> !candidate.m_20148_().equals(vehicle.m_20148_()) && SuperbVehicleFactionCatalog.isFriendly(state.factionId, candidate)
        );

        return allies.stream()
                .map(LivingEntity::m_21188_)
                .filter(attacker -> isValidTarget(vehicle, state, attacker, range) && isHostileCandidate(state, attacker))
                .min(Comparator.comparingDouble(candidate -> distanceSquared(vehicle, candidate)))
                .map(candidate -> new TargetCandidate(candidate, true))
                .orElse(null);
    }

    /**
     * Chooses the best-scoring heard source within reach, or null. Stimuli are fetched around the
     * vehicle up to the largest configured sound range, capped by the search range.
     */
    private static TargetCandidate hearingCandidate(
            ServerLevel level,
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            double range,
            long nowMs
    ) {
        if (!state.soundDetectionEnabled) {
            return null;
        }
        double maxRange = Math.min(
                range,
                Math.max(
                        Math.max(state.soundGunshotRange, state.soundReloadRange),
                        Math.max(state.soundBlockBreakRange, state.soundBlockPlaceRange)
                )
        );
        // All sound ranges zero or negative means nothing can be heard, so the query is skipped.
        if (maxRange <= 0.0D) {
            return null;
        }
        TargetCandidate best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (TaczNpcFireMod.VehicleHearingStimulus stimulus : TaczNpcFireMod.vehicleHearingStimuli(
                level,
                vehicle.m_20185_(),
                vehicle.m_20186_(),
                vehicle.m_20189_(),
                maxRange,
                nowMs
        )) {
            // The vehicle's own stimuli are ignored so it never reacts to itself.
            if (stimulus.sourceEntityId() == vehicle.m_19879_()) {
                continue;
            }
            // The lookup may return null or a non-combat entity; supportedCombatTarget filters
            // both out.
            Entity source = level.m_6815_(stimulus.sourceEntityId());
            if (!supportedCombatTarget(source)
                    || !isValidTarget(vehicle, state, source, range)
                    || !isHostileCandidate(state, source)) {
                continue;
            }
            double effectiveRange = SuperbVehiclePerceptionPolicy.hearingRange(
                    stimulus.type(),
                    0,
                    1,
                    2,
                    state.soundGunshotRange,
                    state.soundReloadRange,
                    state.soundBlockBreakRange,
                    state.soundBlockPlaceRange
            );
            double distanceSquared = distanceSquared(vehicle, source);
            // A source beyond the range for its stimulus type is skipped even if it fell inside
            // the wider query radius.
            if (effectiveRange <= 0.0D || distanceSquared > effectiveRange * effectiveRange) {
                continue;
            }
            // Closer and fresher stimuli score higher; type 0 gets a bonus and counts as immediate.
            double score = 1.0D - Math.sqrt(distanceSquared) / effectiveRange
                    + (stimulus.type() == 0 ? 2.0D : 0.0D)
                    + Math.max(0.0D, 1.0D - (nowMs - stimulus.createdAtMs()) / 3000.0D);
            if (score > bestScore) {
                bestScore = score;
                best = new TargetCandidate(
                        source,
                        stimulus.type() == 0
                );
            }
        }
        return best;
    }

    /**
     * Runs the cheap field-of-view test before the block ray cast; the angle policy also gets the
     * close-detection settings.
     */
    private static boolean visuallyPerceived(VehicleEntity vehicle, SuperbVehicleAiState state, Entity target) {
        double dx = target.m_20185_() - vehicle.m_20185_();
        double dz = target.m_20189_() - vehicle.m_20189_();
        double distanceSquared = distanceSquared(vehicle, target);
        if (!SuperbVehiclePerceptionPolicy.visibleByAngle(
                vehicle.m_146908_(),
                dx,
                dz,
                distanceSquared,
                state.awarenessFovDegrees,
                state.closeDetectionEnabled,
                state.closeDetectionDistance
        )) {
            return false;
        }
        return hasVisualLine(vehicle, target);
    }

    /**
     * Casts a block-collider ray from the vehicle's box center to the target's aim point. Sight
     * counts if nothing is hit or the hit lands within 0.5 blocks (0.25 squared) of the aim point,
     * so a target touching a wall is still seen.
     */
    private static boolean hasVisualLine(VehicleEntity vehicle, Entity target) {
        if (!(vehicle.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        Vec3 eye = SuperbVehicleRuntimeAccess.center(vehicle.m_20191_());
        Vec3 point = aimPoint(target);
        BlockHitResult blockHit = level.m_45547_(new ClipContext(
                eye,
                point,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                vehicle
        ));
        return SuperbVehicleRuntimeAccess.hitType(blockHit) == HitResult.Type.MISS
                || SuperbVehicleRuntimeAccess.distanceSquared(SuperbVehicleRuntimeAccess.hitLocation(blockHit), point) <= 0.25D;
    }

    /**
     * Decides whether a target that failed the normal checks may still be held. It must exist, be
     * valid within 1.5 times the acquisition range, stay hostile, and the tick must not be past
     * targetRetentionUntilTick.
     */
    private static boolean retainedTargetAllowed(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            Entity target,
            long tick
    ) {
        return target != null
                && isValidTarget(vehicle, state, target, state.acquisitionRange * 1.5D)
                && isHostileCandidate(state, target)
                && tick <= state.targetRetentionUntilTick
                && distanceSquared(vehicle, target) <= state.acquisitionRange * state.acquisitionRange * 2.25D;
    }

    /**
     * Drops every per-target field, including firing readiness and aim stability, so nothing tied
     * to the old target carries over to the next one.
     */
    private static void clearCurrentTarget(SuperbVehicleAiState state) {
        state.targetUuid = null;
        state.lastKnownTargetPosition = null;
        state.targetRetentionUntilTick = 0L;
        state.targetSwitchLockUntilTick = 0L;
        state.lastSafeToFire = false;
        state.resetAimStability();
    }

    /**
     * The lock end is derived by SuperbVehicleTargetSwitchPolicy from the current tick and the
     * retention length.
     */
    private static void lockTargetSwitch(SuperbVehicleAiState state, long tick) {
        state.targetSwitchLockUntilTick = SuperbVehicleTargetSwitchPolicy.nextSwitchTick(
                tick,
                state.targetRetentionTicks
        );
    }

    /**
     * Reports whether a shot from start to end is unobstructed. A block hit only blocks if it is
     * more than 0.25 blocks short of end: with a 20 block line, a hit at 19.8 passes because 19.8
     * + 0.25 is not less than 20. With friendly-fire protection on, protected entities near the
     * line also block the shot.
     */
    public static boolean hasClearShot(VehicleEntity vehicle, SuperbVehicleAiState state, Entity target, Vec3 start, Vec3 end) {
        if (!(vehicle.m_9236_() instanceof ServerLevel level) || target == null || start == null || end == null) {
            return false;
        }
        BlockHitResult blockHit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, vehicle));
        if (SuperbVehicleRuntimeAccess.hitType(blockHit) != HitResult.Type.MISS
                && Math.sqrt(SuperbVehicleRuntimeAccess.distanceSquared(SuperbVehicleRuntimeAccess.hitLocation(blockHit), start)) + 0.25D < Math.sqrt(SuperbVehicleRuntimeAccess.distanceSquared(end, start))) {
            return false;
        }
        if (!state.friendlyFireProtection) {
            return true;
        }
        int segments = VehicleFireCorridor.segmentCount(start, end);
        // Identity set shared across segments so an entity overlapping several probe boxes is
        // tested once; checked.add runs before the friendliness test, so any entity reaching it is
        // marked even when it is not protected.
        Set<Entity> checked = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int index = 0; index < segments; index++) {
            AABB probe = VehicleFireCorridor.segmentBounds(start, end, index, segments);
            for (Entity candidate : SuperbVehicleRuntimeAccess.entitiesOfClass(
                    level,
                    Entity.class,
                    probe,
                    candidate -> candidate != target
                            && candidate.m_6084_()
                            && supportedCombatTarget(candidate)
                            && checked.add(candidate)
                            && isProtectedFriendly(vehicle, state, candidate)
            )) {
                // Blocks the shot when a protected entity's center is within 1.25 blocks of the
                // line (compared as 1.5625 squared).
                if (distanceSquaredToSegment(aimPoint(candidate), start, end) < 1.25D * 1.25D) {
                    return false;
                }
            }
        }
        return true;
    }

    public static Vec3 aimPoint(LivingEntity target) {
        return aimPoint((Entity) target);
    }

    /**
     * Center of the entity's bounding box, or null for a null entity; used for aiming, sight rays
     * and stored last-known positions.
     */
    public static Vec3 aimPoint(Entity target) {
        return target == null ? null : SuperbVehicleRuntimeAccess.center(target.m_20191_());
    }

    /**
     * Lets an NPC find the nearest vehicle hostile to it. The range is clamped to 4..256 blocks,
     * and the box query is narrowed to a true sphere by the squared-distance check.
     */
    public static Entity findHostileVehicleForNpc(LivingEntity living, double range) {
        if (living == null || !(living.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        double limit = Math.max(4.0D, Math.min(256.0D, range));

        AABB box = SuperbVehicleRuntimeAccess.inflate(living.m_20191_(), limit);

        return SuperbVehicleRuntimeAccess.entitiesOfClass(
                        level,
                        VehicleEntity.class,
                        box,
                        candidate -> isHostileVehicleForNpc(living, candidate)
                                && distanceSquared(living, candidate) <= limit * limit
                ).stream()
                .min(Comparator.comparingDouble(candidate -> distanceSquared(living, candidate)))
                .orElse(null);
    }

    /**
     * A vehicle is hostile to the NPC only if it shares its level, is not a wreck, its stored AI
     * is enabled and not OFF, and the faction catalog says the NPC is hostile to the vehicle's
     * faction.
     */
    public static boolean isHostileVehicleForNpc(LivingEntity living, Entity entity) {
        if (living == null || !(entity instanceof VehicleEntity vehicle) || vehicle.isWreck() || vehicle.m_9236_() != living.m_9236_()) {
            return false;
        }
        SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
        return state.enabled && state.mode != SuperbVehicleAiMode.OFF && SuperbVehicleFactionCatalog.isNpcHostileToVehicle(living, state.factionId);
    }

    /**
     * Null and the vehicle itself count as protected, which makes isValidTarget reject them. A
     * same-faction entity that carries an include tag is unprotected when tagged targets may be
     * attacked, unless it is the owner or on the vehicle's team.
     */
    public static boolean isProtectedFriendly(VehicleEntity vehicle, SuperbVehicleAiState state, Entity entity) {
        if (entity == null || entity == vehicle) {
            return true;
        }
        SuperbVehicleTargetRelationPolicy.FactionRelation faction = SuperbVehicleFactionCatalog.relation(state.factionId, entity);
        boolean owner = state.ownerUuid != null && state.ownerUuid.equals(entity.m_20148_());
        boolean team = vehicle.m_7307_(entity);
        boolean factionTag = !state.factionId.isBlank()
                && entity.m_19880_().contains(FACTION_TAG_PREFIX + state.factionId);
        if (!owner && !team && isSameFactionTaggedTarget(state, entity)) {
            return false;
        }
        return SuperbVehicleTargetRelationPolicy.isProtectedFriendly(faction, owner, team, factionTag);
    }

    /**
     * Re-finds the stored target by UUID each tick; a missing or unsupported entity resolves to
     * null.
     */
    private static Entity resolveTarget(ServerLevel level, SuperbVehicleAiState state) {
        if (state.targetUuid == null) {
            return null;
        }
        Entity target = level.m_8791_(state.targetUuid);
        return supportedCombatTarget(target) ? target : null;
    }

    /**
     * Returns the last attacker if it is still within the 60-tick memory and valid at the given
     * range. Example: hit at tick 100, checked at tick 161, the age 61 exceeds 60 and the memory
     * is wiped. A tick earlier than the recorded one counts as age 0.
     */
    private static Entity retaliationTarget(VehicleEntity vehicle, SuperbVehicleAiState state, double range, long tick) {
        if (!(vehicle.m_9236_() instanceof ServerLevel level) || state.recentDamageAttackerUuid == null) {
            return null;
        }
        if (Math.max(0L, tick - state.recentDamageTick) > DAMAGE_RETALIATION_MEMORY_TICKS) {
            state.clearDamageAttacker();
            return null;
        }
        Entity attacker = level.m_8791_(state.recentDamageAttackerUuid);
        return isValidTarget(vehicle, state, attacker, range) ? attacker : null;
    }

    /**
     * Shared gate for every target source: non-null, not the vehicle, a supported combat type, on
     * the same level, not carrying a rejected tag, not protected, and within range (compared
     * squared). The two m_ checks also have to pass, with the second one negated.
     */
    private static boolean isValidTarget(VehicleEntity vehicle, SuperbVehicleAiState state, Entity entity, double range) {
        return entity != null
                && entity != vehicle
                && supportedCombatTarget(entity)
                && entity.m_6084_()
                && !entity.m_5833_()
                && entity.m_9236_() == vehicle.m_9236_()
                && !state.targetPolicy.hasRejectedTag(entity.m_19880_())
                && !isProtectedFriendly(vehicle, state, entity)
                && distanceSquared(vehicle, entity) <= range * range;
    }

    /**
     * Feeds the selector match, faction hostility, same-faction-tag rule and enemy-like flag into
     * the selection policy, which decides; a rejected tag fails before any of that.
     */
    private static boolean isHostileCandidate(SuperbVehicleAiState state, Entity entity) {
        if (entity == null || state.targetPolicy.hasRejectedTag(entity.m_19880_())) {
            return false;
        }
        boolean hostileFaction = SuperbVehicleFactionCatalog.isHostile(state.factionId, entity);
        boolean selectorMatch = state.targetPolicy.matchesSelector(entityTypeId(entity), entity.m_19880_());
        return SuperbVehicleTargetSelectionPolicy.allowsCandidate(
                state.targetPolicy.selectorsConfigured(),
                selectorMatch,
                hostileFaction,
                isSameFactionTaggedTarget(state, entity),
                entity instanceof Enemy || entity.m_19880_().contains(EXPLICIT_TARGET_TAG)
        );
    }

    /**
     * True only when tagged same-faction attacks are enabled, the entity carries an include tag
     * and the catalog puts it in the vehicle's faction.
     */
    private static boolean isSameFactionTaggedTarget(SuperbVehicleAiState state, Entity entity) {
        return state != null
                && entity != null
                && state.targetPolicy.tagsAttackSameFaction()
                && state.targetPolicy.matchesIncludeTag(entity.m_19880_())
                && SuperbVehicleFactionCatalog.isSameFaction(state.factionId, entity);
    }

    /**
     * Registry id of the entity type as a string, or "" when there is no entity or no registered
     * key, for selector matching.
     */
    private static String entityTypeId(Entity entity) {
        if (entity == null) {
            return "";
        }
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return id == null ? "" : id.toString();
    }

    /**
     * Living entities and vehicles that are not wrecks are the only things that can be targeted;
     * null fails both instanceof tests.
     */
    private static boolean supportedCombatTarget(Entity entity) {
        return entity instanceof LivingEntity
                || entity instanceof VehicleEntity vehicle && !vehicle.isWreck();
    }

    /**
     * Squared distance between the entities' position coordinates, avoiding a square root for
     * range comparisons.
     */
    private static double distanceSquared(Entity first, Entity second) {
        double dx = first.m_20185_() - second.m_20185_();
        double dy = first.m_20186_() - second.m_20186_();
        double dz = first.m_20189_() - second.m_20189_();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Projects the point onto the segment, clamps the parameter to 0..1 and measures to that
     * closest point. Example: start (0,0,0), end (10,0,0), point (5,2,0) gives t 0.5, closest
     * (5,0,0), result 4. A near-zero length segment uses t 0, the start point.
     */
    private static double distanceSquaredToSegment(Vec3 point, Vec3 start, Vec3 end) {
        double dx = SuperbVehicleRuntimeAccess.x(end) - SuperbVehicleRuntimeAccess.x(start);
        double dy = SuperbVehicleRuntimeAccess.y(end) - SuperbVehicleRuntimeAccess.y(start);
        double dz = SuperbVehicleRuntimeAccess.z(end) - SuperbVehicleRuntimeAccess.z(start);
        double px = SuperbVehicleRuntimeAccess.x(point) - SuperbVehicleRuntimeAccess.x(start);
        double py = SuperbVehicleRuntimeAccess.y(point) - SuperbVehicleRuntimeAccess.y(start);
        double pz = SuperbVehicleRuntimeAccess.z(point) - SuperbVehicleRuntimeAccess.z(start);
        double lengthSquared = dx * dx + dy * dy + dz * dz;
        double t = Math.max(0.0D, Math.min(1.0D, lengthSquared <= 1.0E-9D
                ? 0.0D
                : (px * dx + py * dy + pz * dz) / lengthSquared));
        double cx = SuperbVehicleRuntimeAccess.x(point)
                - (SuperbVehicleRuntimeAccess.x(start) + dx * t);
        double cy = SuperbVehicleRuntimeAccess.y(point)
                - (SuperbVehicleRuntimeAccess.y(start) + dy * t);
        double cz = SuperbVehicleRuntimeAccess.z(point)
                - (SuperbVehicleRuntimeAccess.z(start) + dz * t);
        return cx * cx + cy * cy + cz * cz;
    }

    /**
     * A target from a single source; immediate candidates are handed to the confirmation policy
     * with that flag set.
     */
    private record TargetCandidate(
            Entity entity,
            boolean immediate
    ) {
    }

    /**
     * Merged observations of one entity for the custom-priority path, with its classified kind for
     * weapon and score lookups.
     */
    private record TargetEvidence(
            Entity entity,
            boolean immediate,
            boolean retaliation,
            boolean current,
            SuperbVehicleWeaponRule.TargetKind kind
    ) {
    }

    /**
     * Evidence after scoring; distanceSquared is kept for tie-breaking in the sort.
     */
    private record ScoredTargetCandidate(
            Entity entity,
            boolean immediate,
            double score,
            double distanceSquared
    ) {
    }
}
