/*
 * Makes render adjustments for NPCs riding vehicles whose crew action asks for the native seat
 * pose. normalizeMountedPlayerScale scales the pose stack by the inverse of the NPC's per-axis
 * scale and display size, but only for two player-like model classes.
 * restoreMountedPassengerOffset raises the passenger offset by an amount derived from the legs
 * height and display size. restoreClassicPlayerSeatPose cancels the walking arm swing on the
 * classic player model. The package-private math helpers hold the numeric rules and guard against
 * non-finite or non-positive input.
 */
package net.lorvifen.tacznpcfire.client;

import net.lorvifen.tacznpcfire.compat.VanillaRuntimeAccess;
import net.lorvifen.tacznpcfire.compat.customnpcs.CustomNpcsCompat;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbWarfareCompatBootstrap;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_583;
import net.minecraft.class_591;

public final class NpcVehicleRenderParity {
    /**
     * Display size at which the NPC's size factor equals its axis scale: a display size of 5 gives
     * a factor of 1.
     */
    private static final float CUSTOM_NPC_SIZE_BASE = 5.0F;
    /**
     * Floor below which an effective scale counts as degenerate, so the compensation never divides
     * by zero or a near-zero value.
     */
    private static final float MIN_RENDER_SCALE = 1.0E-4F;

    private NpcVehicleRenderParity() {
    }

    public static void normalizeMountedPlayerScale(
        class_1309 entity,
        class_583<?> model,
        class_4587 poseStack
    ) {
        // Models are matched by exact class name, so subclasses of the two accepted model classes
        // are not rescaled.
        if (!DwNpcActorApi.isCustomNpcs(entity) || poseStack == null || !isPlayerLikeNpcModel(model)) {
            return;
        }
        if (!SuperbWarfareCompatBootstrap.vehicleCrewAction(entity).useNativeSeatPose()) {
            return;
        }

        // Each axis gets the inverse of its own effective scale, so the mounted model is drawn at
        // unit size on all three axes.
        int displaySize = CustomNpcsCompat.displaySize(entity);
        poseStack.method_22905(
            playerScaleCompensation(CustomNpcsCompat.axisScale(entity, 0), displaySize),
            playerScaleCompensation(CustomNpcsCompat.axisScale(entity, 1), displaySize),
            playerScaleCompensation(CustomNpcsCompat.axisScale(entity, 2), displaySize)
        );
    }

    public static class_243 restoreMountedPassengerOffset(class_1309 entity, class_243 originalOffset) {
        if (
            entity == null ||
            originalOffset == null ||
            !entity.method_5805() ||
            !SuperbWarfareCompatBootstrap.vehicleCrewAction(entity).useNativeSeatPose()
        ) {
            return originalOffset;
        }

        int displaySize = CustomNpcsCompat.displaySize(entity);
        float legsY = CustomNpcsCompat.legsY(entity);
        // A correction of zero means the legs height or display size was unusable, and the
        // original offset object is returned as is.
        double correction = passengerYOffsetCompensation(legsY, displaySize);
        if (correction == 0.0D) {
            return originalOffset;
        }
        return new class_243(
            VanillaRuntimeAccess.x(originalOffset),
            VanillaRuntimeAccess.y(originalOffset) + correction,
            VanillaRuntimeAccess.z(originalOffset)
        );
    }

    public static void restoreClassicPlayerSeatPose(
        class_1309 entity,
        class_591<?> model,
        float limbSwing,
        float limbSwingAmount
    ) {
        if (entity == null || model == null) {
            return;
        }

        // Recomputes the arm swing that the classic model would have added for this limb motion
        // and passes the negated offsets, so the seated arms stay still.
        ClassicArmSwingOffsets offsets =
            classicArmSwingOffsets(entity.method_5624(), limbSwing, limbSwingAmount);
        ModelPartRotationAccess.apply(model.field_3401, -offsets.rightArmX(), true,
            ModelPartRotationAccess.Axis.X);
        ModelPartRotationAccess.apply(model.field_27433, -offsets.leftArmX(), true,
            ModelPartRotationAccess.Axis.X);
        ModelPartRotationAccess.apply(model.field_3401, -offsets.rightArmZ(), true,
            ModelPartRotationAccess.Axis.Z);
        ModelPartRotationAccess.apply(model.field_27433, -offsets.leftArmZ(), true,
            ModelPartRotationAccess.Axis.Z);
        // The overlay parts are copied after the arm rotations change, so they follow the
        // corrected arms.
        PlayerModelOverlayCopier.copy(model, "f_103375_", model.field_3401);
        PlayerModelOverlayCopier.copy(model, "f_103374_", model.field_27433);
    }

    static float playerScaleCompensation(float npcAxisScale, int displaySize) {
        // Example: axis scale 2 with display size 5 gives an effective scale of 2 and a stack
        // scale of 0.5. A negative display size counts as 0, which falls under the floor and
        // yields 1.
        float effectiveScale = npcAxisScale * Math.max(0, displaySize) / CUSTOM_NPC_SIZE_BASE;
        if (!Float.isFinite(effectiveScale) || effectiveScale <= MIN_RENDER_SCALE) {
            return 1.0F;
        }
        return 1.0F / effectiveScale;
    }

    static double passengerYOffsetCompensation(float legsY, int displaySize) {
        if (!Float.isFinite(legsY) || displaySize <= 0) {
            return 0.0D;
        }
        // Example: legsY 0.5 with display size 5 gives 0.5 + 0.4 = 0.9, then 0.9 * 5 / 5 = 0.9;
        // display size 10 doubles this to 1.8.
        double npcAnchored = 0.5D + legsY * 0.8D;
        return npcAnchored * displaySize / CUSTOM_NPC_SIZE_BASE;
    }

    static ClassicArmSwingOffsets classicArmSwingOffsets(
        boolean aggressive,
        float limbSwing,
        float limbSwingAmount
    ) {
        // A zero swing amount or any non-finite input returns the shared zero offsets, so the arms
        // are left untouched.
        if (!Float.isFinite(limbSwing) || !Float.isFinite(limbSwingAmount) || limbSwingAmount == 0.0F) {
            return ClassicArmSwingOffsets.ZERO;
        }
        // The non-aggressive case doubles only the X swing; the Z offsets ignore this scale.
        float swingScale = aggressive ? 1.0F : 2.0F;
        // The added pi puts the right and left X swings half a cycle apart. At limbSwing 0 and
        // amount 1 with scale 2, they come to -2 and 2.
        float rightArmX = (float) Math.cos(limbSwing * 0.6662F + Math.PI) * swingScale * limbSwingAmount;
        float leftArmX = (float) Math.cos(limbSwing * 0.6662F) * swingScale * limbSwingAmount;
        // For a positive amount the right Z offset is at least 0 and the left one at most 0; at
        // limbSwing 0 and amount 1 they are 2 and 0.
        float rightArmZ = ((float) Math.cos(limbSwing * 0.2312F) + 1.0F) * limbSwingAmount;
        float leftArmZ = ((float) Math.cos(limbSwing * 0.2812F) - 1.0F) * limbSwingAmount;
        return new ClassicArmSwingOffsets(rightArmX, leftArmX, rightArmZ, leftArmZ);
    }

    private static boolean isPlayerLikeNpcModel(class_583<?> model) {
        if (model == null) {
            return false;
        }
        String name = model.getClass().getName();
        return "noppes.npcs.client.model.ModelClassicPlayer".equals(name)
            || "noppes.npcs.client.model.ModelPlayer64x32".equals(name);
    }

    record ClassicArmSwingOffsets(
        float rightArmX,
        float leftArmX,
        float rightArmZ,
        float leftArmZ
    ) {
        private static final ClassicArmSwingOffsets ZERO = new ClassicArmSwingOffsets(0.0F, 0.0F, 0.0F, 0.0F);
    }
}
