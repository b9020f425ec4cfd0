// Stand-in for Mod Menu: ModMenu, which answers the "Config" button of a mod's entry with the
// screen from that mod's "modmenu" entrypoint.
package com.terraformersmc.modmenu;

import java.util.List;

import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.loader.impl.ModDiscovery;
import net.minecraft.class_437;

public final class ModMenu {
    /** The mod's config screen over menuScreen, or null when the mod offers none. */
    public static class_437 getConfigScreen(String modid, class_437 menuScreen) {
        ModDiscovery.Mod mod = ModDiscovery.mods().get(modid);
        if (mod == null) {
            return null;
        }
        for (String className : mod.entrypoints().getOrDefault("modmenu", List.of())) {
            try {
                ModMenuApi api = (ModMenuApi) Class.forName(className, true, ClassLoader.getSystemClassLoader())
                        .getDeclaredConstructor().newInstance();
                class_437 screen = api.getModConfigScreenFactory().create(menuScreen);
                if (screen != null) {
                    return screen;
                }
            } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
                throw new IllegalStateException("Cannot create the modmenu entrypoint " + className + " of mod " + modid, e);
            }
        }
        return null;
    }
}
