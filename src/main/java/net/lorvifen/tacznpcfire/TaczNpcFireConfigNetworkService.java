/*
 * Server-side handling for an NPC configuration screen. Each request looks up the NPC by entity id
 * in the sender's world and rejects anything that is not a living NPC, with a chat message to the
 * sender. loadForOpen returns the stored policy snapshot. save sanitizes the submitted snapshot
 * and records the previous state before writing it. It then applies any inventory slot selections,
 * adjusts the NPC's main hand and sends network signals to clients. Slot arguments use -1 for "no
 * new selection", -2 for "clear" and a non-negative value for an inventory slot.
 */
package net.lorvifen.tacznpcfire;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

public final class TaczNpcFireConfigNetworkService {
  private TaczNpcFireConfigNetworkService() {
  }

  /**
   * Returns null when sender is null, the id matches no entity, the entity is not living, or
   * DwNpcActorApi does not treat it as an NPC.
   */
  public static class_1309 findNpc(class_3222 sender, int entityId) {
    if (sender == null) return null;
    class_1297 entity = sender.method_51469().method_8469(entityId);
    return entity instanceof class_1309 living && DwNpcActorApi.isNpc(living) ? living : null;
  }

  public static TaczNpcFirePolicySnapshot loadForOpen(class_3222 sender, int entityId) {
    class_1309 npc = findNpc(sender, entityId);
    // The error message is only sent when there is a sender to receive it.
    if (sender == null || npc == null) {
      if (sender != null) {
        sender.method_7353(TaczNpcFireText.literal("lorvifen_warfare: target is not a supported NPC."), false);
      }
      return null;
    }
    if (!TaczNpcFirePolicyStore.isSupportedCustomNpcPlayerModel(npc)) {
      sender.method_7353(TaczNpcFireText.literal("lorvifen_warfare: only Steve/Alex CustomNPCs player models are supported."), false);
      return null;
    }
    // Notifies the mod with the NPC before its snapshot is read; close makes the same call when
    // the screen is dismissed.
    TaczNpcFireMod.onGuiPolicySaved(npc);
    return TaczNpcFirePolicyStore.loadForUi(npc);
  }

  public static void close(class_3222 sender, int entityId) {
    class_1309 npc = findNpc(sender, entityId);
    if (npc != null) {
      TaczNpcFireMod.onGuiPolicySaved(npc);
    }
  }

  public static boolean isManaged(class_3222 sender, int entityId) {
    class_1309 npc = findNpc(sender, entityId);
    return npc != null && TaczNpcFirePolicyStore.isManaged(npc);
  }

  /**
   * 按配置中的默认移动速度缩放 NPC 动画速度。
   */
  public static float managedWalkAnimationSpeed(class_1309 npc) {
    double defaultWalkSpeed = TaczNpcFirePolicyStore.readDouble(
        npc, "tacznpcfire.defaultWalkSpeed",
        5.0);
    // Non-finite, zero or negative speeds fall back to normal speed. For example, 10.0 gives a
    // ratio of 2.0, 20.0 gives 4.0 which is clamped to 3.0, and 0.5 gives 0.1 which is raised to
    // 0.2.
    if (!Double.isFinite(defaultWalkSpeed) || defaultWalkSpeed <= 0.0D) return 1.0F;
    float ratio = (float) (defaultWalkSpeed / 5.0);
    // A very large finite double can become float infinity after the cast, for example 1e300 /
    // 5.0, hence the second check.
    if (!Float.isFinite(ratio)) return 1.0F;
    return Math.max(0.2F, Math.min(3.0F, ratio));
  }

  public static void save(
      class_3222 sender,
      int entityId,
      TaczNpcFirePolicySnapshot snapshot,
      int selectedGunSlot,
      int selectedMeleeSlot
  ) {
    class_1309 npc = findNpc(sender, entityId);
    if (sender == null || npc == null) {
      if (sender != null) {
        sender.method_7353(TaczNpcFireText.literal("lorvifen_warfare: save target is not a supported NPC."), false);
      }
      return;
    }
    // The player-model check only applies when the save enables management, so disabling is
    // allowed for any NPC.
    if (snapshot.taczFireNpc && !TaczNpcFirePolicyStore.isSupportedCustomNpcPlayerModel(npc)) {
      sender.method_7353(TaczNpcFireText.literal("lorvifen_warfare: only Steve/Alex CustomNPCs player models are supported."), false);
      return;
    }

    sanitizeWeaponSelections(snapshot);
    // Runs after sanitizing, and compares against the snapshot currently stored on the NPC under
    // the current server settings.
    ServerAiFeatureFields.preserveDisabled(snapshot, TaczNpcFirePolicyStore.loadForUi(npc), ServerAiSettings.current());

    // The previous state must be read before the store is written at the save call, because the
    // change flags below compare against it.
    boolean previousManaged = TaczNpcFirePolicyStore.isManaged(npc);
    int previousStance = TaczNpcFirePolicyStore.readInt(npc, "tacznpcfire.stance", snapshot.stance);
    // The ranged weapon held before this save is captured now so it can be written back over the
    // snapshot's value when the runtime gun is preserved.
    class_1799 runtimeRanged = TaczNpcFirePolicyStore.loadRangedWeapon(npc).method_46651(1);
    class_1799 previousMelee = TaczNpcFirePolicyStore.loadMeleeWeapon(npc).method_46651(1);
    // An offhand weapon that fails the eligibility check is replaced with an empty stack before
    // the loadout is resolved.
    if (!DwGunLoadout.eligible(snapshot.storedOffhandWeapon, true)) snapshot.storedOffhandWeapon = class_1799.field_8037;
    DwGunLoadoutState.resolve(npc, snapshot);
    boolean preserveRangedRuntime = ConfigSaveRuntimePolicy.preserveRangedRuntime(
        selectedGunSlot != -1,
        ManagedWeaponClassifier.sameConfiguredGun(runtimeRanged, snapshot.storedRangedWeapon)
    );
    boolean rangedChanged = !preserveRangedRuntime;
    // Any melee slot request counts as a change, even one that later fails or clears, as does a
    // configured melee that differs from the previous one.
    boolean meleeChanged = selectedMeleeSlot != -1
        || !sameConfiguredMelee(previousMelee, snapshot.storedMeleeWeapon);
    boolean managementChanged = previousManaged != snapshot.taczFireNpc;
    boolean stanceChanged = previousStance != snapshot.stance;

    TaczNpcFirePolicyStore.save(npc, snapshot);
    if (preserveRangedRuntime) {
      TaczNpcFirePolicyStore.saveRangedWeapon(npc, runtimeRanged);
    }
    TaczNpcFireNetwork.sendManagedState(npc, snapshot.taczFireNpc);

    // With management off, the slot selections, hand changes and switch signals below are all
    // skipped.
    if (!snapshot.taczFireNpc) {
      TaczNpcFireMod.onGuiPolicySaved(npc);
      sender.method_7353(TaczNpcFireText.literal("lorvifen_warfare mode disabled for this NPC."), false);
      return;
    }

    class_1799 storedRanged = TaczNpcFirePolicyStore.loadRangedWeapon(npc);
    // Captured before any clear, so the main-hand check further down can compare against the
    // weapon that was configured before.
    class_1799 previousRangedWeapon = storedRanged.method_46651(1);
    boolean clearedRanged = false;
    boolean clearedMelee = false;
    if (selectedGunSlot == -2) {
      clearedRanged = true;
      storedRanged = class_1799.field_8037;
      TaczNpcFirePolicyStore.saveRangedWeapon(npc, storedRanged);
      TaczNpcFirePolicyStore.saveRangedWeaponPool(npc, List.of());
      sender.method_7353(TaczNpcFireText.literal("lorvifen_warfare ranged weapon removed."), false);
    } else if (selectedGunSlot >= 0) {
      class_1799 selectedWeapon = selectedGun(sender, selectedGunSlot);
      // An out-of-range slot, an empty slot or a non-gun gives an empty stack here. storedRanged
      // then keeps the loaded value.
      if (selectedWeapon.method_7960()) {
        sender.method_7353(TaczNpcFireText.literal("lorvifen_warfare: selected ranged slot no longer has a TACZ gun."), false);
      } else {
        storedRanged = selectedWeapon.method_46651(1);
        TaczNpcFirePolicyStore.saveRangedWeaponSelection(npc, storedRanged);
        // The ranged pool is replaced by a single entry for the chosen gun.
        TaczNpcFirePolicyStore.saveRangedWeaponPool(npc, List.of(new TaczNpcFirePolicySnapshot.WeaponPoolEntry(storedRanged, 10000)));
        sender.method_7353(TaczNpcFireText.literal("lorvifen_warfare ranged weapon set: " + selectedWeapon.method_7954().getString()), false);
      }
    }

    class_1799 storedMelee = TaczNpcFirePolicyStore.loadMeleeWeapon(npc);
    class_1799 previousMeleeWeapon = storedMelee.method_46651(1);
    if (selectedMeleeSlot == -2) {
      clearedMelee = true;
      storedMelee = class_1799.field_8037;
      TaczNpcFirePolicyStore.saveMeleeWeapon(npc, storedMelee);
      TaczNpcFirePolicyStore.saveMeleeWeaponPool(npc, List.of());
      sender.method_7353(TaczNpcFireText.literal("lorvifen_warfare melee weapon removed."), false);
    } else if (selectedMeleeSlot >= 0) {
      class_1799 selectedWeapon = selectedMelee(sender, selectedMeleeSlot);
      if (selectedWeapon.method_7960()) {
        sender.method_7353(TaczNpcFireText.literal("lorvifen_warfare: selected melee slot is empty or a TACZ gun."), false);
      } else {
        storedMelee = selectedWeapon.method_46651(1);
        TaczNpcFirePolicyStore.saveMeleeWeapon(npc, storedMelee);
        TaczNpcFirePolicyStore.saveMeleeWeaponPool(npc, List.of(new TaczNpcFirePolicySnapshot.WeaponPoolEntry(storedMelee, 10000)));
        sender.method_7353(TaczNpcFireText.literal("lorvifen_warfare melee weapon set: " + selectedWeapon.method_7954().getString()), false);
      }
    }

    // The main hand is only emptied when a weapon was cleared and the NPC holds the same item type
    // as the weapon removed. An unrelated held item is kept.
    if ((clearedRanged && isSameItem(npc.method_6047(), previousRangedWeapon))
        || (clearedMelee && isSameItem(npc.method_6047(), previousMeleeWeapon))) {
      npc.method_6122(class_1268.field_5808, class_1799.field_8037);
    }

    // This flag gates both the stance-based hand update and the switch signal below.
    boolean visualChanged = ConfigSaveRuntimePolicy.visualStateChanged(
        managementChanged, stanceChanged, rangedChanged, meleeChanged);
    applySavedStance(
        npc, snapshot, storedRanged, storedMelee, clearedRanged, visualChanged, rangedChanged, meleeChanged);
    TaczNpcFireMod.onGuiPolicySaved(
        npc,
        ConfigSaveRuntimePolicy.resetRangedRuntime(managementChanged, stanceChanged, rangedChanged));
    if (visualChanged) {
      class_1799 main = npc.method_6047();
      // A gun in the main hand is announced with that stack; otherwise an empty stack is sent with
      // a shorter timing value.
      if (ManagedWeaponClassifier.isAnyGun(main)) {
        TaczNpcFireNetwork.sendWeaponSwitchSignal(npc, 0, 1, 450L, 0L, main);
      } else {
        TaczNpcFireNetwork.sendWeaponSwitchSignal(npc, 0, 0, 250L, 0L, class_1799.field_8037);
      }
    }
    sender.method_7353(TaczNpcFireText.literal("lorvifen_warfare settings saved to NPC persistent data."), false);
  }

  private static void applySavedStance(
      class_1309 npc,
      TaczNpcFirePolicySnapshot snapshot,
      class_1799 storedRanged,
      class_1799 storedMelee,
      boolean clearedRanged,
      boolean visualChanged,
      boolean rangedChanged,
      boolean meleeChanged
  ) {
    // Stances 0 and 4 empty the main hand, and stance 2 equips the melee weapon. Any other stance
    // equips the ranged weapon. Nothing changes unless visualChanged is true.
    if (!visualChanged) return;
    if (snapshot.stance == 0
        || snapshot.stance == 4) {
      npc.method_6122(class_1268.field_5808, class_1799.field_8037);
      return;
    }
    if (snapshot.stance == 2) {
      // The melee stack is re-equipped only when melee changed or the held item type differs. An
      // empty stored melee empties the hand.
      if (meleeChanged || !isSameItem(npc.method_6047(), storedMelee)) {
        npc.method_6122(class_1268.field_5808,
            storedMelee.method_7960() ? class_1799.field_8037 : storedMelee.method_46651(1));
      }
      return;
    }
    // If ranged did not change and the NPC already holds the configured gun, the hand is left
    // alone. An empty stored gun only empties the hand after a clear or change.
    if (rangedChanged || !ManagedWeaponClassifier.sameConfiguredGun(npc.method_6047(), storedRanged)) {
      if (!storedRanged.method_7960()) {
        npc.method_6122(class_1268.field_5808, storedRanged.method_46651(1));
      } else if (clearedRanged || rangedChanged) {
        npc.method_6122(class_1268.field_5808, class_1799.field_8037);
      }
    }
  }

  private static boolean sameConfiguredMelee(class_1799 left, class_1799 right) {
    boolean leftEmpty = left == null || left.method_7960();
    boolean rightEmpty = right == null || right.method_7960();
    // Two empty or null stacks match, while exactly one empty stack never matches. Only two
    // non-empty stacks reach the melee matcher.
    if (leftEmpty || rightEmpty) return leftEmpty && rightEmpty;
    return MeleeWeaponStackMatcher.sameConfiguredStack(left, right);
  }

  private static boolean isSameItem(class_1799 left, class_1799 right) {
    // Compares item type only. Null or empty stacks on either side always give false, so two empty
    // stacks are not "the same" here.
    return left != null && right != null && !left.method_7960() && !right.method_7960()
        && left.method_7909() == right.method_7909();
  }

  private static class_1799 selectedGun(class_3222 sender, int selectedGunSlot) {
    // Slots outside the sender's inventory size yield an empty stack, which save reports to the
    // player as a missing weapon.
    if (sender == null || selectedGunSlot < 0 || selectedGunSlot >= sender.method_31548().method_5439()) {
      return class_1799.field_8037;
    }
    class_1799 stack = sender.method_31548().method_5438(selectedGunSlot);
    return ManagedWeaponClassifier.isSupportedRangedGun(stack) ? stack : class_1799.field_8037;
  }

  private static class_1799 selectedMelee(class_3222 sender, int selectedMeleeSlot) {
    if (sender == null || selectedMeleeSlot < 0 || selectedMeleeSlot >= sender.method_31548().method_5439()) {
      return class_1799.field_8037;
    }
    class_1799 stack = sender.method_31548().method_5438(selectedMeleeSlot);
    return ManagedWeaponClassifier.isMeleeCandidate(stack) ? stack : class_1799.field_8037;
  }

  private static void sanitizeWeaponSelections(TaczNpcFirePolicySnapshot snapshot) {
    if (snapshot == null) return;
    DwGunLoadout loadout = snapshot.gunLoadout;
    // Left-hand entries that are not valid offhand weapons are dropped before the percentages are
    // normalized.
    loadout.currentLeftWeapons.removeIf(entry -> !DwGunLoadout.isCurrentOffhandWeapon(entry.stack));
    TaczNpcFirePolicySnapshot.normalizeWeaponPoolPercent(loadout.currentLeftWeapons);
    // In a non-shared loadout whose left side is in DEFAULT mode, a non-empty left list that does
    // not contain the stored offhand gun makes its first entry the offhand weapon.
    if (!loadout.shared && loadout.left.mode == DwGunLoadout.Mode.DEFAULT
        && !loadout.currentLeftWeapons.isEmpty()
        && loadout.currentLeftWeapons.stream().noneMatch(entry ->
            ManagedWeaponClassifier.sameConfiguredGun(entry.stack, snapshot.storedOffhandWeapon))) {
      snapshot.storedOffhandWeapon = loadout.currentLeftWeapons.get(0).stack.method_46651(1);
    }
    snapshot.rangedWeaponPool = sanitizeWeaponPool(snapshot.rangedWeaponPool, true);
    snapshot.meleeWeaponPool = sanitizeWeaponPool(snapshot.meleeWeaponPool, false);
    // An invalid stored weapon falls back to the first pool entry, or to an empty stack when the
    // pool is empty.
    if (!ManagedWeaponClassifier.isSupportedRangedGun(snapshot.storedRangedWeapon)) {
      snapshot.storedRangedWeapon = firstPoolStack(snapshot.rangedWeaponPool);
    }
    if (!ManagedWeaponClassifier.isMeleeCandidate(snapshot.storedMeleeWeapon)) {
      snapshot.storedMeleeWeapon = firstPoolStack(snapshot.meleeWeaponPool);
    }
  }

  private static java.util.List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> sanitizeWeaponPool(
      java.util.List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> source, boolean ranged) {
    ArrayList<TaczNpcFirePolicySnapshot.WeaponPoolEntry> clean = new ArrayList<>();
    if (source != null) {
      for (TaczNpcFirePolicySnapshot.WeaponPoolEntry entry : source) {
        // Null entries, null or empty stacks, and stacks that fail the ranged or melee check are
        // dropped. Survivors are added through entry.copy() and then passed to cleanWeaponPool.
        if (entry == null || entry.stack == null || entry.stack.method_7960()) continue;
        boolean valid = ranged
            ? ManagedWeaponClassifier.isSupportedRangedGun(entry.stack)
            : ManagedWeaponClassifier.isMeleeCandidate(entry.stack);
        if (valid) clean.add(entry.copy());
      }
    }
    return TaczNpcFirePolicySnapshot.cleanWeaponPool(clean, class_1799.field_8037);
  }

  private static class_1799 firstPoolStack(java.util.List<TaczNpcFirePolicySnapshot.WeaponPoolEntry> pool) {
    // An empty pool, or a null first entry, yields an empty stack instead of an exception.
    if (pool == null || pool.isEmpty() || pool.get(0) == null) return class_1799.field_8037;
    return pool.get(0).stack.method_46651(1);
  }

}
