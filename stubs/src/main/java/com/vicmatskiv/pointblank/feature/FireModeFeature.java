// Stand-in for PointBlank 1.x (com.vicmatskiv.pointblank): FireModeFeature, the values of a stack's current fire mode.
package com.vicmatskiv.pointblank.feature;

import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;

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
