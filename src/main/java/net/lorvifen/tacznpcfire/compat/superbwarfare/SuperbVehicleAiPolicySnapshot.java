/*
 * Holds one vehicle AI configuration as an immutable, normalized record covering ranges,
 * detection, sound, wander and patrol timing, approach and retreat distances, burst fire, weapon
 * selection and ammo settings. Every public constructor delegates, directly or through a chain of
 * overloads, to the compact canonical constructor. That constructor clamps numbers into fixed
 * ranges, swaps non-finite numbers and null nested policies for defaults, trims and caps strings,
 * and deduplicates lists. The shorter constructors accept fewer fields and fill the rest with
 * values equal to those in defaults(). The three lists end up as immutable copies of at most 64
 * entries each, and allowed weapons are turned into weapon rules when no explicit rule survives
 * cleaning.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.lorvifen.tacznpcfire.CombatTargetPolicy;

/**
 * Booleans such as enabled, debug and the detection toggles pass through the canonical constructor
 * unchanged, while every number, string, list and nested policy component is normalized there
 * before the accessors can return it.
 */
public record SuperbVehicleAiPolicySnapshot(
        boolean enabled,
        String mode,
        String factionId,
        String doctrineId,
        double guardRadius,
        double acquisitionRange,
        double engagementRange,
        double movementSpeedPolicy,
        boolean friendlyFireProtection,
        boolean debug,
        List<String> allowedWeapons,
        double awarenessFovDegrees,
        int detectionDelayTicks,
        boolean closeDetectionEnabled,
        double closeDetectionDistance,
        boolean damageAlertEnabled,
        boolean factionDefenseEnabled,
        double factionDefenseRadius,
        int targetRetentionTicks,
        boolean soundDetectionEnabled,
        double soundGunshotRange,
        double soundReloadRange,
        double soundBlockBreakRange,
        double soundBlockPlaceRange,
        int wanderPauseMinTicks,
        int wanderPauseMaxTicks,
        int patrolWaitTicks,
        double approachDistance,
        double retreatDistance,
        boolean weaponMinimumRangeRepositionEnabled,
        String weaponMinimumRangeReferenceKey,
        boolean burstFireEnabled,
        int burstFireMinShots,
        int burstFireMaxShots,
        int burstFirePauseTicks,
        String weaponUseMode,
        int weaponsPerAttack,
        CombatTargetPolicy targetPolicy,
        List<SuperbVehicleWeaponRule> weaponRules,
        SuperbVehicleTargetPriorityPolicy targetPriorityPolicy,
        String ammoPolicyScope,
        SuperbVehicleAmmoPolicy globalAmmoPolicy,
        List<SuperbVehicleWeaponAmmoPolicy> weaponAmmoPolicies
) {
    // Shared cap for allowedWeapons, weaponRules and weaponAmmoPolicies: each cleaner stops once
    // it has kept this many entries, so later entries are dropped even when they are distinct.
    private static final int MAX_WEAPONS = 64;

    // Baseline snapshot: disabled, mode OFF, no weapons or rules, burst fire off but with 3 to 5
    // shots and a 20 tick pause preset, two weapons per attack under ALL_ELIGIBLE, and GLOBAL ammo
    // scope. Every numeric value here already lies inside its clamp range, so normalization leaves
    // the numbers as written. Only the eleven-argument constructor reads from this method; the
    // other shorter constructors write their own literal copies of the same values.
    public static SuperbVehicleAiPolicySnapshot defaults() {
        // Arguments are positional and follow the component order exactly; the bare true after
        // 12.0D is weaponMinimumRangeRepositionEnabled and the empty string after it is
        // weaponMinimumRangeReferenceKey.
        return new SuperbVehicleAiPolicySnapshot(false, "OFF", "", "default",
                32.0D, 64.0D, 48.0D, 1.0D, true, false, List.of(),
                120.0D, 10, true, 8.0D, true, true, 32.0D, 60,
                true, 96.0D, 32.0D, 24.0D, 16.0D,
                20, 80, 40, 32.0D, 12.0D, true, "", false, 3, 5, 20,
                SuperbVehicleWeaponUseMode.ALL_ELIGIBLE.name(), 2,
                CombatTargetPolicy.defaults(), List.of(),
                SuperbVehicleTargetPriorityPolicy.defaults(),
                SuperbVehicleAmmoPolicyScope.GLOBAL.name(),
                SuperbVehicleAmmoPolicy.defaults(), List.of());
    }

    // Shortest form: takes only the core fields, reads every detection, sound, movement and burst
    // setting from defaults(), and builds one unconditional rule per cleaned allowed weapon. It
    // reaches the canonical constructor through the weaponRules overload below, which then
    // supplies reposition on, ALL_ELIGIBLE, two weapons per attack, the default target policies
    // and the default ammo settings.
    public SuperbVehicleAiPolicySnapshot(boolean enabled, String mode, String factionId, String doctrineId,
                                         double guardRadius, double acquisitionRange, double engagementRange,
                                         double movementSpeedPolicy, boolean friendlyFireProtection, boolean debug,
                                         List<String> allowedWeapons) {
        // Each defaults() call builds a full default snapshot just to read one component, so these
        // values always match defaults().
        this(enabled, mode, factionId, doctrineId, guardRadius, acquisitionRange, engagementRange,
                movementSpeedPolicy, friendlyFireProtection, debug, allowedWeapons,
                defaults().awarenessFovDegrees(), defaults().detectionDelayTicks(),
                defaults().closeDetectionEnabled(), defaults().closeDetectionDistance(),
                defaults().damageAlertEnabled(), defaults().factionDefenseEnabled(),
                defaults().factionDefenseRadius(), defaults().targetRetentionTicks(),
                defaults().soundDetectionEnabled(), defaults().soundGunshotRange(),
                defaults().soundReloadRange(), defaults().soundBlockBreakRange(),
                defaults().soundBlockPlaceRange(), defaults().wanderPauseMinTicks(),
                defaults().wanderPauseMaxTicks(), defaults().patrolWaitTicks(),
                defaults().approachDistance(), defaults().retreatDistance(),
                defaults().burstFireEnabled(), defaults().burstFireMinShots(),
                defaults().burstFireMaxShots(), defaults().burstFirePauseTicks(),
                rulesFromAllowedWeapons(allowedWeapons));
    }

    // Overload for callers that already hold weapon rules: fixes minimum-range reposition to true,
    // the weapon use mode to ALL_ELIGIBLE, weapons per attack to 2 and both target policies to
    // their defaults, then continues through the reposition-aware overload.
    public SuperbVehicleAiPolicySnapshot(boolean enabled, String mode, String factionId, String doctrineId,
                                         double guardRadius, double acquisitionRange, double engagementRange,
                                         double movementSpeedPolicy, boolean friendlyFireProtection, boolean debug,
                                         List<String> allowedWeapons, double awarenessFovDegrees,
                                         int detectionDelayTicks, boolean closeDetectionEnabled,
                                         double closeDetectionDistance, boolean damageAlertEnabled,
                                         boolean factionDefenseEnabled, double factionDefenseRadius,
                                         int targetRetentionTicks, boolean soundDetectionEnabled,
                                         double soundGunshotRange, double soundReloadRange,
                                         double soundBlockBreakRange, double soundBlockPlaceRange,
                                         int wanderPauseMinTicks, int wanderPauseMaxTicks, int patrolWaitTicks,
                                         double approachDistance, double retreatDistance, boolean burstFireEnabled,
                                         int burstFireMinShots, int burstFireMaxShots, int burstFirePauseTicks,
                                         List<SuperbVehicleWeaponRule> weaponRules) {
        // The literal true fills weaponMinimumRangeRepositionEnabled, which sits just before
        // burstFireEnabled in the target signature; since both are booleans, swapping them would
        // compile and silently exchange the two flags.
        this(enabled, mode, factionId, doctrineId, guardRadius, acquisitionRange, engagementRange,
                movementSpeedPolicy, friendlyFireProtection, debug, allowedWeapons, awarenessFovDegrees,
                detectionDelayTicks, closeDetectionEnabled, closeDetectionDistance, damageAlertEnabled,
                factionDefenseEnabled, factionDefenseRadius, targetRetentionTicks, soundDetectionEnabled,
                soundGunshotRange, soundReloadRange, soundBlockBreakRange, soundBlockPlaceRange,
                wanderPauseMinTicks, wanderPauseMaxTicks, patrolWaitTicks, approachDistance, retreatDistance, true,
                burstFireEnabled, burstFireMinShots, burstFireMaxShots, burstFirePauseTicks,
                SuperbVehicleWeaponUseMode.ALL_ELIGIBLE.name(), 2,
                CombatTargetPolicy.defaults(), weaponRules,
                SuperbVehicleTargetPriorityPolicy.defaults());
    }

    // Same as the previous overload but keeps the caller's targetPolicy; a null one is still
    // replaced with CombatTargetPolicy.defaults() in the canonical constructor.
    public SuperbVehicleAiPolicySnapshot(boolean enabled, String mode, String factionId, String doctrineId,
                                         double guardRadius, double acquisitionRange, double engagementRange,
                                         double movementSpeedPolicy, boolean friendlyFireProtection, boolean debug,
                                         List<String> allowedWeapons, double awarenessFovDegrees,
                                         int detectionDelayTicks, boolean closeDetectionEnabled,
                                         double closeDetectionDistance, boolean damageAlertEnabled,
                                         boolean factionDefenseEnabled, double factionDefenseRadius,
                                         int targetRetentionTicks, boolean soundDetectionEnabled,
                                         double soundGunshotRange, double soundReloadRange,
                                         double soundBlockBreakRange, double soundBlockPlaceRange,
                                         int wanderPauseMinTicks, int wanderPauseMaxTicks, int patrolWaitTicks,
                                         double approachDistance, double retreatDistance, boolean burstFireEnabled,
                                         int burstFireMinShots, int burstFireMaxShots, int burstFirePauseTicks,
                                         CombatTargetPolicy targetPolicy,
                                         List<SuperbVehicleWeaponRule> weaponRules) {
        this(enabled, mode, factionId, doctrineId, guardRadius, acquisitionRange, engagementRange,
                movementSpeedPolicy, friendlyFireProtection, debug, allowedWeapons, awarenessFovDegrees,
                detectionDelayTicks, closeDetectionEnabled, closeDetectionDistance, damageAlertEnabled,
                factionDefenseEnabled, factionDefenseRadius, targetRetentionTicks, soundDetectionEnabled,
                soundGunshotRange, soundReloadRange, soundBlockBreakRange, soundBlockPlaceRange,
                wanderPauseMinTicks, wanderPauseMaxTicks, patrolWaitTicks, approachDistance, retreatDistance, true,
                burstFireEnabled, burstFireMinShots, burstFireMaxShots, burstFirePauseTicks,
                SuperbVehicleWeaponUseMode.ALL_ELIGIBLE.name(), 2,
                targetPolicy, weaponRules,
                SuperbVehicleTargetPriorityPolicy.defaults());
    }

    // Adds weapon use mode, weapons per attack and target priority while still forcing
    // minimum-range reposition to true. The mode string is only turned into an enum name later, in
    // the canonical constructor.
    public SuperbVehicleAiPolicySnapshot(boolean enabled, String mode, String factionId, String doctrineId,
                                         double guardRadius, double acquisitionRange, double engagementRange,
                                         double movementSpeedPolicy, boolean friendlyFireProtection, boolean debug,
                                         List<String> allowedWeapons, double awarenessFovDegrees,
                                         int detectionDelayTicks, boolean closeDetectionEnabled,
                                         double closeDetectionDistance, boolean damageAlertEnabled,
                                         boolean factionDefenseEnabled, double factionDefenseRadius,
                                         int targetRetentionTicks, boolean soundDetectionEnabled,
                                         double soundGunshotRange, double soundReloadRange,
                                         double soundBlockBreakRange, double soundBlockPlaceRange,
                                         int wanderPauseMinTicks, int wanderPauseMaxTicks, int patrolWaitTicks,
                                         double approachDistance, double retreatDistance, boolean burstFireEnabled,
                                         int burstFireMinShots, int burstFireMaxShots, int burstFirePauseTicks,
                                         String weaponUseMode, int weaponsPerAttack,
                                         CombatTargetPolicy targetPolicy,
                                         List<SuperbVehicleWeaponRule> weaponRules,
                                         SuperbVehicleTargetPriorityPolicy targetPriorityPolicy) {
        this(enabled, mode, factionId, doctrineId, guardRadius, acquisitionRange, engagementRange,
                movementSpeedPolicy, friendlyFireProtection, debug, allowedWeapons, awarenessFovDegrees,
                detectionDelayTicks, closeDetectionEnabled, closeDetectionDistance, damageAlertEnabled,
                factionDefenseEnabled, factionDefenseRadius, targetRetentionTicks, soundDetectionEnabled,
                soundGunshotRange, soundReloadRange, soundBlockBreakRange, soundBlockPlaceRange,
                wanderPauseMinTicks, wanderPauseMaxTicks, patrolWaitTicks, approachDistance, retreatDistance, true,
                burstFireEnabled, burstFireMinShots, burstFireMaxShots, burstFirePauseTicks,
                weaponUseMode, weaponsPerAttack,
                targetPolicy, weaponRules, targetPriorityPolicy);
    }

    // Hub overload that most shorter forms reach: adds the reposition flag and fills the reference
    // key with an empty string, the scope with GLOBAL, the global ammo policy with
    // SuperbVehicleAmmoPolicy.defaults() and the per-weapon ammo list with an empty list.
    public SuperbVehicleAiPolicySnapshot(boolean enabled, String mode, String factionId, String doctrineId,
                                         double guardRadius, double acquisitionRange, double engagementRange,
                                         double movementSpeedPolicy, boolean friendlyFireProtection, boolean debug,
                                         List<String> allowedWeapons, double awarenessFovDegrees,
                                         int detectionDelayTicks, boolean closeDetectionEnabled,
                                         double closeDetectionDistance, boolean damageAlertEnabled,
                                         boolean factionDefenseEnabled, double factionDefenseRadius,
                                         int targetRetentionTicks, boolean soundDetectionEnabled,
                                         double soundGunshotRange, double soundReloadRange,
                                         double soundBlockBreakRange, double soundBlockPlaceRange,
                                         int wanderPauseMinTicks, int wanderPauseMaxTicks, int patrolWaitTicks,
                                         double approachDistance, double retreatDistance,
                                         boolean weaponMinimumRangeRepositionEnabled, boolean burstFireEnabled,
                                         int burstFireMinShots, int burstFireMaxShots, int burstFirePauseTicks,
                                         String weaponUseMode, int weaponsPerAttack,
                                         CombatTargetPolicy targetPolicy,
                                         List<SuperbVehicleWeaponRule> weaponRules,
                                         SuperbVehicleTargetPriorityPolicy targetPriorityPolicy) {
        this(enabled, mode, factionId, doctrineId, guardRadius, acquisitionRange, engagementRange,
                movementSpeedPolicy, friendlyFireProtection, debug, allowedWeapons, awarenessFovDegrees,
                detectionDelayTicks, closeDetectionEnabled, closeDetectionDistance, damageAlertEnabled,
                factionDefenseEnabled, factionDefenseRadius, targetRetentionTicks, soundDetectionEnabled,
                soundGunshotRange, soundReloadRange, soundBlockBreakRange, soundBlockPlaceRange,
                wanderPauseMinTicks, wanderPauseMaxTicks, patrolWaitTicks, approachDistance, retreatDistance,
                weaponMinimumRangeRepositionEnabled, "",
                burstFireEnabled, burstFireMinShots, burstFireMaxShots, burstFirePauseTicks,
                weaponUseMode, weaponsPerAttack, targetPolicy, weaponRules, targetPriorityPolicy,
                SuperbVehicleAmmoPolicyScope.GLOBAL.name(), SuperbVehicleAmmoPolicy.defaults(), List.of());
    }

    // Ammo-aware overload: takes scope, global and per-weapon ammo policies but no minimum-range
    // reference key, which it sets to an empty string. It calls the canonical constructor directly
    // instead of going through the hub overload above.
    public SuperbVehicleAiPolicySnapshot(boolean enabled, String mode, String factionId, String doctrineId,
                                         double guardRadius, double acquisitionRange, double engagementRange,
                                         double movementSpeedPolicy, boolean friendlyFireProtection, boolean debug,
                                         List<String> allowedWeapons, double awarenessFovDegrees,
                                         int detectionDelayTicks, boolean closeDetectionEnabled,
                                         double closeDetectionDistance, boolean damageAlertEnabled,
                                         boolean factionDefenseEnabled, double factionDefenseRadius,
                                         int targetRetentionTicks, boolean soundDetectionEnabled,
                                         double soundGunshotRange, double soundReloadRange,
                                         double soundBlockBreakRange, double soundBlockPlaceRange,
                                         int wanderPauseMinTicks, int wanderPauseMaxTicks, int patrolWaitTicks,
                                         double approachDistance, double retreatDistance,
                                         boolean weaponMinimumRangeRepositionEnabled, boolean burstFireEnabled,
                                         int burstFireMinShots, int burstFireMaxShots, int burstFirePauseTicks,
                                         String weaponUseMode, int weaponsPerAttack,
                                         CombatTargetPolicy targetPolicy,
                                         List<SuperbVehicleWeaponRule> weaponRules,
                                         SuperbVehicleTargetPriorityPolicy targetPriorityPolicy,
                                         String ammoPolicyScope, SuperbVehicleAmmoPolicy globalAmmoPolicy,
                                         List<SuperbVehicleWeaponAmmoPolicy> weaponAmmoPolicies) {
        this(enabled, mode, factionId, doctrineId, guardRadius, acquisitionRange, engagementRange,
                movementSpeedPolicy, friendlyFireProtection, debug, allowedWeapons, awarenessFovDegrees,
                detectionDelayTicks, closeDetectionEnabled, closeDetectionDistance, damageAlertEnabled,
                factionDefenseEnabled, factionDefenseRadius, targetRetentionTicks, soundDetectionEnabled,
                soundGunshotRange, soundReloadRange, soundBlockBreakRange, soundBlockPlaceRange,
                wanderPauseMinTicks, wanderPauseMaxTicks, patrolWaitTicks, approachDistance, retreatDistance,
                weaponMinimumRangeRepositionEnabled, "",
                burstFireEnabled, burstFireMinShots, burstFireMaxShots, burstFirePauseTicks,
                weaponUseMode, weaponsPerAttack, targetPolicy, weaponRules, targetPriorityPolicy,
                ammoPolicyScope, globalAmmoPolicy, weaponAmmoPolicies);
    }

    // Overload without weapon rules: like the shortest form it derives unconditional rules from
    // allowedWeapons, but takes every detection, sound, movement and burst value from the caller
    // instead of from defaults().
    public SuperbVehicleAiPolicySnapshot(boolean enabled, String mode, String factionId, String doctrineId,
                                         double guardRadius, double acquisitionRange, double engagementRange,
                                         double movementSpeedPolicy, boolean friendlyFireProtection, boolean debug,
                                         List<String> allowedWeapons, double awarenessFovDegrees,
                                         int detectionDelayTicks, boolean closeDetectionEnabled,
                                         double closeDetectionDistance, boolean damageAlertEnabled,
                                         boolean factionDefenseEnabled, double factionDefenseRadius,
                                         int targetRetentionTicks, boolean soundDetectionEnabled,
                                         double soundGunshotRange, double soundReloadRange,
                                         double soundBlockBreakRange, double soundBlockPlaceRange,
                                         int wanderPauseMinTicks, int wanderPauseMaxTicks, int patrolWaitTicks,
                                         double approachDistance, double retreatDistance, boolean burstFireEnabled,
                                         int burstFireMinShots, int burstFireMaxShots, int burstFirePauseTicks) {
        this(enabled, mode, factionId, doctrineId, guardRadius, acquisitionRange, engagementRange,
                movementSpeedPolicy, friendlyFireProtection, debug, allowedWeapons, awarenessFovDegrees,
                detectionDelayTicks, closeDetectionEnabled, closeDetectionDistance, damageAlertEnabled,
                factionDefenseEnabled, factionDefenseRadius, targetRetentionTicks, soundDetectionEnabled,
                soundGunshotRange, soundReloadRange, soundBlockBreakRange, soundBlockPlaceRange,
                wanderPauseMinTicks, wanderPauseMaxTicks, patrolWaitTicks, approachDistance, retreatDistance, true,
                burstFireEnabled, burstFireMinShots, burstFireMaxShots, burstFirePauseTicks,
                SuperbVehicleWeaponUseMode.ALL_ELIGIBLE.name(), 2,
                CombatTargetPolicy.defaults(),
                rulesFromAllowedWeapons(allowedWeapons),
                SuperbVehicleTargetPriorityPolicy.defaults());
    }

    // Runs for every instance. Order matters in three places: wanderPauseMinTicks,
    // burstFireMinShots and approachDistance are normalized before the values bounded by them, and
    // weaponRules is cleaned before the allowed-weapons fallback is checked.
    public SuperbVehicleAiPolicySnapshot {
        // A blank or null mode becomes OFF and a blank doctrine becomes default, while a blank
        // faction stays empty because its fallback is itself empty.
        mode = clean(mode, 32, "OFF");
        factionId = clean(factionId, 64, "");
        doctrineId = clean(doctrineId, 64, "default");
        // NaN or infinite input takes the fallback before clamping, so an infinite guard radius
        // becomes 32, not 256, while 300 becomes 256 and 2 becomes 8.
        guardRadius = finite(guardRadius, 8.0D, 256.0D, 32.0D);
        acquisitionRange = finite(acquisitionRange, 8.0D, 256.0D, 64.0D);
        // Each range is clamped on its own; nothing here keeps engagementRange below
        // acquisitionRange or guardRadius.
        engagementRange = finite(engagementRange, 4.0D, 256.0D, 48.0D);
        movementSpeedPolicy = finite(movementSpeedPolicy, 0.25D, 1.5D, 1.0D);
        // The cleaned list is reused at the end of this constructor by the rule fallback.
        allowedWeapons = cleanWeapons(allowedWeapons);
        awarenessFovDegrees = finite(awarenessFovDegrees, 10.0D, 360.0D, 120.0D);
        // Tick counts are plain int clamps with no fallback: a detection delay of -5 becomes 0 and
        // 1000 becomes 200.
        detectionDelayTicks = clamp(detectionDelayTicks, 0, 200);
        closeDetectionDistance = finite(closeDetectionDistance, 1.0D, 64.0D, 8.0D);
        factionDefenseRadius = finite(factionDefenseRadius, 1.0D, 128.0D, 32.0D);
        targetRetentionTicks = clamp(targetRetentionTicks, 0, 600);
        // The sound ranges and retreatDistance are the only distances here whose floor is 0; every
        // other distance has a positive minimum.
        soundGunshotRange = finite(soundGunshotRange, 0.0D, 256.0D, 96.0D);
        soundReloadRange = finite(soundReloadRange, 0.0D, 256.0D, 32.0D);
        soundBlockBreakRange = finite(soundBlockBreakRange, 0.0D, 256.0D, 24.0D);
        soundBlockPlaceRange = finite(soundBlockPlaceRange, 0.0D, 256.0D, 16.0D);
        wanderPauseMinTicks = clamp(wanderPauseMinTicks, 0, 1200);
        // Clamped against the already clamped minimum, so the pause window is never inverted: min
        // 100 with max 50 yields max 100.
        wanderPauseMaxTicks = clamp(wanderPauseMaxTicks, wanderPauseMinTicks, 1200);
        patrolWaitTicks = clamp(patrolWaitTicks, 0, 1200);
        approachDistance = finite(approachDistance, 4.0D, 256.0D, 32.0D);
        retreatDistance = finite(retreatDistance, 0.0D, 128.0D, 12.0D);
        // Retreat is capped by the normalized approach distance, so approach 10 with retreat 20
        // ends as retreat 10 and retreatDistance never exceeds approachDistance.
        retreatDistance = Math.min(retreatDistance, approachDistance);
        burstFireMinShots = clamp(burstFireMinShots, 1, 64);
        // Same pattern as the wander pause: min 6 with max 2 becomes max 6, and both stay within 1
        // to 64.
        burstFireMaxShots = clamp(burstFireMaxShots, burstFireMinShots, 64);
        // The floor is 1 tick, so a configured pause of 0 is stored as 1.
        burstFirePauseTicks = clamp(burstFirePauseTicks, 1, 1200);
        // Stored as the name() of whatever constant SuperbVehicleWeaponUseMode.parse returns, not
        // as the caller's text.
        weaponUseMode = SuperbVehicleWeaponUseMode.parse(weaponUseMode).name();
        weaponsPerAttack = clamp(weaponsPerAttack, 1, 64);
        // Null nested policies are swapped for their defaults, so the targetPolicy,
        // targetPriorityPolicy and globalAmmoPolicy accessors never return null.
        targetPolicy = targetPolicy == null ? CombatTargetPolicy.defaults() : targetPolicy;
        targetPriorityPolicy = targetPriorityPolicy == null
                ? SuperbVehicleTargetPriorityPolicy.defaults()
                : targetPriorityPolicy;
        // The scope is canonicalized the same way as the weapon use mode, through
        // SuperbVehicleAmmoPolicyScope.parse.
        ammoPolicyScope = SuperbVehicleAmmoPolicyScope.parse(ammoPolicyScope).name();
        globalAmmoPolicy = globalAmmoPolicy == null ? SuperbVehicleAmmoPolicy.defaults() : globalAmmoPolicy;
        weaponAmmoPolicies = cleanWeaponAmmoPolicies(weaponAmmoPolicies);
        // Cleaned before the fallback check, so a list holding only null or blank-key rules counts
        // as empty and gets replaced by rules built from allowedWeapons.
        weaponRules = cleanWeaponRules(weaponRules);
        // Trimmed and cut to 128 characters; a blank key stays empty.
        weaponMinimumRangeReferenceKey = clean(weaponMinimumRangeReferenceKey, 128, "");
        // Without explicit rules, every allowed weapon becomes an unconditional rule.
        if (weaponRules.isEmpty() && !allowedWeapons.isEmpty()) {
            // allowedWeapons is already cleaned here, so the second cleaning inside
            // rulesFromAllowedWeapons changes nothing: its entries are trimmed, non-blank, unique
            // and at most 128 characters.
            weaponRules = rulesFromAllowedWeapons(allowedWeapons);
        }
    }

    // Each entry is trimmed and cut to 128 characters, null or blank entries are dropped, and the
    // LinkedHashSet removes duplicates while keeping first-seen order. Because truncation happens
    // before deduplication, two names sharing their first 128 characters collapse into one.
    // Example: [" a ", null, "a", "b"] gives [a, b].
    private static List<String> cleanWeapons(List<String> weapons) {
        // Null and empty input both give an immutable empty list.
        if (weapons == null || weapons.isEmpty()) {
            return List.of();
        }
        Set<String> values = new LinkedHashSet<>();
        for (String weapon : weapons) {
            String cleaned = clean(weapon, 128, "");
            if (!cleaned.isBlank()) {
                values.add(cleaned);
            }
            // Checked after each entry, so collection stops as soon as 64 distinct names are held;
            // blank or duplicate entries do not count toward the cap.
            if (values.size() >= MAX_WEAPONS) {
                break;
            }
        }
        // The result is immutable, so the record's list cannot be altered through its accessor.
        return List.copyOf(new ArrayList<>(values));
    }

    // Keeps the first rule seen for each weapon key and drops null rules and rules with a blank
    // key; kept rules are passed on as given, not rebuilt. For keys [x, x, blank, y] the result
    // holds the first x rule and the y rule.
    private static List<SuperbVehicleWeaponRule> cleanWeaponRules(List<SuperbVehicleWeaponRule> rules) {
        if (rules == null || rules.isEmpty()) {
            return List.of();
        }
        Set<String> keys = new LinkedHashSet<>();
        List<SuperbVehicleWeaponRule> values = new ArrayList<>();
        for (SuperbVehicleWeaponRule rule : rules) {
            // The null check comes first, so weaponKey() is never called on a null rule, and
            // keys.add returns false for a key already kept, which skips later duplicates.
            if (rule == null || rule.weaponKey().isBlank() || !keys.add(rule.weaponKey())) {
                continue;
            }
            values.add(rule);
            // Only kept rules count toward the 64 cap, so skipped entries do not use up slots.
            if (values.size() >= MAX_WEAPONS) {
                break;
            }
        }
        return List.copyOf(values);
    }

    // Applies the same first-wins deduplication by weapon key to the per-weapon ammo policies,
    // with the same null and blank-key skipping and the same 64-entry cap.
    private static List<SuperbVehicleWeaponAmmoPolicy> cleanWeaponAmmoPolicies(
            List<SuperbVehicleWeaponAmmoPolicy> policies) {
        if (policies == null || policies.isEmpty()) {
            return List.of();
        }
        Set<String> keys = new LinkedHashSet<>();
        List<SuperbVehicleWeaponAmmoPolicy> values = new ArrayList<>();
        for (SuperbVehicleWeaponAmmoPolicy policy : policies) {
            if (policy == null || policy.weaponKey().isBlank() || !keys.add(policy.weaponKey())) {
                continue;
            }
            values.add(policy);
            if (values.size() >= MAX_WEAPONS) {
                break;
            }
        }
        return List.copyOf(values);
    }

    // Turns each cleaned allowed-weapon name into one unconditional rule, in cleaned order; with
    // no usable names it returns an empty list, so weaponRules stays empty.
    private static List<SuperbVehicleWeaponRule> rulesFromAllowedWeapons(List<String> allowedWeapons) {
        List<String> cleaned = cleanWeapons(allowedWeapons);
        if (cleaned.isEmpty()) {
            return List.of();
        }
        List<SuperbVehicleWeaponRule> rules = new ArrayList<>(cleaned.size());
        for (String weapon : cleaned) {
            rules.add(SuperbVehicleWeaponRule.unconditional(weapon, true));
        }
        return List.copyOf(rules);
    }

    // Trims the input, uses the fallback for null input, and uses it for a blank result only when
    // the fallback itself is non-blank, then cuts to limit characters. clean("  OFF  ", 32, "OFF")
    // gives "OFF", clean("   ", 64, "") gives "" and clean(null, 32, "OFF") gives "OFF".
    private static String clean(String value, int limit, String fallback) {
        String result = value == null ? fallback : value.trim();
        if (result.isBlank() && fallback != null && !fallback.isBlank()) {
            result = fallback;
        }
        // Truncation keeps the first limit characters, and it applies to a substituted fallback as
        // well.
        return result.length() <= limit ? result : result.substring(0, limit);
    }

    // Integer clamp into [minimum, maximum]: clamp(250, 0, 200) is 200 and clamp(-3, 0, 200) is 0.
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    // Double clamp that first maps NaN and both infinities to the fallback, which is then clamped
    // like any other value. finite(NaN, 8, 256, 32) gives 32 and finite(1000, 8, 256, 32) gives
    // 256.
    private static double finite(double value, double minimum, double maximum, double fallback) {
        double result = Double.isFinite(value) ? value : fallback;
        return Math.max(minimum, Math.min(maximum, result));
    }
}
