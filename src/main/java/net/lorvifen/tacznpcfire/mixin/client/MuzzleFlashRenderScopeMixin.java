package net.lorvifen.tacznpcfire.mixin.client;

import net.lorvifen.tacznpcfire.client.NpcMuzzleFlashClient;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Legacy TaCZ muzzle renderer (render without a buffer source): a flash drawn outside the mod's
 * own NPC render scope is dropped while NpcMuzzleFlashClient says so.
 */
@Mixin(targets = "com/tacz/guns/client/model/functional/MuzzleFlashRender", remap = false)
public abstract class MuzzleFlashRenderScopeMixin {
    @Inject(
            method = "render(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;Lnet/minecraft/class_811;II)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void tacznpcfire$cancelUnscopedFlash(class_4587 poseStack, class_4588 buffer, class_811 context,
                                                 int light, int overlay, CallbackInfo ci) {
        if (NpcMuzzleFlashClient.shouldCancelUnscopedFlashRender()) {
            ci.cancel();
        }
    }
}
