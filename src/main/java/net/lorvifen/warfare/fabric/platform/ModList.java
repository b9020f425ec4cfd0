package net.lorvifen.warfare.fabric.platform;

import java.nio.file.Path;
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

    /**
     * Null when no loaded mod has this id. The file's resources are found through the loader.
     */
    public ModFileInfo getModFileById(String modId) {
        return isLoaded(modId) ? new ModFileInfo(modId) : null;
    }

    public record ModFileInfo(String id) {
        public ModFile getFile() {
            return new ModFile(id);
        }
    }

    public record ModFile(String id) {
        /**
         * The file or folder at these path segments inside the mod, or null when there is none.
         */
        public Path findResource(String... parts) {
            return FabricLoader.getInstance().getModContainer(id).flatMap(mod -> mod.findPath(String.join("/", parts))).orElse(null);
        }
    }
}
