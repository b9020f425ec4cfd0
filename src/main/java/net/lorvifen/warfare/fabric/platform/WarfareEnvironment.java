package net.lorvifen.warfare.fabric.platform;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

public final class WarfareEnvironment {
    /**
     * Read once from the Fabric loader when this class is initialized.
     */
    public static final EnvType dist = FabricLoader.getInstance().getEnvironmentType();
}
