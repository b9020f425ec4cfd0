/*
 * Keeps a static list of listeners and hands each class_1309 passed to initialized to every
 * listener, in registration order.
 */
package net.lorvifen.warfare.fabric.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_1309;

public final class CustomNpcInitHooks {
    private static final List<Consumer<class_1309>> listeners = new ArrayList<>();

    public static void register(Consumer<class_1309> listener) {
        listeners.add(listener);
    }

    public static void initialized(class_1309 entity) {
        // Iterating a copy lets a listener register another listener without a
        // ConcurrentModificationException; the new listener first runs on the next call.
        for (Consumer<class_1309> listener : List.copyOf(listeners)) listener.accept(entity);
    }
}
