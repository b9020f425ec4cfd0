/*
 * Runs after the entity's method_6122 returns and, only when the hand passed in is field_5808,
 * gives the entity to TaczNpcFireMod.syncManagedMainHandVisual so the managed main-hand visual
 * follows the new stack. Because require = 0 is set, loading continues without this hook if the
 * method cannot be found.
 */
package net.lorvifen.tacznpcfire.mixin;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_1309.class, priority = 1100, remap = false)
public abstract class LivingEntityMainHandSyncMixin {
    @Inject(
            method = "method_6122(Lnet/minecraft/class_1268;Lnet/minecraft/class_1799;)V",
            at = @At("RETURN"),
            require = 0,
            remap = false
    )
    private void tacznpcfire$syncManagedMainHand(class_1268 hand, class_1799 stack, CallbackInfo ci) {
        if (hand == class_1268.field_5808) {
            TaczNpcFireMod.syncManagedMainHandVisual((class_1309) (Object) this);
        }
    }
}
