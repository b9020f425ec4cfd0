/*
 * Carries per-shot state in TACZ's ModernKineticGunScriptAPI. When setShooter returns, the
 * shooter's shot damage and whether a dual-wield scope is active are saved in two fields on this
 * instance. Inside the shootOnce lambda, main-hand reads become offhand reads when the scope was
 * active, and the bullet entity handed to spawning is tagged with the saved damage. The fields
 * hold whatever the latest setShooter call saved, so that call must come before shooting.
 */
package net.lorvifen.tacznpcfire.mixin;

import net.lorvifen.tacznpcfire.compat.tacz.TaczDualWieldCompat;
import net.lorvifen.tacznpcfire.compat.tacz.TaczShotDamage;
import net.lorvifen.warfare.fabric.persistence.WarfareEntityData;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com/tacz/guns/item/ModernKineticGunScriptAPI", remap = false)
public abstract class TaczShotDamageMixin {
    @Unique
    private double lorvifenWarfare$shotDamage = Double.NaN;

    @Unique
    private boolean lorvifenWarfare$offhandShot;

    @Inject(method = "setShooter", at = @At("RETURN"))
    private void lorvifenWarfare$captureShotDamage(class_1309 shooter, CallbackInfo ci) {
        this.lorvifenWarfare$shotDamage = TaczShotDamage.capture(shooter);
        this.lorvifenWarfare$offhandShot = TaczDualWieldCompat.scopedData(shooter) != null;
    }

    /**
     * require = 2 makes applying this mixin fail unless at least two main-hand reads in the lambda
     * are redirected, so they all follow the same flag.
     */
    @Redirect(
            method = "lambda$shootOnce$2",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1309;method_6047()Lnet/minecraft/class_1799;"),
            require = 2
    )
    private class_1799 lorvifenWarfare$firingHand(class_1309 shooter) {
        return this.lorvifenWarfare$offhandShot ? shooter.method_6079() : shooter.method_6047();
    }

    /**
     * Argument 0 is the entity passed to the world's method_8649. The same instance is returned,
     * so spawning proceeds unchanged except for the added tag.
     */
    @ModifyArg(
            method = "lambda$shootOnce$2",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1937;method_8649(Lnet/minecraft/class_1297;)Z"),
            index = 0
    )
    private class_1297 lorvifenWarfare$stampBullet(class_1297 bullet) {
        // Infinite values are skipped as well as NaN, e.g. a capture of NaN writes no key to the
        // bullet's data.
        if (Double.isFinite(this.lorvifenWarfare$shotDamage)) {
            WarfareEntityData.get(bullet).method_10549("lorvifen_warfare.shotDamage", this.lorvifenWarfare$shotDamage);
        }
        return bullet;
    }
}
