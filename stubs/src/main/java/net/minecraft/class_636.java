// Stand-in for Minecraft (intermediary names): ClientPlayerInteractionManager (class_636), what the
// local player's clicks on entities, blocks and the air do. Fabric's use callbacks run first on the
// client, as Fabric hooks these methods in the game; the client then acts locally, and the server
// handles the same action for the player the client plays as (one JVM: the packet's handling runs
// at once).
package net.minecraft;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;

public class class_636 {
    public class_636(class_310 client) {
    }

    private class_3222 serverPlayer(class_1657 player) {
        return (class_3222) ((class_746) player).shown();
    }

    /** interactEntity */
    public class_1269 method_2905(class_1657 player, class_1297 entity, class_1268 hand) {
        class_1269 result = UseEntityCallback.EVENT.invoker().interact(player, player.method_37908(), hand, entity, new class_3966(entity));
        if (result != class_1269.field_5811) {
            if (result == class_1269.field_5812) {
                this.serverPlayer(player).method_7287(entity, hand);
            }
            return result;
        }
        result = player.method_7287(entity, hand);
        this.serverPlayer(player).method_7287(entity, hand);
        return result;
    }

    /** interactItem: the hand used in the air */
    public class_1269 method_2919(class_1657 player, class_1268 hand) {
        class_1271<class_1799> result = UseItemCallback.EVENT.invoker().interact(player, player.method_37908(), hand);
        if (result.method_5467() == class_1269.field_5811) {
            class_1799 stack = player.method_5998(hand);
            result = stack.method_7909().method_7836(player.method_37908(), player, hand);
        }
        class_3222 serverPlayer = this.serverPlayer(player);
        serverPlayer.field_13974.method_14256(serverPlayer, serverPlayer.method_37908(), serverPlayer.method_5998(hand), hand);
        return result.method_5467();
    }

    /** interactBlock: the hand used on a block */
    public class_1269 method_2896(class_746 player, class_1268 hand, class_3965 hitResult) {
        class_1269 result = UseBlockCallback.EVENT.invoker().interact(player, player.method_37908(), hand, hitResult);
        class_3222 serverPlayer = this.serverPlayer(player);
        serverPlayer.field_13974.method_14262(serverPlayer, serverPlayer.method_37908(), serverPlayer.method_5998(hand), hand, hitResult);
        return result;
    }
}
