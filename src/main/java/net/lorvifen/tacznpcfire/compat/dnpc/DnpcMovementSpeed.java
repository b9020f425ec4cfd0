/*
 * Keeps at most one entry, stored under a fixed ID, on an NPC attribute. The entry is rewritten
 * only when the wanted amount changes, so repeated calls replace it instead of stacking.
 */
package net.lorvifen.tacznpcfire.compat.dnpc;

import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2960;
import net.minecraft.class_5134;

public final class DnpcMovementSpeed {

    private static final class_2960 ID = class_2960.method_60655("lorvifen_warfare", "dnpc_walk_policy");

    private DnpcMovementSpeed() {
    }

    public static void apply(class_1309 npc, boolean stationary, double reloadMultiplier) {
        applyAttribute(npc.method_5996(class_5134.field_23719), stationary, reloadMultiplier);
    }

    public static void applyAttribute(class_1324 attribute, boolean stationary, double reloadMultiplier) {
        if (attribute == null) {
            return;
        }
        // A non-finite multiplier becomes 1.0, and others are clamped to between 0 and 8. For
        // example, 12 gives amount 7, 0.5 gives -0.5, stationary always gives -1.0, and 1.0 or NaN
        // gives 0, which removes the entry.
        double multiplier = Double.isFinite(reloadMultiplier)
                ? Math.max(0.0, Math.min(8.0, reloadMultiplier))
                : 1.0;
        double amount = stationary ? -1.0 : multiplier - 1.0;
        class_1322 previous = attribute.method_6199(ID);
        if (previous != null && Double.compare(previous.comp_2449(), amount) == 0) {
            return;
        }
        if (previous != null) {
            attribute.method_6200(ID);
        }
        if (Double.compare(amount, 0.0D) != 0) {
            attribute.method_26835(new class_1322(ID, amount, class_1322.class_1323.field_6331));
        }
    }
}
