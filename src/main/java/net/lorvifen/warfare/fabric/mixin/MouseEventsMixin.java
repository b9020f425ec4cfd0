/*
 * Posts input events at the start of two class_312 methods: method_1601 with button, action and
 * modifiers, and method_1598 with both scroll offsets. Canceling either event skips the rest of
 * that method.
 */
package net.lorvifen.warfare.fabric.mixin;

import net.lorvifen.warfare.fabric.event.InputEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public abstract class MouseEventsMixin {
    @Inject(method = "method_1601", at = @At("HEAD"), cancellable = true)
    private void lorvifenWarfare$press(
            long window,
            int button,
            int action,
            int modifiers,
            CallbackInfo callback
    ) {
        // The window handle is not forwarded, so listeners cannot tell which window produced the
        // press.
        InputEvent.MouseButton.Pre event = WarfarePlatform.EVENT_BUS.post(
                new InputEvent.MouseButton.Pre(
                        button,
                        action,
                        modifiers
                )
        );
        if(event.isCanceled())callback.cancel();
    }

    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void lorvifenWarfare$scroll(
            long window,
            double x,
            double y,
            CallbackInfo callback
    ) {
        // x and y are passed to the event constructor in the same order they arrive.
        InputEvent.MouseScrollingEvent event = WarfarePlatform.EVENT_BUS.post(
                new InputEvent.MouseScrollingEvent(x, y)
        );
        if(event.isCanceled())callback.cancel();
    }
}
