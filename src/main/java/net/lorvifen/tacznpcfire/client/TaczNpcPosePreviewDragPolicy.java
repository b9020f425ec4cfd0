/*
 * Maps drag distances to preview rotation as the angle minus the drag times 0.8, clamped to ±180
 * for yaw and ±80 for pitch, so yaw 170 dragged by -20 becomes 186 and is clamped to 180.
 */
package net.lorvifen.tacznpcfire.client;

final class TaczNpcPosePreviewDragPolicy {
    private static final float SENSITIVITY = 0.8F;

    private TaczNpcPosePreviewDragPolicy() {
    }

    static float yawAfterDrag(float yaw, double dragX) {
        return clamp(yaw - (float) dragX * SENSITIVITY, -180.0F, 180.0F);
    }

    static float pitchAfterDrag(float pitch, double dragY) {
        return clamp(pitch - (float) dragY * SENSITIVITY, -80.0F, 80.0F);
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
