// Stand-in for Forge Config API Port (NeoForge config types): ModConfig, here only its Type.
package net.neoforged.fml.config;

public final class ModConfig {
    /**
     * Names the file: a spec of type CLIENT for mod "x" lives in x-client.toml.
     */
    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }
}
