/*
 * Forwards each CustomNPC to CustomNpcInitHooks.initialized at the end of the static onNPCInit
 * hook, so the receiver only sees the NPC after CustomNPC's own init steps. No NPC field is
 * shadowed because the NPC arrives as the hooked method's argument.
 */
package net.lorvifen.tacznpcfire.mixin;

import net.lorvifen.warfare.fabric.platform.CustomNpcInitHooks;

import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "noppes/npcs/EventHooks", remap = false)
public abstract class CustomNpcInitEventMixin {

    @Inject(method = "onNPCInit", at = @At("TAIL"), remap = false)
    private static void lorvifenWarfare$initialized(EntityNPCInterface npc, CallbackInfo ci) {
        CustomNpcInitHooks.initialized(npc);
    }
}
