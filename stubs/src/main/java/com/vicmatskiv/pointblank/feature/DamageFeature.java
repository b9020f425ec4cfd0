// Stand-in for PointBlank 1.x (com.vicmatskiv.pointblank): DamageFeature, a gun's damage modifiers.
package com.vicmatskiv.pointblank.feature;

import com.vicmatskiv.pointblank.item.GunItem;

import net.minecraft.class_1799;

public final class DamageFeature {
    public static float getHitScanDamageModifier(class_1799 stack) {
        return stack.method_7909() instanceof GunItem gun ? gun.getHitScanDamageModifier() : 1.0F;
    }
}
