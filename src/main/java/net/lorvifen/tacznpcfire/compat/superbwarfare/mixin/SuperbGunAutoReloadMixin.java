/*
 * Injects at the head of GunEventHandler.autoReload and may cancel it. require = 0 lets the game
 * load without this hook if the method signature doesn't match.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.mixin;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle.SuperbVehicleAmmoController;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips SuperbWarfare's automatic reload for vehicles whose ammunition this mod manages. */
@Mixin(targets = "com.atsuishio.superbwarfare.event.GunEventHandler", priority = 1100, remap = false)
public abstract class SuperbGunAutoReloadMixin {
  @Inject(
      method = "autoReload(Lnet/minecraft/world/entity/Entity;Lcom/atsuishio/superbwarfare/data/gun/GunData;Z)V",
      at = @At("HEAD"),
      cancellable = true,
      require = 0)
  private void lorvifen_warfare$useManagedVehicleReload(
      Entity entity,
      GunData data,
      boolean force,
      CallbackInfo callback) {
    // Non-vehicle entities and unmanaged vehicles fall through to the original reload. The force
    // flag is never consulted, so even forced reloads are cancelled for managed vehicles.
    if (entity instanceof VehicleEntity vehicle && SuperbVehicleAmmoController.manages(vehicle)) {
      callback.cancel();
    }
  }
}
