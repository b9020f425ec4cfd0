// Stand-in for Player Animator: AbstractFadeModifier, blends from the animation that was playing
// into the new one over a number of ticks, then takes itself out of its layer.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.core.util.Vec3f;

public abstract class AbstractFadeModifier extends AbstractModifier {
    protected final int length;
    protected int time;
    private IAnimation beginAnimation;

    protected AbstractFadeModifier(int length) {
        this.length = Math.max(1, length);
    }

    public static AbstractFadeModifier standardFadeIn(int length, Ease ease) {
        return new AbstractFadeModifier(length) {
            @Override
            protected float getAlpha(String modelName, TransformType type, float progress) {
                return ease.invoke(progress);
            }
        };
    }

    public void setBeginAnimation(IAnimation beginAnimation) {
        this.beginAnimation = beginAnimation;
    }

    /** How much of the new animation shows at this point of the fade, 0 to 1. */
    protected abstract float getAlpha(String modelName, TransformType type, float progress);

    @Override
    public boolean isActive() {
        return super.isActive() || (this.time < this.length && this.beginAnimation != null && this.beginAnimation.isActive());
    }

    @Override
    public void tick() {
        super.tick();
        if (this.beginAnimation != null) {
            this.beginAnimation.tick();
        }
        if (++this.time >= this.length && this.host != null) {
            this.host.removeModifier(this);
        }
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        if (this.time >= this.length) {
            return super.get3DTransform(modelName, type, tickDelta, value0);
        }
        Vec3f from = this.beginAnimation != null && this.beginAnimation.isActive()
                ? this.beginAnimation.get3DTransform(modelName, type, tickDelta, value0) : value0;
        Vec3f to = super.isActive() ? super.get3DTransform(modelName, type, tickDelta, value0) : value0;
        float alpha = this.getAlpha(modelName, type, Math.min(1.0F, (this.time + tickDelta) / this.length));
        return new Vec3f(from.getX() + (to.getX() - from.getX()) * alpha,
                from.getY() + (to.getY() - from.getY()) * alpha,
                from.getZ() + (to.getZ() - from.getZ()) * alpha);
    }
}
