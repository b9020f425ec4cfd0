// Stand-in for Player Animator: KeyframeAnimationPlayer, plays one KeyframeAnimation: counts ticks
// from the start, loops back to the return tick when looped, stops at the stop tick otherwise.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation data;
    private int currentTick;
    private boolean isRunning = true;

    public KeyframeAnimationPlayer(KeyframeAnimation animation) {
        this(animation, 0);
    }

    public KeyframeAnimationPlayer(KeyframeAnimation animation, int startTick) {
        this.data = animation;
        this.currentTick = startTick;
    }

    @Override
    public boolean isActive() {
        return this.isRunning;
    }

    @Override
    public void tick() {
        if (!this.isRunning) {
            return;
        }
        this.currentTick++;
        if (this.data.isInfinite && this.currentTick > this.data.endTick) {
            this.currentTick = this.data.returnToTick;
        }
        if (!this.data.isInfinite && this.currentTick >= this.data.stopTick) {
            this.isRunning = false;
        }
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        KeyframeAnimation.StateCollection part = this.data.getPart(modelName);
        if (!this.isRunning || part == null) {
            return value0;
        }
        float tick = this.currentTick + tickDelta;
        return switch (type) {
            case POSITION -> new Vec3f(part.x.getValueAtTick(tick, value0.getX()),
                    part.y.getValueAtTick(tick, value0.getY()), part.z.getValueAtTick(tick, value0.getZ()));
            case ROTATION -> new Vec3f(part.pitch.getValueAtTick(tick, value0.getX()),
                    part.yaw.getValueAtTick(tick, value0.getY()), part.roll.getValueAtTick(tick, value0.getZ()));
            case BEND -> new Vec3f(part.bendDirection.getValueAtTick(tick, value0.getX()),
                    part.bend.getValueAtTick(tick, value0.getY()), value0.getZ());
        };
    }
}
