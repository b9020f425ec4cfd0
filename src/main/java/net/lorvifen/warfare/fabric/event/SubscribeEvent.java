package net.lorvifen.warfare.fabric.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a one-parameter method as a listener for WarfareEventBus.register. The parameter type is
 * the event type it receives.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
    EventPriority priority() default EventPriority.NORMAL;

    /**
     * Whether the listener still runs after an earlier listener cancelled the event.
     */
    boolean receiveCanceled() default false;
}
