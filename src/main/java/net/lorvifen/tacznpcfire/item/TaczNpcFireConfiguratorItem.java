/*
 * Defines an item that lets a permitted player open configuration screens. Use in the air requests
 * the entity clone library, and use on an entity requests that entity's config by its id. Both
 * paths check TaczNpcFireMod.canUseConfigurator, and interaction also requires DwNpcActorApi to
 * recognise the target as an NPC. Denial messages are sent only where field_9236 is false and
 * requests only where it is true, so each side does one half of the work.
 */
package net.lorvifen.tacznpcfire.item;

import java.util.List;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;

public final class TaczNpcFireConfiguratorItem extends class_1792 {
    public TaczNpcFireConfiguratorItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        // On denial the result differs by side, field_5814 where field_9236 is set and field_21466
        // otherwise, and no request is sent.
        if (!TaczNpcFireMod.canUseConfigurator(player)) {
            if (!level.field_9236) {
                player.method_7353(
                    TaczNpcFireText.translatable("message.tacznpcfire.configurator.creative_required"), false);
            }
            return new class_1271<>(
                level.field_9236 ? class_1269.field_5814 : class_1269.field_21466,
                stack);
        }
        // The held stack is returned unchanged on both sides, so a permitted use does not consume
        // the item either.
        if (level.field_9236) {
            TaczNpcFireNetwork.requestEntityCloneLibrary();
        }
        return new class_1271<>(
            level.field_9236 ? class_1269.field_5812 : class_1269.field_21466,
            stack);
    }

    @Override
    public class_1269 method_7847(class_1799 stack, class_1657 player, class_1309 target,
                                  class_1268 hand) {
        // The NPC check runs before the permission check, so a player lacking permission who
        // targets a non-NPC gets the npc_only message, not creative_required.
        if (!isCustomNpc(target)) {
            if (!player.method_37908().field_9236) {
                player.method_7353(
                    TaczNpcFireText.translatable("message.tacznpcfire.configurator.npc_only"), false);
            }
            // Unlike the permission failure, this case returns field_5811 on both sides.
            return class_1269.field_5811;
        }
        if (!TaczNpcFireMod.canUseConfigurator(player)) {
            if (!player.method_37908().field_9236) {
                player.method_7353(
                    TaczNpcFireText.translatable("message.tacznpcfire.configurator.creative_required"), false);
            }
            return player.method_37908().field_9236 ? class_1269.field_5814 : class_1269.field_21466;
        }

        if (player.method_37908().field_9236) {
            // The target is identified to the request by its method_5628 value.
            TaczNpcFireNetwork.requestConfig(target.method_5628());
        }
        return player.method_37908().field_9236 ? class_1269.field_5812 : class_1269.field_21466;
    }

    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context,
                            List<class_2561> tooltip, class_1836 flag) {
        tooltip.add(TaczNpcFireText.translatable("item.lorvifen_warfare.configurator_wand.tooltip"));
        tooltip.add(TaczNpcFireText.translatable("item.lorvifen_warfare.configurator_wand.tooltip.air"));
    }

    @Override
    public class_2561 method_7864(class_1799 stack) {
        return TaczNpcFireText.greenTranslatable("item.lorvifen_warfare.configurator_wand");
    }

    /**
     * Delegates wholly to DwNpcActorApi.isNpc, so the NPC rule for this item changes with that
     * call.
     */
    private static boolean isCustomNpc(class_1309 entity) {
        return DwNpcActorApi.isNpc(entity);
    }
}
