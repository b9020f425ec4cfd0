// Stand-in for PointBlank 2.x (mod.pbj): DamageFeature, a gun's damage modifiers.
package mod.pbj.feature;

import mod.pbj.item.GunItem;

import net.minecraft.class_1799;

public final class DamageFeature {
    public static float getHitScanDamageModifier(class_1799 stack) {
        return stack.method_7909() instanceof GunItem gun ? gun.getHitScanDamageModifier() : 1.0F;
    }
}
