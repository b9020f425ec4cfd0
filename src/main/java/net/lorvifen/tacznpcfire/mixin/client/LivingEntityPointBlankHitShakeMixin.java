/*
 * At the head of class_1309.method_48922, passes the entity and its class_1282 source to
 * PointBlankHitShakeClient.onDamage before the original body runs. The hook never cancels, and
 * with require = 0 nothing is hooked if the method is absent.
 */
package net.lorvifen.tacznpcfire.mixin.client;

import net.lorvifen.tacznpcfire.client.PointBlankHitShakeClient;
import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_1309.class, priority = 1100, remap = false)
public abstract class LivingEntityPointBlankHitShakeMixin {
    @Inject(
            method = "method_48922(Lnet/minecraft/class_1282;)V",
            at = @At("HEAD"),
            require = 0,
            remap = false
    )
    private void tacznpcfire$recordPointBlankDamageNamed(class_1282 source, CallbackInfo ci) {
        PointBlankHitShakeClient.onDamage((class_1309) (Object) this, source);
    }
}
