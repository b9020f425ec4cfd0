/*
 * Adjusts how a managed NPC is drawn with a player-style model. Both entry points first require a
 * source entity whose class name starts with noppes.npcs.entity. and that TaczNpcClientAnimation
 * reports as managed, after asking TaczNpcFireClient for that state if it is not yet known.
 * prepareManagedMainArm works on the entities: it pins handedness, and when a separate rendered
 * entity stands in for the NPC, it registers that entity and mirrors equipment and swing fields
 * onto it. apply then works on the model parts, setting the gun stance, the dual-wield arms and
 * the overlay parts.
 */
package net.lorvifen.tacznpcfire.client;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_3879;
import net.minecraft.class_591;

public final class MappedCustomNpcPlayerModelPose {
    private MappedCustomNpcPlayerModelPose() {}

    public static void prepareManagedMainArm(class_1297 sourceEntity, class_1297 renderedEntity) {
        if (!(sourceEntity instanceof class_1309)
                || !((class_1309)sourceEntity).getClass().getName().startsWith("noppes.npcs.entity.")) {
            return;
        }
        class_1309 npc = (class_1309)sourceEntity;
        // The request comes before the check, so an NPC whose state is still unknown is asked
        // about even when this call then returns early.
        TaczNpcFireClient.requestManagedStateIfUnknown(npc);
        boolean managed = TaczNpcClientAnimation.isManaged(npc);
        if (!managed) {
            return;
        }
        MappedCustomNpcPlayerModelPose.forceRightHanded(npc);
        // Proxy steps run only when a different class_1309 is being drawn. The proxy gets the
        // NPC's equipment and swing fields so it is drawn like the source.
        if (renderedEntity instanceof class_1309 && (class_1309)renderedEntity != npc) {
            class_1309 renderedNpc = (class_1309)renderedEntity;
            CustomNpcRenderProxyResolver.register(npc, renderedNpc);
            MappedCustomNpcPlayerModelPose.syncEquipment(npc, renderedNpc);
            MappedCustomNpcPlayerModelPose.forceRightHanded(renderedNpc);
            MappedCustomNpcPlayerModelPose.syncManagedMainHandSwing(npc, renderedNpc);
        }
    }

    public static void apply(class_1297 sourceEntity, class_1297 renderedEntity, class_3879 actualModel,
            float limbSwingAmount, float ageInTicks) {
        if (!(sourceEntity instanceof class_1309)
                || !((class_1309)sourceEntity).getClass().getName().startsWith("noppes.npcs.entity.")) {
            return;
        }
        class_1309 npc = (class_1309)sourceEntity;
        TaczNpcFireClient.requestManagedStateIfUnknown(npc);
        if (!TaczNpcClientAnimation.isManaged(npc)) {
            return;
        }
        // Only class_591 models expose the named parts posed below; any other model leaves the NPC
        // untouched.
        if (!(actualModel instanceof class_591)) {
            return;
        }
        class_591<?> playerModel = (class_591<?>)actualModel;
        TaczNpcClientAnimation.applyNpcGunPose(npc, playerModel.field_3398, playerModel.field_3391, playerModel.field_3401, playerModel.field_27433, playerModel.field_3392, playerModel.field_3397, ageInTicks, TaczNpcClientAnimation.filteredMovementSwingAmount(npc, limbSwingAmount));
        NpcDualWieldVisuals.applyPose(npc, playerModel.field_3401, playerModel.field_27433);
        // Each named overlay field is copied from its matching part after both pose calls have
        // already changed those parts.
        PlayerModelOverlayCopier.copy(playerModel, "f_103375_", playerModel.field_3401);
        PlayerModelOverlayCopier.copy(playerModel, "f_103374_", playerModel.field_27433);
        PlayerModelOverlayCopier.copy(playerModel, "f_103377_", playerModel.field_3392);
        PlayerModelOverlayCopier.copy(playerModel, "f_103376_", playerModel.field_3397);
        PlayerModelOverlayCopier.copy(playerModel, "f_103378_", playerModel.field_3391);
    }

    private static void forceRightHanded(class_1309 entity) {
        if (entity instanceof class_1308) {
            ((class_1308)entity).method_5937(false);
        }
    }

    /**
     * Overwrites every class_1304 slot on the proxy with the result of method_46651(1) on the
     * source's stack in that slot.
     */
    private static void syncEquipment(class_1309 source, class_1309 proxy) {
        for (class_1304 slot : class_1304.values()) {
            proxy.method_5673(slot, source.method_6118(slot).method_46651(1));
        }
    }

    private static void syncManagedMainHandSwing(class_1309 source, class_1309 proxy) {
        proxy.field_6252 = source.field_6252;
        // field_6266 is not copied as is; managedSwingingArm turns any source value into
        // class_1268.field_5808.
        proxy.field_6266 = MappedCustomNpcPlayerModelPose.managedSwingingArm(source.field_6266);
        proxy.field_6279 = source.field_6279;
        proxy.field_6229 = source.field_6229;
        proxy.field_6251 = source.field_6251;
    }

    /**
     * Ignores sourceArm and always returns class_1268.field_5808.
     */
    static class_1268 managedSwingingArm(class_1268 sourceArm) {
        return class_1268.field_5808;
    }
}
