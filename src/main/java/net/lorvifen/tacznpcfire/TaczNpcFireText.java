/*
 * Builds chat text components, either literal or translatable and optionally styled green, by
 * calling the component factory and style methods through reflection. Each Method is looked up on
 * first use by trying one name and then a fallback name, and is then cached in a volatile field.
 * Threads racing on the first call may each do the lookup, and the last write stays cached. Lookup
 * or invocation failures come out as IllegalStateException.
 */
package net.lorvifen.tacznpcfire;

import java.lang.reflect.Method;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

public final class TaczNpcFireText {
    /**
     * A null value means not looked up yet; each field is filled by the matching find method on
     * first use.
     */
    private static volatile Method literalMethod;
    private static volatile Method translatableMethod;
    private static volatile Method styleMethod;

    private TaczNpcFireText() {}

    public static class_5250 literal(String text) {
        try {
            Method method = literalMethod;
            if (method == null) {
                literalMethod = method = findComponentLiteral();
            }
            // The factory is static, so it is invoked with a null receiver.
            return (class_5250) method.invoke(null, text);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create literal component", e);
        }
    }

    public static class_5250 translatable(String key, Object... args) {
        try {
            Method method = translatableMethod;
            if (method == null) {
                translatableMethod = method = findComponentTranslatable();
            }
            // key and args are passed as two invoke arguments, so args fills the Object[]
            // parameter whole rather than being spread into separate arguments.
            return (class_5250) method.invoke(null, key, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create translatable component", e);
        }
    }

    public static class_5250 green(String text) {
        return greenComponent(literal(text));
    }

    public static class_5250 greenTranslatable(String key, Object... args) {
        return greenComponent(translatable(key, args));
    }

    /**
     * Invokes the cached style method on the given component with the green formatting constant
     * and returns what that call returns.
     */
    private static class_5250 greenComponent(class_5250 component) {
        try {
            Method method = styleMethod;
            if (method == null) {
                styleMethod = method = findWithStyle();
            }
            return (class_5250) method.invoke(component, class_124.field_1060);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not style literal component", e);
        }
    }

    /**
     * Tries the first name and, on NoSuchMethodException, the plain "literal" name. If both are
     * missing, the second exception propagates and literal wraps it in IllegalStateException.
     */
    private static Method findComponentLiteral() throws NoSuchMethodException {
        try {
            return WarfareReflection.getMethod(class_2561.class, "m_237113_", String.class);
        } catch (NoSuchMethodException ignored) {
            return WarfareReflection.getMethod(class_2561.class, "literal", String.class);
        }
    }

    /**
     * Same two-name lookup as findComponentLiteral, matching a String key plus an Object[]
     * argument list.
     */
    private static Method findComponentTranslatable() throws NoSuchMethodException {
        try {
            return WarfareReflection.getMethod(class_2561.class, "m_237110_", String.class, Object[].class);
        } catch (NoSuchMethodException ignored) {
            return WarfareReflection.getMethod(class_2561.class, "translatable", String.class, Object[].class);
        }
    }

    /**
     * Looks up the style method on the mutable component class, taking a formatting value, with
     * the same fallback scheme.
     */
    private static Method findWithStyle() throws NoSuchMethodException {
        try {
            return WarfareReflection.getMethod(class_5250.class, "m_130940_", class_124.class);
        } catch (NoSuchMethodException ignored) {
            return WarfareReflection.getMethod(class_5250.class, "withStyle", class_124.class);
        }
    }
}
