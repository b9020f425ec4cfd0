/*
 * Draws a living entity in a GUI so it turns toward the mouse. Each render method overwrites the
 * entity's yaw, pitch, body and head rotations, both current and previous-tick values, some
 * through EntityRotationAccess. It then draws the entity and, in a finally block, restores the
 * rotations captured beforehand, even when drawing fails. Runtime and linkage failures are
 * rethrown wrapped in IllegalStateException.
 */
package net.lorvifen.tacznpcfire.client;

import net.lorvifen.tacznpcfire.EntityRotationAccess;
import net.minecraft.class_1309;
import net.minecraft.class_332;
import net.minecraft.class_490;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class NpcPreviewRenderer {

    /**
     * Lifts the model by 1/16 block, scaled by the entity's own scale.
     */
    private static final float INVENTORY_ENTITY_Y_OFFSET = 0.0625F;

    private NpcPreviewRenderer() {
    }

    /**
     * atan squashes any mouse offset into an angle under π/2, and it is then scaled as degrees.
     * For example, mouseX 40 gives atan(1) ≈ 0.785, a body yaw of 180 + 15.7 and a head yaw of 180
     * + 31.4. Here the entity's own yaw follows the head.
     */
    static void renderFollowsMouse(class_332 graphics, int x, int y, int scale, float mouseX, float mouseY, class_1309 entity) {
        float yaw = (float) Math.atan(mouseX / 40.0F);
        float pitch = (float) Math.atan(mouseY / 40.0F);
        RotationSnapshot snapshot = RotationSnapshot.capture(entity);
        try {
            float bodyYaw = 180.0F + yaw * 20.0F;
            float headYaw = 180.0F + yaw * 40.0F;
            float headPitch = -pitch * 20.0F;
            applyRotation(entity, bodyYaw, headYaw, headYaw, headPitch);
            renderEntity(graphics, x, y, scale, pitch, entity);
        } catch (RuntimeException | LinkageError exception) {
            throw new IllegalStateException("Could not render entity preview", exception);
        } finally {
            snapshot.restore(entity);
        }
    }

    /**
     * The entity's yaw follows the body, and the head yaw is added on top of the body yaw. For
     * example, mouseX 40 gives a body yaw of ≈195.7 and a head yaw of ≈227.1, so the head turns
     * further than the body.
     */
    static void renderHeadOnly(class_332 graphics, int x, int y, int scale, float mouseX, float mouseY, class_1309 entity) {
        float yaw = (float) Math.atan(mouseX / 40.0F);
        float pitch = (float) Math.atan(mouseY / 40.0F);
        RotationSnapshot snapshot = RotationSnapshot.capture(entity);
        try {
            float bodyYaw = 180.0F + yaw * 20.0F;
            float headYaw = bodyYaw + yaw * 40.0F;
            float headPitch = -pitch * 20.0F;
            applyRotation(entity, bodyYaw, bodyYaw, headYaw, headPitch);
            renderEntity(graphics, x, y, scale, pitch, entity);
        } catch (RuntimeException | LinkageError exception) {
            throw new IllegalStateException("Could not render head-only entity preview", exception);
        } finally {
            snapshot.restore(entity);
        }
    }

    /**
     * Previous-tick values are set equal to current ones, so interpolation during the draw cannot
     * blend toward stale angles.
     */
    private static void applyRotation(class_1309 entity, float bodyYaw, float entityYaw, float headYaw, float headPitch) {
        entity.method_36456(entityYaw);
        entity.method_36457(headPitch);
        EntityRotationAccess.writeFloat(entity, EntityRotationAccess.FloatField.Y_ROT_O, entityYaw);
        EntityRotationAccess.writeFloat(entity, EntityRotationAccess.FloatField.X_ROT_O, headPitch);
        EntityRotationAccess.writeFloat(entity, EntityRotationAccess.FloatField.Y_BODY_ROT, bodyYaw);
        EntityRotationAccess.writeFloat(entity, EntityRotationAccess.FloatField.Y_BODY_ROT_O, bodyYaw);
        EntityRotationAccess.writeFloat(entity, EntityRotationAccess.FloatField.Y_HEAD_ROT, headYaw);
        EntityRotationAccess.writeFloat(entity, EntityRotationAccess.FloatField.Y_HEAD_ROT_O, headYaw);
        EntityRotationAccess.invokeFloat(entity, EntityRotationAccess.FloatSetter.BODY_YAW, bodyYaw);
        EntityRotationAccess.invokeFloat(entity, EntityRotationAccess.FloatSetter.HEAD_YAW, headYaw);
    }

    /**
     * The camera tilts by pitch × 20 degrees, and the pose adds a half turn about Z. Dividing the
     * GUI scale by the entity scale, floored at 0.001 to avoid dividing by zero, offsets the
     * entity's own scale. The translation centres the entity at half its height.
     */
    private static void renderEntity(class_332 graphics, int x, int y, int scale, float pitch, class_1309 entity) {
        Quaternionf cameraRotation = new Quaternionf().rotateX(pitch * 20.0F * ((float) Math.PI / 180F));
        Quaternionf poseRotation = new Quaternionf().rotateZ((float) Math.PI).mul(cameraRotation);
        float entityScale = Math.max(0.001F, entity.method_55693());
        Vector3f translation = new Vector3f(0.0F, entity.method_17682() / 2.0F + INVENTORY_ENTITY_Y_OFFSET * entityScale, 0.0F);
        class_490.method_48472(graphics, x, y, scale / entityScale, translation, poseRotation, cameraRotation, entity);
    }

    /**
     * The fields read through EntityRotationAccess are nullable. A null value is not written back,
     * and the body and head setters then fall back to the saved yRot.
     */
    private record RotationSnapshot(
            float yRot,
            float xRot,
            Float yRotO,
            Float xRotO,
            Float bodyYaw,
            Float bodyYawO,
            Float headYaw,
            Float headYawO
    ) {
        static RotationSnapshot capture(class_1309 entity) {
            return new RotationSnapshot(
                    entity.method_36454(),
                    entity.method_36455(),
                    read(entity, EntityRotationAccess.FloatField.Y_ROT_O),
                    read(entity, EntityRotationAccess.FloatField.X_ROT_O),
                    read(entity, EntityRotationAccess.FloatField.Y_BODY_ROT),
                    read(entity, EntityRotationAccess.FloatField.Y_BODY_ROT_O),
                    read(entity, EntityRotationAccess.FloatField.Y_HEAD_ROT),
                    read(entity, EntityRotationAccess.FloatField.Y_HEAD_ROT_O)
            );
        }

        void restore(class_1309 entity) {
            entity.method_36456(yRot);
            entity.method_36457(xRot);
            restore(entity, EntityRotationAccess.FloatField.Y_ROT_O, yRotO);
            restore(entity, EntityRotationAccess.FloatField.X_ROT_O, xRotO);
            restore(entity, EntityRotationAccess.FloatField.Y_BODY_ROT, bodyYaw);
            restore(entity, EntityRotationAccess.FloatField.Y_BODY_ROT_O, bodyYawO);
            restore(entity, EntityRotationAccess.FloatField.Y_HEAD_ROT, headYaw);
            restore(entity, EntityRotationAccess.FloatField.Y_HEAD_ROT_O, headYawO);
            EntityRotationAccess.invokeFloat(entity, EntityRotationAccess.FloatSetter.BODY_YAW, bodyYaw == null ? yRot : bodyYaw);
            EntityRotationAccess.invokeFloat(entity, EntityRotationAccess.FloatSetter.HEAD_YAW, headYaw == null ? yRot : headYaw);
        }

        private static Float read(class_1309 entity, EntityRotationAccess.FloatField field) {
            return EntityRotationAccess.readFloat(entity, field);
        }

        private static void restore(class_1309 entity, EntityRotationAccess.FloatField field, Float value) {
            if (value != null) {
                EntityRotationAccess.writeFloat(entity, field, value);
            }
        }
    }
}
