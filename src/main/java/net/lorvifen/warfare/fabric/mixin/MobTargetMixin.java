/*
 * Posts a LivingChangeTargetEvent with the class_1308 and the new class_1309 target at the start
 * of method_5980. If a listener cancels the event, the callback is canceled and the body of
 * method_5980 never runs.
 */
package net.lorvifen.warfare.fabric.mixin;

import net.lorvifen.warfare.fabric.event.LivingChangeTargetEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.minecraft.class_1308;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1308.class)
public abstract class MobTargetMixin {
    @Inject(method = "method_5980", at = @At("HEAD"), cancellable = true)
    private void lorvifenWarfare$target(class_1309 target, CallbackInfo callback) {
        LivingChangeTargetEvent event = WarfarePlatform.EVENT_BUS.post(
                new LivingChangeTargetEvent((class_1308) (Object) this, target)
        );
        if(event.isCanceled())callback.cancel();
    }
}
