/*
 * Stops the gun shoot goal from running for mobs that TaczNpcFireMod.isManagedNpcForCompat reports
 * as managed, so those mobs are left to this mod's own firing logic. Three head injections on the
 * goal each check the goal's shadowed mob: the two boolean checks are forced to return false and
 * the void method is cancelled before its body runs. Because each injection uses require = 0, a
 * target method that cannot be found is skipped instead of failing the mixin.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.mixin;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.minecraft.class_1308;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Prevent the Warfare gun shoot goal from starting, continuing or ticking for managed mobs.
 */
@Mixin(targets = "com/atsuishio/superbwarfare/entity/goal/GunShootGoal", priority = 1100, remap = false)
public abstract class ManagedGunShootGoalMixin {
    /**
     * The goal's own mob, read through the shadow so each injection checks the entity this goal
     * instance belongs to.
     */
    @Shadow
    @Final
    private class_1308 mob;

    @Inject(method = "method_6264()Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void lorvifen_warfare$rejectManagedNpcUse(CallbackInfoReturnable<Boolean> cir) {
        if (TaczNpcFireMod.isManagedNpcForCompat(this.mob)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "method_6266()Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void lorvifen_warfare$rejectManagedNpcContinue(CallbackInfoReturnable<Boolean> cir) {
        if (TaczNpcFireMod.isManagedNpcForCompat(this.mob)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "method_6268()V", at = @At("HEAD"), cancellable = true, require = 0)
    private void lorvifen_warfare$cancelManagedNpcTick(CallbackInfo ci) {
        if (TaczNpcFireMod.isManagedNpcForCompat(this.mob)) {
            ci.cancel();
        }
    }
}
