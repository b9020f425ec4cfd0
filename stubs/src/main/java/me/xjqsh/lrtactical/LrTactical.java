// Stand-in for LR Tactical (me.xjqsh.lrtactical): the mod's start. Registers the throwable item
// lrtactical:throwable (which throwable a stack is, its custom data's "ThrowableId" says), the
// grenade entity type, and two throwables: lrtactical:m67, a damaging grenade, and
// lrtactical:smoke, which does no harm.
package me.xjqsh.lrtactical;

import me.xjqsh.lrtactical.api.LrTacticalAPI;
import me.xjqsh.lrtactical.api.ThrowableIndex;
import me.xjqsh.lrtactical.entity.GrenadeEntity;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1792;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class LrTactical implements ModInitializer {
    public static final String MOD_ID = "lrtactical";
    public static final class_1792 THROWABLE = new class_1792(new class_1792.class_1793().method_7889(16));
    private static boolean registered;

    @Override
    public void onInitialize() {
        register();
    }

    /** Registers once; later calls do nothing. */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        class_2378.method_10230(class_7923.field_41178, class_2960.method_60655(MOD_ID, "throwable"), THROWABLE);
        class_2378.method_10230(class_7923.field_41177, class_2960.method_60655(MOD_ID, "grenade"), GrenadeEntity.TYPE);
        LrTacticalAPI.register(new ThrowableIndex(class_2960.method_60655(MOD_ID, "m67"), 18.0F, 2.5F));
        LrTacticalAPI.register(new ThrowableIndex(class_2960.method_60655(MOD_ID, "smoke"), 0.0F, 0.0F));
    }
}
