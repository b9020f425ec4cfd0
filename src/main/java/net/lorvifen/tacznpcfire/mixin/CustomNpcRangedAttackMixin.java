/*
 * Applies the same native-combat suppression as the melee goal to CustomNPC's ranged-attack goal,
 * through TaczNpcFireMod.shouldSuppressNativeCombatGoal. The start check is answered false and
 * each tick is cancelled at its head. With require = 1 on both hooks, a renamed or missing target
 * method stops the mixin from applying rather than leaving ranged attacks untouched.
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

@Mixin(targets = "noppes/npcs/ai/EntityAIRangedAttack", priority = 1200, remap = false)
public abstract class CustomNpcRangedAttackMixin {

    @Shadow(remap = false)
    private EntityNPCInterface npc;

    @Inject(method = "method_6264()Z", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void tacznpcfire$blockNativeRangedStart(CallbackInfoReturnable<Boolean> cir) {
        if (TaczNpcFireMod.shouldSuppressNativeCombatGoal(npc)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * The tick is cancelled as well because a goal that started before suppression began would
     * otherwise keep firing. Only the start check is gated by the hook above.
     */
    @Inject(method = "method_6268()V", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void tacznpcfire$blockNativeRangedTick(CallbackInfo ci) {
        if (TaczNpcFireMod.shouldSuppressNativeCombatGoal(npc)) {
            ci.cancel();
        }
    }
}
