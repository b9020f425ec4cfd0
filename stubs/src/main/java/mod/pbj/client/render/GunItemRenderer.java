// Stand-in for PointBlank 2.x (mod.pbj): GunItemRenderer, draws a gun item; the player whose hand it
// is drawn in is the entity being drawn, when that is a player.
package mod.pbj.client.render;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_811;

public class GunItemRenderer {
    private static class_1309 currentEntity;

    /** The player holding the drawn gun in a hand context, or null. */
    public class_1657 getPlayer(class_811 context) {
        return context != null && currentEntity instanceof class_1657 player ? player : null;
    }
}
