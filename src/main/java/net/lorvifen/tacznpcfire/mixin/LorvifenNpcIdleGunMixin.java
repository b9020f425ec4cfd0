/*
 * Adjusts how a LorvifenNpcEntity's syncLoadout treats its equipment when the native idle loadout
 * is in use. The result of the NpcAiOwnership equipment-control check is narrowed, and stack reads
 * from the loadout inventory are redirected so that empty leading slots yield an idle gun. @Pseudo
 * and require = 0 let the mixin load even when the target class or calls are absent.
 */
package net.lorvifen.tacznpcfire.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.minecraft.class_1277;
import net.minecraft.class_1309;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "net/lorvifen/npc/LorvifenNpcEntity", remap = false)
public abstract class LorvifenNpcIdleGunMixin {

    @ModifyExpressionValue(method = "syncLoadout", at = @At(value = "INVOKE",
            target = "Lnet/lorvifen/npc/NpcAiOwnership;dwControlsEquipment(Lnet/lorvifen/npc/LorvifenNpcEntity;)Z"),
            require = 0)
    private boolean dw$keepNativeLoadoutScheduling(boolean dwControlsEquipment) {
        // Example: with control granted (true) and useNativeIdleLoadout also true for this entity,
        // syncLoadout sees false. If control was already false, it stays false whatever the idle
        // setting is.
        return dwControlsEquipment && !TaczNpcFireMod.useNativeIdleLoadout((class_1309) (Object) this);
    }

    @Redirect(method = "syncLoadout", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_1277;method_5438(I)Lnet/minecraft/class_1799;"),
            require = 0)
    private class_1799 dw$readLoadout(class_1277 loadout, int slot) {
        // Each class_1277 stack read in syncLoadout lands here. This direct call inside the
        // handler is not itself redirected.
        class_1799 nativeItem = loadout.method_5438(slot);
        // Fill an empty first slot, or an empty second slot when the first is empty too, with the idle gun
        if (nativeItem.method_7960() && (slot == 0 || slot == 1 && loadout.method_5438(0).method_7960())) {
            // Example: slot 1 is empty while slot 0 holds an item, so the check fails and the
            // empty native stack is returned. The second argument is true only when slot 1 is
            // filled.
            return TaczNpcFireMod.nativeIdleGun((class_1309) (Object) this, slot == 1);
        }
        return nativeItem;
    }
}
