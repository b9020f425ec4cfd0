/*
 * Client settings screen that edits a TaczNpcFirePolicySnapshot draft through buttons whose labels
 * come from translation keys filled with normalized draft values. Each click handler first calls
 * syncDraftFromWidgets. It then opens one flyout, either by choice type through openChoiceFlyout
 * or by a toggled flag, and clears the other flyout states. Handlers that change layout state then
 * call method_37067 followed by method_25426. The faction and target-selection helpers rewrite the
 * draft lists into a deduplicated form, and the label builders call them, so building a label can
 * change the draft.
 */
package net.lorvifen.tacznpcfire.client;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {
	/**
	 * Holds the values being edited. Every label reads from it and every handler writes widget
	 * values into it before changing screen state.
	 */
	private final TaczNpcFirePolicySnapshot draft;
	/**
	 * Filled once when the screen is constructed. An empty list makes
	 * normalizeAdvancedFactionSelections clear every faction selection.
	 */
	private final List<FactionChoice> factionChoices = loadFactionChoices();
	/**
	 * Remembered even while advanced mode is off. activeAiSubCategory ignores it then, so the
	 * user's last choice returns when advanced mode is turned back on.
	 */
	private AiSubCategory aiSubCategory = AiSubCategory.ADVANCED;
	private class_4185 advancedFactionButton;
	private class_4185 advancedTargetEntityButton;
	private class_4185 advancedTagButton;
	/**
	 * Choice-type flyouts share this one field, so at most one of them can be open at a time. The
	 * other flyouts use their own flags and modes below.
	 */
	private ChoiceFlyoutType choiceFlyoutType = ChoiceFlyoutType.NONE;
	/**
	 * Reset to 0 whenever the AI sub-category changes, because the old offset would point into
	 * different content.
	 */
	private int contentScrollOffset;
	private boolean grenadeChoiceFlyoutOpen;
	private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
	private boolean targetModFlyoutOpen;
	private TargetJsonFlyoutMode targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
	private boolean fireModeFlyoutOpen;
	private boolean movementSpeedFlyoutOpen;
	private boolean tacticalMoveFlyoutOpen;
	private boolean routePointsFlyoutOpen;
	/**
	 * Holds the route points while the route flyout is open. It is reloaded from
	 * draft.idleRoutePoints each time that flyout opens.
	 */
	private final PatrolRouteEditorModel routeEditor = new PatrolRouteEditorModel(64);
	private class_4185 routePointsButton;
	/**
	 * Cleared every time the route flyout is toggled, so a message never carries over between
	 * openings.
	 */
	private String routePointsStatus = "";

	private enum AiSubCategory { GENERAL, ADVANCED }
	private enum TargetJsonFlyoutMode { NONE, IMPORT, EXPORT }
	private enum TargetTagFlyoutMode { NONE, INCLUDE, EXCLUDE }
	private enum ChoiceFlyoutType {
		NONE, STANCE_MODE, ADVANCED_CONDITION, ADVANCED_DEFAULT_STANCE, ADVANCED_STANCE, ADVANCED_ENGAGEMENT_MODE,
		ADVANCED_FACTION, ADVANCED_TARGET_ENTITY, ADVANCED_TARGET_TAG,
		TARGET_TYPE, ENGAGEMENT_MODE, IDLE_MOVEMENT_MODE, IDLE_SOUND_INVESTIGATION, IDLE_WEAPON_POSE, STANCE, DETECTED_SOUND, SHOOT_SOUND
	}
	/**
	 * One selectable faction. Null inputs become empty strings, and a blank label falls back to
	 * the value, so label is never null.
	 */
	private static final class FactionChoice {
		final String value;
		final String name;
		final String label;
		FactionChoice(String value, String name, String label) {
			this.value = value == null ? "" : value;
			this.name = name == null ? "" : name;
			this.label = label == null || label.isBlank() ? this.value : label;
		}
		/**
		 * Trims the input and compares it without case against value, name and label. A null or
		 * blank input never matches. For example, " RAIDERS " matches a choice whose name is
		 * "raiders".
		 */
		boolean matches(String selected) {
			String clean = selected == null ? "" : selected.trim();
			return !clean.isEmpty() && (value.equalsIgnoreCase(clean) || name.equalsIgnoreCase(clean) || label.equalsIgnoreCase(clean));
		}
	}
	/**
	 * Only mode 1 is custom. Every other value, including 0 and out-of-range numbers, falls back
	 * to the spec label for melee weapons or guns.
	 */
	private String damageModeLabel(boolean melee, int mode) {
		if (mode == 1) {
			return tr("screen.tacznpcfire.damage_mode.custom");
		}
		return tr(melee ? "screen.tacznpcfire.damage_mode.weapon_spec"
				: "screen.tacznpcfire.damage_mode.gun_spec");
	}
	private String damageModeShortLabel(int mode) {
		if (mode == 1) {
			return tr("screen.tacznpcfire.damage_mode.custom");
		}
		return tr("screen.tacznpcfire.damage_mode.spec_short");
	}
	private String reloadPolicyButtonLabel() {
		// The type is normalized here and again inside reloadTypeLabel. The second pass leaves an
		// already clean value unchanged.
		int type = TaczNpcFireMod.normalizeReloadType(draft.reloadType, "screen reload type");
		return tr("screen.tacznpcfire.reload_policy") + ": " + reloadTypeLabel(type);
	}
	private String reloadTypeLabel(int type) {
		// After normalization, 1 maps to forced fixed, 2 to forced range, and anything else to the
		// normal reload label.
		return switch (TaczNpcFireMod.normalizeReloadType(type, "screen reload type label")) {
			case 1 -> tr("screen.tacznpcfire.reload_type.force_fixed");
			case 2 -> tr("screen.tacznpcfire.reload_type.force_range");
			default -> tr("screen.tacznpcfire.reload_type.normal");
		};
	}

	private String tacticalModeDisplay(int mode) {
		int clean = TaczNpcFireMod.normalizeTacticalMode(mode, "config screen tactical mode label");
		// The normalized number becomes the key suffix. For example, mode 2 reads
		// "screen.tacznpcfire.tactical_mode.2".
		return tr("screen.tacznpcfire.tactical_mode." + clean);
	}
	private String engagementModeDisplay(int mode) {
		int clean = TaczNpcFireMod.normalizeEngagementMode(mode, "config screen engagement mode label");
		return tr("screen.tacznpcfire.engagement_mode." + clean);
	}

	private String idleMovementModeDisplay(int mode) {
		int clean = TaczNpcFireMod.normalizeIdleMovementMode(mode);
		return tr("screen.tacznpcfire.idle_movement_mode." + clean);
	}

	private String idleSoundInvestigationDisplay(int mode) {
		int clean = TaczNpcFireMod.normalizeIdleSoundInvestigation(mode);
		return tr("screen.tacznpcfire.idle_sound_investigation." + clean);
	}

	private String idleWeaponPoseDisplay(int pose) {
		int clean = TaczNpcFireMod.normalizeIdleWeaponPose(pose);
		return tr("screen.tacznpcfire.idle_weapon_pose." + clean);
	}

	private String idleMovementModeLabel() {
		return tr("screen.tacznpcfire.idle_movement_mode") + ": "
				+ idleMovementModeDisplay(draft.idleMovementMode);
	}

	private String idleSoundInvestigationLabel() {
		return tr("screen.tacznpcfire.idle_sound_investigation") + ": "
				+ idleSoundInvestigationDisplay(draft.idleSoundInvestigation);
	}

	private String idleWeaponPoseLabel() {
		return tr("screen.tacznpcfire.idle_weapon_pose") + ": "
				+ idleWeaponPoseDisplay(draft.idleWeaponPose);
	}

	private String routePointsButtonLabel() {
		// Counts the points parsed from the stored text. Zero points, including empty or
		// unparseable text, shows the auto label instead of a count.
		int count = routePointsFromText(draft.idleRoutePoints).size();
		String value = count <= 0
				? tr("screen.tacznpcfire.route_points.auto")
				: tr("screen.tacznpcfire.route_points.count", count);
		return tr("screen.tacznpcfire.idle_route_points") + ": " + value;
	}

	private void updateRoutePointsButtonLabel() {
		// The button exists only after addRoutePointsButton has run, so before that the label
		// update is skipped.
		if (routePointsButton != null) {
			routePointsButton.method_25355(TaczNpcFireText.literal(routePointsButtonLabel()));
		}
	}

	/**
	 * Shows the engagement-mode title and value from draft.engagementMode, and it is used by the
	 * button that opens the ENGAGEMENT_MODE flyout.
	 */
	private String tacticalModeButtonLabel() {
		return tr("screen.tacznpcfire.engagement_mode") + ": "
				+ engagementModeDisplay(draft.engagementMode);
	}

	private int nextTacticalMode(int mode) {
		int clean = TaczNpcFireMod.normalizeTacticalMode(mode, "config screen tactical mode cycle");
		// Steps through 0 to 4 and wraps around. For example, 2 becomes 3 and 4 becomes 0, and
		// out-of-range input is normalized first.
		return clean >= 4 ? 0 : clean + 1;
	}

	private class_4185 addTacticalModeButton(int x, int y, int width) {
		// Clamped to 128–164 pixels. For example, a width of 200 gives 164 and a width of 90 gives
		// 128.
		int buttonWidth = compactActionButtonWidth(width);
		class_4185 button = addChoiceButtonLiteral(x, y, buttonWidth, tacticalModeButtonLabel(),
				"tooltip.tacznpcfire.engagement_mode", ignored -> {
					// Syncing before opening the flyout keeps values typed into other widgets in
					// the draft when the flyout is shown.
					syncDraftFromWidgets();
					openChoiceFlyout(ChoiceFlyoutType.ENGAGEMENT_MODE, x, y, buttonWidth);
				});
		addScrollControlled(button);
		addTourStep(x, y, buttonWidth, 18, tr("screen.tacznpcfire.engagement_mode"),
				"tooltip.tacznpcfire.engagement_mode");
		return button;
	}

	private class_4185 addIdleMovementModeButton(int x, int y, int width) {
		int buttonWidth = compactActionButtonWidth(width);
		class_4185 button = addChoiceButtonLiteral(x, y, buttonWidth, idleMovementModeLabel(),
				"tooltip.tacznpcfire.idle_movement_mode", ignored -> {
					syncDraftFromWidgets();
					openChoiceFlyout(ChoiceFlyoutType.IDLE_MOVEMENT_MODE, x, y, buttonWidth);
				});
		addScrollControlled(button);
		addTourStep(x, y, buttonWidth, 18, tr("screen.tacznpcfire.idle_movement_mode"),
				"tooltip.tacznpcfire.idle_movement_mode");
		return button;
	}

	private class_4185 addIdleWeaponPoseButton(int x, int y, int width) {
		// Unlike the compact buttons, this width has a minimum of 128 and no maximum of 164.
		int buttonWidth = Math.max(128, width);
		class_4185 button = addChoiceButtonLiteral(x, y, buttonWidth, idleWeaponPoseLabel(),
				"tooltip.tacznpcfire.idle_weapon_pose", ignored -> {
					syncDraftFromWidgets();
					openChoiceFlyout(ChoiceFlyoutType.IDLE_WEAPON_POSE, x, y, buttonWidth);
				});
		addScrollControlled(button);
		addTourStep(x, y, buttonWidth, 18, tr("screen.tacznpcfire.idle_weapon_pose"),
				"tooltip.tacznpcfire.idle_weapon_pose");
		return button;
	}

	private class_4185 addRoutePointsButton(int x, int y, int width) {
		class_4185 button = addButtonLiteral(x, y, width, routePointsButtonLabel(),
				"tooltip.tacznpcfire.idle_route_points",
				ignored -> {
					syncDraftFromWidgets();
					// Toggles the flyout. Opening it loads the editor from the draft text and
					// clears its inputs, and closing it keeps the draft text as it is.
					routePointsFlyoutOpen = !routePointsFlyoutOpen;
					if (routePointsFlyoutOpen) {
						routeEditor.replacePoints(routePointsFromText(draft.idleRoutePoints));
						routeEditor.clearInputs();
					}
					routePointsStatus = "";
					// Closes every other flyout, so the route editor is the only one open after
					// the toggle.
					choiceFlyoutType = ChoiceFlyoutType.NONE;
					targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
					targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
					targetModFlyoutOpen = false;
					fireModeFlyoutOpen = false;
					grenadeChoiceFlyoutOpen = false;
					movementSpeedFlyoutOpen = false;
					tacticalMoveFlyoutOpen = false;
					// Layout depends on the flyout flags, so the widgets are rebuilt after the
					// state change.
					method_37067();
					method_25426();
				});
		addScrollControlled(button);
		return button;
	}

	private static boolean idleMovementUsesHomeRadius(int mode) {
		// The normalized idle movement mode 1 uses a home radius and mode 3 uses route points.
		// These predicates let layout code show only the matching fields.
		return TaczNpcFireMod.normalizeIdleMovementMode(mode) == 1;
	}

	private static boolean idleMovementUsesRoutePoints(int mode) {
		return TaczNpcFireMod.normalizeIdleMovementMode(mode) == 3;
	}

	private class_4185 addIdleSoundInvestigationButton(int x, int y, int width) {
		int buttonWidth = compactActionButtonWidth(width);
		class_4185 button = addChoiceButtonLiteral(x, y, buttonWidth, idleSoundInvestigationLabel(),
				"tooltip.tacznpcfire.idle_sound_investigation", ignored -> {
					syncDraftFromWidgets();
					openChoiceFlyout(ChoiceFlyoutType.IDLE_SOUND_INVESTIGATION, x, y, buttonWidth);
				});
		addScrollControlled(button);
		addTourStep(x, y, buttonWidth, 18, tr("screen.tacznpcfire.idle_sound_investigation"),
				"tooltip.tacznpcfire.idle_sound_investigation");
		return button;
	}

	private class_4185 addMovementSpeedsButton(int x, int y, int width) {
		int buttonWidth = compactActionButtonWidth(width);
		class_4185 button = addButtonLiteral(x, y, buttonWidth, movementSpeedsLabel(),
				"tooltip.tacznpcfire.movement_speeds",
				ignored -> {
					syncDraftFromWidgets();
					// Toggles the speed flyout and closes the choice, fire-mode, grenade, target
					// JSON, target tag and target mod flyouts before the rebuild.
					movementSpeedFlyoutOpen = !movementSpeedFlyoutOpen;
					choiceFlyoutType = ChoiceFlyoutType.NONE;
					fireModeFlyoutOpen = false;
					grenadeChoiceFlyoutOpen = false;
					targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
					targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
					targetModFlyoutOpen = false;
					method_37067();
					method_25426();
				});
		addScrollControlled(button);
		addTourStep(x, y, buttonWidth, 18, tr("screen.tacznpcfire.movement_speeds"),
				"tooltip.tacznpcfire.movement_speeds");
		return button;
	}

	private String movementSpeedsLabel() {
		return tr("screen.tacznpcfire.movement_speeds");
	}

	private String aiSubCategoryLabel(AiSubCategory subCategory) {
		String label = tr(subCategory == AiSubCategory.GENERAL
				? "screen.tacznpcfire.stance_mode.general"
				: "screen.tacznpcfire.stance_mode.advanced");
		// The active sub-category is wrapped in brackets. For example, "General" becomes
		// "[General]".
		return activeAiSubCategory() == subCategory ? "[" + label + "]" : label;
	}

	private AiSubCategory activeAiSubCategory() {
		// While advanced mode is off, GENERAL is always reported, whatever aiSubCategory holds.
		return draft.advancedMode ? aiSubCategory : AiSubCategory.GENERAL;
	}

	private void switchAiSubCategory(AiSubCategory subCategory) {
		// A null request, or a request for the sub-category already shown, returns without syncing
		// or rebuilding.
		if (subCategory == null || activeAiSubCategory() == subCategory) {
			return;
		}
		syncDraftFromWidgets();
		aiSubCategory = subCategory;
		contentScrollOffset = 0;
		// Open flyouts are anchored to widgets of the old layout, so they are closed before the
		// rebuild.
		closeOpenFlyouts();
		method_37067();
		method_25426();
	}

	private int fireModeCount() {
		// Counts active firing options from 0 to 4: a non-zero engagement mode, moving while
		// firing, retreat fire and burst fire. For example, engagement 0 with moveWhileFiring and
		// burst on gives 2.
		int count = 0;
		if (TaczNpcFireMod.normalizeEngagementMode(draft.engagementMode, "config screen engagement mode count") != 0) {
			count++;
		}
		if (draft.moveWhileFiring) {
			count++;
		}
		if (draft.retreatFire) {
			count++;
		}
		if (draft.burstFireEnabled) {
			count++;
		}
		return count;
	}
	private class_4185 addStanceModeButton(int x, int y, int width) {
		int buttonWidth = compactActionButtonWidth(width);
		// Built with flatButton and registered through method_37063, so the hover text is added
		// separately with addWidgetHover.
		class_4185 button = method_37063(flatButton(x, y, buttonWidth, 18, stanceModeMessage(), ignored -> {
			syncDraftFromWidgets();
			openChoiceFlyout(ChoiceFlyoutType.STANCE_MODE, x, y, buttonWidth);
		}));
		addScrollControlled(button);
		// The tour title is the full button text at build time, including the current mode.
		addTourStep(x, y, buttonWidth, 18, stanceModeMessage().getString(), "tooltip.tacznpcfire.stance_mode");
		// Ties the button to the server-side "advancedMode" setting.
		serverControlled(button, "advancedMode");
		addWidgetHover(x, y, buttonWidth, 18, "tooltip.tacznpcfire.stance_mode");
		return button;
	}
	private class_2561 stanceModeMessage() {
		return TaczNpcFireText.literal(tr("screen.tacznpcfire.stance_mode",
				tr(draft.advancedMode
					? "screen.tacznpcfire.stance_mode.advanced"
					: "screen.tacznpcfire.stance_mode.general")));
	}
	private class_4185 addAdvancedConditionButton(int x, int y, int width) {
		int buttonWidth = compactActionButtonWidth(width);
		class_4185 button = method_37063(flatButton(x, y, buttonWidth, 18, advancedConditionMessage(), ignored -> {
			syncDraftFromWidgets();
			openChoiceFlyout(ChoiceFlyoutType.ADVANCED_CONDITION, x, y, buttonWidth);
		}));
		addScrollControlled(button);
		addTourStep(x, y, buttonWidth, 18, advancedConditionMessage().getString(), "tooltip.tacznpcfire.advanced_condition");
		serverControlled(button, "advancedCondition");
		addWidgetHover(x, y, buttonWidth, 18, "tooltip.tacznpcfire.advanced_condition");
		return button;
	}

	private class_2561 advancedConditionMessage() {
		// The normalized condition number becomes the key suffix of the inner translated value.
		int condition = TaczNpcFireMod.normalizeAdvancedCondition(draft.advancedCondition);
		return TaczNpcFireText.literal(tr("screen.tacznpcfire.advanced_condition",
				tr("screen.tacznpcfire.advanced_condition." + condition)));
	}

	private class_4185 addAdvancedDefaultStanceButton(int x, int y, int width) {
		int buttonWidth = compactActionButtonWidth(width);
		class_4185 button = method_37063(flatButton(x, y, buttonWidth, 18, advancedDefaultStanceMessage(), ignored -> {
			syncDraftFromWidgets();
			openChoiceFlyout(ChoiceFlyoutType.ADVANCED_DEFAULT_STANCE, x, y, buttonWidth);
		}));
		addScrollControlled(button);
		addTourStep(x, y, buttonWidth, 18, advancedDefaultStanceMessage().getString(), "tooltip.tacznpcfire.advanced_default_stance");
		serverControlled(button, "advancedDefaultStance");
		addWidgetHover(x, y, buttonWidth, 18, "tooltip.tacznpcfire.advanced_default_stance");
		return button;
	}

	private class_2561 advancedDefaultStanceMessage() {
		int clean = TaczNpcFireMod.normalizeStance(draft.advancedDefaultStance, "config screen advanced default stance");
		return TaczNpcFireText.literal(tr("screen.tacznpcfire.advanced_default_stance",
				tr("screen.tacznpcfire.stance." + clean)));
	}

	private class_4185 addAdvancedFactionButton(int x, int y, int width) {
		// Normalized before the message is built, so the label and the draft agree on the selected
		// factions.
		normalizeAdvancedFactionSelections();
		int buttonWidth = compactActionButtonWidth(width);
		class_4185 button = method_37063(flatButton(x, y, buttonWidth, 18, advancedFactionMessage(), ignored -> {
			syncDraftFromWidgets();
			openChoiceFlyout(ChoiceFlyoutType.ADVANCED_FACTION, x, y, buttonWidth);
		}));
		addScrollControlled(button);
		addTourStep(x, y, buttonWidth, 18, tr("screen.tacznpcfire.advanced_target_faction"), "tooltip.tacznpcfire.advanced_target_faction");
		addWidgetHover(x, y, buttonWidth, 18, "tooltip.tacznpcfire.advanced_target_faction");
		return button;
	}

	private int compactActionButtonWidth(int width) {
		return Math.min(164, Math.max(128, width));
	}

	private void refreshAdvancedFactionButton() {
		if (advancedFactionButton != null) {
			advancedFactionButton.method_25355(advancedFactionMessage());
		}
	}

	private void refreshAdvancedTagButton() {
		if (advancedTagButton != null) {
			advancedTagButton.method_25355(TaczNpcFireText.literal(advancedTargetTagsMessage()));
		}
	}

	private void refreshAdvancedTargetEntityButton() {
		if (advancedTargetEntityButton != null) {
			advancedTargetEntityButton.method_25355(TaczNpcFireText.literal(advancedTargetEntitiesMessage()));
		}
	}

	/**
	 * A count is shown for more than one tag, the tag itself for exactly one, and the "none" label
	 * for no tags or a single empty entry.
	 */
	private String advancedTargetTagsMessage() {
		normalizeAdvancedTargetSelections(false);
		List<String> selectedTags = draft.advancedTargetTags == null ? List.of() : draft.advancedTargetTags;
		if (selectedTags.size() > 1) {
			return tr("screen.tacznpcfire.advanced_target_tags_count", selectedTags.size());
		}
		String selected = selectedTags.isEmpty() ? "" : selectedTags.get(0);
		return tr("screen.tacznpcfire.advanced_target_tag_selected",
				selected.isEmpty() ? tr("screen.tacznpcfire.advanced_target_tag.none") : selected);
	}

	private class_4185 addAdvancedTargetEntityButton(int x, int y, int width) {
		// The entity and tag buttons normalize with true while the label builder uses false. Each
		// button builder passes true first and then calls a label method that passes false.
		normalizeAdvancedTargetSelections(true);
		int buttonWidth = compactActionButtonWidth(width);
		class_4185 button = addButtonLiteral(x, y, buttonWidth, advancedTargetEntitiesMessage(),
				"tooltip.tacznpcfire.advanced_target_entities", ignored -> {
					syncDraftFromWidgets();
					openChoiceFlyout(ChoiceFlyoutType.ADVANCED_TARGET_ENTITY, x, y, buttonWidth);
				});
		addScrollControlled(button);
		addTourStep(x, y, buttonWidth, 18, advancedTargetEntitiesMessage(),
				"tooltip.tacznpcfire.advanced_target_entities");
		return button;
	}

	private class_4185 addAdvancedTargetTagButton(int x, int y, int width) {
		normalizeAdvancedTargetSelections(true);
		int buttonWidth = compactActionButtonWidth(width);
		class_4185 button = addButtonLiteral(x, y, buttonWidth, advancedTargetTagsMessage(),
				"tooltip.tacznpcfire.advanced_target_tags", ignored -> {
					syncDraftFromWidgets();
					openChoiceFlyout(ChoiceFlyoutType.ADVANCED_TARGET_TAG, x, y, buttonWidth);
				});
		addScrollControlled(button);
		addTourStep(x, y, buttonWidth, 18, advancedTargetTagsMessage(), "tooltip.tacznpcfire.advanced_target_tags");
		return button;
	}

	private class_2561 advancedFactionMessage() {
		normalizeAdvancedFactionSelections();
		List<String> selected = draft.advancedTargetFactions == null ? List.of() : draft.advancedTargetFactions;
		// More than one faction shows a count. A single faction shows the label of its matching
		// choice, or the "none" label when it no longer matches any loaded choice.
		if (selected.size() > 1) {
			return TaczNpcFireText.literal(tr("screen.tacznpcfire.advanced_target_factions_count", selected.size()));
		}
		FactionChoice choice = selected.isEmpty() ? null : factionChoiceFor(selected.get(0));
		String label = choice == null ? tr("screen.tacznpcfire.advanced_target_faction.none") : choice.label;
		return TaczNpcFireText.literal(tr("screen.tacznpcfire.advanced_target_faction", label));
	}

	private void normalizeAdvancedFactionSelections() {
		// Without loaded choices no selection can be valid, so both the list and the single
		// faction field are cleared.
		if (factionChoices.isEmpty()) {
			draft.advancedTargetFaction = "";
			draft.advancedTargetFactions = new ArrayList<>();
			return;
		}
		// Each entry is mapped to the canonical value of its matching choice, and unmatched
		// entries are dropped. The LinkedHashSet collapses duplicates such as "Raiders" and
		// "raiders" into one value.
		Set<String> selected = new LinkedHashSet<>();
		if (draft.advancedTargetFactions != null) {
			for (String value : draft.advancedTargetFactions) {
				FactionChoice choice = factionChoiceFor(value);
				if (choice != null) {
					selected.add(choice.value);
				}
			}
		}
		// When the list yields nothing valid, the single advancedTargetFaction field is tried as a
		// fallback.
		if (selected.isEmpty()) {
			FactionChoice legacy = factionChoiceFor(draft.advancedTargetFaction);
			if (legacy != null) {
				selected.add(legacy.value);
			}
		}
		draft.advancedTargetFactions = orderedAdvancedFactionSelection(selected);
		// Keeps the single field equal to the first list entry, or empty, so both fields describe
		// the same selection.
		draft.advancedTargetFaction = draft.advancedTargetFactions.isEmpty()
				? ""
				: draft.advancedTargetFactions.get(0);
	}

	private FactionChoice advancedFactionChoice() {
		// Normalizes first, then returns the choice for the first selected faction, or null when
		// nothing is selected.
		normalizeAdvancedFactionSelections();
		if (draft.advancedTargetFactions == null || draft.advancedTargetFactions.isEmpty()) {
			return null;
		}
		return factionChoiceFor(draft.advancedTargetFactions.get(0));
	}

}
