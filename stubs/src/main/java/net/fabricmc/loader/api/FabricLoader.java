// Stand-in for Fabric Loader: FabricLoader. The mods, versions and entrypoints come from the
// fabric.mod.json files on the class path (see net.fabricmc.loader.impl.ModDiscovery). One JVM
// plays client and integrated server, so the environment is CLIENT; it is never a development
// environment. The game directory is the working directory, or the system property
// lorvifen.gameDir when set.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.impl.ModDiscovery;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final MappingResolver mappingResolver = new MappingResolver();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return ModDiscovery.mods().containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(ModDiscovery.mods().get(id))
                .map(mod -> new ModContainer(new ModMetadata(new Version(mod.version())), mod.root()));
    }

    public boolean isDevelopmentEnvironment() {
        return false;
    }

    public EnvType getEnvironmentType() {
        return EnvType.CLIENT;
    }

    public MappingResolver getMappingResolver() {
        return mappingResolver;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("lorvifen.gameDir", "")).toAbsolutePath().normalize();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    /**
     * Creates one instance of every class that the mods list under this entrypoint key, in mod
     * order. A class that is missing or cannot be built fails with the mod and key named.
     */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (ModDiscovery.Mod mod : ModDiscovery.mods().values()) {
            for (String className : mod.entrypoints().getOrDefault(key, List.of())) {
                try {
                    Class<?> entrypoint = Class.forName(className, true, ClassLoader.getSystemClassLoader());
                    result.add(type.cast(entrypoint.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
                    throw new IllegalStateException("Cannot create the '" + key + "' entrypoint " + className
                            + " of mod " + mod.id() + ": " + e, e);
                }
            }
        }
        return result;
    }
}
