/*
 * Block-position events built on LevelEvent: the base holds a level and a position,
 * NeighborNotifyEvent adds nothing, and BreakEvent also carries the player passed at construction.
 */
package net.lorvifen.warfare.fabric.event;

import net.minecraft.class_1657;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2338;

public class BlockEvent extends LevelEvent {
    private final class_2338 pos;

    public BlockEvent(class_1936 level, class_2338 pos) {
        super(level);
        this.pos = pos;
    }

    public class_2338 getPos() {
        return pos;
    }

    public static final class NeighborNotifyEvent extends BlockEvent {
        public NeighborNotifyEvent(class_1936 level, class_2338 pos) {
            super(level, pos);
        }
    }

    public static final class BreakEvent extends BlockEvent {
        private final class_1657 player;

        /**
         * Takes the narrower class_1937 level but stores it through LevelEvent, so getLevel
         * returns it typed as class_1936.
         */
        public BreakEvent(class_1937 level, class_2338 pos, class_1657 player) {
            super(level, pos);
            this.player = player;
        }

        public class_1657 getPlayer() {
            return player;
        }
    }
}
