// Stand-in for Forge Config API Port: NeoForgeConfigRegistry. Registering a spec binds it at once
// to <config dir>/<mod id>-<type>.toml, the config dir being the Fabric Loader stand-in's.
package fuzs.forgeconfigapiport.fabric.api.neoforge.v4;

import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public final class NeoForgeConfigRegistry {
    public static final NeoForgeConfigRegistry INSTANCE = new NeoForgeConfigRegistry();

    private NeoForgeConfigRegistry() {
    }

    public void register(String modId, ModConfig.Type type, IConfigSpec spec) {
        String fileName = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
        spec.bind(FabricLoader.getInstance().getConfigDir().resolve(fileName));
    }
}
