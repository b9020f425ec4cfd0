/*
 * Keeps CustomNPC's return goal idle while TaczNpcFireMod.shouldSuppressCustomNpcIdleAi is true
 * for the goal's npc. All four goal entry points are hooked at HEAD. The boolean start and
 * continue checks (method_6264, method_6266) return false, and the void tick and start methods
 * (method_6268, method_6269) are cancelled. The predicate is evaluated fresh on every call, so the
 * goal resumes as soon as it turns false. With require = 0, a method the class does not declare is
 * simply not hooked.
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

@Mixin(targets = "noppes/npcs/ai/EntityAIReturn", priority = 1200, remap = false)
public abstract class CustomNpcReturnAiMixin {

    @Shadow(remap = false)
    private EntityNPCInterface npc;

    @Inject(method = "method_6264()Z", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void tacznpcfire$blockReturnStart(CallbackInfoReturnable<Boolean> cir) {
        if (TaczNpcFireMod.shouldSuppressCustomNpcIdleAi(npc)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "method_6266()Z", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void tacznpcfire$blockReturnContinue(CallbackInfoReturnable<Boolean> cir) {
        if (TaczNpcFireMod.shouldSuppressCustomNpcIdleAi(npc)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Cancelling the tick matters when the goal is already active, because the continue check only
     * ends it on the goal selector's next pass.
     */
    @Inject(method = "method_6268()V", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void tacznpcfire$blockReturnTick(CallbackInfo ci) {
        if (TaczNpcFireMod.shouldSuppressCustomNpcIdleAi(npc)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_6269()V", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void tacznpcfire$blockReturnStartTick(CallbackInfo ci) {
        if (TaczNpcFireMod.shouldSuppressCustomNpcIdleAi(npc)) {
            ci.cancel();
        }
    }
}
