// Stand-in for Player Animator: Helper. Limb bending needs the bendy-lib mod.
package dev.kosmx.playerAnim.impl;

import net.fabricmc.loader.api.FabricLoader;

public final class Helper {
    public static boolean isBendEnabled() {
        return FabricLoader.getInstance().isModLoaded("bendylib");
    }
}
