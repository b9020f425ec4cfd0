/*
 * Moves, plans for, queries and stops a mob's movement by calling methods it finds through
 * reflection on the objects the mob returns, so callers need no fixed method signatures. Most
 * helpers take the navigation from method_5942 or the move control from method_5962. They look up
 * a method by candidate names and parameter count in a per-class cache, convert double arguments
 * to the numeric type that method declares, and invoke it. Failures are swallowed and become
 * neutral results: false, null, true for isDone, 0, or positive infinity. In most helpers a method
 * whose invocation threw is evicted, so the next call searches again. Movement requests first pass
 * the DwDayCycleRuntime gates.
 */
package net.lorvifen.tacznpcfire;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1308;
import net.minecraft.class_1335;

final class NpcNavigationAdapter {
    /**
     * There is one cache per operation, keyed by the runtime class of the navigation, control or
     * path object. ConcurrentHashMap.computeIfAbsent stores nothing when the lookup returns null,
     * so a class lacking the method is searched again on every call.
     */
    private static final Map<Class<?>, Method> MOVE_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> MOVE_PATH_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> CONTROL_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> DONE_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> PATH_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> PATH_REACH_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> PATH_NODE_COUNT_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> PATH_DISTANCE_TO_TARGET_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> CREATE_PATH_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> STOP_METHODS = new ConcurrentHashMap<>();
    private NpcNavigationAdapter() {
    }

    /**
     * Returns true when the four-argument method ran and did not return Boolean false. A void
     * method yields null from invoke, which counts as success. Returns false when the gate refuses
     * the target, the mob has no navigation, no method matches, or invocation throws.
     */
    static boolean moveTo(class_1308 mob, double x, double y, double z, double speed) {
        if (!DwDayCycleRuntime.allowsNavigation(mob, x, y, z)) {
            return false;
        }
        Object navigation = navigation(mob);
        if (navigation == null) {
            return false;
        }
        // Candidates are tried in order, so m_26519_ wins over moveTo when both take four
        // arguments.
        Method method = MOVE_METHODS.computeIfAbsent(navigation.getClass(), type -> findMethod(type, 4, "m_26519_", "moveTo"));
        if (method == null) {
            return false;
        }
        try {
            // Each argument is coerced to its declared parameter type. For example, x = 12.9
            // becomes int 12 or 12.9f, and it stays a double for any other type.
            Class<?>[] params = method.getParameterTypes();
            Object result = method.invoke(navigation,
                    coerceNumber(x, params[0]),
                    coerceNumber(y, params[1]),
                    coerceNumber(z, params[2]),
                    coerceNumber(speed, params[3]));
            return !(result instanceof Boolean value) || value;
        } catch (Throwable ignored) {
            // Two-argument remove evicts only if the entry still maps to this method, so a
            // replacement another thread cached meanwhile is kept.
            MOVE_METHODS.remove(navigation.getClass(), method);
            return false;
        }
    }

    /**
     * Refused while DwDayCycleRuntime.postLocked holds for the mob; unlike moveTo, this path does
     * not consult allowsNavigation. The success rules match moveTo.
     */
    static boolean moveToPath(class_1308 mob, Object path, double speed) {
        if (DwDayCycleRuntime.postLocked(mob)) {
            return false;
        }
        Object navigation = navigation(mob);
        if (navigation == null || path == null) {
            return false;
        }
        // findPathMoveMethod picks a two-argument m_26536_ or moveTo whose first parameter accepts
        // the path's class. The second argument is the speed, coerced as in moveTo.
        Method method = MOVE_PATH_METHODS.computeIfAbsent(navigation.getClass(), type -> findPathMoveMethod(type, path.getClass()));
        if (method == null) {
            return false;
        }
        try {
            Object result = method.invoke(navigation, path, coerceNumber(speed, method.getParameterTypes()[1]));
            return !(result instanceof Boolean value) || value;
        } catch (Throwable ignored) {
            MOVE_PATH_METHODS.remove(navigation.getClass(), method);
            return false;
        }
    }

    /**
     * Targets the move control from method_5962 rather than the navigation. Returns true whenever
     * invocation completes, since any result is ignored. Returns false for a refused gate, a null
     * mob, a missing control or method, or a thrown exception.
     */
    static boolean setWantedPosition(class_1308 mob, double x, double y, double z, double speed) {
        if (!DwDayCycleRuntime.allowsNavigation(mob, x, y, z)) {
            return false;
        }
        if (mob == null) {
            return false;
        }
        Object control;
        try {
            control = mob.method_5962();
        } catch (Throwable ignored) {
            return false;
        }
        if (control == null) {
            return false;
        }
        Method method = CONTROL_METHODS.computeIfAbsent(control.getClass(), type -> findMethod(type, 4, "m_6849_", "setWantedPosition"));
        if (method == null) {
            return false;
        }
        try {
            Class<?>[] params = method.getParameterTypes();
            method.invoke(control,
                    coerceNumber(x, params[0]),
                    coerceNumber(y, params[1]),
                    coerceNumber(z, params[2]),
                    coerceNumber(speed, params[3]));
            return true;
        } catch (Throwable ignored) {
            CONTROL_METHODS.remove(control.getClass(), method);
            return false;
        }
    }

    /**
     * Defaults to true whenever no answer can be obtained, and also for a non-Boolean result, so a
     * mob without usable navigation reads as finished.
     */
    static boolean isDone(class_1308 mob) {
        Object navigation = navigation(mob);
        if (navigation == null) {
            return true;
        }
        Method method = DONE_METHODS.computeIfAbsent(navigation.getClass(), type -> findMethod(type, 0, "m_26571_", "isDone"));
        if (method == null) {
            return true;
        }
        try {
            Object result = method.invoke(navigation);
            return !(result instanceof Boolean value) || value;
        } catch (Throwable ignored) {
            DONE_METHODS.remove(navigation.getClass(), method);
            return true;
        }
    }

    /**
     * Uses class_1335 directly instead of reflection. Returns null when there is no control or
     * method_6241 is false. Otherwise it returns IdleMovementHeadingPolicy.yawTo computed from the
     * mob's method_23317/method_23321 and the control's method_6236/method_6237. Any exception
     * also yields null.
     */
    static Float wantedMovementYaw(class_1308 mob) {
        if (mob == null) {
            return null;
        }
        try {
            class_1335 control = mob.method_5962();
            if (control == null || !control.method_6241()) {
                return null;
            }
            return IdleMovementHeadingPolicy.yawTo(
                    mob.method_23317(),
                    mob.method_23321(),
                    control.method_6236(),
                    control.method_6237());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tri-state result. Null means the navigation or its path getter is unavailable or threw, and
     * false means there is no current path. Otherwise the result is the path's own answer, which
     * may itself be null.
     */
    static Boolean pathCanReach(class_1308 mob) {
        Object navigation = navigation(mob);
        if (navigation == null) {
            return null;
        }
        Method method = PATH_METHODS.computeIfAbsent(navigation.getClass(), type -> findMethod(type, 0, "m_26570_", "getPath"));
        if (method == null) {
            return null;
        }
        try {
            return pathCanReach(method.invoke(navigation));
        } catch (Throwable ignored) {
            PATH_METHODS.remove(navigation.getClass(), method);
            return null;
        }
    }

    /**
     * Builds a new path through createPath rather than inspecting the current one. A failed plan
     * reads as false, not null.
     */
    static Boolean canReach(class_1308 mob, double x, double y, double z) {
        return pathCanReach(createPath(mob, x, y, z));
    }

    /**
     * Returns the built path object, or null when the navigation or a four-argument
     * m_26524_/createPath is missing or throws. The path is only built here and never followed.
     */
    static Object createPath(class_1308 mob, double x, double y, double z) {
        Object navigation = navigation(mob);
        if (navigation == null) {
            return null;
        }
        Method method = CREATE_PATH_METHODS.computeIfAbsent(navigation.getClass(), type -> findMethod(type, 4, "m_26524_", "createPath"));
        if (method == null) {
            return null;
        }
        try {
            Class<?>[] params = method.getParameterTypes();
            // The fourth argument is always zero, coerced to the declared type, for example int 0
            // or 0.0f.
            return method.invoke(navigation,
                    coerceNumber(x, params[0]),
                    coerceNumber(y, params[1]),
                    coerceNumber(z, params[2]),
                    coerceNumber(0.0D, params[3]));
        } catch (Throwable ignored) {
            CREATE_PATH_METHODS.remove(navigation.getClass(), method);
            return null;
        }
    }

    /**
     * A null path counts as unreachable and returns false. Null is returned only when no
     * zero-argument m_77403_/canReach exists, the result is not a Boolean, or invocation throws.
     */
    static Boolean pathCanReach(Object path) {
        if (path == null) {
            return false;
        }
        try {
            Method method = PATH_REACH_METHODS.computeIfAbsent(path.getClass(), type -> findMethod(type, 0, "m_77403_", "canReach"));
            if (method == null) {
                return null;
            }
            Object result = method.invoke(path);
            return result instanceof Boolean value ? value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Negative counts clamp to 0. Zero also stands for no path, no method, a non-numeric result or
     * a failure, and on failure the class entry is removed whatever it held.
     */
    static int pathNodeCount(Object path) {
        if (path == null) {
            return 0;
        }
        try {
            Method method = PATH_NODE_COUNT_METHODS.computeIfAbsent(path.getClass(), type -> findMethod(type, 0, "m_77398_", "getNodeCount"));
            if (method == null) {
                return 0;
            }
            Object result = method.invoke(path);
            return result instanceof Number value ? Math.max(0, value.intValue()) : 0;
        } catch (Throwable ignored) {
            PATH_NODE_COUNT_METHODS.remove(path.getClass());
            return 0;
        }
    }

    /**
     * Positive infinity is returned whenever the distance is unknown, so a threshold comparison
     * treats an unknown distance as too far. Negative results clamp to 0.0.
     */
    static double pathDistanceToTarget(Object path) {
        if (path == null) {
            return Double.POSITIVE_INFINITY;
        }
        try {
            Method method = PATH_DISTANCE_TO_TARGET_METHODS.computeIfAbsent(path.getClass(), type -> findMethod(type, 0, "m_77407_", "getDistToTarget"));
            if (method == null) {
                return Double.POSITIVE_INFINITY;
            }
            Object result = method.invoke(path);
            return result instanceof Number value ? Math.max(0.0D, value.doubleValue()) : Double.POSITIVE_INFINITY;
        } catch (Throwable ignored) {
            PATH_DISTANCE_TO_TARGET_METHODS.remove(path.getClass());
            return Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Best effort: does nothing if the navigation or its stop method is missing or throws.
     */
    static void stop(class_1308 mob) {
        Object navigation = navigation(mob);
        if (navigation == null) {
            return;
        }
        Method method = STOP_METHODS.computeIfAbsent(navigation.getClass(), type -> findMethod(type, 0, "m_26573_", "stop"));
        if (method == null) {
            return;
        }
        try {
            method.invoke(navigation);
        } catch (Throwable ignored) {
            STOP_METHODS.remove(navigation.getClass(), method);
        }
    }

    /**
     * Both a null mob and an exception from method_5942 map to null, which every caller treats as
     * having no navigation.
     */
    private static Object navigation(class_1308 mob) {
        if (mob == null) {
            return null;
        }
        try {
            return mob.method_5942();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Scans only the public methods, inherited ones included, that getMethods returns, comparing
     * names through WarfareReflection.name. The first name in the list with a method of the exact
     * parameter count wins. setAccessible lets invoke succeed even when the declaring class is not
     * public.
     */
    private static Method findMethod(Class<?> type, int parameterCount, String... names) {
        for (String name : names) {
            for (Method method : type.getMethods()) {
                if (WarfareReflection.name(method).equals(name) && method.getParameterCount() == parameterCount) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first public two-argument m_26536_ or moveTo whose first parameter type is the
     * path's class or a supertype of it. Among several matches, the order follows getMethods,
     * which is unspecified.
     */
    private static Method findPathMoveMethod(Class<?> type, Class<?> pathType) {
        for (Method method : type.getMethods()) {
            if ((WarfareReflection.name(method).equals("m_26536_") || WarfareReflection.name(method).equals("moveTo"))
                    && method.getParameterCount() == 2 && method.getParameterTypes()[0].isAssignableFrom(pathType)) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Narrowing casts truncate toward zero and saturate. For example, -3.7 becomes int -3 and 1e20
     * becomes Integer.MAX_VALUE.
     */
    private static Object coerceNumber(double value, Class<?> type) {
        if (type == float.class || type == Float.class) {
            return (float) value;
        }
        if (type == int.class || type == Integer.class) {
            return (int) value;
        }
        if (type == long.class || type == Long.class) {
            return (long) value;
        }
        return value;
    }
}
