/*
 * Raw client input events. MouseButton.Pre stores the button, action and modifier integers
 * unchanged. MouseScrollingEvent stores horizontal and vertical scroll deltas.
 */
package net.lorvifen.warfare.fabric.event;

public class InputEvent extends Event {
    /**
     * Holder class only and not an event itself; it groups the Pre event under the MouseButton
     * name.
     */
    public static final class MouseButton {
        public static final class Pre extends InputEvent {
            private final int button;
            private final int action;
            private final int mods;

            public Pre(int button, int action, int mods) {
                this.button = button;
                this.action = action;
                this.mods = mods;
            }

            public int getButton() {
                return button;
            }

            public int getAction() {
                return action;
            }

            public int getModifiers() {
                return mods;
            }
        }
    }

    public static final class MouseScrollingEvent extends InputEvent {
        private final double x;
        private final double y;

        /**
         * The constructor takes x before y, the reverse of the getter order below, and y is
         * returned as the vertical delta.
         */
        public MouseScrollingEvent(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public double getScrollDeltaY() {
            return y;
        }

        public double getScrollDeltaX() {
            return x;
        }
    }
}
