/*
 * Wraps Class.forName and the four member lookups so callers can pass the names code is written
 * with. Each member lookup tries the candidates from WarfareMappings.names in order and returns
 * the first one that resolves. The name overloads map runtime members and classes back to written
 * names.
 */
package net.lorvifen.warfare.fabric.platform;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

public final class WarfareReflection {
    private WarfareReflection() {}

    public static Class<?> forName(String name) throws ClassNotFoundException {
        // The name is passed through WarfareMappings.className first, so outside development a
        // written name loads its runtime class.
        return Class.forName(WarfareMappings.className(name));
    }

    public static Class<?> forName(String name, boolean initialize, ClassLoader loader) throws ClassNotFoundException {
        return Class.forName(WarfareMappings.className(name), initialize, loader);
    }

    public static Method getMethod(Class<?> type, String name, Class<?>... parameters) throws NoSuchMethodException {
        for (String candidate : WarfareMappings.names(type, name, false)) {
            // getMethod sees public methods, including inherited ones, so a runtime name collected
            // from a supertype can resolve here. Parameter types must match exactly.
            try { return type.getMethod(candidate, parameters); } catch (NoSuchMethodException ignored) {}
        }
        // The message uses the written name, not the runtime candidates that were tried.
        throw new NoSuchMethodException(type.getName()+"."+name);
    }

    public static Method getDeclaredMethod(Class<?> type, String name, Class<?>... parameters) throws NoSuchMethodException {
        for (String candidate : WarfareMappings.names(type, name, false)) {
            // getDeclaredMethod sees only methods declared on type itself, of any access, so
            // candidates gathered from supertypes fail here and the loop moves on.
            try { return type.getDeclaredMethod(candidate, parameters); } catch (NoSuchMethodException ignored) {}
        }
        throw new NoSuchMethodException(type.getName()+"."+name);
    }

    public static Field getField(Class<?> type, String name) throws NoSuchFieldException {
        for (String candidate : WarfareMappings.names(type, name, true)) {
            // Uses the field candidates from names, searching public fields, including inherited
            // ones.
            try { return type.getField(candidate); } catch (NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldException(type.getName()+"."+name);
    }

    public static Field getDeclaredField(Class<?> type, String name) throws NoSuchFieldException {
        for (String candidate : WarfareMappings.names(type, name, true)) {
            // Only fields declared on type itself can match.
            try { return type.getDeclaredField(candidate); } catch (NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldException(type.getName()+"."+name);
    }

    /**
     * Outside development, members with no table entry keep their runtime name.
     */
    public static String name(Member member) { return WarfareMappings.sourceMemberName(member); }

    public static String name(Class<?> type) { return WarfareMappings.sourceClassName(type.getName()); }
}
