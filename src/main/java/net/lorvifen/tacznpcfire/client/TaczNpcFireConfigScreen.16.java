/*
 * Copies the editor's current widget and text-field state into a mutable policy draft, then
 * normalizes and clamps the values that depend on each other. The single sync method commits
 * pending pool percent edits first, reads each toggle that exists, and reads numeric and text
 * entries by string key with the current draft value passed alongside. Enumerated choices that
 * this method does not read are re-normalized through TaczNpcFireMod helpers. Several fields are
 * derived rather than read: the enabled flag, max distances and forced constants. Which
 * gun-related entries are read depends on the shared activeCategory, leftGunHand and the draft's
 * dual-wield and advanced-mode flags.
 */
package net.lorvifen.tacznpcfire.client;
import net.lorvifen.tacznpcfire.DwGunLoadout;
import net.lorvifen.tacznpcfire.IdleFacingPolicy;
import net.lorvifen.tacznpcfire.IdlePatrolWaitTimePolicy;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Holds every editing widget plus the draft they write into; widget fields stay null until built,
 * and every read below tolerates that.
 */
final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * Chooses which hand's gun loadout entries the gun-category edits apply to; it is passed
     * through to changeGunChoice and gates the left-hand damage edit.
     */
    private boolean leftGunHand;
    /**
     * Single draft that all widget reads write into; the reference is final, so edits always
     * mutate this one snapshot in place.
     */
    private final TaczNpcFirePolicySnapshot draft;
    /**
     * Starts true and changes only when the previewMouse toggle exists during a sync.
     */
    private boolean previewFollowsMouse = true;
    /**
     * Gates the gun-only reads, so combined RPM and preset damage or weight entries are read only
     * while the GUN category is active.
     */
    private Category activeCategory = Category.OVERVIEW;
    /**
     * A null toggle means its widget is not built, and the matching draft field then keeps its
     * previous value.
     */
    private Toggle taczFireNpcMode;
    private Toggle visualAlertIcons;
    private Toggle idleVisualScan;
    private Toggle idleFacingEnabled;
    private Toggle idleDamageAlert;
    private Toggle factionDefenseEnabled;
    private Toggle idleLastSeenMemory;
    private Toggle suppressionFire;
    private Toggle accuracyRamp;
    private Toggle advancedAccuracyRamp;
    private Toggle closeDetectionEnabled;
    private Toggle reload;
    private Toggle detectedSoundEnabled;
    private Toggle soundDetectionEnabled;
    private Toggle ammoAwareSwitching;
    private Toggle fallbackToMelee;
    private Toggle fallbackToUnarmed;
    private Toggle betterCombatCompatibility;
    private Toggle coverEnabled;
    private Toggle coverOnReload;
    private Toggle coverOnDamage;
    private Toggle coverOnLowHealth;
    private Toggle coverOnRepeatedDamage;
    private Toggle coverOnGrenade;
    private Toggle coverPeekEnabled;
    private Toggle ammoExhaustionRecovery;
    private Toggle shootSoundEnabled;
    private Toggle moveWhileFiring;
    private Toggle retreatFire;
    private Toggle burstFire;
    private Toggle advancedMoveWhileFiring;
    private Toggle advancedRetreatFire;
    private Toggle advancedBurstFire;
    private Toggle supplyAmmo;
    private Toggle previewMouse;
    private Toggle grenadeEnabled;
    /**
     * Text boxes read through getBoxValue; while one is null, its cached string below keeps the
     * last value read.
     */
    private class_342 targetSearchBox;
    private class_342 skinTextureSearchBox;
    private class_342 skinPlayerBox;
    private class_342 skinUrlBox;
    private Toggle targetTagRulesEnabled;
    private Toggle targetTagsAttackSameFaction;
    /**
     * Cached box contents start empty and survive while the matching box is null.
     */
    private String targetEntitySearch = "";
    private String skinTextureSearch = "";
    private String skinPlayerInput = "";
    private String skinUrlInput = "";

    /**
     * Names the choice list a flyout works on; DETECTED_SOUND and SHOOT_SOUND also act as keys
     * when the sound lists are rebuilt from fields.
     */
    private enum ChoiceFlyoutType {
        NONE,
        STANCE_MODE,
        ADVANCED_CONDITION,
        ADVANCED_DEFAULT_STANCE,
        ADVANCED_STANCE,
        ADVANCED_ENGAGEMENT_MODE,
        ADVANCED_FACTION,
        ADVANCED_TARGET_ENTITY,
        ADVANCED_TARGET_TAG,
        TARGET_TYPE,
        ENGAGEMENT_MODE,
        IDLE_MOVEMENT_MODE,
        IDLE_SOUND_INVESTIGATION,
        IDLE_WEAPON_POSE,
        STANCE,
        DETECTED_SOUND,
        SHOOT_SOUND
    }

    /**
     * Reads widgets into the draft in a fixed order, so later reads see values already updated
     * earlier, such as detectDistance for the max distances and the grenade toggle before its
     * override.
     */
    private void syncDraftFromWidgets() {
        // Pending percent edits for the weapon, armor and skin pools are committed before anything
        // else is read, so their rows are settled before the draft is rebuilt.
        commitWeaponPoolPercentEdit(false);
        commitArmorPoolPercentEdit(false);
        commitSkinPoolPercentEdit(false);
        if (taczFireNpcMode != null) draft.taczFireNpc = taczFireNpcMode.value;
        // The enabled flag is always derived from taczFireNpc, even when the mode toggle is null,
        // so the two can never disagree after a sync.
        draft.enabled = draft.taczFireNpc;
        if (visualAlertIcons != null) draft.visualAlertIcons = visualAlertIcons.value;
        if (idleVisualScan != null) draft.idleVisualScan = idleVisualScan.value;
        if (idleFacingEnabled != null) draft.idleFacingEnabled = idleFacingEnabled.value;
        if (idleDamageAlert != null) draft.idleDamageAlert = idleDamageAlert.value;
        if (factionDefenseEnabled != null) draft.factionDefenseEnabled = factionDefenseEnabled.value;
        if (idleLastSeenMemory != null) draft.idleLastSeenMemory = idleLastSeenMemory.value;
        if (suppressionFire != null) draft.suppressionFireEnabled = suppressionFire.value;
        if (accuracyRamp != null) draft.accuracyRampEnabled = accuracyRamp.value;
        if (advancedAccuracyRamp != null) draft.advancedAccuracyRampEnabled = advancedAccuracyRamp.value;
        if (closeDetectionEnabled != null) draft.closeDetectionEnabled = closeDetectionEnabled.value;
        if (reload != null) draft.reload = reload.value;
        if (detectedSoundEnabled != null) draft.detectedSoundEnabled = detectedSoundEnabled.value;
        if (soundDetectionEnabled != null) draft.soundDetectionEnabled = soundDetectionEnabled.value;
        if (ammoAwareSwitching != null) draft.ammoAwareSwitching = ammoAwareSwitching.value;
        if (fallbackToMelee != null) draft.fallbackToMelee = fallbackToMelee.value;
        if (fallbackToUnarmed != null) draft.fallbackToUnarmed = fallbackToUnarmed.value;
        if (betterCombatCompatibility != null) draft.betterCombatCompatibility = betterCombatCompatibility.value;
        if (coverEnabled != null) draft.coverEnabled = coverEnabled.value;
        if (coverOnReload != null) draft.coverOnReload = coverOnReload.value;
        if (coverOnDamage != null) draft.coverOnDamage = coverOnDamage.value;
        if (coverOnLowHealth != null) draft.coverOnLowHealth = coverOnLowHealth.value;
        if (coverOnRepeatedDamage != null) draft.coverOnRepeatedDamage = coverOnRepeatedDamage.value;
        if (coverOnGrenade != null) draft.coverOnGrenade = coverOnGrenade.value;
        if (coverPeekEnabled != null) draft.coverPeekEnabled = coverPeekEnabled.value;
        if (ammoExhaustionRecovery != null) draft.ammoExhaustionRecoveryEnabled = ammoExhaustionRecovery.value;
        if (shootSoundEnabled != null) draft.shootSoundEnabled = shootSoundEnabled.value;
        if (moveWhileFiring != null) draft.moveWhileFiring = moveWhileFiring.value;
        if (retreatFire != null) draft.retreatFire = retreatFire.value;
        if (burstFire != null) draft.burstFireEnabled = burstFire.value;

        if (advancedMoveWhileFiring != null) draft.advancedMoveWhileFiring = advancedMoveWhileFiring.value;
        if (advancedRetreatFire != null) draft.advancedRetreatFire = advancedRetreatFire.value;
        if (advancedBurstFire != null) draft.advancedBurstFireEnabled = advancedBurstFire.value;
        // Debug is forced off on every sync, whatever the draft held before.
        draft.debug = false;
        if (supplyAmmo != null) draft.supplyAmmo = supplyAmmo.value;
        if (grenadeEnabled != null) draft.grenadeEnabled = grenadeEnabled.value;
        if (previewMouse != null) previewFollowsMouse = previewMouse.value;
        // The skin search text is copied only when the box exists; the equality check leaves the
        // cached string untouched when nothing changed.
        if (skinTextureSearchBox != null) {
            String nextSearch = getBoxValue(skinTextureSearchBox);
            if (!nextSearch.equals(skinTextureSearch)) {
                skinTextureSearch = nextSearch;
            }
        }
        if (skinPlayerBox != null) {
            skinPlayerInput = getBoxValue(skinPlayerBox);
        }
        if (skinUrlBox != null) {
            skinUrlInput = getBoxValue(skinUrlBox);
        }
        // Skin pool value rows are synced after the player and URL inputs are captured.
        syncSkinPoolValueRowsFromWidgets();

        // The RPM multiplier is reset to 1.0 on every sync and is never read from a field.
        draft.rpmMultiplier = 1.0;
        // The plain override is read first, so its value becomes the fallback for the combined
        // entry below.
        draft.rpmOverride = intField("rpmOverride", draft.rpmOverride);
        // The combined dual-wield RPM entry replaces the basic override only on the gun page, with
        // dual wield on and advanced mode off. For example, override 600 and combined 900 zero
        // rpmMin and rpmMax and set the override to 900. Combined 0, or 600 again, leaves min and
        // max as they were.
        if (activeCategory == Category.GUN && draft.dualWieldTacz && !draft.advancedMode) {
            int combined = intField("combinedGunRpm", draft.rpmOverride);
            if (combined > 0 && combined != draft.rpmOverride) {
                draft.rpmMin = 0;
                draft.rpmMax = 0;
            }
            draft.rpmOverride = combined;
        }
        // Min and max are read after the combined step, so a zeroing above becomes the value
        // passed to these reads.
        draft.rpmMin = intField("rpmMin", draft.rpmMin);
        draft.rpmMax = intField("rpmMax", draft.rpmMax);
        draft.burstFireCount = intField("burstFireCount", draft.burstFireCount);
        draft.burstFireMinShots = intField("burstFireMinShots", draft.burstFireMinShots);
        draft.burstFireMaxShots = intField("burstFireMaxShots", draft.burstFireMaxShots);
        draft.burstFirePauseMs = longField("burstFirePauseMs", draft.burstFirePauseMs);
        draft.suppressionFireDurationMs = longField("suppressionFireDurationMs", draft.suppressionFireDurationMs);
        draft.postSuppressionWatchMs = longField("postSuppressionWatchMs", draft.postSuppressionWatchMs);
        draft.accuracyRampMaxAccuracy = doubleField("accuracyRampMaxAccuracy", draft.accuracyRampMaxAccuracy);
        draft.accuracyRampTimeMs = longField("accuracyRampTimeMs", draft.accuracyRampTimeMs);
        draft.accuracyRampMaxRange = doubleField("accuracyRampMaxRange", draft.accuracyRampMaxRange);
        draft.accuracyRampMinTargetSpeed = doubleField("accuracyRampMinTargetSpeed", draft.accuracyRampMinTargetSpeed);
        draft.accuracy = doubleField("accuracy", draft.accuracy);
        draft.defaultWalkSpeed = doubleField("defaultWalkSpeed", draft.defaultWalkSpeed);
        draft.moveFireWalkSpeed = doubleField("moveFireWalkSpeed", draft.moveFireWalkSpeed);
        draft.awarenessFovDegrees = doubleField("awarenessFovDegrees", draft.awarenessFovDegrees);
        draft.detectDistance = doubleField("detectDistance", draft.detectDistance);
        // Each sound detection range passes through boundedSoundRange after it is read.
        draft.soundGunshotRange = boundedSoundRange(doubleField("soundGunshotRange", draft.soundGunshotRange));
        draft.soundReloadRange = boundedSoundRange(doubleField("soundReloadRange", draft.soundReloadRange));
        draft.soundBlockBreakRange = boundedSoundRange(doubleField("soundBlockBreakRange", draft.soundBlockBreakRange));
        draft.soundBlockPlaceRange = boundedSoundRange(doubleField("soundBlockPlaceRange", draft.soundBlockPlaceRange));
        draft.detectToCombatMs = longField("detectToCombatMs", draft.detectToCombatMs);
        draft.instantCombatAngleDegrees = doubleField("instantCombatAngleDegrees", draft.instantCombatAngleDegrees);
        draft.closeDetectionDistance = doubleField("closeDetectionDistance", draft.closeDetectionDistance);
        draft.factionDefenseRadius = doubleField("factionDefenseRadius", draft.factionDefenseRadius);
        // Sound lists are rebuilt from the fields tied to the flyout type, with the current list
        // passed in.
        draft.detectedSoundList = fxSoundListFromFields(ChoiceFlyoutType.DETECTED_SOUND, draft.detectedSoundList);
        draft.detectedSayText = stringField("detectedSayText", draft.detectedSayText);
        draft.shootSoundList = fxSoundListFromFields(ChoiceFlyoutType.SHOOT_SOUND, draft.shootSoundList);
        draft.shootSayText = stringField("shootSayText", draft.shootSayText);
        // Movement mode is chosen elsewhere and is not read from a field here; it is only
        // re-normalized so a bad stored value cannot survive a sync.
        draft.idleMovementMode = TaczNpcFireMod.normalizeIdleMovementMode(draft.idleMovementMode);
        draft.idleHomeRadius = doubleField("idleHomeRadius", draft.idleHomeRadius);
        // The wait is edited in seconds but stored in ticks: the stored ticks are converted to
        // seconds for the read, the result is converted back to ticks and then clamped.
        draft.idlePatrolWaitTicks = TaczNpcFireMod.clampIdlePatrolWaitTicks(
                IdlePatrolWaitTimePolicy.ticksForSeconds(doubleField("idlePatrolWaitTicks",
                        IdlePatrolWaitTimePolicy.secondsForTicks(draft.idlePatrolWaitTicks))));
        draft.idleRoutePoints = stringField("idleRoutePoints", draft.idleRoutePoints);
        // The yaw entry is normalized through IdleFacingPolicy before it is stored.
        draft.idleFacingYaw = IdleFacingPolicy.normalizeYaw(doubleField("idleFacingYaw", draft.idleFacingYaw));
        draft.idleSoundInvestigation = TaczNpcFireMod.normalizeIdleSoundInvestigation(draft.idleSoundInvestigation);
        draft.idleWeaponPose = TaczNpcFireMod.normalizeIdleWeaponPose(draft.idleWeaponPose);
        // Tactical and engagement modes are normalized with a context label, which is passed for
        // the helper's own reporting.
        draft.tacticalMode = TaczNpcFireMod.normalizeTacticalMode(draft.tacticalMode, "config screen tactical mode");
        draft.allySpacing = doubleField("allySpacing", draft.allySpacing);
        draft.engagementMode = TaczNpcFireMod.normalizeEngagementMode(draft.engagementMode,
                "config screen engagement mode");
        draft.approachDistance = doubleField("approachDistance", draft.approachDistance);
        draft.retreatDistance = doubleField("retreatDistance", draft.retreatDistance);
        draft.tacticalMoveStep = doubleField("tacticalMoveStep", draft.tacticalMoveStep);
        draft.tacticalRepositionMinMs = longField("tacticalRepositionMinMs", draft.tacticalRepositionMinMs);
        draft.tacticalRepositionMaxMs = longField("tacticalRepositionMaxMs", draft.tacticalRepositionMaxMs);
        draft.tacticalStepSpeed = doubleField("tacticalStepSpeed", draft.tacticalStepSpeed);
        draft.retreatFireWalkSpeed = doubleField("retreatFireWalkSpeed", draft.retreatFireWalkSpeed);
        // Max distance is always copied from detectDistance, read earlier in this method, and is
        // never read on its own.
        draft.maxDistance = draft.detectDistance;
        draft.meleeSwitchRange = doubleField("meleeSwitchRange", draft.meleeSwitchRange);
        // The melee damage, knockback and attack-speed modes share one normalizer, and each custom
        // value is read right after its mode.
        draft.meleeDamageMode = TaczNpcFireMod.normalizeDamageMode(draft.meleeDamageMode,
                "config screen melee damage mode");
        draft.meleeCustomDamage = doubleField("meleeCustomDamage", draft.meleeCustomDamage);
        draft.meleeKnockbackMode = TaczNpcFireMod.normalizeDamageMode(draft.meleeKnockbackMode,
                "config screen melee knockback mode");
        draft.meleeCustomKnockback = doubleField("meleeCustomKnockback", draft.meleeCustomKnockback);
        draft.meleeAttackSpeedMode = TaczNpcFireMod.normalizeDamageMode(draft.meleeAttackSpeedMode,
                "config screen melee attack speed mode");
        draft.meleeCustomAttackSpeed = doubleField("meleeCustomAttackSpeed", draft.meleeCustomAttackSpeed);
        draft.rangedDamageMode = TaczNpcFireMod.normalizeDamageMode(draft.rangedDamageMode,
                "config screen ranged damage mode");
        draft.rangedCustomDamage = doubleField("rangedCustomDamage", draft.rangedCustomDamage);
        // The preset edits run only on the gun page, where the gun widgets for the edited pool are
        // built.
        if (activeCategory == Category.GUN) {
            DwGunLoadout.Pool pool = editedPresetPool();
            // Left-hand custom damage is edited only for a DEFAULT-mode pool whose current left
            // damage is marked custom. Double.compare keeps the stored Damage object unless the
            // value really changed, and the replacement stays marked custom.
            if (leftGunHand && pool.mode == DwGunLoadout.Mode.DEFAULT && currentLeftDamage().custom()) {
                double value = currentLeftDamage().value();
                double edited = doubleField("currentLeftDamage", value);
                if (Double.compare(value, edited) != 0) {
                    draft.gunLoadout.currentLeftDamage = new DwGunLoadout.Damage(true, edited);
                }
            }
            // A non-default pool with choices has its cursor row's damage and weight written back.
            // The row from presetCursor must index into pool.choices, and the gun's custom flag is
            // kept while only the damage value is replaced.
            if (!pool.choices.isEmpty() && pool.mode != DwGunLoadout.Mode.DEFAULT) {
                int row = presetCursor(pool);
                DwGunLoadout.Choice choice = pool.choices.get(row);
                DwGunLoadout.Gun gun = editedGun(choice);
                double damage = doubleField("gunPresetDamage", gun.damage().value());
                int weight = intField("gunPresetWeight", choice.weight());
                changeGunChoice(pool, row, leftGunHand,
                        gun.withDamage(new DwGunLoadout.Damage(gun.damage().custom(), damage)), weight);
            }
        }
        draft.coverDamageThresholdRatio = doubleField("coverDamageThresholdRatio", draft.coverDamageThresholdRatio);
        draft.coverLowHealthRatio = doubleField("coverLowHealthRatio", draft.coverLowHealthRatio);
        draft.coverRepeatedHitCount = intField("coverRepeatedHitCount", draft.coverRepeatedHitCount);
        draft.coverDamageWindowMs = longField("coverDamageWindowMs", draft.coverDamageWindowMs);
        draft.coverSearchRadius = intField("coverSearchRadius", draft.coverSearchRadius);
        draft.coverMoveSpeed = doubleField("coverMoveSpeed", draft.coverMoveSpeed);
        draft.coverMinReloadRemainingMs = longField("coverMinReloadRemainingMs", draft.coverMinReloadRemainingMs);
        draft.coverHoldMs = longField("coverHoldMs", draft.coverHoldMs);
        draft.coverLowHealthHoldMs = longField("coverLowHealthHoldMs", draft.coverLowHealthHoldMs);
        draft.coverCooldownMs = longField("coverCooldownMs", draft.coverCooldownMs);
        draft.coverMaxDurationMs = longField("coverMaxDurationMs", draft.coverMaxDurationMs);
        draft.coverMaxPeekCycles = intField("coverMaxPeekCycles", draft.coverMaxPeekCycles);
        // The advanced condition, stances and retaliate types are normalized in place rather than
        // read from fields.
        draft.advancedCondition = TaczNpcFireMod.normalizeAdvancedCondition(draft.advancedCondition);
        draft.advancedDefaultStance = TaczNpcFireMod.normalizeStance(draft.advancedDefaultStance,
                "config screen advanced default stance");
        draft.advancedDefaultCustomNpcRetaliateType = TaczNpcFireMod
                .normalizeCustomNpcRetaliateType(draft.advancedDefaultCustomNpcRetaliateType);
        draft.advancedHealthRatio = doubleField("advancedHealthRatio", draft.advancedHealthRatio);
        // Faction selections are normalized only when the advanced condition equals 3.
        if (draft.advancedCondition == 3) normalizeAdvancedFactionSelections();
        draft.advancedCustomNpcRetaliateType = TaczNpcFireMod.normalizeCustomNpcRetaliateType(draft.advancedCustomNpcRetaliateType);
        draft.advancedStance = TaczNpcFireMod.normalizeStance(draft.advancedStance,
                "config screen advanced stance");
        draft.advancedDefaultWalkSpeed = doubleField("advancedDefaultWalkSpeed", draft.advancedDefaultWalkSpeed);
        draft.advancedMoveFireWalkSpeed = doubleField("advancedMoveFireWalkSpeed", draft.advancedMoveFireWalkSpeed);
        draft.advancedTacticalMode = TaczNpcFireMod.normalizeTacticalMode(draft.advancedTacticalMode,
                "config screen advanced tactical mode");
        draft.advancedAllySpacing = doubleField("advancedAllySpacing", draft.advancedAllySpacing);
        draft.advancedEngagementMode = TaczNpcFireMod.normalizeEngagementMode(draft.advancedEngagementMode,
                "config screen advanced engagement mode");
        draft.advancedApproachDistance = doubleField("advancedApproachDistance", draft.advancedApproachDistance);
        draft.advancedRetreatDistance = doubleField("advancedRetreatDistance", draft.advancedRetreatDistance);
        draft.advancedTacticalMoveStep = doubleField("advancedTacticalMoveStep", draft.advancedTacticalMoveStep);
        draft.advancedTacticalRepositionMinMs = longField("advancedTacticalRepositionMinMs",
                draft.advancedTacticalRepositionMinMs);
        draft.advancedTacticalRepositionMaxMs = longField("advancedTacticalRepositionMaxMs",
                draft.advancedTacticalRepositionMaxMs);
        draft.advancedTacticalStepSpeed = doubleField("advancedTacticalStepSpeed", draft.advancedTacticalStepSpeed);
        draft.advancedRetreatFireWalkSpeed = doubleField("advancedRetreatFireWalkSpeed",
                draft.advancedRetreatFireWalkSpeed);
        // This mirrors the basic RPM step for advanced mode. The combined entry feeds
        // advancedRpmOverride only when advanced mode is on, and a changed positive value zeroes
        // advancedRpmMin and advancedRpmMax before they are read.
        draft.advancedRpmOverride = intField("advancedRpmOverride", draft.advancedRpmOverride);
        if (activeCategory == Category.GUN && draft.dualWieldTacz && draft.advancedMode) {
            int combined = intField("combinedGunRpm", draft.advancedRpmOverride);
            if (combined > 0 && combined != draft.advancedRpmOverride) {
                draft.advancedRpmMin = 0;
                draft.advancedRpmMax = 0;
            }
            draft.advancedRpmOverride = combined;
        }
        draft.advancedRpmMin = intField("advancedRpmMin", draft.advancedRpmMin);
        draft.advancedRpmMax = intField("advancedRpmMax", draft.advancedRpmMax);
        draft.advancedBurstFireCount = intField("advancedBurstFireCount", draft.advancedBurstFireCount);
        draft.advancedBurstFireMinShots = intField("advancedBurstFireMinShots", draft.advancedBurstFireMinShots);
        draft.advancedBurstFireMaxShots = intField("advancedBurstFireMaxShots", draft.advancedBurstFireMaxShots);
        draft.advancedBurstFirePauseMs = longField("advancedBurstFirePauseMs", draft.advancedBurstFirePauseMs);
        draft.advancedAccuracy = doubleField("advancedAccuracy", draft.advancedAccuracy);
        draft.advancedAccuracyRampMaxAccuracy = doubleField("advancedAccuracyRampMaxAccuracy",
                draft.advancedAccuracyRampMaxAccuracy);
        draft.advancedAccuracyRampTimeMs = longField("advancedAccuracyRampTimeMs", draft.advancedAccuracyRampTimeMs);
        draft.advancedAccuracyRampMaxRange = doubleField("advancedAccuracyRampMaxRange",
                draft.advancedAccuracyRampMaxRange);
        draft.advancedAccuracyRampMinTargetSpeed = doubleField("advancedAccuracyRampMinTargetSpeed",
                draft.advancedAccuracyRampMinTargetSpeed);
        // The advanced max distance also comes from the basic detectDistance and not from an
        // advanced field.
        draft.advancedMaxDistance = draft.detectDistance;
        draft.advancedMeleeSwitchRange = doubleField("advancedMeleeSwitchRange", draft.advancedMeleeSwitchRange);
        draft.advancedReloadWalkSpeedMultiplier = doubleField("advancedReloadWalkSpeedMultiplier",
                draft.advancedReloadWalkSpeedMultiplier);
        draft.ammoStock = intField("ammoStock", draft.ammoStock);
        draft.ammoStockMax = intField("ammoStockMax", draft.ammoStockMax);
        draft.ammoRegenAmount = intField("ammoRegenAmount", draft.ammoRegenAmount);
        draft.ammoRegenIntervalMs = longField("ammoRegenIntervalMs", draft.ammoRegenIntervalMs);
        // The recovery delay is shown in seconds and stored in milliseconds. A non-finite entry
        // leaves the stored delay unchanged; otherwise it is clamped to 0 to 600 seconds and
        // rounded: 2.5 gives 2500, 900 gives 600000 and -1 gives 0.
        double recoveryDelaySeconds = doubleField("ammoExhaustionRecoveryDelaySeconds", draft.ammoExhaustionRecoveryDelayMs / 1000.0D);
        if (Double.isFinite(recoveryDelaySeconds)) {
            draft.ammoExhaustionRecoveryDelayMs =
                    Math.round(Math.max(0.0D, Math.min(600.0D, recoveryDelaySeconds)) * 1000.0D);
        }
        draft.reloadWalkSpeedMultiplier = doubleField("reloadWalkSpeedMultiplier", draft.reloadWalkSpeedMultiplier);
        draft.reloadDurationMs = longField("reloadDurationMs", draft.reloadDurationMs);
        // A local alias of the draft's gun loadout, so the left-hand reload fields are mutated in
        // place on that loadout.
        DwGunLoadout leftReload = draft.gunLoadout;
        leftReload.leftReloadMs = longField("leftReloadMs", leftReload.leftReloadMs);
        leftReload.leftReloadShots = intField("leftReloadShots", leftReload.leftReloadShots);
        leftReload.leftReloadMin = intField("leftReloadMin", leftReload.leftReloadMin);
        leftReload.leftReloadMax = intField("leftReloadMax", leftReload.leftReloadMax);
        draft.reloadType = TaczNpcFireMod.normalizeReloadType(draft.reloadType,
                "config screen reload type");
        draft.forceReloadShots = intField("forceReloadShots", draft.forceReloadShots);
        draft.forceReloadMinShots = intField("forceReloadMinShots", draft.forceReloadMinShots);
        draft.forceReloadMaxShots = intField("forceReloadMaxShots", draft.forceReloadMaxShots);
        // Grenade choice is normalized only when isLrtacticalLoaded reports true. Otherwise
        // grenades are forced off, overriding the toggle read earlier, so this step must stay
        // after that read.
        if (isLrtacticalLoaded()) normalizeGrenadeChoice();
        else draft.grenadeEnabled = false;
        // Grenade numbers are still read when grenades are forced off, so their values are kept
        // for later.
        draft.grenadeMinRange = doubleField("grenadeMinRange", draft.grenadeMinRange);
        draft.grenadeMaxRange = doubleField("grenadeMaxRange", draft.grenadeMaxRange);
        draft.grenadeSearchRange = doubleField("grenadeSearchRange", draft.grenadeSearchRange);
        draft.grenadeHpRatio = doubleField("grenadeHpRatio", draft.grenadeHpRatio);
        draft.grenadeCooldownTicks = longField("grenadeCooldownTicks", draft.grenadeCooldownTicks);
        draft.grenadeFuseTicks = intField("grenadeFuseTicks", draft.grenadeFuseTicks);
        draft.grenadeDamage = doubleField("grenadeDamage", draft.grenadeDamage);
        draft.grenadePower = doubleField("grenadePower", draft.grenadePower);
        draft.grenadeAngle = doubleField("grenadeAngle", draft.grenadeAngle);
        // The target search text is cached even though filtering below works on the draft's id
        // list.
        if (targetSearchBox != null) targetEntitySearch = getBoxValue(targetSearchBox);
        if (targetTagRulesEnabled != null) draft.targetTagRulesEnabled = targetTagRulesEnabled.value;
        if (targetTagsAttackSameFaction != null) draft.targetTagsAttackSameFaction = targetTagsAttackSameFaction.value;
        // Target ids are filtered and advanced target selections normalized last, after every
        // other draft field is final.
        draft.targetEntityIds = filterTargetEntityIds(draft.targetEntityIds);
        normalizeAdvancedTargetSelections(true);
    }
}
