// Stand-in for Better Combat: PoseSubStack, one channel of a held weapon pose: the body channel
// takes the pose's arm of its hand, the item channel the pose's item of its hand (the right ones
// for the main hand); the pose holds until it is changed or cleared.
package net.bettercombat.client.animation;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier;
import dev.kosmx.playerAnim.api.layered.modifier.MirrorModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.util.List;

public class PoseSubStack {
    private static final List<String> PARTS = List.of("head", "body", "torso", "rightArm", "leftArm", "rightLeg",
            "leftLeg", "rightItem", "leftItem");

    public final ModifierLayer<IAnimation> base = new ModifierLayer<>();
    private final MirrorModifier mirror = new MirrorModifier();
    private final String channelPart;
    private KeyframeAnimation pose;
    private boolean mirrored;

    public PoseSubStack(AbstractModifier modifier, boolean isBodyChannel, boolean isMainHand) {
        if (modifier != null) {
            this.base.addModifierLast(modifier);
        }
        this.base.addModifierLast(this.mirror);
        this.channelPart = (isMainHand ? "right" : "left") + (isBodyChannel ? "Arm" : "Item");
    }

    /** Holds the pose on this channel, mirrored for a left-handed holder; null clears it. */
    public void setPose(KeyframeAnimation animation, boolean mirror) {
        if (animation == this.pose && mirror == this.mirrored) {
            return;
        }
        this.pose = animation;
        this.mirrored = mirror;
        if (animation == null) {
            this.base.setAnimation(null);
            return;
        }
        KeyframeAnimation.AnimationBuilder builder = animation.mutableCopy();
        // Mirrored, the channel's part shows the pose of the other side's part.
        String source = !mirror ? this.channelPart : this.channelPart.startsWith("right")
                ? "left" + this.channelPart.substring(5) : "right" + this.channelPart.substring(4);
        for (String part : PARTS) {
            if (!part.equals(source)) {
                builder.getPart(part).setEnabled(false);
            }
        }
        builder.isLooped = true;
        builder.returnTick = builder.endTick;
        this.mirror.setEnabled(mirror);
        this.base.setAnimation(new CustomAnimationPlayer(builder.build(), 0));
    }
}
