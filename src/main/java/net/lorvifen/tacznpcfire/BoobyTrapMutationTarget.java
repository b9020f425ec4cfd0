/*
 * Pairs a trap id with a revision number, moving them through a buffer as a UUID followed by an
 * int.
 */
package net.lorvifen.tacznpcfire;

import java.util.UUID;

import net.minecraft.class_9129;

public record BoobyTrapMutationTarget(UUID id, int revision) {
   public static void write(class_9129 buf, BoobyTrapMutationTarget target) {
      buf.method_10797(target.id);
      buf.method_53002(target.revision);
   }

   public static BoobyTrapMutationTarget read(class_9129 buf) {
      return new BoobyTrapMutationTarget(buf.method_10790(), buf.readInt());
   }
}
