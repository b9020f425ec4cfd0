/*
 * Changes which hand's stack TACZ's GunScriptGuard.run reads. Its call to the shooter's
 * method_6047 is redirected, so when TaczDualWieldCompat.isOffhandData accepts the holder passed
 * to run, method_6079, the offhand stack, is returned instead.
 */
package net.lorvifen.tacznpcfire.mixin;

import com.tacz.guns.entity.shooter.ShooterDataHolder;

import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.compat.tacz.TaczDualWieldCompat;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com/tacz/guns/entity/shooter/GunScriptGuard", remap = false)
public abstract class TaczOffhandScriptGuardMixin {
    /**
     * A redirect handler on a static method receives the invoked receiver followed by the target
     * method's own parameters; that is how data reaches this handler. Of those parameters only
     * data is read.
     */
    @Redirect(
            method = "run(Lcom/tacz/guns/entity/shooter/ShooterDataHolder;Lnet/minecraft/class_1309;Lnet/minecraft/class_2960;Ljava/lang/String;Ljava/util/function/Supplier;Ljava/lang/Object;)Ljava/lang/Object;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1309;method_6047()Lnet/minecraft/class_1799;")
    )
    private static class_1799 lorvifenWarfare$scriptHand(class_1309 shooter, ShooterDataHolder data,
                                                     class_1309 scriptShooter, class_2960 gunId,
                                                     String operation, Supplier<?> callback,
                                                     Object fallback) {
        return TaczDualWieldCompat.isOffhandData(data) ? shooter.method_6079() : shooter.method_6047();
    }
}
