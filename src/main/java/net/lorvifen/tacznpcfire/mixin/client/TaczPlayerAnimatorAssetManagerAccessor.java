/*
 * Mixin accessor that returns the animations field of PlayerAnimatorAssetManager, a map keyed by
 * class_2960 whose values are string-keyed maps of KeyframeAnimation. The getter hands back the
 * manager's own map object, so edits through it change the manager.
 */
package net.lorvifen.tacznpcfire.mixin.client;

import com.tacz.guns.compat.playeranimator.animation.PlayerAnimatorAssetManager;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.util.HashMap;

import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = PlayerAnimatorAssetManager.class, remap = false)
public interface TaczPlayerAnimatorAssetManagerAccessor {
    @Accessor(value = "animations", remap = false)
    HashMap<class_2960, HashMap<String, KeyframeAnimation>> lorvifenWarfare$getAnimations();
}
