/*
 * Halts the CustomNPC moving-path goal while TaczNpcFireMod.shouldSuppressCustomNpcIdleAi is true
 * for the goal's npc. The check runs at the head of three goal methods. The two boolean methods
 * (method_6264 and method_6266) are forced to return false, so the goal neither starts nor keeps
 * running. The void method_6269 is cancelled, so its start work is skipped. Because every hook
 * uses require = 0, a target method that is absent just leaves that one hook out.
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

@Mixin(targets = "noppes/npcs/ai/EntityAIMovingPath", priority = 1200, remap = false)
public abstract class CustomNpcMovingPathAiMixin {

    /**
     * This is the goal's own NPC reference, read on every call. It is what the suppression check
     * is asked about.
     */
    @Shadow(remap = false)
    private EntityNPCInterface npc;

    @Inject(method = "method_6264()Z", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void tacznpcfire$blockMovingPathStart(CallbackInfoReturnable<Boolean> cir) {
        if (TaczNpcFireMod.shouldSuppressCustomNpcIdleAi(npc)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "method_6266()Z", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void tacznpcfire$blockMovingPathContinue(CallbackInfoReturnable<Boolean> cir) {
        if (TaczNpcFireMod.shouldSuppressCustomNpcIdleAi(npc)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "method_6269()V", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void tacznpcfire$blockMovingPathStartTick(CallbackInfo ci) {
        if (TaczNpcFireMod.shouldSuppressCustomNpcIdleAi(npc)) {
            ci.cancel();
        }
    }
}
