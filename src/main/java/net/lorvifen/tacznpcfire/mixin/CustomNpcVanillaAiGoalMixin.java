/*
 * Gives one shared suppression switch to a set of CustomNPC AI goals, both movement and targeting
 * goals, by hooking all four goal entry points at HEAD. When
 * CustomNpcGoalSuppressionAdapter.shouldSuppress returns true for the goal instance, the boolean
 * start and continue checks (method_6264, method_6266) return false. In that case the tick and
 * start methods (method_6268, method_6269) are also cancelled. The goal itself is handed to the
 * adapter because no NPC field is shadowed here. Every hook is require = 0, so a listed class that
 * does not declare one of these methods just goes without that hook.
 */
package net.lorvifen.tacznpcfire.mixin;

import net.lorvifen.tacznpcfire.CustomNpcGoalSuppressionAdapter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The same four injections are woven into each of the 20 listed goal classes. Adding a class name
 * here subjects it to the adapter's decision with no other change.
 */
@Mixin(targets = {
        "noppes/npcs/ai/EntityAIAbilities",
        "noppes/npcs/ai/EntityAIAnimation",
        "noppes/npcs/ai/EntityAIAvoidTarget",
        "noppes/npcs/ai/EntityAIBustDoor",
        "noppes/npcs/ai/EntityAIFindShade",
        "noppes/npcs/ai/EntityAIFollow",
        "noppes/npcs/ai/EntityAIJob",
        "noppes/npcs/ai/EntityAILook",
        "noppes/npcs/ai/EntityAIMoveIndoors",
        "noppes/npcs/ai/EntityAIPanic",
        "noppes/npcs/ai/EntityAIPounceTarget",
        "noppes/npcs/ai/EntityAIRole",
        "noppes/npcs/ai/EntityAISprintToTarget",
        "noppes/npcs/ai/EntityAITransform",
        "noppes/npcs/ai/EntityAIWatchClosest",
        "noppes/npcs/ai/EntityAIWorldLines",
        "noppes/npcs/ai/target/EntityAIClearTarget",
        "noppes/npcs/ai/target/EntityAIOwnerHurtByTarget",
        "noppes/npcs/ai/target/EntityAIOwnerHurtTarget",
        "noppes/npcs/ai/target/NpcNearestAttackableTargetGoal"
}, priority = 1200, remap = false)
public abstract class CustomNpcVanillaAiGoalMixin {

    @Inject(method = "method_6264()Z", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void tacznpcfire$blockCanUse(CallbackInfoReturnable<Boolean> cir) {
        // The argument is the goal object, not its NPC. The adapter has to work out the owning
        // NPC, or decide without one, for every class in the target list.
        if (CustomNpcGoalSuppressionAdapter.shouldSuppress(this)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "method_6266()Z", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void tacznpcfire$blockCanContinue(CallbackInfoReturnable<Boolean> cir) {
        if (CustomNpcGoalSuppressionAdapter.shouldSuppress(this)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "method_6268()V", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void tacznpcfire$blockTick(CallbackInfo ci) {
        if (CustomNpcGoalSuppressionAdapter.shouldSuppress(this)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_6269()V", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void tacznpcfire$blockStart(CallbackInfo ci) {
        if (CustomNpcGoalSuppressionAdapter.shouldSuppress(this)) {
            ci.cancel();
        }
    }
}
