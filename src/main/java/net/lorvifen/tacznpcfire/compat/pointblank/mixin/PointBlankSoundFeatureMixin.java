/*
 * Injects at the return of the static SoundFeature.playFireSound and publishes each fired shot on
 * ManagedGunObservationBus, but only for a non-null player whose world is a class_3218. With
 * require = 1, loading fails when the target method is not found.
 */
package net.lorvifen.tacznpcfire.compat.pointblank.mixin;

import net.lorvifen.tacznpcfire.weapon.ManagedGunObservationBus;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "mod/pbj/feature/SoundFeature", remap = false)
public abstract class PointBlankSoundFeatureMixin {
    @Inject(method = "playFireSound(Lnet/minecraft/class_1657;Lnet/minecraft/class_1799;)V",
            at = @At("RETURN"),
            remap = false,
            require = 1)
    private static void lorvifenWarfare$publishServerShot(class_1657 player, class_1799 stack, CallbackInfo callbackInfo) {
        if (player != null && player.method_37908() instanceof class_3218) {
            ManagedGunObservationBus.publishShot(player, stack);
        }
    }
}
