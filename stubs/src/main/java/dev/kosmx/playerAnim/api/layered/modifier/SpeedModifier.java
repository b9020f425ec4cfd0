// Stand-in for Player Animator: SpeedModifier, plays the wrapped animation speed times as fast.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class SpeedModifier extends AbstractModifier {
    public float speed;
    private float shiftedDelta;

    public SpeedModifier(float speed) {
        this.speed = speed;
    }

    @Override
    public void tick() {
        float delta = this.shiftedDelta + this.speed;
        while (delta >= 1.0F) {
            delta -= 1.0F;
            super.tick();
        }
        this.shiftedDelta = delta;
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        return super.get3DTransform(modelName, type, this.shiftedDelta + tickDelta * this.speed, value0);
    }
}
