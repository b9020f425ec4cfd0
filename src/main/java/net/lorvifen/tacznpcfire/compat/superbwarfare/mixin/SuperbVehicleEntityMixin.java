/*
 * Hooks VehicleEntity's tick and damage handling to feed the vehicle AI. Two head injections, one
 * per method name, call SuperbVehicleAiManager.tick at the start of the tick method, and require =
 * 0 lets either target be absent. Two damage injections run just after onHurt and forward the
 * attacker to SuperbVehicleAiManager.onDamaged. The attacker is the source's entity or, failing
 * that, its direct entity.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.lorvifen.tacznpcfire.compat.VanillaRuntimeAccess;
import net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle.SuperbVehicleAiManager;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity", priority = 1100, remap = false)
public abstract class SuperbVehicleEntityMixin {
  @Inject(method = "m_6075_()V", at = @At("HEAD"), require = 0)
  private void lorvifen_warfare$serverAiTickObfuscated(CallbackInfo callback) {
    SuperbVehicleAiManager.tick((VehicleEntity) (Object) this);
  }

  @Inject(method = "baseTick()V", at = @At("HEAD"), require = 0)
  private void lorvifen_warfare$serverAiTickNamed(CallbackInfo callback) {
    SuperbVehicleAiManager.tick((VehicleEntity) (Object) this);
  }

  @Inject(method = "m_6469_(Lnet/minecraft/world/damagesource/DamageSource;F)Z", at = @At(value = "INVOKE", target = "Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;onHurt(FLnet/minecraft/world/entity/Entity;Z)V", shift = At.Shift.AFTER), require = 0)
  @Group(name = "lorvifen_warfare$damageHook", min = 1, max = 1)
  private void lorvifen_warfare$recordDamageAttackerObfuscated(
      DamageSource source,
      float amount,
      CallbackInfoReturnable<Boolean> callback) {
    recordDamageAttacker(source, amount);
  }

  @Inject(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z", at = @At(value = "INVOKE", target = "Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;onHurt(FLnet/minecraft/world/entity/Entity;Z)V", shift = At.Shift.AFTER), require = 0)
  @Group(name = "lorvifen_warfare$damageHook", min = 1, max = 1)
  private void lorvifen_warfare$recordDamageAttackerNamed(
      DamageSource source,
      float amount,
      CallbackInfoReturnable<Boolean> callback) {
    recordDamageAttacker(source, amount);
  }

  private void recordDamageAttacker(DamageSource source, float amount) {
    // Null sources and zero or negative amounts never reach onDamaged.
    if (source == null || amount <= 0.0F) return;
    Entity attacker = VanillaRuntimeAccess.damageEntity(source);
    if (attacker == null) {
      attacker = VanillaRuntimeAccess.damageDirectEntity(source);
    }
    // attacker can still be null when the source carries no entity, and it is passed on unchanged.
    SuperbVehicleAiManager.onDamaged((VehicleEntity) (Object) this, attacker);
  }
}
