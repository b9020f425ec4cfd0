/*
 * Routes three class_1309 methods through the bus. method_5643 and method_6005 are wrapped whole,
 * so listeners can veto the call or change its arguments, while method_6078 gets a cancellable
 * hook at its start. Each hook builds its event from the call's arguments and then acts on the
 * posted event.
 */
package net.lorvifen.warfare.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.lorvifen.warfare.fabric.event.LivingDeathEvent;
import net.lorvifen.warfare.fabric.event.LivingIncomingDamageEvent;
import net.lorvifen.warfare.fabric.event.LivingKnockBackEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1309.class)
public abstract class LivingEventsMixin {
    @WrapMethod(method = "method_5643")
    private boolean lorvifenWarfare$hurt(
            class_1282 source,
            float amount,
            Operation<Boolean> original
    ) {
        LivingIncomingDamageEvent event = WarfarePlatform.EVENT_BUS.post(
                new LivingIncomingDamageEvent(
                        (class_1309) (Object) this,
                        source,
                        amount
                )
        );

        // A canceled damage event returns false without entering method_5643. Otherwise the
        // original runs with whatever getAmount returns; for example, it runs with 3.0 if a
        // listener changed the amount from 6.0 to 3.0.
        if (event.isCanceled()) return false;
        return original.call(source, event.getAmount());
    }

    @Inject(method = "method_6078", at = @At("HEAD"), cancellable = true)
    private void lorvifenWarfare$death(class_1282 source, CallbackInfo callback) {
        LivingDeathEvent event = WarfarePlatform.EVENT_BUS.post(
                new LivingDeathEvent((class_1309) (Object) this, source)
        );
        if(event.isCanceled())callback.cancel();
    }

    @WrapMethod(method = "method_6005")
    private void lorvifenWarfare$knockback(
            double strength,
            double x,
            double z,
            Operation<Void> original
    ) {
        LivingKnockBackEvent event = WarfarePlatform.EVENT_BUS.post(
                new LivingKnockBackEvent((class_1309) (Object) this, strength, x, z)
        );
        if(event.isCanceled())return;
        // Strength and both ratios come from the event, so listeners may reshape the knockback; a
        // canceled event skips method_6005 entirely.
        original.call(event.getStrength(), event.getRatioX(), event.getRatioZ());
    }
}
