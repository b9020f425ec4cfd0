/*
 * Hooks the anonymous model class RenderCustomNpc$2 around its method_2819 pose setup. The head
 * hook calls MappedCustomNpcPlayerModelPose.prepareManagedMainArm, and the tail hook calls apply
 * with the outer renderer's otherModel, so the pose helper acts both before and after the model
 * sets its angles. Both hooks get the NPC and its mapped entity from the outer renderer through
 * RenderCustomNpcAccessor, and fall back to the rendered entity when either is null.
 */
package net.lorvifen.tacznpcfire.mixin.client;

import net.lorvifen.tacznpcfire.client.MappedCustomNpcPlayerModelPose;
import net.minecraft.class_1297;

import noppes.npcs.client.renderer.RenderCustomNpc;
import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "noppes/npcs/client/renderer/RenderCustomNpc$2", priority = 1100, remap = false)
public abstract class CustomNpcMappedPlayerModelMixin {
    /**
     * Shadows the anonymous class's outer-instance field, which gives the hooks the renderer that
     * created this model.
     */
    @Shadow @Final private RenderCustomNpc<?, ?> this$0;

    @Inject(
            method = "method_2819(Lnet/minecraft/class_1297;FFFFF)V",
            at = @At("HEAD"),
            require = 0,
            remap = false
    )
    private void tacznpcfire$prepareMappedPlayerMainArm(class_1297 renderedEntity, float limbSwing, float limbSwingAmount,
                                         float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        MappedCustomNpcPlayerModelPose.prepareManagedMainArm(tacznpcfire$sourceEntity(renderedEntity),
            tacznpcfire$mappedEntity(renderedEntity));
    }

    @Inject(
            method = "method_2819(Lnet/minecraft/class_1297;FFFFF)V",
            at = @At("TAIL"),
            require = 0,
            remap = false
    )
    private void tacznpcfire$applyMappedPlayerPose(class_1297 renderedEntity, float limbSwing, float limbSwingAmount,
                                         float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        MappedCustomNpcPlayerModelPose.apply(tacznpcfire$sourceEntity(renderedEntity),
                tacznpcfire$mappedEntity(renderedEntity), this.this$0.otherModel, limbSwingAmount, ageInTicks);
    }

    /**
     * Uses the NPC stored on the renderer and falls back to the rendered entity, so if both
     * lookups come back null each helper receives renderedEntity twice.
     */
    private class_1297 tacznpcfire$sourceEntity(class_1297 fallback) {
        EntityNPCInterface npc = ((RenderCustomNpcAccessor) this.this$0).tacznpcfire$getNpc();
        return npc == null ? fallback : npc;
    }

    /**
     * Same fallback as sourceEntity, but for the mapped entity the renderer stands in for the NPC.
     */
    private class_1297 tacznpcfire$mappedEntity(class_1297 fallback) {
        class_1297 mapped = ((RenderCustomNpcAccessor) this.this$0).tacznpcfire$getMappedEntity();
        return mapped == null ? fallback : mapped;
    }
}
