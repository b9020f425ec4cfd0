/*
 * Applies the managed gun pose to the humanoid models of NPCs through two entry points:
 * applyRendererPose for general renderer models and applyClassicPlayerPose for classic player
 * models. Both stop when the vehicle crew action asks for the native seat pose (the classic path
 * restores that seat pose instead) and when the entity is not managed. Both then use
 * applyManagedPose, which poses the limbs, layers the dual-wield arm changes on top, and for
 * player models passes the limbs to the overlay copier.
 */
package net.lorvifen.tacznpcfire.client;

import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbWarfareCompatBootstrap;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.minecraft.class_1309;
import net.minecraft.class_572;
import net.minecraft.class_583;
import net.minecraft.class_591;

public final class NpcHumanoidPoseAdapter {
    private NpcHumanoidPoseAdapter() {}

    public static void applyRendererPose(class_1309 entity, class_583<?> entityModel, float partialTicks) {
        if (!isCustomNpc(entity)) return;
        if (SuperbWarfareCompatBootstrap.vehicleCrewAction(entity).useNativeSeatPose()) return;
        // Runs before the isManaged check, so the request is made even on frames that are then
        // skipped.
        TaczNpcFireClient.requestManagedStateIfUnknown(entity);
        if (!TaczNpcClientAnimation.isManaged(entity) || !(entityModel instanceof class_572<?> model)) return;
        // Classic player models stop here and are posed only through applyClassicPlayerPose; any
        // other model must pass the class-name check in isSafeHumanoidModel.
        if (isClassicPlayerModel(entityModel) || !isSafeHumanoidModel(entityModel)) return;
        // field_6012 plus partialTicks gives the fractional age passed on to the pose.
        float ageInTicks = entity.field_6012 + partialTicks;
        // The walk-animation amount is filtered the same way as limbSwingAmount on the classic
        // path, so both paths feed a comparable movement value.
        float movement = TaczNpcClientAnimation.filteredMovementSwingAmount(entity, LivingEntityWalkAnimationAccess.amount(entity));
        applyManagedPose(entity, model, ageInTicks, movement);
    }

    public static void applyClassicPlayerPose(class_1309 entity, class_591<?> model, float limbSwing,
                                              float limbSwingAmount, float ageInTicks) {
        // This path does not check isCustomNpc and relies on isManaged alone to decide whether to
        // pose.
        if (entity == null || model == null) return;
        if (SuperbWarfareCompatBootstrap.vehicleCrewAction(entity).useNativeSeatPose()) {
            NpcVehicleRenderParity.restoreClassicPlayerSeatPose(entity, model, limbSwing, limbSwingAmount);
            return;
        }
        if (!TaczNpcClientAnimation.isManaged(entity)) return;
        float movement = TaczNpcClientAnimation.filteredMovementSwingAmount(entity, limbSwingAmount);
        applyManagedPose(entity, model, ageInTicks, movement);
    }

    private static void applyManagedPose(class_1309 entity, class_572<?> model, float ageInTicks, float movement) {
        TaczNpcClientAnimation.applyNpcGunPose(entity, model.field_3398, model.field_3391,
                model.field_3401, model.field_27433, model.field_3392, model.field_3397,
                ageInTicks, movement);
        // Must follow applyNpcGunPose, because applyPose copies the main arm's field_3654 that the
        // gun pose has just set.
        NpcDualWieldVisuals.applyPose(entity, model.field_3401, model.field_27433);
        if (model instanceof class_591<?> playerModel) {
            // The overlay copies run last, so they receive the values left by both the gun pose
            // and the dual-wield pose.
            PlayerModelOverlayCopier.copy(playerModel, "f_103375_", model.field_3401);
            PlayerModelOverlayCopier.copy(playerModel, "f_103374_", model.field_27433);
            PlayerModelOverlayCopier.copy(playerModel, "f_103377_", model.field_3392);
            PlayerModelOverlayCopier.copy(playerModel, "f_103376_", model.field_3397);
            PlayerModelOverlayCopier.copy(playerModel, "f_103378_", model.field_3391);
        }
    }

    private static boolean isCustomNpc(class_1309 entity) {
        return DwNpcActorApi.isNpc(entity);
    }

    private static boolean isClassicPlayerModel(class_583<?> model) {
        // Compared by class-name string, which needs no reference to that class.
        return model != null
                && "noppes.npcs.client.model.ModelClassicPlayer".equals(model.getClass().getName());
    }

    private static boolean isSafeHumanoidModel(class_583<?> model) {
        if (model == null) return false;
        String name = model.getClass().getName();
        // Matched by class name: anything in the game's model package (or a game class under its
        // runtime intermediary name), plus the two named classes.
        return name.startsWith("net.minecraft.client.model.") || name.startsWith("net.minecraft.class_")
                || "noppes.npcs.client.model.ModelPlayer64x32".equals(name)
                || isClassicPlayerModel(model);
    }
}
