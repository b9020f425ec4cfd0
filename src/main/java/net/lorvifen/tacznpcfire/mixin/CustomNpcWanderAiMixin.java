/*
 * Freezes CustomNPC's wander goal while TaczNpcFireMod.shouldSuppressCustomNpcIdleAi is true for
 * the NPC it moves. Each of the four goal methods is checked at HEAD. The start and continue
 * checks answer false, and the tick and start bodies are cancelled, so an NPC that was mid-wander
 * stops as well. Hooks are require = 0 and are skipped one by one if their method is absent.
 */
package net.lorvifen.tacznpcfire.mixin;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;

import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "noppes/npcs/ai/EntityAIWander", priority = 1200, remap = false)
public abstract class CustomNpcWanderAiMixin {

    /**
     * In this goal class the NPC field is named entity rather than npc. The shadow must match that
     * name for the field to resolve.
     */
    @Shadow(remap = false)
    private EntityNPCInterface entity;

    @Inject(method = "method_6264()Z", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void tacznpcfire$blockWanderStart(CallbackInfoReturnable<Boolean> cir) {
        if (TaczNpcFireMod.shouldSuppressCustomNpcIdleAi(entity)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "method_6266()Z", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void tacznpcfire$blockWanderContinue(CallbackInfoReturnable<Boolean> cir) {
        if (TaczNpcFireMod.shouldSuppressCustomNpcIdleAi(entity)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "method_6268()V", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void tacznpcfire$blockWanderTick(CallbackInfo ci) {
        if (TaczNpcFireMod.shouldSuppressCustomNpcIdleAi(entity)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_6269()V", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void tacznpcfire$blockWanderStartTick(CallbackInfo ci) {
        if (TaczNpcFireMod.shouldSuppressCustomNpcIdleAi(entity)) {
            ci.cancel();
        }
    }
}
