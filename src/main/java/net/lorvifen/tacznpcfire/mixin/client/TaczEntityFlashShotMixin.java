package net.lorvifen.tacznpcfire.mixin.client;

import net.lorvifen.tacznpcfire.compat.tacz.client.TaczClientMuzzleFlashBridge;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * TaCZ's per-entity muzzle flash: a shot of a managed NPC starts it only when the mod's bridge
 * emits it.
 */
@Mixin(targets = "com/tacz/guns/client/model/functional/MuzzleFlashRender", remap = false)
public abstract class TaczEntityFlashShotMixin {
    @Inject(
            method = "onEntityShoot(Lnet/minecraft/class_1309;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void tacznpcfire$filterNativeShot(class_1309 shooter, CallbackInfo ci) {
        if (!TaczClientMuzzleFlashBridge.allowNativeShot(shooter)) {
            ci.cancel();
        }
    }
}
