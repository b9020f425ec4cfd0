/*
 * Clamps summon windup seconds to 0 through 60 and converts them at 20 ticks each, so 90 yields
 * 1200 ticks and negatives yield 0.
 */
package net.lorvifen.tacznpcfire;

public final class MercenarySummonWindupPolicy {
   public static final int DEFAULT_SECONDS = 1;
   public static final int MAX_SECONDS = 60;

   private MercenarySummonWindupPolicy() {
   }

   public static int normalizeSeconds(int seconds) {
      return Math.max(0, Math.min(MAX_SECONDS, seconds));
   }

   public static int ticksForSeconds(int seconds) {
      return normalizeSeconds(seconds) * 20;
   }
}
