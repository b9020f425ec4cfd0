/*
 * Three redirects, in trackEngine, wheelEngine and shipEngine, wrap the m_146895_ call on the
 * vehicle, and all of them delegate to passengerOrLocalAiSentinel. That helper returns the real
 * result when it is non-null. Otherwise it returns the vehicle itself if
 * SuperbVehicleAiManager.allowsPassengerlessTrackedInput permits it, else null. One permission
 * check therefore governs tracked, wheeled and ship engines alike.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle.SuperbVehicleAiManager;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * SuperbWarfare's VehicleEngineUtils looks for a controlling passenger in its track, wheel and ship
 * engines. This hook substitutes the vehicle as a sentinel only for vehicles the local AI allows,
 * and otherwise keeps the original result.
 */
@Mixin(
    targets = "com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleEngineUtils",
    priority = 1100,
    remap = false)
public abstract class TrackedVehiclePassengerResetMixin {
  /**
   * require = 0 lets each redirect be skipped on its own when its engine method or call is absent,
   * so the others still apply.
   */
  @Redirect(
      method = "trackEngine(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;Lcom/atsuishio/superbwarfare/data/vehicle/subdata/EngineInfo$Track;)V",
      at =
          @At(
              value = "INVOKE",
              target =
                  "Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;m_146895_()Lnet/minecraft/world/entity/Entity;"),
      require = 0)
  private static Entity lorvifen_warfare$passengerOrLocalAiSentinel(VehicleEntity vehicle) {
    return passengerOrLocalAiSentinel(vehicle);
  }

  @Redirect(
      method = "wheelEngine(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;Lcom/atsuishio/superbwarfare/data/vehicle/subdata/EngineInfo$Wheel;)V",
      at =
          @At(
              value = "INVOKE",
              target =
                  "Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;m_146895_()Lnet/minecraft/world/entity/Entity;"),
      require = 0)
  private static Entity lorvifen_warfare$wheelPassengerOrLocalAiSentinel(VehicleEntity vehicle) {
    return passengerOrLocalAiSentinel(vehicle);
  }

  /** Covers the ship engine. */
  @Redirect(
      method = "shipEngine(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;Lcom/atsuishio/superbwarfare/data/vehicle/subdata/EngineInfo$Ship;)V",
      at =
          @At(
              value = "INVOKE",
              target =
                  "Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;m_146895_()Lnet/minecraft/world/entity/Entity;"),
      require = 0)
  private static Entity lorvifen_warfare$shipPassengerOrLocalAiSentinel(VehicleEntity vehicle) {
    return passengerOrLocalAiSentinel(vehicle);
  }

  private static Entity passengerOrLocalAiSentinel(VehicleEntity vehicle) {
    // The real controller is checked first, so a seated driver always takes precedence and the AI
    // check runs only for vehicles that have none.
    Entity controller = vehicle.m_146895_();
    if (controller != null) {
      return controller;
    }
    try {
      return SuperbVehicleAiManager.allowsPassengerlessTrackedInput(vehicle) ? vehicle : null;
    } catch (LinkageError throwable) {
      SuperbVehicleAiManager.handleCompatibilityFailure(vehicle, throwable);
      return null;
    }
  }
}
