/*
 * Wraps the m_146895_ call inside VehicleEngineUtils.helicopterEngine. A non-null result passes
 * through. A null result is replaced by the vehicle itself only when
 * SuperbVehicleAiManager.allowsPassengerlessHelicopterInput agrees.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle.SuperbVehicleAiManager;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(
    targets = "com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleEngineUtils",
    priority = 1100,
    remap = false)
public abstract class HelicopterPassengerResetMixin {
  @Redirect(
      method = "helicopterEngine(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;Lcom/atsuishio/superbwarfare/data/vehicle/subdata/EngineInfo$Helicopter;)V",
      at =
          @At(
              value = "INVOKE",
              target =
                  "Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;m_146895_()Lnet/minecraft/world/entity/Entity;"),
      require = 0)
  private static Entity lorvifen_warfare$controllerOrLocalHelicopterAiSentinel(VehicleEntity vehicle) {
    Entity controller = vehicle.m_146895_();
    if (controller != null) {
      return controller;
    }
    try {
      // Returning null keeps the original no-controller outcome for helicopters the AI doesn't
      // drive.
      return SuperbVehicleAiManager.allowsPassengerlessHelicopterInput(vehicle) ? vehicle : null;
    } catch (LinkageError throwable) {
      // LinkageError is reported and null is returned, so a compatibility break behaves like an
      // empty helicopter.
      SuperbVehicleAiManager.handleCompatibilityFailure(vehicle, throwable);
      return null;
    }
  }
}
