// Stand-in for Forge Config API Port (NeoForge config types): IConfigSpec, a config that the
// registry binds to its TOML file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    /**
     * Reads the file (a missing one counts as empty), corrects every value against the spec,
     * writes the result back and keeps the file for later saves.
     */
    void bind(Path file);
}
