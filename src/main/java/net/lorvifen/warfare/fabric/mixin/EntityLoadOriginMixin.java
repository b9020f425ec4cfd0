/*
 * At the start of method_31820 on class_5579, records the existing argument as the entity's
 * loaded-from-disk flag. Only entities implementing WarfareEntityData are marked, as class_1297
 * does through EntityDataMixin; others pass through unchanged.
 */
package net.lorvifen.warfare.fabric.mixin;

import net.lorvifen.warfare.fabric.persistence.WarfareEntityData;
import net.minecraft.class_5568;
import net.minecraft.class_5579;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_5579.class)
public abstract class EntityLoadOriginMixin {
    @Inject(method = "method_31820", at = @At("HEAD"))
    private void lorvifenWarfare$origin(class_5568 entity, boolean existing, CallbackInfoReturnable<Boolean> callback) {
        if (entity instanceof WarfareEntityData data) {
            data.lorvifenWarfare$loadedFromDisk(existing);
        }
    }
}
