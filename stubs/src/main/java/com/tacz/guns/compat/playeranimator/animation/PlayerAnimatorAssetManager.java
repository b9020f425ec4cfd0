// Stand-in for TaCZ (com.tacz.guns): PlayerAnimatorAssetManager, the player-animator clips the gun
// packs bring, by animation profile and clip name.
package com.tacz.guns.compat.playeranimator.animation;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.util.HashMap;

import net.minecraft.class_2960;

public class PlayerAnimatorAssetManager {
    private static final PlayerAnimatorAssetManager INSTANCE = new PlayerAnimatorAssetManager();

    private final HashMap<class_2960, HashMap<String, KeyframeAnimation>> animations = new HashMap<>();

    private PlayerAnimatorAssetManager() {
    }

    public static PlayerAnimatorAssetManager get() {
        return INSTANCE;
    }
}
