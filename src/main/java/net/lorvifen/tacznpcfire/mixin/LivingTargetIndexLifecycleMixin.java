/*
 * Hooks into every Entity so the mod is told when a living entity joins or leaves a server-side
 * level; both hooks run at the end of the add and remove callbacks, and client-side levels are
 * skipped.
 */
package net.lorvifen.tacznpcfire.mixin;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Entity.class, remap = false)
public abstract class LivingTargetIndexLifecycleMixin {

    @Inject(method = "onAddedToLevel()V", at = @At("TAIL"), remap = false)
    private void dw$indexRegisteredEntity(CallbackInfo ci) {
        // The cast through Object lets the mixin class test its target's real type, and the
        // ServerLevel check keeps client copies out.
        if ((Object) this instanceof LivingEntity livingEntity && livingEntity.level() instanceof ServerLevel) {
            TaczNpcFireMod.onTargetEntityAddedToWorld(livingEntity);
        }
    }

    @Inject(method = "onRemovedFromLevel()V", at = @At("TAIL"), remap = false)
    private void dw$releaseRemovedEntity(CallbackInfo ci) {
        // Uses the same filter as on add, so release calls match registrations.
        if ((Object) this instanceof LivingEntity livingEntity && livingEntity.level() instanceof ServerLevel) {
            TaczNpcFireMod.onTargetEntityRemovedFromWorld(livingEntity);
        }
    }
}
