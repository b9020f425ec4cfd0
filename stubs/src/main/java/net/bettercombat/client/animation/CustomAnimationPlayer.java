// Stand-in for Better Combat: CustomAnimationPlayer, the player its attack and pose layers play a
// keyframe animation with, from a given tick.
package net.bettercombat.client.animation;

import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public class CustomAnimationPlayer extends KeyframeAnimationPlayer {
    public CustomAnimationPlayer(KeyframeAnimation animation, int startTick) {
        super(animation, startTick);
    }
}
