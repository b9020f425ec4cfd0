/*
 * Inside class_757.method_3198, the three hurt values read from a class_1309 (field_6235,
 * field_6254 and method_48157()) are each routed through PointBlankHitShakeClient, which gets the
 * real value and returns the one the camera uses. Because require = 0 is set, a target that cannot
 * be found drops only that redirect.
 */
package net.lorvifen.tacznpcfire.mixin.client;

import net.lorvifen.tacznpcfire.client.PointBlankHitShakeClient;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "net/minecraft/class_757", remap = false)
public abstract class GameRendererPointBlankHitShakeMixin {
    @Redirect(
            method = "method_3198(Lnet/minecraft/class_4587;F)V",
            at = @At(value = "FIELD", target = "Lnet/minecraft/class_1309;field_6235:I"),
            require = 0,
            remap = false
    )
    private int tacznpcfire$cameraHurtTime(class_1309 entity) {
        // Reading the field here does not pass through the redirect again, because only
        // method_3198's own reads are replaced.
        return PointBlankHitShakeClient.cameraHurtTime(entity, entity.field_6235);
    }

    @Redirect(
            method = "method_3198(Lnet/minecraft/class_4587;F)V",
            at = @At(value = "FIELD", target = "Lnet/minecraft/class_1309;field_6254:I"),
            require = 0,
            remap = false
    )
    private int tacznpcfire$cameraHurtDuration(class_1309 entity) {
        return PointBlankHitShakeClient.cameraHurtDuration(entity, entity.field_6254);
    }

    @Redirect(
            method = "method_3198(Lnet/minecraft/class_4587;F)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1309;method_48157()F"),
            require = 0,
            remap = false
    )
    private float tacznpcfire$cameraHurtDirection(class_1309 entity) {
        return PointBlankHitShakeClient.cameraHurtDirection(entity, entity.method_48157());
    }
}
