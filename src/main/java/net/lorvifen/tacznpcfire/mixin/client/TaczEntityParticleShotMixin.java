/*
 * Cancels the start of TaCZ's third-person muzzle particles whenever the mod's bridge rejects the
 * shooter, and lets every other shot run unchanged.
 */
package net.lorvifen.tacznpcfire.mixin.client;

import net.lorvifen.tacznpcfire.compat.tacz.client.TaczClientMuzzleFlashBridge;
import net.minecraft.class_1309;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * TaCZ's third-person muzzle particles: a shot of a managed NPC starts them only when the mod's
 * bridge emits it.
 */
@Mixin(targets = "com/tacz/guns/client/particle/ThirdPersonMuzzleParticleManager", remap = false)
public abstract class TaczEntityParticleShotMixin {
    @Inject(
            method = "onShoot(Lnet/minecraft/class_1309;Lnet/minecraft/class_1799;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void tacznpcfire$filterNativeShot(class_1309 shooter, class_1799 gunStack, CallbackInfo ci) {
        // The decision rests on the shooter alone; the gun stack is not consulted. Cancelling at
        // the head skips the whole of onShoot, so that shot starts no particles.
        if (!TaczClientMuzzleFlashBridge.allowNativeShot(shooter)) {
            ci.cancel();
        }
    }
}
