/*
 * For managed NPCs, replaces the gun data's backup-ammo count with the gun's own virtualAmmo
 * value. Any other supplier keeps the original counting.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.mixin;

import com.atsuishio.superbwarfare.data.gun.value.IntValue;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.minecraft.class_1297;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * For managed NPCs, report only the gun's virtual reserve as backup ammo.
 */
@Mixin(targets = "com/atsuishio/superbwarfare/data/gun/GunData", priority = 1100, remap = false)
public abstract class ManagedGunVirtualAmmoMixin {
    @Shadow
    @Final
    public IntValue virtualAmmo;

    /**
     * Runs at HEAD. Setting a return value skips the original count entirely, and require = 0
     * tolerates a missing target.
     */
    @Inject(method = "countBackupAmmo(Lnet/minecraft/class_1297;)I", at = @At("HEAD"), cancellable = true, require = 0)
    private void lorvifen_warfare$managedReserveOnly(class_1297 ammoSupplier, CallbackInfoReturnable<Integer> cir) {
        // A supplier that is not a living entity, or is a living entity that is not managed,
        // returns without a value, so the original method runs unchanged.
        if (!(ammoSupplier instanceof class_1309 living) || !TaczNpcFireMod.isManagedNpcForCompat(living)) {
            return;
        }
        // Clamped so a negative reserve reads as empty: a stored -3 yields 0, while 12 yields 12.
        cir.setReturnValue(Math.max(0, this.virtualAmmo.get()));
    }
}
