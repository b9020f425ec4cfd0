/*
 * Decides from a removal reason name whether a deployed mercenary's contract ends; only KILLED and
 * DISCARDED count as permanent, and any other name, null included, does not.
 */
package net.lorvifen.tacznpcfire;

final class MercenaryRemovalPolicy {
   private MercenaryRemovalPolicy() {
   }

   static boolean isPermanentRemoval(String removalReasonName) {
      return "KILLED".equals(removalReasonName) || "DISCARDED".equals(removalReasonName);
   }

   static boolean shouldEndContract(boolean physicallyDeployed, String removalReasonName) {
      return physicallyDeployed && isPermanentRemoval(removalReasonName);
   }

   /**
    * Prunes only when a deployed entity is missing from a loaded chunk and no transient unload
    * grace is active.
    */
   static boolean shouldPruneMissingContract(boolean physicallyDeployed, boolean entityFound, boolean lastKnownChunkLoaded, boolean transientUnloadGraceActive) {
      return physicallyDeployed && !entityFound && lastKnownChunkLoaded && !transientUnloadGraceActive;
   }
}
