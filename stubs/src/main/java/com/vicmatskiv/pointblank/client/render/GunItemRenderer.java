// Stand-in for PointBlank 1.x (com.vicmatskiv.pointblank): GunItemRenderer, draws a gun item; the
// player whose hand it is drawn in is the entity being drawn, when that is a player.
package com.vicmatskiv.pointblank.client.render;

import com.vicmatskiv.pointblank.client.ClientEventHandler;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_811;

public class GunItemRenderer {
    /** The player holding the drawn gun in a hand context, or null. */
    public class_1657 getPlayer(class_811 context) {
        class_1309 entity = ClientEventHandler.getCurrentEntityLiving();
        return context != null && entity instanceof class_1657 player ? player : null;
    }
}
