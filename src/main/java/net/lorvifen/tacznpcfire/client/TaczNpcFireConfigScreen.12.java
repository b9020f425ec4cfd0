/*
 * Edits a TaczNpcFirePolicySnapshot draft in place from an NPC fire config screen. Gun pickers
 * write picked stacks into the ranged or offhand weapon pools, or into the shared pair preset pool
 * when a native twin is picked. The policy buttons flip draft modes between 0 and 1, close the
 * other flyouts and then rebuild the widgets. Layout helpers work out how wide the settings column
 * is and where the NPC preview goes. Each handler calls syncDraftFromWidgets before changing the
 * draft, and any layout change runs method_37067 and then method_25426.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;
import net.lorvifen.tacznpcfire.DwGunLoadout;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.minecraft.class_1799;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Holds the draft, the open picker and the flyout flags as screen state, so every rebuild reads
 * what the last handler left behind.
 */
final class TaczNpcFireConfigScreen extends class_437 {
	/**
	 * Non-null only while a picker is open; both open methods set it and closeGunSearch sets it
	 * back to null.
	 */
	private TaczGunPickerScreen gunPicker;
	/** Which hand {@link #gunPicker} is filling — false = main hand, true = off hand. */
	private boolean leftGunHand;
	/** Last-viewed preset entry per preset shelf; index 2 is the shared pair shelf. */
	private final int[] gunPresetCursor = new int[3];

	/**
	 * Shared by every callback here; picker callbacks change its pools and stored stacks directly
	 * rather than working on a copy.
	 */
	private final TaczNpcFirePolicySnapshot draft;
	private final PlayerInventoryCatalog inventoryCatalog = new PlayerInventoryCatalog();

	/**
	 * Starts at -1; clearing the gun sets -2, so an explicit clear can be told apart from the
	 * initial state.
	 */
	private int selectedGunSlot = -1;
	private class_1799 selectedGunStack = class_1799.field_8037;
	private int selectedMeleeSlot = -1;
	private class_1799 selectedMeleeStack = class_1799.field_8037;
	/**
	 * When non-null, openGunSearch commits it before syncing, so a percent being typed is applied
	 * before the pools change.
	 */
	private WeaponPoolPercentEdit activeWeaponPoolPercentEdit;
	private class_4185 meleeAttackSpeedPolicyButton;
	private ChoiceFlyoutType choiceFlyoutType = ChoiceFlyoutType.NONE;
	private boolean grenadeChoiceFlyoutOpen;
	private TargetTagFlyoutMode targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
	private boolean targetModFlyoutOpen;
	private TargetJsonFlyoutMode targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
	private boolean fireModeFlyoutOpen;
	private boolean movementSpeedFlyoutOpen;
	private boolean tacticalMoveFlyoutOpen;
	private boolean routePointsFlyoutOpen;
	private DamagePolicyFlyout damagePolicyFlyout = DamagePolicyFlyout.NONE;
	private boolean reloadPolicyFlyoutOpen;

	private enum WeaponPoolKind {
		RANGED,
		OFFHAND,
		MELEE
	}

	private enum TargetJsonFlyoutMode {
		NONE,
		IMPORT,
		EXPORT
	}

	private enum TargetTagFlyoutMode {
		NONE,
		INCLUDE,
		EXCLUDE
	}

	private enum DamagePolicyFlyout {
		NONE,
		MELEE,
		RANGED
	}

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
	 * Built only by weaponPreviewLayout; when sidePreview is false, settings and preview both span
	 * the full width at the same x.
	 */
	private static final class WeaponPreviewLayout {
		final int settingsWidth;
		final int previewX;
		final int previewWidth;
		final boolean sidePreview;

		WeaponPreviewLayout(int settingsWidth, int previewX, int previewWidth, boolean sidePreview) {
			this.settingsWidth = settingsWidth;
			this.previewX = previewX;
			this.previewWidth = previewWidth;
			this.sidePreview = sidePreview;
		}
	}

	/**
	 * A native TaCZ twin-gun stack can only live in the shared pair pool.
	 * Returns false when the stack is not a native pair or the pair pool is full.
	 */
	private boolean assignNativePair(class_1799 selected) {
		// A stack that is not a native pair returns false at once, so callers can try this first
		// and fall through to their normal handling.
		if (!DwGunLoadout.isNativePair(selected)) {
			return false;
		}
		DwGunLoadout.Pool pool = draft.gunLoadout.pair;
		DwGunLoadout.Gun gun = DwGunLoadout.Gun.EMPTY.withStack(selected);
		// Already shared: replace the current pair entry, keeping its damage and weight.
		int current = presetCursor(pool);
		// The replace path needs an existing entry; a shared loadout with an empty pair pool takes
		// the append path below.
		if (draft.gunLoadout.shared && !pool.choices.isEmpty()) {
			setGunChoice(pool, current, 2, new DwGunLoadout.Choice(gun.withDamage(pool.choices.get(current).right().damage()), DwGunLoadout.Gun.EMPTY, pool.choices.get(current).weight()));
		} else {
			// The pair pool holds at most 16 entries; a 17th twin is refused and the caller falls
			// back to its own path.
			if (pool.choices.size() >= 16) {
				return false;
			}
			// The cursor moves to the appended entry, for example index 3 when the pool held 3
			// choices.
			current = pool.choices.size();
			pool.choices.add(new DwGunLoadout.Choice(gun, DwGunLoadout.Gun.EMPTY, 1));
		}
		gunPresetCursor[2] = current;
		// A loadout that is already shared and in RANDOM mode keeps random selection; in every
		// other case the pool is pinned to the new entry.
		if (!draft.gunLoadout.shared || pool.mode != DwGunLoadout.Mode.RANDOM) {
			pool.fixedIndex = current;
			pool.mode = DwGunLoadout.Mode.FIXED;
		}
		draft.gunLoadout.shared = true;
		// The twin occupies both hands, so dual wield is switched on.
		draft.dualWieldTacz = true;
		return true;
	}

	/** Preset-grid picker. {@code adding} appends a new entry on a non-empty pick;
	 *  otherwise the picked gun replaces the gun of the given row. */
	private void openPresetGunSearch(DwGunLoadout.Pool pool, int row, boolean adding) {
		if (!masterControlsEnabled() || isAnyFlyoutOpen() || !validActivePoolEdits()) {
			return;
		}
		boolean left = leftGunHand;
		boolean dual = draft.dualWieldTacz || draft.gunLoadout.shared || left;
		int shelf = presetShelf();
		// Adding starts the picker from an empty gun; editing starts it from the row's current
		// gun, so unchanged fields keep their values through withStack.
		DwGunLoadout.Gun gun = adding ? DwGunLoadout.Gun.EMPTY : editedGun(pool.choices.get(row));
		gunPicker = new TaczGunPickerScreen(left, dual, inventoryCatalog, gun.stack(),
				selected -> {
					// The twin shortcut runs when a row is edited, or when adding while the
					// loadout is not yet shared; if assignNativePair refuses, the pick falls
					// through to the row logic.
					if (DwGunLoadout.isNativePair(selected) && (!adding || !draft.gunLoadout.shared)
							&& assignNativePair(selected)) {
						return;
					}
					// An empty pick while adding appends nothing, so the row guard below then
					// skips the write.
					if (adding && !selected.method_7960()) {
						pool.choices.add(new DwGunLoadout.Choice(DwGunLoadout.Gun.EMPTY, DwGunLoadout.Gun.EMPTY, 1));
						gunPresetCursor[shelf] = row;
					}
					// Guards against a row past the end, for example when an empty pick was made
					// in adding mode.
					if (row < pool.choices.size()) {
						// A twin fills the whole choice with the second gun empty; a single gun
						// goes to the hand chosen by left, and either way the row keeps its
						// weight.
						if (DwGunLoadout.isNativePair(selected)) {
							setGunChoice(pool, row, shelf, new DwGunLoadout.Choice(gun.withStack(selected), DwGunLoadout.Gun.EMPTY, pool.choices.get(row).weight()));
						} else {
							changeGunChoice(pool, row, left, gun.withStack(selected), pool.choices.get(row).weight());
						}
					}
				},
				this::closeGunSearch);
		gunPicker.layout(field_22787, field_22789, field_22790);
	}

	private void openGunSearch(boolean offhand) {
		// The offhand picker only opens while dual wield is on; the main-hand picker has no such
		// check.
		if (!masterControlsEnabled() || (offhand && !draft.dualWieldTacz) || isAnyFlyoutOpen()) {
			return;
		}
		if (!validActivePoolEdits()) {
			return;
		}
		if (activeWeaponPoolPercentEdit != null) {
			commitWeaponPoolPercentEdit(false);
		}
		// Syncing first makes the stored weapons read below match what the widgets show.
		syncDraftFromWidgets();
		class_1799 equipped = offhand ? draft.storedOffhandWeapon : draft.storedRangedWeapon;
		gunPicker = new TaczGunPickerScreen(offhand, offhand || draft.dualWieldTacz, inventoryCatalog, equipped, selected -> {
			// Native pair (two single guns → one loaded twin) → shared pair.
			if (assignNativePair(selected)) {
				return;
			}
			if (offhand) {
				List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool = weaponPool(WeaponPoolKind.OFFHAND);
				// An empty offhand pick empties the whole offhand pool and also stores an empty
				// offhand weapon.
				if (selected.method_7960()) {
					pool.clear();
				} else if (!weaponPoolContains(pool, selected) && pool.size() < 64) {
					pool.add(new TaczNpcFirePolicySnapshot.WeaponPoolEntry(selected, 10_000));
					TaczNpcFirePolicySnapshot.normalizeWeaponPoolPercent(pool);
				}
				draft.storedOffhandWeapon = selected;
				refreshStoredWeaponFromPool(WeaponPoolKind.OFFHAND);
			} else {
				// No gun clears the stored ranged weapon and its whole pool.
				if (selected.method_7960()) {
					// -2 marks an explicit clear, matching the melee clear button.
					selectedGunSlot = -2;
					selectedGunStack = class_1799.field_8037;
					draft.storedRangedWeapon = class_1799.field_8037;
					draft.rangedWeaponPool = new ArrayList<>();
				} else {
					// Unlike the offhand branch, this path sets no size cap on the ranged pool.
					if (!weaponPoolContains(draft.rangedWeaponPool, selected)) {
						draft.rangedWeaponPool.add(new TaczNpcFirePolicySnapshot.WeaponPoolEntry(selected, 10_000));
						TaczNpcFirePolicySnapshot.normalizeWeaponPoolPercent(draft.rangedWeaponPool);
					}
					selectedGunStack = selected;
					refreshStoredWeaponFromPool(WeaponPoolKind.RANGED);
				}
			}
		}, this::closeGunSearch);
		gunPicker.layout(field_22787, field_22789, field_22790);
	}

	/** Drops the gun picker and rebuilds the screen's widgets. */
	private void closeGunSearch() {
		gunPicker = null;
		method_37067();
		method_25426();
	}

	private void addClearMeleeWeaponButton(int x, int y, int width) {
		String tooltipKey = "tooltip.tacznpcfire.clear_melee_weapon";
		// Clears the slot, the stack, the stored melee weapon and the melee pool together, without
		// rebuilding the widgets.
		class_4185 button = addButton(x, y, width, "screen.tacznpcfire.clear_weapon", tooltipKey, ignored -> {
			selectedMeleeSlot = -2;
			selectedMeleeStack = class_1799.field_8037;
			draft.storedMeleeWeapon = class_1799.field_8037;
			// Also wipe the melee pool, like the ranged clear does.
			draft.meleeWeaponPool = new ArrayList<>();
		});
		addScrollControlled(button);
		addTourStep(x, y, width, 18, tr("screen.tacznpcfire.clear_weapon"), tooltipKey);
	}

	private class_4185 addDamagePolicyButton(int x, int y, int width, boolean melee) {
		class_4185 button = addChoiceButtonLiteral(x, y, width, damagePolicyButtonLabel(melee),
				melee ? "tooltip.tacznpcfire.melee_damage_policy" : "tooltip.tacznpcfire.ranged_damage_policy", ignored -> {
					syncDraftFromWidgets();
					if (melee) {
						// The mode flips between 0 and 1 after normalizing; a normalized 1 becomes
						// 0, and any other value becomes 1.
						draft.meleeDamageMode = TaczNpcFireMod.normalizeDamageMode(draft.meleeDamageMode, "melee damage policy cycle") == 0 ? 1 : 0;
					} else {
						draft.rangedDamageMode = TaczNpcFireMod.normalizeDamageMode(draft.rangedDamageMode, "ranged damage policy cycle") == 0 ? 1 : 0;
					}
					// Both policy flyouts close here before the shared ones, since
					// closeSharedFlyoutsForPolicy leaves them alone.
					damagePolicyFlyout = DamagePolicyFlyout.NONE;
					reloadPolicyFlyoutOpen = false;
					closeSharedFlyoutsForPolicy();
					// The selected policy changes the layout, so the widgets are rebuilt at once.
					method_37067();
					method_25426();
				});
		addScrollControlled(button);
		addMasterControlled(button);
		addTourStep(x, y, width, 18,
				tr(melee ? "screen.tacznpcfire.melee_damage_policy" : "screen.tacznpcfire.ranged_damage_policy"),
				melee ? "tooltip.tacznpcfire.melee_damage_policy" : "tooltip.tacznpcfire.ranged_damage_policy");
		return button;
	}

	private class_4185 addMeleeKnockbackPolicyButton(int x, int y, int width) {
		class_4185 button = addChoiceButtonLiteral(x, y, width, meleeKnockbackPolicyLabel(),
				"tooltip.tacznpcfire.melee_knockback_policy", ignored -> {
					syncDraftFromWidgets();
					// Flips the knockback mode the same way as the damage policy, but leaves the
					// damage and reload flyouts as they are.
					draft.meleeKnockbackMode =
							TaczNpcFireMod.normalizeDamageMode(draft.meleeKnockbackMode, "melee knockback policy cycle") == 0 ? 1 : 0;
					closeSharedFlyoutsForPolicy();
					method_37067();
					method_25426();
				});
		addScrollControlled(button);
		addMasterControlled(button);
		addTourStep(x, y, width, 18, tr("screen.tacznpcfire.melee_knockback_policy"),
				"tooltip.tacznpcfire.melee_knockback_policy");
		return button;
	}

	private class_4185 addMeleeAttackSpeedPolicyButton(int x, int y, int width) {
		class_4185 button = addChoiceButtonLiteral(x, y, width, meleeAttackSpeedPolicyLabel(),
				"tooltip.tacznpcfire.melee_attack_speed_policy", ignored -> {
					syncDraftFromWidgets();
					draft.meleeAttackSpeedMode =
							TaczNpcFireMod.normalizeDamageMode(draft.meleeAttackSpeedMode, "melee attack speed policy cycle") == 0 ? 1 : 0;
					closeSharedFlyoutsForPolicy();
					method_37067();
					method_25426();
				});
		addScrollControlled(button);
		addMasterControlled(button);
		// Kept in a field so the button can be reached after it is built, unlike the other policy
		// buttons.
		meleeAttackSpeedPolicyButton = button;
		addTourStep(x, y, width, 18, tr("screen.tacznpcfire.melee_attack_speed_policy"),
				"tooltip.tacznpcfire.melee_attack_speed_policy");
		return button;
	}

	private int weaponSelectorExtraOffset(boolean melee) {
		// Each mode is normalized before comparing, so an out-of-range stored value cannot change
		// the offset on its own.
		int mode = TaczNpcFireMod.normalizeDamageMode(melee ? draft.meleeDamageMode : draft.rangedDamageMode,
				melee ? "melee weapon selector offset" : "ranged weapon selector offset");
		if (melee) {
			// Melee is 28 plus 30 when damage or knockback is 1, or when attack speed is 1 and
			// BetterCombat compatibility is off: all 0 gives 28, knockback 1 gives 58.
			int rows = 28
					+ (mode != 1
							&& TaczNpcFireMod.normalizeDamageMode(draft.meleeKnockbackMode, "melee knockback selector offset") != 1
							&& (isBetterCombatCompatibilityActive()
									|| TaczNpcFireMod.normalizeDamageMode(draft.meleeAttackSpeedMode, "melee attack speed selector offset") != 1)
							? 0
							: 30);
			return rows;
		}
		// Ranged adds 30 only when its damage mode is 1, otherwise 0.
		return mode == 1 ? 30 : 0;
	}

	private int weaponSettingsWidth(int width, boolean melee) {
		int minimum = melee ? 360 : 320;
		// The settings column needs its minimum plus a 16 gap plus 220 of preview, that is 556 for
		// ranged and 596 for melee; below that it takes the full width.
		if (width < minimum + 16 + 220) {
			return width;
		}
		// For width 800: preferred is 464; ranged caps at min(440, 564) = 440, and melee at
		// min(520, 564) = 520, giving 464.
		int preferred = Math.round(width * 0.58F);
		int maximum = melee ? 520 : 440;
		return Math.max(minimum, Math.min(preferred, Math.min(maximum, width - 16 - 220)));
	}

	private boolean weaponUsesSidePreview(int width, boolean melee) {
		int minimum = melee ? 360 : 320;
		// Uses the same threshold as weaponSettingsWidth; both must change together or the column
		// and the preview would overlap.
		return width >= minimum + 16 + 220;
	}

	private WeaponPreviewLayout weaponPreviewLayout(int x, int width, boolean melee) {
		boolean sidePreview = weaponUsesSidePreview(width, melee);
		// Ranged at x 10 and width 800 gives settings 440, previewX 466 and previewWidth 344.
		int settingsWidth = sidePreview ? weaponSettingsWidth(width, melee) : width;
		int previewX = sidePreview ? x + settingsWidth + 16 : x;
		int previewWidth = sidePreview ? width - settingsWidth - 16 : width;
		return new WeaponPreviewLayout(settingsWidth, previewX, previewWidth, sidePreview);
	}

	private class_4185 addReloadPolicyButton(int x, int y, int width) {
		class_4185 button = addChoiceButtonLiteral(x, y, width, reloadPolicyButtonLabel(),
				"tooltip.tacznpcfire.reload_policy", ignored -> {
					syncDraftFromWidgets();
					// Unlike the damage button, this one toggles its flyout open or shut instead
					// of changing a mode.
					reloadPolicyFlyoutOpen = !reloadPolicyFlyoutOpen;
					damagePolicyFlyout = DamagePolicyFlyout.NONE;
					closeSharedFlyoutsForPolicy();
					method_37067();
					method_25426();
				});
		addScrollControlled(button);
		addMasterControlled(button);
		addTourStep(x, y, width, 18, tr("screen.tacznpcfire.reload_policy"), "tooltip.tacznpcfire.reload_policy");
		return button;
	}

	/**
	 * Leaves damagePolicyFlyout and reloadPolicyFlyoutOpen untouched; each policy handler sets
	 * those itself.
	 */
	private void closeSharedFlyoutsForPolicy() {
		choiceFlyoutType = ChoiceFlyoutType.NONE;
		fireModeFlyoutOpen = false;
		movementSpeedFlyoutOpen = false;
		tacticalMoveFlyoutOpen = false;
		routePointsFlyoutOpen = false;
		grenadeChoiceFlyoutOpen = false;
		targetModFlyoutOpen = false;
		targetJsonFlyoutMode = TargetJsonFlyoutMode.NONE;
		targetTagFlyoutMode = TargetTagFlyoutMode.NONE;
	}

	private void addWeaponSelectorTourSteps(int x, int y, int width, boolean melee) {
		WeaponPreviewLayout layout = weaponPreviewLayout(x, width, melee);
		boolean compact = !layout.sidePreview;
		int gridWidth = layout.settingsWidth;
		int previewX = layout.previewX;
		int previewWidth = layout.previewWidth;
		// These offsets place the tour boxes over the grid 18 below y and the selected row 112
		// below the grid.
		int gridY = y + 18;
		int selectedY = gridY + 112;
		// In the compact layout the preview sits below the selected-weapon row.
		int previewY = compact ? selectedY + 32 : y;
		String listKey = melee ? "screen.tacznpcfire.player_melee" : "screen.tacznpcfire.player_guns";
		String listTooltip = melee ? "tooltip.tacznpcfire.player_melee" : "tooltip.tacznpcfire.player_guns";
		String selectedKey = melee ? "screen.tacznpcfire.selected_melee_label" : "screen.tacznpcfire.selected_gun_label";
		String selectedTooltip = melee ? "tooltip.tacznpcfire.selected_melee" : "tooltip.tacznpcfire.selected_gun";
		addTourStep(x, y - 1, Math.min(gridWidth, melee ? 190 : 180), 18, tr(listKey), listTooltip);
		addTourStep(x, selectedY - 1, Math.min(gridWidth + 120, width), 18, tr(selectedKey), selectedTooltip);
		if (melee) {
			addTourStep(x, selectedY + 13, Math.min(gridWidth + 120, width), 46, tr("screen.tacznpcfire.motion_set"), "tooltip.tacznpcfire.motion_set");
		}
		// The preview tour box is at most 170 wide and always 170 tall, whichever layout is used.
		addTourStep(previewX, previewY - 1, Math.min(previewWidth, 170), 170, tr("screen.tacznpcfire.npc_preview"), "tooltip.tacznpcfire.npc_preview");
	}

	private class_4185 addButton(int x, int y, int width, String labelKey, String tooltipKey, class_4185.class_4241 onPress) {
		// The label key goes through tr, while addButtonLiteral shows its text as given; both are
		// server-controlled and register an 18-high hover.
		class_4185 button = (class_4185) method_37063(flatButton(x, y, width, 18, TaczNpcFireText.literal(tr(labelKey)), onPress));
		serverControlled(button, tooltipKey);
		addWidgetHover(x, y, width, 18, tooltipKey);
		return button;
	}

	private class_4185 addChoiceButtonLiteral(int x, int y, int width, String label, String tooltipKey, class_4185.class_4241 onPress) {
		class_4185 button = (class_4185) method_37063(TaczNpcFireUiTheme.choiceButton(x, y, width, 18, label, onPress));
		serverControlled(button, tooltipKey);
		addWidgetHover(x, y, width, 18, tooltipKey);
		return button;
	}

	private class_4185 addButtonLiteral(int x, int y, int width, String label, String tooltipKey, class_4185.class_4241 onPress) {
		class_4185 button = (class_4185) method_37063(flatButton(x, y, width, 18, TaczNpcFireText.literal(label), onPress));
		serverControlled(button, tooltipKey);
		addWidgetHover(x, y, width, 18, tooltipKey);
		return button;
	}

	private class_4185 addToolbarButton(int x, int y, String labelKey, String tooltipKey, TaczNpcFireUiSkinRenderer.ToolbarIcon icon, class_4185.class_4241 onPress) {
		// Toolbar buttons get only a 20 by 21 hover; they are not passed to serverControlled like
		// the other buttons.
		class_4185 button = (class_4185) method_37063(TaczNpcFireUiTheme.toolbarButton(x, y, 20, 21, tr(labelKey), icon, false, onPress));
		addWidgetHover(x, y, 20, 21, tooltipKey);
		return button;
	}

}
