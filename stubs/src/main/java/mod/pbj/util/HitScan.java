// Stand-in for PointBlank 2.x (mod.pbj): HitScan helpers.
package mod.pbj.util;

import net.minecraft.class_1309;
import net.minecraft.class_243;

public final class HitScan {
    /** A hit from a quarter block below the eyes upwards is a headshot. */
    public static boolean isHeadshot(class_1309 target, class_243 location) {
        return location != null && location.field_1351 >= target.method_23318() + target.method_5751() - 0.25D;
    }
}
