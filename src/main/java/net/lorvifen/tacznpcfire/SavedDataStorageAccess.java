/*
 * Gets or creates a named class_18 instance from a storage object by reflectively calling its
 * computeIfAbsent(class_18.class_8645, String). The Method is resolved once per storage class
 * through a ClassValue. It is invoked with a class_8645 built from the caller's factory and
 * loader, and the result is cast to the expected type.
 */
package net.lorvifen.tacznpcfire;

import java.lang.reflect.Method;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_7225;

final class SavedDataStorageAccess {
    /**
     * If lookup fails, the IllegalStateException propagates out of ClassValue.get and nothing is
     * cached, so later calls try again.
     */
    private static final ClassValue<Method> COMPUTE_IF_ABSENT = new ClassValue<>() {
        @Override
        protected Method computeValue(Class<?> type) {
            for (String name : new String[]{"computeIfAbsent"}) {
                try {
                    return WarfareReflection.getMethod(type, name, class_18.class_8645.class, String.class);
                } catch (NoSuchMethodException ignored) {
                }
            }
            throw new IllegalStateException("Missing SavedData storage API: " + WarfareReflection.name(type));
        }
    };

    private SavedDataStorageAccess() {
    }

    /**
     * storage must be non-null, and the third class_8645 argument is passed as null. Reflective
     * failures, including exceptions thrown inside computeIfAbsent, are rethrown as
     * IllegalStateException naming the data. A result of the wrong type surfaces as
     * ClassCastException.
     */
    static <T extends class_18> T get(Object storage, BiFunction<class_2487, class_7225.class_7874, T> loader, Supplier<T> factory, String name, Class<T> expectedType) {
        try {
            return expectedType.cast(COMPUTE_IF_ABSENT.get(storage.getClass())
                    .invoke(storage, new class_18.class_8645(factory, loader, null), name));
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not access SavedData: " + name, exception);
        }
    }
}
