// Stand-in for Player Animator: AnimationApplier, reads an animation at the frame's tick delta and
// writes its transforms onto model parts.
package dev.kosmx.playerAnim.impl.animation;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import net.minecraft.class_630;

public class AnimationApplier {
    private final IAnimation animation;
    private float tickDelta;

    public AnimationApplier(IAnimation animation) {
        this.animation = animation;
    }

    public void setTickDelta(float tickDelta) {
        this.tickDelta = tickDelta;
    }

    public boolean isActive() {
        return this.animation.isActive();
    }

    public Vec3f get3DTransform(String modelName, TransformType type, Vec3f value0) {
        return this.animation.get3DTransform(modelName, type, this.tickDelta, value0);
    }

    /**
     * Only the pivot and the rotation are written back here; bend is never applied, unlike Player
     * Animator, which also bends the part when limb bending is available.
     */
    public void updatePart(String partName, class_630 part) {
        Vec3f position = this.get3DTransform(partName, TransformType.POSITION,
                new Vec3f(part.field_3657, part.field_3656, part.field_3655));
        part.field_3657 = position.getX();
        part.field_3656 = position.getY();
        part.field_3655 = position.getZ();
        Vec3f rotation = this.get3DTransform(partName, TransformType.ROTATION,
                new Vec3f(part.field_3654, part.field_3675, part.field_3674));
        part.field_3654 = rotation.getX();
        part.field_3675 = rotation.getY();
        part.field_3674 = rotation.getZ();
    }
}
