/*
 * Holds one NPC's combat, awareness, idle, cover, grenade, targeting and equipment-pool settings
 * as flat public fields, plus an advanced copy of the movement and fire settings. defaults()
 * builds a snapshot from config values and literals. clamp() forces fields into range and derives
 * dependent values. write() and read() move the snapshot through a buffer in one fixed field
 * order, and read() accepts shorter payloads by keeping preset defaults for missing trailing
 * sections. The static helpers clean id, tag and faction lists, read and write small JSON strings,
 * and rescale weighted weapon, skin and armor pools so their weights sum to a fixed total.
 */
package net.lorvifen.tacznpcfire;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_9129;

public final class TaczNpcFirePolicySnapshot {

    /**
     * Total that every normalized weapon, skin and armor pool sums to. It equals 100 times
     * WEAPON_POOL_PERCENT_UNIT, so a weight of 2500 is 25 units of 100, a quarter of the pool. A
     * pool with a single entry always gets the full 10000.
     */
    public static final int WEAPON_POOL_PERCENT_SCALE = 10000;

    public static final int WEAPON_POOL_PERCENT_UNIT = 100;

    /**
     * cleanResourceLocation substitutes this inside clamp() when the grenade throwable id is blank
     * or class_2960.method_60654 throws on it. The item id constant below is used the same way for
     * grenadeItemId.
     */
    private static final String FALLBACK_GRENADE_THROWABLE_ID = "lrtactical:m67";
    private static final String FALLBACK_GRENADE_ITEM_ID = "lrtactical:throwable";
    /**
     * Used only by parseTargetEntityIdsJson, which lowercases the text before scanning it for
     * namespace:path tokens. Without that lowercasing, uppercase letters could never match this
     * pattern.
     */
    private static final Pattern RESOURCE_ID_PATTERN = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_/.-]+");
    /**
     * Allows letters of either case, digits, underscore, dot, colon and hyphen in any order. Tags
     * are not lowercased anywhere, so "Guard" and "guard" survive cleaning as two distinct
     * entries.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("[a-zA-Z0-9_.:-]+");

    public boolean taczFireNpc;
    public boolean enabled;
    public boolean visualAlertIcons;
    public double awarenessFovDegrees;
    public double detectDistance;
    public long detectToCombatMs;
    public double instantCombatAngleDegrees;
    public boolean closeDetectionEnabled;
    public double closeDetectionDistance;
    public boolean soundDetectionEnabled;
    public double soundGunshotRange;
    public double soundReloadRange;
    public double soundBlockBreakRange;
    public double soundBlockPlaceRange;
    public boolean detectedSoundEnabled;
    /**
     * clamp() trims this and cuts it to 2048 characters. A blank list turns detectedSoundEnabled
     * off, and the same rule ties shootSoundList to shootSoundEnabled.
     */
    public String detectedSoundList;
    public String detectedSayText;
    public boolean shootSoundEnabled;
    public String shootSoundList;
    public String shootSayText;
    public int idleMovementMode;
    public double idleHomeRadius;
    public int idlePatrolWaitTicks;
    public String idleRoutePoints;
    public boolean idleFacingEnabled;
    public double idleFacingYaw;
    public boolean idleVisualScan;
    /**
     * Normalized through TaczNpcFireMod inside clamp(). clamp() then raises it from 0 to 1 when
     * sound detection is on, and lowers it from 2 to 1 when stance is 0.
     */
    public int idleSoundInvestigation;
    public int idleWeaponPose;
    /**
     * Kept as text. clamp() rebuilds it through TaczNpcPoseBindingSet.fromJson(...).toJson(), so
     * the stored string always takes the form that class serializes to.
     */
    public String poseBindingsJson;
    public boolean idleDamageAlert;
    public boolean factionDefenseEnabled;
    public double factionDefenseRadius;
    public boolean idleLastSeenMemory;
    public boolean suppressionFireEnabled;
    public long suppressionFireDurationMs;
    public long postSuppressionWatchMs;
    public boolean accuracyRampEnabled;
    public double accuracyRampMaxAccuracy;
    public long accuracyRampTimeMs;
    public double accuracyRampMaxRange;
    public double accuracyRampMinTargetSpeed;
    public boolean reload;
    public boolean moveWhileFiring;
    public double defaultWalkSpeed;
    public double moveFireWalkSpeed;
    public int tacticalMode;
    public double allySpacing;
    public int engagementMode;
    public double approachDistance;
    public double retreatDistance;
    public double tacticalMoveStep;
    public double tacticalStepSpeed;
    public long tacticalRepositionMinMs;
    public long tacticalRepositionMaxMs;
    public boolean retreatFire;
    public double retreatFireWalkSpeed;
    public int stance;
    public boolean debug;
    /**
     * The advanced fields from here down mirror the general movement, fire-rate, burst, accuracy
     * and range settings one to one. copyGeneralPolicyToAdvanced fills them from the general
     * values whenever a snapshot has no advanced data of its own.
     */
    public boolean advancedMode;
    public boolean advancedDefaultGeneralEnabled;
    public int advancedDefaultStance;
    public int advancedDefaultCustomNpcRetaliateType;
    public int advancedCondition;
    public double advancedHealthRatio;
    /**
     * clamp() trims and lowercases these ids, drops any that class_2960.method_60654 rejects, and
     * removes duplicates. The first occurrence keeps its place.
     */
    public List<String> advancedTargetEntityIds = new ArrayList<>();
    /**
     * Single-faction form kept beside advancedTargetFactions. clamp() folds it into the list when
     * the list is empty. It then rewrites this field to the list's first element, or to "" when
     * the list is empty.
     */
    public String advancedTargetFaction;
    public List<String> advancedTargetFactions = new ArrayList<>();
    public List<String> advancedTargetTags = new ArrayList<>();
    public int advancedCustomNpcRetaliateType;
    public boolean advancedMoveWhileFiring;
    public double advancedDefaultWalkSpeed;
    public double advancedMoveFireWalkSpeed;
    public int advancedTacticalMode;
    public double advancedAllySpacing;
    public int advancedEngagementMode;
    public double advancedApproachDistance;
    public double advancedRetreatDistance;
    public double advancedTacticalMoveStep;
    public double advancedTacticalStepSpeed;
    public long advancedTacticalRepositionMinMs;
    public long advancedTacticalRepositionMaxMs;
    public boolean advancedRetreatFire;
    public double advancedRetreatFireWalkSpeed;
    public int advancedStance;
    public int advancedRpmOverride;
    public int advancedRpmMin;
    public int advancedRpmMax;
    public boolean advancedBurstFireEnabled;
    public int advancedBurstFireCount;
    public int advancedBurstFireMinShots;
    public int advancedBurstFireMaxShots;
    public long advancedBurstFirePauseMs;
    public double advancedAccuracy;
    public boolean advancedAccuracyRampEnabled;
    public double advancedAccuracyRampMaxAccuracy;
    public long advancedAccuracyRampTimeMs;
    public double advancedAccuracyRampMaxRange;
    public double advancedAccuracyRampMinTargetSpeed;
    /**
     * Never kept as set. clamp() overwrites it with the clamped detectDistance, as it does
     * maxDistance, so a value decoded from a buffer is replaced.
     */
    public double advancedMaxDistance;
    public double advancedMeleeSwitchRange;
    public double advancedReloadWalkSpeedMultiplier;
    public boolean supplyAmmo;
    /**
     * Every clamp() resets this to 1.0. write() and read() still carry it, but any other value
     * read back is lost on the next clamp.
     */
    public double rpmMultiplier;
    public int rpmOverride;
    public int rpmMin;
    public int rpmMax;
    public boolean burstFireEnabled;
    public int burstFireCount;
    public int burstFireMinShots;
    public int burstFireMaxShots;
    public long burstFirePauseMs;
    public double accuracy;
    public double maxDistance;
    public double meleeSwitchRange;
    public int meleeDamageMode;
    public double meleeCustomDamage;
    public int meleeKnockbackMode;
    public double meleeCustomKnockback;
    public int meleeAttackSpeedMode;
    public double meleeCustomAttackSpeed;
    public boolean betterCombatCompatibility;
    public boolean coverEnabled;
    public boolean coverOnReload;
    public boolean coverOnDamage;
    public boolean coverOnLowHealth;
    public boolean coverOnRepeatedDamage;
    public boolean coverOnGrenade;
    public boolean coverPeekEnabled;
    public double coverDamageThresholdRatio;
    public double coverLowHealthRatio;
    public int coverRepeatedHitCount;
    public long coverDamageWindowMs;
    public int coverSearchRadius;
    public double coverMoveSpeed;
    public long coverMinReloadRemainingMs;
    public long coverHoldMs;
    public long coverLowHealthHoldMs;
    public long coverCooldownMs;
    public long coverMaxDurationMs;
    public int coverMaxPeekCycles;
    public int rangedDamageMode;
    public double rangedCustomDamage;
    /**
     * Clamped to -1..999999. For both this field and ammoStockMax, -1 is the only negative value
     * kept.
     */
    public int ammoStock;
    public int ammoStockMax;
    public int ammoRegenAmount;
    public long ammoRegenIntervalMs;
    public boolean ammoExhaustionRecoveryEnabled;
    public long ammoExhaustionRecoveryDelayMs;
    public double reloadWalkSpeedMultiplier;
    public long reloadDurationMs;
    public int reloadType;
    /**
     * Clamped to 1..9999, like the min and max fields below. clamp() swaps min and max when the
     * minimum is larger, so 12 and 5 become 5 and 12.
     */
    public int forceReloadShots;
    public int forceReloadMinShots;
    public int forceReloadMaxShots;
    public boolean ammoAwareSwitching;
    public boolean fallbackToMelee;
    public boolean fallbackToUnarmed;
    public boolean grenadeEnabled;
    public String grenadeThrowableId;
    public String grenadeItemId;
    public double grenadeMinRange;
    public double grenadeMaxRange;
    public double grenadeSearchRange;
    public double grenadeHpRatio;
    public long grenadeCooldownTicks;
    public int grenadeFuseTicks;
    public double grenadeDamage;
    public double grenadePower;
    public double grenadeAngle;
    /**
     * Cleaned the same way as advancedTargetEntityIds. read() reads at most 4096 of them.
     */
    public List<String> targetEntityIds = new ArrayList<>();
    public boolean dualWieldTacz;
    /**
     * Starts as class_1799.field_8037. read() replaces it only when bytes remain after
     * grenadeDamage. seedCurrentOffhandPool may copy it into gunLoadout's left-hand weapon list.
     */
    public class_1799 storedOffhandWeapon = class_1799.field_8037;
    public DwGunLoadout gunLoadout = new DwGunLoadout();
    public boolean targetTagRulesEnabled;
    public boolean targetTagsAttackSameFaction;
    public List<String> targetIncludeTags = new ArrayList<>();
    public List<String> targetExcludeTags = new ArrayList<>();
    public class_1799 storedRangedWeapon = class_1799.field_8037;
    public class_1799 storedMeleeWeapon = class_1799.field_8037;
    /**
     * clamp() rebuilds these weighted pools through the clean*Pool helpers: duplicates removed, at
     * most 64 entries, weights rescaled to sum to WEAPON_POOL_PERCENT_SCALE. An empty ranged or
     * melee pool falls back to its stored weapon.
     */
    public List<WeaponPoolEntry> rangedWeaponPool = new ArrayList<>();
    public List<WeaponPoolEntry> meleeWeaponPool = new ArrayList<>();
    public List<SkinPoolEntry> skinPool = new ArrayList<>();
    public List<ArmorPoolEntry> armorPool = new ArrayList<>();
    /**
     * These flags pass through write() and read() unchanged, and clamp() does not touch them. The
     * armor pool has only an init-event flag, with no chunk-load flag.
     */
    public boolean rangedWeaponPoolApplyOnChunkLoad;
    public boolean rangedWeaponPoolApplyOnInitEvent;
    public boolean meleeWeaponPoolApplyOnChunkLoad;
    public boolean meleeWeaponPoolApplyOnInitEvent;
    public boolean skinPoolApplyOnChunkLoad;
    public boolean skinPoolApplyOnInitEvent;
    public boolean armorPoolApplyOnInitEvent;

    /**
     * Takes config defaults where TaczNpcFireConfig supplies them and literals elsewhere. Config
     * mode and stance values pass through TaczNpcFireMod normalizers, each with a label naming its
     * source. clamp() is not called, so an out-of-range config value stays until the snapshot is
     * next clamped or written. The copyGeneralPolicyToAdvanced call must stay after every general
     * field is set, or the advanced fields would copy zeros that have not been filled yet.
     */
    public static TaczNpcFirePolicySnapshot defaults() {
        TaczNpcFirePolicySnapshot snapshot = new TaczNpcFirePolicySnapshot();
        snapshot.taczFireNpc = false;
        snapshot.enabled = TaczNpcFireConfig.DEFAULT_ENABLED.get();
        snapshot.visualAlertIcons = true;
        snapshot.awarenessFovDegrees = 120.0;
        snapshot.detectDistance = TaczNpcFireConfig.DEFAULT_DETECT_DISTANCE.get();
        snapshot.detectToCombatMs = TaczNpcFireConfig.DEFAULT_DETECT_TO_COMBAT_MS.get();
        snapshot.instantCombatAngleDegrees = TaczNpcFireConfig.DEFAULT_INSTANT_COMBAT_ANGLE_DEGREES.get();
        snapshot.closeDetectionEnabled = TaczNpcFireConfig.DEFAULT_CLOSE_DETECTION_ENABLED.get();
        snapshot.closeDetectionDistance = TaczNpcFireConfig.DEFAULT_CLOSE_DETECTION_DISTANCE.get();
        snapshot.soundDetectionEnabled = false;
        snapshot.soundGunshotRange = 128.0;
        snapshot.soundReloadRange = 16.0;
        snapshot.soundBlockBreakRange = 24.0;
        snapshot.soundBlockPlaceRange = 16.0;
        snapshot.detectedSoundEnabled = false;
        snapshot.detectedSoundList = "";
        snapshot.detectedSayText = "";
        snapshot.shootSoundEnabled = false;
        snapshot.shootSoundList = "";
        snapshot.shootSayText = "";
        snapshot.idleMovementMode = 0;
        snapshot.idleHomeRadius = 8.0;
        snapshot.idlePatrolWaitTicks = 18;
        snapshot.idleRoutePoints = "";
        snapshot.idleFacingEnabled = false;
        snapshot.idleFacingYaw = 0.0;
        snapshot.idleVisualScan = true;
        snapshot.idleSoundInvestigation = 0;
        snapshot.idleWeaponPose = 0;
        // Serialized from the default pose binding set, so the field holds that class's JSON
        // before any read or clamp.
        snapshot.poseBindingsJson = TaczNpcPoseBindingSet.defaults().toJson();
        snapshot.idleDamageAlert = true;
        snapshot.factionDefenseEnabled = false;
        snapshot.factionDefenseRadius = 32.0;
        snapshot.idleLastSeenMemory = false;
        snapshot.suppressionFireEnabled = false;
        snapshot.suppressionFireDurationMs = 2000L;
        snapshot.postSuppressionWatchMs = 1500L;
        snapshot.accuracyRampEnabled = false;
        snapshot.accuracyRampMaxAccuracy = 95.0;
        snapshot.accuracyRampTimeMs = 4000L;
        snapshot.accuracyRampMaxRange = 32.0;
        snapshot.accuracyRampMinTargetSpeed = 0.02;
        snapshot.reload = TaczNpcFireConfig.DEFAULT_RELOAD.get();
        snapshot.moveWhileFiring = TaczNpcFireConfig.DEFAULT_MOVE_WHILE_FIRING.get();
        snapshot.defaultWalkSpeed = 5.0;
        snapshot.moveFireWalkSpeed = TaczNpcFireConfig.DEFAULT_MOVE_FIRE_WALK_SPEED.get();
        snapshot.tacticalMode = TaczNpcFireMod.normalizeTacticalMode(TaczNpcFireConfig.DEFAULT_TACTICAL_MODE.get(), "config default tactical mode");
        snapshot.allySpacing = TaczNpcFireConfig.DEFAULT_ALLY_SPACING.get();
        snapshot.engagementMode = TaczNpcFireMod.normalizeEngagementMode(TaczNpcFireConfig.DEFAULT_ENGAGEMENT_MODE.get(), "config default engagement mode");
        snapshot.approachDistance = TaczNpcFireConfig.DEFAULT_APPROACH_DISTANCE.get();
        snapshot.retreatDistance = TaczNpcFireConfig.DEFAULT_RETREAT_DISTANCE.get();
        snapshot.tacticalMoveStep = TaczNpcFireConfig.DEFAULT_TACTICAL_MOVE_STEP.get();
        snapshot.tacticalStepSpeed = TaczNpcFireConfig.DEFAULT_TACTICAL_STEP_SPEED.get();
        snapshot.tacticalRepositionMinMs = 1000L;
        snapshot.tacticalRepositionMaxMs = 3000L;
        snapshot.retreatFire = TaczNpcFireConfig.DEFAULT_RETREAT_FIRE.get();
        snapshot.retreatFireWalkSpeed = TaczNpcFireConfig.DEFAULT_RETREAT_FIRE_WALK_SPEED.get();
        snapshot.stance = TaczNpcFireMod.normalizeStance(TaczNpcFireConfig.DEFAULT_STANCE.get(), "config default stance");
        snapshot.debug = false;
        snapshot.advancedMode = false;
        snapshot.advancedDefaultGeneralEnabled = true;
        // Normalized separately from stance, under its own label, although both come from the same
        // config value.
        snapshot.advancedDefaultStance = TaczNpcFireMod.normalizeStance(TaczNpcFireConfig.DEFAULT_STANCE.get(), "config default advanced stance");
        snapshot.advancedDefaultCustomNpcRetaliateType = 0;
        snapshot.advancedCondition = 0;
        snapshot.advancedHealthRatio = 0.5;
        snapshot.advancedTargetEntityIds = new ArrayList<>();
        snapshot.advancedTargetFaction = "";
        snapshot.advancedTargetFactions = new ArrayList<>();
        snapshot.advancedTargetTags = new ArrayList<>();
        snapshot.advancedCustomNpcRetaliateType = 0;
        snapshot.supplyAmmo = TaczNpcFireConfig.DEFAULT_SUPPLY_NPC_AMMO.get();
        snapshot.rpmMultiplier = 1.0;
        snapshot.rpmOverride = TaczNpcFireConfig.DEFAULT_RPM_OVERRIDE.get();
        snapshot.rpmMin = TaczNpcFireConfig.DEFAULT_RPM_MIN.get();
        snapshot.rpmMax = TaczNpcFireConfig.DEFAULT_RPM_MAX.get();
        snapshot.burstFireEnabled = false;
        snapshot.burstFireCount = 3;
        snapshot.burstFireMinShots = 3;
        snapshot.burstFireMaxShots = 3;
        snapshot.burstFirePauseMs = 700L;
        snapshot.accuracy = TaczNpcFireConfig.DEFAULT_ACCURACY.get();
        snapshot.maxDistance = TaczNpcFireConfig.DEFAULT_MAX_DISTANCE.get();
        snapshot.meleeSwitchRange = TaczNpcFireConfig.DEFAULT_MELEE_SWITCH_RANGE.get();
        snapshot.meleeDamageMode = TaczNpcFireMod.normalizeDamageMode(TaczNpcFireConfig.DEFAULT_MELEE_DAMAGE_MODE.get(), "config default melee damage mode");
        snapshot.meleeCustomDamage = TaczNpcFireConfig.DEFAULT_MELEE_CUSTOM_DAMAGE.get();
        snapshot.meleeKnockbackMode = TaczNpcFireMod.normalizeDamageMode(TaczNpcFireConfig.DEFAULT_MELEE_KNOCKBACK_MODE.get(), "config default melee knockback mode");
        snapshot.meleeCustomKnockback = TaczNpcFireConfig.DEFAULT_MELEE_CUSTOM_KNOCKBACK.get();
        snapshot.meleeAttackSpeedMode = TaczNpcFireMod.normalizeDamageMode(TaczNpcFireConfig.DEFAULT_MELEE_ATTACK_SPEED_MODE.get(), "config default melee attack speed mode");
        snapshot.meleeCustomAttackSpeed = TaczNpcFireConfig.DEFAULT_MELEE_CUSTOM_ATTACK_SPEED.get();
        snapshot.betterCombatCompatibility = TaczNpcFireConfig.DEFAULT_BETTER_COMBAT_COMPATIBILITY.get();
        // Cover values come from a shared helper, so defaults() and read() start from identical
        // cover settings.
        applyCoverDefaults(snapshot);
        snapshot.rangedDamageMode = TaczNpcFireMod.normalizeDamageMode(TaczNpcFireConfig.DEFAULT_RANGED_DAMAGE_MODE.get(), "config default ranged damage mode");
        snapshot.rangedCustomDamage = TaczNpcFireConfig.DEFAULT_RANGED_CUSTOM_DAMAGE.get();
        snapshot.ammoStock = TaczNpcFireConfig.DEFAULT_AMMO_STOCK.get();
        snapshot.ammoStockMax = TaczNpcFireConfig.DEFAULT_AMMO_STOCK_MAX.get();
        snapshot.ammoRegenAmount = TaczNpcFireConfig.DEFAULT_AMMO_REGEN_AMOUNT.get();
        snapshot.ammoRegenIntervalMs = TaczNpcFireConfig.DEFAULT_AMMO_REGEN_INTERVAL_MS.get();
        snapshot.ammoExhaustionRecoveryEnabled = TaczNpcFireConfig.DEFAULT_AMMO_EXHAUSTION_RECOVERY_ENABLED.get();
        snapshot.ammoExhaustionRecoveryDelayMs = TaczNpcFireConfig.DEFAULT_AMMO_EXHAUSTION_RECOVERY_DELAY_MS.get();
        snapshot.reloadWalkSpeedMultiplier = TaczNpcFireConfig.DEFAULT_RELOAD_WALK_SPEED_MULTIPLIER.get();
        snapshot.reloadDurationMs = TaczNpcFireConfig.NPC_RELOAD_DURATION_MS.get();
        snapshot.reloadType = TaczNpcFireMod.normalizeReloadType(TaczNpcFireConfig.DEFAULT_RELOAD_TYPE.get(), "config default reload type");
        snapshot.forceReloadShots = TaczNpcFireConfig.DEFAULT_FORCE_RELOAD_SHOTS.get();
        snapshot.forceReloadMinShots = TaczNpcFireConfig.DEFAULT_FORCE_RELOAD_MIN_SHOTS.get();
        snapshot.forceReloadMaxShots = TaczNpcFireConfig.DEFAULT_FORCE_RELOAD_MAX_SHOTS.get();
        snapshot.ammoAwareSwitching = false;
        snapshot.fallbackToMelee = true;
        snapshot.fallbackToUnarmed = true;
        snapshot.grenadeEnabled = TaczNpcFireConfig.DEFAULT_GRENADE_ENABLED.get();
        snapshot.grenadeThrowableId = TaczNpcFireConfig.DEFAULT_GRENADE_THROWABLE_ID.get();
        snapshot.grenadeItemId = TaczNpcFireConfig.DEFAULT_GRENADE_ITEM_ID.get();
        snapshot.grenadeMinRange = TaczNpcFireConfig.DEFAULT_GRENADE_MIN_RANGE.get();
        snapshot.grenadeMaxRange = TaczNpcFireConfig.DEFAULT_GRENADE_MAX_RANGE.get();
        snapshot.grenadeSearchRange = TaczNpcFireConfig.DEFAULT_GRENADE_SEARCH_RANGE.get();
        snapshot.grenadeHpRatio = TaczNpcFireConfig.DEFAULT_GRENADE_HP_RATIO.get();
        snapshot.grenadeCooldownTicks = TaczNpcFireConfig.DEFAULT_GRENADE_COOLDOWN_TICKS.get();
        snapshot.grenadeFuseTicks = TaczNpcFireConfig.DEFAULT_GRENADE_FUSE_TICKS.get();
        snapshot.grenadeDamage = TaczNpcFireConfig.DEFAULT_GRENADE_DAMAGE.get();
        snapshot.grenadePower = TaczNpcFireConfig.DEFAULT_GRENADE_POWER.get();
        snapshot.grenadeAngle = TaczNpcFireConfig.DEFAULT_GRENADE_ANGLE.get();
        snapshot.targetEntityIds = new ArrayList<>();
        snapshot.targetTagRulesEnabled = false;
        snapshot.targetTagsAttackSameFaction = false;
        snapshot.targetIncludeTags = new ArrayList<>();
        snapshot.targetExcludeTags = new ArrayList<>();
        snapshot.storedRangedWeapon = class_1799.field_8037;
        snapshot.storedMeleeWeapon = class_1799.field_8037;
        snapshot.rangedWeaponPool = new ArrayList<>();
        snapshot.meleeWeaponPool = new ArrayList<>();
        snapshot.skinPool = new ArrayList<>();
        snapshot.armorPool = new ArrayList<>();
        snapshot.rangedWeaponPoolApplyOnChunkLoad = false;
        snapshot.rangedWeaponPoolApplyOnInitEvent = true;
        snapshot.meleeWeaponPoolApplyOnChunkLoad = false;
        snapshot.meleeWeaponPoolApplyOnInitEvent = true;
        snapshot.skinPoolApplyOnChunkLoad = false;
        snapshot.skinPoolApplyOnInitEvent = true;
        snapshot.armorPoolApplyOnInitEvent = true;
        snapshot.copyGeneralPolicyToAdvanced();
        return snapshot;
    }

    /**
     * Sets every cover field to a literal, except move speed, which comes from config. read()
     * calls this before decoding, so a payload without the cover section keeps these values.
     * Changing a number here changes what such payloads decode to.
     */
    private static void applyCoverDefaults(TaczNpcFirePolicySnapshot snapshot) {
        snapshot.coverEnabled = false;
        snapshot.coverOnReload = true;
        snapshot.coverOnDamage = true;
        snapshot.coverOnLowHealth = true;
        snapshot.coverOnRepeatedDamage = true;
        snapshot.coverOnGrenade = true;
        snapshot.coverPeekEnabled = true;
        snapshot.coverDamageThresholdRatio = 0.08;
        snapshot.coverLowHealthRatio = 0.35;
        snapshot.coverRepeatedHitCount = 2;
        snapshot.coverDamageWindowMs = 2000L;
        snapshot.coverSearchRadius = 8;
        snapshot.coverMoveSpeed = TaczNpcFireConfig.EXPERIMENTAL_COVER_MOVE_SPEED.get();
        snapshot.coverMinReloadRemainingMs = 900L;
        snapshot.coverHoldMs = 1200L;
        snapshot.coverLowHealthHoldMs = 2500L;
        snapshot.coverCooldownMs = 6000L;
        snapshot.coverMaxDurationMs = 8000L;
        snapshot.coverMaxPeekCycles = 1;
    }

    /**
     * Forces each field into a fixed range, replaces non-finite doubles for fields wrapped in
     * finiteOr, and derives dependent fields. It runs at the start of write() and at the end of
     * read(). Order matters in several places. detectDistance is clamped before it is copied into
     * both max distances. Sound detection raises idleSoundInvestigation before stance 0 caps it.
     * Null stored weapons become field_8037 before the pools use them as fallbacks.
     */
    public void clamp() {
        // A NaN field of view becomes 120.0, a value of 400 becomes 360.0, and anything below 10
        // rises to 10.
        awarenessFovDegrees = Math.max(10.0, Math.min(360.0, finiteOr(awarenessFovDegrees, 120.0)));
        detectDistance = Math.max(1.0, Math.min(256.0, finiteOr(detectDistance, TaczNpcFireConfig.DEFAULT_DETECT_DISTANCE.get())));
        factionDefenseRadius = FactionDefenseAssistPolicy.clampRadius(factionDefenseRadius);
        soundGunshotRange = boundedSoundRange(soundGunshotRange, 128.0);
        soundReloadRange = boundedSoundRange(soundReloadRange, 16.0);
        soundBlockBreakRange = boundedSoundRange(soundBlockBreakRange, 24.0);
        soundBlockPlaceRange = boundedSoundRange(soundBlockPlaceRange, 16.0);
        // Long fields cannot be NaN, so they are clamped directly without finiteOr. A delay of
        // 15000 becomes 10000.
        detectToCombatMs = Math.max(0L, Math.min(10000L, detectToCombatMs));
        instantCombatAngleDegrees = Math.max(0.0, Math.min(360.0, finiteOr(instantCombatAngleDegrees,
                TaczNpcFireConfig.DEFAULT_INSTANT_COMBAT_ANGLE_DEGREES.get())));
        closeDetectionDistance = Math.max(0.0, Math.min(32.0, finiteOr(closeDetectionDistance,
                TaczNpcFireConfig.DEFAULT_CLOSE_DETECTION_DISTANCE.get())));
        detectedSoundList = cleanLimitedText(detectedSoundList, 2048);
        detectedSayText = cleanLimitedText(detectedSayText, 256);
        shootSoundList = cleanLimitedText(shootSoundList, 2048);
        shootSayText = cleanLimitedText(shootSayText, 256);
        // An enabled flag with nothing to play is switched off here. Later code can therefore rely
        // on an enabled flag meaning a non-blank list.
        if (detectedSoundList.isBlank()) detectedSoundEnabled = false;
        if (shootSoundList.isBlank()) shootSoundEnabled = false;
        idleMovementMode = TaczNpcFireMod.normalizeIdleMovementMode(idleMovementMode);
        idleHomeRadius = Math.max(0.0, Math.min(64.0, idleHomeRadius));
        idlePatrolWaitTicks = TaczNpcFireMod.clampIdlePatrolWaitTicks(idlePatrolWaitTicks);
        idleRoutePoints = cleanLimitedText(idleRoutePoints, 1024);
        idleFacingYaw = IdleFacingPolicy.normalizeYaw(idleFacingYaw);
        idleSoundInvestigation = TaczNpcFireMod.normalizeIdleSoundInvestigation(idleSoundInvestigation);
        // Sound detection needs at least the basic investigation mode.
        if (soundDetectionEnabled && idleSoundInvestigation == 0) {
            idleSoundInvestigation = 1;
        }
        idleWeaponPose = TaczNpcFireMod.normalizeIdleWeaponPose(idleWeaponPose);
        poseBindingsJson = TaczNpcPoseBindingSet.fromJson(poseBindingsJson).toJson();
        suppressionFireDurationMs = SuppressionFirePolicy.clampDurationMs(suppressionFireDurationMs);
        postSuppressionWatchMs = SuppressionFirePolicy.clampPostWatchMs(postSuppressionWatchMs);
        accuracyRampMaxAccuracy = Math.max(0.0, Math.min(100.0, Double.isFinite(accuracyRampMaxAccuracy) ? accuracyRampMaxAccuracy : 95.0));
        accuracyRampTimeMs = AccuracyRampPolicy.clampRampTimeMs(accuracyRampTimeMs);
        accuracyRampMaxRange = AccuracyRampPolicy.clampMaxRange(accuracyRampMaxRange);
        accuracyRampMinTargetSpeed = AccuracyRampPolicy.clampMinTargetSpeed(accuracyRampMinTargetSpeed);
        stance = TaczNpcFireMod.normalizeStance(stance, "policy snapshot stance");
        // Caps investigation at level 1 when stance is 0. This runs after the sound-detection
        // raise above, so sound detection combined with stance 0 ends at exactly 1.
        if (stance == 0 && idleSoundInvestigation == 2) {
            idleSoundInvestigation = 1;
        }
        advancedDefaultStance = TaczNpcFireMod.normalizeStance(advancedDefaultStance, "policy snapshot advanced default stance");
        advancedDefaultCustomNpcRetaliateType = TaczNpcFireMod.normalizeCustomNpcRetaliateType(advancedDefaultCustomNpcRetaliateType);
        advancedCondition = TaczNpcFireMod.normalizeAdvancedCondition(advancedCondition);
        advancedHealthRatio = Math.max(0.0, Math.min(1.0, advancedHealthRatio));
        advancedTargetEntityIds = cleanResourceLocationList(advancedTargetEntityIds);
        advancedTargetFaction = cleanLimitedText(advancedTargetFaction, 64);
        advancedTargetFactions = cleanLimitedTextList(advancedTargetFactions, 64);
        // Folds a lone advancedTargetFaction into an empty list, so "Raiders" alone becomes
        // ["Raiders"]. The next line pins the single field to the list head, so a list ["A","B"]
        // next to a single "C" leaves the single field as "A".
        if (advancedTargetFactions.isEmpty() && !advancedTargetFaction.isBlank()) {
            advancedTargetFactions = cleanLimitedTextList(List.of(advancedTargetFaction), 64);
        }
        advancedTargetFaction = advancedTargetFactions.isEmpty() ? "" : advancedTargetFactions.get(0);
        advancedTargetTags = cleanTagList(advancedTargetTags);
        advancedCustomNpcRetaliateType = TaczNpcFireMod.normalizeCustomNpcRetaliateType(advancedCustomNpcRetaliateType);
        // The advanced speed, spacing, distance and step bounds match their general counterparts
        // further down. When one range changes, its twin should change with it.
        advancedMoveFireWalkSpeed = Math.max(0.0, Math.min(64.0, advancedMoveFireWalkSpeed));
        advancedDefaultWalkSpeed = Math.max(0.0, Math.min(64.0, advancedDefaultWalkSpeed));
        advancedTacticalMode = TaczNpcFireMod.normalizeTacticalMode(advancedTacticalMode, "policy snapshot advanced tactical mode");
        advancedAllySpacing = Math.max(0.0, Math.min(16.0, advancedAllySpacing));
        advancedEngagementMode = TaczNpcFireMod.normalizeEngagementMode(advancedEngagementMode, "policy snapshot advanced engagement mode");
        advancedApproachDistance = Math.max(0.5, Math.min(64.0, advancedApproachDistance));
        advancedRetreatDistance = Math.max(1.0, Math.min(128.0, advancedRetreatDistance));
        advancedTacticalMoveStep = Math.max(0.5, Math.min(8.0, advancedTacticalMoveStep));
        advancedTacticalStepSpeed = Math.max(0.0, Math.min(64.0, advancedTacticalStepSpeed));
        // normalize returns the min and max as one record. Both fields are written back together,
        // so the advanced interval follows whatever ordering rule TacticalRepositionPolicy
        // enforces.
        TacticalRepositionPolicy.IntervalRange advancedRepositionRange = TacticalRepositionPolicy.normalize(
                advancedTacticalRepositionMinMs,
                advancedTacticalRepositionMaxMs);
        advancedTacticalRepositionMinMs = advancedRepositionRange.minMs();
        advancedTacticalRepositionMaxMs = advancedRepositionRange.maxMs();
        advancedRetreatFireWalkSpeed = Math.max(0.0, Math.min(64.0, advancedRetreatFireWalkSpeed));
        advancedStance = TaczNpcFireMod.normalizeStance(advancedStance, "policy snapshot advanced stance");
        // FireRateModePolicy settles the fixed, minimum and maximum rpm as a set. Each field is
        // replaced from the returned record instead of being clamped alone.
        FireRateModePolicy.Values advancedRpmValues = FireRateModePolicy.normalizePersisted(
                advancedRpmOverride, advancedRpmMin, advancedRpmMax);
        advancedRpmOverride = advancedRpmValues.fixedRpm();
        advancedRpmMin = advancedRpmValues.minRpm();
        advancedRpmMax = advancedRpmValues.maxRpm();
        // The single burst count is clamped on its own. The min and max pair goes through
        // normalizeConfiguredRange together.
        advancedBurstFireCount = BurstFireTimingPolicy.clampConfiguredShotCount(advancedBurstFireCount);
        BurstFireTimingPolicy.ShotRange advancedBurstRange = BurstFireTimingPolicy.normalizeConfiguredRange(
                advancedBurstFireMinShots,
                advancedBurstFireMaxShots);
        advancedBurstFireMinShots = advancedBurstRange.minShots();
        advancedBurstFireMaxShots = advancedBurstRange.maxShots();
        // The pause is held to 0..10000 ms. A pause of 0 forces advanced burst fire off.
        advancedBurstFirePauseMs = Math.max(0L, Math.min(10000L, advancedBurstFirePauseMs));
        if (advancedBurstFirePauseMs <= 0L) {
            advancedBurstFireEnabled = false;
        }
        // cleanPercent turns NaN or infinite accuracy into 100 and clamps it to 0..100 before
        // AccuracyRampPolicy sees it. Start and maximum accuracy are both then taken from the
        // returned range.
        advancedAccuracy = cleanPercent(advancedAccuracy);
        AccuracyRampPolicy.Range advancedAccuracyRange = AccuracyRampPolicy.normalizeRange(
                advancedAccuracy,
                advancedAccuracyRampMaxAccuracy,
                advancedAccuracyRampEnabled);
        advancedAccuracy = advancedAccuracyRange.startAccuracy();
        advancedAccuracyRampMaxAccuracy = advancedAccuracyRange.maxAccuracy();
        advancedAccuracyRampTimeMs = AccuracyRampPolicy.clampRampTimeMs(advancedAccuracyRampTimeMs);
        advancedAccuracyRampMaxRange = AccuracyRampPolicy.clampMaxRange(advancedAccuracyRampMaxRange);
        advancedAccuracyRampMinTargetSpeed = AccuracyRampPolicy.clampMinTargetSpeed(advancedAccuracyRampMinTargetSpeed);
        // This range is derived, not stored: it always equals the detectDistance clamped earlier
        // in this method.
        advancedMaxDistance = detectDistance;
        advancedMeleeSwitchRange = Math.max(0.5, Math.min(32.0, advancedMeleeSwitchRange));
        advancedReloadWalkSpeedMultiplier = Math.max(0.0, Math.min(8.0, advancedReloadWalkSpeedMultiplier));
        defaultWalkSpeed = Math.max(0.0, Math.min(64.0, defaultWalkSpeed));
        moveFireWalkSpeed = Math.max(0.0, Math.min(64.0, moveFireWalkSpeed));
        tacticalMode = TaczNpcFireMod.normalizeTacticalMode(tacticalMode, "policy snapshot tactical mode");
        allySpacing = Math.max(0.0, Math.min(16.0, allySpacing));
        engagementMode = TaczNpcFireMod.normalizeEngagementMode(engagementMode, "policy snapshot engagement mode");
        approachDistance = Math.max(0.5, Math.min(64.0, approachDistance));
        retreatDistance = Math.max(1.0, Math.min(128.0, retreatDistance));
        tacticalMoveStep = Math.max(0.5, Math.min(8.0, tacticalMoveStep));
        tacticalStepSpeed = Math.max(0.0, Math.min(64.0, tacticalStepSpeed));
        TacticalRepositionPolicy.IntervalRange repositionRange = TacticalRepositionPolicy.normalize(
                tacticalRepositionMinMs,
                tacticalRepositionMaxMs);
        tacticalRepositionMinMs = repositionRange.minMs();
        tacticalRepositionMaxMs = repositionRange.maxMs();
        retreatFireWalkSpeed = Math.max(0.0, Math.min(64.0, retreatFireWalkSpeed));
        rpmMultiplier = 1.0;
        FireRateModePolicy.Values rpmValues = FireRateModePolicy.normalizePersisted(
                rpmOverride, rpmMin, rpmMax);
        rpmOverride = rpmValues.fixedRpm();
        rpmMin = rpmValues.minRpm();
        rpmMax = rpmValues.maxRpm();
        // The general burst fields are handled the same way as the advanced ones above.
        burstFireCount = BurstFireTimingPolicy.clampConfiguredShotCount(burstFireCount);
        BurstFireTimingPolicy.ShotRange burstRange = BurstFireTimingPolicy.normalizeConfiguredRange(
                burstFireMinShots,
                burstFireMaxShots);
        burstFireMinShots = burstRange.minShots();
        burstFireMaxShots = burstRange.maxShots();
        // read() does not preset the general burst fields. A payload without the burst section
        // therefore leaves the pause at 0, and burst fire is switched off here.
        burstFirePauseMs = Math.max(0L, Math.min(10000L, burstFirePauseMs));
        if (burstFirePauseMs <= 0L) {
            burstFireEnabled = false;
        }
        accuracy = cleanPercent(accuracy);
        AccuracyRampPolicy.Range accuracyRange = AccuracyRampPolicy.normalizeRange(
                accuracy,
                accuracyRampMaxAccuracy,
                accuracyRampEnabled);
        accuracy = accuracyRange.startAccuracy();
        accuracyRampMaxAccuracy = accuracyRange.maxAccuracy();
        maxDistance = detectDistance;
        meleeSwitchRange = Math.max(0.5, Math.min(32.0, meleeSwitchRange));
        meleeDamageMode = TaczNpcFireMod.normalizeDamageMode(meleeDamageMode, "policy snapshot melee damage mode");
        // A non-finite custom damage falls back to its config default and is then held to 0..4096.
        // Knockback uses 0..16, and attack speed uses 0.1..20.
        meleeCustomDamage = Math.max(0.0, Math.min(4096.0, finiteOr(meleeCustomDamage,
                TaczNpcFireConfig.DEFAULT_MELEE_CUSTOM_DAMAGE.get())));
        meleeKnockbackMode = TaczNpcFireMod.normalizeDamageMode(meleeKnockbackMode, "policy snapshot melee knockback mode");
        meleeCustomKnockback = Math.max(0.0, Math.min(16.0, finiteOr(meleeCustomKnockback,
                TaczNpcFireConfig.DEFAULT_MELEE_CUSTOM_KNOCKBACK.get())));
        meleeAttackSpeedMode = TaczNpcFireMod.normalizeDamageMode(meleeAttackSpeedMode, "policy snapshot melee attack speed mode");
        meleeCustomAttackSpeed = Math.max(0.1, Math.min(20.0, finiteOr(meleeCustomAttackSpeed,
                TaczNpcFireConfig.DEFAULT_MELEE_CUSTOM_ATTACK_SPEED.get())));
        rangedDamageMode = TaczNpcFireMod.normalizeDamageMode(rangedDamageMode, "policy snapshot ranged damage mode");
        rangedCustomDamage = Math.max(0.0, Math.min(4096.0, finiteOr(rangedCustomDamage,
                TaczNpcFireConfig.DEFAULT_RANGED_CUSTOM_DAMAGE.get())));
        // Counts and intervals have a floor of 0, except ammoStock and ammoStockMax, which allow
        // -1. The regen interval is capped at 86,400,000 ms, which is 24 hours, and the exhaustion
        // delay at 600,000 ms.
        ammoStock = Math.max(-1, Math.min(999999, ammoStock));
        ammoStockMax = Math.max(-1, Math.min(999999, ammoStockMax));
        ammoRegenAmount = Math.max(0, Math.min(999999, ammoRegenAmount));
        ammoRegenIntervalMs = Math.max(0L, Math.min(86_400_000L, ammoRegenIntervalMs));
        ammoExhaustionRecoveryDelayMs = Math.max(0L, Math.min(600_000L, ammoExhaustionRecoveryDelayMs));
        reloadWalkSpeedMultiplier = Math.max(0.0, Math.min(8.0, reloadWalkSpeedMultiplier));
        reloadDurationMs = Math.max(0L, Math.min(30_000L, reloadDurationMs));
        reloadType = TaczNpcFireMod.normalizeReloadType(reloadType, "policy snapshot reload type");
        forceReloadShots = Math.max(1, Math.min(9999, forceReloadShots));
        forceReloadMinShots = Math.max(1, Math.min(9999, forceReloadMinShots));
        forceReloadMaxShots = Math.max(1, Math.min(9999, forceReloadMaxShots));
        // Swapping keeps both configured numbers and only puts them in order. Clamping one to the
        // other would lose a value.
        if (forceReloadMinShots > forceReloadMaxShots) {
            int swap = forceReloadMinShots;
            forceReloadMinShots = forceReloadMaxShots;
            forceReloadMaxShots = swap;
        }
        // The damage threshold may be 0, while the low-health ratio has a floor of 0.01.
        // Repeated-hit detection needs at least 2 hits, and the search radius stays within 3..12.
        coverDamageThresholdRatio = Math.max(0.0, Math.min(1.0, finiteOr(coverDamageThresholdRatio, 0.08)));
        coverLowHealthRatio = Math.max(0.01, Math.min(1.0, finiteOr(coverLowHealthRatio, 0.35)));
        coverRepeatedHitCount = Math.max(2, Math.min(20, coverRepeatedHitCount));
        coverDamageWindowMs = Math.max(250L, Math.min(30_000L, coverDamageWindowMs));
        coverSearchRadius = Math.max(3, Math.min(12, coverSearchRadius));
        coverMoveSpeed = Math.max(0.5, Math.min(64.0, finiteOr(coverMoveSpeed, 5.0)));
        coverMinReloadRemainingMs = Math.max(0L, Math.min(30_000L, coverMinReloadRemainingMs));
        coverHoldMs = Math.max(0L, Math.min(30_000L, coverHoldMs));
        coverLowHealthHoldMs = Math.max(0L, Math.min(30_000L, coverLowHealthHoldMs));
        coverCooldownMs = Math.max(0L, Math.min(120_000L, coverCooldownMs));
        // Maximum cover duration has a floor of 1000 ms, while hold and cooldown times may be 0.
        // At most 4 peek cycles are kept.
        coverMaxDurationMs = Math.max(1000L, Math.min(60_000L, coverMaxDurationMs));
        coverMaxPeekCycles = Math.max(0, Math.min(4, coverMaxPeekCycles));
        // A blank or invalid id falls back to FALLBACK_GRENADE_THROWABLE_ID or
        // FALLBACK_GRENADE_ITEM_ID. Unlike list cleaning, the id is trimmed but not lowercased.
        grenadeThrowableId = cleanResourceLocation(grenadeThrowableId, FALLBACK_GRENADE_THROWABLE_ID);
        grenadeItemId = cleanResourceLocation(grenadeItemId, FALLBACK_GRENADE_ITEM_ID);
        grenadeMinRange = Math.max(0.0, Math.min(128.0, grenadeMinRange));
        grenadeMaxRange = Math.max(0.0, Math.min(256.0, grenadeMaxRange));
        // The swap happens only when the maximum is above 0. A minimum of 10 with a maximum of 0
        // stays as it is, while 30 and 12 become 12 and 30.
        if (grenadeMinRange > grenadeMaxRange && grenadeMaxRange > 0.0) {
            double swap = grenadeMinRange;
            grenadeMinRange = grenadeMaxRange;
            grenadeMaxRange = swap;
        }
        grenadeSearchRange = Math.max(0.0, Math.min(64.0, grenadeSearchRange));
        grenadeHpRatio = Math.max(0.0, Math.min(1.0, grenadeHpRatio));
        grenadeCooldownTicks = Math.max(0L, Math.min(72000L, grenadeCooldownTicks));
        grenadeFuseTicks = Math.max(1, Math.min(7200, grenadeFuseTicks));
        grenadeDamage = Math.max(0.0, Math.min(4096.0, grenadeDamage));
        // Power stays within 0.1..4, the angle within 5..85, and the fuse is at least 1 tick.
        grenadePower = Math.max(0.1, Math.min(4.0, grenadePower));
        grenadeAngle = Math.max(5.0, Math.min(85.0, grenadeAngle));
        targetEntityIds = cleanResourceLocationList(targetEntityIds);
        targetIncludeTags = cleanTagList(targetIncludeTags);
        targetExcludeTags = cleanTagList(targetExcludeTags);
        // Null stored weapons are replaced before seedCurrentOffhandPool and cleanWeaponPool read
        // them. cleanWeaponPool uses them as fallbacks.
        storedRangedWeapon = storedRangedWeapon == null ? class_1799.field_8037 : storedRangedWeapon;
        storedMeleeWeapon = storedMeleeWeapon == null ? class_1799.field_8037 : storedMeleeWeapon;
        // Runs on every clamp, but it adds an entry only while currentLeftWeapons is empty.
        // Repeated clamps therefore do not stack copies.
        seedCurrentOffhandPool();
        // Because the stored weapon is the fallback, an empty ranged pool becomes one entry
        // holding that weapon at weight 10000.
        rangedWeaponPool = cleanWeaponPool(rangedWeaponPool, storedRangedWeapon);
        meleeWeaponPool = cleanWeaponPool(meleeWeaponPool, storedMeleeWeapon);
        skinPool = cleanSkinPool(skinPool);
        armorPool = cleanArmorPool(armorPool);
    }

    /**
     * Adds the stored offhand weapon to gunLoadout.currentLeftWeapons at full weight. All five
     * conditions must hold: dual-wielding is on, the loadout is not shared, the left side is in
     * DEFAULT mode, that list is still empty, and DwGunLoadout.isCurrentOffhandWeapon accepts the
     * stack. The list receives the form returned by
     * TaczNpcFirePolicyStore.withoutManagedOffhandMarker, not the stored stack itself.
     */
    public void seedCurrentOffhandPool() {
        if (!dualWieldTacz
                || gunLoadout.shared
                || gunLoadout.left.mode != DwGunLoadout.Mode.DEFAULT
                || !gunLoadout.currentLeftWeapons.isEmpty()
                || !DwGunLoadout.isCurrentOffhandWeapon(storedOffhandWeapon)) {
            return;
        }
        gunLoadout.currentLeftWeapons.add(new WeaponPoolEntry(
                TaczNpcFirePolicyStore.withoutManagedOffhandMarker(storedOffhandWeapon), WEAPON_POOL_PERCENT_SCALE));
    }

/**
 * Clamps this instance in place first, so calling write() changes the object's own fields. It then
 * emits values in the order read() consumes them, position by position. Any new field needs a
 * matching guarded read at the same position, because read() detects optional sections by counting
 * remaining bytes. A field inserted out of step shifts every later value. List sizes are written
 * after clamp, so they count the cleaned lists.
 */
public void write(class_9129 buffer) {
    clamp();
    buffer.method_52964(taczFireNpc);
    buffer.method_52964(enabled);
    buffer.method_52964(reload);
    buffer.method_52964(moveWhileFiring);
    buffer.method_52940(defaultWalkSpeed);
    buffer.method_52940(moveFireWalkSpeed);
    buffer.method_53002(tacticalMode);
    buffer.method_52940(tacticalMoveStep);
    buffer.method_52964(retreatFire);
    buffer.method_52940(retreatFireWalkSpeed);
    buffer.method_53002(stance);
    // A constant false fills the slot that read() consumes and discards just before advancedMode.
    // debug itself is never transmitted.
    buffer.method_52964(false);
    buffer.method_52964(advancedMode);
    buffer.method_52964(advancedDefaultGeneralEnabled);
    buffer.method_53002(advancedDefaultStance);
    buffer.method_53002(advancedDefaultCustomNpcRetaliateType);
    buffer.method_53002(advancedCondition);
    buffer.method_52940(advancedHealthRatio);
    buffer.method_53002(advancedTargetEntityIds.size());
    // Each list is written as a count followed by that many strings, with null elements sent as
    // "". read() caps these counts at 4096 for entity ids and 512 for factions and tags.
    for (String entityId : advancedTargetEntityIds) buffer.method_10814(entityId == null ? "" : entityId);
    buffer.method_10814(advancedTargetFaction == null ? "" : advancedTargetFaction);
    buffer.method_53002(advancedTargetFactions.size());
    for (String faction : advancedTargetFactions) buffer.method_10814(faction == null ? "" : faction);
    buffer.method_53002(advancedTargetTags.size());
    for (String tag : advancedTargetTags) buffer.method_10814(tag == null ? "" : tag);
    buffer.method_53002(advancedCustomNpcRetaliateType);
    buffer.method_52964(supplyAmmo);
    buffer.method_52940(rpmMultiplier);
    buffer.method_53002(rpmOverride);
    buffer.method_53002(rpmMin);
    buffer.method_53002(rpmMax);
    buffer.method_52940(accuracy);
    buffer.method_52940(maxDistance);
    buffer.method_52940(meleeSwitchRange);
    buffer.method_53002(ammoStock);
    buffer.method_53002(ammoStockMax);
    buffer.method_53002(ammoRegenAmount);
    buffer.method_52974(ammoRegenIntervalMs);
    buffer.method_52964(ammoExhaustionRecoveryEnabled);
    buffer.method_52974(ammoExhaustionRecoveryDelayMs);
    buffer.method_52940(reloadWalkSpeedMultiplier);
    buffer.method_52974(reloadDurationMs);
    buffer.method_52964(grenadeEnabled);
    buffer.method_10814(grenadeThrowableId == null ? "" : grenadeThrowableId);
    buffer.method_10814(grenadeItemId == null ? "" : grenadeItemId);
    buffer.method_52940(grenadeMinRange);
    buffer.method_52940(grenadeMaxRange);
    buffer.method_52940(grenadeSearchRange);
    buffer.method_52940(grenadeHpRatio);
    buffer.method_52974(grenadeCooldownTicks);
    buffer.method_53002(grenadeFuseTicks);
    buffer.method_52940(grenadePower);
    buffer.method_52940(grenadeAngle);
    buffer.method_53002(targetEntityIds.size());
    for (String entityId : targetEntityIds) buffer.method_10814(entityId == null ? "" : entityId);
    buffer.method_52964(targetTagRulesEnabled);
    buffer.method_52964(targetTagsAttackSameFaction);
    buffer.method_53002(targetIncludeTags.size());
    for (String tag : targetIncludeTags) buffer.method_10814(tag == null ? "" : tag);
    buffer.method_53002(targetExcludeTags.size());
    for (String tag : targetExcludeTags) buffer.method_10814(tag == null ? "" : tag);
    // Both stored weapons go through class_1799.field_49268. Null becomes field_8037, so encode
    // always receives a value.
    class_1799.field_49268.encode(buffer, storedRangedWeapon == null ? class_1799.field_8037 : storedRangedWeapon);
    class_1799.field_49268.encode(buffer, storedMeleeWeapon == null ? class_1799.field_8037 : storedMeleeWeapon);
    // The write helpers clean each pool again. The weapon pools get field_8037 as the fallback
    // here, not the stored weapon.
    writeWeaponPool(buffer, rangedWeaponPool);
    writeWeaponPool(buffer, meleeWeaponPool);
    writeSkinPool(buffer, skinPool);
    writeArmorPool(buffer, armorPool);
    buffer.method_52964(rangedWeaponPoolApplyOnChunkLoad);
    buffer.method_52964(rangedWeaponPoolApplyOnInitEvent);
    buffer.method_52964(meleeWeaponPoolApplyOnChunkLoad);
    buffer.method_52964(meleeWeaponPoolApplyOnInitEvent);
    buffer.method_52964(skinPoolApplyOnChunkLoad);
    buffer.method_52964(skinPoolApplyOnInitEvent);
    buffer.method_52964(armorPoolApplyOnInitEvent);
    // From here on, read() treats each group as optional and guards it with a remaining-byte check
    // sized to that group. This boolean, int and long are the 13 bytes it tests for.
    buffer.method_52964(burstFireEnabled);
    buffer.method_53002(burstFireCount);
    buffer.method_52974(burstFirePauseMs);
    buffer.method_52940(tacticalStepSpeed);
    buffer.method_52940(allySpacing);
    buffer.method_53002(engagementMode);
    buffer.method_52940(approachDistance);
    buffer.method_52940(retreatDistance);
    // These 23 values form the 135-byte advanced block: 3 booleans, 7 ints and 13 eight-byte
    // values, which gives 3 + 28 + 104.
    buffer.method_52964(advancedMoveWhileFiring);
    buffer.method_52940(advancedDefaultWalkSpeed);
    buffer.method_52940(advancedMoveFireWalkSpeed);
    buffer.method_53002(advancedTacticalMode);
    buffer.method_52940(advancedAllySpacing);
    buffer.method_53002(advancedEngagementMode);
    buffer.method_52940(advancedApproachDistance);
    buffer.method_52940(advancedRetreatDistance);
    buffer.method_52940(advancedTacticalMoveStep);
    buffer.method_52940(advancedTacticalStepSpeed);
    buffer.method_52964(advancedRetreatFire);
    buffer.method_52940(advancedRetreatFireWalkSpeed);
    buffer.method_53002(advancedStance);
    buffer.method_53002(advancedRpmOverride);
    buffer.method_53002(advancedRpmMin);
    buffer.method_53002(advancedRpmMax);
    buffer.method_52964(advancedBurstFireEnabled);
    buffer.method_53002(advancedBurstFireCount);
    buffer.method_52974(advancedBurstFirePauseMs);
    buffer.method_52940(advancedAccuracy);
    buffer.method_52940(advancedMaxDistance);
    buffer.method_52940(advancedMeleeSwitchRange);
    buffer.method_52940(advancedReloadWalkSpeedMultiplier);
    buffer.method_52964(visualAlertIcons);
    buffer.method_53002(idleMovementMode);
    buffer.method_52940(idleHomeRadius);
    buffer.method_52964(idleVisualScan);
    buffer.method_53002(idleSoundInvestigation);
    buffer.method_52964(idleDamageAlert);
    buffer.method_52964(idleLastSeenMemory);
    buffer.method_52940(awarenessFovDegrees);
    // Strings have no fixed size, so read() guards each one only by checking that some bytes
    // remain.
    buffer.method_10814(idleRoutePoints == null ? "" : idleRoutePoints);
    buffer.method_52940(detectDistance);
    buffer.method_52974(detectToCombatMs);
    buffer.method_52940(instantCombatAngleDegrees);
    buffer.method_10814(detectedSoundList == null ? "" : detectedSoundList);
    buffer.method_10814(detectedSayText == null ? "" : detectedSayText);
    buffer.method_10814(shootSoundList == null ? "" : shootSoundList);
    buffer.method_10814(shootSayText == null ? "" : shootSayText);
    buffer.method_53002(idleWeaponPose);
    buffer.method_53002(idlePatrolWaitTicks);
    buffer.method_52964(closeDetectionEnabled);
    buffer.method_52940(closeDetectionDistance);
    buffer.method_53002(meleeDamageMode);
    buffer.method_52940(meleeCustomDamage);
    buffer.method_53002(rangedDamageMode);
    buffer.method_52940(rangedCustomDamage);
    buffer.method_53002(reloadType);
    buffer.method_53002(forceReloadShots);
    buffer.method_53002(forceReloadMinShots);
    buffer.method_53002(forceReloadMaxShots);
    buffer.method_53002(meleeKnockbackMode);
    buffer.method_52940(meleeCustomKnockback);
    buffer.method_53002(meleeAttackSpeedMode);
    buffer.method_52940(meleeCustomAttackSpeed);
    buffer.method_52964(detectedSoundEnabled);
    buffer.method_52964(shootSoundEnabled);
    buffer.method_52964(soundDetectionEnabled);
    buffer.method_52940(soundGunshotRange);
    buffer.method_52940(soundReloadRange);
    buffer.method_52940(soundBlockBreakRange);
    buffer.method_52940(soundBlockPlaceRange);
    buffer.method_52964(ammoAwareSwitching);
    buffer.method_52964(fallbackToMelee);
    buffer.method_52964(fallbackToUnarmed);
    buffer.method_52964(betterCombatCompatibility);
    // The cover group up to coverMaxPeekCycles is 82 bytes: 6 booleans, 2 doubles, 3 ints and 6
    // longs. Move speed and the grenade flag follow as separate groups.
    buffer.method_52964(coverEnabled);
    buffer.method_52964(coverOnReload);
    buffer.method_52964(coverOnDamage);
    buffer.method_52964(coverOnLowHealth);
    buffer.method_52964(coverOnRepeatedDamage);
    buffer.method_52964(coverPeekEnabled);
    buffer.method_52940(coverDamageThresholdRatio);
    buffer.method_52940(coverLowHealthRatio);
    buffer.method_53002(coverRepeatedHitCount);
    buffer.method_52974(coverDamageWindowMs);
    buffer.method_53002(coverSearchRadius);
    buffer.method_52974(coverMinReloadRemainingMs);
    buffer.method_52974(coverHoldMs);
    buffer.method_52974(coverLowHealthHoldMs);
    buffer.method_52974(coverCooldownMs);
    buffer.method_52974(coverMaxDurationMs);
    buffer.method_53002(coverMaxPeekCycles);
    buffer.method_52940(coverMoveSpeed);
    buffer.method_52964(coverOnGrenade);
    buffer.method_52964(suppressionFireEnabled);
    buffer.method_52974(suppressionFireDurationMs);
    buffer.method_52964(factionDefenseEnabled);
    buffer.method_52940(factionDefenseRadius);
    buffer.method_52974(postSuppressionWatchMs);
    buffer.method_52964(accuracyRampEnabled);
    buffer.method_52940(accuracyRampMaxAccuracy);
    buffer.method_52974(accuracyRampTimeMs);
    buffer.method_52940(accuracyRampMaxRange);
    buffer.method_52940(accuracyRampMinTargetSpeed);
    buffer.method_53002(burstFireMinShots);
    buffer.method_53002(burstFireMaxShots);
    buffer.method_53002(advancedBurstFireMinShots);
    buffer.method_53002(advancedBurstFireMaxShots);
    buffer.method_52974(tacticalRepositionMinMs);
    buffer.method_52974(tacticalRepositionMaxMs);
    buffer.method_52974(advancedTacticalRepositionMinMs);
    buffer.method_52974(advancedTacticalRepositionMaxMs);
    buffer.method_52964(advancedAccuracyRampEnabled);
    buffer.method_52940(advancedAccuracyRampMaxAccuracy);
    buffer.method_52974(advancedAccuracyRampTimeMs);
    buffer.method_52940(advancedAccuracyRampMaxRange);
    buffer.method_52940(advancedAccuracyRampMinTargetSpeed);
    buffer.method_10814(poseBindingsJson == null ? "" : poseBindingsJson);
    buffer.method_52964(idleFacingEnabled);
    buffer.method_52940(idleFacingYaw);
    buffer.method_52940(grenadeDamage);
    // The dual-wield section is only appended when it carries data.
    if (dualWieldTacz || !storedOffhandWeapon.method_7960() || gunLoadout.hasData()) {
        buffer.method_52964(dualWieldTacz);
        class_1799.field_49268.encode(buffer, storedOffhandWeapon);
        if (gunLoadout.hasData()) {
            // The loadout is appended only when hasData() is true. read() takes any bytes left
            // after the offhand stack as the loadout, so nothing may be written after this.
            buffer.method_10794(gunLoadout.write(buffer.method_56349()));
        }
    }
}

/**
 * First presets defaults for fields that live in optional sections. Then it reads the fixed prefix
 * unconditionally, and each later section only when enough bytes remain. Sections missing from a
 * shorter payload keep their presets or are derived from fields already read, and clamp() runs
 * last. The general burst fields are not preset, so without their section they start as false and
 * 0.
 */
public static TaczNpcFirePolicySnapshot read(class_9129 buffer) {
    TaczNpcFirePolicySnapshot snapshot = new TaczNpcFirePolicySnapshot();
    snapshot.visualAlertIcons = true;
    snapshot.awarenessFovDegrees = 120.0;
    snapshot.detectDistance = TaczNpcFireConfig.DEFAULT_DETECT_DISTANCE.get();
    snapshot.detectToCombatMs = TaczNpcFireConfig.DEFAULT_DETECT_TO_COMBAT_MS.get();
    snapshot.instantCombatAngleDegrees = TaczNpcFireConfig.DEFAULT_INSTANT_COMBAT_ANGLE_DEGREES.get();
    snapshot.poseBindingsJson = TaczNpcPoseBindingSet.defaults().toJson();
    snapshot.closeDetectionEnabled = TaczNpcFireConfig.DEFAULT_CLOSE_DETECTION_ENABLED.get();
    snapshot.closeDetectionDistance = TaczNpcFireConfig.DEFAULT_CLOSE_DETECTION_DISTANCE.get();
    snapshot.soundDetectionEnabled = false;
    snapshot.soundGunshotRange = 128.0;
    snapshot.soundReloadRange = 16.0;
    snapshot.soundBlockBreakRange = 24.0;
    snapshot.soundBlockPlaceRange = 16.0;
    snapshot.detectedSoundEnabled = false;
    snapshot.detectedSoundList = "";
    snapshot.detectedSayText = "";
    snapshot.shootSoundEnabled = false;
    snapshot.shootSoundList = "";
    snapshot.shootSayText = "";
    snapshot.idleMovementMode = 0;
    snapshot.idleHomeRadius = 8.0;
    snapshot.idlePatrolWaitTicks = 18;
    snapshot.idleRoutePoints = "";
    snapshot.idleFacingEnabled = false;
    snapshot.idleFacingYaw = 0.0;
    snapshot.idleVisualScan = true;
    snapshot.idleSoundInvestigation = 0;
    snapshot.idleWeaponPose = 0;
    snapshot.idleDamageAlert = true;
    snapshot.factionDefenseEnabled = false;
    snapshot.factionDefenseRadius = 32.0;
    snapshot.idleLastSeenMemory = false;
    snapshot.suppressionFireEnabled = false;
    snapshot.suppressionFireDurationMs = 2000L;
    snapshot.postSuppressionWatchMs = 1500L;
    snapshot.accuracyRampEnabled = false;
    snapshot.accuracyRampMaxAccuracy = 95.0;
    snapshot.accuracyRampTimeMs = 4000L;
    snapshot.accuracyRampMaxRange = 32.0;
    snapshot.accuracyRampMinTargetSpeed = 0.02;
    snapshot.meleeDamageMode = TaczNpcFireMod.normalizeDamageMode(TaczNpcFireConfig.DEFAULT_MELEE_DAMAGE_MODE.get(), "config default melee damage mode");
    snapshot.meleeCustomDamage = TaczNpcFireConfig.DEFAULT_MELEE_CUSTOM_DAMAGE.get();
    snapshot.meleeKnockbackMode = TaczNpcFireMod.normalizeDamageMode(TaczNpcFireConfig.DEFAULT_MELEE_KNOCKBACK_MODE.get(), "config default melee knockback mode");
    snapshot.meleeCustomKnockback = TaczNpcFireConfig.DEFAULT_MELEE_CUSTOM_KNOCKBACK.get();
    snapshot.meleeAttackSpeedMode = TaczNpcFireMod.normalizeDamageMode(TaczNpcFireConfig.DEFAULT_MELEE_ATTACK_SPEED_MODE.get(), "config default melee attack speed mode");
    snapshot.meleeCustomAttackSpeed = TaczNpcFireConfig.DEFAULT_MELEE_CUSTOM_ATTACK_SPEED.get();
    snapshot.betterCombatCompatibility = TaczNpcFireConfig.DEFAULT_BETTER_COMBAT_COMPATIBILITY.get();
    applyCoverDefaults(snapshot);
    snapshot.rangedDamageMode = TaczNpcFireMod.normalizeDamageMode(TaczNpcFireConfig.DEFAULT_RANGED_DAMAGE_MODE.get(), "config default ranged damage mode");
    snapshot.rangedCustomDamage = TaczNpcFireConfig.DEFAULT_RANGED_CUSTOM_DAMAGE.get();
    snapshot.reloadType = TaczNpcFireMod.normalizeReloadType(TaczNpcFireConfig.DEFAULT_RELOAD_TYPE.get(), "config default reload type");
    snapshot.forceReloadShots = TaczNpcFireConfig.DEFAULT_FORCE_RELOAD_SHOTS.get();
    snapshot.forceReloadMinShots = TaczNpcFireConfig.DEFAULT_FORCE_RELOAD_MIN_SHOTS.get();
    snapshot.forceReloadMaxShots = TaczNpcFireConfig.DEFAULT_FORCE_RELOAD_MAX_SHOTS.get();
    snapshot.ammoAwareSwitching = false;
    snapshot.fallbackToMelee = true;
    snapshot.fallbackToUnarmed = true;
    snapshot.grenadeDamage = TaczNpcFireConfig.DEFAULT_GRENADE_DAMAGE.get();
    snapshot.taczFireNpc = buffer.readBoolean();
    snapshot.enabled = buffer.readBoolean();
    snapshot.reload = buffer.readBoolean();
    snapshot.moveWhileFiring = buffer.readBoolean();
    snapshot.defaultWalkSpeed = buffer.readDouble();
    snapshot.moveFireWalkSpeed = buffer.readDouble();
    snapshot.tacticalMode = buffer.readInt();
    snapshot.tacticalMoveStep = buffer.readDouble();
    // These fields are preset between fixed reads because they sit in optional sections. They are
    // overwritten only when their sections are present.
    snapshot.tacticalStepSpeed = TaczNpcFireConfig.DEFAULT_TACTICAL_STEP_SPEED.get();
    snapshot.tacticalRepositionMinMs = 1000L;
    snapshot.tacticalRepositionMaxMs = 3000L;
    snapshot.allySpacing = TaczNpcFireConfig.DEFAULT_ALLY_SPACING.get();
    snapshot.engagementMode = TaczNpcFireMod.normalizeEngagementMode(TaczNpcFireConfig.DEFAULT_ENGAGEMENT_MODE.get(), "config default engagement mode");
    snapshot.approachDistance = TaczNpcFireConfig.DEFAULT_APPROACH_DISTANCE.get();
    snapshot.retreatDistance = TaczNpcFireConfig.DEFAULT_RETREAT_DISTANCE.get();
    snapshot.retreatFire = buffer.readBoolean();
    snapshot.retreatFireWalkSpeed = buffer.readDouble();
    snapshot.stance = buffer.readInt();
    // Consumes the slot that write() fills with a constant false. The value is dropped, and debug
    // stays false.
    buffer.readBoolean();
    snapshot.debug = false;
    snapshot.advancedMode = buffer.readBoolean();
    snapshot.advancedDefaultGeneralEnabled = buffer.readBoolean();
    snapshot.advancedDefaultStance = buffer.readInt();
    snapshot.advancedDefaultCustomNpcRetaliateType = buffer.readInt();
    snapshot.advancedCondition = buffer.readInt();
    snapshot.advancedHealthRatio = buffer.readDouble();
    // Counts from the buffer are clamped to 0..4096, or 0..512 for factions and tags, before a
    // list is allocated. Strings are limited to 128 characters, or 64 for tags.
    int advancedTargetCount = Math.max(0, Math.min(4096, buffer.readInt()));
    snapshot.advancedTargetEntityIds = new ArrayList<>(advancedTargetCount);
    for (int i = 0; i < advancedTargetCount; i++) snapshot.advancedTargetEntityIds.add(buffer.method_10800(128));
    snapshot.advancedTargetFaction = buffer.method_10800(128);
    int advancedFactionCount = Math.max(0, Math.min(512, buffer.readInt()));
    snapshot.advancedTargetFactions = new ArrayList<>(advancedFactionCount);
    for (int i = 0; i < advancedFactionCount; i++) snapshot.advancedTargetFactions.add(buffer.method_10800(128));
    int advancedTagCount = Math.max(0, Math.min(512, buffer.readInt()));
    snapshot.advancedTargetTags = new ArrayList<>(advancedTagCount);
    for (int i = 0; i < advancedTagCount; i++) snapshot.advancedTargetTags.add(buffer.method_10800(64));
    snapshot.advancedCustomNpcRetaliateType = buffer.readInt();
    snapshot.supplyAmmo = buffer.readBoolean();
    snapshot.rpmMultiplier = buffer.readDouble();
    snapshot.rpmOverride = buffer.readInt();
    snapshot.rpmMin = buffer.readInt();
    snapshot.rpmMax = buffer.readInt();
    snapshot.accuracy = buffer.readDouble();
    snapshot.maxDistance = buffer.readDouble();
    snapshot.meleeSwitchRange = buffer.readDouble();
    snapshot.ammoStock = buffer.readInt();
    snapshot.ammoStockMax = buffer.readInt();
    snapshot.ammoRegenAmount = buffer.readInt();
    snapshot.ammoRegenIntervalMs = buffer.readLong();
    snapshot.ammoExhaustionRecoveryEnabled = buffer.readBoolean();
    snapshot.ammoExhaustionRecoveryDelayMs = buffer.readLong();
    snapshot.reloadWalkSpeedMultiplier = buffer.readDouble();
    snapshot.reloadDurationMs = buffer.readLong();
    snapshot.grenadeEnabled = buffer.readBoolean();
    snapshot.grenadeThrowableId = buffer.method_10800(128);
    snapshot.grenadeItemId = buffer.method_10800(128);
    snapshot.grenadeMinRange = buffer.readDouble();
    snapshot.grenadeMaxRange = buffer.readDouble();
    snapshot.grenadeSearchRange = buffer.readDouble();
    snapshot.grenadeHpRatio = buffer.readDouble();
    snapshot.grenadeCooldownTicks = buffer.readLong();
    snapshot.grenadeFuseTicks = buffer.readInt();
    snapshot.grenadePower = buffer.readDouble();
    snapshot.grenadeAngle = buffer.readDouble();
    int targetCount = Math.max(0, Math.min(4096, buffer.readInt()));
    snapshot.targetEntityIds = new ArrayList<>(targetCount);
    for (int i = 0; i < targetCount; i++) snapshot.targetEntityIds.add(buffer.method_10800(128));
    snapshot.targetTagRulesEnabled = buffer.readBoolean();
    snapshot.targetTagsAttackSameFaction = buffer.readBoolean();
    int includeTagCount = Math.max(0, Math.min(512, buffer.readInt()));
    snapshot.targetIncludeTags = new ArrayList<>(includeTagCount);
    for (int i = 0; i < includeTagCount; i++) snapshot.targetIncludeTags.add(buffer.method_10800(64));
    int excludeTagCount = Math.max(0, Math.min(512, buffer.readInt()));
    snapshot.targetExcludeTags = new ArrayList<>(excludeTagCount);
    for (int i = 0; i < excludeTagCount; i++) snapshot.targetExcludeTags.add(buffer.method_10800(64));
    // Stacks are decoded in the same order write() encoded them: ranged, then melee, then the four
    // pools.
    snapshot.storedRangedWeapon = class_1799.field_49268.decode(buffer);
    snapshot.storedMeleeWeapon = class_1799.field_49268.decode(buffer);
    snapshot.rangedWeaponPool = readWeaponPool(buffer);
    snapshot.meleeWeaponPool = readWeaponPool(buffer);
    snapshot.skinPool = readSkinPool(buffer);
    snapshot.armorPool = readArmorPool(buffer);
    snapshot.rangedWeaponPoolApplyOnChunkLoad = buffer.readBoolean();
    snapshot.rangedWeaponPoolApplyOnInitEvent = buffer.readBoolean();
    snapshot.meleeWeaponPoolApplyOnChunkLoad = buffer.readBoolean();
    snapshot.meleeWeaponPoolApplyOnInitEvent = buffer.readBoolean();
    snapshot.skinPoolApplyOnChunkLoad = buffer.readBoolean();
    snapshot.skinPoolApplyOnInitEvent = buffer.readBoolean();
    snapshot.armorPoolApplyOnInitEvent = buffer.readBoolean();
    // Later sections are optional so shorter payloads from older versions still decode.
    if (buffer.readableBytes() >= 13) {
        snapshot.burstFireEnabled = buffer.readBoolean();
        snapshot.burstFireCount = buffer.readInt();
        snapshot.burstFirePauseMs = buffer.readLong();
    }
    if (buffer.readableBytes() >= 8) {
        snapshot.tacticalStepSpeed = buffer.readDouble();
    }
    // 28 bytes is 8 + 4 + 8 + 8. Without this section, migrateDistanceAiFromLegacyMode derives
    // spacing and engagement mode from the tacticalMode read in the fixed prefix.
    if (buffer.readableBytes() >= 28) {
        snapshot.allySpacing = buffer.readDouble();
        snapshot.engagementMode = buffer.readInt();
        snapshot.approachDistance = buffer.readDouble();
        snapshot.retreatDistance = buffer.readDouble();
    } else {
        snapshot.migrateDistanceAiFromLegacyMode();
    }
    // 135 bytes is the whole advanced block. Without it, the advanced fields copy the general ones
    // read so far. The general accuracy ramp still holds its presets at this point, and the
    // advanced ramp is settled later at its own 33-byte check.
    if (buffer.readableBytes() >= 135) {
        snapshot.advancedMoveWhileFiring = buffer.readBoolean();
        snapshot.advancedDefaultWalkSpeed = buffer.readDouble();
        snapshot.advancedMoveFireWalkSpeed = buffer.readDouble();
        snapshot.advancedTacticalMode = buffer.readInt();
        snapshot.advancedAllySpacing = buffer.readDouble();
        snapshot.advancedEngagementMode = buffer.readInt();
        snapshot.advancedApproachDistance = buffer.readDouble();
        snapshot.advancedRetreatDistance = buffer.readDouble();
        snapshot.advancedTacticalMoveStep = buffer.readDouble();
        snapshot.advancedTacticalStepSpeed = buffer.readDouble();
        snapshot.advancedRetreatFire = buffer.readBoolean();
        snapshot.advancedRetreatFireWalkSpeed = buffer.readDouble();
        snapshot.advancedStance = buffer.readInt();
        snapshot.advancedRpmOverride = buffer.readInt();
        snapshot.advancedRpmMin = buffer.readInt();
        snapshot.advancedRpmMax = buffer.readInt();
        snapshot.advancedBurstFireEnabled = buffer.readBoolean();
        snapshot.advancedBurstFireCount = buffer.readInt();
        snapshot.advancedBurstFirePauseMs = buffer.readLong();
        snapshot.advancedAccuracy = buffer.readDouble();
        snapshot.advancedMaxDistance = buffer.readDouble();
        snapshot.advancedMeleeSwitchRange = buffer.readDouble();
        snapshot.advancedReloadWalkSpeedMultiplier = buffer.readDouble();
    } else {
        snapshot.copyGeneralPolicyToAdvanced();
    }
    if (buffer.readableBytes() >= 1) {
        snapshot.visualAlertIcons = buffer.readBoolean();
    }
    // 19 bytes is an int, a double, a boolean, an int and two booleans: 4 + 8 + 1 + 4 + 1 + 1.
    if (buffer.readableBytes() >= 19) {
        snapshot.idleMovementMode = buffer.readInt();
        snapshot.idleHomeRadius = buffer.readDouble();
        snapshot.idleVisualScan = buffer.readBoolean();
        snapshot.idleSoundInvestigation = buffer.readInt();
        snapshot.idleDamageAlert = buffer.readBoolean();
        snapshot.idleLastSeenMemory = buffer.readBoolean();
    }
    if (buffer.readableBytes() >= 8) {
        snapshot.awarenessFovDegrees = buffer.readDouble();
    }
    // The string read's own limit, 1024 characters here, bounds the length. The guard only
    // confirms that a byte remains.
    if (buffer.readableBytes() > 0) {
        snapshot.idleRoutePoints = buffer.method_10800(1024);
    }
    // Three eight-byte values: detect distance, delay and angle.
    if (buffer.readableBytes() >= 24) {
        snapshot.detectDistance = buffer.readDouble();
        snapshot.detectToCombatMs = buffer.readLong();
        snapshot.instantCombatAngleDegrees = buffer.readDouble();
    }
    if (buffer.readableBytes() > 0) {
        snapshot.detectedSoundList = buffer.method_10800(2048);
    }
    if (buffer.readableBytes() > 0) {
        snapshot.detectedSayText = buffer.method_10800(256);
    }
    if (buffer.readableBytes() > 0) {
        snapshot.shootSoundList = buffer.method_10800(2048);
    }
    if (buffer.readableBytes() > 0) {
        snapshot.shootSayText = buffer.method_10800(256);
    }
    if (buffer.readableBytes() >= 4) {
        snapshot.idleWeaponPose = buffer.readInt();
    }
    if (buffer.readableBytes() >= 4) {
        snapshot.idlePatrolWaitTicks = buffer.readInt();
    }
    // 9 bytes is a boolean plus a double.
    if (buffer.readableBytes() >= 9) {
        snapshot.closeDetectionEnabled = buffer.readBoolean();
        snapshot.closeDetectionDistance = buffer.readDouble();
    }
    // 24 bytes is two ints and two doubles, alternating mode and custom value for melee and then
    // ranged.
    if (buffer.readableBytes() >= 24) {
        snapshot.meleeDamageMode = buffer.readInt();
        snapshot.meleeCustomDamage = buffer.readDouble();
        snapshot.rangedDamageMode = buffer.readInt();
        snapshot.rangedCustomDamage = buffer.readDouble();
    }
    if (buffer.readableBytes() >= 16) {
        snapshot.reloadType = buffer.readInt();
        snapshot.forceReloadShots = buffer.readInt();
        snapshot.forceReloadMinShots = buffer.readInt();
        snapshot.forceReloadMaxShots = buffer.readInt();
    }
    if (buffer.readableBytes() >= 24) {
        snapshot.meleeKnockbackMode = buffer.readInt();
        snapshot.meleeCustomKnockback = buffer.readDouble();
        snapshot.meleeAttackSpeedMode = buffer.readInt();
        snapshot.meleeCustomAttackSpeed = buffer.readDouble();
    }
    // Without the two flags, each sound counts as enabled when its list is non-blank. clamp()
    // keeps that result unchanged.
    if (buffer.readableBytes() >= 2) {
        snapshot.detectedSoundEnabled = buffer.readBoolean();
        snapshot.shootSoundEnabled = buffer.readBoolean();
    } else {
        snapshot.detectedSoundEnabled = snapshot.detectedSoundList != null && !snapshot.detectedSoundList.isBlank();
        snapshot.shootSoundEnabled = snapshot.shootSoundList != null && !snapshot.shootSoundList.isBlank();
    }
    // 33 bytes is one boolean plus four doubles.
    if (buffer.readableBytes() >= 33) {
        snapshot.soundDetectionEnabled = buffer.readBoolean();
        snapshot.soundGunshotRange = buffer.readDouble();
        snapshot.soundReloadRange = buffer.readDouble();
        snapshot.soundBlockBreakRange = buffer.readDouble();
        snapshot.soundBlockPlaceRange = buffer.readDouble();
    }
    if (buffer.readableBytes() >= 3) {
        snapshot.ammoAwareSwitching = buffer.readBoolean();
        snapshot.fallbackToMelee = buffer.readBoolean();
        snapshot.fallbackToUnarmed = buffer.readBoolean();
    }
    if (buffer.readableBytes() > 0) {
        snapshot.betterCombatCompatibility = buffer.readBoolean();
    }
    // 82 bytes matches the cover group write() emits: 6 + 16 + 12 + 48.
    if (buffer.readableBytes() >= 82) {
        snapshot.coverEnabled = buffer.readBoolean();
        snapshot.coverOnReload = buffer.readBoolean();
        snapshot.coverOnDamage = buffer.readBoolean();
        snapshot.coverOnLowHealth = buffer.readBoolean();
        snapshot.coverOnRepeatedDamage = buffer.readBoolean();
        snapshot.coverPeekEnabled = buffer.readBoolean();
        snapshot.coverDamageThresholdRatio = buffer.readDouble();
        snapshot.coverLowHealthRatio = buffer.readDouble();
        snapshot.coverRepeatedHitCount = buffer.readInt();
        snapshot.coverDamageWindowMs = buffer.readLong();
        snapshot.coverSearchRadius = buffer.readInt();
        snapshot.coverMinReloadRemainingMs = buffer.readLong();
        snapshot.coverHoldMs = buffer.readLong();
        snapshot.coverLowHealthHoldMs = buffer.readLong();
        snapshot.coverCooldownMs = buffer.readLong();
        snapshot.coverMaxDurationMs = buffer.readLong();
        snapshot.coverMaxPeekCycles = buffer.readInt();
    }
    if (buffer.readableBytes() >= 8) {
        snapshot.coverMoveSpeed = buffer.readDouble();
    }
    if (buffer.readableBytes() >= 1) {
        snapshot.coverOnGrenade = buffer.readBoolean();
    }
    if (buffer.readableBytes() >= 9) {
        snapshot.suppressionFireEnabled = buffer.readBoolean();
        snapshot.suppressionFireDurationMs = buffer.readLong();
    }
    if (buffer.readableBytes() >= 1) {
        snapshot.factionDefenseEnabled = buffer.readBoolean();
    }
    if (buffer.readableBytes() >= 8) {
        snapshot.factionDefenseRadius = buffer.readDouble();
    }
    if (buffer.readableBytes() >= 8) {
        snapshot.postSuppressionWatchMs = buffer.readLong();
    }
    // 33 bytes is a boolean followed by a double, a long and two doubles.
    if (buffer.readableBytes() >= 33) {
        snapshot.accuracyRampEnabled = buffer.readBoolean();
        snapshot.accuracyRampMaxAccuracy = buffer.readDouble();
        snapshot.accuracyRampTimeMs = buffer.readLong();
        snapshot.accuracyRampMaxRange = buffer.readDouble();
        snapshot.accuracyRampMinTargetSpeed = buffer.readDouble();
    }
    // Without these four ints, each min and max copies its single burst count, so a count of 3
    // gives min 3 and max 3.
    if (buffer.readableBytes() >= 16) {
        snapshot.burstFireMinShots = buffer.readInt();
        snapshot.burstFireMaxShots = buffer.readInt();
        snapshot.advancedBurstFireMinShots = buffer.readInt();
        snapshot.advancedBurstFireMaxShots = buffer.readInt();
    } else {
        snapshot.burstFireMinShots = snapshot.burstFireCount;
        snapshot.burstFireMaxShots = snapshot.burstFireCount;
        snapshot.advancedBurstFireMinShots = snapshot.advancedBurstFireCount;
        snapshot.advancedBurstFireMaxShots = snapshot.advancedBurstFireCount;
    }
    // Without these four longs, the general interval keeps its 1000..3000 ms preset, and the
    // advanced interval copies it.
    if (buffer.readableBytes() >= 32) {
        snapshot.tacticalRepositionMinMs = buffer.readLong();
        snapshot.tacticalRepositionMaxMs = buffer.readLong();
        snapshot.advancedTacticalRepositionMinMs = buffer.readLong();
        snapshot.advancedTacticalRepositionMaxMs = buffer.readLong();
    } else {
        snapshot.advancedTacticalRepositionMinMs = snapshot.tacticalRepositionMinMs;
        snapshot.advancedTacticalRepositionMaxMs = snapshot.tacticalRepositionMaxMs;
    }
    // Without the advanced ramp, it copies the general ramp. By now the general ramp holds values
    // from its own section when that section was present.
    if (buffer.readableBytes() >= 33) {
        snapshot.advancedAccuracyRampEnabled = buffer.readBoolean();
        snapshot.advancedAccuracyRampMaxAccuracy = buffer.readDouble();
        snapshot.advancedAccuracyRampTimeMs = buffer.readLong();
        snapshot.advancedAccuracyRampMaxRange = buffer.readDouble();
        snapshot.advancedAccuracyRampMinTargetSpeed = buffer.readDouble();
    } else {
        snapshot.copyGeneralAccuracyRampToAdvanced();
    }
    if (buffer.readableBytes() > 0) {
        snapshot.poseBindingsJson = buffer.method_10800(65535);
    }
    if (buffer.readableBytes() >= 9) {
        snapshot.idleFacingEnabled = buffer.readBoolean();
        snapshot.idleFacingYaw = buffer.readDouble();
    }
    if (buffer.readableBytes() >= 8) {
        snapshot.grenadeDamage = buffer.readDouble();
    }
    // A stack's encoding has no fixed size, so any leftover byte is taken as the start of the
    // dual-wield flag and offhand stack.
    if (buffer.isReadable()) {
        snapshot.dualWieldTacz = buffer.readBoolean();
        snapshot.storedOffhandWeapon = class_1799.field_49268.decode(buffer);
    }
    if (buffer.isReadable()) {
        snapshot.gunLoadout = DwGunLoadout.read(buffer.method_10798(), buffer.method_56349());
    }
    // Clamping the decoded result keeps out-of-range values from a sender out of the snapshot. It
    // also seeds the offhand pool from the decoded stack.
    snapshot.clamp();
    return snapshot;
}

    /**
     * A non-finite range becomes the fallback, then every range is held to 1..256. An infinite
     * gunshot range becomes 128, and 0.5 becomes 1.
     */
    private static double boundedSoundRange(double value, double fallback) {
        double clean = Double.isFinite(value) ? value : fallback;
        return Math.max(1.0, Math.min(256.0, clean));
    }

    /**
     * Copies the general movement, fire-rate, burst, accuracy, ramp and range settings into their
     * advanced twins. Targeting, condition, retaliate-type and default-stance fields are left
     * alone. Values are copied as they stand, without clamping.
     */
    public void copyGeneralPolicyToAdvanced() {
        advancedMoveWhileFiring = moveWhileFiring;
        advancedDefaultWalkSpeed = defaultWalkSpeed;
        advancedMoveFireWalkSpeed = moveFireWalkSpeed;
        advancedTacticalMode = tacticalMode;
        advancedAllySpacing = allySpacing;
        advancedEngagementMode = engagementMode;
        advancedApproachDistance = approachDistance;
        advancedRetreatDistance = retreatDistance;
        advancedTacticalMoveStep = tacticalMoveStep;
        advancedTacticalStepSpeed = tacticalStepSpeed;
        advancedTacticalRepositionMinMs = tacticalRepositionMinMs;
        advancedTacticalRepositionMaxMs = tacticalRepositionMaxMs;
        advancedRetreatFire = retreatFire;
        advancedRetreatFireWalkSpeed = retreatFireWalkSpeed;
        advancedStance = stance;
        advancedRpmOverride = rpmOverride;
        advancedRpmMin = rpmMin;
        advancedRpmMax = rpmMax;
        advancedBurstFireEnabled = burstFireEnabled;
        advancedBurstFireCount = burstFireCount;
        advancedBurstFireMinShots = burstFireMinShots;
        advancedBurstFireMaxShots = burstFireMaxShots;
        advancedBurstFirePauseMs = burstFirePauseMs;
        advancedAccuracy = accuracy;
        copyGeneralAccuracyRampToAdvanced();
        advancedMaxDistance = maxDistance;
        advancedMeleeSwitchRange = meleeSwitchRange;
        advancedReloadWalkSpeedMultiplier = reloadWalkSpeedMultiplier;
    }

    /**
     * read() also calls this on its own when a payload lacks the advanced ramp section.
     */
    public void copyGeneralAccuracyRampToAdvanced() {
        advancedAccuracyRampEnabled = accuracyRampEnabled;
        advancedAccuracyRampMaxAccuracy = accuracyRampMaxAccuracy;
        advancedAccuracyRampTimeMs = accuracyRampTimeMs;
        advancedAccuracyRampMaxRange = accuracyRampMaxRange;
        advancedAccuracyRampMinTargetSpeed = accuracyRampMinTargetSpeed;
    }

    /**
     * Derives engagementMode and allySpacing from the normalized tacticalMode. Mode 3 maps to
     * engagement 1, mode 4 to 2, and any other mode to 0. Spacing is set only for modes 0, 2 and
     * 1, to 0.0, 2.25 and 4.25. Other modes keep the current allySpacing, which in read() is the
     * config default preset. tacticalMode itself is not changed.
     */
    public void migrateDistanceAiFromLegacyMode() {
        int mode = TaczNpcFireMod.normalizeTacticalMode(tacticalMode, "legacy tactical mode migration");
        if (mode == 3) {
            engagementMode = 1;
        } else if (mode == 4) {
            engagementMode = 2;
        } else {
            engagementMode = 0;
        }
        if (mode == 0) {
            allySpacing = 0.0;
        } else if (mode == 2) {
            allySpacing = 2.25;
        } else if (mode == 1) {
            allySpacing = 4.25;
        }
    }

/**
 * Cleans the pool again, so the written count matches the entries that follow. Each entry is a
 * stack followed by its int weight.
 */
private static void writeWeaponPool(class_9129 buffer, List<WeaponPoolEntry> entries) {
    List<WeaponPoolEntry> clean = cleanWeaponPool(entries, class_1799.field_8037);
    buffer.method_53002(clean.size());
    for (WeaponPoolEntry entry : clean) {
        class_1799.field_49268.encode(buffer, entry.stack == null ? class_1799.field_8037 : entry.stack);
        buffer.method_53002(entry.weight);
    }
}

/**
 * The count is clamped to 0..64. Every entry up to that count is still decoded, including stacks
 * dropped because method_7960 returns true. The kept entries are cleaned, which rescales their
 * weights.
 */
private static List<WeaponPoolEntry> readWeaponPool(class_9129 buffer) {
    int count = Math.max(0, Math.min(64, buffer.readInt()));
    List<WeaponPoolEntry> entries = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
        class_1799 stack = class_1799.field_49268.decode(buffer);
        int weight = buffer.readInt();
        if (stack != null && !stack.method_7960()) entries.add(new WeaponPoolEntry(stack, weight));
    }
    return cleanWeaponPool(entries, class_1799.field_8037);
}

    /**
     * Writes eight fields per entry. The third string is always "" and fills the slot readSkinPool
     * reads as player.
     */
    private static void writeSkinPool(class_9129 buffer, List<SkinPoolEntry> entries) {
        List<SkinPoolEntry> clean = cleanSkinPool(entries);
        buffer.method_53002(clean.size());
        for (SkinPoolEntry entry : clean) {
            buffer.method_53002(entry.skinType);
            buffer.method_10814(safeString(entry.texture));
            buffer.method_10814(safeString(entry.url));
            buffer.method_10814("");
            buffer.method_10814(safeString(entry.overlay));
            buffer.method_10814(safeString(entry.cape));
            buffer.method_10814(safeString(entry.model));
            buffer.method_10814(safeString(entry.label));
            buffer.method_53002(entry.weight);
        }
    }

    /**
     * Each string has its own read limit: 512 for texture, url, overlay and cape, and 128 for
     * player, model and label. Building a SkinPoolEntry normalizes every entry before cleaning.
     */
    private static List<SkinPoolEntry> readSkinPool(class_9129 buffer) {
        int count = Math.max(0, Math.min(64, buffer.readInt()));
        List<SkinPoolEntry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int skinType = buffer.readInt();
            String texture = buffer.method_10800(512);
            String url = buffer.method_10800(512);
            String player = buffer.method_10800(128);
            String overlay = buffer.method_10800(512);
            String cape = buffer.method_10800(512);
            String model = buffer.method_10800(128);
            String label = buffer.method_10800(128);
            int weight = buffer.readInt();
            entries.add(new SkinPoolEntry(skinType, texture, url, player, overlay, cape, model, label, weight));
        }
        return cleanSkinPool(entries);
    }

    /**
     * Each entry is written as four stacks (head, chest, legs, feet) and then the weight.
     * readArmorPool reads them in that order.
     */
    private static void writeArmorPool(class_9129 buffer, List<ArmorPoolEntry> entries) {
        List<ArmorPoolEntry> clean = cleanArmorPool(entries);
        buffer.method_53002(clean.size());
        for (ArmorPoolEntry entry : clean) {
            class_1799.field_49268.encode(buffer, entry.head);
            class_1799.field_49268.encode(buffer, entry.chest);
            class_1799.field_49268.encode(buffer, entry.legs);
            class_1799.field_49268.encode(buffer, entry.feet);
            buffer.method_53002(entry.weight);
        }
    }

    /**
     * All four stacks and the weight are read before deciding whether to keep an entry, which
     * keeps the buffer aligned. Entries with no non-empty slot are dropped.
     */
    private static List<ArmorPoolEntry> readArmorPool(class_9129 buffer) {
        int count = Math.max(0, Math.min(64, buffer.readInt()));
        List<ArmorPoolEntry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            class_1799 head = class_1799.field_49268.decode(buffer);
            class_1799 chest = class_1799.field_49268.decode(buffer);
            class_1799 legs = class_1799.field_49268.decode(buffer);
            class_1799 feet = class_1799.field_49268.decode(buffer);
            int weight = buffer.readInt();
            ArmorPoolEntry entry = new ArmorPoolEntry(head, chest, legs, feet, weight);
            if (entry.hasAny()) entries.add(entry);
        }
        return cleanArmorPool(entries);
    }

    /**
     * Keeps the first entry for each weaponPoolKey, skips null stacks and those where method_7960
     * is true, stops at 64, and rebuilds each survivor. If nothing survives and the fallback
     * passes the same check, the fallback alone gets weight 10000. Weights are then rescaled in
     * place. For example, [A:1, A:5, B:3] keeps A:1 and B:3, which rescale to 2500 and 7500.
     */
    public static List<WeaponPoolEntry> cleanWeaponPool(List<WeaponPoolEntry> entries, class_1799 fallback) {
        List<WeaponPoolEntry> clean = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        if (entries != null) {
            for (WeaponPoolEntry entry : entries) {
                if (entry == null || entry.stack == null || entry.stack.method_7960()) continue;
                String key = weaponPoolKey(entry.stack);
                if (!seen.add(key)) continue;
                clean.add(new WeaponPoolEntry(entry.stack, entry.weight));
                if (clean.size() >= 64) break;
            }
        }
        if (clean.isEmpty() && fallback != null && !fallback.method_7960()) {
            clean.add(new WeaponPoolEntry(fallback, WEAPON_POOL_PERCENT_SCALE));
        }
        normalizeWeaponPoolPercent(clean);
        return clean;
    }

    // Rescales weights so they sum to WEAPON_POOL_PERCENT_SCALE, handing leftover units to the largest fractions.
    public static void normalizeWeaponPoolPercent(List<WeaponPoolEntry> entries) {
        if (entries == null || entries.isEmpty()) return;
        // A single entry skips the arithmetic and takes the whole total.
        if (entries.size() == 1) {
            WeaponPoolEntry only = entries.get(0);
            if (only != null) only.weight = WEAPON_POOL_PERCENT_SCALE;
            return;
        }
        // A weight below 1 counts as 1, so a zero or negative weight still gets a share.
        int total = 0;
        for (WeaponPoolEntry entry : entries) {
            if (entry != null) total += Math.max(1, entry.weight);
        }
        if (total <= 0) {
            int base = Math.max(1, WEAPON_POOL_PERCENT_SCALE / entries.size());
            int remaining = WEAPON_POOL_PERCENT_SCALE;
            for (int i = 0; i < entries.size(); i++) {
                WeaponPoolEntry entry = entries.get(i);
                if (entry == null) continue;
                int value = i == entries.size() - 1 ? Math.max(1, remaining) : base;
                entry.weight = value;
                remaining -= value;
            }
            return;
        }
        int size = entries.size();
        int[] values = new int[size];
        double[] fractions = new double[size];
        int assigned = 0;
        for (int i = 0; i < size; i++) {
            WeaponPoolEntry entry = entries.get(i);
            if (entry == null) {
                values[i] = 0;
                fractions[i] = 0.0;
                continue;
            }
            // Each exact share is floored with a minimum of 1, and its fractional part is
            // recorded. With weights 1, 1, 1, each exact share is 3333.33 and the floors sum to
            // 9999. The one leftover unit goes to index 0, because a tie keeps the earlier index,
            // giving 3334, 3333, 3333.
            double exact = (double) Math.max(1, entry.weight) * WEAPON_POOL_PERCENT_SCALE / total;
            int value = Math.max(1, (int) Math.floor(exact));
            values[i] = value;
            fractions[i] = exact - Math.floor(exact);
            assigned += value;
        }
        // Each pass gives one unit to the largest remaining fraction and zeroes that fraction. The
        // shortfall is smaller than the sum of fractions, so no entry gains more than one unit
        // here.
        while (assigned < WEAPON_POOL_PERCENT_SCALE) {
            int best = 0;
            for (int i = 1; i < size; i++) {
                if (fractions[i] > fractions[best]) best = i;
            }
            values[best]++;
            fractions[best] = 0.0;
            assigned++;
        }
        // An overshoot comes only from the minimum of 1. One weight of 100000 beside 63 weights of
        // 1 floors to 9993 plus 63 ones, 10056 in all. The loop then takes one unit at a time from
        // the largest value above 1, so the big entry ends at 9937.
        while (assigned > WEAPON_POOL_PERCENT_SCALE) {
            int best = -1;
            for (int i = 0; i < size; i++) {
                if (values[i] <= 1) continue;
                if (best < 0 || values[i] > values[best]) best = i;
            }
            if (best < 0) break;
            values[best]--;
            assigned--;
        }
        // Results are written back in place with a floor of 1. Callers see the same entry objects
        // with new weights.
        for (int i = 0; i < size; i++) {
            WeaponPoolEntry entry = entries.get(i);
            if (entry != null) entry.weight = Math.max(1, values[i]);
        }
    }

    /**
     * Drops null and unusable entries and copies each survivor. Duplicates are removed by
     * SkinPoolEntry.key, which ignores label and weight, so the first of two entries that differ
     * only by label wins. At most 64 are kept before rescaling.
     */
    public static List<SkinPoolEntry> cleanSkinPool(List<SkinPoolEntry> entries) {
        List<SkinPoolEntry> clean = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        if (entries != null) {
            for (SkinPoolEntry entry : entries) {
                if (entry == null || !entry.isUsable()) continue;
                SkinPoolEntry copy = entry.copy();
                String key = copy.key();
                if (!seen.add(key)) continue;
                clean.add(copy);
                if (clean.size() >= 64) break;
            }
        }
        normalizeSkinPoolPercent(clean);
        return clean;
    }

    /**
     * Repeats the largest-remainder rescaling of normalizeWeaponPoolPercent for skin entries. A
     * change to one of the three copies does not reach the other two.
     */
    public static void normalizeSkinPoolPercent(List<SkinPoolEntry> entries) {
        if (entries == null || entries.isEmpty()) return;
        if (entries.size() == 1) {
            entries.get(0).weight = WEAPON_POOL_PERCENT_SCALE;
            return;
        }
        int total = 0;
        for (SkinPoolEntry entry : entries) {
            if (entry != null) total += Math.max(1, entry.weight);
        }
        if (total <= 0) {
            int base = Math.max(1, WEAPON_POOL_PERCENT_SCALE / entries.size());
            int remaining = WEAPON_POOL_PERCENT_SCALE;
            for (int i = 0; i < entries.size(); i++) {
                SkinPoolEntry entry = entries.get(i);
                if (entry == null) continue;
                int value = i == entries.size() - 1 ? Math.max(1, remaining) : base;
                entry.weight = value;
                remaining -= value;
            }
            return;
        }
        int size = entries.size();
        int[] values = new int[size];
        double[] fractions = new double[size];
        int assigned = 0;
        for (int i = 0; i < size; i++) {
            SkinPoolEntry entry = entries.get(i);
            if (entry == null) continue;
            double exact = (double) Math.max(1, entry.weight) * WEAPON_POOL_PERCENT_SCALE / total;
            int value = Math.max(1, (int) Math.floor(exact));
            values[i] = value;
            fractions[i] = exact - Math.floor(exact);
            assigned += value;
        }
        while (assigned < WEAPON_POOL_PERCENT_SCALE) {
            int best = 0;
            for (int i = 1; i < size; i++) {
                if (fractions[i] > fractions[best]) best = i;
            }
            values[best]++;
            fractions[best] = 0.0;
            assigned++;
        }
        while (assigned > WEAPON_POOL_PERCENT_SCALE) {
            int best = -1;
            for (int i = 0; i < size; i++) {
                if (values[i] <= 1) continue;
                if (best < 0 || values[i] > values[best]) best = i;
            }
            if (best < 0) break;
            values[best]--;
            assigned--;
        }
        for (int i = 0; i < size; i++) {
            SkinPoolEntry entry = entries.get(i);
            if (entry != null) entry.weight = Math.max(1, values[i]);
        }
    }

    /**
     * Keeps only entries with at least one non-empty slot and copies each one. Duplicates are
     * removed by the four slot keys, and at most 64 are kept before rescaling.
     */
    public static List<ArmorPoolEntry> cleanArmorPool(List<ArmorPoolEntry> entries) {
        List<ArmorPoolEntry> clean = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        if (entries != null) {
            for (ArmorPoolEntry entry : entries) {
                if (entry == null || !entry.hasAny()) continue;
                ArmorPoolEntry copy = entry.copy();
                String key = copy.key();
                if (!seen.add(key)) continue;
                clean.add(copy);
                if (clean.size() >= 64) break;
            }
        }
        normalizeArmorPoolPercent(clean);
        return clean;
    }

    /**
     * Same rescaling as the weapon and skin versions, applied to armor entries.
     */
    public static void normalizeArmorPoolPercent(List<ArmorPoolEntry> entries) {
        if (entries == null || entries.isEmpty()) return;
        if (entries.size() == 1) {
            entries.get(0).weight = WEAPON_POOL_PERCENT_SCALE;
            return;
        }
        int total = 0;
        for (ArmorPoolEntry entry : entries) {
            if (entry != null) total += Math.max(1, entry.weight);
        }
        if (total <= 0) {
            int base = Math.max(1, WEAPON_POOL_PERCENT_SCALE / entries.size());
            int remaining = WEAPON_POOL_PERCENT_SCALE;
            for (int i = 0; i < entries.size(); i++) {
                ArmorPoolEntry entry = entries.get(i);
                if (entry == null) continue;
                int value = i == entries.size() - 1 ? Math.max(1, remaining) : base;
                entry.weight = value;
                remaining -= value;
            }
            return;
        }
        int size = entries.size();
        int[] values = new int[size];
        double[] fractions = new double[size];
        int assigned = 0;
        for (int i = 0; i < size; i++) {
            ArmorPoolEntry entry = entries.get(i);
            if (entry == null) continue;
            double exact = (double) Math.max(1, entry.weight) * WEAPON_POOL_PERCENT_SCALE / total;
            int value = Math.max(1, (int) Math.floor(exact));
            values[i] = value;
            fractions[i] = exact - Math.floor(exact);
            assigned += value;
        }
        while (assigned < WEAPON_POOL_PERCENT_SCALE) {
            int best = 0;
            for (int i = 1; i < size; i++) {
                if (fractions[i] > fractions[best]) best = i;
            }
            values[best]++;
            fractions[best] = 0.0;
            assigned++;
        }
        while (assigned > WEAPON_POOL_PERCENT_SCALE) {
            int best = -1;
            for (int i = 0; i < size; i++) {
                if (values[i] <= 1) continue;
                if (best < 0 || values[i] > values[best]) best = i;
            }
            if (best < 0) break;
            values[best]--;
            assigned--;
        }
        for (int i = 0; i < size; i++) {
            ArmorPoolEntry entry = entries.get(i);
            if (entry != null) entry.weight = Math.max(1, values[i]);
        }
    }

/**
 * Returns the unsigned hexadecimal form of class_1799.method_57355 for the stack. If that call
 * throws anything, it returns String.valueOf of method_7909 instead. Null stacks and stacks where
 * method_7960 is true give "". Pool deduplication treats two stacks with the same key as
 * duplicates.
 */
private static String weaponPoolKey(class_1799 stack) {
    if (stack == null || stack.method_7960()) return "";
    try {
        return Integer.toUnsignedString(class_1799.method_57355(stack), 16);
    } catch (Throwable ignored) {
        return String.valueOf(stack.method_7909());
    }
}

    /**
     * A stack plus a weight. The constructor stores stack.method_46651(1), not the passed stack,
     * and replaces null or method_7960 stacks with field_8037. It also clamps the weight to
     * 1..100000, and copy() goes through the same rules.
     */
    public static final class WeaponPoolEntry {
        public class_1799 stack;
        public int weight;

        public WeaponPoolEntry(class_1799 stack, int weight) {
            this.stack = stack == null || stack.method_7960() ? class_1799.field_8037 : stack.method_46651(1);
            this.weight = Math.max(1, Math.min(100000, weight));
        }

        public WeaponPoolEntry copy() {
            return new WeaponPoolEntry(stack, weight);
        }
    }

    /**
     * A skin source, overlay, cape, model and label with a weight. The ten-argument constructor
     * normalizes every field. Fields assigned directly afterwards skip those rules until copy()
     * rebuilds the entry.
     */
    public static final class SkinPoolEntry {
        public int skinType;
        public String texture;
        public String url;
        public String player;
        public String overlay;
        public String cape;
        public String model;
        public boolean modelMappingEnabled;
        public String label;
        public int weight;

        public SkinPoolEntry(int skinType, String texture, String url, String player, String overlay, String cape, String model, String label, int weight) {
            this(skinType, texture, url, player, overlay, cape, model, label, weight, model != null && !model.trim().isEmpty());
        }

        /**
         * Any type other than 2 becomes a texture path. A texture-path entry whose texture is an
         * http or https address becomes a URL entry, and the address moves into url. URL entries
         * clear texture, and texture entries clear url, so only sourceValue's field holds text.
         * player is always stored as "" and modelMappingEnabled as true. For example, type 0 with
         * texture "skins/guard.png", model "slim" and no label keeps the texture, gets model
         * "alex" and label "guard.png + Alex".
         */
        public SkinPoolEntry(int skinType, String texture, String url, String player, String overlay, String cape, String model, String label, int weight, boolean modelMappingEnabled) {
            String cleanTexture = cleanLimitedText(texture, 512);
            String cleanUrl = cleanLimitedText(url, 512);
            int normalizedType = normalizeSkinSourceType(skinType);
            if (normalizedType == SKIN_SOURCE_TEXTURE_PATH && isHttpSkinUrl(cleanTexture)) {
                normalizedType = SKIN_SOURCE_URL;
                cleanUrl = cleanTexture;
                cleanTexture = "";
            }
            if (normalizedType == SKIN_SOURCE_URL) {
                if (cleanUrl.isBlank() && isHttpSkinUrl(cleanTexture)) cleanUrl = cleanTexture;
                cleanTexture = "";
            } else {
                cleanUrl = "";
            }
            this.skinType = normalizedType;
            this.texture = cleanTexture;
            this.url = cleanUrl;
            this.player = "";
            this.overlay = cleanLimitedText(overlay, 512);
            this.cape = cleanLimitedText(cape, 512);
            this.model = normalizeSkinModelType(model);
            this.modelMappingEnabled = true;
            String cleanLabel = cleanLimitedText(label, 128);
            // The default label reads this entry's source and model, so this line must stay below
            // the assignments of those fields.
            this.label = cleanLabel.isEmpty() ? defaultSkinLabel(this) : cleanLabel;
            this.weight = Math.max(1, Math.min(100000, weight));
        }

        public SkinPoolEntry copy() {
            return new SkinPoolEntry(skinType, texture, url, player, overlay, cape, model, label, weight, true);
        }

        /**
         * A URL entry needs a valid http or https url. A texture entry needs a non-blank texture
         * that is not itself such an address.
         */
        public boolean isUsable() {
            return skinType == SKIN_SOURCE_URL
                    ? isHttpSkinUrl(url)
                    : !texture.isBlank() && !isHttpSkinUrl(texture);
        }

        /**
         * Label and weight are left out, so entries that differ only in those fields are treated
         * as duplicates by cleanSkinPool.
         */
        public String key() {
            return skinType + "|" + sourceValue() + "|" + overlay + "|" + cape + "|" + model;
        }

        public String sourceValue() {
            return skinType == SKIN_SOURCE_URL ? url : texture;
        }
    }

    /**
     * Four armor stacks plus a weight. Each stack is stored through copyOne, with empty or null
     * slots as field_8037, and the weight is clamped to 1..100000.
     */
    public static final class ArmorPoolEntry {
        public class_1799 head;
        public class_1799 chest;
        public class_1799 legs;
        public class_1799 feet;
        public int weight;

        public ArmorPoolEntry(class_1799 head, class_1799 chest, class_1799 legs, class_1799 feet, int weight) {
            this.head = copyOne(head);
            this.chest = copyOne(chest);
            this.legs = copyOne(legs);
            this.feet = copyOne(feet);
            this.weight = Math.max(1, Math.min(100000, weight));
        }

        public ArmorPoolEntry copy() {
            return new ArmorPoolEntry(head, chest, legs, feet, weight);
        }

        public boolean hasAny() {
            return !head.method_7960() || !chest.method_7960() || !legs.method_7960() || !feet.method_7960();
        }

        /**
         * Joins the weaponPoolKey of each slot with '|'. Two entries match only when all four
         * slots produce equal keys.
         */
        public String key() {
            return weaponPoolKey(head) + "|" + weaponPoolKey(chest) + "|" + weaponPoolKey(legs) + "|" + weaponPoolKey(feet);
        }

        private static class_1799 copyOne(class_1799 stack) {
            return stack == null || stack.method_7960() ? class_1799.field_8037 : stack.method_46651(1);
        }
    }

    /**
     * normalizeSkinSourceType maps every value other than 2 to 0, so 1 or any other number is
     * treated as a texture path.
     */
    public static final int SKIN_SOURCE_TEXTURE_PATH = 0;
    public static final int SKIN_SOURCE_URL = 2;

    public static final String SKIN_MODEL_STEVE = "steve";
    public static final String SKIN_MODEL_ALEX = "alex";

    /**
     * Builds "<last path segment> + <Steve or Alex>" from the source. A blank source gives "Skin",
     * so "skins/a.png" with model "alex" becomes "a.png + Alex".
     */
    private static String defaultSkinLabel(SkinPoolEntry entry) {
        if (entry == null) return "Skin";
        if (!entry.sourceValue().isBlank()) {
            String base = lastPath(entry.sourceValue());
            return base + " + " + skinModelDisplayName(entry.model);
        }
        return "Skin";
    }

    /**
     * Matching uses substrings of the trimmed, lowercased text: anything containing "alex" or
     * "slim" gives alex, so "SLIM_ARMS" maps to alex. Blank and every other value, including ones
     * containing none of the listed words, give steve.
     */
    public static String normalizeSkinModelType(String model) {
        String clean = model == null ? "" : model.trim().toLowerCase(Locale.ROOT);
        if (clean.isBlank()) return SKIN_MODEL_STEVE;
        if (clean.contains("alex") || clean.contains("slim")) return SKIN_MODEL_ALEX;
        if (clean.contains("steve") || clean.contains("classic") || clean.contains("64x32") || clean.contains("customnpc")) return
                SKIN_MODEL_STEVE;
        return SKIN_MODEL_STEVE;
    }

    public static int normalizeSkinSourceType(int skinType) {
        return skinType == SKIN_SOURCE_URL ? SKIN_SOURCE_URL : SKIN_SOURCE_TEXTURE_PATH;
    }

    public static boolean isHttpSkinUrl(String value) {
        if (value == null || value.isBlank()) return false;
        try {
            URI uri = URI.create(value.trim());
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null
                    && !uri.getHost().isBlank();
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static String skinModelDisplayName(String model) {
        return SKIN_MODEL_ALEX.equals(normalizeSkinModelType(model)) ? "Alex" : "Steve";
    }

    /**
     * Returns the text after the last '/' or '\'. "skins\guard.png" gives "guard.png". A trailing
     * separator returns the whole string, so "skins/" stays "skins/". Empty input gives "Skin".
     */
    private static String lastPath(String value) {
        String clean = value == null ? "" : value.trim();
        int slash = Math.max(clean.lastIndexOf('/'), clean.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < clean.length()) return clean.substring(slash + 1);
        return clean.isEmpty() ? "Skin" : clean;
    }

    private static String safeString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Trims and lowercases each value. It keeps a value only if class_2960.method_60654 does not
     * throw on it, and drops duplicates in first-seen order. " Minecraft:Zombie " and
     * "minecraft:zombie" therefore collapse into one entry.
     */
    public static List<String> cleanResourceLocationList(List<String> values) {
        Set<String> clean = new LinkedHashSet<>();
        if (values != null) {
            for (String value : values) {
                String text = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
                if (text.isEmpty()) continue;
                try {
                    class_2960.method_60654(text);
                    clean.add(text);
                } catch (Throwable ignored) {
                }
            }
        }
        return new ArrayList<>(clean);
    }

    /**
     * Trims but does not lowercase. Empty values, values over 64 characters and values with
     * characters outside TAG_PATTERN are dropped, so a space inside a tag rejects it. Only exact
     * duplicates are removed.
     */
    public static List<String> cleanTagList(List<String> values) {
        Set<String> clean = new LinkedHashSet<>();
        if (values != null) {
            for (String value : values) {
                String text = value == null ? "" : value.trim();
                if (text.isEmpty() || text.length() > 64) continue;
                if (!TAG_PATTERN.matcher(text).matches()) continue;
                clean.add(text);
            }
        }
        return new ArrayList<>(clean);
    }

    /**
     * Trims each value and cuts it to maxLength. Empty results are dropped, and values that become
     * equal after truncation collapse into one.
     */
    public static List<String> cleanLimitedTextList(List<String> values, int maxLength) {
        Set<String> clean = new LinkedHashSet<>();
        if (values != null) {
            for (String value : values) {
                String text = cleanLimitedText(value, maxLength);
                if (!text.isEmpty()) clean.add(text);
            }
        }
        return new ArrayList<>(clean);
    }

    /**
     * Tries three sources in turn. The first is a "targetEntityIds" array. Next comes every
     * namespace:path token found in the lowercased text. Last, the text is split on commas and
     * whitespace. A key that is present but empty still falls through to the token scan of the
     * whole text. Every source ends in cleanResourceLocationList.
     */
    public static List<String> parseTargetEntityIdsJson(String text) {
        List<String> fromKey = parseStringArrayJson(text, "targetEntityIds");
        if (!fromKey.isEmpty()) return cleanResourceLocationList(fromKey);
        List<String> ids = new ArrayList<>();
        if (text == null || text.isBlank()) return ids;
        Matcher matcher = RESOURCE_ID_PATTERN.matcher(text.toLowerCase(Locale.ROOT));
        while (matcher.find()) ids.add(matcher.group());
        if (ids.isEmpty()) {
            for (String part : text.split("[,\\s]+")) {
                if (!part.isBlank()) ids.add(part);
            }
        }
        return cleanResourceLocationList(ids);
    }

    public static List<String> parseTargetIncludeTagsJson(String text) {
        return cleanTagList(parseStringArrayJson(text, "targetIncludeTags"));
    }

    public static List<String> parseTargetExcludeTagsJson(String text) {
        return cleanTagList(parseStringArrayJson(text, "targetExcludeTags"));
    }

    /**
     * Falls back to the "targetIncludeTags" array when "advancedTargetTags" is missing or empty.
     */
    public static List<String> parseAdvancedTargetTagsJson(String text) {
        List<String> fromKey = parseStringArrayJson(text, "advancedTargetTags");
        if (!fromKey.isEmpty()) return cleanTagList(fromKey);
        return cleanTagList(parseStringArrayJson(text, "targetIncludeTags"));
    }

    /**
     * Reads the "advancedTargetFactions" array when it has values. Otherwise, text that looks like
     * JSON, starting with '{' or '[', yields an empty list. Any other text is taken as one faction
     * name, trimmed and cut to 64 characters.
     */
    public static List<String> parseAdvancedTargetFactionsJson(String text) {
        List<String> fromKey = parseStringArrayJson(text, "advancedTargetFactions");
        if (!fromKey.isEmpty()) return cleanLimitedTextList(fromKey, 64);
        String raw = text == null ? "" : text.trim();
        if (raw.startsWith("{") || raw.startsWith("["))
            return new ArrayList<>();
        String legacy = cleanLimitedText(text, 64);
        return legacy.isEmpty()
                ? new ArrayList<>()
                : new ArrayList<>(List.of(legacy));
    }

    public static boolean parseTargetTagRulesEnabledJson(String text, boolean fallback) {
        return parseBooleanJson(text, "targetTagRulesEnabled", fallback);
    }

    public static boolean parseTargetTagsAttackSameFactionJson(String text, boolean fallback) {
        return parseBooleanJson(text, "targetTagsAttackSameFaction", fallback);
    }

    /**
     * Passes empty tag lists, so the JSON always carries tag rules disabled and both tag arrays
     * empty.
     */
    public static String targetEntityIdsToJson(List<String> ids) {
        return targetRulesToJson(ids, List.of(), List.of());
    }

    public static String advancedTargetTagsToJson(List<String> tags) {
        StringBuilder builder = new StringBuilder("{\"advancedTargetTags\":");
        appendStringArray(builder, cleanTagList(tags));
        builder.append("}");
        return builder.toString();
    }

    public static String advancedTargetFactionsToJson(List<String> factions) {
        StringBuilder builder = new StringBuilder("{\"advancedTargetFactions\":");
        appendStringArray(builder, cleanLimitedTextList(factions, 64));
        builder.append("}");
        return builder.toString();
    }

    /**
     * Tag rules are marked enabled exactly when either tag list is non-empty after cleaning.
     * Same-faction attack is always written as false.
     */
    public static String targetRulesToJson(List<String> ids, List<String> includeTags, List<String> excludeTags) {
        List<String> clean = cleanResourceLocationList(ids);
        StringBuilder builder = new StringBuilder("{\"targetEntityIds\":");
        appendStringArray(builder, clean);
        builder.append(",\"targetTagRulesEnabled\":").append(!cleanTagList(includeTags).isEmpty() || !cleanTagList(excludeTags).isEmpty());
        builder.append(",\"targetTagsAttackSameFaction\":false");
        builder.append(",\"targetIncludeTags\":");
        appendStringArray(builder, cleanTagList(includeTags));
        builder.append(",\"targetExcludeTags\":");
        appendStringArray(builder, cleanTagList(excludeTags));
        builder.append("}");
        return builder.toString();
    }

    /**
     * Writes both flags as given instead of deriving them. The three lists are cleaned the same
     * way as in the other overload.
     */
    public static String targetRulesToJson(List<String> ids, boolean tagRulesEnabled, boolean tagsAttackSameFaction,
                                                   List<String> includeTags, List<String> excludeTags) {
        List<String> clean = cleanResourceLocationList(ids);
        StringBuilder builder = new StringBuilder("{\"targetEntityIds\":");
        appendStringArray(builder, clean);
        builder.append(",\"targetTagRulesEnabled\":").append(tagRulesEnabled);
        builder.append(",\"targetTagsAttackSameFaction\":").append(tagsAttackSameFaction);
        builder.append(",\"targetIncludeTags\":");
        appendStringArray(builder, cleanTagList(includeTags));
        builder.append(",\"targetExcludeTags\":");
        appendStringArray(builder, cleanTagList(excludeTags));
        builder.append("}");
        return builder.toString();
    }

    /**
     * Escapes backslashes before quotes, so the backslashes added for quotes are not doubled. No
     * other characters are escaped.
     */
    private static void appendStringArray(StringBuilder builder, List<String> values) {
        builder.append("[");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) builder.append(',');
            builder.append('"').append(values.get(i).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        builder.append("]");
    }

    /**
     * Finds the key case-insensitively and takes the text up to the first ']' after it as the
     * array body. Each quoted string inside is unescaped for \" and \\ only. A missing key, blank
     * text or a key with no quoted strings gives an empty list.
     */
    private static List<String> parseStringArrayJson(String text, String key) {
        List<String> values = new ArrayList<>();
        if (text == null || text.isBlank()) return values;
        Pattern pattern = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\\[(.*?)]", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        if (!matcher.find()) return values;
        Matcher stringMatcher = Pattern.compile("\"((?:\\\\.|[^\"])*)\"").matcher(matcher.group(1));
        while (stringMatcher.find()) {
            values.add(stringMatcher.group(1).replace("\\\"", "\"").replace("\\\\", "\\"));
        }
        return values;
    }

    /**
     * Accepts true, false, 1 or 0 after the key, case-insensitive, using the first match. A
     * missing key or blank text returns the fallback.
     */
    private static boolean parseBooleanJson(String text, String key, boolean fallback) {
        if (text == null || text.isBlank()) return fallback;
        Pattern pattern = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(true|false|1|0)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        if (!matcher.find()) return fallback;
        String value = matcher.group(1);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * Maps NaN and infinity to 100 and clamps the rest to 0..100. clamp() uses this for accuracy,
     * while the ramp maximum falls back to 95 instead.
     */
    private static double cleanPercent(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return 100.0;
        return Math.max(0.0, Math.min(100.0, value));
    }

    /**
     * Trims without lowercasing. Blank input, or input that class_2960.method_60654 throws on,
     * returns the fallback.
     */
    private static String cleanResourceLocation(String value, String fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) {
            return fallback;
        }
        try {
            class_2960.method_60654(clean);
            return clean;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Trims, then keeps at most maxLength characters, so a 300-character say text is cut to its
     * first 256. Null becomes "".
     */
    private static String cleanLimitedText(String value, int maxLength) {
        String clean = value == null ? "" : value.trim();
        if (clean.length() <= maxLength) return clean;
        return clean.substring(0, maxLength);
    }

    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }
}
