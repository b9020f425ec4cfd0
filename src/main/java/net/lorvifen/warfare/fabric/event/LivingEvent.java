/*
 * Entity events narrowed to class_1309.
 */
package net.lorvifen.warfare.fabric.event;

import net.minecraft.class_1309;

public class LivingEvent extends EntityEvent {
    public LivingEvent(class_1309 entity) {
        super(entity);
    }

    /**
     * The cast holds because the only constructor accepts a class_1309.
     */
    @Override
    public class_1309 getEntity() {
        return (class_1309) super.getEntity();
    }

    public static final class LivingTickEvent extends LivingEvent {
        public LivingTickEvent(class_1309 entity) {
            super(entity);
        }
    }
}
