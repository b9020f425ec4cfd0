// Stand-in for Better Combat: AttackAnimationSubStack, the layer an attack plays on: the given
// adjustment outermost, then the gear-shifting speed and the mirror (for the left hand), then the
// attack animation.
package net.bettercombat.client.animation;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AdjustmentModifier;
import dev.kosmx.playerAnim.api.layered.modifier.MirrorModifier;

import net.bettercombat.client.animation.modifier.TransmissionSpeedModifier;

public class AttackAnimationSubStack {
    public final TransmissionSpeedModifier speed = new TransmissionSpeedModifier();
    public final MirrorModifier mirror = new MirrorModifier();
    public final ModifierLayer<IAnimation> base = new ModifierLayer<>();

    public AttackAnimationSubStack(AdjustmentModifier adjustmentModifier) {
        this.mirror.setEnabled(false);
        this.base.addModifierLast(adjustmentModifier);
        this.base.addModifierLast(this.speed);
        this.base.addModifierLast(this.mirror);
    }
}
