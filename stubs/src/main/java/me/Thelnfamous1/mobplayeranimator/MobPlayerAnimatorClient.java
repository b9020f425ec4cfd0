// Stand-in for the mob animator bridge (mod id mobplayeranimator): its client start, which ticks the
// animation stack of every animated mob in the client level at the end of each client tick.
package me.Thelnfamous1.mobplayeranimator;

import dev.kosmx.playerAnim.impl.IAnimatedPlayer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1297;

public final class MobPlayerAnimatorClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1687 == null) {
                return;
            }
            for (class_1297 entity : client.field_1687.allEntities()) {
                if (entity instanceof IAnimatedPlayer animated && animated.getAnimationStack().isActive()) {
                    animated.getAnimationStack().tick();
                }
            }
        });
    }
}
