// Stand-in for Better Combat: the mod's start, which makes its server config and reads the weapon
// attributes it ships.
package net.bettercombat;

import net.bettercombat.config.ServerConfig;
import net.bettercombat.logic.WeaponRegistry;
import net.fabricmc.api.ModInitializer;

public final class BetterCombat implements ModInitializer {
    public static ServerConfig config;

    @Override
    public void onInitialize() {
        config = new ServerConfig();
        WeaponRegistry.load();
    }
}
