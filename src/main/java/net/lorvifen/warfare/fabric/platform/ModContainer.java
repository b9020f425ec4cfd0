/*
 * Wraps a mod id so that calls are routed to the right place. Config specs go to the config
 * registry under that id, extension factories go to WarfarePlatform's extension table, and the
 * version comes from the Fabric loader's metadata for that id.
 */
package net.lorvifen.warfare.fabric.platform;

import fuzs.forgeconfigapiport.fabric.api.neoforge.v4.NeoForgeConfigRegistry;

import net.fabricmc.loader.api.FabricLoader;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public final class ModContainer {
    private final String id;

    public ModContainer(String id) {
        this.id = id;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        NeoForgeConfigRegistry.INSTANCE.register(id, type, spec);
    }

    public <T> void registerExtensionPoint(Class<T> type, T factory) {
        WarfarePlatform.setExtension(id, type, factory);
    }

    public Info getModInfo() {
        return new Info(id);
    }

    public record Info(String id) {
        public String getVersion() {
            // orElseThrow throws NoSuchElementException when no loaded mod has this id. The lookup
            // runs on every call, not when Info is created.
            return FabricLoader.getInstance().getModContainer(id).orElseThrow().getMetadata().getVersion().getFriendlyString();
        }
    }
}
