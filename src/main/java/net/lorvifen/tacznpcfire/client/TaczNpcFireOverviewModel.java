/*
 * Turns a policy snapshot into an ordered list of titled sections of label/value rows for the
 * overview screen. Every shown value goes through the supplied Localizer, so the model holds no
 * translation state. build reads the draft once and adds eight sections in a fixed order: status,
 * senses, combat, damage, equipment, ammo, targets and visual effects. Small helpers turn
 * booleans, enum-like ints, items and numbers into display strings. In advanced mode several
 * values come from the advanced-prefixed fields instead of the general ones, and enum-like ints
 * pass through TaczNpcFireMod normalizers before they are appended to translation keys.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.minecraft.class_1799;

final class TaczNpcFireOverviewModel
{
	/**
	 * Translation callback that build calls for every value string, passing format arguments such
	 * as raw numbers or strings that were already translated.
	 */
	@FunctionalInterface
	interface Localizer
	{
		String tr(String key, Object... args);
	}

	/**
	 * labelKey is a translation key left for the caller to resolve, while value is already
	 * localized text; row() guarantees value is never null.
	 */
	record Row(String labelKey, String value)
	{
	}

	/**
	 * titleKey and tooltipKey are untranslated keys, and rows keep the order they were added in.
	 */
	record Section(String titleKey, String tooltipKey, List<Row> rows)
	{
	}

	private TaczNpcFireOverviewModel()
	{
	}

	/**
	 * Returns an empty list for a null draft. Otherwise it returns eight sections, and the visual
	 * section gets one extra grenade row only when grenadeAvailable is true. Each call rebuilds
	 * everything from the draft, so the result shows the snapshot as it stood at call time.
	 */
	static List<Section> build(
		TaczNpcFirePolicySnapshot draft,
		Localizer text,
		boolean grenadeAvailable)
	{
		if (draft == null)
			return List.of();

		List<Section> sections = new ArrayList<>();
		// In general mode the default stance comes from draft.stance, and the rule stance and
		// condition rows show the not-applicable text. In advanced mode all three come from the
		// advanced fields.
		sections.add(new Section(
			"screen.tacznpcfire.overview.section.status",
			"tooltip.tacznpcfire.overview.status",
			List.of(
				row("screen.tacznpcfire.tacz_fire_npc_mode", onOff(draft.taczFireNpc, text)),
				row("screen.tacznpcfire.overview.policy_mode", text.tr(
					draft.advancedMode
						? "screen.tacznpcfire.stance_mode.advanced"
						: "screen.tacznpcfire.stance_mode.general")),
				row("screen.tacznpcfire.overview.default_stance", stance(
					draft.advancedMode ? draft.advancedDefaultStance : draft.stance, text)),
				row("screen.tacznpcfire.overview.rule_stance", draft.advancedMode
					? stance(draft.advancedStance, text)
					: text.tr("screen.tacznpcfire.overview.not_applicable")),
				row("screen.tacznpcfire.overview.condition", draft.advancedMode
					? text.tr("screen.tacznpcfire.advanced_condition."
						+ TaczNpcFireMod.normalizeAdvancedCondition(draft.advancedCondition))
					: text.tr("screen.tacznpcfire.overview.not_applicable")),
				row("screen.tacznpcfire.enabled", onOff(draft.enabled, text)))));

		// Distance and field-of-view angle are formatted through number(), but detectToCombatMs is
		// passed unformatted. Close detection shows its distance only when it is enabled.
		sections.add(new Section(
			"screen.tacznpcfire.overview.section.senses",
			"tooltip.tacznpcfire.overview.senses",
			List.of(
				row("screen.tacznpcfire.overview.detection", text.tr(
					"screen.tacznpcfire.overview.distance_angle_delay",
					number(draft.detectDistance),
					number(draft.awarenessFovDegrees),
					draft.detectToCombatMs)),
				row("screen.tacznpcfire.close_detection", draft.closeDetectionEnabled
					? text.tr("screen.tacznpcfire.overview.enabled_value",
						number(draft.closeDetectionDistance))
					: text.tr("screen.tacznpcfire.overview.disabled")),
				row("screen.tacznpcfire.sound_detection.enabled",
					onOff(draft.soundDetectionEnabled, text)),
				row("screen.tacznpcfire.idle_sound_investigation", text.tr(
					"screen.tacznpcfire.idle_sound_investigation."
						+ TaczNpcFireMod.normalizeIdleSoundInvestigation(
							draft.idleSoundInvestigation))),
				row("screen.tacznpcfire.overview.sound_ranges", text.tr(
					"screen.tacznpcfire.overview.sound_range_values",
					number(draft.soundGunshotRange),
					number(draft.soundReloadRange),
					number(draft.soundBlockBreakRange),
					number(draft.soundBlockPlaceRange))))));

		// Each combat value is picked from either the advanced or the general field set using this
		// one flag, so the combat section describes a single mode and never mixes both.
		boolean advanced = draft.advancedMode;
		int engagement = advanced
			? draft.advancedEngagementMode : draft.engagementMode;
		int rpm = advanced ? draft.advancedRpmOverride : draft.rpmOverride;
		int rpmMin = advanced ? draft.advancedRpmMin : draft.rpmMin;
		int rpmMax = advanced ? draft.advancedRpmMax : draft.rpmMax;
		double accuracy = advanced ? draft.advancedAccuracy : draft.accuracy;
		double maxDistance = advanced ? draft.advancedMaxDistance : draft.maxDistance;
		double meleeRange = advanced
			? draft.advancedMeleeSwitchRange : draft.meleeSwitchRange;
		boolean moveFire = advanced
			? draft.advancedMoveWhileFiring : draft.moveWhileFiring;
		boolean retreatFire = advanced ? draft.advancedRetreatFire : draft.retreatFire;
		boolean burst = advanced
			? draft.advancedBurstFireEnabled : draft.burstFireEnabled;

		// An rpm override above zero is shown as the plain integer; zero or below falls back to
		// the range, so rpm 0 with min 300 and max 600 passes 300 and 600 to the rpm_range key.
		// Accuracy gets a literal percent sign, so 87.5 shows as "87.5%".
		sections.add(new Section(
			"screen.tacznpcfire.overview.section.combat",
			"tooltip.tacznpcfire.overview.combat",
			List.of(
				row("screen.tacznpcfire.engagement_mode", text.tr(
					"screen.tacznpcfire.engagement_mode."
						+ TaczNpcFireMod.normalizeEngagementMode(
							engagement, "overview engagement"))),
				row("screen.tacznpcfire.overview.fire_behavior", flags(text,
					moveFire, retreatFire, burst)),
				row("screen.tacznpcfire.overview.rpm", rpm > 0
					? Integer.toString(rpm)
					: text.tr("screen.tacznpcfire.overview.rpm_range", rpmMin, rpmMax)),
				row("screen.tacznpcfire.accuracy", number(accuracy) + "%"),
				row("screen.tacznpcfire.max_distance", number(maxDistance)),
				row("screen.tacznpcfire.melee_switch_range", number(meleeRange)))));

		// When betterCombatCompatibility is on, the attack-speed row shows a fixed locked text,
		// and the stored attack-speed mode and custom value are not read.
		sections.add(new Section(
			"screen.tacznpcfire.overview.section.damage",
			"tooltip.tacznpcfire.overview.damage",
			List.of(
				row("screen.tacznpcfire.ranged_damage_policy", damageValue(
					draft.rangedDamageMode, draft.rangedCustomDamage,
					"screen.tacznpcfire.damage_mode.gun_spec", text)),
				row("screen.tacznpcfire.melee_damage_policy", damageValue(
					draft.meleeDamageMode, draft.meleeCustomDamage,
					"screen.tacznpcfire.damage_mode.weapon_spec", text)),
				row("screen.tacznpcfire.melee_knockback_policy", damageValue(
					draft.meleeKnockbackMode, draft.meleeCustomKnockback,
					"screen.tacznpcfire.damage_mode.spec_short", text)),
				row("screen.tacznpcfire.better_combat_compatibility", text.tr(
					draft.betterCombatCompatibility
						? "screen.tacznpcfire.overview.enabled"
						: "screen.tacznpcfire.overview.disabled")),
				row("screen.tacznpcfire.melee_attack_speed_policy",
					draft.betterCombatCompatibility
						? text.tr("screen.tacznpcfire.better_combat.weapon_speed_locked")
						: damageValue(draft.meleeAttackSpeedMode,
							draft.meleeCustomAttackSpeed,
							"screen.tacznpcfire.damage_mode.spec_short", text)))));

		// A null pool list counts as size 0, so a missing pool and an empty one read the same.
		sections.add(new Section(
			"screen.tacznpcfire.overview.section.equipment",
			"tooltip.tacznpcfire.overview.equipment",
			List.of(
				row("screen.tacznpcfire.overview.ranged_weapon", itemWithPool(
					draft.storedRangedWeapon,
					draft.rangedWeaponPool == null ? 0 : draft.rangedWeaponPool.size(), text)),
				row("screen.tacznpcfire.overview.melee_weapon", itemWithPool(
					draft.storedMeleeWeapon,
					draft.meleeWeaponPool == null ? 0 : draft.meleeWeaponPool.size(), text)),
				row("screen.tacznpcfire.overview.armor_sets", Integer.toString(
					draft.armorPool == null ? 0 : draft.armorPool.size())),
				row("screen.tacznpcfire.overview.skin_pool", text.tr(
					"screen.tacznpcfire.overview.skin_pool_value",
					draft.skinPool == null ? 0 : draft.skinPool.size(),
					skinModel(draft, text))))));

		// The recovery delay is divided by 1000.0 to pass seconds as a double, so 2500 ms becomes
		// 2.5. Stock, maximum and regen values are passed as raw fields.
		sections.add(new Section(
			"screen.tacznpcfire.overview.section.ammo",
			"tooltip.tacznpcfire.overview.ammo",
			List.of(
				row("screen.tacznpcfire.reload", onOff(draft.reload, text)),
				row("screen.tacznpcfire.reload_policy", reloadType(draft.reloadType, text)),
				row("screen.tacznpcfire.overview.ammo_stock", text.tr(
					"screen.tacznpcfire.overview.current_max",
					draft.ammoStock,
					draft.ammoStockMax)),
				row("screen.tacznpcfire.overview.ammo_regen", text.tr(
					"screen.tacznpcfire.overview.regen_value",
					draft.ammoRegenAmount,
					draft.ammoRegenIntervalMs)),
				row("screen.tacznpcfire.overview.ammo_fallback", text.tr(
					"screen.tacznpcfire.overview.fallback_value",
					onOff(draft.ammoAwareSwitching, text),
					onOff(draft.fallbackToMelee, text),
					onOff(draft.fallbackToUnarmed, text))),
				row("screen.tacznpcfire.overview.ammo_recovery", text.tr(
					"screen.tacznpcfire.overview.ammo_recovery_value",
					onOff(draft.ammoExhaustionRecoveryEnabled, text),
					draft.ammoExhaustionRecoveryDelayMs / 1000.0D)))));

		sections.add(new Section(
			"screen.tacznpcfire.overview.section.targets",
			"tooltip.tacznpcfire.overview.targets",
			List.of(
				row("screen.tacznpcfire.overview.target_entities", Integer.toString(
					draft.targetEntityIds == null ? 0 : draft.targetEntityIds.size())),
				row("screen.tacznpcfire.targets.tag_rules_enabled",
					onOff(draft.targetTagRulesEnabled, text)),
				row("screen.tacznpcfire.overview.include_tags", Integer.toString(
					draft.targetIncludeTags == null ? 0 : draft.targetIncludeTags.size())),
				row("screen.tacznpcfire.overview.exclude_tags", Integer.toString(
					draft.targetExcludeTags == null ? 0 : draft.targetExcludeTags.size())),
				row("screen.tacznpcfire.targets.tags_attack_same_faction",
					onOff(draft.targetTagsAttackSameFaction, text)))));

		// Copied into an ArrayList because List.of gives an unmodifiable list, and the grenade row
		// may still need to be appended.
		List<Row> visualRows = new ArrayList<>(List.of(
			row("screen.tacznpcfire.visual_alert_icons",
				onOff(draft.visualAlertIcons, text)),
			row("screen.tacznpcfire.detected_sounds",
				onOff(draft.detectedSoundEnabled, text)),
			row("screen.tacznpcfire.shoot_sounds",
				onOff(draft.shootSoundEnabled, text)),
			row("screen.tacznpcfire.detected_say",
				present(draft.detectedSayText, text)),
			row("screen.tacznpcfire.shoot_say",
				present(draft.shootSayText, text))));
		if (grenadeAvailable) {
			visualRows.add(row("screen.tacznpcfire.grenade_enabled",
				onOff(draft.grenadeEnabled, text)));
		}
		sections.add(new Section(
			"screen.tacznpcfire.overview.section.visual_fx",
			"tooltip.tacznpcfire.overview.visual_fx",
			visualRows));

		// List.copyOf makes the returned outer list unmodifiable.
		return List.copyOf(sections);
	}

	private static Row row(String labelKey, String value)
	{
		// Null values become the empty string, so code reading Row.value never needs a null check.
		return new Row(labelKey, value == null ? "" : value);
	}

	private static String onOff(boolean value, Localizer text)
	{
		// Shared by every boolean row and by flags(), so all on/off texts come from the same two
		// keys.
		return text.tr(value
			? "screen.tacznpcfire.overview.enabled"
			: "screen.tacznpcfire.overview.disabled");
	}

	private static String present(String value, Localizer text)
	{
		// Reports only whether text exists; blank text such as spaces counts as not set, and the
		// text itself is never shown.
		return text.tr(value == null || value.isBlank()
			? "screen.tacznpcfire.overview.not_set"
			: "screen.tacznpcfire.overview.set");
	}

	private static String stance(int stance, Localizer text)
	{
		// The stance is normalized before the key is built, so an out-of-range stored int still
		// maps to a known stance key. The string is a context label passed to the normalizer.
		int clean = TaczNpcFireMod.normalizeStance(stance, "overview stance");
		return text.tr("screen.tacznpcfire.stance." + clean);
	}

	private static String flags(
		Localizer text,
		boolean move,
		boolean retreat,
		boolean burst)
	{
		// The three flags go into one format key as translated on/off strings, in move, retreat,
		// burst order.
		return text.tr("screen.tacznpcfire.overview.fire_flags",
			onOff(move, text), onOff(retreat, text), onOff(burst, text));
	}

	private static String damageValue(
		int mode,
		double custom,
		String specKey,
		Localizer text)
	{
		// Only a normalized mode of 1 shows the custom number; every other mode shows the caller's
		// specKey. This lets the four damage-like rows share this helper while each names its own
		// spec text.
		return TaczNpcFireMod.normalizeDamageMode(
			mode, "overview damage mode") == 1
			? text.tr("screen.tacznpcfire.overview.custom_value", number(custom))
			: text.tr(specKey);
	}

	private static String reloadType(int type, Localizer text)
	{
		// Normalized types 1 and 2 map to the two forced reload keys; anything else, including 0,
		// falls back to normal.
		return switch (TaczNpcFireMod.normalizeReloadType(type, "overview reload type")) {
			case 1 -> text.tr("screen.tacznpcfire.reload_type.force_fixed");
			case 2 -> text.tr("screen.tacznpcfire.reload_type.force_range");
			default -> text.tr("screen.tacznpcfire.reload_type.normal");
		};
	}

	private static String itemWithPool(class_1799 stack, int poolSize, Localizer text)
	{
		// A null stack, or one whose method_7960 returns true, shows the none text; otherwise the
		// result of method_7964 is converted to a string. The pool size is appended in both cases.
		String item = stack == null || stack.method_7960()
			? text.tr("screen.tacznpcfire.overview.none")
			: stack.method_7964().getString();
		return text.tr("screen.tacznpcfire.overview.item_pool_value", item, poolSize);
	}

	private static String skinModel(TaczNpcFirePolicySnapshot draft, Localizer text)
	{
		// Only the first skin entry decides the model; a null list, an empty list or a null first
		// entry shows none.
		if (draft.skinPool == null
			|| draft.skinPool.isEmpty()
			|| draft.skinPool.get(0) == null)
		{
			return text.tr("screen.tacznpcfire.overview.none");
		}
		String model = TaczNpcFirePolicySnapshot.normalizeSkinModelType(
			draft.skinPool.get(0).model);
		// After normalizing, only the exact value "alex" selects the alex key, and any other
		// result shows steve.
		return text.tr("alex".equals(model)
			? "screen.tacznpcfire.skin_model.alex"
			: "screen.tacznpcfire.skin_model.steve");
	}

	// Formats with at most two decimals and drops trailing zeros.
	private static String number(double value)
	{
		// NaN and the infinities print as "0" instead of the text String.format would produce for
		// them.
		if (!Double.isFinite(value))
			return "0";
		// Locale.ROOT keeps '.' as the decimal separator whatever the user's locale, which the
		// stripping loop below relies on.
		String text = String.format(Locale.ROOT, "%.2f", value);
		// Zeros are stripped only while a dot remains, so whole numbers keep theirs: 12.5 gives
		// "12.50" then "12.5", and 100 gives "100.00", then "100.", then "100".
		while (text.contains(".") && text.endsWith("0"))
			text = text.substring(0, text.length() - 1);
		return text.endsWith(".")
			? text.substring(0, text.length() - 1)
			: text;
	}
}
