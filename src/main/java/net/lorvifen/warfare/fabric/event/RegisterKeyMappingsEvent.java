/*
 * Key-mapping registration event whose register passes each class_304 directly to Fabric's
 * KeyBindingHelper.
 */
package net.lorvifen.warfare.fabric.event;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;

public final class RegisterKeyMappingsEvent extends Event {
    public void register(class_304 mapping) {
        KeyBindingHelper.registerKeyBinding(mapping);
    }
}
