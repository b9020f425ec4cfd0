/*
 * Entity event that carries the level an entity is leaving, stored separately from the entity
 * passed at construction.
 */
package net.lorvifen.warfare.fabric.event;

import net.minecraft.class_1297;
import net.minecraft.class_1937;

public final class EntityLeaveLevelEvent extends EntityEvent {
    private final class_1937 level;

    public EntityLeaveLevelEvent(class_1297 entity, class_1937 level) {
        super(entity);
        this.level = level;
    }

    public class_1937 getLevel() {
        return level;
    }
}
