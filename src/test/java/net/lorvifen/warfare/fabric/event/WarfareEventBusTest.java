/*
 * Exercises WarfareEventBus with annotated handler methods. register takes either an instance,
 * which binds its @SubscribeEvent methods, or a Class, which binds its static ones. post runs
 * handlers from HIGHEST down to LOWEST, with an unset priority placed between them as normal, and
 * returns the event typed as posted, so the recorded order is read straight from the result. Once
 * an event is cancelled, only handlers marked receiveCanceled still see it.
 */
package net.lorvifen.warfare.fabric.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class WarfareEventBusTest {
    static final class Shot extends Event {
        /**
         * Handler names, in the order they ran.
         */
        final List<String> seen = new ArrayList<>();
        /**
         * When true, the normal-priority handler cancels the event, so one Listeners class yields
         * both the cancelled and the uncancelled order.
         */
        final boolean cancelAtNormal;

        Shot(boolean cancelAtNormal) {
            this.cancelAtNormal = cancelAtNormal;
        }
    }

    static final class Listeners {
        @SubscribeEvent(priority = EventPriority.LOW)
        void low(Shot event) {
            event.seen.add("low");
        }

        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        void lowestEvenIfCancelled(Shot event) {
            event.seen.add("lowest");
        }

        @SubscribeEvent
        void normal(Shot event) {
            event.seen.add("normal");
            event.setCanceled(event.cancelAtNormal);
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        void highest(Shot event) {
            event.seen.add("highest");
        }

        /**
         * Carries no annotation, so the bus ignores it; "not subscribed" appears in neither
         * expected list.
         */
        void notSubscribed(Shot event) {
            event.seen.add("not subscribed");
        }
    }

    static final class StaticListeners {
        /**
         * Static and never cleared, so the exact-list check holds only while this is the one test
         * that registers StaticListeners.
         */
        static final List<Event> RECEIVED = new ArrayList<>();

        @SubscribeEvent
        static void anyEvent(Event event) {
            RECEIVED.add(event);
        }
    }

    static final class TwoParameters {
        @SubscribeEvent
        void broken(Shot event, Object extra) {
        }
    }

    @Test
    void listenersRunInPriorityOrderAndCancelledEventsReachOnlyThoseThatAsk() {
        WarfareEventBus bus = new WarfareEventBus();
        bus.register(new Listeners());

        assertEquals(List.of("highest", "normal", "low", "lowest"), bus.post(new Shot(false)).seen);
        // Cancelling at normal drops "low", but "lowest" still runs because it sets
        // receiveCanceled.
        assertEquals(List.of("highest", "normal", "lowest"), bus.post(new Shot(true)).seen);
    }

    @Test
    void registeringAClassBindsItsStaticHandlersToSubtypesOfTheirParameter() {
        WarfareEventBus bus = new WarfareEventBus();
        bus.register(StaticListeners.class);
        Shot shot = new Shot(false);

        bus.post(shot);

        // A handler taking Event also receives a Shot, the subtype posted here.
        assertEquals(List.of(shot), StaticListeners.RECEIVED);
    }

    @Test
    void aHandlerWithoutExactlyOneParameterIsRefused() {
        // Registration fails at once with IllegalArgumentException, not later when an event is
        // posted.
        assertThrows(IllegalArgumentException.class, () -> new WarfareEventBus().register(new TwoParameters()));
    }
}
