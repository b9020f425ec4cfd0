/*
 * Temporarily overrides a living entity's rotation for one render and then puts it back. begin
 * snapshots the current yaw and pitch, plus the previous-tick, head and body rotation fields read
 * through EntityRotationAccess. It then writes one render yaw into all of them with pitch zeroed,
 * and restore writes the snapshot back. Each begin must be paired with restore on the same entity,
 * because the snapshot lives in this instance's fields and the captured flag gates restore. A null
 * or non-finite render yaw leaves the entity untouched and makes the next restore do nothing.
 */
package net.lorvifen.tacznpcfire.client;

import net.lorvifen.tacznpcfire.EntityRotationAccess;
import net.minecraft.class_1309;

public final class NpcRenderRotationScope {
    /**
     * True only between a completed capture and the next restore; begin clears it first so an
     * earlier snapshot is never written back after a skipped begin.
     */
    private boolean captured;
    private float yaw;
    private float pitch;
    /**
     * Boxed so that a field read as null can be skipped on restore instead of being overwritten.
     */
    private Float previousYaw;
    private Float previousPitch;
    private Float headYaw;
    private Float previousHeadYaw;
    private Float bodyYaw;
    private Float previousBodyYaw;

    public void begin(class_1309 entity, Float renderYaw) {
        captured = false;
        if (entity == null || renderYaw == null || !Float.isFinite(renderYaw)) {
            return;
        }
        // Capture must run before setRenderYaw, otherwise the snapshot would hold the render yaw
        // instead of the entity's own rotation.
        capture(entity);
        setRenderYaw(entity, renderYaw);
    }

    public void restore(class_1309 entity) {
        if (!captured || entity == null) {
            return;
        }
        try {
            entity.method_36456(yaw);
            entity.method_36457(pitch);
            // If the head or body yaw was read as null, the setter falls back to the captured yaw
            // so the head and body do not keep the render yaw.
            EntityRotationAccess.invokeFloat(entity, EntityRotationAccess.FloatSetter.HEAD_YAW, headYaw == null ? yaw : headYaw);
            EntityRotationAccess.invokeFloat(entity, EntityRotationAccess.FloatSetter.BODY_YAW, bodyYaw == null ? yaw : bodyYaw);
            // The raw field writes follow the setters so that, wherever both touch the same value,
            // the captured value is what remains.
            restoreField(entity, EntityRotationAccess.FloatField.Y_ROT_O, previousYaw);
            restoreField(entity, EntityRotationAccess.FloatField.X_ROT_O, previousPitch);
            restoreField(entity, EntityRotationAccess.FloatField.Y_HEAD_ROT, headYaw);
            restoreField(entity, EntityRotationAccess.FloatField.Y_HEAD_ROT_O, previousHeadYaw);
            restoreField(entity, EntityRotationAccess.FloatField.Y_BODY_ROT, bodyYaw);
            restoreField(entity, EntityRotationAccess.FloatField.Y_BODY_ROT_O, previousBodyYaw);
        } catch (Throwable ignored) {
            // Restoring the rotation is best-effort; failures are ignored.
        } finally {
            // Cleared in finally so that a failed restore still ends the scope and a second
            // restore call does nothing.
            captured = false;
        }
    }

    private void capture(class_1309 entity) {
        yaw = entity.method_36454();
        pitch = entity.method_36455();
        // A null result from any of these reads makes restore leave that field as the setters left
        // it.
        previousYaw = EntityRotationAccess.readFloat(entity, EntityRotationAccess.FloatField.Y_ROT_O);
        previousPitch = EntityRotationAccess.readFloat(entity, EntityRotationAccess.FloatField.X_ROT_O);
        headYaw = EntityRotationAccess.readFloat(entity, EntityRotationAccess.FloatField.Y_HEAD_ROT);
        previousHeadYaw = EntityRotationAccess.readFloat(entity, EntityRotationAccess.FloatField.Y_HEAD_ROT_O);
        bodyYaw = EntityRotationAccess.readFloat(entity, EntityRotationAccess.FloatField.Y_BODY_ROT);
        previousBodyYaw = EntityRotationAccess.readFloat(entity, EntityRotationAccess.FloatField.Y_BODY_ROT_O);
        // Set last, so if a read throws, the exception leaves begin with captured still false and
        // restore writes no partial snapshot.
        captured = true;
    }

    private static void setRenderYaw(class_1309 entity, float yaw) {
        try {
            entity.method_36456(yaw);
            // The current and previous-tick fields get the same values, so any blend between the
            // two still gives the render yaw with zero pitch.
            entity.method_36457(0.0F);
            EntityRotationAccess.invokeFloat(entity, EntityRotationAccess.FloatSetter.HEAD_YAW, yaw);
            EntityRotationAccess.invokeFloat(entity, EntityRotationAccess.FloatSetter.BODY_YAW, yaw);
            EntityRotationAccess.writeFloat(entity, EntityRotationAccess.FloatField.Y_ROT_O, yaw);
            EntityRotationAccess.writeFloat(entity, EntityRotationAccess.FloatField.X_ROT_O, 0.0F);
            EntityRotationAccess.writeFloat(entity, EntityRotationAccess.FloatField.Y_HEAD_ROT, yaw);
            EntityRotationAccess.writeFloat(entity, EntityRotationAccess.FloatField.Y_HEAD_ROT_O, yaw);
            EntityRotationAccess.writeFloat(entity, EntityRotationAccess.FloatField.Y_BODY_ROT, yaw);
            EntityRotationAccess.writeFloat(entity, EntityRotationAccess.FloatField.Y_BODY_ROT_O, yaw);
        } catch (Throwable ignored) {
            // Applying the render rotation is best-effort; failures are ignored.
        }
    }

    private static void restoreField(
        class_1309 entity,
        EntityRotationAccess.FloatField field,
        Float value
    ) {
        if (value != null) {
            EntityRotationAccess.writeFloat(entity, field, value);
        }
    }
}
