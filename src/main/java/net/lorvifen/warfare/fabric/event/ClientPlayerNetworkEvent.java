/*
 * Client player connection events posted by WarfareClientHooks. Clone carries the old and new
 * local player when the client's player object changes between ticks, and LoggingOut marks a
 * disconnect.
 */
package net.lorvifen.warfare.fabric.event;

import net.minecraft.class_746;

public class ClientPlayerNetworkEvent extends Event {
    public static final class Clone extends ClientPlayerNetworkEvent {
        private final class_746 oldPlayer;
        private final class_746 newPlayer;

        /**
         * When posted from WarfareClientHooks, both players are non-null and never the same
         * instance.
         */
        public Clone(class_746 oldPlayer, class_746 newPlayer) {
            this.oldPlayer = oldPlayer;
            this.newPlayer = newPlayer;
        }

        public class_746 getOldPlayer() {
            return oldPlayer;
        }

        public class_746 getNewPlayer() {
            return newPlayer;
        }
    }

    public static final class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
