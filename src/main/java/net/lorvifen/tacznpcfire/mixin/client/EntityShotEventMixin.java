/*
 * Watches entity status events at the head of class_1297.method_5711. When the id is 77 and the
 * entity is a class_1309, it calls NpcMuzzleFlashClient.onNpcShotSignal. The hook never cancels,
 * so the event is still handled as usual.
 */
package net.lorvifen.tacznpcfire.mixin.client;

import net.lorvifen.tacznpcfire.client.NpcMuzzleFlashClient;
import net.minecraft.class_1297;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net/minecraft/class_1297", remap = false)
public abstract class EntityShotEventMixin {
    @Inject(
            method = "method_5711(B)V",
            at = @At("HEAD"),
            require = 0,
            remap = false
    )
    private void tacznpcfire$onShotEntityEventNamed(byte id, CallbackInfo ci) {
        tacznpcfire$onShotEntityEvent(id);
    }

    private void tacznpcfire$onShotEntityEvent(byte id) {
        // Any other id returns at once, and an entity that is not a class_1309 is ignored even for
        // id 77.
        if (id != (byte) 77) {
            return;
        }

        class_1297 entity = (class_1297) (Object) this;
        if (entity instanceof class_1309 livingEntity) {
            NpcMuzzleFlashClient.onNpcShotSignal(livingEntity);
        }
    }
}
