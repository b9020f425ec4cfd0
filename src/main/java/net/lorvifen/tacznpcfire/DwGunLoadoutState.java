/*
 * Resolves an NPC's gun presets into concrete right- and left-hand guns, stores the result in the
 * entity's data, and later feeds it into a fire policy. initialize decides whether resolution is
 * needed. resolve makes a deterministic pick and updates the snapshot's stored weapons. loadPolicy
 * reads the settings and resolved tags without rolling again. The resolved tag records a revision
 * and the owning UUID, so a selection is kept until either of them changes.
 */
package net.lorvifen.tacznpcfire;

import java.util.Random;
import java.util.UUID;

import net.lorvifen.warfare.fabric.persistence.WarfareEntityData;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2487;

final class DwGunLoadoutState {
    static final String SETTINGS = "lorvifen_warfare.gunLoadout";
    private static final String RESOLVED = "lorvifen_warfare.resolvedGunLoadout";
    /**
     * Raising this value makes every stored selection stale, so initialize resolves again.
     */
    private static final int SELECTION_REVISION = 2;
    private static final String OWNER = "Owner";
    private static final String RIGHT = "RightDamage";
    private static final String LEFT = "LeftDamage";
    private static final String BLOCKED = "PairBlocked";

    private DwGunLoadoutState() {
    }

    static boolean initialize(class_1309 npc) {
        class_2487 data = WarfareEntityData.get(npc);
        // Type 10 is a compound tag, so NPCs without saved gun loadout settings are skipped.
        if (!data.method_10573(SETTINGS, 10)) return false;
        // Re-roll only when the stored selection is from another revision or another owner.
        class_2487 resolvedTag = data.method_10562(RESOLVED);
        if (resolvedTag.method_10550("Revision") == SELECTION_REVISION && npc.method_5667().toString().equals(resolvedTag.method_10558(OWNER))) {
            return false;
        }
        TaczNpcFirePolicySnapshot snapshot = TaczNpcFirePolicyStore.loadForUi(npc);
        if (!snapshot.gunLoadout.hasPresets()) return false;
        class_1799 previousRight = snapshot.storedRangedWeapon;
        class_1799 previousLeft = snapshot.storedOffhandWeapon;
        resolve(npc, snapshot);
        boolean rightChanged = !ManagedWeaponClassifier.sameConfiguredGun(previousRight, snapshot.storedRangedWeapon);
        if (rightChanged) TaczNpcFirePolicyStore.saveRangedWeaponSelection(npc, snapshot.storedRangedWeapon);
        // Persist left-only changes as well.
        if (!ManagedWeaponClassifier.sameConfiguredGun(previousLeft, snapshot.storedOffhandWeapon)) {
            TaczNpcFirePolicyStore.saveOffhandWeapon(npc, snapshot.storedOffhandWeapon);
        }
        // Only a mainhand change is reported, although an offhand change is saved too.
        return rightChanged;
    }

    static void resolve(class_1309 npc, TaczNpcFirePolicySnapshot snapshot) {
        DwGunLoadout loadout = snapshot.gunLoadout;
        class_2487 data = WarfareEntityData.get(npc);
        if (!loadout.hasPresets()) {
            data.method_10551(RESOLVED);
            return;
        }
        UUID owner = npc.method_5667();
        // The seed depends only on the UUID, so the same entity always gets the same picks; each
        // pool XORs in its own constant so the pools draw from different sequences.
        long seed = owner.getMostSignificantBits() ^ Long.rotateLeft(owner.getLeastSignificantBits(), 23);
        boolean dualWield = snapshot.dualWieldTacz;
        DwGunLoadout.Gun right = null;
        DwGunLoadout.Gun left = null;
        boolean blocked = false;
        if (loadout.shared) {
            DwGunLoadout.Choice selected = loadout.pair.pick(new Random(seed ^ 0xb342c12f329bcd32L),
                    choice -> DwGunLoadout.isEligiblePreset(choice, true, false, dualWield));
            if (selected == null) {
                blocked = true;
            } else {
                right = selected.right();
                // Without dual wield, a shared pair still sets the mainhand but leaves the offhand
                // weapon as stored.
                left = dualWield ? selected.left() : null;
            }
        } else {
            DwGunLoadout.Choice selectedRight = loadout.right.pick(new Random(seed ^ 0x8a5cd789635d2dffL),
                    choice -> DwGunLoadout.isEligiblePreset(choice, false, false, dualWield));
            DwGunLoadout.Choice selectedLeft = dualWield
                    ? loadout.left.pick(new Random(seed ^ 0xc8257b306ebaa12bL),
                    choice -> DwGunLoadout.isEligiblePreset(choice, false, true, dualWield))
                    : null;
            right = selectedRight == null ? null : selectedRight.right();
            left = selectedLeft == null ? null : selectedLeft.left();
            // Any non-DEFAULT pool that yields nothing marks the pair blocked, including a left
            // pool that was skipped because dual wield is off.
            blocked = right == null && loadout.right.mode != DwGunLoadout.Mode.DEFAULT
                    || left == null && loadout.left.mode != DwGunLoadout.Mode.DEFAULT;
        }
        // A native pair is held as a single mainhand entry.
        if (left != null && DwGunLoadout.isNativePair(left.stack())) {
            right = left;
        }
        if (right != null && DwGunLoadout.isNativePair(right.stack())) {
            // The offhand is emptied and blocked is set, so loadPolicy reports presetPairBlocked
            // for a native pair.
            left = null;
            snapshot.storedOffhandWeapon = class_1799.field_8037;
            blocked = true;
        }

        class_2487 resolved = new class_2487();
        resolved.method_10569("Revision", SELECTION_REVISION);
        resolved.method_10582(OWNER, owner.toString());
        resolved.method_10556(BLOCKED, blocked);
        if (right != null) {
            // The stored weapon is replaced by a one-item copy only when the configured gun
            // differs, so an equal stored stack keeps its own data.
            if (!ManagedWeaponClassifier.sameConfiguredGun(snapshot.storedRangedWeapon, right.stack())) {
                snapshot.storedRangedWeapon = right.stack().method_46651(1);
            }
            // A single double carries the damage, with -1 meaning default damage.
            resolved.method_10549(RIGHT, right.damage().projectileValue());
        }
        if (left != null) {
            if (!ManagedWeaponClassifier.sameConfiguredGun(snapshot.storedOffhandWeapon, left.stack())) {
                snapshot.storedOffhandWeapon = left.stack().method_46651(1);
            }
            resolved.method_10549(LEFT, left.damage().projectileValue());
        }
        // A hand with no pick writes no damage key, and loadPolicy then leaves that policy field
        // unchanged.
        data.method_10566(RESOLVED, resolved);
    }

    static void loadPolicy(class_1309 npc, TaczNpcFireMod.Policy policy) {
        class_2487 data = WarfareEntityData.get(npc);
        if (!data.method_10573(SETTINGS, 10)) return;
        class_2487 settings = data.method_10562(SETTINGS);
        // Left reload settings apply only when CustomLeftReload is set, and are clamped to the
        // same ranges DwGunLoadout uses.
        if (settings.method_10577("CustomLeftReload")) {
            policy.leftReloadOverrideMs = Math.max(0L, Math.min(30000L, settings.method_10537("LeftReloadMs")));
            policy.leftReloadEnabled = settings.method_10577("LeftReloadEnabled");
            policy.leftReloadType = TaczNpcFireMod.normalizeReloadType(settings.method_10550("LeftReloadType"), "left hand");
            policy.leftReloadShots = DwGunLoadout.clampReloadShots(settings.method_10550("LeftReloadShots"));
            policy.leftReloadMin = DwGunLoadout.clampReloadShots(settings.method_10550("LeftReloadMin"));
            policy.leftReloadMax = DwGunLoadout.clampReloadShots(settings.method_10550("LeftReloadMax"));
        }
        class_2487 resolved = data.method_10562(RESOLVED);
        if (resolved.method_10573(RIGHT, 99)) {
            policy.rightPresetDamage = DwGunLoadout.Damage.fromProjectileValue(resolved.method_10574(RIGHT));
        }
        if (resolved.method_10573(LEFT, 99)) {
            policy.leftPresetDamage = DwGunLoadout.Damage.fromProjectileValue(resolved.method_10574(LEFT));
        }
        // A saved current-left damage overrides the resolved left damage when the loadout is not
        // shared and its left pool is in DEFAULT mode, checked against the mode name that
        // Pool.write stores.
        if (settings.method_10573("CurrentLeftDamage", 99) && !settings.method_10577("Shared")
                && "DEFAULT".equals(settings.method_10562("Left").method_10558("Mode"))) {
            policy.leftPresetDamage = new DwGunLoadout.Damage(
                    settings.method_10577("CurrentLeftCustom"), settings.method_10574("CurrentLeftDamage"));
        }
        // A missing resolved tag or flag reads as false, so nothing counts as blocked before
        // resolve has run.
        policy.presetPairBlocked = resolved.method_10577(BLOCKED);
    }
}
