/*
 * Lets CustomNPCs interaction code run for NPCs chosen by
 * TaczNpcFireMod.shouldPreserveVanillaInteraction, even while they are attacking. Two hooks cover
 * this. The isAttacking check inside the NPC's method_5992 reports false, and isAttacking itself
 * returns false when the call stack shows CustomNPCs interaction, dialog, role or job code. Calls
 * from anywhere else still get the real value.
 */
package net.lorvifen.tacznpcfire.mixin.client;

import java.util.Locale;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.minecraft.class_1309;

import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EntityNPCInterface.class, remap = false)
public abstract class CustomNpcInteractionPassMixin {
    @Redirect(
            method = "method_5992(Lnet/minecraft/class_1657;Lnet/minecraft/class_1268;)Lnet/minecraft/class_1269;",
            at = @At(value = "INVOKE", target = "Lnoppes/npcs/entity/EntityNPCInterface;isAttacking()Z"),
            require = 0,
            remap = false
    )
    private boolean tacznpcfire$letCustomNpcInteractionsRun(EntityNPCInterface npc) {
        // The mixin instance is the NPC itself, so the cast is how the predicate gets it as a
        // class_1309.
        class_1309 self = (class_1309) (Object) npc;
        if (TaczNpcFireMod.shouldPreserveVanillaInteraction(self)) {
            return false;
        }
        return npc.isAttacking();
    }

    @Inject(
            method = "isAttacking",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void tacznpcfire$interactionStackSeesNotAttacking(CallbackInfoReturnable<Boolean> cir) {
        class_1309 self = (class_1309) (Object) this;
        // The predicate is tested first, so the costly stack walk only runs for NPCs that it
        // selects.
        if (TaczNpcFireMod.shouldPreserveVanillaInteraction(self) && tacznpcfire$isCustomNpcInteractStack()) {
            cir.setReturnValue(false);
        }
    }

    // Detects whether the current call comes from CustomNPCs interaction, dialog, role or job handling.
    private static boolean tacznpcfire$isCustomNpcInteractStack() {
        // Walks every frame of the current thread's stack. A frame matches when its class is in
        // noppes.npcs and its method is one of two exact names or, once lowercased, contains
        // interact, dialog, role or job. For example, a method onDialogOpen in a noppes.npcs class
        // matches because "ondialogopen" contains "dialog".
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String owner = element.getClassName();
            String method = element.getMethodName();
            String lowerMethod = method == null ? "" : method.toLowerCase(Locale.ROOT);
            // Frames of this mixin's own merged members are not CustomNPCs interaction code.
            if (lowerMethod.contains("tacznpcfire$")) {
                continue;
            }
            if (owner != null
                && (owner.equals("noppes.npcs.entity.EntityNPCInterface")
                  || owner.startsWith("noppes.npcs."))
                && ("m_6071_".equals(method)
                  || "m_6096_".equals(method)
                  || lowerMethod.contains("interact")
                  || lowerMethod.contains("dialog")
                  || lowerMethod.contains("role")
                  || lowerMethod.contains("job"))) {
                return true;
            }
        }
        return false;
    }
}
