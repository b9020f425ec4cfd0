/*
 * Posts an EntityMountEvent before class_1297 starts riding through method_5873 and before
 * method_5848 runs, so listeners can veto either step. The boolean in the event is true for
 * mounting and false for dismounting.
 */
package net.lorvifen.warfare.fabric.mixin;

import net.lorvifen.warfare.fabric.event.EntityMountEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class EntityMountMixin {
    @Shadow
    public abstract class_1297 method_5854();

    @Inject(method = "method_5873(Lnet/minecraft/class_1297;Z)Z", at = @At("HEAD"), cancellable = true)
    private void lorvifenWarfare$mount(class_1297 vehicle, boolean force, CallbackInfoReturnable<Boolean> callback) {
        EntityMountEvent event = WarfarePlatform.EVENT_BUS.post(
                new EntityMountEvent((class_1297)(Object)this, vehicle, true)
        );
        // setReturnValue on a cancellable injector ends method_5873 early, so a canceled mount
        // returns false and the original body never runs.
        if (event.isCanceled()) callback.setReturnValue(false);
    }

    @Inject(method = "method_5848", at = @At("HEAD"), cancellable = true)
    private void lorvifenWarfare$dismount(CallbackInfo callback) {
        // When method_5854 returns null, no event is posted and method_5848 proceeds normally.
        if (method_5854() == null) return;
        EntityMountEvent event = WarfarePlatform.EVENT_BUS.post(
                new EntityMountEvent(
                        (class_1297)(Object)this,
                        method_5854(),
                        false
                )
        );
        if(event.isCanceled()) callback.cancel();
    }
}
