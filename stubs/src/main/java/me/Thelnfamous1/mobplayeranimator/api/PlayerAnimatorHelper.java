// Stand-in for the mob animator bridge (mod id mobplayeranimator): PlayerAnimatorHelper, the
// animation applier of an animated mob.
package me.Thelnfamous1.mobplayeranimator.api;

import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

import net.minecraft.class_1309;

public final class PlayerAnimatorHelper {
    private PlayerAnimatorHelper() {
    }

    /** The applier of the entity's animation stack, or null for an entity that is not animated. */
    public static AnimationApplier getAnimation(class_1309 entity) {
        return entity instanceof IAnimatedPlayer animated ? animated.playerAnimator_getAnimation() : null;
    }
}
