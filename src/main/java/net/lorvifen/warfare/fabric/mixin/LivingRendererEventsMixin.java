/*
 * Hooks three points of the living-entity renderer's render method: at its start it posts a
 * cancellable RenderLivingEvent.Pre on the shared event bus, right after the model computes its
 * angles it lets NpcHumanoidPoseAdapter repose the model, and at its end it posts
 * RenderLivingEvent.Post. All three hooks receive the same entity, partial tick, pose stack,
 * buffers and light, so listeners of Pre and Post see one matching render call.
 */
package net.lorvifen.warfare.fabric.mixin;

import net.lorvifen.tacznpcfire.client.NpcHumanoidPoseAdapter;
import net.lorvifen.warfare.fabric.event.RenderLivingEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_922.class)
public abstract class LivingRendererEventsMixin<T extends class_1309, M extends class_583<T>> {
    /**
     * The renderer's own model field, shadowed so the pose hook can hand that same instance to the
     * adapter.
     */
    @Shadow protected M field_4737;

    /**
     * Cancelling at HEAD skips the whole render, so no Post follows.
     */
    @SuppressWarnings("unchecked")
    @Inject(method = "method_4054", at = @At("HEAD"), cancellable = true)
    private void lorvifenWarfare$renderPre(T entity, float yaw, float partialTick, class_4587 pose,
                                           class_4597 buffers, int light, CallbackInfo callback) {
        // The double cast through Object is needed because the mixin class is not a subtype of the
        // renderer at compile time; post hands back the event so its cancel flag can be read.
        RenderLivingEvent.Pre<T, M> event = WarfarePlatform.EVENT_BUS.post(
                new RenderLivingEvent.Pre<>(entity, (class_922<T, M>) (Object) this, partialTick, pose, buffers, light));
        if(event.isCanceled())callback.cancel();
    }

    /**
     * Runs right after the model's own setAngles, so the NPC gun pose overrides the vanilla one.
     */
    @Inject(
            method = "method_4054",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_583;method_2819(Lnet/minecraft/class_1297;FFFFF)V",
                    shift = At.Shift.AFTER
            )
    )
    private void lorvifenWarfare$pose(T entity, float yaw, float partialTick, class_4587 pose,
                                      class_4597 buffers, int light, CallbackInfo callback) {
        NpcHumanoidPoseAdapter.applyRendererPose(entity, this.field_4737, partialTick);
    }

    @SuppressWarnings("unchecked")
    @Inject(method = "method_4054", at = @At("TAIL"))
    private void lorvifenWarfare$renderPost(T entity, float yaw, float partialTick, class_4587 pose,
                                            class_4597 buffers, int light, CallbackInfo callback) {
        WarfarePlatform.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, (class_922<T, M>) (Object) this, partialTick, pose, buffers, light));
    }
}
