/*
 * Item that, when used on a living entity, starts the hire-terms editor only for NPC targets and
 * players who pass the permission check. The interaction runs on both logical sides: the server
 * side sends the refusal messages, and the client side sends the config request naming the target.
 */
package net.lorvifen.tacznpcfire.item;

import java.util.List;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;

/**
 * Opens the mercenary hire-terms editor for an NPC target under the same canUseConfigurator rule
 * as the configurator. The server checks the held core, the managed flag and the distance again
 * before it answers.
 */
public final class MercenaryTestCoreItem extends class_1792 {
    public MercenaryTestCoreItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public class_1269 method_7847(class_1799 stack, class_1657 player, class_1309 target,
                                  class_1268 hand) {
        // Targets that are not NPCs are turned away before the permission check, so a player
        // without permission who clicks a non-NPC sees the NPC-only message.
        if (!DwNpcActorApi.isNpc(target)) {
            // Only the server side sends the message, so the player gets it once even though both
            // sides run this method.
            if (!player.method_37908().field_9236) {
                player.method_7353(
                    TaczNpcFireText.translatable("message.tacznpcfire.mercenary_core.npc_only"), false);
            }
            return class_1269.field_5811;
        }
        if (!TaczNpcFireMod.canUseConfigurator(player)) {
            if (!player.method_37908().field_9236) {
                player.method_7353(
                    TaczNpcFireText.translatable("message.tacznpcfire.mercenary_core.creative_required"), false);
            }
            // Client and server return different results here, the same split used by the success
            // path below.
            return player.method_37908().field_9236 ? class_1269.field_5814 : class_1269.field_21466;
        }
        // Only the client sends the request, carrying the target's id; the server side does
        // nothing further here.
        if (player.method_37908().field_9236) {
            TaczNpcFireNetwork.requestMercenaryTestConfig(target.method_5628());
        }
        return player.method_37908().field_9236 ? class_1269.field_5812 : class_1269.field_21466;
    }

    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context,
                            List<class_2561> tooltip, class_1836 flag) {
        // One translated line is added no matter what the stack or flag holds.
        tooltip.add(TaczNpcFireText.translatable("item.lorvifen_warfare.mercenary_test_core.tooltip"));
    }

    @Override
    public class_2561 method_7864(class_1799 stack) {
        return TaczNpcFireText.greenTranslatable("item.lorvifen_warfare.mercenary_test_core");
    }
}
