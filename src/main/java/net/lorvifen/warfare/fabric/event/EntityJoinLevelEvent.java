/*
 * Entity event for an entity joining a level, carrying that level beside the entity.
 */
package net.lorvifen.warfare.fabric.event;

import net.lorvifen.warfare.fabric.persistence.WarfareEntityData;
import net.minecraft.class_1297;
import net.minecraft.class_1937;

public final class EntityJoinLevelEvent extends EntityEvent {
    private final class_1937 level;

    public EntityJoinLevelEvent(class_1297 entity, class_1937 level) {
        super(entity);
        this.level = level;
    }

    /**
     * Casts the entity to WarfareEntityData, so any entity passed in must implement that interface
     * or this throws ClassCastException.
     */
    public boolean loadedFromDisk() {
        return ((WarfareEntityData) getEntity()).lorvifenWarfare$loadedFromDisk();
    }

    public class_1937 getLevel() {
        return level;
    }
}
