/*
 * Keeps an entity's NPC fire policy as text entries in its persistent data, alongside stored
 * weapon stacks, weapon, skin and armor pools, a gun loadout and a managed flag. loadForUi starts
 * from TaczNpcFirePolicySnapshot.defaults, lays each stored key over the matching field (some keys
 * fall back to other keys or to fields read earlier), then clamps the result. save clamps a
 * snapshot, turns every field into text in one ordered map and writes it, then writes the pools
 * and the weapon choices that are checked against those pools. Whether an entity is managed is
 * cached as a byte on ManagedNpcMarker entities and must be refreshed after KEY_TACZ_FIRE_NPC
 * changes. Ranged ammo is stored next to the ranged stack under the gun's id and is put back only
 * on a gun with the same id.
 */
package net.lorvifen.tacznpcfire;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapter;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapters;
import net.lorvifen.tacznpcfire.weapon.ManagedGunInfo;
import net.lorvifen.warfare.fabric.persistence.WarfareEntityData;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/**
 * Static helper with no instances. All state lives in the entity's persistent data or on the
 * entity itself, so every method takes the entity and reads or writes it directly, with no caching
 * here apart from the managed byte on ManagedNpcMarker.
 */
public final class TaczNpcFirePolicyStore {
    /**
     * Managed flag, stored as "true" or "false". setManaged and writePolicyValue refresh the
     * cached managed byte right after writing it, and save refreshes it at its end. Any other code
     * that writes this key has to call refreshManagedMarker itself, or isManagedFast keeps
     * returning the old cached answer.
     */
    public static final String KEY_TACZ_FIRE_NPC = "tacznpcfire.taczFireNpc";
    public static final String KEY_ENABLED = "tacznpcfire.enabled";
    public static final String KEY_VISUAL_ALERT_ICONS = "tacznpcfire.visualAlertIcons";
    public static final String KEY_AWARENESS_FOV_DEGREES = "tacznpcfire.awarenessFovDegrees";
    public static final String KEY_DETECT_DISTANCE = "tacznpcfire.detectDistance";
    public static final String KEY_SOUND_DETECTION_ENABLED = "tacznpcfire.soundDetection.enabled";
    public static final String KEY_SOUND_GUNSHOT_RANGE = "tacznpcfire.soundDetection.gunshotRange";
    public static final String KEY_SOUND_RELOAD_RANGE = "tacznpcfire.soundDetection.reloadRange";
    public static final String KEY_SOUND_BLOCK_BREAK_RANGE = "tacznpcfire.soundDetection.blockBreakRange";
    public static final String KEY_SOUND_BLOCK_PLACE_RANGE = "tacznpcfire.soundDetection.blockPlaceRange";
    public static final String KEY_AMMO_AWARE_SWITCHING = "tacznpcfire.combat.ammoAwareSwitching";
    public static final String KEY_FALLBACK_TO_MELEE = "tacznpcfire.combat.fallbackToMelee";
    public static final String KEY_FALLBACK_TO_UNARMED = "tacznpcfire.combat.fallbackToUnarmed";
    /**
     * Stored as a long in milliseconds; loadForUi reads it with readLong and save writes it with
     * Long.toString, so values beyond int range round-trip.
     */
    public static final String KEY_DETECT_TO_COMBAT_MS = "tacznpcfire.detectToCombatMs";
    public static final String KEY_INSTANT_COMBAT_ANGLE_DEGREES = "tacznpcfire.instantCombatAngleDegrees";
    public static final String KEY_CLOSE_DETECTION_ENABLED = "tacznpcfire.closeDetection.enabled";
    public static final String KEY_CLOSE_DETECTION_DISTANCE = "tacznpcfire.closeDetection.distance";
    /**
     * The two sound-enabled keys have no fixed default in loadForUi. When the key is absent, the
     * flag becomes true exactly when the matching sound list, read just before it, is non-blank.
     */
    public static final String KEY_EVENT_DETECTED_SOUND_ENABLED = "tacznpcfire.events.detected.soundEnabled";
    public static final String KEY_EVENT_DETECTED_SOUNDS = "tacznpcfire.events.detected.sounds";
    public static final String KEY_EVENT_DETECTED_SAY = "tacznpcfire.events.detected.say";
    public static final String KEY_EVENT_SHOOT_SOUND_ENABLED = "tacznpcfire.events.shoot.soundEnabled";
    public static final String KEY_EVENT_SHOOT_SOUNDS = "tacznpcfire.events.shoot.sounds";
    public static final String KEY_EVENT_SHOOT_SAY = "tacznpcfire.events.shoot.say";
    /**
     * Idle keys. loadForUi passes the movement mode and sound investigation values through
     * TaczNpcFireMod normalizers and the patrol wait through a clamp, so out-of-range stored
     * numbers never reach the snapshot unchanged.
     */
    public static final String KEY_IDLE_MOVEMENT_MODE = "tacznpcfire.idle.movementMode";
    public static final String KEY_IDLE_HOME_RADIUS = "tacznpcfire.idle.homeRadius";
    public static final String KEY_IDLE_PATROL_WAIT_TICKS = "tacznpcfire.idle.patrolWaitTicks";
    public static final String KEY_IDLE_ROUTE_POINTS = "tacznpcfire.idle.routePoints";
    public static final String KEY_IDLE_FACING_ENABLED = "tacznpcfire.idle.facingEnabled";
    public static final String KEY_IDLE_FACING_YAW = "tacznpcfire.idle.facingYaw";
    public static final String KEY_IDLE_VISUAL_SCAN = "tacznpcfire.idle.visualScan";
    public static final String KEY_IDLE_SOUND_INVESTIGATION = "tacznpcfire.idle.soundInvestigation";
    public static final String KEY_IDLE_DAMAGE_ALERT = "tacznpcfire.idle.damageAlert";
    public static final String KEY_FACTION_DEFENSE_ENABLED = "tacznpcfire.factionDefense.enabled";
    public static final String KEY_FACTION_DEFENSE_RADIUS = "tacznpcfire.factionDefense.radius";
    public static final String KEY_IDLE_LAST_SEEN_MEMORY = "tacznpcfire.idle.lastSeenMemory";
    public static final String KEY_SUPPRESSION_FIRE_ENABLED = "tacznpcfire.suppressionFire.enabled";
    public static final String KEY_SUPPRESSION_FIRE_DURATION_MS = "tacznpcfire.suppressionFire.durationMs";
    public static final String KEY_POST_SUPPRESSION_WATCH_MS = "tacznpcfire.suppressionFire.postWatchMs";
    public static final String KEY_ACCURACY_RAMP_ENABLED = "tacznpcfire.accuracyRamp.enabled";
    public static final String KEY_ACCURACY_RAMP_MAX_ACCURACY = "tacznpcfire.accuracyRamp.maxAccuracy";
    public static final String KEY_ACCURACY_RAMP_TIME_MS = "tacznpcfire.accuracyRamp.timeMs";
    public static final String KEY_ACCURACY_RAMP_MAX_RANGE = "tacznpcfire.accuracyRamp.maxRange";
    public static final String KEY_ACCURACY_RAMP_MIN_TARGET_SPEED = "tacznpcfire.accuracyRamp.minTargetSpeed";
    /**
     * Numeric idle pose. save does not take it from the UI value but recomputes it from the
     * "idle_standing" pose binding through legacyIdlePose, so this key always matches
     * KEY_POSE_BINDINGS after a save.
     */
    public static final String KEY_IDLE_WEAPON_POSE = "tacznpcfire.idle.weaponPose";
    /**
     * Read in loadForUi only to rebuild pose bindings when KEY_POSE_BINDINGS has no non-blank
     * value. save writes the idle binding's profile here when that binding's mode is "custom", and
     * an empty string otherwise.
     */
    public static final String KEY_CUSTOM_POSE_ID = "tacznpcfire.idle.customPoseId";
    /**
     * JSON text of the pose binding set. save parses it with TaczNpcPoseBindingSet.fromJson and
     * writes it back with toJson, so the stored text is always the re-serialized form rather than
     * the exact text the UI sent.
     */
    public static final String KEY_POSE_BINDINGS = "tacznpcfire.pose.bindings";
    public static final String KEY_RELOAD = "tacznpcfire.reload";
    public static final String KEY_MOVE_WHILE_FIRING = "tacznpcfire.moveWhileFiring";
    public static final String KEY_DEFAULT_WALK_SPEED = "tacznpcfire.defaultWalkSpeed";
    public static final String KEY_MOVE_FIRE_WALK_SPEED = "tacznpcfire.moveFireWalkSpeed";
    /**
     * General tactical and distance keys. The four keys from ally spacing to retreat distance are
     * read as a group: if any one is present, all four are read; if none is, loadForUi derives
     * them through migrateDistanceAiFromLegacyMode after the tactical mode has been read.
     */
    public static final String KEY_TACTICAL_MODE = "tacznpcfire.tacticalMode";
    public static final String KEY_ALLY_SPACING = "tacznpcfire.allySpacing";
    public static final String KEY_ENGAGEMENT_MODE = "tacznpcfire.engagementMode";
    public static final String KEY_APPROACH_DISTANCE = "tacznpcfire.approachDistance";
    public static final String KEY_RETREAT_DISTANCE = "tacznpcfire.retreatDistance";
    public static final String KEY_TACTICAL_MOVE_STEP = "tacznpcfire.tacticalMoveStep";
    public static final String KEY_TACTICAL_STEP_SPEED = "tacznpcfire.tacticalStepSpeed";
    public static final String KEY_TACTICAL_REPOSITION_MIN_MS = "tacznpcfire.tacticalReposition.minMs";
    public static final String KEY_TACTICAL_REPOSITION_MAX_MS = "tacznpcfire.tacticalReposition.maxMs";
    public static final String KEY_RETREAT_FIRE = "tacznpcfire.retreatFire";
    public static final String KEY_RETREAT_FIRE_WALK_SPEED = "tacznpcfire.retreatFireWalkSpeed";
    public static final String KEY_STANCE = "tacznpcfire.stance";
    /**
     * loadForUi never reads this key and always sets snapshot.debug to false, and save does not
     * write it, so saving through the UI leaves whatever text is already stored under it.
     */
    public static final String KEY_DEBUG = "tacznpcfire.debug";
    /**
     * Advanced keys mirror the general ones. When none of the seven keys checked by
     * hasAdvancedPolicySet is present, loadForUi overwrites the advanced fields with the general
     * ones at the end. The advanced accuracy-ramp keys also have their own separate fallback to
     * the general ramp.
     */
    public static final String KEY_ADVANCED_MODE = "tacznpcfire.advanced.mode";
    public static final String KEY_ADVANCED_DEFAULT_GENERAL = "tacznpcfire.advanced.defaultGeneral";
    public static final String KEY_ADVANCED_DEFAULT_STANCE = "tacznpcfire.advanced.defaultStance";
    public static final String KEY_ADVANCED_DEFAULT_CUSTOM_NPC_RETALIATE_TYPE = "tacznpcfire.advanced.defaultCustomNpcRetaliateType";
    public static final String KEY_ADVANCED_CONDITION = "tacznpcfire.advanced.condition";
    public static final String KEY_ADVANCED_HEALTH_RATIO = "tacznpcfire.advanced.healthRatio";
    public static final String KEY_ADVANCED_TARGET_ENTITY_IDS = "tacznpcfire.advanced.targetEntityIds";
    public static final String KEY_ADVANCED_TARGET_FACTION = "tacznpcfire.advanced.targetFaction";
    public static final String KEY_ADVANCED_TARGET_FACTIONS = "tacznpcfire.advanced.targetFactions";
    public static final String KEY_ADVANCED_TARGET_TAGS = "tacznpcfire.advanced.targetTags";
    public static final String KEY_ADVANCED_CUSTOM_NPC_RETALIATE_TYPE = "tacznpcfire.advanced.customNpcRetaliateType";
    public static final String KEY_ADVANCED_MOVE_WHILE_FIRING = "tacznpcfire.advanced.moveWhileFiring";
    public static final String KEY_ADVANCED_DEFAULT_WALK_SPEED = "tacznpcfire.advanced.defaultWalkSpeed";
    public static final String KEY_ADVANCED_MOVE_FIRE_WALK_SPEED = "tacznpcfire.advanced.moveFireWalkSpeed";
    public static final String KEY_ADVANCED_TACTICAL_MODE = "tacznpcfire.advanced.tacticalMode";
    public static final String KEY_ADVANCED_ALLY_SPACING = "tacznpcfire.advanced.allySpacing";
    public static final String KEY_ADVANCED_ENGAGEMENT_MODE = "tacznpcfire.advanced.engagementMode";
    public static final String KEY_ADVANCED_APPROACH_DISTANCE = "tacznpcfire.advanced.approachDistance";
    public static final String KEY_ADVANCED_RETREAT_DISTANCE = "tacznpcfire.advanced.retreatDistance";
    public static final String KEY_ADVANCED_TACTICAL_MOVE_STEP = "tacznpcfire.advanced.tacticalMoveStep";
    public static final String KEY_ADVANCED_TACTICAL_STEP_SPEED = "tacznpcfire.advanced.tacticalStepSpeed";
    public static final String KEY_ADVANCED_TACTICAL_REPOSITION_MIN_MS = "tacznpcfire.advanced.tacticalReposition.minMs";
    public static final String KEY_ADVANCED_TACTICAL_REPOSITION_MAX_MS = "tacznpcfire.advanced.tacticalReposition.maxMs";
    public static final String KEY_ADVANCED_RETREAT_FIRE = "tacznpcfire.advanced.retreatFire";
    public static final String KEY_ADVANCED_RETREAT_FIRE_WALK_SPEED = "tacznpcfire.advanced.retreatFireWalkSpeed";
    public static final String KEY_ADVANCED_STANCE = "tacznpcfire.advanced.stance";
    public static final String KEY_ADVANCED_RPM = "tacznpcfire.advanced.rpm";
    public static final String KEY_ADVANCED_RPM_MIN = "tacznpcfire.advanced.rpmMin";
    public static final String KEY_ADVANCED_RPM_MAX = "tacznpcfire.advanced.rpmMax";
    public static final String KEY_ADVANCED_BURST_FIRE_ENABLED = "tacznpcfire.advanced.burst.enabled";
    public static final String KEY_ADVANCED_BURST_FIRE_COUNT = "tacznpcfire.advanced.burst.count";
    public static final String KEY_ADVANCED_BURST_FIRE_MIN_SHOTS = "tacznpcfire.advanced.burst.minShots";
    public static final String KEY_ADVANCED_BURST_FIRE_MAX_SHOTS = "tacznpcfire.advanced.burst.maxShots";
    public static final String KEY_ADVANCED_BURST_FIRE_PAUSE_MS = "tacznpcfire.advanced.burst.pauseMs";
    public static final String KEY_ADVANCED_ACCURACY = "tacznpcfire.advanced.accuracy";
    public static final String KEY_ADVANCED_ACCURACY_RAMP_ENABLED = "tacznpcfire.advanced.accuracyRamp.enabled";
    public static final String KEY_ADVANCED_ACCURACY_RAMP_MAX_ACCURACY = "tacznpcfire.advanced.accuracyRamp.maxAccuracy";
    public static final String KEY_ADVANCED_ACCURACY_RAMP_TIME_MS = "tacznpcfire.advanced.accuracyRamp.timeMs";
    public static final String KEY_ADVANCED_ACCURACY_RAMP_MAX_RANGE = "tacznpcfire.advanced.accuracyRamp.maxRange";
    public static final String KEY_ADVANCED_ACCURACY_RAMP_MIN_TARGET_SPEED = "tacznpcfire.advanced.accuracyRamp.minTargetSpeed";
    public static final String KEY_ADVANCED_MAX_DISTANCE = "tacznpcfire.advanced.maxDistance";
    public static final String KEY_ADVANCED_MELEE_SWITCH_RANGE = "tacznpcfire.advanced.meleeSwitchRange";
    public static final String KEY_ADVANCED_RELOAD_WALK_SPEED_MULTIPLIER = "tacznpcfire.advanced.reloadWalkSpeedMultiplier";
    /**
     * General combat keys. Like the advanced burst keys, the burst min and max shots default to
     * the stored burst count when absent, so a fixed count keeps working as a one-value range.
     */
    public static final String KEY_SUPPLY_AMMO = "tacznpcfire.supplyAmmo";
    public static final String KEY_RPM_MULTIPLIER = "tacznpcfire.rpmMultiplier";
    public static final String KEY_RPM = "tacznpcfire.rpm";
    public static final String KEY_RPM_MIN = "tacznpcfire.rpmMin";
    public static final String KEY_RPM_MAX = "tacznpcfire.rpmMax";
    public static final String KEY_BURST_FIRE_ENABLED = "tacznpcfire.burst.enabled";
    public static final String KEY_BURST_FIRE_COUNT = "tacznpcfire.burst.count";
    public static final String KEY_BURST_FIRE_MIN_SHOTS = "tacznpcfire.burst.minShots";
    public static final String KEY_BURST_FIRE_MAX_SHOTS = "tacznpcfire.burst.maxShots";
    public static final String KEY_BURST_FIRE_PAUSE_MS = "tacznpcfire.burst.pauseMs";
    public static final String KEY_ACCURACY = "tacznpcfire.accuracy";
    public static final String KEY_MAX_DISTANCE = "tacznpcfire.maxDistance";
    public static final String KEY_MELEE_SWITCH_RANGE = "tacznpcfire.meleeSwitchRange";
    public static final String KEY_MELEE_DAMAGE_MODE = "tacznpcfire.melee.damageMode";
    public static final String KEY_MELEE_CUSTOM_DAMAGE = "tacznpcfire.melee.customDamage";
    public static final String KEY_MELEE_KNOCKBACK_MODE = "tacznpcfire.melee.knockbackMode";
    public static final String KEY_MELEE_CUSTOM_KNOCKBACK = "tacznpcfire.melee.customKnockback";
    public static final String KEY_MELEE_ATTACK_SPEED_MODE = "tacznpcfire.melee.attackSpeedMode";
    public static final String KEY_MELEE_CUSTOM_ATTACK_SPEED = "tacznpcfire.melee.customAttackSpeed";
    public static final String KEY_BETTER_COMBAT_COMPATIBILITY = "tacznpcfire.melee.betterCombatCompatibility";
    /**
     * Cover keys. Each one is a plain read with the snapshot default as fallback and a plain write
     * in save. Range checks rely only on snapshot.clamp, which runs at the end of loadForUi and at
     * the start of save.
     */
    public static final String KEY_COVER_ENABLED = "tacznpcfire.cover.enabled";
    public static final String KEY_COVER_ON_RELOAD = "tacznpcfire.cover.onReload";
    public static final String KEY_COVER_ON_DAMAGE = "tacznpcfire.cover.onDamage";
    public static final String KEY_COVER_ON_LOW_HEALTH = "tacznpcfire.cover.onLowHealth";
    public static final String KEY_COVER_ON_REPEATED_DAMAGE = "tacznpcfire.cover.onRepeatedDamage";
    public static final String KEY_COVER_ON_GRENADE = "tacznpcfire.cover.onGrenade";
    public static final String KEY_COVER_PEEK_ENABLED = "tacznpcfire.cover.peekEnabled";
    public static final String KEY_COVER_DAMAGE_THRESHOLD_RATIO = "tacznpcfire.cover.damageThresholdRatio";
    public static final String KEY_COVER_LOW_HEALTH_RATIO = "tacznpcfire.cover.lowHealthRatio";
    public static final String KEY_COVER_REPEATED_HIT_COUNT = "tacznpcfire.cover.repeatedHitCount";
    public static final String KEY_COVER_DAMAGE_WINDOW_MS = "tacznpcfire.cover.damageWindowMs";
    public static final String KEY_COVER_SEARCH_RADIUS = "tacznpcfire.cover.searchRadius";
    public static final String KEY_COVER_MOVE_SPEED = "tacznpcfire.cover.moveSpeed";
    public static final String KEY_COVER_MIN_RELOAD_REMAINING_MS = "tacznpcfire.cover.minReloadRemainingMs";
    public static final String KEY_COVER_HOLD_MS = "tacznpcfire.cover.holdMs";
    public static final String KEY_COVER_LOW_HEALTH_HOLD_MS = "tacznpcfire.cover.lowHealthHoldMs";
    public static final String KEY_COVER_COOLDOWN_MS = "tacznpcfire.cover.cooldownMs";
    public static final String KEY_COVER_MAX_DURATION_MS = "tacznpcfire.cover.maxDurationMs";
    public static final String KEY_COVER_MAX_PEEK_CYCLES = "tacznpcfire.cover.maxPeekCycles";
    public static final String KEY_RANGED_DAMAGE_MODE = "tacznpcfire.ranged.damageMode";
    public static final String KEY_RANGED_CUSTOM_DAMAGE = "tacznpcfire.ranged.customDamage";
    /**
     * Current ammo stock. save reads the value already stored here before overwriting it, so that
     * AmmoRespawnStockPolicy.afterPolicySave can compare the old stock with the new one.
     */
    public static final String KEY_AMMO_STOCK = "tacznpcfire.ammoStock";
    /**
     * Respawn ammo baseline. loadForUi does not load it into the snapshot. save recomputes it on
     * every save through AmmoRespawnStockPolicy.afterPolicySave, resolveAmmoRespawnStock writes it
     * the first time it finds no non-blank value, and saveAmmoRespawnStock stores it with a floor
     * of -1.
     */
    public static final String KEY_AMMO_RESPAWN_STOCK = "tacznpcfire.ammoRespawnStock";
    public static final String KEY_AMMO_STOCK_MAX = "tacznpcfire.ammoStockMax";
    public static final String KEY_AMMO_REGEN_AMOUNT = "tacznpcfire.ammoRegenAmount";
    public static final String KEY_AMMO_REGEN_INTERVAL_MS = "tacznpcfire.ammoRegenIntervalMs";
    public static final String KEY_AMMO_EXHAUSTION_RECOVERY_ENABLED = "tacznpcfire.ammoExhaustionRecoveryEnabled";
    public static final String KEY_AMMO_EXHAUSTION_RECOVERY_DELAY_MS = "tacznpcfire.ammoExhaustionRecoveryDelayMs";
    public static final String KEY_RELOAD_WALK_SPEED_MULTIPLIER = "tacznpcfire.reloadWalkSpeedMultiplier";
    public static final String KEY_RELOAD_DURATION_MS = "tacznpcfire.reloadDurationMs";
    public static final String KEY_RELOAD_TYPE = "tacznpcfire.reloadType";
    /**
     * Forced-reload shot counts, stored as ints. Unlike the burst keys, the min and max fall back
     * to their own snapshot defaults, not to the shots value.
     */
    public static final String KEY_FORCE_RELOAD_SHOTS = "tacznpcfire.forceReload.shots";
    public static final String KEY_FORCE_RELOAD_MIN_SHOTS = "tacznpcfire.forceReload.minShots";
    public static final String KEY_FORCE_RELOAD_MAX_SHOTS = "tacznpcfire.forceReload.maxShots";
    /**
     * Grenade keys. The two ids are stored as raw strings, and the cooldown is a long while the
     * fuse is an int, which matches the readLong and readInt calls used in loadForUi.
     */
    public static final String KEY_GRENADE_ENABLED = "tacznpcfire.grenade.enabled";
    public static final String KEY_GRENADE_THROWABLE_ID = "tacznpcfire.grenade.throwableId";
    public static final String KEY_GRENADE_ITEM_ID = "tacznpcfire.grenade.itemId";
    public static final String KEY_GRENADE_MIN_RANGE = "tacznpcfire.grenade.minRange";
    public static final String KEY_GRENADE_MAX_RANGE = "tacznpcfire.grenade.maxRange";
    public static final String KEY_GRENADE_SEARCH_RANGE = "tacznpcfire.grenade.searchRange";
    public static final String KEY_GRENADE_HP_RATIO = "tacznpcfire.grenade.hpRatio";
    public static final String KEY_GRENADE_COOLDOWN_TICKS = "tacznpcfire.grenade.cooldownTicks";
    public static final String KEY_GRENADE_FUSE_TICKS = "tacznpcfire.grenade.fuseTicks";
    public static final String KEY_GRENADE_DAMAGE = "tacznpcfire.grenade.damage";
    public static final String KEY_GRENADE_POWER = "tacznpcfire.grenade.power";
    public static final String KEY_GRENADE_ANGLE = "tacznpcfire.grenade.angle";
    /**
     * Target rule keys. The include and exclude keys each hold a JSON document written by
     * TaczNpcFirePolicySnapshot.targetRulesToJson, and each document also carries the tag-rule and
     * same-faction flags.
     */
    public static final String KEY_TARGET_ENTITY_IDS = "tacznpcfire.targets.entityIds";
    public static final String KEY_TARGET_TAG_RULES_ENABLED = "tacznpcfire.targets.tagRulesEnabled";
    public static final String KEY_TARGET_TAGS_ATTACK_SAME_FACTION = "tacznpcfire.targets.tagsAttackSameFaction";
    public static final String KEY_TARGET_INCLUDE_TAGS = "tacznpcfire.targets.includeTags";
    public static final String KEY_TARGET_EXCLUDE_TAGS = "tacznpcfire.targets.excludeTags";
    /**
     * Ammo state for the stored ranged weapon, tied to one gun id. After clearRangedAmmoState the
     * four keys hold "", "-1", "false" and "-1", and readers use -1 to mean no stored count.
     */
    public static final String KEY_RANGED_AMMO_GUN_ID = "tacznpcfire.rangedAmmoGunId";
    public static final String KEY_RANGED_AMMO = "tacznpcfire.rangedAmmo";
    public static final String KEY_RANGED_BARREL = "tacznpcfire.rangedBarrel";
    public static final String KEY_RANGED_DUMMY_AMMO = "tacznpcfire.rangedDummyAmmo";
    /**
     * This class does not read or write these two keys; it only lists them in POLICY_STRING_KEYS
     * so that clone NBT carries them.
     */
    public static final String KEY_VIRTUAL_GUN_ID = "tacznpcfire.gunId";
    public static final String KEY_VIRTUAL_GUN_HOLD_MS = "tacznpcfire.virtualGunHoldMs";
    /**
     * TAG_ names are where TaczNpcFirePoolNbtCodec stores item stacks and pools. They hold
     * structured data rather than text values, so they are left out of POLICY_STRING_KEYS.
     */
    public static final String TAG_RANGED_WEAPON = "tacznpcfire.rangedWeapon";
    public static final String TAG_MELEE_WEAPON = "tacznpcfire.meleeWeapon";
    static final String TAG_OFFHAND_WEAPON = "tacznpcfire.offhandWeapon";
    /**
     * Boolean flag set inside a stack's class_9334.field_49628 component tag. Its presence lets
     * ownsOffhandStack tell an offhand stack placed by this code from one the entity was already
     * holding.
     */
    private static final String MANAGED_OFFHAND_MARKER = "lorvifen_warfare_managed_offhand";
    /**
     * Package-private key. loadForUi reads it with a fixed false fallback instead of a snapshot
     * default.
     */
    static final String KEY_DUAL_WIELD_TACZ = "tacznpcfire.dualWieldTacz";
    public static final String TAG_RANGED_WEAPON_POOL = "tacznpcfire.rangedWeaponPool";
    public static final String TAG_MELEE_WEAPON_POOL = "tacznpcfire.meleeWeaponPool";
    public static final String TAG_SKIN_POOL = "tacznpcfire.skinPool";
    public static final String TAG_ARMOR_POOL = "tacznpcfire.armorPool";
    /**
     * Pool apply flags for chunk load and init events. The three init-event flags for the ranged,
     * melee and skin pools have LEGACY_ counterparts, and the armor flag has none.
     */
    public static final String KEY_RANGED_WEAPON_POOL_CHUNK_LOAD = "tacznpcfire.rangedWeaponPool.chunkLoad";
    public static final String KEY_RANGED_WEAPON_POOL_INIT_EVENT = "tacznpcfire.rangedWeaponPool.initEvent";
    public static final String KEY_MELEE_WEAPON_POOL_CHUNK_LOAD = "tacznpcfire.meleeWeaponPool.chunkLoad";
    public static final String KEY_MELEE_WEAPON_POOL_INIT_EVENT = "tacznpcfire.meleeWeaponPool.initEvent";
    public static final String KEY_SKIN_POOL_CHUNK_LOAD = "tacznpcfire.skinPool.chunkLoad";
    public static final String KEY_SKIN_POOL_INIT_EVENT = "tacznpcfire.skinPool.initEvent";
    public static final String KEY_ARMOR_POOL_INIT_EVENT = "tacznpcfire.armorPool.initEvent";
    /**
     * loadForUi reads these keys only as fallbacks for the matching init-event keys, and save
     * never writes them. They are still listed in POLICY_STRING_KEYS, so clone NBT copies them.
     */
    private static final String LEGACY_KEY_RANGED_WEAPON_POOL_INIT_EVENT = "tacznpcfire.rangedWeaponPool.respawn";
    private static final String LEGACY_KEY_MELEE_WEAPON_POOL_INIT_EVENT = "tacznpcfire.meleeWeaponPool.respawn";
    private static final String LEGACY_KEY_SKIN_POOL_INIT_EVENT = "tacznpcfire.skinPool.respawn";
    /**
     * Root entry name. isCloneTemplateRestoreNbt checks for an entry with this name in an entity
     * tag.
     */
    public static final String CLONE_NBT_ROOT = "TaczNpcFire";

    /**
     * Text keys that writeCloneSafeNbt and restoreCloneSafeNbt pass to TaczNpcFireCloneNbtCodec. A
     * policy key missing from this list is left out of clone NBT, so a newly added key must be
     * appended here as well as to loadForUi and save.
     */
    private static final List<String> POLICY_STRING_KEYS = List.of(
            KEY_TACZ_FIRE_NPC,
            KEY_ENABLED,
            KEY_VISUAL_ALERT_ICONS,
            KEY_AWARENESS_FOV_DEGREES,
            KEY_DETECT_DISTANCE,
            KEY_SOUND_DETECTION_ENABLED,
            KEY_SOUND_GUNSHOT_RANGE,
            KEY_SOUND_RELOAD_RANGE,
            KEY_SOUND_BLOCK_BREAK_RANGE,
            KEY_SOUND_BLOCK_PLACE_RANGE,
            KEY_AMMO_AWARE_SWITCHING,
            KEY_FALLBACK_TO_MELEE,
            KEY_FALLBACK_TO_UNARMED,
            KEY_DETECT_TO_COMBAT_MS,
            KEY_INSTANT_COMBAT_ANGLE_DEGREES,
            KEY_CLOSE_DETECTION_ENABLED,
            KEY_CLOSE_DETECTION_DISTANCE,
            KEY_EVENT_DETECTED_SOUND_ENABLED,
            KEY_EVENT_DETECTED_SOUNDS,
            KEY_EVENT_DETECTED_SAY,
            KEY_EVENT_SHOOT_SOUND_ENABLED,
            KEY_EVENT_SHOOT_SOUNDS,
            KEY_EVENT_SHOOT_SAY,
            KEY_IDLE_MOVEMENT_MODE,
            KEY_IDLE_HOME_RADIUS,
            KEY_IDLE_PATROL_WAIT_TICKS,
            KEY_IDLE_ROUTE_POINTS,
            KEY_IDLE_FACING_ENABLED,
            KEY_IDLE_FACING_YAW,
            KEY_IDLE_VISUAL_SCAN,
            KEY_IDLE_SOUND_INVESTIGATION,
            KEY_CUSTOM_POSE_ID,
            KEY_POSE_BINDINGS,
            KEY_IDLE_DAMAGE_ALERT,
            KEY_FACTION_DEFENSE_ENABLED,
            KEY_FACTION_DEFENSE_RADIUS,
            KEY_IDLE_LAST_SEEN_MEMORY,
            KEY_SUPPRESSION_FIRE_ENABLED,
            KEY_SUPPRESSION_FIRE_DURATION_MS,
            KEY_POST_SUPPRESSION_WATCH_MS,
            KEY_ACCURACY_RAMP_ENABLED,
            KEY_ACCURACY_RAMP_MAX_ACCURACY,
            KEY_ACCURACY_RAMP_TIME_MS,
            KEY_ACCURACY_RAMP_MAX_RANGE,
            KEY_ACCURACY_RAMP_MIN_TARGET_SPEED,
            KEY_RELOAD,
            KEY_MOVE_WHILE_FIRING,
            KEY_DEFAULT_WALK_SPEED,
            KEY_MOVE_FIRE_WALK_SPEED,
            KEY_TACTICAL_MODE,
            KEY_ALLY_SPACING,
            KEY_ENGAGEMENT_MODE,
            KEY_APPROACH_DISTANCE,
            KEY_RETREAT_DISTANCE,
            KEY_TACTICAL_MOVE_STEP,
            KEY_TACTICAL_STEP_SPEED,
            KEY_TACTICAL_REPOSITION_MIN_MS,
            KEY_TACTICAL_REPOSITION_MAX_MS,
            KEY_RETREAT_FIRE,
            KEY_RETREAT_FIRE_WALK_SPEED,
            KEY_STANCE,
            KEY_DEBUG,
            KEY_ADVANCED_MODE,
            KEY_ADVANCED_DEFAULT_GENERAL,
            KEY_ADVANCED_DEFAULT_STANCE,
            KEY_ADVANCED_DEFAULT_CUSTOM_NPC_RETALIATE_TYPE,
            KEY_ADVANCED_CONDITION,
            KEY_ADVANCED_HEALTH_RATIO,
            KEY_ADVANCED_TARGET_ENTITY_IDS,
            KEY_ADVANCED_TARGET_FACTION,
            KEY_ADVANCED_TARGET_FACTIONS,
            KEY_ADVANCED_TARGET_TAGS,
            KEY_ADVANCED_CUSTOM_NPC_RETALIATE_TYPE,
            KEY_ADVANCED_MOVE_WHILE_FIRING,
            KEY_ADVANCED_DEFAULT_WALK_SPEED,
            KEY_ADVANCED_MOVE_FIRE_WALK_SPEED,
            KEY_ADVANCED_TACTICAL_MODE,
            KEY_ADVANCED_ALLY_SPACING,
            KEY_ADVANCED_ENGAGEMENT_MODE,
            KEY_ADVANCED_APPROACH_DISTANCE,
            KEY_ADVANCED_RETREAT_DISTANCE,
            KEY_ADVANCED_TACTICAL_MOVE_STEP,
            KEY_ADVANCED_TACTICAL_STEP_SPEED,
            KEY_ADVANCED_TACTICAL_REPOSITION_MIN_MS,
            KEY_ADVANCED_TACTICAL_REPOSITION_MAX_MS,
            KEY_ADVANCED_RETREAT_FIRE,
            KEY_ADVANCED_RETREAT_FIRE_WALK_SPEED,
            KEY_ADVANCED_STANCE,
            KEY_ADVANCED_RPM,
            KEY_ADVANCED_RPM_MIN,
            KEY_ADVANCED_RPM_MAX,
            KEY_ADVANCED_BURST_FIRE_ENABLED,
            KEY_ADVANCED_BURST_FIRE_COUNT,
            KEY_ADVANCED_BURST_FIRE_MIN_SHOTS,
            KEY_ADVANCED_BURST_FIRE_MAX_SHOTS,
            KEY_ADVANCED_BURST_FIRE_PAUSE_MS,
            KEY_ADVANCED_ACCURACY,
            KEY_ADVANCED_ACCURACY_RAMP_ENABLED,
            KEY_ADVANCED_ACCURACY_RAMP_MAX_ACCURACY,
            KEY_ADVANCED_ACCURACY_RAMP_TIME_MS,
            KEY_ADVANCED_ACCURACY_RAMP_MAX_RANGE,
            KEY_ADVANCED_ACCURACY_RAMP_MIN_TARGET_SPEED,
            KEY_ADVANCED_MAX_DISTANCE,
            KEY_ADVANCED_MELEE_SWITCH_RANGE,
            KEY_ADVANCED_RELOAD_WALK_SPEED_MULTIPLIER,
            KEY_SUPPLY_AMMO,
            KEY_RPM_MULTIPLIER,
            KEY_RPM,
            KEY_RPM_MIN,
            KEY_RPM_MAX,
            KEY_BURST_FIRE_ENABLED,
            KEY_BURST_FIRE_COUNT,
            KEY_BURST_FIRE_MIN_SHOTS,
            KEY_BURST_FIRE_MAX_SHOTS,
            KEY_BURST_FIRE_PAUSE_MS,
            KEY_ACCURACY,
            KEY_MAX_DISTANCE,
            KEY_MELEE_SWITCH_RANGE,
            KEY_MELEE_DAMAGE_MODE,
            KEY_MELEE_CUSTOM_DAMAGE,
            KEY_MELEE_KNOCKBACK_MODE,
            KEY_MELEE_CUSTOM_KNOCKBACK,
            KEY_MELEE_ATTACK_SPEED_MODE,
            KEY_MELEE_CUSTOM_ATTACK_SPEED,
            KEY_BETTER_COMBAT_COMPATIBILITY,
            KEY_COVER_ENABLED,
            KEY_COVER_ON_RELOAD,
            KEY_COVER_ON_DAMAGE,
            KEY_COVER_ON_LOW_HEALTH,
            KEY_COVER_ON_REPEATED_DAMAGE,
            KEY_COVER_ON_GRENADE,
            KEY_COVER_PEEK_ENABLED,
            KEY_COVER_DAMAGE_THRESHOLD_RATIO,
            KEY_COVER_LOW_HEALTH_RATIO,
            KEY_COVER_REPEATED_HIT_COUNT,
            KEY_COVER_DAMAGE_WINDOW_MS,
            KEY_COVER_SEARCH_RADIUS,
            KEY_COVER_MOVE_SPEED,
            KEY_COVER_MIN_RELOAD_REMAINING_MS,
            KEY_COVER_HOLD_MS,
            KEY_COVER_LOW_HEALTH_HOLD_MS,
            KEY_COVER_COOLDOWN_MS,
            KEY_COVER_MAX_DURATION_MS,
            KEY_COVER_MAX_PEEK_CYCLES,
            KEY_RANGED_DAMAGE_MODE,
            KEY_RANGED_CUSTOM_DAMAGE,
            KEY_AMMO_STOCK,
            KEY_AMMO_RESPAWN_STOCK,
            KEY_AMMO_STOCK_MAX,
            KEY_AMMO_REGEN_AMOUNT,
            KEY_AMMO_REGEN_INTERVAL_MS,
            KEY_AMMO_EXHAUSTION_RECOVERY_ENABLED,
            KEY_AMMO_EXHAUSTION_RECOVERY_DELAY_MS,
            KEY_RELOAD_WALK_SPEED_MULTIPLIER,
            KEY_RELOAD_DURATION_MS,
            KEY_RELOAD_TYPE,
            KEY_FORCE_RELOAD_SHOTS,
            KEY_FORCE_RELOAD_MIN_SHOTS,
            KEY_FORCE_RELOAD_MAX_SHOTS,
            KEY_GRENADE_ENABLED,
            KEY_GRENADE_THROWABLE_ID,
            KEY_GRENADE_ITEM_ID,
            KEY_GRENADE_MIN_RANGE,
            KEY_GRENADE_MAX_RANGE,
            KEY_GRENADE_SEARCH_RANGE,
            KEY_GRENADE_HP_RATIO,
            KEY_GRENADE_COOLDOWN_TICKS,
            KEY_GRENADE_FUSE_TICKS,
            KEY_GRENADE_DAMAGE,
            KEY_GRENADE_POWER,
            KEY_GRENADE_ANGLE,
            KEY_TARGET_ENTITY_IDS,
            KEY_TARGET_TAG_RULES_ENABLED,
            KEY_TARGET_TAGS_ATTACK_SAME_FACTION,
            KEY_TARGET_INCLUDE_TAGS,
            KEY_TARGET_EXCLUDE_TAGS,
            KEY_RANGED_AMMO_GUN_ID,
            KEY_RANGED_AMMO,
            KEY_RANGED_BARREL,
            KEY_RANGED_DUMMY_AMMO,
            KEY_VIRTUAL_GUN_ID,
            KEY_VIRTUAL_GUN_HOLD_MS,
            KEY_DUAL_WIELD_TACZ,
            KEY_RANGED_WEAPON_POOL_CHUNK_LOAD,
            KEY_RANGED_WEAPON_POOL_INIT_EVENT,
            KEY_MELEE_WEAPON_POOL_CHUNK_LOAD,
            KEY_MELEE_WEAPON_POOL_INIT_EVENT,
            KEY_SKIN_POOL_CHUNK_LOAD,
            KEY_SKIN_POOL_INIT_EVENT,
            KEY_ARMOR_POOL_INIT_EVENT,
            LEGACY_KEY_RANGED_WEAPON_POOL_INIT_EVENT,
            LEGACY_KEY_MELEE_WEAPON_POOL_INIT_EVENT,
            LEGACY_KEY_SKIN_POOL_INIT_EVENT
    );
    /**
     * Key names that save passes to persistent.method_10551 on every save, after writing current
     * values. None of them appear in POLICY_STRING_KEYS.
     */
    private static final List<String> REMOVED_POLICY_STRING_KEYS = List.of(
            "tacznpcfire.idle.allyDeathAlert",
            "tacznpcfire.idle.alertPropagation"
    );
    private TaczNpcFirePolicyStore() {
    }

    /**
     * Builds the snapshot the UI edits. Most reads pass the field's current default as fallback,
     * so a missing or unparsable key leaves the default. Read order matters wherever a fallback is
     * a field set earlier: sound-enabled flags follow their lists, distance migration follows
     * tactical mode, advanced default stance follows the general-enabled flag, burst min/max
     * follow count, and the advanced ramp copy precedes the advanced ramp reads. Advanced values
     * are copied from general ones at the end when needed, and clamp runs last.
     */
    public static TaczNpcFirePolicySnapshot loadForUi(class_1309 entity) {
        TaczNpcFirePolicySnapshot snapshot = TaczNpcFirePolicySnapshot.defaults();
        // Uses isManaged rather than the raw key, so an entity whose key is "true" but whose model
        // fails isSupportedCustomNpcPlayerModel shows as not managed. This read also fills the
        // cached managed byte.
        snapshot.taczFireNpc = isManaged(entity);
        snapshot.enabled = readBoolean(entity, KEY_ENABLED, snapshot.enabled);
        snapshot.visualAlertIcons = readBoolean(entity, KEY_VISUAL_ALERT_ICONS, snapshot.visualAlertIcons);
        snapshot.awarenessFovDegrees = readDouble(entity, KEY_AWARENESS_FOV_DEGREES, snapshot.awarenessFovDegrees);
        snapshot.detectDistance = readDouble(entity, KEY_DETECT_DISTANCE, snapshot.detectDistance);
        snapshot.soundDetectionEnabled = readBoolean(entity, KEY_SOUND_DETECTION_ENABLED, snapshot.soundDetectionEnabled);
        snapshot.soundGunshotRange = readDouble(entity, KEY_SOUND_GUNSHOT_RANGE, snapshot.soundGunshotRange);
        snapshot.soundReloadRange = readDouble(entity, KEY_SOUND_RELOAD_RANGE, snapshot.soundReloadRange);
        snapshot.soundBlockBreakRange = readDouble(entity, KEY_SOUND_BLOCK_BREAK_RANGE, snapshot.soundBlockBreakRange);
        snapshot.soundBlockPlaceRange = readDouble(entity, KEY_SOUND_BLOCK_PLACE_RANGE, snapshot.soundBlockPlaceRange);
        snapshot.ammoAwareSwitching = readBoolean(entity, KEY_AMMO_AWARE_SWITCHING, snapshot.ammoAwareSwitching);
        snapshot.fallbackToMelee = readBoolean(entity, KEY_FALLBACK_TO_MELEE, snapshot.fallbackToMelee);
        snapshot.fallbackToUnarmed = readBoolean(entity, KEY_FALLBACK_TO_UNARMED, snapshot.fallbackToUnarmed);
        snapshot.detectToCombatMs = readLong(entity, KEY_DETECT_TO_COMBAT_MS, snapshot.detectToCombatMs);
        snapshot.instantCombatAngleDegrees = readDouble(entity,
                KEY_INSTANT_COMBAT_ANGLE_DEGREES,
                snapshot.instantCombatAngleDegrees
        );
        snapshot.closeDetectionEnabled = readBoolean(entity, KEY_CLOSE_DETECTION_ENABLED, snapshot.closeDetectionEnabled);
        snapshot.closeDetectionDistance = readDouble(entity, KEY_CLOSE_DETECTION_DISTANCE, snapshot.closeDetectionDistance);
        snapshot.detectedSoundList = readString(entity, KEY_EVENT_DETECTED_SOUNDS, snapshot.detectedSoundList);
        // The fallback is computed from the list just read. For example, a stored list "a,b" with
        // no enabled key gives true, and a blank list with no enabled key gives false. An explicit
        // stored enabled value always wins.
        snapshot.detectedSoundEnabled = readBoolean(
                entity,
                KEY_EVENT_DETECTED_SOUND_ENABLED,
                !snapshot.detectedSoundList.isBlank()
        );
        snapshot.detectedSayText = readString(entity, KEY_EVENT_DETECTED_SAY, snapshot.detectedSayText);
        snapshot.shootSoundList = readString(entity, KEY_EVENT_SHOOT_SOUNDS, snapshot.shootSoundList);
        snapshot.shootSoundEnabled = readBoolean(
                entity,
                KEY_EVENT_SHOOT_SOUND_ENABLED,
                !snapshot.shootSoundList.isBlank()
        );
        snapshot.shootSayText = readString(entity, KEY_EVENT_SHOOT_SAY, snapshot.shootSayText);
        // The raw int goes through normalizeIdleMovementMode before it reaches the snapshot, so
        // any stored number ends up as whatever that normalizer accepts.
        snapshot.idleMovementMode = TaczNpcFireMod.normalizeIdleMovementMode(readInt(entity,
                KEY_IDLE_MOVEMENT_MODE,
                snapshot.idleMovementMode
        ));
        snapshot.idleHomeRadius = readDouble(entity, KEY_IDLE_HOME_RADIUS, snapshot.idleHomeRadius);
        snapshot.idlePatrolWaitTicks = TaczNpcFireMod.clampIdlePatrolWaitTicks(readInt(entity,
                KEY_IDLE_PATROL_WAIT_TICKS,
                snapshot.idlePatrolWaitTicks
        ));
        snapshot.idleRoutePoints = readString(entity, KEY_IDLE_ROUTE_POINTS, snapshot.idleRoutePoints);
        snapshot.idleFacingEnabled = readBoolean(entity, KEY_IDLE_FACING_ENABLED, snapshot.idleFacingEnabled);
        snapshot.idleFacingYaw = readDouble(entity, KEY_IDLE_FACING_YAW, snapshot.idleFacingYaw);
        snapshot.idleVisualScan = readBoolean(entity, KEY_IDLE_VISUAL_SCAN, snapshot.idleVisualScan);
        snapshot.idleSoundInvestigation = TaczNpcFireMod.normalizeIdleSoundInvestigation(readInt(entity,
                KEY_IDLE_SOUND_INVESTIGATION,
                snapshot.idleSoundInvestigation
        ));
        snapshot.idleDamageAlert = readBoolean(entity, KEY_IDLE_DAMAGE_ALERT, snapshot.idleDamageAlert);
        snapshot.factionDefenseEnabled = readBoolean(
                entity,
                KEY_FACTION_DEFENSE_ENABLED,
                snapshot.factionDefenseEnabled
        );
        snapshot.factionDefenseRadius = readDouble(
                entity,
                KEY_FACTION_DEFENSE_RADIUS,
                snapshot.factionDefenseRadius
        );
        snapshot.idleLastSeenMemory = readBoolean(entity, KEY_IDLE_LAST_SEEN_MEMORY, snapshot.idleLastSeenMemory);
        snapshot.suppressionFireEnabled = readBoolean(entity, KEY_SUPPRESSION_FIRE_ENABLED, snapshot.suppressionFireEnabled);
        snapshot.suppressionFireDurationMs = readLong(entity, KEY_SUPPRESSION_FIRE_DURATION_MS, snapshot.suppressionFireDurationMs);
        snapshot.postSuppressionWatchMs = readLong(entity, KEY_POST_SUPPRESSION_WATCH_MS, snapshot.postSuppressionWatchMs);
        snapshot.accuracyRampEnabled = readBoolean(entity, KEY_ACCURACY_RAMP_ENABLED, snapshot.accuracyRampEnabled);
        snapshot.accuracyRampMaxAccuracy = readDouble(entity, KEY_ACCURACY_RAMP_MAX_ACCURACY, snapshot.accuracyRampMaxAccuracy);
        snapshot.accuracyRampTimeMs = readLong(entity, KEY_ACCURACY_RAMP_TIME_MS, snapshot.accuracyRampTimeMs);
        snapshot.accuracyRampMaxRange = readDouble(entity, KEY_ACCURACY_RAMP_MAX_RANGE, snapshot.accuracyRampMaxRange);
        snapshot.accuracyRampMinTargetSpeed = readDouble(entity, KEY_ACCURACY_RAMP_MIN_TARGET_SPEED, snapshot.accuracyRampMinTargetSpeed);
        // Read before the pose bindings below, because fromLegacy needs this normalized pose when
        // no bindings JSON is stored.
        snapshot.idleWeaponPose = TaczNpcFireMod.normalizeIdleWeaponPose(readInt(entity, KEY_IDLE_WEAPON_POSE, snapshot.idleWeaponPose));
        String legacyCustomPoseId = readString(entity, KEY_CUSTOM_POSE_ID, "");
        // hasPolicyValue treats a blank string as absent, so an empty stored bindings value also
        // triggers the rebuild from idleWeaponPose and the custom pose id. The rebuilt JSON is
        // only placed in the snapshot, and it is stored on the next save.
        snapshot.poseBindingsJson = hasPolicyValue(entity, KEY_POSE_BINDINGS)
            ? readString(entity, KEY_POSE_BINDINGS, snapshot.poseBindingsJson)
            : TaczNpcPoseBindingSet.fromLegacy(snapshot.idleWeaponPose, legacyCustomPoseId).toJson();
        snapshot.reload = readBoolean(entity, KEY_RELOAD, snapshot.reload);
        snapshot.moveWhileFiring = readBoolean(entity, KEY_MOVE_WHILE_FIRING, snapshot.moveWhileFiring);
        snapshot.defaultWalkSpeed = readDouble(entity, KEY_DEFAULT_WALK_SPEED, snapshot.defaultWalkSpeed);
        snapshot.moveFireWalkSpeed = readDouble(entity, KEY_MOVE_FIRE_WALK_SPEED, snapshot.moveFireWalkSpeed);
        // The second argument is a text label naming where the value came from. The same style is
        // used for engagement, damage and reload type normalization below.
        snapshot.tacticalMode = TaczNpcFireMod.normalizeTacticalMode(readInt(
            entity, KEY_TACTICAL_MODE, snapshot.tacticalMode), "stored tactical mode");
        // If any one of the four distance keys is stored, all four are read and a missing one
        // keeps its default. Otherwise the values come from migrateDistanceAiFromLegacyMode, which
        // runs after tacticalMode has been set from storage.
        if (hasPolicyValue(entity, KEY_ALLY_SPACING)
            || hasPolicyValue(entity, KEY_ENGAGEMENT_MODE)
            || hasPolicyValue(entity, KEY_APPROACH_DISTANCE)
            || hasPolicyValue(entity, KEY_RETREAT_DISTANCE)) {
            snapshot.allySpacing = readDouble(entity, KEY_ALLY_SPACING, snapshot.allySpacing);
            snapshot.engagementMode = TaczNpcFireMod.normalizeEngagementMode(readInt(
                entity, KEY_ENGAGEMENT_MODE, snapshot.engagementMode), "stored engagement mode");
            snapshot.approachDistance = readDouble(entity, KEY_APPROACH_DISTANCE, snapshot.approachDistance);
            snapshot.retreatDistance = readDouble(entity, KEY_RETREAT_DISTANCE, snapshot.retreatDistance);
        } else {
            snapshot.migrateDistanceAiFromLegacyMode();
        }
        snapshot.tacticalMoveStep = readDouble(entity, KEY_TACTICAL_MOVE_STEP, snapshot.tacticalMoveStep);
        snapshot.tacticalStepSpeed = readDouble(entity, KEY_TACTICAL_STEP_SPEED, snapshot.tacticalStepSpeed);
        snapshot.tacticalRepositionMinMs = readLong(entity, KEY_TACTICAL_REPOSITION_MIN_MS, snapshot.tacticalRepositionMinMs);
        snapshot.tacticalRepositionMaxMs = readLong(entity, KEY_TACTICAL_REPOSITION_MAX_MS, snapshot.tacticalRepositionMaxMs);
        snapshot.retreatFire = readBoolean(entity, KEY_RETREAT_FIRE, snapshot.retreatFire);
        snapshot.retreatFireWalkSpeed = readDouble(entity, KEY_RETREAT_FIRE_WALK_SPEED, snapshot.retreatFireWalkSpeed);
        // Stance uses readStance with the configured DEFAULT_STANCE as fallback, not the snapshot
        // default, and parses the stored text through TaczNpcFireMod.parseStance.
        snapshot.stance = readStance(entity, TaczNpcFireConfig.DEFAULT_STANCE.get());
        snapshot.debug = false;
        snapshot.advancedMode = readBoolean(entity, KEY_ADVANCED_MODE, snapshot.advancedMode);
        snapshot.advancedDefaultGeneralEnabled = readBoolean(entity, KEY_ADVANCED_DEFAULT_GENERAL, snapshot.advancedDefaultGeneralEnabled);
        // The fallback depends on the flag read on the line above. With the general default
        // enabled, a missing key gives TaczNpcFireConfig.DEFAULT_STANCE; otherwise it gives 0.
        snapshot.advancedDefaultStance = readInt(entity,
                KEY_ADVANCED_DEFAULT_STANCE,
                snapshot.advancedDefaultGeneralEnabled ? TaczNpcFireConfig.DEFAULT_STANCE.get() : 0
        );
        snapshot.advancedDefaultCustomNpcRetaliateType = readInt(
                entity,
                KEY_ADVANCED_DEFAULT_CUSTOM_NPC_RETALIATE_TYPE,
                snapshot.advancedDefaultCustomNpcRetaliateType
        );
        snapshot.advancedCondition = readInt(entity, KEY_ADVANCED_CONDITION, snapshot.advancedCondition);
        snapshot.advancedHealthRatio = readDouble(entity, KEY_ADVANCED_HEALTH_RATIO, snapshot.advancedHealthRatio);
        // These list fields are read with an empty-string fallback and handed to the snapshot's
        // JSON parsers, so the parser alone decides what an absent or blank value becomes.
        snapshot.advancedTargetEntityIds = TaczNpcFirePolicySnapshot.parseTargetEntityIdsJson(readString(
                entity,
                KEY_ADVANCED_TARGET_ENTITY_IDS,
                ""
        ));
        snapshot.advancedTargetFaction = readString(entity, KEY_ADVANCED_TARGET_FACTION, snapshot.advancedTargetFaction);
        // When the list key is missing, the fallback is the single advancedTargetFaction string
        // read just above. That plain text is then passed to parseAdvancedTargetFactionsJson, so
        // the parser has to accept it.
        snapshot.advancedTargetFactions = TaczNpcFirePolicySnapshot.parseAdvancedTargetFactionsJson(readString(
                entity,
                KEY_ADVANCED_TARGET_FACTIONS,
                snapshot.advancedTargetFaction
        ));
        snapshot.advancedTargetTags = TaczNpcFirePolicySnapshot.parseAdvancedTargetTagsJson(readString(
                entity,
                KEY_ADVANCED_TARGET_TAGS,
                ""
        ));
        snapshot.advancedCustomNpcRetaliateType = readInt(
                entity,
                KEY_ADVANCED_CUSTOM_NPC_RETALIATE_TYPE,
                snapshot.advancedCustomNpcRetaliateType
        );
        // Evaluated once here and acted on at the end. Deferring copyGeneralPolicyToAdvanced until
        // every general field is final lets it copy the loaded values instead of defaults.
        boolean hasAdvancedPolicySet = hasAdvancedPolicySet(entity);
        snapshot.advancedMoveWhileFiring = readBoolean(entity, KEY_ADVANCED_MOVE_WHILE_FIRING, snapshot.advancedMoveWhileFiring);
        snapshot.advancedDefaultWalkSpeed = readDouble(entity, KEY_ADVANCED_DEFAULT_WALK_SPEED, snapshot.advancedDefaultWalkSpeed);
        snapshot.advancedMoveFireWalkSpeed = readDouble(entity, KEY_ADVANCED_MOVE_FIRE_WALK_SPEED, snapshot.advancedMoveFireWalkSpeed);
        snapshot.advancedTacticalMode = readInt(entity, KEY_ADVANCED_TACTICAL_MODE, snapshot.advancedTacticalMode);
        // Same any-of-four rule as the general distance group, but with no migration: when none of
        // the four is stored, the advanced fields keep their defaults unless
        // copyGeneralPolicyToAdvanced replaces them later.
        if (hasPolicyValue(entity, KEY_ADVANCED_ALLY_SPACING)
                || hasPolicyValue(entity, KEY_ADVANCED_ENGAGEMENT_MODE)
                || hasPolicyValue(entity, KEY_ADVANCED_APPROACH_DISTANCE)
                || hasPolicyValue(entity, KEY_ADVANCED_RETREAT_DISTANCE)) {
            snapshot.advancedAllySpacing = readDouble(entity, KEY_ADVANCED_ALLY_SPACING, snapshot.advancedAllySpacing);
            snapshot.advancedEngagementMode = TaczNpcFireMod.normalizeEngagementMode(
                    readInt(entity, KEY_ADVANCED_ENGAGEMENT_MODE, snapshot.advancedEngagementMode),
                    "stored advanced engagement mode"
            );
            snapshot.advancedApproachDistance = readDouble(entity, KEY_ADVANCED_APPROACH_DISTANCE, snapshot.advancedApproachDistance);
            snapshot.advancedRetreatDistance = readDouble(entity, KEY_ADVANCED_RETREAT_DISTANCE, snapshot.advancedRetreatDistance);
        }
        snapshot.advancedTacticalMoveStep = readDouble(entity, KEY_ADVANCED_TACTICAL_MOVE_STEP, snapshot.advancedTacticalMoveStep);
        snapshot.advancedTacticalStepSpeed = readDouble(entity, KEY_ADVANCED_TACTICAL_STEP_SPEED, snapshot.advancedTacticalStepSpeed);
        snapshot.advancedTacticalRepositionMinMs = readLong(entity, KEY_ADVANCED_TACTICAL_REPOSITION_MIN_MS, snapshot.advancedTacticalRepositionMinMs);
        snapshot.advancedTacticalRepositionMaxMs = readLong(entity, KEY_ADVANCED_TACTICAL_REPOSITION_MAX_MS, snapshot.advancedTacticalRepositionMaxMs);
        snapshot.advancedRetreatFire = readBoolean(entity, KEY_ADVANCED_RETREAT_FIRE, snapshot.advancedRetreatFire);
        snapshot.advancedRetreatFireWalkSpeed = readDouble(entity, KEY_ADVANCED_RETREAT_FIRE_WALK_SPEED, snapshot.advancedRetreatFireWalkSpeed);
        snapshot.advancedStance = readInt(entity, KEY_ADVANCED_STANCE, snapshot.advancedStance);
        snapshot.advancedRpmOverride = readInt(entity, KEY_ADVANCED_RPM, snapshot.advancedRpmOverride);
        snapshot.advancedRpmMin = readInt(entity, KEY_ADVANCED_RPM_MIN, snapshot.advancedRpmMin);
        snapshot.advancedRpmMax = readInt(entity, KEY_ADVANCED_RPM_MAX, snapshot.advancedRpmMax);
        snapshot.advancedBurstFireEnabled = readBoolean(entity, KEY_ADVANCED_BURST_FIRE_ENABLED, snapshot.advancedBurstFireEnabled);
        snapshot.advancedBurstFireCount = readInt(entity, KEY_ADVANCED_BURST_FIRE_COUNT, snapshot.advancedBurstFireCount);
        // Min and max shots fall back to the count just read, not to their own defaults. For
        // example, a stored count of 3 with no min or max keys gives a 3..3 range. The general
        // burst keys below follow the same rule.
        snapshot.advancedBurstFireMinShots = readInt(entity, KEY_ADVANCED_BURST_FIRE_MIN_SHOTS, snapshot.advancedBurstFireCount);
        snapshot.advancedBurstFireMaxShots = readInt(entity, KEY_ADVANCED_BURST_FIRE_MAX_SHOTS, snapshot.advancedBurstFireCount);
        snapshot.advancedBurstFirePauseMs = readLong(entity, KEY_ADVANCED_BURST_FIRE_PAUSE_MS, snapshot.advancedBurstFirePauseMs);
        snapshot.advancedAccuracy = readDouble(entity, KEY_ADVANCED_ACCURACY, snapshot.advancedAccuracy);
        // When none of the five advanced ramp keys is stored, the general ramp values read earlier
        // are copied into the advanced fields first, so the reads that follow fall back to those
        // general values instead of defaults.
        if (!hasPolicyValue(entity, KEY_ADVANCED_ACCURACY_RAMP_ENABLED)
                && !hasPolicyValue(entity, KEY_ADVANCED_ACCURACY_RAMP_MAX_ACCURACY)
                && !hasPolicyValue(entity, KEY_ADVANCED_ACCURACY_RAMP_TIME_MS)
                && !hasPolicyValue(entity, KEY_ADVANCED_ACCURACY_RAMP_MAX_RANGE)
                && !hasPolicyValue(entity, KEY_ADVANCED_ACCURACY_RAMP_MIN_TARGET_SPEED)) {
            snapshot.copyGeneralAccuracyRampToAdvanced();
        }
        snapshot.advancedAccuracyRampEnabled = readBoolean(entity, KEY_ADVANCED_ACCURACY_RAMP_ENABLED, snapshot.advancedAccuracyRampEnabled);
        snapshot.advancedAccuracyRampMaxAccuracy = readDouble(entity, KEY_ADVANCED_ACCURACY_RAMP_MAX_ACCURACY, snapshot.advancedAccuracyRampMaxAccuracy);
        snapshot.advancedAccuracyRampTimeMs = readLong(entity, KEY_ADVANCED_ACCURACY_RAMP_TIME_MS, snapshot.advancedAccuracyRampTimeMs);
        snapshot.advancedAccuracyRampMaxRange = readDouble(entity, KEY_ADVANCED_ACCURACY_RAMP_MAX_RANGE, snapshot.advancedAccuracyRampMaxRange);
        snapshot.advancedAccuracyRampMinTargetSpeed = readDouble(entity, KEY_ADVANCED_ACCURACY_RAMP_MIN_TARGET_SPEED, snapshot.advancedAccuracyRampMinTargetSpeed);
        snapshot.advancedMaxDistance = readDouble(entity, KEY_ADVANCED_MAX_DISTANCE, snapshot.advancedMaxDistance);
        snapshot.advancedMeleeSwitchRange = readDouble(entity, KEY_ADVANCED_MELEE_SWITCH_RANGE, snapshot.advancedMeleeSwitchRange);
        snapshot.advancedReloadWalkSpeedMultiplier = readDouble(entity, KEY_ADVANCED_RELOAD_WALK_SPEED_MULTIPLIER, snapshot.advancedReloadWalkSpeedMultiplier);
        snapshot.supplyAmmo = readBoolean(entity, KEY_SUPPLY_AMMO, snapshot.supplyAmmo);
        snapshot.rpmMultiplier = readDouble(entity, KEY_RPM_MULTIPLIER, snapshot.rpmMultiplier);
        snapshot.rpmOverride = readInt(entity, KEY_RPM, snapshot.rpmOverride);
        snapshot.rpmMin = readInt(entity, KEY_RPM_MIN, snapshot.rpmMin);
        snapshot.rpmMax = readInt(entity, KEY_RPM_MAX, snapshot.rpmMax);
        snapshot.burstFireEnabled = readBoolean(entity, KEY_BURST_FIRE_ENABLED, snapshot.burstFireEnabled);
        snapshot.burstFireCount = readInt(entity, KEY_BURST_FIRE_COUNT, snapshot.burstFireCount);
        snapshot.burstFireMinShots = readInt(entity, KEY_BURST_FIRE_MIN_SHOTS, snapshot.burstFireCount);
        snapshot.burstFireMaxShots = readInt(entity, KEY_BURST_FIRE_MAX_SHOTS, snapshot.burstFireCount);
        snapshot.burstFirePauseMs = readLong(entity, KEY_BURST_FIRE_PAUSE_MS, snapshot.burstFirePauseMs);
        snapshot.accuracy = readDouble(entity, KEY_ACCURACY, snapshot.accuracy);
        snapshot.maxDistance = readDouble(entity, KEY_MAX_DISTANCE, snapshot.maxDistance);
        snapshot.meleeSwitchRange = readDouble(entity, KEY_MELEE_SWITCH_RANGE, snapshot.meleeSwitchRange);
        // One normalizer, normalizeDamageMode, serves the damage, knockback and attack-speed
        // modes, each with its own label.
        snapshot.meleeDamageMode = TaczNpcFireMod.normalizeDamageMode(
                readInt(entity, KEY_MELEE_DAMAGE_MODE, snapshot.meleeDamageMode), "stored melee damage mode");
        snapshot.meleeCustomDamage = readDouble(entity, KEY_MELEE_CUSTOM_DAMAGE, snapshot.meleeCustomDamage);
        snapshot.meleeKnockbackMode = TaczNpcFireMod.normalizeDamageMode(
                readInt(entity, KEY_MELEE_KNOCKBACK_MODE, snapshot.meleeKnockbackMode), "stored melee knockback mode");
        snapshot.meleeCustomKnockback = readDouble(entity, KEY_MELEE_CUSTOM_KNOCKBACK, snapshot.meleeCustomKnockback);
        snapshot.meleeAttackSpeedMode = TaczNpcFireMod.normalizeDamageMode(
                readInt(entity, KEY_MELEE_ATTACK_SPEED_MODE, snapshot.meleeAttackSpeedMode), "stored melee attack speed mode");
        snapshot.meleeCustomAttackSpeed = readDouble(entity, KEY_MELEE_CUSTOM_ATTACK_SPEED, snapshot.meleeCustomAttackSpeed);
        snapshot.betterCombatCompatibility = readBoolean(entity, KEY_BETTER_COMBAT_COMPATIBILITY, snapshot.betterCombatCompatibility);
        snapshot.coverEnabled = readBoolean(entity, KEY_COVER_ENABLED, snapshot.coverEnabled);
        snapshot.coverOnReload = readBoolean(entity, KEY_COVER_ON_RELOAD, snapshot.coverOnReload);
        snapshot.coverOnDamage = readBoolean(entity, KEY_COVER_ON_DAMAGE, snapshot.coverOnDamage);
        snapshot.coverOnLowHealth = readBoolean(entity, KEY_COVER_ON_LOW_HEALTH, snapshot.coverOnLowHealth);
        snapshot.coverOnRepeatedDamage = readBoolean(entity, KEY_COVER_ON_REPEATED_DAMAGE, snapshot.coverOnRepeatedDamage);
        snapshot.coverOnGrenade = readBoolean(entity, KEY_COVER_ON_GRENADE, snapshot.coverOnGrenade);
        snapshot.coverPeekEnabled = readBoolean(entity, KEY_COVER_PEEK_ENABLED, snapshot.coverPeekEnabled);
        snapshot.coverDamageThresholdRatio = readDouble(entity, KEY_COVER_DAMAGE_THRESHOLD_RATIO, snapshot.coverDamageThresholdRatio);
        snapshot.coverLowHealthRatio = readDouble(entity, KEY_COVER_LOW_HEALTH_RATIO, snapshot.coverLowHealthRatio);
        snapshot.coverRepeatedHitCount = readInt(entity, KEY_COVER_REPEATED_HIT_COUNT, snapshot.coverRepeatedHitCount);
        snapshot.coverDamageWindowMs = readLong(entity, KEY_COVER_DAMAGE_WINDOW_MS, snapshot.coverDamageWindowMs);
        snapshot.coverSearchRadius = readInt(entity, KEY_COVER_SEARCH_RADIUS, snapshot.coverSearchRadius);
        snapshot.coverMoveSpeed = readDouble(entity, KEY_COVER_MOVE_SPEED, snapshot.coverMoveSpeed);
        snapshot.coverMinReloadRemainingMs = readLong(entity, KEY_COVER_MIN_RELOAD_REMAINING_MS, snapshot.coverMinReloadRemainingMs);
        snapshot.coverHoldMs = readLong(entity, KEY_COVER_HOLD_MS, snapshot.coverHoldMs);
        snapshot.coverLowHealthHoldMs = readLong(entity, KEY_COVER_LOW_HEALTH_HOLD_MS, snapshot.coverLowHealthHoldMs);
        snapshot.coverCooldownMs = readLong(entity, KEY_COVER_COOLDOWN_MS, snapshot.coverCooldownMs);
        snapshot.coverMaxDurationMs = readLong(entity, KEY_COVER_MAX_DURATION_MS, snapshot.coverMaxDurationMs);
        snapshot.coverMaxPeekCycles = readInt(entity, KEY_COVER_MAX_PEEK_CYCLES, snapshot.coverMaxPeekCycles);
        snapshot.rangedDamageMode = TaczNpcFireMod.normalizeDamageMode(
                readInt(entity, KEY_RANGED_DAMAGE_MODE, snapshot.rangedDamageMode), "stored ranged damage mode");
        snapshot.rangedCustomDamage = readDouble(entity, KEY_RANGED_CUSTOM_DAMAGE, snapshot.rangedCustomDamage);
        // Only the live stock and its limits are loaded. The respawn baseline stays in storage and
        // is recomputed by save.
        snapshot.ammoStock = readInt(entity, KEY_AMMO_STOCK, snapshot.ammoStock);
        snapshot.ammoStockMax = readInt(entity, KEY_AMMO_STOCK_MAX, snapshot.ammoStockMax);
        snapshot.ammoRegenAmount = readInt(entity, KEY_AMMO_REGEN_AMOUNT, snapshot.ammoRegenAmount);
        snapshot.ammoRegenIntervalMs = readLong(entity, KEY_AMMO_REGEN_INTERVAL_MS, snapshot.ammoRegenIntervalMs);
        snapshot.ammoExhaustionRecoveryEnabled =
                readBoolean(entity, KEY_AMMO_EXHAUSTION_RECOVERY_ENABLED, snapshot.ammoExhaustionRecoveryEnabled);
        snapshot.ammoExhaustionRecoveryDelayMs =
                readLong(entity, KEY_AMMO_EXHAUSTION_RECOVERY_DELAY_MS, snapshot.ammoExhaustionRecoveryDelayMs);
        snapshot.reloadWalkSpeedMultiplier = readDouble(entity, KEY_RELOAD_WALK_SPEED_MULTIPLIER, snapshot.reloadWalkSpeedMultiplier);
        snapshot.reloadDurationMs = readLong(entity, KEY_RELOAD_DURATION_MS, snapshot.reloadDurationMs);
        snapshot.reloadType = TaczNpcFireMod.normalizeReloadType(
                readInt(entity, KEY_RELOAD_TYPE, snapshot.reloadType), "stored reload type");
        snapshot.forceReloadShots = readInt(entity, KEY_FORCE_RELOAD_SHOTS, snapshot.forceReloadShots);
        snapshot.forceReloadMinShots = readInt(entity, KEY_FORCE_RELOAD_MIN_SHOTS, snapshot.forceReloadMinShots);
        snapshot.forceReloadMaxShots = readInt(entity, KEY_FORCE_RELOAD_MAX_SHOTS, snapshot.forceReloadMaxShots);
        snapshot.grenadeEnabled = readBoolean(entity, KEY_GRENADE_ENABLED, snapshot.grenadeEnabled);
        snapshot.grenadeThrowableId = readString(entity, KEY_GRENADE_THROWABLE_ID, snapshot.grenadeThrowableId);
        snapshot.grenadeItemId = readString(entity, KEY_GRENADE_ITEM_ID, snapshot.grenadeItemId);
        snapshot.grenadeMinRange = readDouble(entity, KEY_GRENADE_MIN_RANGE, snapshot.grenadeMinRange);
        snapshot.grenadeMaxRange = readDouble(entity, KEY_GRENADE_MAX_RANGE, snapshot.grenadeMaxRange);
        snapshot.grenadeSearchRange = readDouble(entity, KEY_GRENADE_SEARCH_RANGE, snapshot.grenadeSearchRange);
        snapshot.grenadeHpRatio = readDouble(entity, KEY_GRENADE_HP_RATIO, snapshot.grenadeHpRatio);
        snapshot.grenadeCooldownTicks = readLong(entity, KEY_GRENADE_COOLDOWN_TICKS, snapshot.grenadeCooldownTicks);
        snapshot.grenadeFuseTicks = readInt(entity, KEY_GRENADE_FUSE_TICKS, snapshot.grenadeFuseTicks);
        snapshot.grenadeDamage = readDouble(entity, KEY_GRENADE_DAMAGE, snapshot.grenadeDamage);
        snapshot.grenadePower = readDouble(entity, KEY_GRENADE_POWER, snapshot.grenadePower);
        snapshot.grenadeAngle = readDouble(entity, KEY_GRENADE_ANGLE, snapshot.grenadeAngle);
        // Goes through readTargetEntityIds, which parses KEY_TARGET_ENTITY_IDS with an empty
        // fallback.
        snapshot.targetEntityIds = readTargetEntityIds(entity);
        snapshot.targetTagRulesEnabled = readBoolean(entity, KEY_TARGET_TAG_RULES_ENABLED, snapshot.targetTagRulesEnabled);
        snapshot.targetTagsAttackSameFaction = readBoolean(
                entity,
                KEY_TARGET_TAGS_ATTACK_SAME_FACTION,
                snapshot.targetTagsAttackSameFaction
        );
        // save writes each of these keys as a full rules document with the other tag list left
        // empty. That is why each one is parsed with its own include or exclude parser rather than
        // a shared one.
        snapshot.targetIncludeTags = TaczNpcFirePolicySnapshot.parseTargetIncludeTagsJson(readString(
                entity,
                KEY_TARGET_INCLUDE_TAGS,
                ""
        ));
        snapshot.targetExcludeTags = TaczNpcFirePolicySnapshot.parseTargetExcludeTagsJson(readString(
                entity,
                KEY_TARGET_EXCLUDE_TAGS,
                ""
        ));
        snapshot.dualWieldTacz = readBoolean(entity, KEY_DUAL_WIELD_TACZ, false);
        // The offhand stack is returned as read, with no ammo applied. Only the ranged weapon goes
        // through applyRangedAmmoState.
        snapshot.storedOffhandWeapon = loadOffhandWeapon(entity);
        // The gun loadout is read from the "lorvifen_warfare.gunLoadout" entry of
        // WarfareEntityData, passing entity.method_56673 as the second argument to
        // DwGunLoadout.read. save writes it back under the same entry name.
        var gunLoadoutTag = WarfareEntityData.get(entity);
        snapshot.gunLoadout = DwGunLoadout.read(
                gunLoadoutTag.method_10562("lorvifen_warfare.gunLoadout"), entity.method_56673());
        // loadRangedWeapon has already put the stored loaded rounds onto the stack when the gun id
        // matches, so the method_46651(1) result shown in the UI carries them.
        snapshot.storedRangedWeapon = loadRangedWeapon(entity).method_46651(1);
        snapshot.storedMeleeWeapon = loadMeleeWeapon(entity).method_46651(1);
        // The ranged and melee pool loaders also pass the current single weapon to readWeaponPool,
        // which calls loadRangedWeapon again for the ranged pool.
        snapshot.rangedWeaponPool = loadRangedWeaponPool(entity);
        snapshot.meleeWeaponPool = loadMeleeWeaponPool(entity);
        snapshot.skinPool = loadSkinPool(entity);
        snapshot.armorPool = loadArmorPool(entity);
        snapshot.rangedWeaponPoolApplyOnChunkLoad = readBoolean(
                entity,
                KEY_RANGED_WEAPON_POOL_CHUNK_LOAD,
                snapshot.rangedWeaponPoolApplyOnChunkLoad
        );
        // Three-level fallback: the current key, then the LEGACY_ key, then the snapshot default.
        // For example, if only the legacy key holds "true", the result is true. The melee and skin
        // flags below work the same way.
        snapshot.rangedWeaponPoolApplyOnInitEvent = readBoolean(
                entity,
                KEY_RANGED_WEAPON_POOL_INIT_EVENT,
                readBoolean(entity, LEGACY_KEY_RANGED_WEAPON_POOL_INIT_EVENT, snapshot.rangedWeaponPoolApplyOnInitEvent)
        );
        snapshot.meleeWeaponPoolApplyOnChunkLoad = readBoolean(
                entity,
                KEY_MELEE_WEAPON_POOL_CHUNK_LOAD,
                snapshot.meleeWeaponPoolApplyOnChunkLoad
        );
        snapshot.meleeWeaponPoolApplyOnInitEvent = readBoolean(
                entity,
                KEY_MELEE_WEAPON_POOL_INIT_EVENT,
                readBoolean(entity, LEGACY_KEY_MELEE_WEAPON_POOL_INIT_EVENT, snapshot.meleeWeaponPoolApplyOnInitEvent)
        );
        snapshot.skinPoolApplyOnChunkLoad = readBoolean(
                entity,
                KEY_SKIN_POOL_CHUNK_LOAD,
                snapshot.skinPoolApplyOnChunkLoad
        );
        snapshot.skinPoolApplyOnInitEvent = readBoolean(
                entity,
                KEY_SKIN_POOL_INIT_EVENT,
                readBoolean(entity, LEGACY_KEY_SKIN_POOL_INIT_EVENT, snapshot.skinPoolApplyOnInitEvent)
        );
        snapshot.armorPoolApplyOnInitEvent = readBoolean(
                entity,
                KEY_ARMOR_POOL_INIT_EVENT,
                snapshot.armorPoolApplyOnInitEvent
        );
        // No advanced marker key is stored, so the advanced fields are replaced with the general
        // policy just loaded, and an entity that never had advanced settings opens with values
        // matching its general ones.
        if (!hasAdvancedPolicySet) {
            snapshot.copyGeneralPolicyToAdvanced();
        }
        // Clamping last bounds values that came straight from storage, from migration and from the
        // general-to-advanced copy before the UI sees them.
        snapshot.clamp();
        return snapshot;
    }

    /**
     * Looks for seven specific advanced keys. Any one holding a non-blank value means advanced
     * settings were saved, and loadForUi then keeps the advanced fields as read instead of copying
     * the general ones.
     */
    private static boolean hasAdvancedPolicySet(class_1309 entity) {
        return hasPolicyValue(entity, KEY_ADVANCED_STANCE)
                || hasPolicyValue(entity, KEY_ADVANCED_ENGAGEMENT_MODE)
                || hasPolicyValue(entity, KEY_ADVANCED_ALLY_SPACING)
                || hasPolicyValue(entity, KEY_ADVANCED_MOVE_WHILE_FIRING)
                || hasPolicyValue(entity, KEY_ADVANCED_RPM)
                || hasPolicyValue(entity, KEY_ADVANCED_ACCURACY_RAMP_ENABLED)
                || hasPolicyValue(entity, KEY_ADVANCED_MAX_DISTANCE);
    }

    /**
     * Persists a snapshot in a fixed order. It clamps and normalizes poses first, reads the old
     * ammo stock before anything overwrites it, then writes all text values and the listed key
     * removals. Pools come next, because their returned lists decide which ranged and melee stacks
     * are kept. Then the loadout and the weapon choices are written, and the managed marker is
     * refreshed last. The snapshot itself is changed too: clamped, with re-serialized bindings and
     * a recomputed idleWeaponPose.
     */
    public static void save(class_1309 entity, TaczNpcFirePolicySnapshot snapshot) {
        snapshot.clamp();
        // Round-tripping the bindings through fromJson and toJson stores their parsed form. The
        // "idle_standing" binding then feeds both the numeric idle pose and KEY_CUSTOM_POSE_ID, so
        // the pose keys written below agree with the bindings.
        TaczNpcPoseBindingSet poseBindings = TaczNpcPoseBindingSet.fromJson(snapshot.poseBindingsJson);
        snapshot.poseBindingsJson = poseBindings.toJson();
        TaczNpcPoseBindingSet.Binding legacyIdle = poseBindings.resolve("idle_standing");
        snapshot.idleWeaponPose = legacyIdlePose(legacyIdle);
        // Must run before the values map is written, because the map overwrites KEY_AMMO_STOCK.
        // With nothing stored, the old stock falls back to the snapshot's stock, and a missing
        // respawn baseline falls back to that old stock.
        int currentAmmoStockBeforeSave = readInt(entity, KEY_AMMO_STOCK, snapshot.ammoStock);
        boolean hasAmmoRespawnStock = hasPolicyValue(entity, KEY_AMMO_RESPAWN_STOCK);
        int storedAmmoRespawnStock = readInt(entity, KEY_AMMO_RESPAWN_STOCK, currentAmmoStockBeforeSave);
        int ammoRespawnStock = AmmoRespawnStockPolicy.afterPolicySave(
                hasAmmoRespawnStock,
                storedAmmoRespawnStock,
                currentAmmoStockBeforeSave,
                snapshot.ammoStock,
                snapshot.ammoStockMax
        );

        // LinkedHashMap keeps insertion order, so the entries are written in the order listed. A
        // key put twice would keep only its last value.
        Map<String, String> values = new LinkedHashMap<>();
        values.put(KEY_TACZ_FIRE_NPC, bool(snapshot.taczFireNpc));
        values.put(KEY_ENABLED, bool(snapshot.enabled));
        values.put(KEY_VISUAL_ALERT_ICONS, bool(snapshot.visualAlertIcons));
        values.put(KEY_AWARENESS_FOV_DEGREES, Double.toString(snapshot.awarenessFovDegrees));
        values.put(KEY_DETECT_DISTANCE, Double.toString(snapshot.detectDistance));
        values.put(KEY_SOUND_DETECTION_ENABLED, bool(snapshot.soundDetectionEnabled));
        values.put(KEY_SOUND_GUNSHOT_RANGE, Double.toString(snapshot.soundGunshotRange));
        values.put(KEY_SOUND_RELOAD_RANGE, Double.toString(snapshot.soundReloadRange));
        values.put(KEY_SOUND_BLOCK_BREAK_RANGE, Double.toString(snapshot.soundBlockBreakRange));
        values.put(KEY_SOUND_BLOCK_PLACE_RANGE, Double.toString(snapshot.soundBlockPlaceRange));
        values.put(KEY_AMMO_AWARE_SWITCHING, bool(snapshot.ammoAwareSwitching));
        values.put(KEY_FALLBACK_TO_MELEE, bool(snapshot.fallbackToMelee));
        values.put(KEY_FALLBACK_TO_UNARMED, bool(snapshot.fallbackToUnarmed));
        values.put(KEY_DETECT_TO_COMBAT_MS, Long.toString(snapshot.detectToCombatMs));
        values.put(KEY_INSTANT_COMBAT_ANGLE_DEGREES, Double.toString(snapshot.instantCombatAngleDegrees));
        values.put(KEY_CLOSE_DETECTION_ENABLED, bool(snapshot.closeDetectionEnabled));
        values.put(KEY_CLOSE_DETECTION_DISTANCE, Double.toString(snapshot.closeDetectionDistance));
        values.put(KEY_EVENT_DETECTED_SOUND_ENABLED, bool(snapshot.detectedSoundEnabled));
        values.put(KEY_EVENT_DETECTED_SOUNDS, snapshot.detectedSoundList);
        values.put(KEY_EVENT_DETECTED_SAY, snapshot.detectedSayText);
        values.put(KEY_EVENT_SHOOT_SOUND_ENABLED, bool(snapshot.shootSoundEnabled));
        values.put(KEY_EVENT_SHOOT_SOUNDS, snapshot.shootSoundList);
        values.put(KEY_EVENT_SHOOT_SAY, snapshot.shootSayText);
        values.put(KEY_IDLE_MOVEMENT_MODE, Integer.toString(snapshot.idleMovementMode));
        values.put(KEY_IDLE_HOME_RADIUS, Double.toString(snapshot.idleHomeRadius));
        values.put(KEY_IDLE_PATROL_WAIT_TICKS, Integer.toString(snapshot.idlePatrolWaitTicks));
        values.put(KEY_IDLE_ROUTE_POINTS, snapshot.idleRoutePoints);
        values.put(KEY_IDLE_FACING_ENABLED, bool(snapshot.idleFacingEnabled));
        values.put(KEY_IDLE_FACING_YAW, Double.toString(snapshot.idleFacingYaw));
        values.put(KEY_IDLE_VISUAL_SCAN, bool(snapshot.idleVisualScan));
        values.put(KEY_IDLE_SOUND_INVESTIGATION, Integer.toString(snapshot.idleSoundInvestigation));
        values.put(KEY_IDLE_DAMAGE_ALERT, bool(snapshot.idleDamageAlert));
        values.put(KEY_FACTION_DEFENSE_ENABLED, bool(snapshot.factionDefenseEnabled));
        values.put(KEY_FACTION_DEFENSE_RADIUS, Double.toString(snapshot.factionDefenseRadius));
        values.put(KEY_IDLE_LAST_SEEN_MEMORY, bool(snapshot.idleLastSeenMemory));
        values.put(KEY_SUPPRESSION_FIRE_ENABLED, bool(snapshot.suppressionFireEnabled));
        values.put(KEY_SUPPRESSION_FIRE_DURATION_MS, Long.toString(snapshot.suppressionFireDurationMs));
        values.put(KEY_POST_SUPPRESSION_WATCH_MS, Long.toString(snapshot.postSuppressionWatchMs));
        values.put(KEY_ACCURACY_RAMP_ENABLED, bool(snapshot.accuracyRampEnabled));
        values.put(KEY_ACCURACY_RAMP_MAX_ACCURACY, Double.toString(snapshot.accuracyRampMaxAccuracy));
        values.put(KEY_ACCURACY_RAMP_TIME_MS, Long.toString(snapshot.accuracyRampTimeMs));
        values.put(KEY_ACCURACY_RAMP_MAX_RANGE, Double.toString(snapshot.accuracyRampMaxRange));
        values.put(KEY_ACCURACY_RAMP_MIN_TARGET_SPEED, Double.toString(snapshot.accuracyRampMinTargetSpeed));
        values.put(KEY_IDLE_WEAPON_POSE, Integer.toString(snapshot.idleWeaponPose));
        // Only a "custom" idle binding contributes its profile. Any other mode, including
        // "builtin", stores an empty custom pose id.
        values.put(KEY_CUSTOM_POSE_ID, "custom".equals(legacyIdle.mode) ? legacyIdle.profile : "");
        values.put(KEY_POSE_BINDINGS, snapshot.poseBindingsJson);
        values.put(KEY_RELOAD, bool(snapshot.reload));
        values.put(KEY_MOVE_WHILE_FIRING, bool(snapshot.moveWhileFiring));
        values.put(KEY_DEFAULT_WALK_SPEED, Double.toString(snapshot.defaultWalkSpeed));
        values.put(KEY_MOVE_FIRE_WALK_SPEED, Double.toString(snapshot.moveFireWalkSpeed));
        values.put(KEY_TACTICAL_MODE, Integer.toString(snapshot.tacticalMode));
        values.put(KEY_ALLY_SPACING, Double.toString(snapshot.allySpacing));
        values.put(KEY_ENGAGEMENT_MODE, Integer.toString(snapshot.engagementMode));
        values.put(KEY_APPROACH_DISTANCE, Double.toString(snapshot.approachDistance));
        values.put(KEY_RETREAT_DISTANCE, Double.toString(snapshot.retreatDistance));
        values.put(KEY_TACTICAL_MOVE_STEP, Double.toString(snapshot.tacticalMoveStep));
        values.put(KEY_TACTICAL_STEP_SPEED, Double.toString(snapshot.tacticalStepSpeed));
        values.put(KEY_TACTICAL_REPOSITION_MIN_MS, Long.toString(snapshot.tacticalRepositionMinMs));
        values.put(KEY_TACTICAL_REPOSITION_MAX_MS, Long.toString(snapshot.tacticalRepositionMaxMs));
        values.put(KEY_RETREAT_FIRE, bool(snapshot.retreatFire));
        values.put(KEY_RETREAT_FIRE_WALK_SPEED, Double.toString(snapshot.retreatFireWalkSpeed));
        values.put(KEY_STANCE, Integer.toString(snapshot.stance));
        values.put(KEY_ADVANCED_MODE, bool(snapshot.advancedMode));
        values.put(KEY_ADVANCED_DEFAULT_GENERAL, bool(snapshot.advancedDefaultGeneralEnabled));
        values.put(KEY_ADVANCED_DEFAULT_STANCE, Integer.toString(snapshot.advancedDefaultStance));
        values.put(KEY_ADVANCED_DEFAULT_CUSTOM_NPC_RETALIATE_TYPE, Integer.toString(snapshot.advancedDefaultCustomNpcRetaliateType));
        values.put(KEY_ADVANCED_CONDITION, Integer.toString(snapshot.advancedCondition));
        values.put(KEY_ADVANCED_HEALTH_RATIO, Double.toString(snapshot.advancedHealthRatio));
        values.put(KEY_ADVANCED_TARGET_ENTITY_IDS, TaczNpcFirePolicySnapshot.targetEntityIdsToJson(snapshot.advancedTargetEntityIds));
        values.put(KEY_ADVANCED_TARGET_FACTION, snapshot.advancedTargetFaction);
        values.put(KEY_ADVANCED_TARGET_FACTIONS, TaczNpcFirePolicySnapshot.advancedTargetFactionsToJson(snapshot.advancedTargetFactions));
        values.put(KEY_ADVANCED_TARGET_TAGS, TaczNpcFirePolicySnapshot.advancedTargetTagsToJson(snapshot.advancedTargetTags));
        values.put(KEY_ADVANCED_CUSTOM_NPC_RETALIATE_TYPE, Integer.toString(snapshot.advancedCustomNpcRetaliateType));
        values.put(KEY_ADVANCED_MOVE_WHILE_FIRING, bool(snapshot.advancedMoveWhileFiring));
        values.put(KEY_ADVANCED_DEFAULT_WALK_SPEED, Double.toString(snapshot.advancedDefaultWalkSpeed));
        values.put(KEY_ADVANCED_MOVE_FIRE_WALK_SPEED, Double.toString(snapshot.advancedMoveFireWalkSpeed));
        values.put(KEY_ADVANCED_TACTICAL_MODE, Integer.toString(snapshot.advancedTacticalMode));
        values.put(KEY_ADVANCED_ALLY_SPACING, Double.toString(snapshot.advancedAllySpacing));
        values.put(KEY_ADVANCED_ENGAGEMENT_MODE, Integer.toString(snapshot.advancedEngagementMode));
        values.put(KEY_ADVANCED_APPROACH_DISTANCE, Double.toString(snapshot.advancedApproachDistance));
        values.put(KEY_ADVANCED_RETREAT_DISTANCE, Double.toString(snapshot.advancedRetreatDistance));
        values.put(KEY_ADVANCED_TACTICAL_MOVE_STEP, Double.toString(snapshot.advancedTacticalMoveStep));
        values.put(KEY_ADVANCED_TACTICAL_STEP_SPEED, Double.toString(snapshot.advancedTacticalStepSpeed));
        values.put(KEY_ADVANCED_TACTICAL_REPOSITION_MIN_MS, Long.toString(snapshot.advancedTacticalRepositionMinMs));
        values.put(KEY_ADVANCED_TACTICAL_REPOSITION_MAX_MS, Long.toString(snapshot.advancedTacticalRepositionMaxMs));
        values.put(KEY_ADVANCED_RETREAT_FIRE, bool(snapshot.advancedRetreatFire));
        values.put(KEY_ADVANCED_RETREAT_FIRE_WALK_SPEED, Double.toString(snapshot.advancedRetreatFireWalkSpeed));
        values.put(KEY_ADVANCED_STANCE, Integer.toString(snapshot.advancedStance));
        values.put(KEY_ADVANCED_RPM, Integer.toString(snapshot.advancedRpmOverride));
        values.put(KEY_ADVANCED_RPM_MIN, Integer.toString(snapshot.advancedRpmMin));
        values.put(KEY_ADVANCED_RPM_MAX, Integer.toString(snapshot.advancedRpmMax));
        values.put(KEY_ADVANCED_BURST_FIRE_ENABLED, bool(snapshot.advancedBurstFireEnabled));
        values.put(KEY_ADVANCED_BURST_FIRE_COUNT, Integer.toString(snapshot.advancedBurstFireCount));
        values.put(KEY_ADVANCED_BURST_FIRE_MIN_SHOTS, Integer.toString(snapshot.advancedBurstFireMinShots));
        values.put(KEY_ADVANCED_BURST_FIRE_MAX_SHOTS, Integer.toString(snapshot.advancedBurstFireMaxShots));
        values.put(KEY_ADVANCED_BURST_FIRE_PAUSE_MS, Long.toString(snapshot.advancedBurstFirePauseMs));
        values.put(KEY_ADVANCED_ACCURACY, Double.toString(snapshot.advancedAccuracy));
        values.put(KEY_ADVANCED_ACCURACY_RAMP_ENABLED, bool(snapshot.advancedAccuracyRampEnabled));
        values.put(KEY_ADVANCED_ACCURACY_RAMP_MAX_ACCURACY, Double.toString(snapshot.advancedAccuracyRampMaxAccuracy));
        values.put(KEY_ADVANCED_ACCURACY_RAMP_TIME_MS, Long.toString(snapshot.advancedAccuracyRampTimeMs));
        values.put(KEY_ADVANCED_ACCURACY_RAMP_MAX_RANGE, Double.toString(snapshot.advancedAccuracyRampMaxRange));
        values.put(KEY_ADVANCED_ACCURACY_RAMP_MIN_TARGET_SPEED, Double.toString(snapshot.advancedAccuracyRampMinTargetSpeed));
        values.put(KEY_ADVANCED_MAX_DISTANCE, Double.toString(snapshot.advancedMaxDistance));
        values.put(KEY_ADVANCED_MELEE_SWITCH_RANGE, Double.toString(snapshot.advancedMeleeSwitchRange));
        values.put(KEY_ADVANCED_RELOAD_WALK_SPEED_MULTIPLIER, Double.toString(snapshot.advancedReloadWalkSpeedMultiplier));
        values.put(KEY_SUPPLY_AMMO, bool(snapshot.supplyAmmo));
        values.put(KEY_RPM_MULTIPLIER, Double.toString(snapshot.rpmMultiplier));
        values.put(KEY_RPM, Integer.toString(snapshot.rpmOverride));
        values.put(KEY_RPM_MIN, Integer.toString(snapshot.rpmMin));
        values.put(KEY_RPM_MAX, Integer.toString(snapshot.rpmMax));
        values.put(KEY_BURST_FIRE_ENABLED, bool(snapshot.burstFireEnabled));
        values.put(KEY_BURST_FIRE_COUNT, Integer.toString(snapshot.burstFireCount));
        values.put(KEY_BURST_FIRE_MIN_SHOTS, Integer.toString(snapshot.burstFireMinShots));
        values.put(KEY_BURST_FIRE_MAX_SHOTS, Integer.toString(snapshot.burstFireMaxShots));
        values.put(KEY_BURST_FIRE_PAUSE_MS, Long.toString(snapshot.burstFirePauseMs));
        values.put(KEY_ACCURACY, Double.toString(snapshot.accuracy));
        values.put(KEY_MAX_DISTANCE, Double.toString(snapshot.maxDistance));
        values.put(KEY_MELEE_SWITCH_RANGE, Double.toString(snapshot.meleeSwitchRange));
        values.put(KEY_MELEE_DAMAGE_MODE, Integer.toString(snapshot.meleeDamageMode));
        values.put(KEY_MELEE_CUSTOM_DAMAGE, Double.toString(snapshot.meleeCustomDamage));
        values.put(KEY_MELEE_KNOCKBACK_MODE, Integer.toString(snapshot.meleeKnockbackMode));
        values.put(KEY_MELEE_CUSTOM_KNOCKBACK, Double.toString(snapshot.meleeCustomKnockback));
        values.put(KEY_MELEE_ATTACK_SPEED_MODE, Integer.toString(snapshot.meleeAttackSpeedMode));
        values.put(KEY_MELEE_CUSTOM_ATTACK_SPEED, Double.toString(snapshot.meleeCustomAttackSpeed));
        values.put(KEY_BETTER_COMBAT_COMPATIBILITY, bool(snapshot.betterCombatCompatibility));
        values.put(KEY_COVER_ENABLED, bool(snapshot.coverEnabled));
        values.put(KEY_COVER_ON_RELOAD, bool(snapshot.coverOnReload));
        values.put(KEY_COVER_ON_DAMAGE, bool(snapshot.coverOnDamage));
        values.put(KEY_COVER_ON_LOW_HEALTH, bool(snapshot.coverOnLowHealth));
        values.put(KEY_COVER_ON_REPEATED_DAMAGE, bool(snapshot.coverOnRepeatedDamage));
        values.put(KEY_COVER_ON_GRENADE, bool(snapshot.coverOnGrenade));
        values.put(KEY_COVER_PEEK_ENABLED, bool(snapshot.coverPeekEnabled));
        values.put(KEY_COVER_DAMAGE_THRESHOLD_RATIO, Double.toString(snapshot.coverDamageThresholdRatio));
        values.put(KEY_COVER_LOW_HEALTH_RATIO, Double.toString(snapshot.coverLowHealthRatio));
        values.put(KEY_COVER_REPEATED_HIT_COUNT, Integer.toString(snapshot.coverRepeatedHitCount));
        values.put(KEY_COVER_DAMAGE_WINDOW_MS, Long.toString(snapshot.coverDamageWindowMs));
        values.put(KEY_COVER_SEARCH_RADIUS, Integer.toString(snapshot.coverSearchRadius));
        values.put(KEY_COVER_MOVE_SPEED, Double.toString(snapshot.coverMoveSpeed));
        values.put(KEY_COVER_MIN_RELOAD_REMAINING_MS, Long.toString(snapshot.coverMinReloadRemainingMs));
        values.put(KEY_COVER_HOLD_MS, Long.toString(snapshot.coverHoldMs));
        values.put(KEY_COVER_LOW_HEALTH_HOLD_MS, Long.toString(snapshot.coverLowHealthHoldMs));
        values.put(KEY_COVER_COOLDOWN_MS, Long.toString(snapshot.coverCooldownMs));
        values.put(KEY_COVER_MAX_DURATION_MS, Long.toString(snapshot.coverMaxDurationMs));
        values.put(KEY_COVER_MAX_PEEK_CYCLES, Integer.toString(snapshot.coverMaxPeekCycles));
        values.put(KEY_RANGED_DAMAGE_MODE, Integer.toString(snapshot.rangedDamageMode));
        values.put(KEY_RANGED_CUSTOM_DAMAGE, Double.toString(snapshot.rangedCustomDamage));
        values.put(KEY_AMMO_STOCK, Integer.toString(snapshot.ammoStock));
        // This is the baseline worked out by AmmoRespawnStockPolicy.afterPolicySave before the map
        // was built, not a value from the snapshot.
        values.put(KEY_AMMO_RESPAWN_STOCK, Integer.toString(ammoRespawnStock));
        values.put(KEY_AMMO_STOCK_MAX, Integer.toString(snapshot.ammoStockMax));
        values.put(KEY_AMMO_REGEN_AMOUNT, Integer.toString(snapshot.ammoRegenAmount));
        values.put(KEY_AMMO_REGEN_INTERVAL_MS, Long.toString(snapshot.ammoRegenIntervalMs));
        values.put(KEY_AMMO_EXHAUSTION_RECOVERY_ENABLED, bool(snapshot.ammoExhaustionRecoveryEnabled));
        values.put(KEY_AMMO_EXHAUSTION_RECOVERY_DELAY_MS, Long.toString(snapshot.ammoExhaustionRecoveryDelayMs));
        values.put(KEY_RELOAD_WALK_SPEED_MULTIPLIER, Double.toString(snapshot.reloadWalkSpeedMultiplier));
        values.put(KEY_RELOAD_DURATION_MS, Long.toString(snapshot.reloadDurationMs));
        values.put(KEY_RELOAD_TYPE, Integer.toString(snapshot.reloadType));
        values.put(KEY_FORCE_RELOAD_SHOTS, Integer.toString(snapshot.forceReloadShots));
        values.put(KEY_FORCE_RELOAD_MIN_SHOTS, Integer.toString(snapshot.forceReloadMinShots));
        values.put(KEY_FORCE_RELOAD_MAX_SHOTS, Integer.toString(snapshot.forceReloadMaxShots));
        values.put(KEY_GRENADE_ENABLED, bool(snapshot.grenadeEnabled));
        values.put(KEY_GRENADE_THROWABLE_ID, snapshot.grenadeThrowableId);
        values.put(KEY_GRENADE_ITEM_ID, snapshot.grenadeItemId);
        values.put(KEY_GRENADE_MIN_RANGE, Double.toString(snapshot.grenadeMinRange));
        values.put(KEY_GRENADE_MAX_RANGE, Double.toString(snapshot.grenadeMaxRange));
        values.put(KEY_GRENADE_SEARCH_RANGE, Double.toString(snapshot.grenadeSearchRange));
        values.put(KEY_GRENADE_HP_RATIO, Double.toString(snapshot.grenadeHpRatio));
        values.put(KEY_GRENADE_COOLDOWN_TICKS, Long.toString(snapshot.grenadeCooldownTicks));
        values.put(KEY_GRENADE_FUSE_TICKS, Integer.toString(snapshot.grenadeFuseTicks));
        values.put(KEY_GRENADE_DAMAGE, Double.toString(snapshot.grenadeDamage));
        values.put(KEY_GRENADE_POWER, Double.toString(snapshot.grenadePower));
        values.put(KEY_GRENADE_ANGLE, Double.toString(snapshot.grenadeAngle));
        values.put(KEY_TARGET_ENTITY_IDS, TaczNpcFirePolicySnapshot.targetEntityIdsToJson(snapshot.targetEntityIds));
        values.put(KEY_TARGET_TAG_RULES_ENABLED, bool(snapshot.targetTagRulesEnabled));
        values.put(KEY_TARGET_TAGS_ATTACK_SAME_FACTION, bool(snapshot.targetTagsAttackSameFaction));
        // Each tag key gets a full rules document: empty entity ids, both flags, and only its own
        // tag list, with the other list empty. The entity ids are stored separately under
        // KEY_TARGET_ENTITY_IDS.
        values.put(KEY_TARGET_INCLUDE_TAGS, TaczNpcFirePolicySnapshot.targetRulesToJson(
                List.of(),
                snapshot.targetTagRulesEnabled,
                snapshot.targetTagsAttackSameFaction,
                snapshot.targetIncludeTags,
                List.of()
        ));
        values.put(KEY_TARGET_EXCLUDE_TAGS, TaczNpcFirePolicySnapshot.targetRulesToJson(
                List.of(),
                snapshot.targetTagRulesEnabled,
                snapshot.targetTagsAttackSameFaction,
                List.of(),
                snapshot.targetExcludeTags
        ));
        values.put(KEY_DUAL_WIELD_TACZ, bool(snapshot.dualWieldTacz));
        values.put(KEY_RANGED_WEAPON_POOL_CHUNK_LOAD, bool(snapshot.rangedWeaponPoolApplyOnChunkLoad));
        values.put(KEY_RANGED_WEAPON_POOL_INIT_EVENT, bool(snapshot.rangedWeaponPoolApplyOnInitEvent));
        values.put(KEY_MELEE_WEAPON_POOL_CHUNK_LOAD, bool(snapshot.meleeWeaponPoolApplyOnChunkLoad));
        values.put(KEY_MELEE_WEAPON_POOL_INIT_EVENT, bool(snapshot.meleeWeaponPoolApplyOnInitEvent));
        values.put(KEY_SKIN_POOL_CHUNK_LOAD, bool(snapshot.skinPoolApplyOnChunkLoad));
        values.put(KEY_SKIN_POOL_INIT_EVENT, bool(snapshot.skinPoolApplyOnInitEvent));
        values.put(KEY_ARMOR_POOL_INIT_EVENT, bool(snapshot.armorPoolApplyOnInitEvent));

        // Every text value is written into the WarfareEntityData tag through method_10582, and
        // then each removed key is passed to method_10551 on the same tag.
        class_2487 persistent = WarfareEntityData.get(entity);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            persistent.method_10582(entry.getKey(), entry.getValue());
        }
        for (String key : REMOVED_POLICY_STRING_KEYS) {
            persistent.method_10551(key);
        }
        // The codec returns the pool lists as written, and those returned lists, not the
        // snapshot's own lists, are used below to check the selected ranged and melee stacks.
        List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> rangedPool =
                saveRangedWeaponPool(entity, snapshot.rangedWeaponPool);
        List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> meleePool =
                saveMeleeWeaponPool(entity, snapshot.meleeWeaponPool);
        saveSkinPool(entity, snapshot.skinPool);
        saveArmorPool(entity, snapshot.armorPool);
        // A loadout without data is not written as an empty entry; instead its entry name is
        // passed to method_10551, so a later read sees no "lorvifen_warfare.gunLoadout" tag.
        if (snapshot.gunLoadout.hasData()) {
            persistent.method_10566("lorvifen_warfare.gunLoadout",
                    snapshot.gunLoadout.write(entity.method_56673()));
        } else {
            persistent.method_10551("lorvifen_warfare.gunLoadout");
        }
        // When the loadout is not shared and its right mode is DEFAULT, the ranged choice must
        // come from the saved pool: it is kept if it is in the pool, otherwise the first pool
        // stack is used, or field_8037 if the pool is empty. In every other case the stored ranged
        // weapon is written as given. saveRangedWeaponSelection also clears the stored ammo state.
        saveRangedWeaponSelection(entity,
                !snapshot.gunLoadout.shared
                        && snapshot.gunLoadout.right.mode == DwGunLoadout.Mode.DEFAULT
                ? selectedPoolStack(rangedPool, snapshot.storedRangedWeapon)
                : snapshot.storedRangedWeapon
        );
        // The offhand is rewritten only when sameConfiguredGun says the stored and new stacks
        // differ, so an unchanged offhand keeps its stored stack untouched. saveOffhandWeapon
        // strips the managed offhand marker.
        if (!ManagedWeaponClassifier.sameConfiguredGun(
                loadOffhandWeapon(entity), snapshot.storedOffhandWeapon)) {
            saveOffhandWeapon(entity, snapshot.storedOffhandWeapon);
        }
        // The melee choice is always checked against the saved melee pool, with no loadout
        // condition, and falls back to the first pool stack.
        saveMeleeWeapon(entity, selectedPoolStack(meleePool, snapshot.storedMeleeWeapon));
        // The managed key was written straight into the tag above, bypassing writePolicyValue, so
        // the cached byte has to be refreshed here.
        refreshManagedMarker(entity);
    }

    // Maps the idle binding onto the legacy numeric idle pose value.
    private static int legacyIdlePose(TaczNpcPoseBindingSet.Binding binding) {
        if (binding == null) {
            return 0;
        }
        // "custom" gives 4 whatever its builtin value. For example, mode "builtin" with builtin
        // "high_ready" gives 3, and a null binding or any other mode gives 0.
        if ("custom".equals(binding.mode)) {
            return 4;
        }
        if (!"builtin".equals(binding.mode)) {
            return 0;
        }
        return switch (binding.builtin) {
            case "tacz" -> 2;
            case "aim_ready" -> 1;
            case "high_ready" -> 3;
            default -> 0;
        };
    }

    /**
     * Both directions pass POLICY_STRING_KEYS, so restore copies back exactly the keys that write
     * copied out.
     */
    public static void writeCloneSafeNbt(class_1309 entity, class_2487 entityTag) {
        TaczNpcFireCloneNbtCodec.write(entity, entityTag, POLICY_STRING_KEYS);
    }

    public static void restoreCloneSafeNbt(class_1309 entity, class_2487 entityTag) {
        TaczNpcFireCloneNbtCodec.restore(entity, entityTag, POLICY_STRING_KEYS);
    }

    /**
     * A null tag gives false. Otherwise it reports whether the tag has a CLONE_NBT_ROOT entry of
     * type id 10 and whether it has UUID, UUIDMost and UUIDLeast entries, and
     * CustomNpcTemplateRestorePolicy.shouldQueueInit makes the decision from those four facts.
     */
    public static boolean isCloneTemplateRestoreNbt(class_2487 entityTag) {
        if (entityTag == null) {
            return false;
        }
        return CustomNpcTemplateRestorePolicy.shouldQueueInit(
                entityTag.method_10573(CLONE_NBT_ROOT, 10),
                entityTag.method_10545("UUID"),
                entityTag.method_10545("UUIDMost"),
                entityTag.method_10545("UUIDLeast"));
    }

    /**
     * Entities that do not implement CustomNpcTemplateRestoreMarker always give false. For the
     * others, the result comes from tacznpcfire$consumeTemplateRestoreInit.
     */
    public static boolean consumeCloneTemplateRestoreInit(class_1309 entity) {
        return entity instanceof CustomNpcTemplateRestoreMarker marker
                && marker.tacznpcfire$consumeTemplateRestoreInit();
    }

    /**
     * Same as isManagedFast, including its caching.
     */
    public static boolean isManaged(class_1309 entity) {
        return isManagedFast(entity);
    }

    /**
     * On marker entities, a cached byte of 0 or 1 answers at once and -1 means not yet known. A
     * false or missing key is cached as 0 without checking the model. A true key is cached as the
     * model check's result, so a model change goes unnoticed until invalidateManagedMarker.
     * Entities without the marker are checked again on every call.
     */
    public static boolean isManagedFast(class_1309 entity) {
        if (entity == null) {
            return false;
        }
        if (entity instanceof ManagedNpcMarker marker) {
            byte cached = marker.tacznpcfire$getManagedMarker();
            if (cached >= 0) {
                return cached == 1;
            }
        }
        if (!TaczNpcFirePersistentData.readBoolean(entity, KEY_TACZ_FIRE_NPC, false)) {
            cacheManagedMarker(entity, false);
            return false;
        }
        boolean managed = isSupportedCustomNpcPlayerModel(entity);
        cacheManagedMarker(entity, managed);
        return managed;
    }

    /**
     * Setting -1 forces the next isManagedFast call to read the key and check the model again.
     */
    public static void invalidateManagedMarker(class_1309 entity) {
        if (entity instanceof ManagedNpcMarker marker) {
            marker.tacznpcfire$setManagedMarker((byte) -1);
        }
    }

    /**
     * Invalidates and re-evaluates at once, so the cache holds a fresh 0 or 1 when it returns, and
     * the fresh result is returned.
     */
    public static boolean refreshManagedMarker(class_1309 entity) {
        invalidateManagedMarker(entity);
        return isManagedFast(entity);
    }

    private static void cacheManagedMarker(class_1309 entity, boolean managed) {
        if (entity instanceof ManagedNpcMarker marker) {
            marker.tacznpcfire$setManagedMarker((byte) (managed ? 1 : 0));
        }
    }

    /**
     * Same check as isSupportedCustomNpcPlayerModel: both call
     * CustomNpcModelAdapter.isSupportedPlayerModel.
     */
    public static boolean isDefaultCustomNpcModel(class_1309 entity) {
        return CustomNpcModelAdapter.isSupportedPlayerModel(entity);
    }

    public static boolean isSupportedCustomNpcPlayerModel(class_1309 entity) {
        return CustomNpcModelAdapter.isSupportedPlayerModel(entity);
    }

    /**
     * Checks only that the key exists, through hasKey, while hasPolicyValue also rejects blank
     * values. So a key stored as "" is true here and false there.
     */
    public static boolean hasPersistentValue(class_1309 entity, String key) {
        return TaczNpcFirePersistentData.hasKey(entity, key);
    }

    /**
     * Writes the flag, then refreshes the cache so isManagedFast sees the change at once.
     */
    public static void setManaged(class_1309 entity, boolean managed) {
        writeString(entity, KEY_TACZ_FIRE_NPC, bool(managed));
        refreshManagedMarker(entity);
    }

    public static List<String> readTargetEntityIds(class_1309 entity) {
        return TaczNpcFirePolicySnapshot.parseTargetEntityIdsJson(readString(entity, KEY_TARGET_ENTITY_IDS, ""));
    }

    /**
     * applyRangedAmmoState may change the stack just read, giving it the stored loaded rounds when
     * gun ids match. The stack is returned whether or not that succeeded.
     */
    public static class_1799 loadRangedWeapon(class_1309 entity) {
        class_1799 stack = TaczNpcFirePoolNbtCodec.readStack(entity, TAG_RANGED_WEAPON);
        applyRangedAmmoState(entity, stack);
        return stack;
    }

    public static class_1799 loadOffhandWeapon(class_1309 entity) {
        return TaczNpcFirePoolNbtCodec.readStack(entity, TAG_OFFHAND_WEAPON);
    }

    /**
     * Stores the copy returned by withoutManagedOffhandMarker, so the stored offhand never carries
     * MANAGED_OFFHAND_MARKER.
     */
    static void saveOffhandWeapon(class_1309 entity, class_1799 stack) {
        TaczNpcFirePoolNbtCodec.writeStack(entity, TAG_OFFHAND_WEAPON, withoutManagedOffhandMarker(stack));
    }

    /**
     * A null stack, or one for which method_7960 is true, gives field_8037. Otherwise the marker
     * is removed only from the method_46651(1) result, not from the argument, and only when
     * ownsOffhandStack finds it there.
     */
    static class_1799 withoutManagedOffhandMarker(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return class_1799.field_8037;
        }
        class_1799 saved = stack.method_46651(1);
        if (ownsOffhandStack(saved)) {
            class_9279.method_57452(class_9334.field_49628, saved,
                    tag -> { tag.method_10551(MANAGED_OFFHAND_MARKER); });
        }
        return saved;
    }

    /**
     * True only when method_7960 is false and the component tag, which defaults to
     * class_9279.field_49302 when the component is missing, holds MANAGED_OFFHAND_MARKER as true.
     */
    public static boolean ownsOffhandStack(class_1799 stack) {
        return !stack.method_7960()
                && stack.method_57825(class_9334.field_49628, class_9279.field_49302)
                .method_57461().method_10577(MANAGED_OFFHAND_MARKER);
    }

    /**
     * Counterpart of withoutManagedOffhandMarker: it sets the marker to true on the
     * method_46651(1) result, so the stack that is put on carries the marker while the stored
     * stack does not.
     */
    static class_1799 markOffhandStack(class_1799 saved) {
        class_1799 equipped = saved.method_46651(1);
        class_9279.method_57452(class_9334.field_49628, equipped,
                tag -> { tag.method_10556(MANAGED_OFFHAND_MARKER, true); });
        return equipped;
    }

    public static class_1799 loadMeleeWeapon(class_1309 entity) {
        return TaczNpcFirePoolNbtCodec.readStack(entity, TAG_MELEE_WEAPON);
    }

    /**
     * Each call reads from persistent data again. For ranged, loadRangedWeapon also applies stored
     * ammo to the current ranged stack that goes into readWeaponPool.
     */
    public static List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> loadRangedWeaponPool(class_1309 entity) {
        return TaczNpcFirePoolNbtCodec.readWeaponPool(entity, TAG_RANGED_WEAPON_POOL, loadRangedWeapon(entity));
    }

    public static List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> loadMeleeWeaponPool(class_1309 entity) {
        return TaczNpcFirePoolNbtCodec.readWeaponPool(entity, TAG_MELEE_WEAPON_POOL, loadMeleeWeapon(entity));
    }

    public static List<TaczNpcFirePolicySnapshot.SkinPoolEntry> loadSkinPool(class_1309 entity) {
        return TaczNpcFirePoolNbtCodec.readSkinPool(entity, TAG_SKIN_POOL);
    }

    public static List<TaczNpcFirePolicySnapshot.ArmorPoolEntry> loadArmorPool(class_1309 entity) {
        return TaczNpcFirePoolNbtCodec.readArmorPool(entity, TAG_ARMOR_POOL);
    }

    /**
     * A null knownGun makes saveRangedAmmoState look up an adapter and inspect the stack itself.
     */
    public static void saveRangedWeapon(class_1309 entity, class_1799 stack) {
        saveRangedWeapon(entity, stack, null);
    }

    /**
     * Unlike saveRangedWeaponSelection, this keeps the stack's current loaded rounds as stored
     * ammo state. Passing knownGun skips the adapter lookup.
     */
    public static void saveRangedWeapon(class_1309 entity, class_1799 stack, ManagedGunInfo knownGun) {
        TaczNpcFirePoolNbtCodec.writeStack(entity, TAG_RANGED_WEAPON, stack);
        saveRangedAmmoState(entity, stack, knownGun);
    }

    /**
     * Writes the stack but clears all four ranged ammo keys, so rounds stored for an earlier gun
     * are never applied to this selection.
     */
    public static void saveRangedWeaponSelection(class_1309 entity, class_1799 stack) {
        TaczNpcFirePoolNbtCodec.writeStack(entity, TAG_RANGED_WEAPON, stack);
        clearRangedAmmoState(entity);
    }

    public static void saveMeleeWeapon(class_1309 entity, class_1799 stack) {
        TaczNpcFirePoolNbtCodec.writeStack(entity, TAG_MELEE_WEAPON, stack);
    }

    public static List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> saveRangedWeaponPool(
            class_1309 entity,
            List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> entries
    ) {
        return TaczNpcFirePoolNbtCodec.writeWeaponPool(entity, TAG_RANGED_WEAPON_POOL, entries);
    }

    public static List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> saveMeleeWeaponPool(
            class_1309 entity,
            List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> entries
    ) {
        return TaczNpcFirePoolNbtCodec.writeWeaponPool(entity, TAG_MELEE_WEAPON_POOL, entries);
    }

    public static List<TaczNpcFirePolicySnapshot.SkinPoolEntry> saveSkinPool(
            class_1309 entity,
            List<TaczNpcFirePolicySnapshot.SkinPoolEntry> entries
    ) {
        return TaczNpcFirePoolNbtCodec.writeSkinPool(entity, TAG_SKIN_POOL, entries);
    }

    public static List<TaczNpcFirePolicySnapshot.ArmorPoolEntry> saveArmorPool(
            class_1309 entity,
            List<TaczNpcFirePolicySnapshot.ArmorPoolEntry> entries
    ) {
        return TaczNpcFirePoolNbtCodec.writeArmorPool(entity, TAG_ARMOR_POOL, entries);
    }

    /**
     * Each call reloads the whole pool from storage. For the ranged pool this includes applying
     * ammo to the stored ranged weapon, so this costs more than a field lookup.
     */
    public static boolean isInRangedWeaponPool(class_1309 entity, class_1799 stack) {
        return containsPoolStack(loadRangedWeaponPool(entity), stack);
    }

    public static boolean isInMeleeWeaponPool(class_1309 entity, class_1799 stack) {
        return containsPoolStack(loadMeleeWeaponPool(entity), stack);
    }

    /**
     * A null entity is ignored. The cleared gun id "" is blank, so applyRangedAmmoState returns
     * false until new state is saved.
     */
    public static void clearRangedAmmoState(class_1309 entity) {
        if (entity == null) {
            return;
        }
        writeString(entity, KEY_RANGED_AMMO_GUN_ID, "");
        writeString(entity, KEY_RANGED_AMMO, "-1");
        writeString(entity, KEY_RANGED_BARREL, "false");
        writeString(entity, KEY_RANGED_DUMMY_AMMO, "-1");
    }

    public static void saveRangedAmmoState(class_1309 entity, class_1799 stack) {
        saveRangedAmmoState(entity, stack, null);
    }

    /**
     * Gives up and clears the state when the entity is missing, the stack is null or method_7960
     * is true, or the gun is unsupported. A negative round count is stored as 0 with barrel
     * "false": for example, -3 gives "0" and "false", while 5 gives "5" and "true". Dummy ammo is
     * always reset to "-1".
     */
    public static void saveRangedAmmoState(class_1309 entity, class_1799 stack, ManagedGunInfo knownGun) {
        if (entity == null) {
            return;
        }
        if (stack == null || stack.method_7960()) {
            clearRangedAmmoState(entity);
            return;
        }
        ManagedGunInfo gun = knownGun;
        if (gun == null) {
            // With no adapter for the stack, ManagedGunInfo.unavailable("") is used, and the
            // supported check below decides whether the state is cleared.
            ManagedGunAdapter adapter = ManagedGunAdapters.find(stack);
            gun = adapter == null ? ManagedGunInfo.unavailable("") : adapter.inspect(stack);
        }
        if (!gun.supported()) {
            clearRangedAmmoState(entity);
            return;
        }
        writeString(entity, KEY_RANGED_AMMO_GUN_ID, gun.weaponId());
        writeString(entity, KEY_RANGED_AMMO, Integer.toString(Math.max(0, gun.loadedRounds())));
        writeString(entity, KEY_RANGED_BARREL, bool(gun.loadedRounds() > 0));
        writeString(entity, KEY_RANGED_DUMMY_AMMO, "-1");
    }

    /**
     * Returns true only when a supported gun's weaponId equals the stored non-blank id, the stored
     * ammo is non-negative, and the adapter's setLoadedRounds reports success. It never writes to
     * persistent data.
     */
    public static boolean applyRangedAmmoState(class_1309 entity, class_1799 stack) {
        if (entity == null || stack == null || stack.method_7960()) {
            return false;
        }
        ManagedGunAdapter adapter = ManagedGunAdapters.find(stack);
        ManagedGunInfo gun = adapter == null ? ManagedGunInfo.unavailable("") : adapter.inspect(stack);
        if (!gun.supported()) {
            return false;
        }
        String storedGunId = readString(entity, KEY_RANGED_AMMO_GUN_ID);
        if (storedGunId == null || storedGunId.isBlank()) {
            return false;
        }
        String gunId = gun.weaponId();
        if (!gunId.equals(storedGunId)) {
            return false;
        }
        // Integer.MIN_VALUE as fallback tells a missing or unreadable count apart from the "-1"
        // written by clearRangedAmmoState. Both are rejected, but only a real non-negative value
        // such as 0 is applied.
        int ammo = readInt(entity, KEY_RANGED_AMMO, Integer.MIN_VALUE);
        if (ammo != Integer.MIN_VALUE && ammo >= 0) {
            // Any Throwable from the adapter is caught and turned into false, so an adapter
            // failure leaves the stack as it was read.
            try {
                return adapter.setLoadedRounds(stack, ammo);
            } catch (Throwable ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * The stored gun id must equal gunId exactly. Then any one of the three indicators is enough:
     * for example, ammo "0" with barrel "true" gives true. Ammo, barrel and dummy ammo at their
     * defaults of -1, false and -1 give false.
     */
    public static boolean hasStoredLoadedRangedAmmo(class_1309 entity, String gunId) {
        if (entity == null || gunId == null || gunId.isBlank()) {
            return false;
        }
        String storedGunId = readString(entity, KEY_RANGED_AMMO_GUN_ID);
        if (!gunId.equals(storedGunId)) {
            return false;
        }
        return readInt(entity, KEY_RANGED_AMMO, -1) > 0
                || readBoolean(entity, KEY_RANGED_BARREL, false)
                || readInt(entity, KEY_RANGED_DUMMY_AMMO, -1) > 0;
    }

    /**
     * Raw reads with the same defaults that clearRangedAmmoState writes: -1 for counts and false
     * for the barrel. They do not check the gun id.
     */
    public static int readStoredRangedAmmo(class_1309 entity) {
        return readInt(entity, KEY_RANGED_AMMO, -1);
    }

    public static boolean readStoredRangedBarrel(class_1309 entity) {
        return readBoolean(entity, KEY_RANGED_BARREL, false);
    }

    public static int readStoredRangedDummyAmmo(class_1309 entity) {
        return readInt(entity, KEY_RANGED_DUMMY_AMMO, -1);
    }

    /**
     * Only index 0 is looked at. A null list, an empty list, a null first entry or a first entry
     * with a null stack gives field_8037, even if later entries hold stacks.
     */
    private static class_1799 firstPoolStack(List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> entries) {
        return entries == null || entries.isEmpty() || entries.get(0) == null || entries.get(0).stack == null
                ? class_1799.field_8037
                : entries.get(0).stack.method_46651(1);
    }

    /**
     * Keeps the selection only when it is non-null, method_7960 is false and it matches a pool
     * entry by key. For example, a selection missing from the pool is replaced by the first pool
     * stack.
     */
    private static class_1799 selectedPoolStack(
            List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> entries,
            class_1799 selected
    ) {
        if (selected != null
                && !selected.method_7960()
                && containsPoolStack(entries, selected)) {
            return selected.method_46651(1);
        }
        return firstPoolStack(entries);
    }

    /**
     * Compares by stackPoolKey, not by object identity, so an equal copy matches. Null entries and
     * entries whose stack is null or method_7960 are skipped.
     */
    private static boolean containsPoolStack(List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> entries, class_1799 stack) {
        if (entries == null || stack == null || stack.method_7960()) {
            return false;
        }
        String stackKey = stackPoolKey(stack);
        for (TaczNpcFirePolicySnapshot.WeaponPoolEntry entry : entries) {
            if (entry != null
                    && entry.stack != null
                    && !entry.stack.method_7960()
                    && stackKey.equals(stackPoolKey(entry.stack))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same key that TaczNpcFirePoolNbtCodec uses, so pool membership here agrees with how the
     * codec keys the stacks.
     */
    public static String stackPoolKey(class_1799 stack) {
        return TaczNpcFirePoolNbtCodec.stackKey(stack);
    }

    private static void writeString(class_1309 entity, String key, String value) {
        TaczNpcFirePersistentData.writeString(entity, key, value);
    }

    /**
     * A null value is stored as "", and anything else as String.valueOf(value). For example,
     * Integer 12 becomes "12". Only writes to KEY_TACZ_FIRE_NPC refresh the managed cache.
     */
    public static void writePolicyValue(class_1309 entity, String key, Object value) {
        TaczNpcFirePersistentData.writeString(entity, key, value == null ? "" : String.valueOf(value));
        if (KEY_TACZ_FIRE_NPC.equals(key)) {
            refreshManagedMarker(entity);
        }
    }

    /**
     * Blank values count as absent. This is what the any-of-four groups, the pose bindings
     * fallback and hasAdvancedPolicySet rely on.
     */
    public static boolean hasPolicyValue(class_1309 entity, String key) {
        return TaczNpcFirePersistentData.hasNonBlank(entity, key);
    }

    /**
     * On the first call with no non-blank baseline, the resolved value is written so later calls
     * read a fixed baseline. Once stored, the baseline is never rewritten here, only passed
     * through AmmoRespawnStockPolicy.resolve.
     */
    public static int resolveAmmoRespawnStock(class_1309 entity, int currentStock, int stockMaximum) {
        boolean hasStoredBaseline = hasPolicyValue(entity, KEY_AMMO_RESPAWN_STOCK);
        int storedBaseline = readInt(entity, KEY_AMMO_RESPAWN_STOCK, currentStock);
        int resolved = AmmoRespawnStockPolicy.resolve(
                hasStoredBaseline,
                storedBaseline,
                currentStock,
                stockMaximum
        );
        if (!hasStoredBaseline) {
            writePolicyValue(entity, KEY_AMMO_RESPAWN_STOCK, resolved);
        }
        return resolved;
    }

    /**
     * Values below -1 are stored as -1. For example, -5 is stored as "-1", so -1 is the smallest
     * baseline this method can write.
     */
    public static void saveAmmoRespawnStock(class_1309 entity, int stock) {
        writePolicyValue(entity, KEY_AMMO_RESPAWN_STOCK, Math.max(-1, stock));
    }

    public static boolean readBoolean(class_1309 entity, String key, boolean fallback) {
        return TaczNpcFirePersistentData.readBoolean(entity, key, fallback);
    }

    public static int readInt(class_1309 entity, String key, int fallback) {
        return TaczNpcFirePersistentData.readInt(entity, key, fallback);
    }

    /**
     * Reads the raw text, not an int, so parseStance decides how stored text turns into a stance.
     * The label passed with it includes the entity's id from entityId.
     */
    public static int readStance(class_1309 entity, int defaultValue) {
        String text = TaczNpcFirePersistentData.readString(entity, KEY_STANCE);
        return TaczNpcFireMod.parseStance(text, defaultValue, "tacznpcfire.stance entity=" + entityId(entity));
    }

    public static long readLong(class_1309 entity, String key, long fallback) {
        return TaczNpcFirePersistentData.readLong(entity, key, fallback);
    }

    public static double readDouble(class_1309 entity, String key, double fallback) {
        return TaczNpcFirePersistentData.readDouble(entity, key, fallback);
    }

    public static String readString(class_1309 entity, String key, String fallback) {
        return TaczNpcFirePersistentData.readString(entity, key, fallback);
    }

    /**
     * Has no fallback and returns whatever TaczNpcFirePersistentData gives back. Its callers check
     * for null or blank themselves, or call equals on their own non-null id.
     */
    private static String readString(class_1309 entity, String key) {
        return TaczNpcFirePersistentData.readString(entity, key);
    }

    /**
     * Always writes the lowercase words, so values written here read back the same way through
     * readBoolean.
     */
    private static String bool(boolean value) {
        return value ? "true" : "false";
    }

    /**
     * Gives "null" for a null entity, otherwise String.valueOf of method_5667, and is used only to
     * label stance parsing.
     */
    private static String entityId(class_1309 entity) {
        return entity == null ? "null" : String.valueOf(entity.method_5667());
    }
}
