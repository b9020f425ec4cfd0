/*
 * Cleans a list of NPC UUIDs for targeting: nulls and repeats are dropped, first-seen order is
 * kept, and the result is an unmodifiable list capped at maxTargets.
 */
package net.lorvifen.tacznpcfire;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

public final class MercenaryTargetSelectionPolicy {
   private MercenaryTargetSelectionPolicy() {
   }

   public static List<UUID> sanitize(List<UUID> npcUuids, int maxTargets) {
      if (npcUuids == null || npcUuids.isEmpty() || maxTargets <= 0) {
         return List.of();
      }

      LinkedHashSet<UUID> unique = new LinkedHashSet<>();
      for (UUID npcUuid : npcUuids) {
         if (npcUuid == null) {
            continue;
         }
         unique.add(npcUuid);
         // With maxTargets 2 and input A, A, null, B, C, the loop stops after B and returns A, B.
         if (unique.size() >= maxTargets) {
            break;
         }
      }
      return List.copyOf(unique);
   }
}
