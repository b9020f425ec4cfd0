/*
 * Computes a horizontal x/z offset for a numbered follower slot, placed behind the owner's yaw by
 * default or ahead of it when front is set. Slot 0 sits centered, and later slots fill alternating
 * negative and positive side pairs in rows that step outward and farther away.
 */
package net.lorvifen.tacznpcfire;

final class MercenaryFormationPolicy {
   private static final double FIRST_ROW_BACK = 2.75D;
   private static final double FIRST_ROW_FRONT = 3.75D;
   private static final double ROW_BACK_STEP = 2.25D;
   private static final double SIDE_STEP = 1.65D;

   private MercenaryFormationPolicy() {
   }

   static Offset offsetForSlot(int requestedSlot, float ownerYawDegrees) {
      return offsetForSlot(requestedSlot, ownerYawDegrees, false);
   }

   static Offset offsetForSlot(int requestedSlot, float ownerYawDegrees, boolean front) {
      int slot = Math.max(0, requestedSlot);
      int pairedSlot = Math.max(0, slot - 1);
      int row = slot == 0 ? 0 : pairedSlot / 2;
      double longitudinal = (front ? FIRST_ROW_FRONT : FIRST_ROW_BACK) + row * ROW_BACK_STEP;
      // Slot 3, for example, gives pairedSlot 2 and row 1, so it sits 5.0 out (2.75 + 2.25) and
      // 3.3 to the negative side; negative slots clamp to slot 0.
      double side = slot == 0 ? 0.0D : (pairedSlot % 2 == 0 ? -1.0D : 1.0D) * (row + 1) * SIDE_STEP;
      double yaw = Math.toRadians(ownerYawDegrees);
      double forwardX = -Math.sin(yaw);
      double forwardZ = Math.cos(yaw);
      double rightX = Math.cos(yaw);
      double rightZ = Math.sin(yaw);
      double direction = front ? 1.0D : -1.0D;
      return new Offset(direction * forwardX * longitudinal + rightX * side, direction * forwardZ * longitudinal + rightZ * side);
   }

   record Offset(double x, double z) {
   }
}
