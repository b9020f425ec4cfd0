/*
 * Holds the persistent settings and per-tick runtime state of one AI-controlled vehicle and
 * converts the settings to and from a flat CompoundTag. save writes a versioned tag in which every
 * list becomes a count plus indexed, prefixed keys; load reads it back, clamps every number into
 * range and migrates older layouts according to the stored version. The fields below the tick
 * bookkeeping are runtime-only: other code mutates them during play, and the reset and clear
 * methods here return related groups of them to their idle values. Weapon fire control follows a
 * per-tick protocol: beginWeaponFireControlTick, then per-weapon evaluation, then
 * finishWeaponFireControlTick to decide whether movement stays paused.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.tacznpcfire.CombatTargetPolicy;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAmmoPolicy;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAmmoPolicyScope;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleTargetPriorityPolicy;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponAmmoPolicy;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponCrewRequirement;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponMount;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponPreference;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponRule;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponUseMode;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class SuperbVehicleAiState {

    static final long SURFACE_PROGRESS_SAMPLE_INTERVAL_TICKS = 15L;
    /**
     * Written as StateVersion by save; load compares the stored value against the thresholds where
     * each group of keys first appeared, so raising this requires a matching version gate in load.
     */
    private static final int CURRENT_STATE_VERSION = 23;
    /**
     * Cap on saved and loaded patrol points; extra waypoints in memory are silently dropped by
     * save.
     */
    private static final int MAX_PATROL_POINTS = 64;
    /**
     * Shared cap for weapon rules, per-weapon ammo policies and in-progress reload entries, both
     * when saving and when loading.
     */
    private static final int MAX_WEAPON_RULES = 64;

    /**
     * When false, load forces mode to OFF regardless of the stored mode.
     */
    public boolean enabled;
    public SuperbVehicleAiMode mode = SuperbVehicleAiMode.OFF;
    /**
     * Mode that load falls back to when the stored mode is not persistent and is neither MOVE_TO
     * nor RETURN_HOME.
     */
    public SuperbVehicleAiMode resumeMode = SuperbVehicleAiMode.AREA_PATROL;
    public SuperbVehicleCombatMovementMode combatMovementMode = SuperbVehicleCombatMovementMode.ADVANCE;
    public UUID ownerUuid;
    public String factionId = "";
    public String doctrineId = "default";
    public String homeDimension = "";
    public Vec3 homePosition;
    public Vec3 orderedDestination;
    /**
     * Only the first MAX_PATROL_POINTS entries survive a save and load round trip; patrolIndex is
     * clamped against the loaded size.
     */
    public final List<Vec3> patrolWaypoints = new ArrayList<>();
    public int patrolIndex;
    public UUID targetUuid;
    public Vec3 lastKnownTargetPosition;
    public String selectedWeaponName = "";
    public String selectedPassengerWeaponName = "";
    /**
     * Insertion-ordered and duplicate-free; saved as one newline-joined string, so each name
     * occupies one line of that string.
     */
    public final Set<String> allowedWeapons = new LinkedHashSet<>();
    /**
     * Saves older than version 4 have no stored rules; load then builds one unconditional rule per
     * allowed weapon.
     */
    public final List<SuperbVehicleWeaponRule> weaponRules = new ArrayList<>();
    public CombatTargetPolicy targetPolicy = CombatTargetPolicy.defaults();
    public double guardRadius = 32.0D;
    public double acquisitionRange = 64.0D;
    public double engagementRange = 48.0D;
    public double movementSpeedPolicy = 1.0D;
    public boolean friendlyFireProtection = true;
    public boolean debug;
    public double awarenessFovDegrees = 120.0D;
    public int detectionDelayTicks = 10;
    public boolean closeDetectionEnabled = true;
    public double closeDetectionDistance = 8.0D;
    public boolean damageAlertEnabled = true;
    public boolean factionDefenseEnabled = true;
    public double factionDefenseRadius = 32.0D;
    public int targetRetentionTicks = 60;
    public boolean soundDetectionEnabled = true;
    public double soundGunshotRange = 96.0D;
    public double soundReloadRange = 32.0D;
    public double soundBlockBreakRange = 24.0D;
    public double soundBlockPlaceRange = 16.0D;
    public int wanderPauseMinTicks = 20;
    public int wanderPauseMaxTicks = 80;
    public int patrolWaitTicks = 40;
    public double approachDistance = 32.0D;
    public double retreatDistance = 12.0D;
    public boolean weaponMinimumRangeRepositionEnabled = true;
    public String weaponMinimumRangeReferenceKey = "";
    public boolean burstFireEnabled;
    public int burstFireMinShots = 3;
    public int burstFireMaxShots = 5;
    public int burstFirePauseTicks = 20;
    public SuperbVehicleWeaponUseMode weaponUseMode = SuperbVehicleWeaponUseMode.ALL_ELIGIBLE;
    public int weaponsPerAttack = 2;
    public SuperbVehicleTargetPriorityPolicy targetPriorityPolicy = SuperbVehicleTargetPriorityPolicy.defaults();
    /**
     * Kept as an enum name string; globalAmmoPolicy parses it on every call to choose between the
     * shared and the per-weapon reserve.
     */
    public String ammoPolicyScope = SuperbVehicleAmmoPolicyScope.GLOBAL.name();
    public SuperbVehicleAmmoPolicy globalAmmoPolicy = SuperbVehicleAmmoPolicy.defaults();
    public final List<SuperbVehicleWeaponAmmoPolicy> weaponAmmoPolicies = new ArrayList<>();
    /**
     * Current shared reserve, separate from the configured reserve inside globalAmmoPolicy;
     * ammoReserve and setAmmoReserve use it only under the GLOBAL scope.
     */
    public int globalAmmoReserveRounds = 256;
    /**
     * Current reserve per weapon key under a non-global scope; save writes an entry only for keys
     * that have a weapon ammo policy.
     */
    public final Map<String, Integer> weaponAmmoReserveRounds = new LinkedHashMap<>();
    /**
     * From here to the end of the class, save writes nothing except in-progress reloads from
     * weaponAmmoStates, so after load these fields start at their initializers.
     */
    public long nextTargetScanTick;
    public long nextPathReplanTick;
    public long nextLineOfSightTick;
    public long targetRetentionUntilTick;
    public long resumeAfterTick;
    public long nextStuckSampleTick;
    public long reverseRecoveryUntilTick;
    public long reverseRecoveryCooldownUntilTick;
    public long recoveryBrakeUntilTick;
    public long nextNavigationFailureLogTick;
    public String lastLoggedNavigationFailureReason = "";
    public Vec3 lastLoggedNavigationFailureDestination;
    public long nextSurfaceMovementTraceTick;
    public String lastMovementDecision = "NONE";
    public long nextDebugLogTick;
    public long nextShotDebugLogTick;
    public long nextWanderDecisionTick;
    public long nextPatrolMoveTick;
    public int wanderSequence;
    /**
     * Keyed by weapon name; both maps hold game ticks for scheduling and recording shots.
     */
    public final Map<String, Long> nextFireTickByWeapon = new LinkedHashMap<>();
    public final Map<String, Long> lastFiredTickByWeapon = new LinkedHashMap<>();
    public final Map<String, String> lastWeaponStatuses = new LinkedHashMap<>();
    public String lastLoggedWeaponGateSummary = "";
    public long nextWeaponGateLogTick;
    /**
     * Cleared together with weaponSelectionTargetUuid and nextWeaponSelectionTick by
     * resetWeaponSelection.
     */
    final Set<String> selectedWeaponSet = new LinkedHashSet<>();
    UUID weaponSelectionTargetUuid;
    long nextWeaponSelectionTick;
    long weaponSelectionSequence;
    /**
     * Created lazily per weapon key by weaponFireState; a null key is stored under the empty
     * string.
     */
    final Map<String, SuperbVehicleWeaponFireState> weaponFireStates = new LinkedHashMap<>();
    /**
     * Watchdog start tick; zero means no pause is being timed, which is why
     * finishWeaponFireControlTick records at least tick 1.
     */
    long weaponMovementPauseStartedTick;
    /**
     * Tick at which a continuous fire-related movement pause is abandoned.
     */
    long weaponMovementPauseDeadlineTick;
    /**
     * Until this tick finishWeaponFireControlTick keeps movement paused right after a shot.
     */
    long weaponMovementPostShotHoldUntilTick;
    /**
     * Until this tick fire preparation is cancelled and movement may not be paused for firing.
     */
    long weaponMovementForcedResumeUntilTick;
    final Map<String, SuperbVehicleWeaponAmmoState> weaponAmmoStates = new LinkedHashMap<>();
    /**
     * Immutable empty list when no path exists; invalidatePath restores that state and resets
     * pathWaypointIndex.
     */
    public List<Vec3> coarsePath = List.of();
    public int pathWaypointIndex;
    public Vec3 stuckSamplePosition;
    /**
     * NaN marks that no yaw sample has been taken; resetDriveRecovery restores NaN.
     */
    public float stuckSampleYaw = Float.NaN;
    public Vec3 reverseRecoveryStartPosition;
    public Vec3 plannedDestination;
    public Vec3 wanderDestination;
    /**
     * Most recently visited sectors, oldest first, at most six entries, maintained by
     * rememberAreaPatrolSector.
     */
    public final List<Integer> recentAreaPatrolSectors = new ArrayList<>();
    public boolean combatRetreatActive;
    public UUID combatRetreatTargetUuid;
    public Vec3 combatRetreatThreatPosition;
    public int combatRetreatCandidateIndex;
    public int reverseRecoveryTurnBit;
    public int recoveryAttemptSequence;
    public int pathFailureStreak;
    public boolean lastPathReachedGoal;
    public int lastPathSearchVisitedNodes;
    public long lastPathSearchMicros;
    public String lastPathSearchDetail = "none";
    public String lastNavigationFailureReason = "";
    public float lastNavigationYawError = Float.NaN;
    public boolean lastSafeToFire;
    public boolean turretSyncActive;
    public int aimStableTicks;
    public UUID aimStableTargetUuid;
    public String aimStableWeaponName = "";
    public UUID pendingTargetUuid;
    public long pendingTargetSinceTick;
    public int burstShotsRemaining;
    public long burstPauseUntilTick;
    public UUID burstTargetUuid;
    public String burstWeaponName = "";
    public short lastInputMask;
    public String lastFailureReason = "";
    public double driveThrottle;
    public double driveInputLatch;
    public SuperbVehicleDrivePhase drivePhase = SuperbVehicleDrivePhase.IDLE;
    public long driveCommandHoldUntilTick;
    public double driveTargetSpeed;
    public double driveRemainingDistance;
    public double driveStoppingDistance;
    public double driveActualForwardSpeed;
    public boolean helicopterBrakingActive;
    public boolean helicopterGeofenceReturnActive;
    public boolean helicopterTurningActive;
    public boolean helicopterTakeoffActive;
    public double helicopterCommandedSpeed;
    public double helicopterDesiredPitch;
    /**
     * resetDriveRecovery returns this to STARTUP along with the other fixed-wing fields.
     */
    public SuperbFixedWingFlightPolicy.FlightState fixedWingFlightState =
            SuperbFixedWingFlightPolicy.FlightState.STARTUP;
    public long fixedWingStateSinceTick;
    public boolean fixedWingGeofenceReturnActive;
    public double fixedWingDesiredPitch;
    public double fixedWingDesiredRoll;
    public boolean stuckDetourAttempted;
    public long nextWaterEscapeScanTick;
    public short waterEscapeInput;
    public UUID recentDamageAttackerUuid;
    public Vec3 recentDamageAttackerPosition;
    public long recentDamageTick;
    public long targetSwitchLockUntilTick;
    /**
     * One channel per weapon mount; channelFor selects the channel, and the reset methods clear
     * all four together.
     */
    final SuperbVehicleWeaponChannelState primaryWeaponChannel = new SuperbVehicleWeaponChannelState();
    final SuperbVehicleWeaponChannelState passengerWeaponChannel = new SuperbVehicleWeaponChannelState();
    final SuperbVehicleWeaponChannelState bodyWeaponChannel = new SuperbVehicleWeaponChannelState();
    final SuperbVehicleWeaponChannelState seatWeaponChannel = new SuperbVehicleWeaponChannelState();
    public boolean globalAiSuspended;

    public int enclosedFailureStreak;
    public boolean suspendedForPassenger;

    /**
     * Builds a fresh tag on each call; string fields are truncated to fixed lengths and
     * collections are flattened into a Count key plus keys suffixed with the entry index.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("StateVersion", CURRENT_STATE_VERSION);
        tag.m_128379_("Enabled", enabled);
        tag.m_128359_("Mode", mode.name());
        tag.m_128359_("ResumeMode", resumeMode.name());
        tag.m_128359_("CombatMovement", combatMovementMode.name());
        // A null owner is written as an empty string, which parseUuid turns back into null.
        tag.m_128359_("Owner", ownerUuid == null ? "" : ownerUuid.toString());
        tag.m_128359_("Faction", limit(factionId, 64));
        tag.m_128359_("Doctrine", limit(doctrineId, 64));
        tag.m_128359_("HomeDimension", limit(homeDimension, 128));
        putVec(tag, "Home", homePosition);
        putVec(tag, "Destination", orderedDestination);
        // The count and the loop use the same minimum, so the stored count always matches the
        // number of Patrol entries written.
        tag.m_128405_("PatrolCount", Math.min(MAX_PATROL_POINTS, patrolWaypoints.size()));
        for (int i = 0; i < Math.min(MAX_PATROL_POINTS, patrolWaypoints.size()); i++) {
            putVec(tag, "Patrol" + i, patrolWaypoints.get(i));
        }
        tag.m_128405_("PatrolIndex", patrolIndex);
        tag.m_128359_("SelectedWeapon", limit(selectedWeaponName, 128));
        // Newline-joined; load splits on newlines, trims each entry and drops blank ones.
        tag.m_128359_("AllowedWeapons", String.join("\n", allowedWeapons));
        tag.m_128359_("TargetEntityIds", String.join("\n", targetPolicy.entityIds()));
        tag.m_128379_("TargetTagRulesEnabled", targetPolicy.tagRulesEnabled());
        tag.m_128379_("TargetTagsAttackSameFaction", targetPolicy.tagsAttackSameFaction());
        tag.m_128359_("TargetIncludeTags", String.join("\n", targetPolicy.includeTags()));
        tag.m_128359_("TargetExcludeTags", String.join("\n", targetPolicy.excludeTags()));
        // Each rule is stored as six prefixed keys, which is the full layout that load reads only
        // for version 23 and later.
        tag.m_128405_("WeaponRuleCount", Math.min(MAX_WEAPON_RULES, weaponRules.size()));
        for (int i = 0; i < Math.min(MAX_WEAPON_RULES, weaponRules.size()); i++) {
            SuperbVehicleWeaponRule rule = weaponRules.get(i);
            String prefix = "WeaponRule" + i;
            tag.m_128359_(prefix + "Key", limit(rule.weaponKey(), 128));
            tag.m_128405_(prefix + "PreferenceWeight", rule.preferenceWeight());
            tag.m_128347_(prefix + "Accuracy", rule.accuracy());
            tag.m_128359_(prefix + "CrewRequirement", rule.crewRequirement().name());
            tag.m_128379_(prefix + "PauseMovementBeforeFire", rule.pauseMovementBeforeFire());
            tag.m_128405_(prefix + "FireWaitTicks", rule.fireWaitTicks());
        }
        tag.m_128347_("GuardRadius", guardRadius);
        tag.m_128347_("AcquisitionRange", acquisitionRange);
        tag.m_128347_("EngagementRange", engagementRange);
        tag.m_128347_("MovementSpeedPolicy", movementSpeedPolicy);
        tag.m_128379_("FriendlyFireProtection", friendlyFireProtection);
        tag.m_128379_("Debug", debug);
        tag.m_128347_("AwarenessFovDegrees", awarenessFovDegrees);
        tag.m_128405_("DetectionDelayTicks", detectionDelayTicks);
        tag.m_128379_("CloseDetectionEnabled", closeDetectionEnabled);
        tag.m_128347_("CloseDetectionDistance", closeDetectionDistance);
        tag.m_128379_("DamageAlertEnabled", damageAlertEnabled);
        tag.m_128379_("FactionDefenseEnabled", factionDefenseEnabled);
        tag.m_128347_("FactionDefenseRadius", factionDefenseRadius);
        tag.m_128405_("TargetRetentionTicks", targetRetentionTicks);
        tag.m_128379_("SoundDetectionEnabled", soundDetectionEnabled);
        tag.m_128347_("SoundGunshotRange", soundGunshotRange);
        tag.m_128347_("SoundReloadRange", soundReloadRange);
        tag.m_128347_("SoundBlockBreakRange", soundBlockBreakRange);
        tag.m_128347_("SoundBlockPlaceRange", soundBlockPlaceRange);
        tag.m_128405_("WanderPauseMinTicks", wanderPauseMinTicks);
        tag.m_128405_("WanderPauseMaxTicks", wanderPauseMaxTicks);
        tag.m_128405_("PatrolWaitTicks", patrolWaitTicks);
        tag.m_128347_("ApproachDistance", approachDistance);
        tag.m_128347_("RetreatDistance", retreatDistance);
        tag.m_128379_("WeaponMinimumRangeRepositionEnabled", weaponMinimumRangeRepositionEnabled);
        tag.m_128359_("WeaponMinimumRangeReferenceKey", limit(weaponMinimumRangeReferenceKey, 128));
        tag.m_128379_("BurstFireEnabled", burstFireEnabled);
        tag.m_128405_("BurstFireMinShots", burstFireMinShots);
        tag.m_128405_("BurstFireMaxShots", burstFireMaxShots);
        tag.m_128405_("BurstFirePauseTicks", burstFirePauseTicks);
        tag.m_128359_("WeaponUseMode", weaponUseMode.name());
        tag.m_128405_("WeaponsPerAttack", weaponsPerAttack);
        // The scope name and the configured global policy are saved separately from the current
        // shared reserve, so configuration and consumption can differ after load.
        tag.m_128359_("AmmoPolicyScope", ammoPolicyScope);
        tag.m_128359_("GlobalAmmoMode", globalAmmoPolicy.mode());
        tag.m_128405_("GlobalAmmoMagazine", globalAmmoPolicy.magazineCapacity());
        tag.m_128405_("GlobalAmmoConfiguredReserve", globalAmmoPolicy.reserveRounds());
        tag.m_128405_("GlobalAmmoReloadTicks", globalAmmoPolicy.reloadTicks());
        tag.m_128405_("GlobalAmmoCurrentReserve", globalAmmoReserveRounds);
        tag.m_128405_("WeaponAmmoPolicyCount", Math.min(MAX_WEAPON_RULES, weaponAmmoPolicies.size()));
        for (int i = 0; i < Math.min(MAX_WEAPON_RULES, weaponAmmoPolicies.size()); i++) {
            SuperbVehicleWeaponAmmoPolicy policy = weaponAmmoPolicies.get(i);
            String prefix = "WeaponAmmoPolicy" + i;
            tag.m_128359_(prefix + "Key", limit(policy.weaponKey(), 128));
            tag.m_128359_(prefix + "Mode", policy.policy().mode());
            tag.m_128405_(prefix + "Magazine", policy.policy().magazineCapacity());
            tag.m_128405_(prefix + "ConfiguredReserve", policy.policy().reserveRounds());
            tag.m_128405_(prefix + "ReloadTicks", policy.policy().reloadTicks());
            // A weapon with no recorded reserve saves its configured reserve; negative values are
            // written as 0.
            tag.m_128405_(prefix + "CurrentReserve", Math.max(0,
                    weaponAmmoReserveRounds.getOrDefault(policy.weaponKey(), policy.policy().reserveRounds())));
        }
        // Only entries that are currently reloading are saved, at most MAX_WEAPON_RULES of them,
        // in the map's insertion order.
        var reloads = weaponAmmoStates.entrySet().stream()
                .filter(entry -> entry.getValue() != null && entry.getValue().reloading())
                .limit(MAX_WEAPON_RULES)
                .toList();
        tag.m_128405_("WeaponAmmoReloadCount", reloads.size());
        for (int i = 0; i < reloads.size(); i++) {
            var entry = reloads.get(i);
            String prefix = "WeaponAmmoReload" + i;
            tag.m_128359_(prefix + "Key", limit(entry.getKey(), 128));
            tag.m_128356_(prefix + "EndTick", entry.getValue().reloadEndTick);
            tag.m_128405_(prefix + "Reserved", entry.getValue().reservedRounds);
        }
        // Priority policy fields are written last; load reads them only for version 9 and later.
        tag.m_128359_("TargetPriorityMode", targetPriorityPolicy.mode());
        tag.m_128405_("PersonnelPriority", targetPriorityPolicy.personnelPriority());
        tag.m_128405_("GroundVehiclePriority", targetPriorityPolicy.groundVehiclePriority());
        tag.m_128405_("AirVehiclePriority", targetPriorityPolicy.airVehiclePriority());
        tag.m_128405_("RetaliationPriorityBonus", targetPriorityPolicy.retaliationBonus());
        tag.m_128405_("CurrentTargetPriorityBonus", targetPriorityPolicy.currentTargetBonus());
        tag.m_128405_("TargetSwitchThreshold", targetPriorityPolicy.switchThreshold());
        return tag;
    }

    /**
     * Reads each group of keys only when the stored version is at least the version that
     * introduced it; groups from newer layouts are skipped, leaving the field defaults in place
     * for older saves.
     */
    public static SuperbVehicleAiState load(CompoundTag tag) {
        SuperbVehicleAiState state = new SuperbVehicleAiState();
        // A null tag yields a fresh state with every default, including mode OFF.
        if (tag == null) {
            return state;
        }
        int version = tag.m_128451_("StateVersion");
        state.enabled = tag.m_128471_("Enabled");
        // This parsed mode is provisional; the legacy migration and the final normalization below
        // can replace it.
        state.mode = SuperbVehicleAiMode.parse(tag.m_128461_("Mode"));
        if (version >= 5) {
            // migrateLegacy maps old mode names onto current ones, so a stored resume mode from an
            // older scheme still resolves.
            state.resumeMode = SuperbVehicleAiMode.migrateLegacy(tag.m_128461_("ResumeMode"));
            state.combatMovementMode = SuperbVehicleCombatMovementMode.parse(tag.m_128461_("CombatMovement"));
        }
        state.ownerUuid = parseUuid(tag.m_128461_("Owner"));
        state.factionId = limit(tag.m_128461_("Faction"), 64);
        state.doctrineId = limit(tag.m_128461_("Doctrine"), 64);
        state.homeDimension = limit(tag.m_128461_("HomeDimension"), 128);
        state.homePosition = readVec(tag, "Home");
        state.orderedDestination = readVec(tag, "Destination");
        // A corrupt or negative count is clamped to 0..64; absent or non-finite points are
        // skipped, so fewer points than the count may load.
        int patrolCount = clamp(tag.m_128451_("PatrolCount"), 0, MAX_PATROL_POINTS);
        for (int i = 0; i < patrolCount; i++) {
            Vec3 point = readVec(tag, "Patrol" + i);
            if (point != null) {
                state.patrolWaypoints.add(point);
            }
        }
        // Clamped to the loaded list, for example stored 7 with 3 points gives 2; with no points
        // it becomes 0.
        state.patrolIndex = clamp(tag.m_128451_("PatrolIndex"), 0, Math.max(0, state.patrolWaypoints.size() - 1));
        state.selectedWeaponName = limit(tag.m_128461_("SelectedWeapon"), 128);
        // Parsed before the weapon rules because saves older than version 4 derive their rules
        // from this set.
        String allowed = tag.m_128461_("AllowedWeapons");
        if (allowed != null && !allowed.isBlank()) {
            for (String weapon : allowed.split("\\n")) {
                String normalized = limit(weapon.trim(), 128);
                if (!normalized.isBlank()) {
                    state.allowedWeapons.add(normalized);
                }
            }
        }
        // Saves older than version 7 keep CombatTargetPolicy.defaults(); entity ids are capped at
        // 1024 lines and each tag list at 256.
        if (version >= 7) {
            state.targetPolicy = new CombatTargetPolicy(
                    splitLines(tag.m_128461_("TargetEntityIds"), 1024),
                    tag.m_128471_("TargetTagRulesEnabled"),
                    tag.m_128471_("TargetTagsAttackSameFaction"),
                    splitLines(tag.m_128461_("TargetIncludeTags"), 256),
                    splitLines(tag.m_128461_("TargetExcludeTags"), 256));
        }
        // The rule layout grew over versions: 23 adds fire-pause fields, 18 adds crew requirement,
        // 14 accuracy, 13 a numeric weight, 12 a named preference converted to its weight, and
        // older saves use enabled plus priority.
        if (version >= 4) {
            int ruleCount = clamp(tag.m_128451_("WeaponRuleCount"), 0, MAX_WEAPON_RULES);
            for (int i = 0; i < ruleCount; i++) {
                String prefix = "WeaponRule" + i;
                SuperbVehicleWeaponRule rule;
                if (version >= 23) {
                    rule = new SuperbVehicleWeaponRule(
                            tag.m_128461_(prefix + "Key"),
                            tag.m_128451_(prefix + "PreferenceWeight"),
                            tag.m_128459_(prefix + "Accuracy"),
                            SuperbVehicleWeaponCrewRequirement.parse(tag.m_128461_(prefix + "CrewRequirement")),
                            tag.m_128471_(prefix + "PauseMovementBeforeFire"),
                            tag.m_128451_(prefix + "FireWaitTicks"));
                } else if (version >= 18) {
                    rule = new SuperbVehicleWeaponRule(
                            tag.m_128461_(prefix + "Key"),
                            tag.m_128451_(prefix + "PreferenceWeight"),
                            tag.m_128459_(prefix + "Accuracy"),
                            SuperbVehicleWeaponCrewRequirement.parse(tag.m_128461_(prefix + "CrewRequirement")));
                } else if (version >= 14) {
                    rule = new SuperbVehicleWeaponRule(
                            tag.m_128461_(prefix + "Key"),
                            tag.m_128451_(prefix + "PreferenceWeight"),
                            tag.m_128459_(prefix + "Accuracy"));
                } else if (version >= 13) {
                    rule = new SuperbVehicleWeaponRule(
                            tag.m_128461_(prefix + "Key"),
                            tag.m_128451_(prefix + "PreferenceWeight"));
                } else if (version >= 12) {
                    SuperbVehicleWeaponPreference preference =
                            SuperbVehicleWeaponPreference.parse(tag.m_128461_(prefix + "Preference"));
                    // A named preference from version 12 is reduced to its numeric weight, the
                    // form later versions store directly.
                    rule = new SuperbVehicleWeaponRule(tag.m_128461_(prefix + "Key"), preference.weight());
                } else {
                    rule = SuperbVehicleWeaponRule.fromLegacy(
                            tag.m_128461_(prefix + "Key"),
                            tag.m_128471_(prefix + "Enabled"),
                            tag.m_128451_(prefix + "Priority"));
                }
                // Rules with a blank key are dropped, so the loaded rule list may be shorter than
                // WeaponRuleCount.
                if (!rule.weaponKey().isBlank()) {
                    state.weaponRules.add(rule);
                }
            }
        } else {
            // Pre-version-4 saves had no rule list; every allowed weapon becomes an unconditional
            // enabled rule in the set's order.
            for (String weapon : state.allowedWeapons) {
                state.weaponRules.add(SuperbVehicleWeaponRule.unconditional(weapon, true));
            }
        }
        // Saves older than version 16 keep the default scope, policy and 256-round shared reserve.
        if (version >= 16) {
            state.ammoPolicyScope = SuperbVehicleAmmoPolicyScope.parse(tag.m_128461_("AmmoPolicyScope")).name();
            state.globalAmmoPolicy = new SuperbVehicleAmmoPolicy(
                    tag.m_128461_("GlobalAmmoMode"),
                    tag.m_128451_("GlobalAmmoMagazine"),
                    tag.m_128451_("GlobalAmmoConfiguredReserve"),
                    tag.m_128451_("GlobalAmmoReloadTicks"));
            // Negative stored reserves are raised to 0.
            state.globalAmmoReserveRounds =
                    Math.max(0, tag.m_128451_("GlobalAmmoCurrentReserve"));
            int policyCount = clamp(tag.m_128451_("WeaponAmmoPolicyCount"), 0, MAX_WEAPON_RULES);
            for (int i = 0; i < policyCount; i++) {
                String prefix = "WeaponAmmoPolicy" + i;
                SuperbVehicleWeaponAmmoPolicy policy = new SuperbVehicleWeaponAmmoPolicy(
                        tag.m_128461_(prefix + "Key"),
                        new SuperbVehicleAmmoPolicy(
                                tag.m_128461_(prefix + "Mode"),
                                tag.m_128451_(prefix + "Magazine"),
                                tag.m_128451_(prefix + "ConfiguredReserve"),
                                tag.m_128451_(prefix + "ReloadTicks")));
                // A per-weapon current reserve is restored only for policies with a non-blank key.
                if (!policy.weaponKey().isBlank()) {
                    state.weaponAmmoPolicies.add(policy);
                    state.weaponAmmoReserveRounds.put(
                            policy.weaponKey(),
                            Math.max(0, tag.m_128451_(prefix + "CurrentReserve")));
                }
            }
            int reloadCount = clamp(tag.m_128451_("WeaponAmmoReloadCount"), 0, MAX_WEAPON_RULES);
            for (int i = 0; i < reloadCount; i++) {
                String prefix = "WeaponAmmoReload" + i;
                String key = limit(tag.m_128461_(prefix + "Key"), 128);
                int reserved = Math.max(0, tag.m_128451_(prefix + "Reserved"));
                long endTick = Math.max(0L, tag.m_128454_(prefix + "EndTick"));
                // A reload is rebuilt only when it has a key, a positive reserved count and a
                // positive end tick; begin re-arms the state with those values.
                if (!key.isBlank() && reserved > 0 && endTick > 0L) {
                    SuperbVehicleWeaponAmmoState ammoState = new SuperbVehicleWeaponAmmoState();
                    ammoState.begin(endTick, reserved);
                    state.weaponAmmoStates.put(key, ammoState);
                }
            }
        }
        // clampFinite replaces non-finite or zero values with the default and clamps the rest, for
        // example a stored 300 guard radius becomes 256 and a stored 2 becomes 8.
        state.guardRadius = clampFinite(tag.m_128459_("GuardRadius"), 8.0D, 256.0D, 32.0D);
        state.acquisitionRange = clampFinite(tag.m_128459_("AcquisitionRange"), 8.0D, 256.0D, 64.0D);
        state.engagementRange = clampFinite(tag.m_128459_("EngagementRange"), 4.0D, 256.0D, 48.0D);
        state.movementSpeedPolicy = clampFinite(tag.m_128459_("MovementSpeedPolicy"), 0.25D, 1.5D, 1.0D);
        // Unlike the other flags, protection falls back to true when the entry check fails, so
        // only a stored false turns it off.
        state.friendlyFireProtection =
                !tag.m_128425_("FriendlyFireProtection", 1) || tag.m_128471_("FriendlyFireProtection");
        state.debug = tag.m_128471_("Debug");
        // Perception, wandering, distance and burst settings arrived in version 3; older saves
        // keep their initial values.
        if (version >= 3) {
            state.awarenessFovDegrees = clampFinite(tag.m_128459_("AwarenessFovDegrees"), 10.0D, 360.0D, 120.0D);
            state.detectionDelayTicks = clamp(tag.m_128451_("DetectionDelayTicks"), 0, 200);
            state.closeDetectionEnabled = tag.m_128471_("CloseDetectionEnabled");
            state.closeDetectionDistance = clampFinite(tag.m_128459_("CloseDetectionDistance"), 1.0D, 64.0D, 8.0D);
            state.damageAlertEnabled = tag.m_128471_("DamageAlertEnabled");
            state.factionDefenseEnabled = tag.m_128471_("FactionDefenseEnabled");
            state.factionDefenseRadius = clampFinite(tag.m_128459_("FactionDefenseRadius"), 1.0D, 128.0D, 32.0D);
            state.targetRetentionTicks = clamp(tag.m_128451_("TargetRetentionTicks"), 0, 600);
            state.soundDetectionEnabled = tag.m_128471_("SoundDetectionEnabled");
            // Sound ranges use the zero-allowing clamp, so a stored 0 is kept rather than replaced
            // by the default.
            state.soundGunshotRange = clampFiniteAllowZero(tag.m_128459_("SoundGunshotRange"), 0.0D, 256.0D, 96.0D);
            state.soundReloadRange = clampFiniteAllowZero(tag.m_128459_("SoundReloadRange"), 0.0D, 256.0D, 32.0D);
            state.soundBlockBreakRange = clampFiniteAllowZero(tag.m_128459_("SoundBlockBreakRange"), 0.0D, 256.0D, 24.0D);
            state.soundBlockPlaceRange = clampFiniteAllowZero(tag.m_128459_("SoundBlockPlaceRange"), 0.0D, 256.0D, 16.0D);
            state.wanderPauseMinTicks = clamp(tag.m_128451_("WanderPauseMinTicks"), 0, 1200);
            // The minimum is loaded first and used as this lower bound, so max is never below min;
            // stored min 50 and max 30 gives 50 and 50.
            state.wanderPauseMaxTicks = clamp(tag.m_128451_("WanderPauseMaxTicks"), state.wanderPauseMinTicks, 1200);
            state.patrolWaitTicks = clamp(tag.m_128451_("PatrolWaitTicks"), 0, 1200);
            state.approachDistance = clampFinite(tag.m_128459_("ApproachDistance"), 4.0D, 256.0D, 32.0D);
            // Retreat distance never exceeds approach distance; approach 10 with stored retreat 12
            // gives 10.
            state.retreatDistance = Math.min(state.approachDistance,
                    clampFiniteAllowZero(tag.m_128459_("RetreatDistance"), 0.0D, 128.0D, 12.0D));
            state.burstFireEnabled = tag.m_128471_("BurstFireEnabled");
            state.burstFireMinShots = clamp(tag.m_128451_("BurstFireMinShots"), 1, 64);
            // Same ordering rule as the wander pauses: max shots are raised to at least min shots.
            state.burstFireMaxShots = clamp(tag.m_128451_("BurstFireMaxShots"), state.burstFireMinShots, 64);
            state.burstFirePauseTicks = clamp(tag.m_128451_("BurstFirePauseTicks"), 1, 1200);
        }
        if (version >= 15) {
            state.weaponMinimumRangeRepositionEnabled =
                    tag.m_128471_("WeaponMinimumRangeRepositionEnabled");
        }
        if (version >= 17) {
            state.weaponMinimumRangeReferenceKey =
                    limit(tag.m_128461_("WeaponMinimumRangeReferenceKey"), 128);
        }
        if (version >= 8) {
            state.weaponUseMode = SuperbVehicleWeaponUseMode.parse(tag.m_128461_("WeaponUseMode"));
            // At least one weapon per attack, at most 64.
            state.weaponsPerAttack = clamp(tag.m_128451_("WeaponsPerAttack"), 1, 64);
        }
        if (version >= 9) {
            state.targetPriorityPolicy = new SuperbVehicleTargetPriorityPolicy(
                    tag.m_128461_("TargetPriorityMode"),
                    tag.m_128451_("PersonnelPriority"),
                    tag.m_128451_("GroundVehiclePriority"),
                    tag.m_128451_("AirVehiclePriority"),
                    tag.m_128451_("RetaliationPriorityBonus"),
                    tag.m_128451_("CurrentTargetPriorityBonus"),
                    tag.m_128451_("TargetSwitchThreshold"));
        }
        // Older saves stored the combat movement style implicitly in the mode itself.
        if (version < 5) {
            // Before version 5, modes such as GUARD and PATROL also implied the combat style;
            // GUARD becomes resume mode migrateLegacy("GUARD") with HOLD movement, and the vehicle
            // is switched to that resume mode.
            SuperbVehicleAiMode legacy = state.mode;
            state.resumeMode = SuperbVehicleAiMode.migrateLegacy(legacy.name());
            state.combatMovementMode = switch (legacy) {
                case GUARD, PATROL -> SuperbVehicleCombatMovementMode.HOLD;
                default -> SuperbVehicleCombatMovementMode.ADVANCE;
            };
            // MOVE_TO and RETURN_HOME are one-off orders and stay as the active mode, with the
            // migrated mode kept only for resuming.
            if (legacy != SuperbVehicleAiMode.MOVE_TO && legacy != SuperbVehicleAiMode.RETURN_HOME) {
                state.mode = state.resumeMode;
            }
        }
        // Final normalization runs for every version: a disabled vehicle is OFF, legacy modes are
        // migrated with resume mode set to match, and any other non-persistent mode except MOVE_TO
        // and RETURN_HOME falls back to resumeMode.
        if (!state.enabled) {
            state.mode = SuperbVehicleAiMode.OFF;
        } else if (state.mode == SuperbVehicleAiMode.WANDER
                || state.mode == SuperbVehicleAiMode.GUARD
                || state.mode == SuperbVehicleAiMode.ENGAGE
                || state.mode == SuperbVehicleAiMode.PATROL) {
            SuperbVehicleAiMode legacy = state.mode;
            state.mode = SuperbVehicleAiMode.migrateLegacy(legacy.name());
            state.resumeMode = state.mode;
            // GUARD and PATROL keep their old stationary combat behaviour by forcing HOLD
            // movement.
            if (legacy == SuperbVehicleAiMode.GUARD || legacy == SuperbVehicleAiMode.PATROL) {
                state.combatMovementMode = SuperbVehicleCombatMovementMode.HOLD;
            }
        } else if (!state.mode.persistent()
                && state.mode != SuperbVehicleAiMode.MOVE_TO
                && state.mode != SuperbVehicleAiMode.RETURN_HOME) {
            state.mode = state.resumeMode;
        }
        return state;
    }

    /**
     * Drops the current target along with the pending target, aim stability on every channel and
     * the weapon selection; burst state and the recorded damage attacker are left unchanged.
     */
    public void clearTransientTarget() {
        targetUuid = null;
        lastKnownTargetPosition = null;
        targetRetentionUntilTick = 0L;
        targetSwitchLockUntilTick = 0L;
        lastSafeToFire = false;
        clearPendingTarget();
        resetAimStability();
        resetWeaponSelection();
    }

    public void clearPendingTarget() {
        pendingTargetUuid = null;
        pendingTargetSinceTick = 0L;
    }

    /**
     * A null attacker leaves everything unchanged.
     */
    public void recordDamageAttacker(Entity attacker, long gameTime) {
        if (attacker == null) {
            return;
        }
        recentDamageAttackerUuid = attacker.m_20148_();
        recentDamageAttackerPosition = attacker.m_20182_();
        // Negative game times are stored as 0; setting nextTargetScanTick to 0 makes the next
        // target scan due at once, since any later game time has passed it.
        recentDamageTick = Math.max(0L, gameTime);
        nextTargetScanTick = 0L;
    }

    public void clearDamageAttacker() {
        recentDamageAttackerUuid = null;
        recentDamageAttackerPosition = null;
        recentDamageTick = 0L;
    }

    /**
     * Clears aim tracking on all four mount channels and then the flat mirror fields copied by
     * syncLegacyPrimaryWeaponState.
     */
    public void resetAimStability() {
        primaryWeaponChannel.resetAim();
        passengerWeaponChannel.resetAim();
        bodyWeaponChannel.resetAim();
        seatWeaponChannel.resetAim();
        aimStableTicks = 0;
        aimStableTargetUuid = null;
        aimStableWeaponName = "";
    }

    /**
     * Clears burst counters on every channel and every per-weapon fire state as well as the flat
     * burst fields.
     */
    public void resetBurstState() {
        primaryWeaponChannel.resetBurst();
        passengerWeaponChannel.resetBurst();
        bodyWeaponChannel.resetBurst();
        seatWeaponChannel.resetBurst();
        weaponFireStates.values().forEach(SuperbVehicleWeaponFireState::resetBurst);
        burstShotsRemaining = 0;
        burstPauseUntilTick = 0L;
        burstTargetUuid = null;
        burstWeaponName = "";
    }

    void resetWeaponSelection() {
        selectedWeaponSet.clear();
        weaponSelectionTargetUuid = null;
        nextWeaponSelectionTick = 0L;
    }

    /**
     * Sync is checked only on the primary and passenger channels, while a stable aim target on any
     * of the four channels counts as active.
     */
    boolean hasActiveWeaponChannel() {
        return primaryWeaponChannel.syncActive
                || passengerWeaponChannel.syncActive
                || primaryWeaponChannel.aimStableTargetUuid != null
                || passengerWeaponChannel.aimStableTargetUuid != null
                || bodyWeaponChannel.aimStableTargetUuid != null
                || seatWeaponChannel.aimStableTargetUuid != null;
    }

    /**
     * Exhaustive over the mount enum, so adding a mount requires a new channel field and a new
     * case here.
     */
    SuperbVehicleWeaponChannelState channelFor(SuperbVehicleWeaponMount mount) {
        return switch (mount) {
            case PRIMARY_TURRET -> primaryWeaponChannel;
            case PASSENGER_STATION -> passengerWeaponChannel;
            case BODY_FIXED -> bodyWeaponChannel;
            case SEAT_WEAPON -> seatWeaponChannel;
        };
    }

    /**
     * Creates and stores a fire state on first request, so every caller for the same key shares
     * one instance.
     */
    SuperbVehicleWeaponFireState weaponFireState(String weaponKey) {
        return weaponFireStates.computeIfAbsent(weaponKey == null ? "" : weaponKey,
                ignored -> new SuperbVehicleWeaponFireState());
    }

    /**
     * Opens a fire-control pass; finishWeaponFireControlTick must run after the weapons are
     * evaluated, since it reads each state's per-tick evaluation and pause flags.
     */
    void beginWeaponFireControlTick() {
        weaponFireStates.values().forEach(SuperbVehicleWeaponFireState::beginTick);
    }

    /**
     * False during the post-shot hold and during a forced resume window; both tick bounds must
     * have passed.
     */
    boolean weaponMovementPauseAllowed(long gameTime) {
        return gameTime >= weaponMovementPostShotHoldUntilTick
                && gameTime >= weaponMovementForcedResumeUntilTick;
    }

    /**
     * Extends, never shortens, both windows; a shot at tick 100 with no earlier hold sets the hold
     * until 102 and the forced resume until 107.
     */
    void holdAfterWeaponShot(long gameTime) {
        weaponMovementPostShotHoldUntilTick = Math.max(
                weaponMovementPostShotHoldUntilTick,
                gameTime + 2L);
        weaponMovementForcedResumeUntilTick = Math.max(
                weaponMovementForcedResumeUntilTick,
                weaponMovementPostShotHoldUntilTick + 5L);
    }

    /**
     * Returns true while movement stays paused for weapons: during the post-shot hold, or while
     * some weapon requested a pause this tick and the watchdog deadline has not been reached.
     */
    boolean finishWeaponFireControlTick(long gameTime) {
        if (gameTime < weaponMovementPostShotHoldUntilTick) {
            return true;
        }
        if (gameTime < weaponMovementForcedResumeUntilTick) {
            // During the forced resume window every weapon's preparation is cancelled so no pause
            // request can survive into the next pass.
            cancelWeaponFirePreparation();
            clearWeaponMovementPauseWatchdog();
            return false;
        }
        boolean pauseRequested = false;
        for (SuperbVehicleWeaponFireState state : weaponFireStates.values()) {
            // Weapons not evaluated in this pass lose their preparation, so a weapon that dropped
            // out of selection cannot keep the vehicle halted.
            if (!state.evaluatedThisTick) {
                state.cancelPreparation();
            }
            pauseRequested |= state.pauseRequestedThisTick;
        }
        if (!pauseRequested) {
            clearWeaponMovementPauseWatchdog();
            return false;
        }
        // Watchdog: a movement pause for firing may not last forever; past the deadline driving is forced to resume.
        if (weaponMovementPauseStartedTick <= 0L) {
            // The start tick is kept at least 1 because 0 means no watchdog; the deadline is 1300
            // ticks later, so a pause starting at 500 expires at 1800.
            weaponMovementPauseStartedTick = Math.max(1L, gameTime);
            weaponMovementPauseDeadlineTick = gameTime + 1200L + 100L;
        }
        if (gameTime >= weaponMovementPauseDeadlineTick) {
            cancelWeaponFirePreparation();
            // After expiry movement resumes for 20 ticks, during which this method cancels
            // preparation and returns false.
            weaponMovementForcedResumeUntilTick = gameTime + 20L;
            clearWeaponMovementPauseWatchdog();
            return false;
        }
        return true;
    }

    /**
     * Clears every per-weapon fire pause, both hold windows and the watchdog, so the next pass
     * starts unpaused.
     */
    void resetWeaponFireControl() {
        weaponFireStates.values().forEach(SuperbVehicleWeaponFireState::resetFirePause);
        weaponMovementPostShotHoldUntilTick = 0L;
        weaponMovementForcedResumeUntilTick = 0L;
        clearWeaponMovementPauseWatchdog();
    }

    private void cancelWeaponFirePreparation() {
        weaponFireStates.values().forEach(SuperbVehicleWeaponFireState::cancelPreparation);
    }

    private void clearWeaponMovementPauseWatchdog() {
        weaponMovementPauseStartedTick = 0L;
        weaponMovementPauseDeadlineTick = 0L;
    }

    /**
     * Resolution between the global policy and the per-weapon policies by scope is delegated to
     * SuperbVehicleAmmoPolicyResolver.
     */
    SuperbVehicleAmmoPolicy ammoPolicy(String weaponKey) {
        return SuperbVehicleAmmoPolicyResolver.resolve(
                ammoPolicyScope,
                globalAmmoPolicy,
                weaponAmmoPolicies,
                weaponKey);
    }

    /**
     * Lazily creates and stores the ammo state for a key, with null mapped to the empty string as
     * in weaponFireState.
     */
    SuperbVehicleWeaponAmmoState weaponAmmoState(String weaponKey) {
        return weaponAmmoStates.computeIfAbsent(
                weaponKey == null ? "" : weaponKey,
                ignored -> new SuperbVehicleWeaponAmmoState());
    }

    /**
     * Parses the stored scope string on each call rather than caching it.
     */
    boolean globalAmmoPolicy() {
        return SuperbVehicleAmmoPolicyScope.parse(ammoPolicyScope)
                == SuperbVehicleAmmoPolicyScope.GLOBAL;
    }

    /**
     * Under the GLOBAL scope every weapon shares one reserve; otherwise a weapon's first query
     * seeds its entry from the policy's configured reserve, or 0 without a policy, and stores it.
     */
    int ammoReserve(String weaponKey, SuperbVehicleAmmoPolicy policy) {
        if (globalAmmoPolicy()) {
            return Math.max(0, globalAmmoReserveRounds);
        }
        return Math.max(0, weaponAmmoReserveRounds.computeIfAbsent(
                weaponKey == null ? "" : weaponKey,
                ignored -> policy == null ? 0 : policy.reserveRounds()));
    }

    void setAmmoReserve(String weaponKey, int reserve) {
        // Reserves are clamped to 0..999,999, so setting 1,500,000 stores 999,999 and a negative
        // value stores 0.
        int safeReserve = Math.max(0, Math.min(999_999, reserve));
        if (globalAmmoPolicy()) {
            globalAmmoReserveRounds = safeReserve;
        } else {
            weaponAmmoReserveRounds.put(weaponKey == null ? "" : weaponKey, safeReserve);
        }
    }

    /**
     * Copies primary and passenger channel values into the flat public fields so code reading
     * those fields sees the channel state.
     */
    void syncLegacyPrimaryWeaponState() {
        selectedWeaponName = primaryWeaponChannel.selectedWeaponName;
        selectedPassengerWeaponName = passengerWeaponChannel.selectedWeaponName;
        turretSyncActive = primaryWeaponChannel.syncActive;
        aimStableTicks = primaryWeaponChannel.aimStableTicks;
        aimStableTargetUuid = primaryWeaponChannel.aimStableTargetUuid;
        aimStableWeaponName = primaryWeaponChannel.aimStableWeaponName;
        nextLineOfSightTick = primaryWeaponChannel.nextLineOfSightTick;
        lastSafeToFire = primaryWeaponChannel.lastSafeToFire;
        burstShotsRemaining = primaryWeaponChannel.burstShotsRemaining;
        burstPauseUntilTick = primaryWeaponChannel.burstPauseUntilTick;
        burstTargetUuid = primaryWeaponChannel.burstTargetUuid;
        burstWeaponName = primaryWeaponChannel.burstWeaponName;
    }

    /**
     * Setting nextPathReplanTick to 0 makes a new plan due immediately; the reason is recorded as
     * the latest navigation failure.
     */
    public void invalidatePath(String reason) {
        coarsePath = List.of();
        pathWaypointIndex = 0;
        plannedDestination = null;
        nextPathReplanTick = 0L;
        setNavigationFailureReason(reason);
    }

    /**
     * Writes the same reason to both failure fields, with null stored as an empty string.
     */
    public void setNavigationFailureReason(String reason) {
        String value = reason == null ? "" : reason;
        lastNavigationFailureReason = value;
        lastFailureReason = value;
    }

    /**
     * Clears the wander goal and the recent area patrol sectors, so sector choice starts over with
     * no history.
     */
    public void resetAutonomousNavigation() {
        wanderDestination = null;
        nextWanderDecisionTick = 0L;
        recentAreaPatrolSectors.clear();
    }

    /**
     * Negative sectors are ignored; a repeated sector moves to the end, for example list 1, 2, 3
     * with sector 2 becomes 1, 3, 2.
     */
    void rememberAreaPatrolSector(int sector) {
        if (sector < 0) {
            return;
        }
        // Boxing to Integer removes by value; passing the int directly would remove by index.
        recentAreaPatrolSectors.remove(Integer.valueOf(sector));
        recentAreaPatrolSectors.add(sector);
        // Trims from the front, so only the six most recent distinct sectors are kept.
        while (recentAreaPatrolSectors.size() > 6) {
            recentAreaPatrolSectors.remove(0);
        }
    }

    public void resetCombatRetreat() {
        combatRetreatActive = false;
        combatRetreatTargetUuid = null;
        combatRetreatThreatPosition = null;
        combatRetreatCandidateIndex = 0;
    }

    /**
     * Clears stuck detection, reverse recovery, path search statistics, helicopter and fixed-wing
     * control state, water escape and combat retreat, and calls resetDriveControl for throttle and
     * phase.
     */
    public void resetDriveRecovery() {
        enclosedFailureStreak = 0;
        nextStuckSampleTick = 0L;
        reverseRecoveryUntilTick = 0L;
        reverseRecoveryCooldownUntilTick = 0L;
        recoveryBrakeUntilTick = 0L;
        nextNavigationFailureLogTick = 0L;
        lastLoggedNavigationFailureReason = "";
        lastLoggedNavigationFailureDestination = null;
        stuckSamplePosition = null;
        stuckSampleYaw = Float.NaN;
        reverseRecoveryStartPosition = null;
        reverseRecoveryTurnBit = 0;
        recoveryAttemptSequence = 0;
        pathFailureStreak = 0;
        lastPathReachedGoal = false;
        lastPathSearchVisitedNodes = 0;
        lastPathSearchMicros = 0L;
        lastPathSearchDetail = "none";
        lastNavigationFailureReason = "";
        lastNavigationYawError = Float.NaN;
        resetDriveControl();
        helicopterBrakingActive = false;
        helicopterGeofenceReturnActive = false;
        helicopterTurningActive = false;
        helicopterTakeoffActive = false;
        helicopterCommandedSpeed = 0.0D;
        helicopterDesiredPitch = 0.0D;
        fixedWingFlightState = SuperbFixedWingFlightPolicy.FlightState.STARTUP;
        fixedWingStateSinceTick = 0L;
        fixedWingGeofenceReturnActive = false;
        fixedWingDesiredPitch = 0.0D;
        fixedWingDesiredRoll = 0.0D;
        stuckDetourAttempted = false;
        nextWaterEscapeScanTick = 0L;
        waterEscapeInput = 0;
        resetCombatRetreat();
    }

    public void resetDriveControl() {
        driveThrottle = 0.0D;
        driveInputLatch = 0.0D;
        drivePhase = SuperbVehicleDrivePhase.IDLE;
        driveCommandHoldUntilTick = 0L;
        driveTargetSpeed = 0.0D;
        driveRemainingDistance = 0.0D;
        driveStoppingDistance = 0.0D;
        driveActualForwardSpeed = 0.0D;
    }

    /**
     * Always writes a Present flag so a null vector round-trips as null; coordinates are read
     * through SuperbVehicleRuntimeAccess.
     */
    private static void putVec(CompoundTag tag, String prefix, Vec3 vec) {
        tag.m_128379_(prefix + "Present", vec != null);
        if (vec == null) {
            return;
        }
        tag.m_128347_(prefix + "X", SuperbVehicleRuntimeAccess.x(vec));
        tag.m_128347_(prefix + "Y", SuperbVehicleRuntimeAccess.y(vec));
        tag.m_128347_(prefix + "Z", SuperbVehicleRuntimeAccess.z(vec));
    }

    private static Vec3 readVec(CompoundTag tag, String prefix) {
        // Without the Present flag the vector is null, and any non-finite coordinate also yields
        // null rather than a broken position.
        if (!tag.m_128471_(prefix + "Present")) {
            return null;
        }
        double x = tag.m_128459_(prefix + "X");
        double y = tag.m_128459_(prefix + "Y");
        double z = tag.m_128459_(prefix + "Z");
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                ? new Vec3(x, y, z)
                : null;
    }

    /**
     * Convenience form with a 32-entry cap.
     */
    private static List<String> splitLines(String value) {
        return splitLines(value, 32);
    }

    /**
     * Splits on newlines, trims and truncates each entry to 128 characters, skips blanks and stops
     * once the cap is reached; the result is an unmodifiable copy.
     */
    private static List<String> splitLines(String value, int limit) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        for (String line : value.split("\\n")) {
            String normalized = limit(line.trim(), 128);
            if (!normalized.isBlank()) {
                result.add(normalized);
            }
            if (result.size() >= Math.max(0, limit)) {
                break;
            }
        }
        return List.copyOf(result);
    }

    /**
     * Blank or malformed text gives null instead of throwing.
     */
    private static UUID parseUuid(String value) {
        try {
            return value == null || value.isBlank() ? null : UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Null becomes the empty string, and longer strings are cut to the first max characters.
     */
    private static String limit(String value, int max) {
        String normalized = value == null ? "" : value;
        return normalized.length() <= max ? normalized : normalized.substring(0, max);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Non-finite values and exactly zero both take the fallback; for example NaN gives the
     * fallback and 5 with minimum 8 gives 8.
     */
    private static double clampFinite(double value, double min, double max, double fallback) {
        return !Double.isFinite(value) || value == 0.0D ? fallback : Math.max(min, Math.min(max, value));
    }

    /**
     * Like clampFinite but keeps 0, so 0 is a valid stored setting for the fields that use it.
     */
    private static double clampFiniteAllowZero(double value, double min, double max, double fallback) {
        return !Double.isFinite(value) ? fallback : Math.max(min, Math.min(max, value));
    }
}
