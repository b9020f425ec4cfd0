/*
 * Defines a stateless item: use sends a single network request and hands back the held stack,
 * while the tooltip and name come from fixed translation keys.
 */
package net.lorvifen.tacznpcfire.item;

import java.util.List;

import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;

/** Opens the booby-trap manager from the client when used. */
public final class BoobyTrapCoreItem extends class_1792 {
    public BoobyTrapCoreItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        // The held stack is returned unchanged on both sides, so using the item does not consume
        // it.
        class_1799 stack = player.method_5998(hand);
        // The request goes out only where field_9236 is true, and it carries the same arguments, 0
        // and an empty string, on every use.
        if (level.field_9236) {
            TaczNpcFireNetwork.requestBoobyTrapManager(0, "");
        }
        return new class_1271<>(
            level.field_9236 ? class_1269.field_5812 : class_1269.field_21466,
            stack);
    }

    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context,
                            List<class_2561> tooltip, class_1836 flag) {
        // Three lines are appended in this order, block then air then trigger, after whatever the
        // list already holds.
        tooltip.add(TaczNpcFireText.translatable("item.lorvifen_warfare.booby_trap_core.tooltip.block"));
        tooltip.add(TaczNpcFireText.translatable("item.lorvifen_warfare.booby_trap_core.tooltip.air"));
        tooltip.add(TaczNpcFireText.translatable("item.lorvifen_warfare.booby_trap_core.tooltip.trigger"));
    }

    @Override
    public class_2561 method_7864(class_1799 stack) {
        // The name ignores the stack and always comes from greenTranslatable with the item's key.
        return TaczNpcFireText.greenTranslatable("item.lorvifen_warfare.booby_trap_core");
    }
}
