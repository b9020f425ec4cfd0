// Stand-in for Player Animator: Ease, the easing curve between two keyframes.
package dev.kosmx.playerAnim.core.util;

public enum Ease {
    LINEAR {
        @Override
        public float invoke(float t) {
            return t;
        }
    },
    CONSTANT {
        @Override
        public float invoke(float t) {
            return 0.0F;
        }
    },
    INOUTSINE {
        @Override
        public float invoke(float t) {
            return (float) (-(Math.cos(Math.PI * t) - 1.0) / 2.0);
        }
    };

    public abstract float invoke(float t);
}
