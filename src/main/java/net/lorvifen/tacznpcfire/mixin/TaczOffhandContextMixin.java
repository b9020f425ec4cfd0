/*
 * Diverts three TACZ shooter-state methods on class_1309 to another ShooterDataHolder while
 * TaczDualWieldCompat.scopedData returns one for this entity; otherwise the original methods run.
 * getDataHolder returns that holder, getCacheProperty returns its cacheProperty, and
 * updateCacheProperty stores into it, so reads and writes of attachment properties during the
 * scope all use the same holder.
 */
package net.lorvifen.tacznpcfire.mixin;

import com.tacz.guns.entity.shooter.ShooterDataHolder;
import com.tacz.guns.resource.modifier.AttachmentCacheProperty;

import net.lorvifen.tacznpcfire.compat.tacz.TaczDualWieldCompat;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = class_1309.class, priority = 900)
public abstract class TaczOffhandContextMixin {
    @Inject(method = "getDataHolder", at = @At("HEAD"), cancellable = true, remap = false)
    private void lorvifenWarfare$offhandData(CallbackInfoReturnable<ShooterDataHolder> callback) {
        ShooterDataHolder data = TaczDualWieldCompat.scopedData(this);
        // A null holder means no scope is active, so the callback is left untouched and the
        // original method runs.
        if (data != null) {
            callback.setReturnValue(data);
        }
    }

    @Inject(method = "getCacheProperty", at = @At("HEAD"), cancellable = true, remap = false)
    private void lorvifenWarfare$getOffhandProperties(CallbackInfoReturnable<AttachmentCacheProperty> callback) {
        ShooterDataHolder data = TaczDualWieldCompat.scopedData(this);
        if (data != null) {
            callback.setReturnValue(data.cacheProperty);
        }
    }

    @Inject(method = "updateCacheProperty", at = @At("HEAD"), cancellable = true, remap = false)
    private void lorvifenWarfare$updateOffhandProperties(AttachmentCacheProperty properties, CallbackInfo callback) {
        ShooterDataHolder data = TaczDualWieldCompat.scopedData(this);
        if (data != null) {
            // Cancelling stops the original method from running, so the new properties are stored
            // only in the scoped holder.
            data.cacheProperty = properties;
            callback.cancel();
        }
    }
}
