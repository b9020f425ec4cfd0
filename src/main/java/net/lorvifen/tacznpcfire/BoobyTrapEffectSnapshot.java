/*
 * Holds one potion-effect setting of a trap (an effect id, a duration in ticks and an amplifier)
 * and moves it through a buffer. Both write and read pass through normalize, so either side of the
 * buffer only sees values within the same bounds.
 */
package net.lorvifen.tacznpcfire;

import net.minecraft.class_9129;

public final class BoobyTrapEffectSnapshot {
   public static final int MAX_EFFECT_ID_CHARS = 128;
   public static final int MAX_EFFECTS = 8;

   public String effectId = "minecraft:slowness";
   public int durationTicks = 100;
   public int amplifier = 0;

   public BoobyTrapEffectSnapshot copy() {
      BoobyTrapEffectSnapshot copy = new BoobyTrapEffectSnapshot();
      copy.effectId = this.effectId;
      copy.durationTicks = this.durationTicks;
      copy.amplifier = this.amplifier;
      return copy;
   }

   /**
    * A null id becomes an empty string, and any other id is trimmed, lowercased and cut to 128
    * chars. The duration is clamped to 1..72000 and the amplifier to 0..254; for example, a
    * duration of 0 becomes 1 and an amplifier of 300 becomes 254.
    */
   public void normalize() {
      String id = this.effectId == null ? "" : this.effectId.trim().toLowerCase();
      this.effectId = id.length() <= MAX_EFFECT_ID_CHARS ? id : id.substring(0, MAX_EFFECT_ID_CHARS);
      this.durationTicks = Math.max(1, Math.min(72000, this.durationTicks));
      this.amplifier = Math.max(0, Math.min(254, this.amplifier));
   }

   public void write(class_9129 buf) {
      this.normalize();
      buf.method_10788(this.effectId, MAX_EFFECT_ID_CHARS);
      buf.method_53002(this.durationTicks);
      buf.method_53002(this.amplifier);
   }

   public static BoobyTrapEffectSnapshot read(class_9129 buf) {
      BoobyTrapEffectSnapshot value = new BoobyTrapEffectSnapshot();
      value.effectId = buf.method_10800(MAX_EFFECT_ID_CHARS);
      value.durationTicks = buf.readInt();
      value.amplifier = buf.readInt();
      value.normalize();
      return value;
   }
}
