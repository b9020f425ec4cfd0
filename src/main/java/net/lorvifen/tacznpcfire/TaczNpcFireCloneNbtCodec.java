/*
 * Copies an NPC's warfare persistent data into a "TaczNpcFire" sub-tag of a given entity tag, and
 * copies it back onto an entity later. write collects the string policy fields that the caller
 * names, plus a fixed set of compound entries, from WarfareEntityData. It stores them under
 * ROOT_KEY with Version 2. restore reads that block and writes each entry it finds back into the
 * entity's persistent data. Both methods walk the same COMPOUND_MAPPINGS list, so the same keys
 * travel in each direction.
 */
package net.lorvifen.tacznpcfire;

import java.util.List;

import net.lorvifen.warfare.fabric.persistence.WarfareEntityData;
import net.minecraft.class_1309;
import net.minecraft.class_2487;

final class TaczNpcFireCloneNbtCodec {
  static final String ROOT_KEY = "TaczNpcFire";

  private static final String VERSION_KEY = "Version";
  private static final String POLICY_KEY = "Policy";
  /**
   * Type ids passed to method_10573, so a key is only carried over when it holds a string or a
   * compound; a key of any other type is skipped silently.
   */
  private static final int STRING_TAG = 8;
  private static final int COMPOUND_TAG = 10;

  /**
   * Each entry pairs the key in persistent data with its key under ROOT_KEY. Adding an entry here
   * covers both write and restore.
   */
  private static final List<CompoundMapping> COMPOUND_MAPPINGS = List.of(
      new CompoundMapping("tacznpcfire.rangedWeapon", "RangedWeapon"),
      new CompoundMapping("tacznpcfire.offhandWeapon", "OffhandWeapon"),
      new CompoundMapping("lorvifen_warfare.gunLoadout", "GunLoadout"),
      new CompoundMapping("tacznpcfire.meleeWeapon", "MeleeWeapon"),
      new CompoundMapping("tacznpcfire.rangedWeaponPool", "RangedWeaponPool"),
      new CompoundMapping("tacznpcfire.meleeWeaponPool", "MeleeWeaponPool"),
      new CompoundMapping("tacznpcfire.skinPool", "SkinPool"),
      new CompoundMapping("tacznpcfire.armorPool", "ArmorPool")
  );

  private TaczNpcFireCloneNbtCodec() {}

  static void write(class_1309 entity, class_2487 entityTag, List<String> policyFields) {
    if (entity == null || entityTag == null) return;
    class_2487 persistent = WarfareEntityData.get(entity);
    class_2487 root = new class_2487();
    boolean changed = false;

    class_2487 policy = new class_2487();
    for (String field : policyFields) {
      if (persistent.method_10573(field, STRING_TAG)) {
        policy.method_10582(field, persistent.method_10558(field));
      }
    }
    // An empty policy compound is not stored, and on its own it does not mark the block as
    // changed.
    if (!policy.method_33133()) {
      root.method_10566(POLICY_KEY, policy);
      changed = true;
    }

    for (CompoundMapping mapping : COMPOUND_MAPPINGS) {
      if (!persistent.method_10573(mapping.persistentKey, COMPOUND_TAG)) continue;
      root.method_10566(mapping.cloneKey, persistent.method_10562(mapping.persistentKey).method_10553());
      changed = true;
    }

    // When no policy field and no mapped compound was found, any existing ROOT_KEY entry on
    // entityTag is removed rather than left in place. Version is only written together with real
    // data.
    if (changed) {
      root.method_10569(VERSION_KEY, 2);
      entityTag.method_10566(ROOT_KEY, root);
    } else {
      entityTag.method_10551(ROOT_KEY);
    }
  }

  static void restore(class_1309 entity, class_2487 entityTag, List<String> policyFields) {
    // Only acts when ROOT_KEY holds a compound. Version is not checked. Keys absent from the block
    // leave the entity's current values untouched, so this merges rather than replaces.
    if (entity == null || entityTag == null || !entityTag.method_10573(ROOT_KEY, COMPOUND_TAG)) return;

    class_2487 root = entityTag.method_10562(ROOT_KEY);
    class_2487 persistent = WarfareEntityData.get(entity);

    if (root.method_10573(POLICY_KEY, COMPOUND_TAG)) {
      class_2487 policy = root.method_10562(POLICY_KEY);
      // Only fields in the caller's list are restored; extra fields in the stored policy are
      // ignored.
      for (String field : policyFields) {
        if (policy.method_10573(field, STRING_TAG)) {
          persistent.method_10582(field, policy.method_10558(field));
        }
      }
    }

    for (CompoundMapping mapping : COMPOUND_MAPPINGS) {
      if (!root.method_10573(mapping.cloneKey, COMPOUND_TAG)) continue;
      persistent.method_10566(mapping.persistentKey, root.method_10562(mapping.cloneKey).method_10553());
    }
  }

  private record CompoundMapping(String persistentKey, String cloneKey) {
  }
}
