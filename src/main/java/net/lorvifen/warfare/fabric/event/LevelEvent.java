/*
 * Base for level-scoped events, holding the class_1936 level; Unload adds nothing beyond the
 * level.
 */
package net.lorvifen.warfare.fabric.event;

import net.minecraft.class_1936;

public class LevelEvent extends Event {
    private final class_1936 level;

    public LevelEvent(class_1936 level) {
        this.level = level;
    }

    public class_1936 getLevel() {
        return level;
    }

    public static final class Unload extends LevelEvent {
        public Unload(class_1936 level) {
            super(level);
        }
    }
}
