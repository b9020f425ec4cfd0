/*
 * At the head of class_1657.method_5879, passes the player and its float direction to
 * PointBlankHitShakeClient.onHurtAnimation before the original body runs. The hook never cancels,
 * and require = 0 lets loading continue if the method is absent.
 */
package net.lorvifen.tacznpcfire.mixin.client;

import net.lorvifen.tacznpcfire.client.PointBlankHitShakeClient;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_1657.class, priority = 1100, remap = false)
public abstract class PlayerPointBlankHitShakeMixin {
    @Inject(
            method = "method_5879(F)V",
            at = @At("HEAD"),
            require = 0,
            remap = false
    )
    private void tacznpcfire$capturePointBlankDirectionNamed(float direction, CallbackInfo ci) {
        PointBlankHitShakeClient.onHurtAnimation((class_1657) (Object) this, direction);
    }
}
