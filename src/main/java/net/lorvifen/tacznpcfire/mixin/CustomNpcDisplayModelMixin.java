/*
 * Invalidates the managed marker that TaczNpcFirePolicyStore keeps for a CustomNPC each time its
 * display model is set. The hook runs at TAIL, after setModel has stored the new model, so later
 * marker checks are not judged against the model before the change.
 */
package net.lorvifen.tacznpcfire.mixin;

import net.lorvifen.tacznpcfire.TaczNpcFirePolicyStore;

import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "noppes/npcs/entity/data/DataDisplay", remap = false)
public abstract class CustomNpcDisplayModelMixin {

    @Shadow
    EntityNPCInterface npc;

    @Inject(
            method = "setModel(Ljava/lang/String;)V",
            at = @At("TAIL"),
            require = 0,
            remap = false
    )
    private void tacznpcfire$invalidateManagedMarker(String model, CallbackInfo ci) {
        // The display data may not be tied to an NPC yet. In that case there is no marker to
        // invalidate, so the hook does nothing.
        if (npc != null) {
            TaczNpcFirePolicyStore.invalidateManagedMarker(npc);
        }
    }
}
