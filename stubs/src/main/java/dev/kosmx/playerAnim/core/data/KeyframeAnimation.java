// Stand-in for Player Animator: KeyframeAnimation, an immutable clip of keyframes per body part
// and axis (begin, end and stop ticks, optional loop), with its mutable AnimationBuilder.
package dev.kosmx.playerAnim.core.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dev.kosmx.playerAnim.core.util.Ease;

public final class KeyframeAnimation {
    static final String[] PARTS = {"head", "body", "torso", "rightArm", "leftArm", "rightLeg", "leftLeg", "rightItem", "leftItem"};

    public final int beginTick;
    public final int endTick;
    public final int stopTick;
    public final boolean isInfinite;
    public final int returnToTick;
    public final AnimationFormat animationFormat;
    private final Map<String, StateCollection> bodyParts;
    private final String name;
    private final String author;

    private KeyframeAnimation(AnimationBuilder builder) {
        this.beginTick = builder.beginTick;
        this.endTick = builder.endTick;
        this.stopTick = builder.stopTick <= builder.endTick ? builder.endTick + 3 : builder.stopTick;
        this.isInfinite = builder.isLooped;
        this.returnToTick = builder.returnTick;
        this.animationFormat = builder.format;
        this.name = builder.name;
        this.author = builder.author;
        Map<String, StateCollection> parts = new LinkedHashMap<>();
        builder.parts.forEach((part, states) -> parts.put(part, states.copy()));
        this.bodyParts = parts;
    }

    public int getLength() {
        return this.stopTick;
    }

    public StateCollection getPart(String partName) {
        return this.bodyParts.get(partName);
    }

    public AnimationBuilder mutableCopy() {
        AnimationBuilder builder = new AnimationBuilder(this.animationFormat, this.bodyParts);
        builder.beginTick = this.beginTick;
        builder.endTick = this.endTick;
        builder.stopTick = this.stopTick;
        builder.isLooped = this.isInfinite;
        builder.returnTick = this.returnToTick;
        builder.name = this.name;
        builder.author = this.author;
        return builder;
    }

    public static final class StateCollection {
        public final State x;
        public final State y;
        public final State z;
        public final State pitch;
        public final State yaw;
        public final State roll;
        public final State bend;
        public final State bendDirection;

        StateCollection() {
            this.x = new State();
            this.y = new State();
            this.z = new State();
            this.pitch = new State();
            this.yaw = new State();
            this.roll = new State();
            this.bend = new State();
            this.bendDirection = new State();
        }

        private State[] states() {
            return new State[] {this.x, this.y, this.z, this.pitch, this.yaw, this.roll, this.bend, this.bendDirection};
        }

        /** Enables the part's axes: all of them with always, else those that have keyframes. */
        public void fullyEnablePart(boolean always) {
            for (State state : this.states()) {
                if (always || !state.keyFrames.isEmpty()) {
                    state.isEnabled = true;
                }
            }
        }

        public void setEnabled(boolean enabled) {
            for (State state : this.states()) {
                state.isEnabled = enabled;
            }
        }

        StateCollection copy() {
            StateCollection copy = new StateCollection();
            State[] from = this.states();
            State[] to = copy.states();
            for (int i = 0; i < from.length; i++) {
                to[i].keyFrames.addAll(from[i].keyFrames);
                to[i].isEnabled = from[i].isEnabled;
            }
            return copy;
        }

        public static final class State {
            final List<KeyFrame> keyFrames = new ArrayList<>();
            boolean isEnabled;

            /** Adds a keyframe in tick order; a second keyframe on the same tick replaces the first. */
            public boolean addKeyFrame(int tick, float value, Ease ease) {
                if (!Float.isFinite(value)) {
                    return false;
                }
                int index = 0;
                while (index < this.keyFrames.size() && this.keyFrames.get(index).tick() < tick) {
                    index++;
                }
                if (index < this.keyFrames.size() && this.keyFrames.get(index).tick() == tick) {
                    this.keyFrames.set(index, new KeyFrame(tick, value, ease));
                } else {
                    this.keyFrames.add(index, new KeyFrame(tick, value, ease));
                }
                return true;
            }

            public void setEnabled(boolean enabled) {
                this.isEnabled = enabled;
            }

            /**
             * The value at a (fractional) tick: the eased blend of the keyframes around it; before
             * the first keyframe the blend starts from currentValue, after the last it holds.
             */
            public float getValueAtTick(float tick, float currentValue) {
                if (!this.isEnabled || this.keyFrames.isEmpty()) {
                    return currentValue;
                }
                KeyFrame before = null;
                KeyFrame after = null;
                for (KeyFrame frame : this.keyFrames) {
                    if (frame.tick() <= tick) {
                        before = frame;
                    } else {
                        after = frame;
                        break;
                    }
                }
                if (after == null) {
                    return before.value();
                }
                float startValue = before == null ? currentValue : before.value();
                int startTick = before == null ? 0 : before.tick();
                float span = after.tick() - startTick;
                float progress = span <= 0.0F ? 1.0F : (tick - startTick) / span;
                Ease ease = after.ease() == null ? Ease.LINEAR : after.ease();
                return startValue + (after.value() - startValue) * ease.invoke(Math.max(0.0F, Math.min(1.0F, progress)));
            }
        }
    }

    record KeyFrame(int tick, float value, Ease ease) {
    }

    public static final class AnimationBuilder {
        public int beginTick;
        public int endTick;
        public int stopTick;
        public boolean isLooped;
        public int returnTick;
        public final StateCollection head;
        public final StateCollection body;
        public final StateCollection torso;
        public final StateCollection rightArm;
        public final StateCollection leftArm;
        public final StateCollection rightLeg;
        public final StateCollection leftLeg;
        final Map<String, StateCollection> parts = new LinkedHashMap<>();
        final AnimationFormat format;
        String name;
        String author;

        public AnimationBuilder(AnimationFormat format) {
            this(format, Map.of());
        }

        AnimationBuilder(AnimationFormat format, Map<String, StateCollection> source) {
            this.format = format;
            for (String part : PARTS) {
                StateCollection states = source.get(part);
                this.parts.put(part, states == null ? new StateCollection() : states.copy());
            }
            this.head = this.parts.get("head");
            this.body = this.parts.get("body");
            this.torso = this.parts.get("torso");
            this.rightArm = this.parts.get("rightArm");
            this.leftArm = this.parts.get("leftArm");
            this.rightLeg = this.parts.get("rightLeg");
            this.leftLeg = this.parts.get("leftLeg");
        }

        /** The states of a body part by its name, null for a name that is no part. */
        public StateCollection getPart(String partName) {
            return this.parts.get(partName);
        }

        public AnimationBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public AnimationBuilder setAuthor(String author) {
            this.author = author;
            return this;
        }

        public KeyframeAnimation build() {
            return new KeyframeAnimation(this);
        }
    }
}
