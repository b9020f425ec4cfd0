/*
 * Explosion events on a level: the base holds the explosion, and Detonate also exposes the list of
 * affected block positions.
 */
package net.lorvifen.warfare.fabric.event;

import java.util.List;

import net.minecraft.class_1927;
import net.minecraft.class_1937;
import net.minecraft.class_2338;

public class ExplosionEvent extends LevelEvent {
    private final class_1927 explosion;

    public ExplosionEvent(class_1937 level, class_1927 explosion) {
        super(level);
        this.explosion = explosion;
    }

    public class_1927 getExplosion() {
        return explosion;
    }

    public static final class Detonate extends ExplosionEvent {
        private final List<class_2338> blocks;

        public Detonate(class_1937 level, class_1927 explosion, List<class_2338> blocks) {
            super(level, explosion);
            this.blocks = blocks;
        }

        /**
         * Returns the same list that was passed in, not a copy, so removing positions here changes
         * the caller's list.
         */
        public List<class_2338> getAffectedBlocks() {
            return blocks;
        }
    }
}
