/*
 * Player-scoped events built on LivingEvent, with getEntity narrowed to class_1657. StartTracking
 * adds the tracked entity, and the logged-in and logged-out events carry only the player.
 */
package net.lorvifen.warfare.fabric.event;

import net.minecraft.class_1297;
import net.minecraft.class_1657;

public class PlayerEvent extends LivingEvent {
    public PlayerEvent(class_1657 player) {
        super(player);
    }

    /**
     * The cast holds because the only constructor takes a class_1657.
     */
    @Override
    public class_1657 getEntity() {
        return (class_1657) super.getEntity();
    }

    public static final class StartTracking extends PlayerEvent {
        private final class_1297 target;

        public StartTracking(class_1657 player, class_1297 target) {
            super(player);
            this.target = target;
        }

        /**
         * The target can be any class_1297, not only a living entity.
         */
        public class_1297 getTarget() {
            return target;
        }
    }

    public static final class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(class_1657 player) {
            super(player);
        }
    }

    public static final class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(class_1657 player) {
            super(player);
        }
    }
}
