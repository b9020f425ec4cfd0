// Stand-in for PointBlank 2.x (mod.pbj): FireModeFeature, the values of a stack's current fire mode.
package mod.pbj.feature;

import mod.pbj.item.FireModeInstance;
import mod.pbj.item.GunItem;

import net.minecraft.class_1799;

public final class FireModeFeature {
    public static float getDamage(class_1799 stack) {
        FireModeInstance mode = GunItem.selectedOrFirst(stack);
        return mode == null ? 0.0F : mode.getDamage();
    }

    public static float getMaxShootingDistance(class_1799 stack) {
        FireModeInstance mode = GunItem.selectedOrFirst(stack);
        return mode == null ? 0.0F : mode.getMaxShootingDistance();
    }
}
