/*
 * Carries a trap's primary position plus up to MAX_ANCHORS anchor positions, all as packed longs,
 * and moves them through a buffer. The compact constructor cleans every anchor list, including the
 * one built by read, so each instance holds 1..8 distinct, non-null anchors.
 */
package net.lorvifen.tacznpcfire;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_9129;

public record BoobyTrapMarkerSnapshot(long primaryPos, List<Long> anchorPositions) {
   public static final int MAX_ANCHORS = 8;

   public BoobyTrapMarkerSnapshot {
      // Deduplicate anchors, cap their number and fall back to the primary position
      List<Long> clean = new ArrayList<>();
      if (anchorPositions != null) {
         for (Long pos : anchorPositions) {
            if (pos != null && !clean.contains(pos)) {
               clean.add(pos);
               // The loop stops once it has MAX_ANCHORS distinct entries, so anything later in the
               // input is ignored.
               if (clean.size() >= MAX_ANCHORS) {
                  break;
               }
            }
         }
      }
      // An empty, null or all-null list (for example [null]) leaves clean empty, so the primary
      // position becomes the only anchor.
      if (clean.isEmpty()) {
         clean.add(primaryPos);
      }
      anchorPositions = List.copyOf(clean);
   }

   public static void write(class_9129 buf, BoobyTrapMarkerSnapshot marker) {
      buf.method_52974(marker.primaryPos);
      buf.method_53002(marker.anchorPositions.size());
      for (Long pos : marker.anchorPositions) {
         buf.method_52974(pos);
      }
   }

   public static BoobyTrapMarkerSnapshot read(class_9129 buf) {
      long primaryPos = buf.readLong();
      int count = buf.readInt();
      // A count outside 0..8 throws before any long is read. A count of 0 is accepted, and the
      // constructor then puts in the primary position.
      if (count < 0 || count > MAX_ANCHORS) {
         throw new IllegalArgumentException("Invalid booby-trap marker anchor count: " + count);
      }
      List<Long> anchors = new ArrayList<>(count);
      for (int index = 0; index < count; index++) {
         anchors.add(buf.readLong());
      }
      return new BoobyTrapMarkerSnapshot(primaryPos, anchors);
   }
}
