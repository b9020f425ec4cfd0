/*
 * Mod Menu integration: each time a screen is requested, it fetches the ConfigScreenFactory
 * extension for lorvifen_warfare from WarfarePlatform and builds the screen with a new
 * ModContainer and the given parent.
 */
package net.lorvifen.warfare.fabric.client;

import com.terraformersmc.modmenu.api.ModMenuApi;

import net.lorvifen.warfare.fabric.platform.ModContainer;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;

public final class WarfareModMenu implements ModMenuApi {
    @Override
    public com.terraformersmc.modmenu.api.ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The extension lookup runs inside the lambda on each request, not once when the factory
        // is returned.
        return parent -> ((ConfigScreenFactory) WarfarePlatform.extension("lorvifen_warfare", ConfigScreenFactory.class))
                .create(new ModContainer("lorvifen_warfare"), parent);
    }
}
