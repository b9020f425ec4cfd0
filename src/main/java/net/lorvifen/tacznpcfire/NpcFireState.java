/*
 * Holds all per-NPC combat bookkeeping for gun firing: references to the NPC and its targets,
 * millisecond deadlines, counters, cached policy and pose data, and optional per-setting
 * overrides, all as package-visible fields that other classes read and write directly. The
 * constructor seeds sentinels (Integer.MIN_VALUE target ids, empty strings, class_1799.field_8037
 * stacks) so these fields start with a usable value instead of null. rememberCoverThreat records
 * where incoming damage came from, and hasFreshCoverThreat and recentCoverThreatPoint turn that
 * record into a point to hide from. The clear and release methods reset related field groups
 * together so no group is left half reset.
 */
package net.lorvifen.tacznpcfire;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.tacznpcfire.compat.VanillaRuntimeAccess;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_243;

/**
 * Plain mutable record with no synchronization; callers mutate fields in place, and the grouped
 * clear methods below are what keep related fields consistent when a group is reset.
 */
final class NpcFireState {
    final PolicyContentCache policyContentCache = new PolicyContentCache();
    /**
     * These helper objects are final and created once per state; releaseReferences resets them in
     * place through clear() and resetAll() rather than replacing them.
     */
    final AmmoExhaustionFallbackLatch ammoExhaustionFallback = new AmmoExhaustionFallbackLatch();
    final NpcCoverState reloadCover = new NpcCoverState();
    class_1309 entity;
    Object scriptNpcObject;
    /**
     * releaseReferences empties this list but keeps the same instance.
     */
    final List<NpcEventActionService.PendingSound> pendingEventSounds = new ArrayList<>();
    class_1309 target;
    class_1297 hostileVehicleTarget;
    class_1309 investigationTarget;
    class_1309 coverRememberedTarget;
    class_1309 pendingMeleeTarget;
    boolean advancedCustomNpcRetaliateCaptured;
    int originalCustomNpcRetaliateType;
    /**
     * Seeded with Integer.MIN_VALUE by the constructor, so its start value differs from the 0
     * stored in originalCustomNpcRetaliateType.
     */
    int lastAdvancedCustomNpcRetaliateType;
    NpcDualWieldState dualWield;
    long dualNextShotMs;
    class_1799 failedDualOffhand;
    class_1799 configuredOffhandWeapon;
    class_1799 synchronizedOffhand;
    class_1799 nativeIdleMainHand;
    class_1799 virtualGunStack;
    class_1799 originalMainHandBeforeVirtual;
    /**
     * cachedPolicy is stored with the entity, target and script object it was built for and an
     * expiry in cachedPolicyUntilMs; releaseReferences nulls the policy and all three keys
     * together.
     */
    TaczNpcFireMod.Policy cachedPolicy;
    RuntimePoseBindings runtimePoseBindings;
    class_1309 cachedPolicyEntity;
    class_1309 cachedPolicyTarget;
    Object cachedPolicyScriptNpcObject;
    /**
     * Gun id and signature strings start as empty strings rather than null, and releaseReferences
     * resets several of them back to empty.
     */
    String gunId;
    String reloadGunId;
    String virtualGunStackGunId;
    String initialLoadedMagazineGunId;
    String lastSavedRangedWeaponSignature;
    String lastSyncedMainHandVisualSignature;
    String lastResult;
    String lastManagedGunStatus;
    String lastWeaponSwitchEquipFailure;
    String lastPoseContext;
    String lastPoseProfile;
    long lastPoseSignalMs;
    RuntimePoseCache.Snapshot lastPoseSnapshot;
    /**
     * Fields ending in Ms are millisecond times compared against a caller-supplied now; 0 means
     * unset, as hasFreshCoverThreat shows by treating a coverThreatUpdatedMs of 0 as no threat.
     */
    long lastDebugMs;
    long managedGunStatusSinceMs;
    long lastManagedGunDiagnosticMs;
    long lastReloadMs;
    long reloadSequenceId;
    long lastCoverAttemptedReloadSequenceId;
    long coverDamageWindowStartedMs;
    long coverLastDamageMs;
    long coverLastConsumedDamageMs;
    long coverTargetReacquireUntilMs;
    long coverThreatUpdatedMs;
    long lastAttemptMs;
    long lastAttemptIntervalMs;
    long nextAttemptMs;
    long nextMeleeAttackMs;
    long pendingMeleeDamageAtMs;
    long pendingMeleeExpireAtMs;
    long reloadUntilMs;
    long ammoExhaustionRecoveryAtMs;
    long actionUntilMs;
    int reloadAmmoBefore;
    long lastAmmoRegenMs;
    long lastRangedWeaponPersistenceMs;
    long rangedWeaponPersistenceNotBeforeMs;
    long lastBoltMs;
    long chargeStartMs;
    long aimReadyAtMs;
    long aimLockStartedMs;
    long ignoreNativeReloadUntilMs;
    long lastAimSignalMs;
    long virtualGunRestoreAtMs;
    long lastNativeMeleeAttemptLogMs;
    long lastMeleePreparedLogMs;
    long lastNativeRangedSuppressedLogMs;
    long lastNativeShootFailureLogMs;
    long lastCoreResetMs;
    long lastCustomNpcAttackTargetLogMs;
    long lastInteractionDebugMs;
    long lastWeaponSwitchLogMs;
    long lastTacticalMoveDiagnosticLogMs;
    long lastMeleeApproachDiagnosticLogMs;
    long lastMeleeBlockLogMs;
    long lastOffhandAmmoClearLogMs;
    long lastGrenadeThrowMs;
    long lastUnarmedMeleeReadySignalMs;
    long nextGrenadeCheckMs;
    long nextConfiguredTargetScanMs;
    long nextHostileVehicleScanMs;
    long nextHostileVehicleApproachMs;
    long initialTargetScanUntilMs;
    long nextTacticalMoveMs;
    long tacticalMoveUntilMs;
    long tacticalStrafeFlipAtMs;
    long awarenessStartedMs;
    long awarenessReadyAtMs;
    long lastSeenTargetMs;
    long combatMemoryUntilMs;
    long suppressionUntilMs;
    long suppressionWatchUntilMs;
    long accuracyRampAccumulatedMs;
    long accuracyRampLastUpdateMs;
    long investigationUntilMs;
    long investigationRepathAtMs;
    long idleMoveRepathAtMs;
    long idleMoveHoldUntilMs;
    long idlePatrolWaitUntilMs;
    long idleMoveLastProgressMs;
    long meleeApproachRepathAtMs;
    long meleeApproachLastProgressMs;
    long verticalMeleeBlockedSinceMs;
    long verticalMeleeRangedEscapeActivatedAtMs;
    long weaponSwitchStartedMs;
    long weaponSwitchSwapAtMs;
    long weaponSwitchDoneAtMs;
    long weaponSwitchNextApplyAtMs;
    long weaponSwitchRetryAtMs;
    long weaponSwitchDiagnosticStartedMs;
    long weaponSwitchDiagnosticUntilMs;
    long lastWeaponEquipFailureLogMs;
    long cachedPolicyUntilMs;
    long lastAlertIconSyncMs;
    long combatPhaseChangedMs;
    long lastDetectedEventActionMs;
    long lastShootEventActionMs;
    long lastWalkSpeedApplyMs;
    long successShots;
    long shotsSinceForceReload;
    long cooldownTicks;
    long burstPauseUntilMs;
    int lastTargetRpm;
    int burstShotsInSequence;
    int burstSequenceTargetShots;
    int pendingReloadAmmo;
    int forceReloadThreshold;
    int coverRecentHitCount;
    /**
     * Entity ids in this block use Integer.MIN_VALUE as the no-entity value, set both by the
     * constructor and by the clear methods.
     */
    int coverRememberedTargetId;
    int coverThreatAttackerId;
    int reloadDummyBefore;
    int action;
    int combatMode;
    int combatPhase;
    int weaponSwitchFromMode;
    int weaponSwitchToMode;
    int weaponSwitchRetryMode;
    int weaponSwitchApplyAttempts;
    int weaponSwitchDiagnosticFromMode;
    int weaponSwitchDiagnosticToMode;
    int tacticalStrafeSide;
    int idleRouteIndex;
    int idleMovePathFailures;
    int meleeApproachPathFailures;
    int meleeApproachTargetId;
    int verticalMeleeBlockedTargetId;
    int verticalMeleeRangedEscapeTargetId;
    int aimLockTargetId;
    int awarenessTargetId;
    int combatMemoryTargetId;
    int suppressionTargetId;
    int accuracyRampTargetId;
    int accuracyRampPolicySignature;
    int lastDetectedEventActionTargetId;
    int lastShootEventActionTargetId;
    int lastSyncedAlertIconState;
    float lastChargeProgress;
    float aimLockYaw;
    float aimLockPitch;
    boolean active;
    boolean combatStopInProgress;
    boolean manualStarted;
    boolean startedByTargetEvent;
    boolean virtualGunInjected;
    boolean weaponSwitchItemApplied;
    boolean grenadeLastCanSee;
    boolean walkSpeedCaptured;
    boolean defaultWalkSpeedActive;
    boolean reloadWalkSpeedActive;
    boolean adapterReloading;
    boolean stationaryFiringWalkSpeedActive;
    boolean movingFiringWalkSpeedActive;
    boolean forceConfiguredRangedWeaponEquip;
    boolean reloadBarrelBefore;
    boolean rangedWeaponPersistenceDirty;
    boolean ammoExhaustionRecoveryReload;
    boolean restoreIdleWeaponAfterAmmoRecovery;
    boolean coverLowHealthLatched;
    boolean awarenessTargetInsideFov;
    boolean hasLastKnownTargetPos;
    boolean investigationMove;
    boolean idleHasHome;
    boolean idleHasMoveTarget;
    boolean idleMovePathStarted;
    boolean idleMoveProgressInitialized;
    boolean meleeApproachPathStarted;
    boolean meleeApproachProgressInitialized;
    boolean meleeApproachPathMadeProgress;
    boolean verticalMeleeRangedEscapeActive;
    boolean idleMovementAimCleared;
    double originalWalkSpeed;
    double coverLastDamageRatio;
    /**
     * Attacker, projectile and direction data each have their own valid flag further down; the
     * coordinates only mean something while the matching flag is true, and clearCoverThreatMemory
     * zeroes them all.
     */
    double coverThreatAttackerX;
    double coverThreatAttackerY;
    double coverThreatAttackerZ;
    double coverThreatProjectileX;
    double coverThreatProjectileY;
    double coverThreatProjectileZ;
    double coverThreatDirectionX;
    double coverThreatDirectionY;
    double coverThreatDirectionZ;
    double coverThreatVictimX;
    double coverThreatVictimY;
    double coverThreatVictimZ;
    boolean coverThreatAttackerValid;
    boolean coverThreatProjectileValid;
    boolean coverThreatDirectionValid;
    double lastDefaultWalkSpeed;
    double lastReloadWalkSpeedMultiplier;
    double lastMovingFiringWalkSpeed;
    double tacticalMoveTargetX;
    double tacticalMoveTargetY;
    double tacticalMoveTargetZ;
    double tacticalMoveStartX;
    double tacticalMoveStartZ;
    double tacticalMoveStepDistance;
    double lastKnownTargetX;
    double lastKnownTargetY;
    double lastKnownTargetZ;
    double investigationX;
    double investigationY;
    double investigationZ;
    double idleHomeX;
    double idleHomeY;
    double idleHomeZ;
    double idleMoveTargetX;
    double idleMoveTargetY;
    double idleMoveTargetZ;
    double idleMoveLastX;
    double idleMoveLastZ;
    double idleMoveLastDistanceSqr;
    double meleeApproachLastX;
    double meleeApproachLastZ;
    double meleeApproachLastDistanceSqr;
    double meleeApproachPlannedTargetX;
    double meleeApproachPlannedTargetY;
    double meleeApproachPlannedTargetZ;
    double meleeApproachWaypointX;
    double meleeApproachWaypointY;
    double meleeApproachWaypointZ;
    double verticalMeleeRangedEscapeSafeDistance;
    String investigationReason;
    String idleRouteSignature;
    long tacticalMoveStartedMs;
    long tacticalMoveRefreshAtMs;
    Boolean meleeApproachPathCanReach;
    /**
     * Override settings are boxed so they can hold null, unlike rpmOverride, rpmMinOverride and
     * rpmMaxOverride, which are int and start at 0.
     */
    Boolean enabledOverride;
    Boolean reloadOverride;
    Boolean moveWhileFiringOverride;
    Double moveFireWalkSpeedOverride;
    Integer tacticalModeOverride;
    Double allySpacingOverride;
    Integer engagementModeOverride;
    Double approachDistanceOverride;
    Double retreatDistanceOverride;
    Double tacticalMoveStepOverride;
    Double tacticalStepSpeedOverride;
    Double retreatFireWalkSpeedOverride;
    Integer stanceOverride;
    String virtualGunIdOverride;
    Double rpmMultiplierOverride;
    int rpmOverride;
    int rpmMinOverride;
    int rpmMaxOverride;
    Double accuracyOverride;
    Double maxDistanceOverride;
    Double meleeSwitchRangeOverride;
    Boolean debugOverride;
    Boolean supplyAmmoOverride;
    Integer ammoStockOverride;
    Integer ammoStockMaxOverride;
    Integer ammoRegenAmountOverride;
    Long ammoRegenIntervalMsOverride;
    Double reloadWalkSpeedMultiplierOverride;
    Long reloadDurationMsOverride;
    Long virtualGunHoldMsOverride;

    /**
     * Sets every sentinel that differs from the Java default; fields left out here start at 0,
     * false or null.
     */
    NpcFireState() {
        originalCustomNpcRetaliateType = 0;
        lastAdvancedCustomNpcRetaliateType = Integer.MIN_VALUE;
        originalMainHandBeforeVirtual = class_1799.field_8037;
        virtualGunStack = class_1799.field_8037;
        runtimePoseBindings = RuntimePoseBindings.DEFAULTS;
        gunId = "";
        reloadGunId = "";
        virtualGunStackGunId = "";
        initialLoadedMagazineGunId = "";
        lastSavedRangedWeaponSignature = "";
        lastSyncedMainHandVisualSignature = "";
        lastResult = "";
        lastManagedGunStatus = "";
        lastWeaponSwitchEquipFailure = "";
        lastPoseContext = "";
        lastPoseProfile = "";
        coverRememberedTargetId = Integer.MIN_VALUE;
        coverThreatAttackerId = Integer.MIN_VALUE;
        lastCoverAttemptedReloadSequenceId = -1L;
        reloadDummyBefore = -1;
        // The only booleans that start true, so the ranged-weapon state is flagged dirty and the
        // grenade line-of-sight flag set from creation.
        rangedWeaponPersistenceDirty = true;
        grenadeLastCanSee = true;
        meleeApproachTargetId = Integer.MIN_VALUE;
        verticalMeleeBlockedTargetId = Integer.MIN_VALUE;
        verticalMeleeRangedEscapeTargetId = Integer.MIN_VALUE;
        aimLockTargetId = Integer.MIN_VALUE;
        awarenessTargetId = Integer.MIN_VALUE;
        combatMemoryTargetId = Integer.MIN_VALUE;
        suppressionTargetId = Integer.MIN_VALUE;
        investigationReason = "";
        idleRouteSignature = "";
        lastDetectedEventActionTargetId = Integer.MIN_VALUE;
        lastShootEventActionTargetId = Integer.MIN_VALUE;
        accuracyRampTargetId = Integer.MIN_VALUE;
        lastSyncedAlertIconState = 0;
    }

    /**
     * Drops every held entity, script object, stack and cached policy so the state no longer pins
     * them, and resets the cover, suppression, accuracy-ramp, weapon-switch retry and pose-signal
     * groups. Override fields, gun ids and most other timers are left as they are, so the same
     * instance can be reused with its settings intact.
     */
    void releaseReferences() {
        ammoExhaustionFallback.clear();
        reloadCover.resetAll();
        ammoExhaustionRecoveryAtMs = 0L;
        ammoExhaustionRecoveryReload = false;
        restoreIdleWeaponAfterAmmoRecovery = false;
        combatStopInProgress = false;
        clearSuppressionFire();
        clearAccuracyRamp();
        clearCoverSignals();
        entity = null;
        scriptNpcObject = null;
        pendingEventSounds.clear();
        target = null;
        clearHostileVehicleTarget();
        investigationTarget = null;
        clearCoverTargetMemory();
        pendingMeleeTarget = null;
        // Reset to the class_1799.field_8037 constant rather than null, matching the constructor.
        virtualGunStack = class_1799.field_8037;
        originalMainHandBeforeVirtual = class_1799.field_8037;
        cachedPolicy = null;
        runtimePoseBindings = RuntimePoseBindings.DEFAULTS;
        cachedPolicyEntity = null;
        cachedPolicyTarget = null;
        cachedPolicyScriptNpcObject = null;
        nativeIdleMainHand = null;
        weaponSwitchNextApplyAtMs = 0L;
        weaponSwitchRetryAtMs = 0L;
        weaponSwitchDiagnosticStartedMs = 0L;
        weaponSwitchDiagnosticUntilMs = 0L;
        weaponSwitchRetryMode = 0;
        weaponSwitchApplyAttempts = 0;
        weaponSwitchDiagnosticFromMode = 0;
        weaponSwitchDiagnosticToMode = 0;
        weaponSwitchItemApplied = false;
        lastWeaponSwitchEquipFailure = "";
        lastSyncedMainHandVisualSignature = "";
        lastPoseContext = "";
        lastPoseProfile = "";
        lastPoseSignalMs = 0L;
        lastPoseSnapshot = null;
    }

    /**
     * Clears damage counting, low-health latching, threat geometry and the remembered cover target
     * as one step.
     */
    void clearCoverSignals() {
        reloadSequenceId = 0L;
        // Set to -1 so it does not equal the reset reloadSequenceId of 0.
        lastCoverAttemptedReloadSequenceId = -1L;
        coverDamageWindowStartedMs = 0L;
        coverLastDamageMs = 0L;
        coverLastConsumedDamageMs = 0L;
        coverRecentHitCount = 0;
        coverLastDamageRatio = 0.0;
        coverLowHealthLatched = false;
        clearCoverThreatMemory();
        clearCoverTargetMemory();
    }

    /**
     * Records the damage event for cover decisions; a null victim is ignored and nothing is
     * updated. Victim position and timestamp are always refreshed, and the attacker fields only
     * when an attacker other than the victim is given, so an earlier attacker record stays valid
     * and can still act as the direction origin.
     */
    void rememberCoverThreat(class_1309 victim, class_1297 attacker, class_1297 directEntity, class_243 sourcePosition, long now) {
        if (victim == null) {
            return;
        }
        coverThreatUpdatedMs = now;
        coverThreatVictimX = victim.method_23317();
        coverThreatVictimY = victim.method_23320();
        coverThreatVictimZ = victim.method_23321();
        if (attacker != null && attacker != victim) {
            coverThreatAttackerId = attacker.method_5628();
            coverThreatAttackerX = attacker.method_23317();
            // Attackers that are class_1309 use method_23320 as height; any other entity uses
            // method_23318 plus half of method_5751.
            coverThreatAttackerY = attacker instanceof class_1309 living ? living.method_23320() : attacker.method_23318() + attacker.method_5751() * 0.5;
            coverThreatAttackerZ = attacker.method_23321();
            coverThreatAttackerValid = true;
        }

        // An explicit sourcePosition wins; otherwise a direct entity distinct from attacker and
        // victim supplies its own mid-height point as the origin.
        class_243 projectileOrigin = sourcePosition;
        if (projectileOrigin == null && directEntity != null && directEntity != attacker && directEntity != victim) {
            projectileOrigin = new class_243(
                directEntity.method_23317(),
                directEntity.method_23318() + directEntity.method_5751() * 0.5,
                directEntity.method_23321()
            );
        }
        // The projectile counts only when a direct entity exists and differs from the attacker, so
        // a sourcePosition with a null directEntity still leaves it invalid.
        coverThreatProjectileValid = projectileOrigin != null && directEntity != null && directEntity != attacker;
        if (coverThreatProjectileValid) {
            coverThreatProjectileX = VanillaRuntimeAccess.x(projectileOrigin);
            coverThreatProjectileY = VanillaRuntimeAccess.y(projectileOrigin);
            coverThreatProjectileZ = VanillaRuntimeAccess.z(projectileOrigin);
        }

        // The direction is measured from the projectile if known, else from the attacker, always
        // pointing toward the victim.
        double originX = coverThreatProjectileValid ? coverThreatProjectileX : coverThreatAttackerX;
        double originY = coverThreatProjectileValid ? coverThreatProjectileY : coverThreatAttackerY;
        double originZ = coverThreatProjectileValid ? coverThreatProjectileZ : coverThreatAttackerZ;
        boolean originValid = coverThreatProjectileValid || coverThreatAttackerValid;
        if (originValid) {
            double dx = coverThreatVictimX - originX;
            double dy = coverThreatVictimY - originY;
            double dz = coverThreatVictimZ - originZ;
            double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Guards the division below against a near-zero length. Example: origin (0,0,0) and
            // victim (3,0,4) give length 5 and direction (0.6, 0, 0.8).
            coverThreatDirectionValid = length > 0.001;
            if (coverThreatDirectionValid) {
                coverThreatDirectionX = dx / length;
                coverThreatDirectionY = dy / length;
                coverThreatDirectionZ = dz / length;
            }
        }
    }

    /**
     * Fresh means recorded (non-zero), not in the future, no older than the window, and holding at
     * least one valid part. windowMs of 0 or less is treated as 1 ms. Example: recorded at 1000,
     * now 1500, window 400 gives an age of 500, so it is stale.
     */
    boolean hasFreshCoverThreat(long now, long windowMs) {
        return coverThreatUpdatedMs > 0L
            && now >= coverThreatUpdatedMs
            && now - coverThreatUpdatedMs <= Math.max(1L, windowMs)
            && (coverThreatProjectileValid || coverThreatAttackerValid || coverThreatDirectionValid);
    }

    /**
     * Returns null when the threat is stale; otherwise it picks, in order, projectile origin,
     * attacker position, then a point derived from the direction alone.
     */
    NpcCoverFinder.ThreatPoint recentCoverThreatPoint(long now, long windowMs) {
        if (!hasFreshCoverThreat(now, windowMs)) {
            return null;
        }
        // A projectile origin is preferred because it marks where the shot came from, which can
        // differ from where the attacker stands.
        if (coverThreatProjectileValid) {
            return new NpcCoverFinder.ThreatPoint(coverThreatProjectileX, coverThreatProjectileY, coverThreatProjectileZ);
        }
        if (coverThreatAttackerValid) {
            // Example for the direction-only case below: victim (10,64,10) with direction
            // (0.6,0,0.8) gives a threat point of (5.2, 64, 3.6).
            return new NpcCoverFinder.ThreatPoint(coverThreatAttackerX, coverThreatAttackerY, coverThreatAttackerZ);
        }
        // Only a direction is known: place the threat 8 blocks back along it from the victim.
        return new NpcCoverFinder.ThreatPoint(
            coverThreatVictimX - coverThreatDirectionX * 8.0,
            coverThreatVictimY - coverThreatDirectionY * 8.0,
            coverThreatVictimZ - coverThreatDirectionZ * 8.0
        );
    }

    /**
     * Zeroes every threat coordinate and drops all three valid flags; a zero coverThreatUpdatedMs
     * alone is enough to make hasFreshCoverThreat return false.
     */
    void clearCoverThreatMemory() {
        coverThreatUpdatedMs = 0L;
        coverThreatAttackerId = Integer.MIN_VALUE;
        coverThreatAttackerX = 0.0;
        coverThreatAttackerY = 0.0;
        coverThreatAttackerZ = 0.0;
        coverThreatProjectileX = 0.0;
        coverThreatProjectileY = 0.0;
        coverThreatProjectileZ = 0.0;
        coverThreatDirectionX = 0.0;
        coverThreatDirectionY = 0.0;
        coverThreatDirectionZ = 0.0;
        coverThreatVictimX = 0.0;
        coverThreatVictimY = 0.0;
        coverThreatVictimZ = 0.0;
        coverThreatAttackerValid = false;
        coverThreatProjectileValid = false;
        coverThreatDirectionValid = false;
    }

    /**
     * Zeroing both scan times makes the next scan and approach due at once against any positive
     * now.
     */
    void clearHostileVehicleTarget() {
        hostileVehicleTarget = null;
        nextHostileVehicleScanMs = 0L;
        nextHostileVehicleApproachMs = 0L;
    }

    /**
     * A null target stores the Integer.MIN_VALUE id; either way any pending reacquire deadline is
     * dropped.
     */
    void rememberCoverTarget(class_1309 target) {
        coverRememberedTarget = target;
        coverRememberedTargetId = target == null ? Integer.MIN_VALUE : target.method_5628();
        coverTargetReacquireUntilMs = 0L;
    }

    /**
     * True only while the held reference still reports the id captured by rememberCoverTarget, so
     * a reference whose method_5628 now returns a different value counts as forgotten.
     */
    boolean hasCoverTargetMemory() {
        return coverRememberedTarget != null && coverRememberedTargetId == coverRememberedTarget.method_5628();
    }

    void clearCoverTargetMemory() {
        coverRememberedTarget = null;
        coverRememberedTargetId = Integer.MIN_VALUE;
        coverTargetReacquireUntilMs = 0L;
    }

    /**
     * Ends any active suppression and its watch period and forgets which target it was aimed at.
     */
    void clearSuppressionFire() {
        suppressionUntilMs = 0L;
        suppressionWatchUntilMs = 0L;
        suppressionTargetId = Integer.MIN_VALUE;
    }

    /**
     * Forgets the target, the accumulated time and the policy signature, so the next ramp update
     * starts from zero.
     */
    void clearAccuracyRamp() {
        accuracyRampTargetId = Integer.MIN_VALUE;
        accuracyRampAccumulatedMs = 0L;
        accuracyRampLastUpdateMs = 0L;
        accuracyRampPolicySignature = 0;
    }
}
