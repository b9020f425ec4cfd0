/*
 * Collects item factories under one namespace and defers creating the items until
 * register(WarfareEventBus) runs. Until then, each RegisteredItem handed out holds only its id and
 * factory, and get on it throws.
 */
package net.lorvifen.warfare.fabric.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.lorvifen.warfare.fabric.event.WarfareEventBus;
import net.minecraft.class_1792;
import net.minecraft.class_2960;

public final class ItemRegistry {

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public static final class Items {
        private final String namespace;
        private final List<RegisteredItem<?>> items = new ArrayList<>();

        Items(String namespace) {
            this.namespace = namespace;
        }

        public <T extends class_1792> RegisteredItem<T> register(String id, Supplier<T> factory) {
            // The id combines this registry's namespace with the given id through
            // class_2960.method_60655.
            RegisteredItem<T> item = new RegisteredItem<>(class_2960.method_60655(namespace, id), factory);
            items.add(item);
            return item;
        }

        public void register(WarfareEventBus unused) {
            // Items are registered in the order register(String, Supplier) was called. A second
            // call throws on the first item, because RegisteredItem rejects a repeated
            // registration.
            items.forEach(RegisteredItem::register);
        }
    }
}
