// Stand-in for Player Animator: AnimationStack, layers by priority; a higher layer that is active
// works on the transform the lower layers gave.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class AnimationStack implements IAnimation {
    private final List<Layer> layers = new ArrayList<>();

    public void addAnimLayer(int priority, IAnimation layer) {
        this.layers.add(new Layer(priority, layer));
        this.layers.sort(Comparator.comparingInt(Layer::priority));
    }

    public boolean removeLayer(IAnimation layer) {
        return this.layers.removeIf(entry -> entry.animation() == layer);
    }

    @Override
    public boolean isActive() {
        for (Layer layer : this.layers) {
            if (layer.animation().isActive()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void tick() {
        for (Layer layer : List.copyOf(this.layers)) {
            if (layer.animation().isActive()) {
                layer.animation().tick();
            }
        }
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        Vec3f value = value0;
        for (Layer layer : this.layers) {
            if (layer.animation().isActive()) {
                value = layer.animation().get3DTransform(modelName, type, tickDelta, value);
            }
        }
        return value;
    }

    private record Layer(int priority, IAnimation animation) {
    }
}
