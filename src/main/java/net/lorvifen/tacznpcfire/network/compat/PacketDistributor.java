/*
 * Builds send targets for SimpleChannel. PLAYER wraps one class_3222 in a PlayerTarget, and both
 * tracking factories wrap any class_1297 in a TrackingEntityTarget. Each factory calls its
 * supplier once, right away, and both the factory and the record constructor reject null.
 */
package net.lorvifen.tacznpcfire.network.compat;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.class_1297;
import net.minecraft.class_3222;

public final class PacketDistributor {
  public static final PlayerTargetFactory PLAYER = new PlayerTargetFactory();
  public static final TrackingEntityTargetFactory TRACKING_ENTITY_AND_SELF =
      new TrackingEntityTargetFactory();
  /**
   * This is a separate instance of the same factory type as TRACKING_ENTITY_AND_SELF, so
   * SimpleChannel.send routes its targets identically: tracking players plus the entity itself
   * when it is a class_3222.
   */
  public static final TrackingEntityTargetFactory TRACKING_ENTITY =
      new TrackingEntityTargetFactory();

  private PacketDistributor() {
  }

  public record PlayerTarget(class_3222 player) {
    public PlayerTarget {
      Objects.requireNonNull(player, "player");
    }
  }

  public record TrackingEntityTarget(class_1297 entity) {
    public TrackingEntityTarget {
      Objects.requireNonNull(entity, "entity");
    }
  }

  public static final class PlayerTargetFactory {
    public PlayerTarget with(Supplier<class_3222> playerSupplier) {
      return new PlayerTarget(Objects.requireNonNull(playerSupplier.get(), "player"));
    }
  }

  public static final class TrackingEntityTargetFactory {
    public TrackingEntityTarget with(Supplier<? extends class_1297> entitySupplier) {
      return new TrackingEntityTarget(Objects.requireNonNull(entitySupplier.get(), "entity"));
    }
  }
}
