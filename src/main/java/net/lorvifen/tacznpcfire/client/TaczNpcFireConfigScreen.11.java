/*
 * Builds and lays out the gun loadout part of the NPC fire settings screen, working on the
 * editable `draft` policy snapshot. The controls cover hand tabs, the dual-wield and shared
 * toggles, the pool mode, current-gun damage, preset lists, and reload thresholds. Every widget
 * callback first calls syncDraftFromWidgets so typed field values reach the draft, then changes
 * the draft, then calls rebuildGunControls so the whole section is rebuilt from the new state. The
 * height helpers (gunContentBottom, presetListBottom, presetOptionsY, ammoReloadHeight) repeat the
 * same offsets that the add methods use for placement, so the two must change together.
 * renderAmmoHandStatus draws the magazine or reload state of the previewed NPC's gun.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.Locale;
import net.lorvifen.tacznpcfire.DwGunLoadout;
import net.lorvifen.tacznpcfire.ManagedWeaponClassifier;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.weapon.ManagedGunInfo;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * Chooses which hand tab is edited; it affects the preset shelf, the weapon pool kind, the
     * reload fields, the gun shown, and which side of a preset choice is changed.
     */
    private boolean leftGunHand;
    // Selected row per preset shelf: 0 = right hand, 1 = left hand, 2 = shared pair.
    private final int[] gunPresetCursor = new int[3];
    /**
     * One checked-row set per shelf, indexed the same way as gunPresetCursor; setGunChoice swaps
     * edited choices in place so their checked state follows them.
     */
    private final DwEditorListSelection[] gunPresetChecked = {new DwEditorListSelection(), new DwEditorListSelection(),
            new DwEditorListSelection()};
    // Bit mask of the presets that can be rolled in random mode.
    private int eligibleGunPresets;
    /**
     * Sum of the weights of the presets flagged in eligibleGunPresets, recomputed together with
     * it.
     */
    private int totalPresetWeight;
    /**
     * All edits land here; widgets are rebuilt from it after each change.
     */
    private final TaczNpcFirePolicySnapshot draft;
    private boolean previewFollowsMouse = true;
    private class_4185 rangedDamagePolicyButton;
    private Toggle previewMouse;

    private enum WeaponPoolKind {
        RANGED,
        OFFHAND,
        MELEE
    }

    /**
     * Splits the available width between the settings column and the model preview; sidePreview
     * places the preview beside the settings instead of below them.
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
     * Returns the y of the last row it placed; when custom left reload is off, only the toggle is
     * added and y comes back unchanged. The custom toggle triggers a rebuild because the rows
     * under it appear or disappear. The reload-type button cycles 0 → 1 → 2 → 0 through the
     * modulo.
     */
    private int addLeftReloadFields(int x, int rightX, int y, int column) {
        DwGunLoadout settings = draft.gunLoadout;
        addToggle(x, y, column, "screen.tacznpcfire.loadout.left_reload", "tooltip.tacznpcfire.loadout.left_reload", settings.customLeftReload, v -> {
            syncDraftFromWidgets(); settings.customLeftReload = v; rebuildGunControls();
        });
        if (!settings.customLeftReload) return y;
        y += 30;
        addToggle(x, y, column, "screen.tacznpcfire.reload", "tooltip.tacznpcfire.reload", settings.leftReloadEnabled, v -> settings.leftReloadEnabled = v);
        y += 30;
        addField(x, y, column, "leftReloadMs", "screen.tacznpcfire.reload_duration", "tooltip.tacznpcfire.reload_duration", Long.toString(settings.leftReloadMs));
        String label = tr("screen.tacznpcfire.reload_policy") + " " + reloadTypeLabel(settings.leftReloadType);
        addLoadoutChoice(rightX, y, compactGunWidth(label, column), label, "tooltip.tacznpcfire.reload_policy", v -> {
            syncDraftFromWidgets(); settings.leftReloadType = (settings.leftReloadType + 1) % 3; rebuildGunControls();
        });
        return addReloadThresholdFields(x, rightX, y, column, true);
    }

    /**
     * Type 1 adds one shot-count field 36 below; type 2 puts the min and max fields side by side
     * on one row 36 below; type 0 adds nothing and returns y as given. The same widget keys serve
     * both hands, chosen by the left flag.
     */
    private int addReloadThresholdFields(int x, int rightX, int y, int width, boolean left) {
        DwGunLoadout settings = draft.gunLoadout;
        int type = left ? settings.leftReloadType : draft.reloadType;
        if (type == 1) {
            y += 36;
            addField(x, y, width, left ? "leftReloadShots" : "forceReloadShots", "screen.tacznpcfire.force_reload_shots", "tooltip.tacznpcfire.force_reload_shots", Integer.toString(left ? settings.leftReloadShots : draft.forceReloadShots));
        } else if (type == 2) {
            y += 36;
            addField(x, y, width, left ? "leftReloadMin" : "forceReloadMinShots", "screen.tacznpcfire.force_reload_min_shots", "tooltip.tacznpcfire.force_reload_range", Integer.toString(left ? settings.leftReloadMin : draft.forceReloadMinShots));
            addField(rightX, y, width, left ? "leftReloadMax" : "forceReloadMaxShots", "screen.tacznpcfire.force_reload_max_shots", "tooltip.tacznpcfire.force_reload_range", Integer.toString(left ? settings.leftReloadMax : draft.forceReloadMaxShots));
        }
        return y;
    }

    /**
     * Must agree with the spacing in addLeftReloadFields and addReloadThresholdFields. Example:
     * left tab with custom reload and type 2 gives 60 + 36 = 96; right tab with type 0 gives 30;
     * left tab without custom reload gives 0.
     */
    private int ammoReloadHeight() {
        if (leftGunHand && !draft.gunLoadout.customLeftReload) return 0;
        int type = leftGunHand ? draft.gunLoadout.leftReloadType : draft.reloadType;
        return (leftGunHand ? 60 : 30) + (type == 0 ? 0 : 36);
    }

    /**
     * Shows the equipped gun when it is eligible for the tab's hand, and otherwise the stored
     * weapon for that hand. When the main-hand stack or the stored ranged weapon is a native pair,
     * the left tab reads the main-hand stack and the stored ranged weapon instead, because the
     * pair sits in the main hand.
     */
    private void renderAmmoHandStatus(class_332 graphics, int x, int y, int width) {
        class_1309 npc = previewNpc();
        class_1799 equipped = npc == null ? class_1799.field_8037 : leftGunHand ? npc.method_6079() : npc.method_6047();
        class_1799 currentRight = npc == null ? class_1799.field_8037 : npc.method_6047();
        boolean nativePair = DwGunLoadout.isNativePair(currentRight) || DwGunLoadout.isNativePair(draft.storedRangedWeapon);
        if (leftGunHand && nativePair) equipped = currentRight;
        boolean loaded = DwGunLoadout.eligible(equipped, leftGunHand);
        class_1799 stored = leftGunHand && !nativePair ? draft.storedOffhandWeapon : draft.storedRangedWeapon;
        class_1799 stack = loaded ? equipped : stored;
        ManagedGunInfo gun = ManagedWeaponClassifier.inspect(stack);
        boolean offhandReload = leftGunHand && !nativePair;
        // An offhand reload is taken only from NpcDualWieldVisuals; a main-hand or native-pair
        // reload also counts when NpcPlayerAnimatorBridge reports one.
        boolean reloading = NpcDualWieldVisuals.reloading(npc, offhandReload)
                || (!offhandReload && NpcPlayerAnimatorBridge.reloading(npc));
        if (gun.supported()) {
            String status = tr(reloading ? "screen.tacznpcfire.loadout.reloading" : "screen.tacznpcfire.loadout.magazine", gun.loadedRounds(), gun.magazineCapacity());
            // The name column gets whatever the status text leaves, never under 30. Example: width
            // 200 with a 60-pixel status gives a name width of 128, and the status is drawn at x +
            // 136 with width 64.
            int nameWidth = Math.max(30, width - field_22793.method_1727(status) - 12);
            drawGunLines(graphics, loadoutGunName(stack), x, y, nameWidth, 0xD8DDE8);
            drawGunLines(graphics, status, x + nameWidth + 8, y, width - nameWidth - 8, 0xC8CDD8);
        } else drawGunLines(graphics, tr("screen.tacznpcfire.loadout.no_gun"), x, y, width, 0xC8CDD8);
    }

    /**
     * The shared shelf (2) takes priority over the hand tab, so both tabs edit the pair pool while
     * shared is on.
     */
    private int presetShelf() { return draft.gunLoadout.shared ? 2 : leftGunHand ? 1 : 0; }
    private DwGunLoadout.Pool editedPresetPool() {
        return switch (presetShelf()) {
            case 1 -> draft.gunLoadout.left; case 2 -> draft.gunLoadout.pair; default -> draft.gunLoadout.right;
        };
    }
    /**
     * Clamps the stored cursor into the pool's range. An empty pool gives min(sel, -1) and then
     * max(0, …) = 0, so callers must check for emptiness before indexing.
     */
    private int presetCursor(DwGunLoadout.Pool pool) {
        int selected = gunPresetCursor[presetShelf()];
        return Math.max(0, Math.min(selected, pool.choices.size() - 1));
    }

    private WeaponPoolKind currentGunPoolKind() { return leftGunHand ? WeaponPoolKind.OFFHAND : WeaponPoolKind.RANGED; }
    /**
     * The damage row sits 120 below the body top plus the wrapped gun-name height, which counts as
     * at least 18.
     */
    private int currentGunDamageY(int bodyY, int width) {
        int nameHeight = gunNameHeight(gunPreviewStack(leftGunHand), width - 32);
        return bodyY + 120 + Math.max(18, nameHeight);
    }
    /**
     * Mirrors the placement in addGunCategoryFields. Default mode adds the weapon-pool rows, whose
     * width is clamped to 220..520. Preset modes add the list, 10 px of gap, and then the selected
     * row's options plus 24.
     */
    private int gunContentBottom(int y, int width) {
        int bodyY = y + gunBodyOffset();
        DwGunLoadout.Pool pool = editedPresetPool();
        if (pool.mode == DwGunLoadout.Mode.DEFAULT) {
            int poolWidth = Math.max(220, Math.min(width, 520));
            return currentGunDamageY(bodyY, width) + 93
                    + weaponPoolRowsHeight(weaponPool(currentGunPoolKind()), poolWidth);
        }
        int bottom = presetListBottom(bodyY + 110, width, pool)
                + 10;
        if (pool.choices.isEmpty()) return bottom;
        DwGunLoadout.Choice choice = pool.choices.get(presetCursor(pool));
        return presetOptionsY(bottom, width, editedGun(choice)) + 24;
    }
    /**
     * When dual wield is on, the combined RPM field takes the row at y + 82, and everything below
     * it moves down by 30.
     */
    private int gunBodyOffset() { return draft.dualWieldTacz ? 30 : 0; }
    private void addGunCategoryFields(int x, int y, int width) {
        WeaponPreviewLayout layout = weaponPreviewLayout(x, width, false);
        int w = layout.settingsWidth;
        addGunHandTabs(x, y);
        addToggle(x, y + 28, Math.min(235, w), "screen.tacznpcfire.dual_wield_tacz",
                "tooltip.tacznpcfire.dual_wield_tacz", draft.dualWieldTacz,
                value -> { syncDraftFromWidgets(); draft.dualWieldTacz = value; rebuildGunControls(); });
        addToggle(x, y + 55, Math.min(235, w), "screen.tacznpcfire.loadout.shared",
                "tooltip.tacznpcfire.loadout.shared", draft.gunLoadout.shared, value -> {
            syncDraftFromWidgets();
            draft.gunLoadout.shared = value;
            // The offhand pool is reseeded after shared changes, because the shelf being edited
            // switches between pair and hand pools.
            draft.seedCurrentOffhandPool();
            // Turning shared on also forces dual wield, and moves the pair pool out of DEFAULT,
            // because the mode cycle never returns to DEFAULT while shared is on.
            if (value) draft.dualWieldTacz = true;
            if (value && draft.gunLoadout.pair.mode == DwGunLoadout.Mode.DEFAULT) draft.gunLoadout.pair.mode = DwGunLoadout.Mode.FIXED;
            rebuildGunControls();
        });

        int bodyY = y + gunBodyOffset();
        if (draft.dualWieldTacz) {
            // The value shown and the server-control key both follow advancedMode, so the field
            // edits whichever RPM override is active.
            int rpm = draft.advancedMode ? draft.advancedRpmOverride : draft.rpmOverride;
            class_342 rpmField = addField(x, y + 82, Math.min(245, w), "combinedGunRpm",
                    "screen.tacznpcfire.loadout.combined_rpm",
                    "tooltip.tacznpcfire.loadout.combined_rpm", Integer.toString(rpm));
            serverControlled(rpmField, draft.advancedMode ? "advancedRpmOverride" : "rpmOverride");
        }
        DwGunLoadout.Pool pool = editedPresetPool();
        String mode = tr("screen.tacznpcfire.loadout.mode",
                tr("screen.tacznpcfire.loadout.mode." + pool.mode.name().toLowerCase(Locale.ROOT)));
        addLoadoutChoice(x, bodyY + 82, compactGunWidth(mode, w), mode,
                "tooltip.tacznpcfire.loadout.mode", v -> {
            syncDraftFromWidgets();
            // Cycles DEFAULT → FIXED → RANDOM → DEFAULT, except that a shared loadout jumps from
            // RANDOM back to FIXED.
            pool.mode = switch (pool.mode) {
                case DEFAULT -> DwGunLoadout.Mode.FIXED;
                case FIXED -> DwGunLoadout.Mode.RANDOM;
                case RANDOM -> draft.gunLoadout.shared ? DwGunLoadout.Mode.FIXED : DwGunLoadout.Mode.DEFAULT;
            };
            draft.seedCurrentOffhandPool();
            rebuildGunControls();
        });

        if (pool.mode == DwGunLoadout.Mode.DEFAULT) {
            addGunFindButton(x, bodyY + 112, () -> openGunSearch(leftGunHand));
            int damageY = currentGunDamageY(bodyY, w);
            if (leftGunHand) {
                DwGunLoadout.Damage damage = currentLeftDamage();
                String label = tr("screen.tacznpcfire.loadout.damage",
                        damageModeLabel(false, damage.custom() ? 1 : 0));
                addLoadoutChoice(x, damageY, Math.min(230, w), label,
                        "tooltip.tacznpcfire.ranged_damage_policy", v -> {
                    syncDraftFromWidgets();
                    DwGunLoadout.Damage current = currentLeftDamage();
                    // Flips only the custom flag and keeps the stored value, so switching back
                    // restores the earlier custom damage.
                    draft.gunLoadout.currentLeftDamage = new DwGunLoadout.Damage(!current.custom(), current.value());
                    rebuildGunControls();
                });
                if (damage.custom())
                    addField(x, damageY + 26, Math.min(w, 235), "currentLeftDamage",
                            "screen.tacznpcfire.damage_custom_value",
                            "tooltip.tacznpcfire.damage_custom_value",
                            Double.toString(damage.value()));
            } else {
                // The button is kept in a field so that other code in the class can reach it after
                // the rebuild.
                rangedDamagePolicyButton = addDamagePolicyButton(x, damageY, Math.min(230, w), false);
                if (draft.rangedDamageMode == 1)
                    addField(x, damageY + 26, Math.min(w, 235), "rangedCustomDamage",
                            "screen.tacznpcfire.damage_custom_value",
                            "tooltip.tacznpcfire.damage_custom_value",
                            Double.toString(draft.rangedCustomDamage));
            }
        } else {
            addGunPresetFields(x, bodyY + 110, w, pool);
        }

        int bottom = gunContentBottom(y, w);
        // A side preview lines up with the top of the section and its toggle sits at y; otherwise
        // the preview starts 44 below the content and the toggle sits 24 lower.
        int previewY = layout.sidePreview ? y - 24 + 6 : bottom + 44;
        previewMouse = addToggle(layout.previewX + 8, layout.sidePreview ? y : previewY + 24,
                Math.max(150, layout.previewWidth - 16), "screen.tacznpcfire.preview_follow",
                "tooltip.tacznpcfire.preview_follow", previewFollowsMouse, v -> previewFollowsMouse = v);
        // The recorded bottom must also cover the 222-pixel preview block when it sits below the
        // settings.
        recordContentBottom(Math.max(bottom + 24, previewY + 222));
    }
    /**
     * Until the left damage has been toggled once, it mirrors the ranged settings: custom when
     * rangedDamageMode is 1, with rangedCustomDamage as the value.
     */
    private DwGunLoadout.Damage currentLeftDamage() {
        DwGunLoadout.Damage d = draft.gunLoadout.currentLeftDamage;
        return d != null ? d : new DwGunLoadout.Damage(draft.rangedDamageMode == 1, draft.rangedCustomDamage);
    }
    /**
     * Example: a one-line name is 10 high, counted as 18, so the damage row sits at y + 49.
     */
    private int presetDamageY(int y, int width, DwGunLoadout.Gun gun) {
        return y + 31 + Math.max(18, gunNameHeight(gun.stack(), width - 32));
    }
    /**
     * Adds the damage row's 25 and another 24 when a custom-value field is shown. Continuing the
     * example, the options row sits at y + 74, or y + 98 with custom damage.
     */
    private int presetOptionsY(int y, int width, DwGunLoadout.Gun gun) {
        return presetDamageY(y, width, gun) + 25 + (gun.damage().custom() ? 24 : 0);
    }
    private void addLoadoutChoice(int x, int y, int width, String label, String tooltip, class_4185.class_4241 press) {
        class_4185 button = addChoiceButtonLiteral(x, y, width, label, tooltip, press);
        addScrollControlled(button); addMasterControlled(button);
    }
    /**
     * Unlike addLoadoutChoice, the button is not registered as master-controlled; the press is
     * checked against masterControlsEnabled when it happens. The button is returned so that
     * callers can set its field_22763 flag.
     */
    private class_4185 addLoadoutAction(int x, int y, int width, String label, String tooltip, class_4185.class_4241 press) {
        class_4185 button = addButtonLiteral(x, y, width, label, tooltip, v -> {
            if (masterControlsEnabled()) press.onPress(v);
        });
        addScrollControlled(button); return button;
    }
    private void addGunFindButton(int x, int y, Runnable select) {
        class_4185 find = method_37063(TaczNpcFireUiTheme.findButton(x, y, 18,
                tr("screen.tacznpcfire.gun_picker.title"), ignored -> select.run()));
        addScrollControlled(find);
        addMasterControlled(find);
    }
    /**
     * Label text width plus 18 of padding, capped at the column width.
     */
    private int compactGunWidth(String label, int width) {
        return Math.min(width, field_22793.method_1727(label) + 18);
    }
    /**
     * 10 pixels per wrapped line, with the wrap width never under 20.
     */
    private int gunNameHeight(class_1799 stack, int width) {
        return 10
                * DwEditorControlStyle.wrap(field_22793,
                loadoutGunName(stack), Math.max(20, width)).size();
    }
    private String loadoutGunName(class_1799 stack) {
        return stack.method_7960() ? tr("screen.tacznpcfire.loadout.no_gun")
                : stack.method_7954().getString();
    }
    /**
     * The left tab edits a choice's left gun, unless the right gun is a native pair; then the
     * right gun carries both hands and is the one edited.
     */
    private DwGunLoadout.Gun editedGun(DwGunLoadout.Choice choice) {
        return leftGunHand && !DwGunLoadout.isNativePair(choice.right().stack()) ? choice.left() : choice.right();
    }
    /**
     * Replaces only the edited side with gun and keeps the other side as it was; the left flag is
     * dropped for native pairs, as in editedGun.
     */
    private void changeGunChoice(DwGunLoadout.Pool pool, int row, boolean left,
                                 DwGunLoadout.Gun gun, int weight) {
        DwGunLoadout.Choice choice = pool.choices.get(row);
        left = left && !DwGunLoadout.isNativePair(choice.right().stack());
        DwGunLoadout.Choice edited = new DwGunLoadout.Choice(left ? choice.right() : gun,
                left ? gun : choice.left(), weight);
        setGunChoice(pool, row, presetShelf(), edited);
    }

    /**
     * The list set returns the old choice, and the checked set swaps it for the new one, so a
     * checked row stays checked after its gun, damage or weight changes.
     */
    private void setGunChoice(DwGunLoadout.Pool pool, int row, int shelf, DwGunLoadout.Choice choice) {
        DwGunLoadout.Choice previous = pool.choices.set(row, choice);
        gunPresetChecked[shelf].replace(previous, choice);
    }

    private static int presetListWidth(int width) {
        return Math.min(width, 520);
    }

    /**
     * Shared loadouts without a native pair list both guns as "right / left"; every other row
     * shows only the gun being edited.
     */
    private String presetRowLabel(DwGunLoadout.Choice choice) {
        if (draft.gunLoadout.shared && !DwGunLoadout.isNativePair(choice.right().stack()))
            return loadoutGunName(choice.right().stack()) + " / " + loadoutGunName(choice.left().stack());
        return loadoutGunName(editedGun(choice).stack());
    }

    /**
     * Random mode reserves 122 pixels per row instead of 49, leaving room for the weight column;
     * the name width never drops below 20.
     */
    private static int presetNameWidth(DwGunLoadout.Pool pool, int width) {
        int reserved = pool.mode == DwGunLoadout.Mode.RANDOM ? 122 : 49;
        return Math.max(20, presetListWidth(width) - reserved);
    }

    /**
     * Example: a label wrapping to 2 lines gives 2 × 10 + 10 = 30; a single line gives 20, raised
     * to the 23 minimum.
     */
    private int presetRowHeight(DwGunLoadout.Pool pool, DwGunLoadout.Choice choice, int width) {
        int lines = DwEditorControlStyle.wrap(field_22793,
                presetRowLabel(choice), presetNameWidth(pool, width)).size();
        return Math.max(23, lines * 10 + 10);
    }

    /**
     * An empty pool needs 46 pixels; otherwise a 48-pixel header is followed by each row's wrapped
     * height.
     */
    private int presetListBottom(int y, int width, DwGunLoadout.Pool pool) {
        if (pool.choices.isEmpty()) return y + 46;
        int bottom = y + 48;
        for (DwGunLoadout.Choice choice : pool.choices)
            bottom += presetRowHeight(pool, choice, width);
        return bottom;
    }

    /**
     * Counts the surviving rows before the cursor and before fixedIndex, so both indices still
     * point at the same choice after the removal. If that choice was itself deleted, the index
     * lands on the next survivor, clamped to the last row, or 0 when the pool becomes empty.
     * Example: rows A B C D, cursor 3, fixed 2, B checked → cursor 2 (D), fixed 1 (C).
     */
    private void deleteCheckedGunPresets(DwGunLoadout.Pool pool, int shelf) {
        syncDraftFromWidgets();
        DwEditorListSelection checked = gunPresetChecked[shelf];
        int current = presetCursor(pool);
        int nextCursor = 0;
        int nextFixed = 0;
        for (int i = 0; i < pool.choices.size(); i++) {
            if (checked.contains(pool.choices.get(i))) continue;
            if (i < current) nextCursor++;
            if (i < pool.fixedIndex) nextFixed++;
        }
        checked.removeFrom(pool.choices);
        int last = Math.max(0, pool.choices.size() - 1);
        gunPresetCursor[shelf] = Math.min(nextCursor, last);
        pool.fixedIndex = Math.min(nextFixed, last);
        rebuildGunControls();
    }
    /**
     * The row index is captured when the controls are built; each callback rebuilds the controls,
     * so the captured row never goes stale across edits.
     */
    private void addGunPresetFields(int x, int y, int w, DwGunLoadout.Pool pool) {
        int row = presetCursor(pool);
        int shelf = presetShelf();
        String help = "tooltip.tacznpcfire.loadout.mode";
        String add = tr("screen.tacznpcfire.loadout.add");
        int addWidth = compactGunWidth(add, w); addLoadoutAction(x, y, addWidth, add, help, v -> {
            syncDraftFromWidgets(); openPresetGunSearch(pool, pool.choices.size(), true);
        }).field_22763 = pool.choices.size() < 16;
        String delete = tr("screen.tacznpcfire.loadout.delete");
        int deleteWidth = compactGunWidth(delete, Math.max(20, w - addWidth - 6));
        addLoadoutAction(x + addWidth + 6, y, deleteWidth, delete, help, v -> {
            deleteCheckedGunPresets(pool, shelf);
        }).field_22763 = gunPresetChecked[shelf].any(pool.choices);
        // Stops before pool.choices.get, which would fail on an empty pool.
        if (pool.choices.isEmpty()) return;
        DwGunLoadout.Choice choice = pool.choices.get(row);
        DwGunLoadout.Gun gun = editedGun(choice);
        int detailY = presetListBottom(y, w, pool) + 10;
        int gunY = detailY + 23; addGunFindButton(x, gunY, () -> {
            syncDraftFromWidgets(); openPresetGunSearch(pool, row, false);
        });
        int settingY = presetDamageY(detailY, w, gun);
        String damage = tr("screen.tacznpcfire.loadout.damage",
                damageModeLabel(false, gun.damage().custom() ? 1 : 0));
        addLoadoutChoice(x, settingY, compactGunWidth(damage, w), damage,
                "tooltip.tacznpcfire.ranged_damage_policy", v -> {
            // Reads the choice again at press time, because syncDraftFromWidgets may have just
            // written field values into it.
            syncDraftFromWidgets(); DwGunLoadout.Choice c = pool.choices.get(row);
            DwGunLoadout.Gun g = editedGun(c);
            changeGunChoice(pool, row, leftGunHand, g.withDamage(new DwGunLoadout.Damage(!g.damage().custom(),
                            g.damage().value())),
                    c.weight());
            rebuildGunControls();
        });
        settingY += 25;
        if (gun.damage().custom())
            addField(x, settingY, Math.min(w, 235), "gunPresetDamage",
                    "screen.tacznpcfire.damage_custom_value",
                    "tooltip.tacznpcfire.damage_custom_value",
                    Double.toString(gun.damage().value()));
        // Recomputed from detailY so it stays right whether or not the custom-value field was
        // added.
        settingY = presetOptionsY(detailY, w, gun);
        if (pool.mode == DwGunLoadout.Mode.RANDOM) {
            // With adding limited to 16 choices, rows added here keep the bit index inside an int.
            // Only presets that DwGunLoadout.isEligiblePreset accepts for the current shared, hand
            // and dual-wield settings are counted.
            eligibleGunPresets = 0;
            totalPresetWeight = 0;
            for (int i = 0; i < pool.choices.size(); i++) {
                DwGunLoadout.Choice candidate = pool.choices.get(i);
                if (DwGunLoadout.isEligiblePreset(candidate, draft.gunLoadout.shared, leftGunHand, draft.dualWieldTacz)) {
                    eligibleGunPresets |= 1 << i; totalPresetWeight += candidate.weight();
                }
            }
            addField(x, settingY, Math.min(w, 235), "gunPresetWeight",
                    "screen.tacznpcfire.loadout.weight", "tooltip.tacznpcfire.loadout.weight",
                    Integer.toString(choice.weight()));
        } else {
            // Fixed mode shows "assigned" on the row that fixedIndex points at, and disables the
            // button there.
            String fixed = tr(pool.fixedIndex == row ? "screen.tacznpcfire.loadout.assigned"
                    : "screen.tacznpcfire.loadout.assign");
            addLoadoutAction(x, settingY, compactGunWidth(fixed, w), fixed, help, v -> {
                syncDraftFromWidgets(); pool.fixedIndex = row; rebuildGunControls();
            }).field_22763 = pool.fixedIndex != row;
        }
    }
}
