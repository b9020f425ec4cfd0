/*
 * Fills a TaczNpcFirePolicySnapshot in place with a fixed set of combat settings for one of five
 * roles. applyTo is the single entry point. It first writes a block of values shared by every
 * role, then runs the role's own method to overwrite or add fields, and finally calls the
 * snapshot's clamp. Nothing is returned, and any field that neither the shared block nor the role
 * method writes keeps the value it held before.
 */
package net.lorvifen.tacznpcfire;

import java.util.Objects;

/**
 * Each constant carries a lower-case id equal to its own name in snake case, so SUPPORT_GUNNER has
 * "support_gunner".
 */
public enum TaczNpcFireRolePreset {
    GUARD_RIFLEMAN("guard_rifleman"),
    PATROLLER("patroller"),
    ASSAULT("assault"),
    SUPPORT_GUNNER("support_gunner"),
    SNIPER("sniper");

    /**
     * This is the string form returned by id(), kept separate from name(), which would give the
     * upper-case constant name.
     */
    private final String id;

    TaczNpcFireRolePreset(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public void applyTo(TaczNpcFirePolicySnapshot snapshot) {
        // This fails with a NullPointerException whose message is "snapshot" before any field is
        // written, so a null argument leaves nothing half applied.
        Objects.requireNonNull(snapshot, "snapshot");
        // The shared defaults must run first because every role method writes after them and can
        // override them. SUPPORT_GUNNER does this with coverMaxPeekCycles, turning the shared 2
        // into 3.
        applySharedCombatDefaults(snapshot);
        // Every constant has a branch here, so each preset runs exactly one role method; a new
        // constant without a branch would get only the shared defaults.
        switch (this) {
            case GUARD_RIFLEMAN -> applyGuardRifleman(snapshot);
            case PATROLLER -> applyPatroller(snapshot);
            case ASSAULT -> applyAssault(snapshot);
            case SUPPORT_GUNNER -> applySupportGunner(snapshot);
            case SNIPER -> applySniper(snapshot);
        }
        // clamp runs last so it sees the combined shared and role values; moving it before the
        // switch would let the role writes bypass it.
        snapshot.clamp();
    }

    /**
     * Writes the settings that are the same across roles: the enable flags, the idle alert
     * options, reload and fallback switches, a fire-rate multiplier of 1.0 with override, min and
     * max at 0, a default walk speed of 5.0, and the cover triggers and timings. Of these fields,
     * only coverMaxPeekCycles is also written by a role method (SUPPORT_GUNNER and SNIPER).
     */
    private static void applySharedCombatDefaults(TaczNpcFirePolicySnapshot snapshot) {
        snapshot.taczFireNpc = true;
        snapshot.enabled = true;
        snapshot.advancedMode = false;
        snapshot.advancedDefaultGeneralEnabled = true;
        snapshot.stance = 3;
        snapshot.idleVisualScan = true;
        snapshot.idleDamageAlert = true;
        snapshot.idleLastSeenMemory = true;
        snapshot.closeDetectionEnabled = true;
        snapshot.reload = true;
        snapshot.rpmMultiplier = 1.0D;
        snapshot.rpmOverride = 0;
        snapshot.rpmMin = 0;
        snapshot.rpmMax = 0;
        snapshot.ammoAwareSwitching = true;
        snapshot.fallbackToMelee = true;
        snapshot.fallbackToUnarmed = true;
        snapshot.defaultWalkSpeed = 5.0D;
        snapshot.coverEnabled = true;
        snapshot.coverOnReload = true;
        snapshot.coverOnLowHealth = true;
        snapshot.coverOnGrenade = true;
        snapshot.coverDamageThresholdRatio = 0.18D;
        snapshot.coverLowHealthRatio = 0.35D;
        snapshot.coverRepeatedHitCount = 3;
        snapshot.coverDamageWindowMs = 1_800L;
        snapshot.coverMinReloadRemainingMs = 500L;
        snapshot.coverCooldownMs = 3_000L;
        snapshot.coverMaxPeekCycles = 2;
    }

    /**
     * Compared with PATROLLER, this preset has a narrower 140° view, a slower 500 ms
     * detect-to-combat delay, no movement while firing, shorter 2–3 shot bursts with a 650 ms
     * pause, and higher accuracy (75 vs 68). Both presets detect and fire out to 48.
     */
    private static void applyGuardRifleman(TaczNpcFirePolicySnapshot snapshot) {
        snapshot.idleMovementMode = 0;
        snapshot.idleHomeRadius = 8.0D;
        snapshot.idlePatrolWaitTicks = 60;
        snapshot.idleSoundInvestigation = 1;
        snapshot.idleWeaponPose = 1;
        snapshot.soundDetectionEnabled = true;
        snapshot.awarenessFovDegrees = 140.0D;
        snapshot.detectDistance = 48.0D;
        snapshot.detectToCombatMs = 500L;
        snapshot.instantCombatAngleDegrees = 35.0D;
        snapshot.closeDetectionDistance = 3.0D;
        snapshot.moveWhileFiring = false;
        snapshot.moveFireWalkSpeed = 4.5D;
        snapshot.tacticalMode = 2;
        snapshot.allySpacing = 4.0D;
        snapshot.engagementMode = 0;
        snapshot.approachDistance = 12.0D;
        snapshot.retreatDistance = 10.0D;
        snapshot.tacticalMoveStep = 2.5D;
        snapshot.tacticalStepSpeed = 4.5D;
        snapshot.retreatFire = true;
        snapshot.retreatFireWalkSpeed = 4.5D;
        snapshot.burstFireEnabled = true;
        snapshot.burstFireCount = 3;
        snapshot.burstFireMinShots = 2;
        snapshot.burstFireMaxShots = 3;
        snapshot.burstFirePauseMs = 650L;
        snapshot.suppressionFireEnabled = false;
        snapshot.accuracy = 75.0D;
        snapshot.maxDistance = 48.0D;
        snapshot.meleeSwitchRange = 5.0D;
        snapshot.reloadWalkSpeedMultiplier = 0.65D;
        snapshot.coverOnDamage = true;
        snapshot.coverOnRepeatedDamage = true;
        snapshot.coverPeekEnabled = true;
        snapshot.coverSearchRadius = 14;
        snapshot.coverMoveSpeed = 5.0D;
        snapshot.coverHoldMs = 1_600L;
        snapshot.coverLowHealthHoldMs = 3_000L;
        snapshot.coverMaxDurationMs = 8_000L;
    }

    /**
     * Same 48 detection and firing range as GUARD_RIFLEMAN, but with a wider 160° view, a 45°
     * instant-combat angle, firing while moving at 5.0, and 3–4 shot bursts with a shorter 550 ms
     * pause.
     */
    private static void applyPatroller(TaczNpcFirePolicySnapshot snapshot) {
        snapshot.idleMovementMode = 1;
        snapshot.idleHomeRadius = 16.0D;
        snapshot.idlePatrolWaitTicks = 60;
        snapshot.idleSoundInvestigation = 2;
        snapshot.idleWeaponPose = 0;
        snapshot.soundDetectionEnabled = true;
        snapshot.awarenessFovDegrees = 160.0D;
        snapshot.detectDistance = 48.0D;
        snapshot.detectToCombatMs = 450L;
        snapshot.instantCombatAngleDegrees = 45.0D;
        snapshot.closeDetectionDistance = 3.0D;
        snapshot.moveWhileFiring = true;
        snapshot.moveFireWalkSpeed = 5.0D;
        snapshot.tacticalMode = 1;
        snapshot.allySpacing = 4.0D;
        snapshot.engagementMode = 1;
        snapshot.approachDistance = 14.0D;
        snapshot.retreatDistance = 8.0D;
        snapshot.tacticalMoveStep = 3.25D;
        snapshot.tacticalStepSpeed = 5.5D;
        snapshot.retreatFire = true;
        snapshot.retreatFireWalkSpeed = 5.0D;
        snapshot.burstFireEnabled = true;
        snapshot.burstFireCount = 3;
        snapshot.burstFireMinShots = 3;
        snapshot.burstFireMaxShots = 4;
        snapshot.burstFirePauseMs = 550L;
        snapshot.suppressionFireEnabled = false;
        snapshot.accuracy = 68.0D;
        snapshot.maxDistance = 48.0D;
        snapshot.meleeSwitchRange = 4.0D;
        snapshot.reloadWalkSpeedMultiplier = 0.75D;
        snapshot.coverOnDamage = true;
        snapshot.coverOnRepeatedDamage = true;
        snapshot.coverPeekEnabled = true;
        snapshot.coverSearchRadius = 14;
        snapshot.coverMoveSpeed = 5.5D;
        snapshot.coverHoldMs = 1_400L;
        snapshot.coverLowHealthHoldMs = 2_800L;
        snapshot.coverMaxDurationMs = 7_000L;
    }

    /**
     * The closest-range preset: the shortest approach and retreat distances (7 and 4), a max range
     * of 32, the quickest detect-to-combat delay (200 ms), the widest 180° view and the fastest
     * move and step speeds. Retreat fire, burst fire and the three damage-driven cover options are
     * turned off here, while the burst counts and pause are still written.
     */
    private static void applyAssault(TaczNpcFirePolicySnapshot snapshot) {
        snapshot.idleMovementMode = 2;
        snapshot.idleHomeRadius = 12.0D;
        snapshot.idlePatrolWaitTicks = 40;
        snapshot.idleSoundInvestigation = 2;
        snapshot.idleWeaponPose = 0;
        snapshot.soundDetectionEnabled = true;
        snapshot.awarenessFovDegrees = 180.0D;
        snapshot.detectDistance = 42.0D;
        snapshot.detectToCombatMs = 200L;
        snapshot.instantCombatAngleDegrees = 70.0D;
        snapshot.closeDetectionDistance = 4.0D;
        snapshot.moveWhileFiring = true;
        snapshot.moveFireWalkSpeed = 6.0D;
        snapshot.tacticalMode = 3;
        snapshot.allySpacing = 3.0D;
        snapshot.engagementMode = 1;
        snapshot.approachDistance = 7.0D;
        snapshot.retreatDistance = 4.0D;
        snapshot.tacticalMoveStep = 4.0D;
        snapshot.tacticalStepSpeed = 6.5D;
        snapshot.retreatFire = false;
        snapshot.retreatFireWalkSpeed = 6.0D;
        snapshot.burstFireEnabled = false;
        snapshot.burstFireCount = 3;
        snapshot.burstFireMinShots = 2;
        snapshot.burstFireMaxShots = 4;
        snapshot.burstFirePauseMs = 400L;
        snapshot.suppressionFireEnabled = false;
        snapshot.accuracy = 58.0D;
        snapshot.maxDistance = 32.0D;
        snapshot.meleeSwitchRange = 4.5D;
        snapshot.reloadWalkSpeedMultiplier = 0.85D;
        snapshot.coverOnDamage = false;
        snapshot.coverOnRepeatedDamage = false;
        snapshot.coverPeekEnabled = false;
        snapshot.coverSearchRadius = 10;
        snapshot.coverMoveSpeed = 6.0D;
        snapshot.coverHoldMs = 1_000L;
        snapshot.coverLowHealthHoldMs = 2_200L;
        snapshot.coverMaxDurationMs = 5_000L;
    }

    /**
     * The only preset that enables suppression fire and sets suppressionFireDurationMs (2500); the
     * other roles leave that duration at its prior value. It also uses the longest bursts (4–7
     * shots, count 5), 7.0 ally spacing and a range of 60, and raises coverMaxPeekCycles from the
     * shared 2 to 3.
     */
    private static void applySupportGunner(TaczNpcFirePolicySnapshot snapshot) {
        snapshot.idleMovementMode = 0;
        snapshot.idleHomeRadius = 10.0D;
        snapshot.idlePatrolWaitTicks = 80;
        snapshot.idleSoundInvestigation = 1;
        snapshot.idleWeaponPose = 1;
        snapshot.soundDetectionEnabled = true;
        snapshot.awarenessFovDegrees = 150.0D;
        snapshot.detectDistance = 56.0D;
        snapshot.detectToCombatMs = 550L;
        snapshot.instantCombatAngleDegrees = 35.0D;
        snapshot.closeDetectionDistance = 3.0D;
        snapshot.moveWhileFiring = true;
        snapshot.moveFireWalkSpeed = 4.5D;
        snapshot.tacticalMode = 1;
        snapshot.allySpacing = 7.0D;
        snapshot.engagementMode = 2;
        snapshot.approachDistance = 20.0D;
        snapshot.retreatDistance = 18.0D;
        snapshot.tacticalMoveStep = 3.5D;
        snapshot.tacticalStepSpeed = 4.5D;
        snapshot.retreatFire = true;
        snapshot.retreatFireWalkSpeed = 4.5D;
        snapshot.burstFireEnabled = true;
        snapshot.burstFireCount = 5;
        snapshot.burstFireMinShots = 4;
        snapshot.burstFireMaxShots = 7;
        snapshot.burstFirePauseMs = 450L;
        snapshot.suppressionFireEnabled = true;
        snapshot.suppressionFireDurationMs = 2_500L;
        snapshot.accuracy = 65.0D;
        snapshot.maxDistance = 60.0D;
        snapshot.meleeSwitchRange = 6.0D;
        snapshot.reloadWalkSpeedMultiplier = 0.55D;
        snapshot.coverOnDamage = true;
        snapshot.coverOnRepeatedDamage = true;
        snapshot.coverPeekEnabled = true;
        snapshot.coverSearchRadius = 16;
        snapshot.coverMoveSpeed = 5.0D;
        snapshot.coverHoldMs = 2_000L;
        snapshot.coverLowHealthHoldMs = 3_400L;
        snapshot.coverMaxDurationMs = 9_000L;
        snapshot.coverMaxPeekCycles = 3;
    }

    /**
     * The longest-range preset: detection at 80, max range 96, approach and retreat at 32 and 28,
     * and 92 accuracy. It pairs these with the narrowest 120° view and 20° instant-combat angle,
     * keeps burst fire off, and sets coverMaxPeekCycles to 2, the same value the shared defaults
     * already wrote.
     */
    private static void applySniper(TaczNpcFirePolicySnapshot snapshot) {
        snapshot.idleMovementMode = 0;
        snapshot.idleHomeRadius = 12.0D;
        snapshot.idlePatrolWaitTicks = 100;
        snapshot.idleSoundInvestigation = 1;
        snapshot.idleWeaponPose = 1;
        snapshot.soundDetectionEnabled = true;
        snapshot.awarenessFovDegrees = 120.0D;
        snapshot.detectDistance = 80.0D;
        snapshot.detectToCombatMs = 700L;
        snapshot.instantCombatAngleDegrees = 20.0D;
        snapshot.closeDetectionDistance = 6.0D;
        snapshot.moveWhileFiring = false;
        snapshot.moveFireWalkSpeed = 4.0D;
        snapshot.tacticalMode = 4;
        snapshot.allySpacing = 10.0D;
        snapshot.engagementMode = 2;
        snapshot.approachDistance = 32.0D;
        snapshot.retreatDistance = 28.0D;
        snapshot.tacticalMoveStep = 4.0D;
        snapshot.tacticalStepSpeed = 5.5D;
        snapshot.retreatFire = false;
        snapshot.retreatFireWalkSpeed = 5.5D;
        snapshot.burstFireEnabled = false;
        snapshot.burstFireCount = 1;
        snapshot.burstFireMinShots = 2;
        snapshot.burstFireMaxShots = 2;
        snapshot.burstFirePauseMs = 900L;
        snapshot.suppressionFireEnabled = false;
        snapshot.accuracy = 92.0D;
        snapshot.maxDistance = 96.0D;
        snapshot.meleeSwitchRange = 7.0D;
        snapshot.reloadWalkSpeedMultiplier = 0.40D;
        snapshot.coverOnDamage = true;
        snapshot.coverOnRepeatedDamage = true;
        snapshot.coverPeekEnabled = true;
        snapshot.coverSearchRadius = 20;
        snapshot.coverMoveSpeed = 5.5D;
        snapshot.coverHoldMs = 2_500L;
        snapshot.coverLowHealthHoldMs = 4_000L;
        snapshot.coverMaxDurationMs = 10_000L;
        snapshot.coverMaxPeekCycles = 2;
    }
}
