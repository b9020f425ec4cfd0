// Stand-in for PointBlank 2.x (mod.pbj): ReloadFeature, how many rounds one reload iteration loads.
package mod.pbj.feature;

import mod.pbj.item.GunItem;

import net.minecraft.class_1799;

public final class ReloadFeature {
    public static int getMaxAmmoPerReloadIteration(class_1799 stack) {
        return stack.method_7909() instanceof GunItem gun ? gun.getMaxAmmoPerReloadIteration() : 1;
    }
}
