/*
 * Living-entity event carrying the class_1282 source passed in at construction.
 */
package net.lorvifen.warfare.fabric.event;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

public final class LivingDeathEvent extends LivingEvent {
    private final class_1282 source;

    public LivingDeathEvent(class_1309 entity, class_1282 source) {
        super(entity);
        this.source = source;
    }

    public class_1282 getSource() {
        return source;
    }
}
