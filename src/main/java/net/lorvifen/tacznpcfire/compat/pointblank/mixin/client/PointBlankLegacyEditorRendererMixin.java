/*
 * Hooks the return of GunItemRenderer.getPlayer and changes its result in one case only. When the
 * original call gave null, the context is one of two class_811 constants, and
 * DwEditorPreviewContext reports the current entity from ClientEventHandler as active, it returns
 * class_310.method_1551().field_1724. A non-null result always passes through unchanged.
 */
package net.lorvifen.tacznpcfire.compat.pointblank.mixin.client;

import com.vicmatskiv.pointblank.client.ClientEventHandler;

import net.lorvifen.tacznpcfire.client.DwEditorPreviewContext;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Supplies the editable local player only for editor-like rendering contexts.
 */
@Mixin(targets = "com/vicmatskiv/pointblank/client/render/GunItemRenderer", remap = false)
public abstract class PointBlankLegacyEditorRendererMixin {
    @Inject(method = "getPlayer(Lnet/minecraft/class_811;)Lnet/minecraft/class_1657;",
            at = @At("RETURN"),
            cancellable = true,
            require = 1,
            remap = false)
    private void lorvifen_warfare$editorPlayer(class_811 context,
                                            CallbackInfoReturnable<class_1657> cir) {
        // The null check comes first, so a player the renderer found itself is never replaced. The
        // editor-context lookup only runs for the two listed contexts.
        if (cir.getReturnValue() == null
                && (context == class_811.field_4320
                || context == class_811.field_4323)
                && DwEditorPreviewContext.active(ClientEventHandler.getCurrentEntityLiving())) {
            cir.setReturnValue(class_310.method_1551().field_1724);
        }
    }
}
