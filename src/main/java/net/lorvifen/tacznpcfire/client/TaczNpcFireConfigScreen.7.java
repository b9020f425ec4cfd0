/*
 * Builds the AI-policy part of an NPC fire configuration form from one mutable draft snapshot, and
 * handles the two choices that change which fields the form shows. addAiPolicyFields lays out its
 * sections in a fixed order, awareness, combat mode, fire modes, suppressive fire, tactical,
 * movement and fire rate, at rows placed relative to each section's layout y. Its boolean argument
 * picks whether a field binds to the base draft value or the matching advanced-prefixed one. The
 * fire-rate mode button and the accuracy-ramp toggle copy widget contents into the draft,
 * normalize the affected values through a policy class, then call method_37067 and method_25426 so
 * the form is rebuilt from the updated draft.
 */
package net.lorvifen.tacznpcfire.client;

import net.lorvifen.tacznpcfire.AccuracyRampPolicy;
import net.lorvifen.tacznpcfire.FireRateModePolicy;
import net.lorvifen.tacznpcfire.IdlePatrolWaitTimePolicy;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {
	/**
	 * Single draft that every control reads its starting value from and that the mode callbacks
	 * write into; being final, each rebuild reads the same object, so values written before a
	 * rebuild appear in the new widgets.
	 */
	private final TaczNpcFirePolicySnapshot draft;
	/**
	 * Set from the advanced argument just before the combat-mode buttons are created, and not
	 * cleared when addAiPolicyFields returns.
	 */
	private boolean buildingAdvancedControls;
	private Toggle idleVisualScan;
	private Toggle idleFacingEnabled;
	private Toggle idleDamageAlert;
	private Toggle factionDefenseEnabled;
	private Toggle suppressionFire;
	/**
	 * Basic and advanced variants are kept in separate fields; a single addAiPolicyFields call
	 * assigns only the variant for its advanced flag and leaves the other one untouched.
	 */
	private Toggle accuracyRamp;
	private Toggle advancedAccuracyRamp;
	private Toggle closeDetectionEnabled;
	private Toggle moveWhileFiring;
	private Toggle retreatFire;
	private Toggle burstFire;
	/**
	 * Advanced counterparts of moveWhileFiring, retreatFire and burstFire, assigned only when
	 * addAiPolicyFields runs with advanced set.
	 */
	private Toggle advancedMoveWhileFiring;
	private Toggle advancedRetreatFire;
	private Toggle advancedBurstFire;
	private class_4185 stanceButton;
	private class_4185 advancedStanceButton;
	private class_4185 advancedEngagementModeButton;
	private class_4185 fireRateModeButton;
	private class_4185 tacticalModeButton;
	private class_4185 idleMovementModeButton;
	private class_4185 idleWeaponPoseButton;
	/**
	 * Forced to false by addAiPolicyFields whenever the normalized idle movement mode does not use
	 * route points.
	 */
	private boolean routePointsFlyoutOpen;
	private class_4185 routePointsButton;
	
	/**
	 * x and rightX are the left and right column starts, column is the width of one field and
	 * actionWidth the width of action buttons. Rows within a section are 32 apart from that
	 * section's layout y. Awareness and suppressive-fire controls are shared, while the remaining
	 * sections bind either base or advanced-prefixed draft keys depending on advanced.
	 */
	private void addAiPolicyFields(int x, int controlWidth, int column, int rightX, int actionWidth, boolean advanced, TaczNpcFireAiLayout layout) {
		int awarenessY = layout.controlY(TaczNpcFireAiLayout.SectionId.AWARENESS);
		int y = awarenessY;
		// Every idle-mode branch below tests this normalized value rather than the raw draft
		// field.
		int idleMode = TaczNpcFireMod.normalizeIdleMovementMode(draft.idleMovementMode);
		// Keeps the flyout from still being flagged open after the mode changes to one that has no
		// route-points button.
		if (!idleMovementUsesRoutePoints(idleMode)) routePointsFlyoutOpen = false;
		idleMovementModeButton = addIdleMovementModeButton(x, y, actionWidth);
		addMasterControlled(idleMovementModeButton);
		String poseMappingLabel = tr("screen.tacznpcfire.pose.open_mapping");
		// The first bound is the space left beside the right column, controlWidth minus (rightX -
		// x); for example, 300 - 155 passes 145. It is passed together with actionWidth, the value
		// field_22793.method_1727 returns for the label, and 16.
		int idleWeaponPoseWidth = TaczNpcFireAiLayout.boundedActionWidth(controlWidth - (rightX - x), actionWidth, field_22793.method_1727(poseMappingLabel), 16);
		// The click ignores its argument and switches to the POSE category. The button is
		// registered both for scrolling and with the master controls.
		idleWeaponPoseButton = addButtonLiteral(rightX, y, idleWeaponPoseWidth, poseMappingLabel, "tooltip.tacznpcfire.category.pose", ignored -> switchCategory(Category.POSE));
		addScrollControlled(idleWeaponPoseButton);
		addMasterControlled(idleWeaponPoseButton);
		y = awarenessY + 32;
		// Initial text comes straight from the draft value, so a distance of 48 is shown as
		// "48.0".
		addField(x, y, column, "detectDistance", "screen.tacznpcfire.detect_distance", "tooltip.tacznpcfire.detect_distance", Double.toString(draft.detectDistance));
		addField(rightX, y, column, "awarenessFovDegrees", "screen.tacznpcfire.detect_angle", "tooltip.tacznpcfire.detect_angle", Double.toString(draft.awarenessFovDegrees));
		y = awarenessY + 64;
		addField(x, y, column, "detectToCombatMs", "screen.tacznpcfire.detect_to_combat_ms", "tooltip.tacznpcfire.detect_to_combat_ms", Long.toString(draft.detectToCombatMs));
		addField(rightX, y, column, "instantCombatAngleDegrees", "screen.tacznpcfire.instant_combat_angle", "tooltip.tacznpcfire.instant_combat_angle", Double.toString(draft.instantCombatAngleDegrees));
		y = awarenessY + 96;
		idleVisualScan = addToggle(x, y, column, "screen.tacznpcfire.idle_visual_scan", "tooltip.tacznpcfire.idle_visual_scan", draft.idleVisualScan);
		addMasterControlled(idleVisualScan.button);
		idleDamageAlert = addToggle(rightX, y, column, "screen.tacznpcfire.idle_damage_alert", "tooltip.tacznpcfire.idle_damage_alert", draft.idleDamageAlert);
		addMasterControlled(idleDamageAlert.button);
		y = awarenessY + 128;
		closeDetectionEnabled = addToggle(x, y, column, "screen.tacznpcfire.close_detection", "tooltip.tacznpcfire.close_detection", draft.closeDetectionEnabled);
		addMasterControlled(closeDetectionEnabled.button);
		addField(rightX, y, column, "closeDetectionDistance", "screen.tacznpcfire.close_detection_distance", "tooltip.tacznpcfire.close_detection_distance", Double.toString(draft.closeDetectionDistance));
		y = awarenessY + 160;
		factionDefenseEnabled = addToggle(x, y, column, "screen.tacznpcfire.faction_defense", "tooltip.tacznpcfire.faction_defense", draft.factionDefenseEnabled);
		addMasterControlled(factionDefenseEnabled.button);
		addField(rightX, y, column, "factionDefenseRadius", "screen.tacznpcfire.faction_defense_radius", "tooltip.tacznpcfire.faction_defense_radius", Double.toString(draft.factionDefenseRadius));
		y = awarenessY + 192;
		// The seventh awareness row depends on the idle mode. Home-radius modes get a radius and a
		// wait field, route-point modes get the route button and a wait field, and modes 0 and 2
		// get the facing toggle and yaw. Any other mode leaves the row empty. The home-radius test
		// runs first, so it wins if a mode passes both tests.
		if (idleMovementUsesHomeRadius(idleMode)) {
			addField(x, y, column, "idleHomeRadius", "screen.tacznpcfire.idle_home_radius", "tooltip.tacznpcfire.idle_home_radius", Double.toString(draft.idleHomeRadius));
			// The wait is stored in ticks but shown in the form as
			// IdlePatrolWaitTimePolicy.displaySeconds of the tick count.
			addField(rightX, y, column, "idlePatrolWaitTicks", "screen.tacznpcfire.idle_patrol_wait_ticks", "tooltip.tacznpcfire.idle_patrol_wait_ticks",
					IdlePatrolWaitTimePolicy.displaySeconds(draft.idlePatrolWaitTicks));
		} else if (idleMovementUsesRoutePoints(idleMode)) {
			routePointsButton = addRoutePointsButton(x, y, column);
			addMasterControlled(routePointsButton);
			addField(rightX, y, column, "idlePatrolWaitTicks", "screen.tacznpcfire.idle_patrol_wait_ticks", "tooltip.tacznpcfire.idle_patrol_wait_ticks",
					IdlePatrolWaitTimePolicy.displaySeconds(draft.idlePatrolWaitTicks));
		} else if (idleMode == 0 || idleMode == 2) {
			idleFacingEnabled = addToggle(x, y, column, "screen.tacznpcfire.idle_facing_enabled", "tooltip.tacznpcfire.idle_facing_enabled", draft.idleFacingEnabled);
			addMasterControlled(idleFacingEnabled.button);
			addField(rightX, y, column, "idleFacingYaw", "screen.tacznpcfire.idle_facing_yaw", "tooltip.tacznpcfire.idle_facing_yaw", Double.toString(draft.idleFacingYaw));
		}
		int combatY = layout.controlY(TaczNpcFireAiLayout.SectionId.COMBAT_MODE);
		{
			buildingAdvancedControls = advanced;
			y = combatY;
			// Advanced builds show the advanced stance and engagement-mode buttons, basic builds
			// show stance and tactical-mode; both pairs sit on the same row.
			if (advanced) {
				advancedStanceButton = addAdvancedStanceButton(x, y, actionWidth);
				addMasterControlled(advancedStanceButton);
				advancedEngagementModeButton = addAdvancedEngagementModeButton(rightX, y, actionWidth);
				addMasterControlled(advancedEngagementModeButton);
			} else {
				stanceButton = addStanceButton(x, y, actionWidth);
				addMasterControlled(stanceButton);
				tacticalModeButton = addTacticalModeButton(rightX, y, actionWidth);
				addMasterControlled(tacticalModeButton);
			}
		}
		y = combatY + 32;
		// The key and the initial value are chosen by the same flag, so an advanced key is always
		// paired with its advanced draft value and never with the base one.
		addField(x, y, column, advanced ? "advancedMeleeSwitchRange" : "meleeSwitchRange", "screen.tacznpcfire.melee_switch_range", "tooltip.tacznpcfire.melee_switch_range",
				Double.toString(advanced ? draft.advancedMeleeSwitchRange : draft.meleeSwitchRange));
		int fireY = layout.controlY(TaczNpcFireAiLayout.SectionId.FIRE_MODES);
		{
			y = fireY;
			if (advanced) {
				// Unlike the awareness toggles, the fire-mode and burst toggles are not passed to
				// addMasterControlled.
				advancedMoveWhileFiring = addToggle(x, y, column, "screen.tacznpcfire.move_while_firing", "tooltip.tacznpcfire.move_while_firing", draft.advancedMoveWhileFiring);
				advancedRetreatFire = addToggle(rightX, y, column, "screen.tacznpcfire.retreat_fire", "tooltip.tacznpcfire.retreat_fire", draft.advancedRetreatFire);
			} else {
				moveWhileFiring = addToggle(x, y, column, "screen.tacznpcfire.move_while_firing", "tooltip.tacznpcfire.move_while_firing", draft.moveWhileFiring);
				retreatFire = addToggle(rightX, y, column, "screen.tacznpcfire.retreat_fire", "tooltip.tacznpcfire.retreat_fire", draft.retreatFire);
			}
		}
		y = fireY + 32;
		if (advanced) advancedBurstFire = addToggle(x, y, column, "screen.tacznpcfire.burst_fire", "tooltip.tacznpcfire.burst_fire", draft.advancedBurstFireEnabled);
		else burstFire = addToggle(x, y, column, "screen.tacznpcfire.burst_fire", "tooltip.tacznpcfire.burst_fire", draft.burstFireEnabled);
		// The min-shots, max-shots and pause fields sit beside and below the burst toggle, and
		// their keys and values follow the same advanced split.
		addField(rightX, y, column, advanced ? "advancedBurstFireMinShots" : "burstFireMinShots", "screen.tacznpcfire.burst_fire_min_shots", "tooltip.tacznpcfire.burst_fire_min_shots",
				Integer.toString(advanced ? draft.advancedBurstFireMinShots : draft.burstFireMinShots));
		y = fireY + 64;
		addField(x, y, column, advanced ? "advancedBurstFirePauseMs" : "burstFirePauseMs", "screen.tacznpcfire.burst_fire_pause_ms", "tooltip.tacznpcfire.burst_fire_pause_ms",
				Long.toString(advanced ? draft.advancedBurstFirePauseMs : draft.burstFirePauseMs));
		addField(rightX, y, column, advanced ? "advancedBurstFireMaxShots" : "burstFireMaxShots", "screen.tacznpcfire.burst_fire_max_shots", "tooltip.tacznpcfire.burst_fire_max_shots",
				Integer.toString(advanced ? draft.advancedBurstFireMaxShots : draft.burstFireMaxShots));
		// Suppressive fire has no advanced variant, so these keys are the same in both builds.
		y = layout.controlY(TaczNpcFireAiLayout.SectionId.SUPPRESSIVE_FIRE);
		suppressionFire = addToggle(x, y, column, "screen.tacznpcfire.enabled", "tooltip.tacznpcfire.suppression_fire", draft.suppressionFireEnabled);
		addMasterControlled(suppressionFire.button);
		addField(rightX, y, column, "suppressionFireDurationMs", "screen.tacznpcfire.suppression_fire_duration_ms", "tooltip.tacznpcfire.suppression_fire_duration_ms", Long.toString(draft.suppressionFireDurationMs));
		// Moves down one row from the section start rather than from a fixed offset.
		y += 32;
		addField(x, y, column, "postSuppressionWatchMs", "screen.tacznpcfire.post_suppression_watch_ms", "tooltip.tacznpcfire.post_suppression_watch_ms", Long.toString(draft.postSuppressionWatchMs));
		int tacticalY = layout.controlY(TaczNpcFireAiLayout.SectionId.TACTICAL);
		{
			y = tacticalY;
			// Tactical spacing, distance, step and reposition timing fields all come in base and
			// advanced-prefixed pairs.
			addField(x, y, column, advanced ? "advancedAllySpacing" : "allySpacing", "screen.tacznpcfire.ally_spacing", "tooltip.tacznpcfire.ally_spacing",
					Double.toString(advanced ? draft.advancedAllySpacing : draft.allySpacing));
			addField(rightX, y, column, advanced ? "advancedApproachDistance" : "approachDistance", "screen.tacznpcfire.approach_distance", "tooltip.tacznpcfire.approach_distance",
					Double.toString(advanced ? draft.advancedApproachDistance : draft.approachDistance));
		}
		y = tacticalY + 32;
		addField(x, y, column, advanced ? "advancedRetreatDistance" : "retreatDistance", "screen.tacznpcfire.retreat_distance", "tooltip.tacznpcfire.retreat_distance",
				Double.toString(advanced ? draft.advancedRetreatDistance : draft.retreatDistance));
		addField(rightX, y, column, advanced ? "advancedTacticalMoveStep" : "tacticalMoveStep", "screen.tacznpcfire.tactical_step_distance",
				"tooltip.tacznpcfire.tactical_step_distance", Double.toString(advanced ? draft.advancedTacticalMoveStep : draft.tacticalMoveStep));
		y = tacticalY + 64;
		addField(x, y, column, advanced ? "advancedTacticalRepositionMinMs" : "tacticalRepositionMinMs",
				"screen.tacznpcfire.tactical_reposition_min_ms", "tooltip.tacznpcfire.tactical_reposition_min_ms",
				Long.toString(advanced ? draft.advancedTacticalRepositionMinMs : draft.tacticalRepositionMinMs));
		addField(rightX, y, column, advanced ? "advancedTacticalRepositionMaxMs" : "tacticalRepositionMaxMs",
				"screen.tacznpcfire.tactical_reposition_max_ms", "tooltip.tacznpcfire.tactical_reposition_max_ms",
				Long.toString(advanced ? draft.advancedTacticalRepositionMaxMs : draft.tacticalRepositionMaxMs));
		int movementY = layout.controlY(TaczNpcFireAiLayout.SectionId.MOVEMENT);
		{
			y = movementY;
			// Movement speeds and the reload multiplier follow the same base/advanced pairing as
			// the tactical fields.
			addField(x, y, column, advanced ? "advancedTacticalStepSpeed" : "tacticalStepSpeed", "screen.tacznpcfire.tactical_step_speed", "tooltip.tacznpcfire.tactical_step_speed",
					Double.toString(advanced ? draft.advancedTacticalStepSpeed : draft.tacticalStepSpeed));
			addField(rightX, y, column, advanced ? "advancedDefaultWalkSpeed" : "defaultWalkSpeed", "screen.tacznpcfire.default_walk_speed", "tooltip.tacznpcfire.default_walk_speed",
					Double.toString(advanced ? draft.advancedDefaultWalkSpeed : draft.defaultWalkSpeed));
		}
		y = movementY + 32;
		addField(x, y, column, advanced ? "advancedMoveFireWalkSpeed" : "moveFireWalkSpeed", "screen.tacznpcfire.move_fire_walk_speed", "tooltip.tacznpcfire.move_fire_walk_speed",
				Double.toString(advanced ? draft.advancedMoveFireWalkSpeed : draft.moveFireWalkSpeed));
		addField(rightX, y, column, advanced ? "advancedRetreatFireWalkSpeed" : "retreatFireWalkSpeed", "screen.tacznpcfire.retreat_fire_walk_speed", "tooltip.tacznpcfire.retreat_fire_walk_speed",
				Double.toString(advanced ? draft.advancedRetreatFireWalkSpeed : draft.retreatFireWalkSpeed));
		y = movementY + 64;
		addField(x, y, column, advanced ? "advancedReloadWalkSpeedMultiplier" : "reloadWalkSpeedMultiplier", "screen.tacznpcfire.reload_walk_speed_multiplier",
				"tooltip.tacznpcfire.reload_walk_speed_multiplier", Double.toString(advanced ? draft.advancedReloadWalkSpeedMultiplier : draft.reloadWalkSpeedMultiplier));
		int fireRateY = layout.controlY(TaczNpcFireAiLayout.SectionId.FIRE_RATE);
		{
			y = fireRateY;
			// The mode is worked out afresh from the three stored RPM values on each build rather
			// than kept as its own setting. This is why cycleFireRateMode only has to rewrite
			// those values.
			int rpmMode = FireRateModePolicy.inferMode(advanced ? draft.advancedRpmOverride : draft.rpmOverride, advanced ? draft.advancedRpmMin : draft.rpmMin, advanced ? draft.advancedRpmMax : draft.rpmMax);
			fireRateModeButton = addFireRateModeButton(x, y, column, advanced, rpmMode);
			// Read once here, this value decides the accuracy label, whether the ramp rows exist,
			// and the toggle's starting state.
			boolean rampEnabled = advanced ? draft.advancedAccuracyRampEnabled : draft.accuracyRampEnabled;
			if (advanced) {
				// The advanced flag is fixed into the callback when the control is built, so a
				// toggle always updates the same set of draft fields it was built from.
				advancedAccuracyRamp = addToggle(rightX, y, column, "screen.tacznpcfire.accuracy_ramp_enabled", "tooltip.tacznpcfire.accuracy_ramp_enabled", rampEnabled, enabled -> changeAccuracyRampMode(true, enabled));
				addMasterControlled(advancedAccuracyRamp.button);
			} else {
				accuracyRamp = addToggle(rightX, y, column, "screen.tacznpcfire.accuracy_ramp_enabled", "tooltip.tacznpcfire.accuracy_ramp_enabled", rampEnabled, enabled -> changeAccuracyRampMode(false, enabled));
				addMasterControlled(accuracyRamp.button);
			}
			y = fireRateY + 32;
			// Mode 1 shows a single fixed RPM field, mode 2 a min/max pair; the native mode shows none.
			if (rpmMode == 1) addField(x, y, column, advanced ? "advancedRpmOverride" : "rpmOverride", "screen.tacznpcfire.rpm_fixed", "tooltip.tacznpcfire.rpm_override",
					Integer.toString(advanced ? draft.advancedRpmOverride : draft.rpmOverride));
			else if (rpmMode == 2) {
				// The random mode shows both bounds on one row; the native mode adds nothing,
				// leaving the row at fireRateY + 32 empty.
				addField(x, y, column, advanced ? "advancedRpmMin" : "rpmMin", "screen.tacznpcfire.rpm_min", "tooltip.tacznpcfire.rpm_min", Integer.toString(advanced ? draft.advancedRpmMin : draft.rpmMin));
				addField(rightX, y, column, advanced ? "advancedRpmMax" : "rpmMax", "screen.tacznpcfire.rpm_max", "tooltip.tacznpcfire.rpm_max", Integer.toString(advanced ? draft.advancedRpmMax : draft.rpmMax));
			}
			y = fireRateY + 64;
			// Same key in both ramp states; only the label changes, between the ramp's starting
			// accuracy and a fixed accuracy.
			addField(x, y, column, advanced ? "advancedAccuracy" : "accuracy", rampEnabled ? "screen.tacznpcfire.accuracy_ramp_start" : "screen.tacznpcfire.accuracy_fixed", "tooltip.tacznpcfire.accuracy",
					Double.toString(advanced ? draft.advancedAccuracy : draft.accuracy));
			// With the ramp off the section ends at fireRateY + 64; with it on, two more rows are
			// added at +96 and +128.
			if (rampEnabled) {
				addField(rightX, y, column, advanced ? "advancedAccuracyRampMaxAccuracy" : "accuracyRampMaxAccuracy", "screen.tacznpcfire.accuracy_ramp_max", "tooltip.tacznpcfire.accuracy_ramp_max",
						Double.toString(advanced ? draft.advancedAccuracyRampMaxAccuracy : draft.accuracyRampMaxAccuracy));
				y = fireRateY + 96;
				addField(x, y, column, advanced ? "advancedAccuracyRampTimeMs" : "accuracyRampTimeMs", "screen.tacznpcfire.accuracy_ramp_time_ms", "tooltip.tacznpcfire.accuracy_ramp_time_ms",
						Long.toString(advanced ? draft.advancedAccuracyRampTimeMs : draft.accuracyRampTimeMs));
				addField(rightX, y, column, advanced ? "advancedAccuracyRampMaxRange" : "accuracyRampMaxRange", "screen.tacznpcfire.accuracy_ramp_max_range", "tooltip.tacznpcfire.accuracy_ramp_max_range",
						Double.toString(advanced ? draft.advancedAccuracyRampMaxRange : draft.accuracyRampMaxRange));
				y = fireRateY + 128;
				addField(x, y, column, advanced ? "advancedAccuracyRampMinTargetSpeed" : "accuracyRampMinTargetSpeed", "screen.tacznpcfire.accuracy_ramp_min_speed",
						"tooltip.tacznpcfire.accuracy_ramp_min_speed", Double.toString(advanced ? draft.advancedAccuracyRampMinTargetSpeed : draft.accuracyRampMinTargetSpeed));
			}
		}
	}

	/**
	 * The label is "rpm_mode" followed by the translated mode name. Any mode other than 1 or 2 is
	 * labelled native, matching the fields addAiPolicyFields shows for it.
	 */
	private class_4185 addFireRateModeButton(int x, int y, int width, boolean advanced, int mode) {
		String modeKey = switch (mode) {
			case 1 -> "screen.tacznpcfire.rpm_mode.fixed";
			case 2 -> "screen.tacznpcfire.rpm_mode.random";
			default -> "screen.tacznpcfire.rpm_mode.native";
		};
		class_4185 button = addButtonLiteral(x, y, width, tr("screen.tacznpcfire.rpm_mode") + ": " + tr(modeKey),
				"tooltip.tacznpcfire.rpm_mode", ignored -> cycleFireRateMode(advanced));
		addScrollControlled(button);
		addMasterControlled(button);
		return button;
	}

	/**
	 * The sync must run first: inferMode and selectMode read the draft, and without it any numbers
	 * typed into the RPM fields since the last build would be ignored and then overwritten. The
	 * current mode is inferred, advanced by nextMode, and selectMode builds the three values for
	 * that mode from the existing ones.
	 */
	private void cycleFireRateMode(boolean advanced) {
		syncDraftFromWidgets();
		int currentMode = FireRateModePolicy.inferMode(advanced ? draft.advancedRpmOverride : draft.rpmOverride, advanced ? draft.advancedRpmMin : draft.rpmMin, advanced ? draft.advancedRpmMax : draft.rpmMax);
		FireRateModePolicy.Values values = FireRateModePolicy.selectMode(FireRateModePolicy.nextMode(currentMode), advanced ? draft.advancedRpmOverride : draft.rpmOverride,
				advanced ? draft.advancedRpmMin : draft.rpmMin, advanced ? draft.advancedRpmMax : draft.rpmMax);
		// All three values are written back together so that inferMode on the next build gives the
		// mode just chosen.
		if (advanced) {
			draft.advancedRpmOverride = values.fixedRpm();
			draft.advancedRpmMin = values.minRpm();
			draft.advancedRpmMax = values.maxRpm();
		} else {
			draft.rpmOverride = values.fixedRpm();
			draft.rpmMin = values.minRpm();
			draft.rpmMax = values.maxRpm();
		}
		// Rebuild the widgets so the fields match the new mode.
		method_37067();
		method_25426();
	}

	/**
	 * Syncs the widgets into the draft first, so the start and max read here include unsaved
	 * edits. normalizeRange adjusts the pair for the new ramp state, and the enabled flag plus
	 * both accuracies are then stored on the matching base or advanced fields.
	 */
	private void changeAccuracyRampMode(boolean advanced, boolean enabled) {
		syncDraftFromWidgets();
		double start = advanced ? draft.advancedAccuracy : draft.accuracy;
		double max = advanced ? draft.advancedAccuracyRampMaxAccuracy : draft.accuracyRampMaxAccuracy;
		AccuracyRampPolicy.Range range = AccuracyRampPolicy.normalizeRange(start, max, enabled);
		if (advanced) {
			draft.advancedAccuracyRampEnabled = enabled;
			draft.advancedAccuracy = range.startAccuracy();
			draft.advancedAccuracyRampMaxAccuracy = range.maxAccuracy();
		} else {
			draft.accuracyRampEnabled = enabled;
			draft.accuracy = range.startAccuracy();
			draft.accuracyRampMaxAccuracy = range.maxAccuracy();
		}
		// The draft already holds the new flag at this point, so the rebuilt form reads it as
		// rampEnabled and adds or drops the ramp rows and changes the accuracy label to match.
		method_37067();
		method_25426();
	}
}
