/*
 * Holds the full editable setup of one trap: identity and location, type and trigger,
 * password-door rules, failure handling, explosion, knockback, potion-effect and grenade settings,
 * plus the lists of effects and throwable choices. normalize clamps the numeric settings, bounds
 * every string, trims the lists and applies the rules that tie one field to another. write calls
 * normalize before serialising and read calls it after deserialising, so a snapshot leaving either
 * method is within range. copy gives an independent snapshot whose effect list holds fresh effect
 * objects.
 */
package net.lorvifen.tacznpcfire;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_9129;

public final class BoobyTrapSnapshot {
   /**
    * Type codes. normalize clamps type to 0..4, and isPasswordType treats codes 0 and 2 as
    * password types.
    */
   public static final int TYPE_PASSWORD_DOOR = 0;
   public static final int TYPE_INSTANT_EXPLOSION = 1;
   public static final int TYPE_PASSWORD_CONTAINER = 2;
   public static final int TYPE_DELAYED_EXPLOSION = 3;
   public static final int TYPE_LRT_GRENADE = 4;

   /**
    * normalize forces password types to TRIGGER_INTERACT, whatever triggerMode held.
    */
   public static final int TRIGGER_INTERACT = 0;
   public static final int TRIGGER_STEP_ON = 1;

   public static final int PASSWORD_PIN = 0;
   public static final int PASSWORD_TEXT = 1;

   public static final int ENTRANCE_FRONT = 0;
   public static final int ENTRANCE_BACK = 1;
   public static final int ENTRANCE_BOTH = 2;

   public static final int EXIT_FREE = 0;
   public static final int EXIT_PASSWORD = 1;
   public static final int EXIT_DENY = 2;

   public static final int CLOSE_TIMER = 0;
   public static final int CLOSE_AFTER_PASSAGE = 1;
   public static final int CLOSE_MANUAL = 2;

   public static final int FAILURE_MESSAGE = 0;
   public static final int FAILURE_DAMAGE = 1;
   public static final int FAILURE_EXPLOSION = 2;

   /**
    * These codes are shared by knockbackTarget and effectTarget; normalize clamps both to 0..2.
    */
   public static final int TARGET_TRIGGERING_PLAYER = 0;
   public static final int TARGET_ALL_PLAYERS = 1;
   public static final int TARGET_ALL_LIVING = 2;

   /**
    * Codes for grenadeLaunchMode. normalize clamps grenadeYaw and grenadePitch whatever the mode
    * is.
    */
   public static final int GRENADE_TARGET_PLAYER = 0;
   public static final int GRENADE_CLICKED_FACE = 1;
   public static final int GRENADE_FIXED_DIRECTION = 2;

   /**
    * These limits bound both the strings normalize produces and the lengths read accepts. For
    * example, a 70-char display name is cut to 64 before write sends it.
    */
   public static final int MAX_NAME_CHARS = 64;
   public static final int MAX_DIMENSION_CHARS = 128;
   public static final int MAX_BLOCK_NAME_CHARS = 128;
   public static final int MAX_PASSWORD_CHARS = 64;
   public static final int MAX_THROWABLE_ID_CHARS = 128;
   public static final int MAX_THROWABLE_CHOICES = 64;

   public UUID id = new UUID(0L, 0L);
   public String dimensionId = "minecraft:overworld";
   public long primaryPos = 0L;
   public int revision = 0;
   public boolean persisted = false;
   public String displayName = "Booby Trap";
   public String blockName = "minecraft:air";
   /**
    * normalize treats this as a five-bit mask: it keeps only bits 0..4 (31 sets all five) and
    * replaces an empty mask with 2.
    */
   public int availableTypes = 31;
   /**
    * The default of 1 is TYPE_INSTANT_EXPLOSION. With that type, normalize forces delayTicks to 0.
    */
   public int type = 1;
   public int triggerMode = 0;
   public boolean enabled = true;
   public boolean armed = false;
   public UUID ownerUuid = new UUID(0L, 0L);
   public boolean passwordConfigured = false;
   /**
    * Sent as a string of at most 64 chars. normalize turns null or blank into an empty string.
    */
   public String passwordChange = "";
   public boolean clearPassword = false;
   public int passwordMode = 0;
   public boolean caseSensitive = true;
   public int entranceMode = 0;
   public int exitPolicy = 0;
   public int closeMode = 1;
   public int autoCloseSeconds = 5;
   public int maxAttempts = 3;
   public int attemptWindowSeconds = 30;
   public int lockoutSeconds = 10;
   public int failureAction = 0;
   /**
    * Clamped to 0..100, so unlike the two explosion powers it may be 0.
    */
   public float failureDamage = 6.0F;
   public float failureExplosionPower = 3.0F;
   public boolean failureBlockDamage = false;
   public boolean failureFire = false;
   public boolean failureRemovesTrap = false;
   public float explosionPower = 4.0F;
   public boolean explosionBlockDamage = true;
   public boolean explosionFire = false;
   public boolean oneShot = true;
   public int cooldownSeconds = 10;
   public boolean removeBlockAfterTrigger = false;
   public int delayTicks = 0;
   public boolean warningSound = true;
   public boolean warningParticles = true;
   public boolean knockbackEnabled = false;
   public int knockbackTarget = 0;
   public float knockbackHorizontal = 1.8F;
   public float knockbackVertical = 0.8F;
   public float effectRadius = 6.0F;
   public int effectTarget = 0;
   public boolean effectParticles = true;
   /**
    * The list is final, so copy and read fill it rather than replace it. normalize caps it at
    * MAX_EFFECTS and drops null entries.
    */
   public final List<BoobyTrapEffectSnapshot> potionEffects = new ArrayList<>();
   public String grenadeThrowableId = "lrtactical:m67";
   public int grenadeFuseTicks = 100;
   public float grenadePower = 1.1F;
   public float grenadeAngle = 65.0F;
   public int grenadeLaunchMode = 0;
   public float grenadeYaw = 0.0F;
   public float grenadePitch = 0.0F;
   public int grenadeCount = 1;
   /**
    * The list is final like potionEffects. normalize caps it at 64 entries and bounds each id to
    * 128 chars.
    */
   public final List<String> availableThrowableIds = new ArrayList<>();
   public boolean pending = false;
   public boolean ownerBypass = true;
   public boolean breakProtection = false;
   public boolean redstoneBypass = false;

   public static BoobyTrapSnapshot defaults() {
      return new BoobyTrapSnapshot();
   }

   /**
    * UUID and String fields are copied by reference; both types are immutable, so this ties
    * nothing between the two snapshots.
    */
   public BoobyTrapSnapshot copy() {
      BoobyTrapSnapshot copy = new BoobyTrapSnapshot();
      copy.id = this.id;
      copy.dimensionId = this.dimensionId;
      copy.primaryPos = this.primaryPos;
      copy.revision = this.revision;
      copy.persisted = this.persisted;
      copy.displayName = this.displayName;
      copy.blockName = this.blockName;
      copy.availableTypes = this.availableTypes;
      copy.type = this.type;
      copy.triggerMode = this.triggerMode;
      copy.enabled = this.enabled;
      copy.armed = this.armed;
      copy.ownerUuid = this.ownerUuid;
      copy.passwordConfigured = this.passwordConfigured;
      copy.passwordChange = this.passwordChange;
      copy.clearPassword = this.clearPassword;
      copy.passwordMode = this.passwordMode;
      copy.caseSensitive = this.caseSensitive;
      copy.entranceMode = this.entranceMode;
      copy.exitPolicy = this.exitPolicy;
      copy.closeMode = this.closeMode;
      copy.autoCloseSeconds = this.autoCloseSeconds;
      copy.maxAttempts = this.maxAttempts;
      copy.attemptWindowSeconds = this.attemptWindowSeconds;
      copy.lockoutSeconds = this.lockoutSeconds;
      copy.failureAction = this.failureAction;
      copy.failureDamage = this.failureDamage;
      copy.failureExplosionPower = this.failureExplosionPower;
      copy.failureBlockDamage = this.failureBlockDamage;
      copy.failureFire = this.failureFire;
      copy.failureRemovesTrap = this.failureRemovesTrap;
      copy.explosionPower = this.explosionPower;
      copy.explosionBlockDamage = this.explosionBlockDamage;
      copy.explosionFire = this.explosionFire;
      copy.oneShot = this.oneShot;
      copy.cooldownSeconds = this.cooldownSeconds;
      copy.removeBlockAfterTrigger = this.removeBlockAfterTrigger;
      copy.delayTicks = this.delayTicks;
      copy.warningSound = this.warningSound;
      copy.warningParticles = this.warningParticles;
      copy.knockbackEnabled = this.knockbackEnabled;
      copy.knockbackTarget = this.knockbackTarget;
      copy.knockbackHorizontal = this.knockbackHorizontal;
      copy.knockbackVertical = this.knockbackVertical;
      copy.effectRadius = this.effectRadius;
      copy.effectTarget = this.effectTarget;
      copy.effectParticles = this.effectParticles;
      // Each non-null effect gets its own copy, so editing an effect in one snapshot leaves the
      // other unchanged. Null entries are not carried over.
      for (BoobyTrapEffectSnapshot effect : this.potionEffects) {
         if (effect != null) {
            copy.potionEffects.add(effect.copy());
         }
      }
      copy.grenadeThrowableId = this.grenadeThrowableId;
      copy.grenadeFuseTicks = this.grenadeFuseTicks;
      copy.grenadePower = this.grenadePower;
      copy.grenadeAngle = this.grenadeAngle;
      copy.grenadeLaunchMode = this.grenadeLaunchMode;
      copy.grenadeYaw = this.grenadeYaw;
      copy.grenadePitch = this.grenadePitch;
      copy.grenadeCount = this.grenadeCount;
      // The copy's own final list receives the same strings, so adding or removing ids later
      // affects only one snapshot.
      copy.availableThrowableIds.addAll(this.availableThrowableIds);
      copy.pending = this.pending;
      copy.ownerBypass = this.ownerBypass;
      copy.breakProtection = this.breakProtection;
      copy.redstoneBypass = this.redstoneBypass;
      return copy;
   }

   /**
    * Works in place and returns nothing. Both write and read depend on it to keep every field
    * within the ranges below, and to keep list sizes within the counts that read accepts.
    */
   public void normalize() {
      this.id = this.id == null ? new UUID(0L, 0L) : this.id;
      this.ownerUuid = this.ownerUuid == null ? new UUID(0L, 0L) : this.ownerUuid;
      this.dimensionId = bounded(this.dimensionId, MAX_DIMENSION_CHARS, "minecraft:overworld");
      this.displayName = bounded(this.displayName, MAX_NAME_CHARS, "Booby Trap");
      this.blockName = bounded(this.blockName, MAX_BLOCK_NAME_CHARS, "minecraft:air");
      this.passwordChange = bounded(this.passwordChange, MAX_PASSWORD_CHARS, "");
      // Only the low five bits survive. For example, 37 (bits 0, 2 and 5) becomes 5, while 32
      // becomes 0 and so falls back to 2.
      this.availableTypes &= 31;
      if (this.availableTypes == 0) {
         this.availableTypes = 2;
      }
      // type is clamped before the password check. For example, -1 becomes 0, a password door, and
      // that then forces interact triggering; 9 becomes 4.
      this.type = clamp(this.type, 0, 4);
      this.triggerMode = clamp(this.triggerMode, TRIGGER_INTERACT, TRIGGER_STEP_ON);
      if (isPasswordType(this.type)) {
         this.triggerMode = TRIGGER_INTERACT;
      }
      this.passwordMode = clamp(this.passwordMode, PASSWORD_PIN, PASSWORD_TEXT);
      this.entranceMode = clamp(this.entranceMode, ENTRANCE_FRONT, ENTRANCE_BOTH);
      this.exitPolicy = clamp(this.exitPolicy, EXIT_FREE, EXIT_DENY);
      this.closeMode = clamp(this.closeMode, CLOSE_TIMER, CLOSE_MANUAL);
      // Time and attempt settings clamp to fixed ranges. For example, autoCloseSeconds 0 becomes 1
      // and maxAttempts 50 becomes 20. lockoutSeconds and cooldownSeconds may be 0, but up to
      // 3600.
      this.autoCloseSeconds = clamp(this.autoCloseSeconds, 1, 300);
      this.maxAttempts = clamp(this.maxAttempts, 1, 20);
      this.attemptWindowSeconds = clamp(this.attemptWindowSeconds, 1, 600);
      this.lockoutSeconds = clamp(this.lockoutSeconds, 0, 3600);
      this.failureAction = clamp(this.failureAction, FAILURE_MESSAGE, FAILURE_EXPLOSION);
      // These calls use the float overload, which also maps NaN and both infinities to the lower
      // bound. For example, an infinite explosionPower becomes 0.5, not 12.
      this.failureDamage = clamp(this.failureDamage, 0.0F, 100.0F);
      this.failureExplosionPower = clamp(this.failureExplosionPower, 0.5F, 12.0F);
      this.explosionPower = clamp(this.explosionPower, 0.5F, 12.0F);
      this.cooldownSeconds = clamp(this.cooldownSeconds, 0, 3600);
      this.delayTicks = clamp(this.delayTicks, 0, 12000);
      // delayTicks is clamped to 0..12000 first. After that, the instant type (1) drops it to 0
      // and the delayed type (3) raises 0 to 1, so a delayed trap never carries a zero delay.
      if (this.type == 1) {
         this.delayTicks = 0;
      } else if (this.type == 3) {
         this.delayTicks = Math.max(1, this.delayTicks);
      }
      this.knockbackTarget = clamp(this.knockbackTarget, TARGET_TRIGGERING_PLAYER, TARGET_ALL_LIVING);
      this.knockbackHorizontal = clamp(this.knockbackHorizontal, 0.0F, 10.0F);
      this.knockbackVertical = clamp(this.knockbackVertical, 0.0F, 5.0F);
      this.effectRadius = clamp(this.effectRadius, 0.5F, 32.0F);
      this.effectTarget = clamp(this.effectTarget, TARGET_TRIGGERING_PLAYER, TARGET_ALL_LIVING);
      // Excess entries are dropped from the end before nulls are removed. For example, 9 entries
      // with one null among the first 8 end up as 7.
      while (this.potionEffects.size() > BoobyTrapEffectSnapshot.MAX_EFFECTS) {
         this.potionEffects.remove(this.potionEffects.size() - 1);
      }
      this.potionEffects.removeIf(value -> value == null);
      // Each remaining effect object is clamped in place by its own normalize.
      for (BoobyTrapEffectSnapshot effect : this.potionEffects) {
         effect.normalize();
      }
      // A null or blank grenade id takes the default id, and a longer one is cut to 128 chars.
      this.grenadeThrowableId = bounded(this.grenadeThrowableId, MAX_THROWABLE_ID_CHARS, "lrtactical:m67");
      this.grenadeFuseTicks = clamp(this.grenadeFuseTicks, 1, 7200);
      this.grenadePower = clamp(this.grenadePower, 0.1F, 4.0F);
      this.grenadeAngle = clamp(this.grenadeAngle, 5.0F, 85.0F);
      this.grenadeLaunchMode = clamp(this.grenadeLaunchMode, GRENADE_TARGET_PLAYER, GRENADE_FIXED_DIRECTION);
      this.grenadeYaw = clamp(this.grenadeYaw, -180.0F, 180.0F);
      this.grenadePitch = clamp(this.grenadePitch, -89.0F, 89.0F);
      this.grenadeCount = clamp(this.grenadeCount, 1, 4);
      // Choices past the 64th are dropped from the end, and then each remaining entry is bounded.
      // A null or blank entry is replaced by the default grenade id rather than removed, so the
      // list can end up with duplicates.
      while (this.availableThrowableIds.size() > MAX_THROWABLE_CHOICES) {
         this.availableThrowableIds.remove(this.availableThrowableIds.size() - 1);
      }
      for (int index = 0; index < this.availableThrowableIds.size(); index++) {
         this.availableThrowableIds.set(index, bounded(this.availableThrowableIds.get(index), MAX_THROWABLE_ID_CHARS, "lrtactical:m67"));
      }
   }

   /**
    * Calls normalize first, so writing also changes this snapshot in place, and the list counts
    * sent never exceed what read accepts. The field sequence below is the wire format, and read
    * must consume it in exactly this order.
    */
   public void write(class_9129 buf) {
      this.normalize();
      buf.method_10797(this.id);
      buf.method_10788(this.dimensionId, MAX_DIMENSION_CHARS);
      buf.method_52974(this.primaryPos);
      buf.method_53002(this.revision);
      buf.method_52964(this.persisted);
      buf.method_10788(this.displayName, MAX_NAME_CHARS);
      buf.method_10788(this.blockName, MAX_BLOCK_NAME_CHARS);
      buf.method_53002(this.availableTypes);
      buf.method_53002(this.type);
      buf.method_53002(this.triggerMode);
      buf.method_52964(this.enabled);
      buf.method_52964(this.armed);
      buf.method_10797(this.ownerUuid);
      buf.method_52964(this.passwordConfigured);
      buf.method_10788(this.passwordChange, MAX_PASSWORD_CHARS);
      buf.method_52964(this.clearPassword);
      buf.method_53002(this.passwordMode);
      buf.method_52964(this.caseSensitive);
      buf.method_53002(this.entranceMode);
      buf.method_53002(this.exitPolicy);
      buf.method_53002(this.closeMode);
      buf.method_53002(this.autoCloseSeconds);
      buf.method_53002(this.maxAttempts);
      buf.method_53002(this.attemptWindowSeconds);
      buf.method_53002(this.lockoutSeconds);
      buf.method_53002(this.failureAction);
      buf.method_52941(this.failureDamage);
      buf.method_52941(this.failureExplosionPower);
      buf.method_52964(this.failureBlockDamage);
      buf.method_52964(this.failureFire);
      buf.method_52964(this.failureRemovesTrap);
      buf.method_52941(this.explosionPower);
      buf.method_52964(this.explosionBlockDamage);
      buf.method_52964(this.explosionFire);
      buf.method_52964(this.oneShot);
      buf.method_53002(this.cooldownSeconds);
      // The three bypass flags go here, after cooldownSeconds, not where they are declared; read
      // takes them at the same point.
      buf.method_52964(this.ownerBypass);
      buf.method_52964(this.breakProtection);
      buf.method_52964(this.redstoneBypass);
      buf.method_52964(this.removeBlockAfterTrigger);
      buf.method_53002(this.delayTicks);
      buf.method_52964(this.warningSound);
      buf.method_52964(this.warningParticles);
      buf.method_52964(this.knockbackEnabled);
      buf.method_53002(this.knockbackTarget);
      buf.method_52941(this.knockbackHorizontal);
      buf.method_52941(this.knockbackVertical);
      buf.method_52941(this.effectRadius);
      buf.method_53002(this.effectTarget);
      buf.method_52964(this.effectParticles);
      // The count comes before the entries and is at most 8 after normalize. Each effect's write
      // then normalizes that effect again.
      buf.method_53002(this.potionEffects.size());
      for (BoobyTrapEffectSnapshot effect : this.potionEffects) {
         effect.write(buf);
      }
      buf.method_10788(this.grenadeThrowableId, MAX_THROWABLE_ID_CHARS);
      buf.method_53002(this.grenadeFuseTicks);
      buf.method_52941(this.grenadePower);
      buf.method_52941(this.grenadeAngle);
      buf.method_53002(this.grenadeLaunchMode);
      buf.method_52941(this.grenadeYaw);
      buf.method_52941(this.grenadePitch);
      buf.method_53002(this.grenadeCount);
      // At most 64 after normalize, matching the check in read.
      buf.method_53002(this.availableThrowableIds.size());
      for (String value : this.availableThrowableIds) {
         buf.method_10788(value, MAX_THROWABLE_ID_CHARS);
      }
      buf.method_52964(this.pending);
   }

   /**
    * Fills a new snapshot in write's order. Only the two list counts are checked as they arrive;
    * every other range rule comes from the normalize call at the end. A bad count throws
    * IllegalArgumentException and the snapshot read so far is discarded.
    */
   public static BoobyTrapSnapshot read(class_9129 buf) {
      BoobyTrapSnapshot snapshot = new BoobyTrapSnapshot();
      snapshot.id = buf.method_10790();
      snapshot.dimensionId = buf.method_10800(MAX_DIMENSION_CHARS);
      snapshot.primaryPos = buf.readLong();
      snapshot.revision = buf.readInt();
      snapshot.persisted = buf.readBoolean();
      snapshot.displayName = buf.method_10800(MAX_NAME_CHARS);
      snapshot.blockName = buf.method_10800(MAX_BLOCK_NAME_CHARS);
      snapshot.availableTypes = buf.readInt();
      snapshot.type = buf.readInt();
      snapshot.triggerMode = buf.readInt();
      snapshot.enabled = buf.readBoolean();
      snapshot.armed = buf.readBoolean();
      snapshot.ownerUuid = buf.method_10790();
      snapshot.passwordConfigured = buf.readBoolean();
      snapshot.passwordChange = buf.method_10800(MAX_PASSWORD_CHARS);
      snapshot.clearPassword = buf.readBoolean();
      snapshot.passwordMode = buf.readInt();
      snapshot.caseSensitive = buf.readBoolean();
      snapshot.entranceMode = buf.readInt();
      snapshot.exitPolicy = buf.readInt();
      snapshot.closeMode = buf.readInt();
      snapshot.autoCloseSeconds = buf.readInt();
      snapshot.maxAttempts = buf.readInt();
      snapshot.attemptWindowSeconds = buf.readInt();
      snapshot.lockoutSeconds = buf.readInt();
      snapshot.failureAction = buf.readInt();
      snapshot.failureDamage = buf.readFloat();
      snapshot.failureExplosionPower = buf.readFloat();
      snapshot.failureBlockDamage = buf.readBoolean();
      snapshot.failureFire = buf.readBoolean();
      snapshot.failureRemovesTrap = buf.readBoolean();
      snapshot.explosionPower = buf.readFloat();
      snapshot.explosionBlockDamage = buf.readBoolean();
      snapshot.explosionFire = buf.readBoolean();
      snapshot.oneShot = buf.readBoolean();
      snapshot.cooldownSeconds = buf.readInt();
      snapshot.ownerBypass = buf.readBoolean();
      snapshot.breakProtection = buf.readBoolean();
      snapshot.redstoneBypass = buf.readBoolean();
      snapshot.removeBlockAfterTrigger = buf.readBoolean();
      snapshot.delayTicks = buf.readInt();
      snapshot.warningSound = buf.readBoolean();
      snapshot.warningParticles = buf.readBoolean();
      snapshot.knockbackEnabled = buf.readBoolean();
      snapshot.knockbackTarget = buf.readInt();
      snapshot.knockbackHorizontal = buf.readFloat();
      snapshot.knockbackVertical = buf.readFloat();
      snapshot.effectRadius = buf.readFloat();
      snapshot.effectTarget = buf.readInt();
      snapshot.effectParticles = buf.readBoolean();
      int effectCount = buf.readInt();
      // Checked before the loop, so a count such as -1 or 9 never drives any reads. Each
      // BoobyTrapEffectSnapshot.read normalizes the effect it returns.
      if (effectCount < 0 || effectCount > BoobyTrapEffectSnapshot.MAX_EFFECTS) {
         throw new IllegalArgumentException("Invalid booby-trap potion effect count");
      }
      for (int index = 0; index < effectCount; index++) {
         snapshot.potionEffects.add(BoobyTrapEffectSnapshot.read(buf));
      }
      snapshot.grenadeThrowableId = buf.method_10800(MAX_THROWABLE_ID_CHARS);
      snapshot.grenadeFuseTicks = buf.readInt();
      snapshot.grenadePower = buf.readFloat();
      snapshot.grenadeAngle = buf.readFloat();
      snapshot.grenadeLaunchMode = buf.readInt();
      snapshot.grenadeYaw = buf.readFloat();
      snapshot.grenadePitch = buf.readFloat();
      snapshot.grenadeCount = buf.readInt();
      int count = buf.readInt();
      // Same guard for the throwable list, with the limit of 64.
      if (count < 0 || count > MAX_THROWABLE_CHOICES) {
         throw new IllegalArgumentException("Invalid booby-trap throwable choice count");
      }
      for (int index = 0; index < count; index++) {
         snapshot.availableThrowableIds.add(buf.method_10800(MAX_THROWABLE_ID_CHARS));
      }
      snapshot.pending = buf.readBoolean();
      // Applies the clamps and cross-field rules to the received values. For example, type 2
      // arriving with trigger 1 comes out with trigger 0.
      snapshot.normalize();
      return snapshot;
   }

   /**
    * Only the door (0) and container (2) codes qualify. normalize uses this to force
    * TRIGGER_INTERACT.
    */
   public static boolean isPasswordType(int candidate) {
      return candidate == TYPE_PASSWORD_DOOR || candidate == TYPE_PASSWORD_CONTAINER;
   }

   /**
    * Caps value at max, then raises it to min, so callers pass min <= max.
    */
   private static int clamp(int value, int min, int max) {
      return Math.max(min, Math.min(max, value));
   }

   /**
    * Any non-finite input returns min; for example, clamp(+Infinity, 0.5F, 12.0F) gives 0.5.
    */
   private static float clamp(float value, float min, float max) {
      return Float.isFinite(value) ? Math.max(min, Math.min(max, value)) : min;
   }

   /**
    * Null or whitespace-only values take the fallback. Other values keep any surrounding
    * whitespace and are cut to max chars; for example, a 130-char dimension id keeps its first
    * 128.
    */
   private static String bounded(String value, int max, String fallback) {
      String safe = value != null && !value.isBlank() ? value : fallback;
      return safe.length() <= max ? safe : safe.substring(0, max);
   }
}
