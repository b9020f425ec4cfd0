// Stand-in for Mod Menu: ModMenuApi, the "modmenu" entrypoint a mod implements to offer its
// config screen.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return screen -> null;
    }
}
