/*
 * Per-entity tick events split into Pre and Post subtypes.
 */
package net.lorvifen.warfare.fabric.event;

import net.minecraft.class_1297;

public abstract class EntityTickEvent extends EntityEvent {
    /**
     * Abstract base with a package-private constructor, so tick events come from the two nested
     * subclasses or from classes in this package.
     */
    EntityTickEvent(class_1297 entity) {
        super(entity);
    }

    public static final class Post extends EntityTickEvent {
        public Post(class_1297 entity) {
            super(entity);
        }
    }

    public static final class Pre extends EntityTickEvent {
        public Pre(class_1297 entity) {
            super(entity);
        }
    }
}
