/*
 * Turns a target pitch and a relative yaw in degrees into radian offsets for head, body and arm.
 * Pitch is clamped to ±75° and yaw to ±95°, and non-finite input becomes 0. Both body offsets are
 * always zero.
 */
package net.lorvifen.tacznpcfire.client;

final class NpcAimPosePolicy {
    static final float MAX_WEAPON_PITCH_DEGREES = 75.0F;
    static final float MAX_HEAD_PITCH_DEGREES = 75.0F;
    static final float MAX_YAW_DEGREES = 95.0F;

    private NpcAimPosePolicy() {}

    static Offsets resolve(float targetPitchDegrees, float relativeYawDegrees) {
        float weaponPitch = clamp(targetPitchDegrees, -MAX_WEAPON_PITCH_DEGREES, MAX_WEAPON_PITCH_DEGREES);
        float headPitch = clamp(weaponPitch, -MAX_HEAD_PITCH_DEGREES, MAX_HEAD_PITCH_DEGREES);
        float yaw = clamp(relativeYawDegrees, -MAX_YAW_DEGREES, MAX_YAW_DEGREES);
        // The arm gets a quarter of the pitch and 0.35 of the yaw. Pitch 100 clamps to 75, giving
        // head 75° and arm 18.75°; yaw 120 clamps to 95, giving head yaw 95° and arm yaw 33.25°,
        // all converted to radians.
        return new Offsets(radians(headPitch), 0.0F, radians(weaponPitch * 0.25F), radians(yaw), 0.0F,
                radians(yaw * 0.35F));
    }

    private static float clamp(float value, float minimum, float maximum) {
        if (!Float.isFinite(value)) return 0.0F;
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static float radians(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    record Offsets(float headPitch, float bodyPitch, float armPitch,
                   float headYaw, float bodyYaw, float armYaw) {}
}
