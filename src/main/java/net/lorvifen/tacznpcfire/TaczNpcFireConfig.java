/*
 * Builds two NeoForge configuration specs and keeps a typed handle to every entry. SPEC holds
 * per-NPC defaults, experimental cover, retry timing, server gun feedback and whatever
 * DwMercenaryAmmoOptions.register adds. CLIENT_SPEC holds editor looks, UI sounds, awareness icons
 * and local hit shake. Both are put together once in the static initializer, where the push and
 * pop calls on each builder decide which table an entry lands in, so a key only has to be unique
 * inside its own table. Values are read through get() on the handles, and two static helpers wrap
 * the feedback-interval reads.
 */
package net.lorvifen.tacznpcfire;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class TaczNpcFireConfig {
    /**
     * Built from the main builder only after all of its entries are defined, including those that
     * DwMercenaryAmmoOptions.register adds to the same builder.
     */
    public static final ModConfigSpec SPEC;
    /**
     * Comes from its own builder, so its tables stay apart from SPEC's even though both specs
     * contain a table named guns.
     */
    public static final ModConfigSpec CLIENT_SPEC;

    /**
     * Holds one of two strings, "texture" or "drawing", because the validator on its define
     * rejects any other value.
     */
    public static final ModConfigSpec.ConfigValue<String> CLIENT_UI_RENDER_STYLE;
    public static final ModConfigSpec.BooleanValue CLIENT_UI_SOUNDS_ENABLED;
    public static final ModConfigSpec.DoubleValue CLIENT_UI_SOUND_VOLUME;

    /**
     * Each DEFAULT_ handle returns the value loaded from the file through get(). That value equals
     * the default passed to define only while the file keeps it.
     */
    public static final ModConfigSpec.BooleanValue DEFAULT_ENABLED;
    public static final ModConfigSpec.BooleanValue DEFAULT_RELOAD;
    public static final ModConfigSpec.BooleanValue DEFAULT_MOVE_WHILE_FIRING;
    public static final ModConfigSpec.DoubleValue DEFAULT_MOVE_FIRE_WALK_SPEED;
    public static final ModConfigSpec.IntValue DEFAULT_TACTICAL_MODE;
    public static final ModConfigSpec.DoubleValue DEFAULT_ALLY_SPACING;
    public static final ModConfigSpec.IntValue DEFAULT_ENGAGEMENT_MODE;
    public static final ModConfigSpec.DoubleValue DEFAULT_APPROACH_DISTANCE;
    public static final ModConfigSpec.DoubleValue DEFAULT_RETREAT_DISTANCE;
    public static final ModConfigSpec.DoubleValue DEFAULT_TACTICAL_MOVE_STEP;
    public static final ModConfigSpec.DoubleValue DEFAULT_TACTICAL_STEP_SPEED;
    public static final ModConfigSpec.BooleanValue DEFAULT_RETREAT_FIRE;
    public static final ModConfigSpec.DoubleValue DEFAULT_RETREAT_FIRE_WALK_SPEED;
    public static final ModConfigSpec.IntValue DEFAULT_STANCE;
    public static final ModConfigSpec.DoubleValue DEFAULT_RPM_MULTIPLIER;
    public static final ModConfigSpec.IntValue DEFAULT_RPM_OVERRIDE;
    public static final ModConfigSpec.IntValue DEFAULT_RPM_MIN;
    public static final ModConfigSpec.IntValue DEFAULT_RPM_MAX;
    public static final ModConfigSpec.DoubleValue DEFAULT_ACCURACY;
    public static final ModConfigSpec.DoubleValue DEFAULT_MAX_DISTANCE;
    public static final ModConfigSpec.DoubleValue DEFAULT_DETECT_DISTANCE;
    public static final ModConfigSpec.LongValue DEFAULT_DETECT_TO_COMBAT_MS;
    public static final ModConfigSpec.DoubleValue DEFAULT_INSTANT_COMBAT_ANGLE_DEGREES;
    public static final ModConfigSpec.BooleanValue DEFAULT_CLOSE_DETECTION_ENABLED;
    public static final ModConfigSpec.DoubleValue DEFAULT_CLOSE_DETECTION_DISTANCE;
    public static final ModConfigSpec.DoubleValue DEFAULT_MELEE_SWITCH_RANGE;
    public static final ModConfigSpec.IntValue DEFAULT_MELEE_DAMAGE_MODE;
    public static final ModConfigSpec.DoubleValue DEFAULT_MELEE_CUSTOM_DAMAGE;
    public static final ModConfigSpec.IntValue DEFAULT_MELEE_KNOCKBACK_MODE;
    public static final ModConfigSpec.DoubleValue DEFAULT_MELEE_CUSTOM_KNOCKBACK;
    public static final ModConfigSpec.IntValue DEFAULT_MELEE_ATTACK_SPEED_MODE;
    public static final ModConfigSpec.DoubleValue DEFAULT_MELEE_CUSTOM_ATTACK_SPEED;
    public static final ModConfigSpec.BooleanValue DEFAULT_BETTER_COMBAT_COMPATIBILITY;
    public static final ModConfigSpec.IntValue DEFAULT_RANGED_DAMAGE_MODE;
    public static final ModConfigSpec.DoubleValue DEFAULT_RANGED_CUSTOM_DAMAGE;
    public static final ModConfigSpec.BooleanValue DEFAULT_GRENADE_ENABLED;
    public static final ModConfigSpec.ConfigValue<String> DEFAULT_GRENADE_THROWABLE_ID;
    public static final ModConfigSpec.ConfigValue<String> DEFAULT_GRENADE_ITEM_ID;
    public static final ModConfigSpec.DoubleValue DEFAULT_GRENADE_MIN_RANGE;
    public static final ModConfigSpec.DoubleValue DEFAULT_GRENADE_MAX_RANGE;
    public static final ModConfigSpec.DoubleValue DEFAULT_GRENADE_SEARCH_RANGE;
    public static final ModConfigSpec.DoubleValue DEFAULT_GRENADE_HP_RATIO;
    public static final ModConfigSpec.LongValue DEFAULT_GRENADE_COOLDOWN_TICKS;
    public static final ModConfigSpec.IntValue DEFAULT_GRENADE_FUSE_TICKS;
    public static final ModConfigSpec.DoubleValue DEFAULT_GRENADE_DAMAGE;
    public static final ModConfigSpec.DoubleValue DEFAULT_GRENADE_POWER;
    public static final ModConfigSpec.DoubleValue DEFAULT_GRENADE_ANGLE;
    public static final ModConfigSpec.BooleanValue DEFAULT_SUPPLY_NPC_AMMO;
    public static final ModConfigSpec.IntValue DEFAULT_AMMO_STOCK;
    public static final ModConfigSpec.IntValue DEFAULT_AMMO_STOCK_MAX;
    public static final ModConfigSpec.IntValue DEFAULT_AMMO_REGEN_AMOUNT;
    public static final ModConfigSpec.LongValue DEFAULT_AMMO_REGEN_INTERVAL_MS;
    public static final ModConfigSpec.BooleanValue DEFAULT_AMMO_EXHAUSTION_RECOVERY_ENABLED;
    public static final ModConfigSpec.LongValue DEFAULT_AMMO_EXHAUSTION_RECOVERY_DELAY_MS;
    public static final ModConfigSpec.DoubleValue DEFAULT_RELOAD_WALK_SPEED_MULTIPLIER;
    public static final ModConfigSpec.IntValue DEFAULT_RELOAD_TYPE;
    public static final ModConfigSpec.IntValue DEFAULT_FORCE_RELOAD_SHOTS;
    public static final ModConfigSpec.IntValue DEFAULT_FORCE_RELOAD_MIN_SHOTS;
    public static final ModConfigSpec.IntValue DEFAULT_FORCE_RELOAD_MAX_SHOTS;
    public static final ModConfigSpec.LongValue DEFAULT_VIRTUAL_GUN_HOLD_MS;
    public static final ModConfigSpec.BooleanValue EXPERIMENTAL_RELOAD_COVER_ENABLED;
    public static final ModConfigSpec.IntValue EXPERIMENTAL_COVER_SEARCH_RADIUS;
    public static final ModConfigSpec.DoubleValue EXPERIMENTAL_COVER_MOVE_SPEED;
    public static final ModConfigSpec.LongValue RELOAD_RETRY_MS;
    public static final ModConfigSpec.LongValue BOLT_RETRY_MS;
    public static final ModConfigSpec.LongValue NPC_RELOAD_DURATION_MS;
    public static final ModConfigSpec.IntValue FALLBACK_MAGAZINE_SIZE;
    /**
     * Plain compile-time constants, not config entries. The server knockback entry and the client
     * camera-shake entry both use them as their default and upper bound, so changing either
     * constant moves both ranges together.
     */
    public static final int POINTBLANK_FEEDBACK_DEFAULT_INTERVAL_TICKS = 10;
    /**
     * At 20 game ticks per second, 50 ticks is 2.5 seconds, the longest interval either feedback
     * setting accepts. The "1 to 50" wording in their entry comments is literal text and does not
     * follow this constant.
     */
    public static final int POINTBLANK_FEEDBACK_MAX_INTERVAL_TICKS = 50;
    /**
     * Lives in SPEC's guns table and is read through pointBlankKnockbackIntervalTicks().
     */
    public static final ModConfigSpec.IntValue POINTBLANK_KNOCKBACK_INTERVAL_TICKS;
    public static final ModConfigSpec.BooleanValue CLIENT_VISUAL_ALERT_ICONS;
    public static final ModConfigSpec.DoubleValue CLIENT_VISUAL_ALERT_MAX_DISTANCE;
    public static final ModConfigSpec.BooleanValue CLIENT_VISUAL_ALERT_SUSPICIOUS;
    public static final ModConfigSpec.BooleanValue CLIENT_VISUAL_ALERT_LAST_SEEN;
    public static final ModConfigSpec.BooleanValue CLIENT_VISUAL_ALERT_ALERTED;
    public static final ModConfigSpec.BooleanValue CLIENT_VISUAL_ALERT_ENGAGED;
    public static final ModConfigSpec.LongValue CLIENT_VISUAL_ALERT_HOLD_MS;
    public static final ModConfigSpec.DoubleValue CLIENT_VISUAL_ALERT_SCALE;
    public static final ModConfigSpec.DoubleValue CLIENT_VISUAL_ALERT_Y_OFFSET;
    public static final ModConfigSpec.BooleanValue CLIENT_VISUAL_ALERT_TEXT_SHADOW;
    public static final ModConfigSpec.ConfigValue<String> CLIENT_VISUAL_ALERT_SUSPICIOUS_TEXT;
    public static final ModConfigSpec.ConfigValue<String> CLIENT_VISUAL_ALERT_LAST_SEEN_TEXT;
    public static final ModConfigSpec.ConfigValue<String> CLIENT_VISUAL_ALERT_ALERTED_TEXT;
    public static final ModConfigSpec.ConfigValue<String> CLIENT_VISUAL_ALERT_ENGAGED_TEXT;
    public static final ModConfigSpec.ConfigValue<String> CLIENT_VISUAL_ALERT_SUSPICIOUS_COLOR;
    public static final ModConfigSpec.ConfigValue<String> CLIENT_VISUAL_ALERT_LAST_SEEN_COLOR;
    public static final ModConfigSpec.ConfigValue<String> CLIENT_VISUAL_ALERT_ALERTED_COLOR;
    public static final ModConfigSpec.ConfigValue<String> CLIENT_VISUAL_ALERT_ENGAGED_COLOR;
    /**
     * Lives in CLIENT_SPEC's guns table and is read through pointBlankHitShakeIntervalTicks().
     */
    public static final ModConfigSpec.IntValue CLIENT_POINTBLANK_HIT_SHAKE_INTERVAL_TICKS;

    static {
        // The builder tracks a current path. Every define lands under whatever tables are pushed
        // at that moment, so each push needs its matching pop, or later tables would nest inside
        // the previous one.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // The defaults table stays open until the pop after virtualGunHoldMs, so every DEFAULT_
        // entry is stored as defaults.<key>.
        builder.comment("Default values for NPCs that do not override settings in the in-game GUI or scripts.")
            .push("defaults");

        // The key "enabled" is reused under experimentalCover, uiSounds and visualAlerts without
        // clashing, because each use sits in a different table.
        DEFAULT_ENABLED = builder
            .comment("Default bridge enable flag. Scripts can override with setEnabled or tacznpcfire.enabled.")
            .define("enabled", true);
        // A boolean define with a boolean default gives a BooleanValue, which is why these flags
        // use define and not defineInRange.
        DEFAULT_RELOAD = builder
            .comment("Default reload behavior. Scripts can override per NPC with setReload or tacznpcfire.reload.")
            .define("reload", true);
        // False by default. The walk speed defined next only describes the move-while-firing case
        // this flag turns on.
        DEFAULT_MOVE_WHILE_FIRING = builder
            .comment(
                "If true, non-CustomNPC managed mobs may keep vanilla movement while firing.",
                "CustomNPCs ranged combat always suppresses native approach AI; tactical movement is owned by this bridge.",
                "Bridge methods and per-NPC persistent settings can override tacznpcfire.moveWhileFiring."
            )
            .define("moveWhileFiring", false);
        // The range starts at 0 because 0 is a sentinel meaning keep the current speed, not a
        // speed of zero. Any value up to 64 is used as an exact speed.
        DEFAULT_MOVE_FIRE_WALK_SPEED = builder
            .comment(
                "Fixed CustomNPCs walking speed while move-while-firing is active.",
                "0 keeps the NPC's current walking speed. Positive values set that exact CustomNPCs walking speed.",
                "Bridge methods and per-NPC persistent settings can override tacznpcfire.moveFireWalkSpeed."
            )
            .defineInRange("moveFireWalkSpeed", 5.0D, 0.0D, 64.0D);
        // Integer code 0 to 4, so a file value of 5 fails the range check. Per its text,
        // allySpacing and engagementMode, defined next, are the newer pair for this job.
        DEFAULT_TACTICAL_MODE = builder
            .comment(
                "Legacy CustomNPCs tactical ranged movement mode.",
                "Kept for old NPC data and scripts. New NPCs should prefer allySpacing + engagementMode.",
                "0 hold, 1 spread, 2 compact, 3 advance, 4 retreat."
            )
            .defineInRange("tacticalMode", 1, 0, 4);
        // Measured in blocks, from 0 to 16, where 0 turns spacing off. With the default 3.0,
        // managed allies are pushed apart when closer than that.
        DEFAULT_ALLY_SPACING = builder
            .comment(
                "Default blocks TACZ Fire NPCs try to keep between allied NPCs while fighting.",
                "0 disables squad spacing. Positive values push nearby managed NPCs apart."
            )
            .defineInRange("allySpacing", 3.0D, 0.0D, 16.0D);
        // Integer code 0 to 2 that picks which distance below matters. Hold uses neither, advance
        // uses approachDistance, and retreat uses retreatDistance.
        DEFAULT_ENGAGEMENT_MODE = builder
            .comment(
                "Default target distance behavior.",
                "0 = hold: do not reposition just because of target distance.",
                "1 = advance: approach until approachDistance.",
                "2 = retreat: back away until retreatDistance."
            )
            .defineInRange("engagementMode", 0, 0, 2);
        // The floor is 0.5 blocks rather than 0, so advance always stops short of the target's
        // position.
        DEFAULT_APPROACH_DISTANCE = builder
            .comment("Default target distance where advance movement stops.")
            .defineInRange("approachDistance", 8.0D, 0.5D, 64.0D);
        // Each distance is checked only against its own bounds, and this spec never compares the
        // two. At the defaults, advance stops at 8 blocks and retreat opens the gap to 16.
        DEFAULT_RETREAT_DISTANCE = builder
            .comment("Default target distance that retreat movement tries to open to.")
            .defineInRange("retreatDistance", 16.0D, 1.0D, 128.0D);
        // Limited to 0.5 to 8 blocks per step. The default 3.25 sits in the lower half, giving
        // short side steps.
        DEFAULT_TACTICAL_MOVE_STEP = builder
            .comment(
                "Maximum blocks for one CustomNPCs tactical strafe/reposition step.",
                "Lower values make NPCs wiggle in shorter intervals; higher values make wider side steps.",
                "Bridge methods and per-NPC persistent settings can override tacznpcfire.tacticalMoveStep."
            )
            .defineInRange("tacticalMoveStep", 3.25D, 0.5D, 8.0D);
        // Uses the same 0 sentinel as moveFireWalkSpeed. Here 0 hands the choice to the fallback
        // speeds named in the entry text instead of setting a speed.
        DEFAULT_TACTICAL_STEP_SPEED = builder
            .comment(
                "Fixed CustomNPCs walking speed used only while a tactical reposition step is active.",
                "0 falls back to moveFireWalkSpeed/defaultWalkSpeed. Positive values set the tactical step speed.",
                "Bridge methods and per-NPC persistent settings can override tacznpcfire.tacticalStepSpeed."
            )
            .defineInRange("tacticalStepSpeed", 5.0D, 0.0D, 64.0D);
        // Off by default. The retreat-fire walk speed defined next only describes the state this
        // flag enables.
        DEFAULT_RETREAT_FIRE = builder
            .comment(
                "If true, CustomNPCs On Found Enemy: Retreat may keep TACZ ranged fire active while retreat movement continues.",
                "If false, Retreat is treated like non-combat idle for this bridge: managed weapons are put away and CustomNPCs retreat AI is left alone.",
                "Bridge methods and per-NPC persistent settings can override tacznpcfire.retreatFire."
            )
            .define("retreatFire", false);
        // Uses the same 0 sentinel and 64 ceiling as the other fixed walk speeds in this table.
        DEFAULT_RETREAT_FIRE_WALK_SPEED = builder
            .comment(
                "Fixed CustomNPCs walking speed while retreat-fire is active.",
                "0 keeps the NPC's current retreat speed. Positive values set that exact CustomNPCs walking speed.",
                "Bridge methods and per-NPC persistent settings can override tacznpcfire.retreatFireWalkSpeed."
            )
            .defineInRange("retreatFireWalkSpeed", 5.0D, 0.0D, 64.0D);
        // Integer code 0 to 4. The default 3 is an auto mode, so meleeSwitchRange decides when the
        // swap to melee happens.
        DEFAULT_STANCE = builder
            .comment(
                "Default NPC stance.",
                "0 = idle: stop bridge combat and put away managed weapons.",
                "1 = ranged: hold/use TACZ ranged weapon only.",
                "2 = melee: hold/use stored melee weapon only.",
                "3 = auto: ranged/melee auto swap, visible ranged idle.",
                "4 = auto hidden idle: ranged/melee auto swap during combat, empty hands outside combat.",
                "Bridge methods and per-NPC persistent settings use tacznpcfire.stance."
            )
            .defineInRange("stance", 3, 0, 4);
        // Its text marks it as ignored, yet it still takes a key and a range of 0 to 8 in the
        // defaults table.
        DEFAULT_RPM_MULTIPLIER = builder
            .comment(
                "Legacy NPC RPM multiplier kept for old configs.",
                "The bridge now ignores this value and uses the TACZ gun RPM unless rpm or rpmMin/rpmMax is set.",
                "Use the fixed rpm option for an explicit firing speed."
            )
            .defineInRange("rpmMultiplier", 1.0D, 0.0D, 8.0D);
        // The ceiling of 7200 RPM is 120 rounds a second, or 6 per game tick. As an example, rpm
        // 600 means 60000 / 600 = 100 ms between shots.
        DEFAULT_RPM_OVERRIDE = builder
            .comment(
                "Default fixed target RPM.",
                "0 means use the TACZ gun's own RPM.",
                "Positive values make the bridge attempt that RPM for NPC shots."
            )
            .defineInRange("rpm", 0, 0, 7200);
        // Per the texts of these three entries, a random range wins over a fixed rpm, which wins
        // over the gun's own rate. For example, rpmMin 0 with rpmMax 600 draws targets from 1 to
        // 600.
        DEFAULT_RPM_MIN = builder
            .comment(
                "Default random RPM minimum.",
                "If rpmMin or rpmMax is positive, the bridge picks a random target RPM after each shot.",
                "Use 0 with rpmMax to mean 1 as the minimum."
            )
            .defineInRange("rpmMin", 0, 0, 7200);
        // Checked on its own bounds only, so the spec accepts an rpmMin larger than rpmMax.
        DEFAULT_RPM_MAX = builder
            .comment(
                "Default random RPM maximum.",
                "0 disables random RPM range unless rpmMin is also configured.",
                "When random range is active it overrides fixed rpm."
            )
            .defineInRange("rpmMax", 0, 0, 7200);
        // A percentage from 0 to 100. Only values below 100 add aim error.
        DEFAULT_ACCURACY = builder
            .comment(
                "Default NPC ranged accuracy, as percent.",
                "100 means no extra aim error. Lower values add random yaw/pitch error before each TACZ shot."
            )
            .defineInRange("accuracy", 100.0D, 0.0D, 100.0D);
        // Firing range and detection range are separate entries, each 1 to 256 blocks with a
        // default of 64. Raising detectDistance above maxDistance lets an NPC acquire targets
        // farther away than it fires.
        DEFAULT_MAX_DISTANCE = builder
            .comment("Default max firing distance in blocks. Scripts can override per NPC.")
            .defineInRange("maxDistance", 64.0D, 1.0D, 256.0D);
        DEFAULT_DETECT_DISTANCE = builder
            .comment("Default enemy detection distance in blocks. This controls target acquisition, not firing range.")
            .defineInRange("detectDistance", 64.0D, 1.0D, 256.0D);
        // A long, like every millisecond setting here, because long bounds in defineInRange give a
        // LongValue. The default 650 ms is 13 game ticks, and 0 leaves no watch time.
        DEFAULT_DETECT_TO_COMBAT_MS = builder
            .comment("Default milliseconds an NPC watches a detected enemy before switching to confirmed combat.")
            .defineInRange("detectToCombatMs", 650L, 0L, 10000L);
        // Degrees from 0 to 360, with a default of 25.
        DEFAULT_INSTANT_COMBAT_ANGLE_DEGREES = builder
            .comment("Default front cone angle where a detected enemy immediately becomes a combat target.")
            .defineInRange("instantCombatAngleDegrees", 25.0D, 0.0D, 360.0D);
        // Works together with closeDetectionDistance below. The flag turns the bypass on, and the
        // distance sets how near a target must be.
        DEFAULT_CLOSE_DETECTION_ENABLED = builder
            .comment(
                "Default close-range detection override.",
                "When true, targets inside closeDetectionDistance bypass the horizontal detection angle.",
                "Disable this per NPC for stealth/backstab concepts."
            )
            .define("closeDetectionEnabled", true);
        // Limited to 0 to 32 blocks. The default of 2.5 keeps the older fixed distance.
        DEFAULT_CLOSE_DETECTION_DISTANCE = builder
            .comment("Default close-range detection distance in blocks. Preserves the old hardcoded 2.5 block behavior.")
            .defineInRange("closeDetectionDistance", 2.5D, 0.0D, 32.0D);
        // Limited to 0.5 to 32 blocks. It only matters for stances 3 and 4, the two auto modes
        // that swap weapons.
        DEFAULT_MELEE_SWITCH_RANGE = builder
            .comment("Default distance in blocks where auto stance switches from TACZ ranged fire to melee.")
            .defineInRange("meleeSwitchRange", 4.0D, 0.5D, 32.0D);
        // Damage, knockback and attack speed each follow the same pattern: a 0/1 mode selector,
        // then a custom value that only matters when the selector is 1.
        DEFAULT_MELEE_DAMAGE_MODE = builder
            .comment(
                "Default melee damage mode.",
                "0 = weapon spec, using the held melee item's vanilla attack damage attribute.",
                "1 = custom fixed damage."
            )
            .defineInRange("meleeDamageMode", 0, 0, 1);
        // The ceiling of 4096 matches the ranged custom damage entry below.
        DEFAULT_MELEE_CUSTOM_DAMAGE = builder
            .comment("Default custom melee damage used when meleeDamageMode is 1.")
            .defineInRange("meleeCustomDamage", 5.0D, 0.0D, 4096.0D);
        DEFAULT_MELEE_KNOCKBACK_MODE = builder
            .comment(
                "Default melee knockback mode.",
                "0 = weapon spec, using the held melee item's vanilla attack knockback attribute.",
                "1 = custom fixed knockback strength."
            )
            .defineInRange("meleeKnockbackMode", 0, 0, 1);
        DEFAULT_MELEE_CUSTOM_KNOCKBACK = builder
            .comment("Default custom melee knockback strength used when meleeKnockbackMode is 1.")
            .defineInRange("meleeCustomKnockback", 0.4D, 0.0D, 16.0D);
        // Same 0/1 selector pattern, with the custom rate defined next.
        DEFAULT_MELEE_ATTACK_SPEED_MODE = builder
            .comment(
                "Default melee attack speed mode.",
                "0 = weapon spec, using the held melee item's vanilla attack speed attribute.",
                "1 = custom fixed attacks per second."
            )
            .defineInRange("meleeAttackSpeedMode", 0, 0, 1);
        // Counted in attacks per second. The default 1.2 is about 0.83 s, or roughly 16.7 ticks,
        // between swings. The floor of 0.1 is one swing every 10 s, and the ceiling of 20 is one
        // per tick.
        DEFAULT_MELEE_CUSTOM_ATTACK_SPEED = builder
            .comment("Default custom melee attacks per second used when meleeAttackSpeedMode is 1.")
            .defineInRange("meleeCustomAttackSpeed", 1.2D, 0.1D, 20.0D);
        // Per its text, when this is active the held item's attack speed drives melee timing,
        // overlapping with what meleeAttackSpeedMode selects.
        DEFAULT_BETTER_COMBAT_COMPATIBILITY = builder
            .comment(
                "Enable Better Combat-compatible melee playback when Better Combat is installed.",
                "When enabled, melee attack speed follows the held item's effective attack speed attribute.",
                "Mob Player Animator remains optional; clients without it use a vanilla swing."
            )
            .define("betterCombatCompatibility", true);
        // Same 0/1 selector pattern as the melee modes. The custom value defined next only matters
        // at 1.
        DEFAULT_RANGED_DAMAGE_MODE = builder
            .comment(
                "Default ranged damage mode.",
                "0 = TACZ gun/bullet spec.",
                "1 = custom fixed damage for managed NPC TACZ bullet hits."
            )
            .defineInRange("rangedDamageMode", 0, 0, 1);
        DEFAULT_RANGED_CUSTOM_DAMAGE = builder
            .comment("Default custom ranged damage used when rangedDamageMode is 1.")
            .defineInRange("rangedCustomDamage", 5.0D, 0.0D, 4096.0D);
        // Off by default. Every grenade entry after it only describes behaviour that this flag
        // enables.
        DEFAULT_GRENADE_ENABLED = builder
            .comment("Default grenade throwing enable flag. Per-NPC GUI settings can override it.")
            .define("grenadeEnabled", false);
        // Stored as plain strings in namespace:path form with no validator, so the spec accepts
        // any text here and for the item id below.
        DEFAULT_GRENADE_THROWABLE_ID = builder
            .comment("Default LRTactical ThrowableId written to the thrown item stack.")
            .define("grenadeThrowableId", "lrtactical:m67");
        DEFAULT_GRENADE_ITEM_ID = builder
            .comment("Default item id used to build the LRTactical throwable ItemStack.")
            .define("grenadeItemId", "lrtactical:throwable");
        // Together with grenadeMaxRange, this forms a throw window of 5 to 20 blocks at the
        // defaults. Each end is checked alone, so a minimum above the maximum still loads.
        DEFAULT_GRENADE_MIN_RANGE = builder
            .comment("Default minimum distance, in blocks, where the NPC may throw a grenade.")
            .defineInRange("grenadeMinRange", 5.0D, 0.0D, 128.0D);
        DEFAULT_GRENADE_MAX_RANGE = builder
            .comment("Default maximum distance, in blocks, where the NPC may throw a grenade.")
            .defineInRange("grenadeMaxRange", 20.0D, 0.0D, 256.0D);
        // Measured around the target, not the thrower, and limited to 0 to 64 blocks.
        DEFAULT_GRENADE_SEARCH_RANGE = builder
            .comment("Default nearby-entity search radius around the target. A crowded target can trigger a throw.")
            .defineInRange("grenadeSearchRange", 5.0D, 0.0D, 64.0D);
        // A fraction of health from 0 to 1. For example, 0.5 is half of the NPC's maximum health,
        // and 0 switches this trigger off.
        DEFAULT_GRENADE_HP_RATIO = builder
            .comment("Default NPC health ratio that can trigger a grenade throw. 0 disables the low-health trigger.")
            .defineInRange("grenadeHpRatio", 0.5D, 0.0D, 1.0D);
        // A long count of ticks. The default 200 ticks is 10 s at 20 ticks per second, and the
        // ceiling of 72000 is one hour.
        DEFAULT_GRENADE_COOLDOWN_TICKS = builder
            .comment("Default grenade throw cooldown in game ticks.")
            .defineInRange("grenadeCooldownTicks", 200L, 0L, 72000L);
        // An int whose floor is 1, so the fuse can never be zero ticks. The default 100 ticks is 5
        // seconds.
        DEFAULT_GRENADE_FUSE_TICKS = builder
            .comment("Default grenade fuse in game ticks, passed to the LRTactical grenade entity constructor.")
            .defineInRange("grenadeFuseTicks", 100, 1, 7200);
        DEFAULT_GRENADE_DAMAGE = builder
            .comment("Default direct explosion damage for damaging LRTactical grenades.")
            .defineInRange("grenadeDamage", 18.0D, 0.0D, 4096.0D);
        // Power is limited to 0.1 to 4. The angle below is limited to 5 to 85 degrees, which rules
        // out flat and straight-up throws.
        DEFAULT_GRENADE_POWER = builder
            .comment("Default base grenade throw power.")
            .defineInRange("grenadePower", 1.1D, 0.1D, 4.0D);
        DEFAULT_GRENADE_ANGLE = builder
            .comment("Default grenade throw angle in degrees.")
            .defineInRange("grenadeAngle", 65.0D, 5.0D, 85.0D);
        // On by default. The stock, cap and regen entries that follow describe the supply this
        // flag enables.
        DEFAULT_SUPPLY_NPC_AMMO = builder
            .comment(
                "Default NPC ammo supply behavior.",
                "If true, the bridge refills any TACZ gun held by the NPC from NPC ammoStock after a reload delay.",
                "This uses only the GUI/persistent ammo policy; it does not search NPC inventory for ammo items."
            )
            .define("supplyNpcAmmo", true);
        // The floor is -1 rather than 0 because -1 is the infinite-stock sentinel. The default of
        // -1 therefore means an NPC never runs out of spare rounds.
        DEFAULT_AMMO_STOCK = builder
            .comment(
                "Default NPC spare ammo stock.",
                "-1 means infinite stock. 0 means no spare ammo. Positive values are finite spare rounds.",
                "The bridge consumes this data when reloads complete."
            )
            .defineInRange("ammoStock", -1, -1, 999999);
        // Uses the same -1 sentinel, here meaning no cap on regen.
        DEFAULT_AMMO_STOCK_MAX = builder
            .comment("Default max spare ammo for regen. -1 means uncapped.")
            .defineInRange("ammoStockMax", -1, -1, 999999);
        // Regen needs both this amount and the interval below to be positive. For example, an
        // amount of 5 with an interval of 2000 ms restores 5 rounds every 2 seconds, up to
        // ammoStockMax.
        DEFAULT_AMMO_REGEN_AMOUNT = builder
            .comment("Default rounds restored every ammoRegenIntervalMs. 0 disables regen.")
            .defineInRange("ammoRegenAmount", 0, 0, 999999);
        // The ceiling of 86_400_000 ms is 24 hours.
        DEFAULT_AMMO_REGEN_INTERVAL_MS = builder
            .comment("Default ammo regen interval in milliseconds. 0 disables regen.")
            .defineInRange("ammoRegenIntervalMs", 0L, 0L, 86_400_000L);
        // Off by default. The delay defined next is counted from target loss.
        DEFAULT_AMMO_EXHAUSTION_RECOVERY_ENABLED = builder
            .comment(
                "If true, an NPC that ended combat after entering ammo-exhaustion fallback receives one full magazine after the configured target-loss delay.",
                "The target must remain absent. Reacquiring a target cancels the pending recovery.",
                "This uses the bridge ammo state and TACZ reload; it never creates physical ammo or magazine items."
            )
            .define("ammoExhaustionRecoveryEnabled", false);
        // The default 10_000 ms is 10 s, and the ceiling of 600_000 ms is 10 minutes. The total
        // wait is this delay plus the reload duration.
        DEFAULT_AMMO_EXHAUSTION_RECOVERY_DELAY_MS = builder
            .comment("Milliseconds after target loss before ammo-exhaustion recovery starts. The reload duration is additional.")
            .defineInRange("ammoExhaustionRecoveryDelayMs", 10_000L, 0L, 600_000L);
        // A multiplier from 0 to 8. The default 0.0 stops the NPC while it reloads, while 0.5
        // would halve its speed.
        DEFAULT_RELOAD_WALK_SPEED_MULTIPLIER = builder
            .comment(
                "Default CustomNPCs walking speed multiplier only while the bridge reloads NPC ammo.",
                "1.0 keeps original speed during reload. 0 stops movement while reloading. Scripts can override per NPC.",
                "This is never applied while simply firing."
            )
            .defineInRange("reloadWalkSpeedMultiplier", 0.0D, 0.0D, 8.0D);
        // A selector from 0 to 2 that decides which of the three shot counts below matters. Type 0
        // uses none of them.
        DEFAULT_RELOAD_TYPE = builder
            .comment(
                "Default reload type.",
                "0 = normal reload when the gun is empty.",
                "1 = force reload after forceReloadShots successful trigger pulls.",
                "2 = force reload after a random threshold between forceReloadMinShots and forceReloadMaxShots."
            )
            .defineInRange("reloadType", 0, 0, 2);
        // Limited to 1 to 9999, so a forced reload can never come after zero pulls.
        DEFAULT_FORCE_RELOAD_SHOTS = builder
            .comment("Default fixed successful trigger pulls before force reload when reloadType is 1.")
            .defineInRange("forceReloadShots", 30, 1, 9999);
        // The type 2 bounds default to 30 and 50. Each is checked alone, so the spec accepts a
        // minimum above the maximum.
        DEFAULT_FORCE_RELOAD_MIN_SHOTS = builder
            .comment("Default minimum successful trigger pulls before force reload when reloadType is 2.")
            .defineInRange("forceReloadMinShots", 30, 1, 9999);
        DEFAULT_FORCE_RELOAD_MAX_SHOTS = builder
            .comment("Default maximum successful trigger pulls before force reload when reloadType is 2.")
            .defineInRange("forceReloadMaxShots", 50, 1, 9999);
        // Its text marks it as ignored, yet it is still limited to 0 to 5000 ms.
        DEFAULT_VIRTUAL_GUN_HOLD_MS = builder
            .comment(
                "Legacy ignored setting.",
                "NPCs must hold a real TACZ gun in the main hand; the bridge no longer creates virtual guns."
            )
            .defineInRange("virtualGunHoldMs", 0L, 0L, 5_000L);

        // Closing defaults here makes the next push start experimentalCover at the top level
        // rather than inside defaults.
        builder.pop();

        builder.comment(
                "Experimental combat behaviors. These settings may change after field testing.",
                "Reload cover uses only normal NPC navigation and TACZ's existing reload state/animation."
            )
            .push("experimentalCover");
        // Stored as experimentalCover.enabled, separate from defaults.enabled.
        EXPERIMENTAL_RELOAD_COVER_ENABLED = builder
            .comment(
                "Make ranged CustomNPCs seek solid high cover while a bridge-managed reload is active.",
                "After reloading, the NPC moves to a nearby peek point with line of sight before resuming fire."
            )
            .define("enabled", true);
        // An int from 3 to 12 blocks, with a default of 8.
        EXPERIMENTAL_COVER_SEARCH_RADIUS = builder
            .comment("Maximum horizontal cover search radius in blocks. Search work is capped internally.")
            .defineInRange("searchRadius", 8, 3, 12);
        // The floor is 0.5 rather than 0, so unlike the other walk speeds there is no
        // keep-current-speed value here.
        EXPERIMENTAL_COVER_MOVE_SPEED = builder
            .comment(
                "Default CustomNPCs walking speed used only while moving into, out of, or back to cover.",
                "Each NPC can override this value in the cover settings GUI."
            )
            .defineInRange("moveSpeed", 5.0D, 0.5D, 64.0D);
        builder.pop();

        // A third top-level table holding reload and bolt retry spacing, reload duration and the
        // magazine fallback.
        builder.comment("Timing knobs for reload retry.").push("timing");
        // The default 700 ms is about 14 ticks. The floor of 50 ms always keeps some gap between
        // reload attempts.
        RELOAD_RETRY_MS = builder
            .comment("Minimum milliseconds between TACZ reload() attempts after NO_AMMO.")
            .defineInRange("reloadRetryMs", 700L, 50L, 10000L);
        // The floor here is 0, unlike the 50 ms floor on reloadRetryMs, so bolt attempts may be
        // retried with no gap.
        BOLT_RETRY_MS = builder
            .comment("Minimum milliseconds between TACZ bolt/pump attempts after NEED_BOLT.")
            .defineInRange("boltRetryMs", 120L, 0L, 5000L);
        // Uses 0 as a sentinel to take the duration from the gun's own data. Positive values up to
        // 30 s replace it.
        NPC_RELOAD_DURATION_MS = builder
            .comment(
                "Milliseconds the bridge waits before completing NPC reload when supplyNpcAmmo is enabled.",
                "Set 0 to use the held TACZ gun's own reload cooldown from gun data."
            )
            .defineInRange("npcReloadDurationMs", 0L, 0L, 30000L);
        // Limited to 1 to 999, so the fallback magazine always holds at least one round.
        FALLBACK_MAGAZINE_SIZE = builder
            .comment("Fallback magazine size if TACZ gun resource data cannot be read.")
            .defineInRange("fallbackMagazineSize", 30, 1, 999);
        builder.pop();

        // This guns table belongs to SPEC. The client builder opens its own guns table later, and
        // the two never merge.
        builder.comment(
                "Server-authoritative gun feedback settings.",
                "These settings do not reduce PointBlank damage frequency."
            )
            .push("guns");
        // An int from 0 to 50 built from the shared constants. The default of 10 ticks is 0.5 s,
        // so under sustained hits knockback comes at most about twice a second while each hit
        // still deals damage.
        POINTBLANK_KNOCKBACK_INTERVAL_TICKS = builder
            .comment(
                "Minimum ticks between player knockback impulses from DW-managed PointBlank hitscan damage.",
                "0 preserves immediate knockback for every successful hit.",
                "Values from 1 to 50 keep rapid damage but suppress repeated knockback inside the interval."
            )
            .defineInRange(
                "pointBlankKnockbackIntervalTicks",
                POINTBLANK_FEEDBACK_DEFAULT_INTERVAL_TICKS,
                0,
                POINTBLANK_FEEDBACK_MAX_INTERVAL_TICKS
            );
        // After this pop the builder is back at the top level, so register starts from the root
        // path rather than inside guns.
        builder.pop();
        // The mercenary and ammunition options share this spec and file.
        DwMercenaryAmmoOptions.register(builder);

        // Called after register so that its entries are included.
        SPEC = builder.build();

        // A new builder with its own root, so the client tables ui, uiSounds, visualAlerts and
        // guns start fresh.
        ModConfigSpec.Builder clientBuilder = new ModConfigSpec.Builder();

        clientBuilder.comment("Client-only DW editor appearance settings.")
            .push("ui");
        // The validator calls equals on the literals, so it accepts only the exact, case-sensitive
        // "drawing" or "texture". "Texture" fails, and so does null. The default "texture" passes.
        CLIENT_UI_RENDER_STYLE = clientBuilder
            .comment(
                "DW editor rendering style.",
                "texture uses assets/lorvifen_warfare/textures/gui/dw_ui.png; drawing keeps the legacy flat-color renderer."
            )
            .define("renderStyle", "texture", value -> "drawing".equals(value) || "texture".equals(value));
        clientBuilder.pop();

        clientBuilder.comment("Client-only DW editor UI sound settings.")
            .push("uiSounds");
        // Separate from the volume defined next. Turning this off silences the sounds whatever the
        // volume is.
        CLIENT_UI_SOUNDS_ENABLED = clientBuilder
            .comment("Play DW GUI open, button click, and category navigation sounds on this client.")
            .define("enabled", true);
        // A multiplier from 0.0 to 1.0, where 0 is silent and 1 is full level.
        CLIENT_UI_SOUND_VOLUME = clientBuilder
            .comment("Master volume multiplier for DW GUI sounds on this client.")
            .defineInRange("volume", 1.0D, 0.0D, 1.0D);
        clientBuilder.pop();

        // Entries in this table cover four awareness levels, suspicious, last seen, alerted and
        // engaged, and each level has a show flag, a text and a color.
        clientBuilder.comment("Client-only TACZ Fire NPC visual feedback settings.")
            .push("visualAlerts");
        // A client-side switch for drawing the icons. It changes nothing the server sends.
        CLIENT_VISUAL_ALERT_ICONS = clientBuilder
            .comment("Render TACZ Fire NPC awareness icons above managed NPC heads on this client.")
            .define("enabled", true);
        // Limited to 4 to 256 blocks, with a default of 32.
        CLIENT_VISUAL_ALERT_MAX_DISTANCE = clientBuilder
            .comment("Maximum distance in blocks where awareness icons are rendered.")
            .defineInRange("maxDistance", 32.0D, 4.0D, 256.0D);
        CLIENT_VISUAL_ALERT_SUSPICIOUS = clientBuilder
            .comment("Show ? when an NPC is suspicious or investigating a sound/damage/ally death.")
            .define("showSuspicious", true);
        CLIENT_VISUAL_ALERT_LAST_SEEN = clientBuilder
            .comment("Show a dim ? when an NPC is investigating the last seen target position.")
            .define("showLastSeen", true);
        CLIENT_VISUAL_ALERT_ALERTED = clientBuilder
            .comment("Show ! when an NPC has detected an enemy but has not fully engaged.")
            .define("showAlerted", true);
        CLIENT_VISUAL_ALERT_ENGAGED = clientBuilder
            .comment("Show !! when an NPC is actively engaged.")
            .define("showEngaged", true);
        // The default 1200 ms is 24 ticks. At 0, an icon vanishes as soon as the server clears it.
        CLIENT_VISUAL_ALERT_HOLD_MS = clientBuilder
            .comment("Milliseconds to keep the last awareness icon visible after the server clears it.")
            .defineInRange("alertHoldMs", 1200L, 0L, 30000L);
        // A size multiplier from 0.25 to 4. For example, 2.0 draws the icon text twice as large.
        CLIENT_VISUAL_ALERT_SCALE = clientBuilder
            .comment("Awareness icon text size multiplier.")
            .defineInRange("scale", 1.0D, 0.25D, 4.0D);
        // Measured in blocks above the head, from 0 to 3, with a default of 0.72.
        CLIENT_VISUAL_ALERT_Y_OFFSET = clientBuilder
            .comment("Extra height above the NPC head where awareness icons are rendered.")
            .defineInRange("yOffset", 0.72D, 0.0D, 3.0D);
        CLIENT_VISUAL_ALERT_TEXT_SHADOW = clientBuilder
            .comment("Render awareness icon text with shadow.")
            .define("textShadow", false);
        // Icon texts are plain strings with no validator, so the spec accepts any text for all
        // four levels.
        CLIENT_VISUAL_ALERT_SUSPICIOUS_TEXT = clientBuilder
            .comment("Text rendered for suspicious/investigating awareness.")
            .define("suspiciousText", "?");
        CLIENT_VISUAL_ALERT_LAST_SEEN_TEXT = clientBuilder
            .comment("Text rendered for last-seen-position investigation.")
            .define("lastSeenText", "?");
        CLIENT_VISUAL_ALERT_ALERTED_TEXT = clientBuilder
            .comment("Text rendered when an NPC has detected an enemy but is not fully engaged.")
            .define("alertedText", "!");
        CLIENT_VISUAL_ALERT_ENGAGED_TEXT = clientBuilder
            .comment("Text rendered when an NPC is actively engaged.")
            .define("engagedText", "!!");
        // Colors are kept as strings with no validator, so the spec accepts any text. The
        // six-digit defaults are in RGB form.
        CLIENT_VISUAL_ALERT_SUSPICIOUS_COLOR = clientBuilder
            .comment("Hex RGB/ARGB color for ? suspicious icons.")
            .define("suspiciousColor", "#FFE35A");
        CLIENT_VISUAL_ALERT_LAST_SEEN_COLOR = clientBuilder
            .comment("Hex RGB/ARGB color for dim ? last-seen icons.")
            .define("lastSeenColor", "#70747C");
        CLIENT_VISUAL_ALERT_ALERTED_COLOR = clientBuilder
            .comment("Hex RGB/ARGB color for ! alerted icons.")
            .define("alertedColor", "#FFB347");
        CLIENT_VISUAL_ALERT_ENGAGED_COLOR = clientBuilder
            .comment("Hex RGB/ARGB color for !! engaged icons.")
            .define("engagedColor", "#FF4040");
        clientBuilder.pop();

        // This guns table belongs to CLIENT_SPEC, separate from the one in SPEC.
        clientBuilder.comment("Client-only gun feedback settings.")
            .push("guns");
        // Uses the same constants as the server knockback entry, so it shares the 0 to 50 range
        // and the default of 10 ticks (0.5 s).
        CLIENT_POINTBLANK_HIT_SHAKE_INTERVAL_TICKS = clientBuilder
            .comment(
                "Minimum ticks between local hurt-camera shake starts from PointBlank hits.",
                "0 preserves immediate camera response for every successful hit.",
                "Values from 1 to 50 keep rapid damage but suppress repeated camera restarts inside the interval."
            )
            .defineInRange(
                "pointBlankHitShakeIntervalTicks",
                POINTBLANK_FEEDBACK_DEFAULT_INTERVAL_TICKS,
                0,
                POINTBLANK_FEEDBACK_MAX_INTERVAL_TICKS
            );
        clientBuilder.pop();

        // Built after the last client pop, so every client entry above is part of it.
        CLIENT_SPEC = clientBuilder.build();
    }

    /**
     * Unboxes the current client value, which lies between 0 and 50 because of the range check on
     * its define.
     */
    public static int pointBlankHitShakeIntervalTicks() {
        return CLIENT_POINTBLANK_HIT_SHAKE_INTERVAL_TICKS.get();
    }

    /**
     * Unboxes the current SPEC value, which also lies between 0 and 50 because it uses the same
     * shared constants.
     */
    public static int pointBlankKnockbackIntervalTicks() {
        return POINTBLANK_KNOCKBACK_INTERVAL_TICKS.get();
    }

    /**
     * Private and empty, so the class works only as a holder of static configuration handles.
     */
    private TaczNpcFireConfig() {
    }
}
