// Stand-in for the mob animator bridge (mod id mobplayeranimator): MobEntityMixin, gives every mob
// (class_1308) a Player Animator stack and the applier that reads it, as players have them, so
// Player Animator layers can be installed on it.
package me.Thelnfamous1.mobplayeranimator.mixin;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

import net.minecraft.class_1308;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = class_1308.class, remap = false)
public abstract class MobEntityMixin implements IAnimatedPlayer {
    @Unique
    private AnimationStack mobplayeranimator$stack;
    @Unique
    private AnimationApplier mobplayeranimator$applier;

    @Override
    public AnimationStack getAnimationStack() {
        if (mobplayeranimator$stack == null) {
            mobplayeranimator$stack = new AnimationStack();
            mobplayeranimator$applier = new AnimationApplier(mobplayeranimator$stack);
        }
        return mobplayeranimator$stack;
    }

    @Override
    public AnimationApplier playerAnimator_getAnimation() {
        getAnimationStack();
        return mobplayeranimator$applier;
    }
}
