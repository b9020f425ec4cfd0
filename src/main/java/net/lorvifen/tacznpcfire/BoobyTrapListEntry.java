/*
 * Summarises one trap as a list row: id, names, dimension, packed position, type, the enabled and
 * armed flags, revision and one of the STATUS_ codes. write and read serialise it field by field
 * through a buffer.
 */
package net.lorvifen.tacznpcfire;

import java.util.UUID;

import net.minecraft.class_9129;

public record BoobyTrapListEntry(UUID id, String displayName, String blockName, String dimensionId, long primaryPos,
                                 int type, boolean enabled, boolean armed, int revision, int status) {
   public static final int STATUS_ACTIVE = 0;
   public static final int STATUS_DISABLED = 1;
   public static final int STATUS_UNLOADED = 2;
   public static final int STATUS_STALE = 3;
   public static final int STATUS_PENDING = 4;
   public static final int STATUS_MISSING_DEPENDENCY = 5;

   /**
    * Strings are cut to the same limits that read passes in (64, 128 and 128), so an over-long
    * name is shortened rather than rejected. The field order here must match read exactly.
    */
   public static void write(class_9129 buf, BoobyTrapListEntry entry) {
      buf.method_10797(entry.id);
      buf.method_10788(bounded(entry.displayName, 64), 64);
      buf.method_10788(bounded(entry.blockName, 128), 128);
      buf.method_10788(bounded(entry.dimensionId, 128), 128);
      buf.method_52974(entry.primaryPos);
      buf.method_53002(entry.type);
      buf.method_52964(entry.enabled);
      buf.method_52964(entry.armed);
      buf.method_53002(entry.revision);
      buf.method_53002(entry.status);
   }

   public static BoobyTrapListEntry read(class_9129 buf) {
      return new BoobyTrapListEntry(buf.method_10790(), buf.method_10800(64), buf.method_10800(128), buf.method_10800(128),
         buf.readLong(), buf.readInt(), buf.readBoolean(), buf.readBoolean(), buf.readInt(), buf.readInt());
   }

   /**
    * Null becomes an empty string. For example, a 70-char name with max 64 keeps only its first 64
    * chars.
    */
   private static String bounded(String value, int max) {
      String safe = value == null ? "" : value;
      return safe.length() <= max ? safe : safe.substring(0, max);
   }
}
