// Stand-in for Fabric Loader: ModContainer, one mod found on the class path.
package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class ModContainer {
    private final ModMetadata metadata;
    private final Path root;

    public ModContainer(ModMetadata metadata, Path root) {
        this.metadata = metadata;
        this.root = root;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    /** The file or folder at this "/"-separated path inside the mod, empty when there is none. */
    public Optional<Path> findPath(String file) {
        Path path = root.resolve(file);
        return Files.exists(path) ? Optional.of(path) : Optional.empty();
    }
}
