package net.lorvifen.warfare.fabric.event;

import net.minecraft.class_1297;

/**
 * Base of the events about one entity. The entity is fixed at construction.
 */
public class EntityEvent extends Event {
    private final class_1297 entity;

    public EntityEvent(class_1297 entity) {
        this.entity = entity;
    }

    public class_1297 getEntity() {
        return entity;
    }
}
