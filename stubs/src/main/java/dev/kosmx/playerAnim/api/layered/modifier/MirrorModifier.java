// Stand-in for Player Animator: MirrorModifier, while enabled plays the wrapped animation mirrored:
// a left part takes the right part's transform (and the other way round), reflected across the
// model's middle plane.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class MirrorModifier extends AbstractModifier {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        if (!this.enabled) {
            return super.get3DTransform(modelName, type, tickDelta, value0);
        }
        String mirrored = modelName.startsWith("left") ? "right" + modelName.substring(4)
                : modelName.startsWith("right") ? "left" + modelName.substring(5) : modelName;
        return reflect(type, super.get3DTransform(mirrored, type, tickDelta, reflect(type, value0)));
    }

    /** Across the middle plane: x offsets and bend directions flip, as do turns about y and z. */
    private static Vec3f reflect(TransformType type, Vec3f value) {
        return type == TransformType.ROTATION ? new Vec3f(value.getX(), -value.getY(), -value.getZ())
                : new Vec3f(-value.getX(), value.getY(), value.getZ());
    }
}
