/*
 * Decides whether an NPC entity counts as using a supported player model. Entities that
 * DwNpcActorApi reports as Lorvifen NPCs pass at once, and entities it does not report as
 * CustomNpcs fail. For the rest, the display object is read reflectively and its getModel result
 * is checked against CustomNpcPlayerModelProfile. Field and method lookups are cached per class in
 * ClassValue instances.
 */
package net.lorvifen.tacznpcfire;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1309;

/// Optional CustomNPCs compatibility. The addon-owned player model check runs first,
/// then read-only display metadata is inspected only for CustomNPCs entities.
final class CustomNpcModelAdapter {
    /**
     * Caches the display field per entity class. A FieldBinding holding null records that neither
     * name exists, so a failed lookup is not repeated.
     */
    private static final ClassValue<FieldBinding> DISPLAY_FIELDS = new ClassValue<>() {
        @Override protected FieldBinding computeValue(Class<?> type) {
            return new FieldBinding(findField(type, "display", "displayData"));
        }
    };
    private static final ClassValue<MethodBinding> MODEL_GETTERS = new ClassValue<>() {
        @Override protected MethodBinding computeValue(Class<?> type) {
            return new MethodBinding(findNoArgMethod(type, "getModel"));
        }
    };

    private CustomNpcModelAdapter() {
    }

    static boolean isSupportedPlayerModel(class_1309 entity) {
        if (DwNpcActorApi.isLorvifenNpc(entity)) {
            return true;
        }
        if (!DwNpcActorApi.isCustomNpcs(entity)) {
            return false;
        }
        try {
            Field field = DISPLAY_FIELDS.get(entity.getClass()).field();
            Object display = field == null ? null : field.get(entity);
            // A missing display field or a null display object is treated as supported.
            if (display == null) {
                return true;
            }
            Method getter = MODEL_GETTERS.get(display.getClass()).method();
            // With no getModel method the model text is empty, and that empty id is still passed
            // to the profile check.
            Object model = getter == null ? null : getter.invoke(display);
            return isSupportedModelId(model == null ? "" : model.toString());
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Any reflective or runtime failure also counts as supported, so lookup problems in
            // this method do not exclude the entity.
            return true;
        }
    }

    private static boolean isSupportedModelId(String model) {
        return CustomNpcPlayerModelProfile.isSupportedEntityId(model);
    }

    private static Field findField(Class<?> concreteType, String... names) {
        // For each class, starting at the concrete type, every name is tried in order before
        // moving to the superclass. A subclass field named displayData therefore wins over a
        // parent's display field.
        for (Class<?> type = concreteType; type != null; type = type.getSuperclass()) {
            for (String name : names) {
                try {
                    Field field = WarfareReflection.getDeclaredField(
                            type, name);
                    field.setAccessible(true);
                    return field;
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Try next name in the inheritance chain.
                }
            }
        }
        return null;
    }

    private static Method findNoArgMethod(Class<?> concreteType, String name) {
        for (Class<?> type = concreteType; type != null; type = type.getSuperclass()) {
            try {
                Method method = WarfareReflection.getDeclaredMethod(
                        type, name);
                method.setAccessible(true);
                return method;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Try the parent type.
            }
        }
        return null;
    }

    private record FieldBinding(Field field) {
    }

    private record MethodBinding(Method method) {
    }
}
