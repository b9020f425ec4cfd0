// Stand-in for Fabric API: KeyBindingHelper, which adds a mod's key binding to the game's list.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> MOD_KEY_BINDINGS = new ArrayList<>();

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        synchronized (MOD_KEY_BINDINGS) {
            for (class_304 existing : MOD_KEY_BINDINGS) {
                if (existing == keyBinding) {
                    throw new IllegalArgumentException("Attempted to register a key binding twice: " + keyBinding.method_1431());
                }
            }
            MOD_KEY_BINDINGS.add(keyBinding);
        }
        return keyBinding;
    }
}
