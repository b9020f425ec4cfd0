package net.lorvifen.warfare.fabric.platform;

import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The loaded mods, as the Fabric loader reports them.
 */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    /**
     * Empty when no loaded mod has this id. The container reads its version from the loader.
     */
    public Optional<ModContainer> getModContainerById(String modId) {
        return isLoaded(modId) ? Optional.of(new ModContainer(modId)) : Optional.empty();
    }
}
