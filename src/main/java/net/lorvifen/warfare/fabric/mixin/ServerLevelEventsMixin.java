/*
 * Hooks four class_3218 methods. After method_18762 and method_18763 it posts
 * EntityTickEvent.Post, before method_32888 it posts a cancellable VanillaGameEvent, and after
 * method_8408 it posts a BlockEvent.NeighborNotifyEvent. Only the game-event hook can stop the
 * original method.
 */
package net.lorvifen.warfare.fabric.mixin;

import net.lorvifen.warfare.fabric.event.BlockEvent;
import net.lorvifen.warfare.fabric.event.EntityTickEvent;
import net.lorvifen.warfare.fabric.event.VanillaGameEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.minecraft.class_1297;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_5712;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3218.class)
public abstract class ServerLevelEventsMixin {
    @Inject(method = "method_18762", at = @At("TAIL"))
    private void lorvifenWarfare$tick(class_1297 entity, CallbackInfo callback) {
        WarfarePlatform.EVENT_BUS.post(new EntityTickEvent.Post(entity));
    }
    @Inject(method = "method_18763", at = @At("TAIL"))
    private void lorvifenWarfare$passenger(
            class_1297 vehicle,
            class_1297 passenger,
            CallbackInfo callback
    ) {
        // The event names the passenger, not the vehicle, so ticked passengers are reported the
        // same way as entities passed to method_18762.
        WarfarePlatform.EVENT_BUS.post(new EntityTickEvent.Post(passenger));
    }

    @Inject(method = "method_32888", at = @At("HEAD"), cancellable = true)
    private void lorvifenWarfare$gameEvent(
            class_6880<class_5712> event,
            class_243 pos,
            class_5712.class_7397 context,
            CallbackInfo callback
    ) {
        // The cause given to the event is whatever comp_713 returns on the context.
        VanillaGameEvent set = WarfarePlatform.EVENT_BUS.post(new VanillaGameEvent((class_3218)(Object) this,
                event,pos,context.comp_713()));
        if(set.isCanceled())callback.cancel();
    }

    @Inject(method = "method_8408", at = @At("TAIL"))
    private void lorvifenWarfare$neighbor(class_2338 pos,class_2248 block,CallbackInfo callback) {
        // The class_2248 argument is dropped; listeners get only the level and the position.
        WarfarePlatform.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent((class_3218)(Object) this,pos));
    }
}
