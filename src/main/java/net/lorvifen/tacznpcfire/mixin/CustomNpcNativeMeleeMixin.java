/*
 * Shuts down CustomNPC's attack-target goal whenever TaczNpcFireMod.shouldSuppressNativeCombatGoal
 * reports true for the goal's npc. The start check (method_6264) is forced to false, and each tick
 * (method_6268) is cancelled before any of its body runs. Both hooks use require = 1, so if either
 * target method is missing, mixin application fails loudly instead of skipping the hook.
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

@Mixin(targets = "noppes/npcs/ai/EntityAIAttackTarget", priority = 1200, remap = false)
public abstract class CustomNpcNativeMeleeMixin {

    @Shadow(remap = false)
    private EntityNPCInterface npc;

    @Inject(method = "method_6264()Z", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void tacznpcfire$blockNativeCombatStart(CallbackInfoReturnable<Boolean> cir) {
        if (TaczNpcFireMod.shouldSuppressNativeCombatGoal(npc)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * The start check alone cannot stop a goal that was already running when suppression turned
     * on. Cancelling the tick covers that case.
     */
    @Inject(method = "method_6268()V", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void tacznpcfire$blockNativeCombatTick(CallbackInfo ci) {
        if (TaczNpcFireMod.shouldSuppressNativeCombatGoal(npc)) {
            ci.cancel();
        }
    }
}
