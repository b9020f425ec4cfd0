/*
 * Holds an item id and its factory. register creates and registers the item once, and get and
 * method_8389 then return that same instance.
 */
package net.lorvifen.warfare.fabric.platform;

import java.util.function.Supplier;

import net.minecraft.class_1792;
import net.minecraft.class_1935;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

@SuppressWarnings("unchecked")
public final class RegisteredItem<T extends class_1792> implements Supplier<T>, class_1935 {
    private final class_2960 id;
    private final Supplier<T> factory;
    private T value;

    RegisteredItem(class_2960 id, Supplier<T> factory) {
        this.id = id;
        this.factory = factory;
    }

    void register() {
        // A repeated call throws, so the factory never runs again after a successful registration.
        if (value != null) throw new IllegalStateException("Duplicate item " + id);
        value = class_2378.method_10230(class_7923.field_41178, id, factory.get());
    }

    @Override
    public T get() {
        // Calling get before register fails here with the id in the message, instead of returning
        // null.
        if (value == null) throw new IllegalStateException("Unregistered item " + id);
        return value;
    }

    @Override
    public class_1792 method_8389() {
        return get();
    }

    public class_2960 getId() {
        return id;
    }
}
