/*
 * Immutable holder for one game-event emission on a class_3218 level. It carries the class_6880
 * holder of the class_5712, the class_243 position and the class_1297 cause, as
 * ServerLevelEventsMixin posts it before the level handles the emission.
 */
package net.lorvifen.warfare.fabric.event;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_5712;
import net.minecraft.class_6880;

public final class VanillaGameEvent extends Event {
    private final class_3218 level;
    private final class_6880<class_5712> event;
    private final class_243 pos;
    private final class_1297 cause;
    /**
     * Stores the arguments exactly as given, without checks.
     */
    public VanillaGameEvent(class_3218 level, class_6880<class_5712> event, class_243 pos, class_1297 cause) {
        this.level = level;
        this.event = event;
        this.pos = pos;
        this.cause = cause;
    }

    public class_6880<class_5712> getVanillaEvent() {
        return event;
    }

    public class_3218 getLevel() {
        return level;
    }

    public class_243 getEventPosition() {
        return pos;
    }

    public class_1297 getCause() {
        return cause;
    }
}
