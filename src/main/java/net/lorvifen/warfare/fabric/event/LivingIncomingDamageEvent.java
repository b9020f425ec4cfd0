package net.lorvifen.warfare.fabric.event;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

/**
 * Posted before a living entity takes damage. Listeners may change the amount; cancelling stops
 * the damage.
 */
public final class LivingIncomingDamageEvent extends LivingEvent {
    private final class_1282 source;
    private float amount;

    public LivingIncomingDamageEvent(class_1309 entity, class_1282 source, float amount) {
        super(entity);
        this.source = source;
        this.amount = amount;
    }

    public class_1282 getSource() {
        return source;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }
}
