// Stand-in for TaCZ (com.tacz.guns): the mod's client start, which registers how the gun item is
// drawn: the gun model with its functional parts, of which only the muzzle flash does anything.
package com.tacz.guns;

import com.tacz.guns.client.model.functional.MuzzleFlashRender;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;

public final class GunModClient implements ClientModInitializer {
    /** The gun model's muzzle flash, drawn with every gun. */
    public static final MuzzleFlashRender MUZZLE_FLASH = new MuzzleFlashRender();

    @Override
    public void onInitializeClient() {
        BuiltinItemRendererRegistry.INSTANCE.register(GunMod.GUN_ITEM, (stack, mode, matrices, vertexConsumers, light, overlay) ->
                MUZZLE_FLASH.render(matrices, null, mode, light, overlay, vertexConsumers));
    }
}
