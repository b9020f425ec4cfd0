// Stand-in for Player Animator: ModifierLayer, one animation wrapped in a chain of modifiers (the
// first added is outermost); the animation can be replaced with a fade.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.List;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private final List<AbstractModifier> modifiers = new ArrayList<>();
    private T animation;

    public ModifierLayer() {
    }

    public T getAnimation() {
        return this.animation;
    }

    public void setAnimation(T animation) {
        this.animation = animation;
        this.link();
    }

    public void addModifierLast(AbstractModifier modifier) {
        modifier.setHost(this);
        this.modifiers.add(modifier);
        this.link();
    }

    public void removeModifier(AbstractModifier modifier) {
        this.modifiers.remove(modifier);
        this.link();
    }

    public void replaceAnimationWithFade(AbstractFadeModifier fadeModifier, T newAnimation) {
        fadeModifier.setBeginAnimation(this.animation);
        this.addModifierLast(fadeModifier);
        this.setAnimation(newAnimation);
    }

    private void link() {
        for (int i = 0; i < this.modifiers.size(); i++) {
            this.modifiers.get(i).setAnim(i + 1 < this.modifiers.size() ? this.modifiers.get(i + 1) : this.animation);
        }
    }

    private IAnimation head() {
        return this.modifiers.isEmpty() ? this.animation : this.modifiers.get(0);
    }

    @Override
    public boolean isActive() {
        IAnimation head = this.head();
        return head != null && head.isActive();
    }

    @Override
    public void tick() {
        IAnimation head = this.head();
        if (head != null) {
            head.tick();
        }
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        IAnimation head = this.head();
        return head == null ? value0 : head.get3DTransform(modelName, type, tickDelta, value0);
    }
}
