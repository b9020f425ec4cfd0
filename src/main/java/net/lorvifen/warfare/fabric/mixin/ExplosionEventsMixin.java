/*
 * Posts an ExplosionEvent.Detonate at the start of method_8350 on class_1927. The event carries
 * the level from field_9187, the class_1927 itself and the list returned by method_8346.
 */
package net.lorvifen.warfare.fabric.mixin;

import java.util.List;

import net.lorvifen.warfare.fabric.event.ExplosionEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.minecraft.class_1927;
import net.minecraft.class_1937;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1927.class)
public abstract class ExplosionEventsMixin {
    @Shadow @Final
    private class_1937 field_9187;

    @Shadow
    public abstract List<class_2338> method_8346();
    @Inject(method = "method_8350", at = @At("HEAD"))
    private void lorvifenWarfare$explosion(boolean particles, CallbackInfo callback) {
        // The returned event is not inspected and the injector is not cancellable, so listeners
        // cannot stop method_8350 from this hook.
        WarfarePlatform.EVENT_BUS.post(
                new ExplosionEvent.Detonate(
                        field_9187,
                        (class_1927)(Object)this,
                        method_8346()
                )
        );
    }
}
