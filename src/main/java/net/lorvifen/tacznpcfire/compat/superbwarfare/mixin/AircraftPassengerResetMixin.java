/*
 * Two redirects inside VehicleEngineUtils.aircraftEngine wrap its m_20197_ and m_146895_ calls on
 * the vehicle. Each returns the real result when it is non-empty or non-null. Only in the empty
 * case does it ask SuperbVehicleAiManager.allowsPassengerlessFixedWingInput whether to hand back
 * the vehicle. require = 0 keeps loading from failing if either target call is not found.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.List;

import net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle.SuperbVehicleAiManager;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Lets SuperbWarfare's fixed-wing engine logic keep running without a passenger for aircraft the
 * local AI allows, by substituting the vehicle itself as a sentinel passenger and controller.
 */
@Mixin(
    targets = "com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleEngineUtils",
    priority = 1100,
    remap = false)
public abstract class AircraftPassengerResetMixin {
  @Redirect(
      method = "aircraftEngine(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;Lcom/atsuishio/superbwarfare/data/vehicle/subdata/EngineInfo$Aircraft;)V",
      at =
          @At(
              value = "INVOKE",
              target =
                  "Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;m_20197_()Ljava/util/List;"),
      require = 0)
  private static List<Entity> lorvifen_warfare$passengersOrLocalAircraftAiSentinel(VehicleEntity vehicle) {
    List<Entity> passengers = vehicle.m_20197_();
    if (!passengers.isEmpty()) {
      return passengers;
    }
    try {
      // List.of(vehicle) gives an immutable one-element list, so engine code that reads the first
      // passenger gets the vehicle.
      return SuperbVehicleAiManager.allowsPassengerlessFixedWingInput(vehicle)
          ? List.of(vehicle)
          : passengers;
    } catch (LinkageError throwable) {
      // A LinkageError from the AI check is reported and swallowed. Returning the real empty list
      // lets the engine run as it would without this hook.
      SuperbVehicleAiManager.handleCompatibilityFailure(vehicle, throwable);
      return passengers;
    }
  }

  @Redirect(
      method = "aircraftEngine(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;Lcom/atsuishio/superbwarfare/data/vehicle/subdata/EngineInfo$Aircraft;)V",
      at =
          @At(
              value = "INVOKE",
              target =
                  "Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;m_146895_()Lnet/minecraft/world/entity/Entity;"),
      require = 0)
  private static Entity lorvifen_warfare$controllerOrLocalAircraftAiSentinel(VehicleEntity vehicle) {
    // A seated controller always wins, so the AI check runs only for vehicles that have none.
    Entity controller = vehicle.m_146895_();
    if (controller != null) {
      return controller;
    }
    try {
      return SuperbVehicleAiManager.allowsPassengerlessFixedWingInput(vehicle) ? vehicle : null;
    } catch (LinkageError throwable) {
      SuperbVehicleAiManager.handleCompatibilityFailure(vehicle, throwable);
      return null;
    }
  }
}
