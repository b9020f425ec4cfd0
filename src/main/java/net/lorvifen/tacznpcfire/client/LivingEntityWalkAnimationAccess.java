/*
 * Reads and steps a living entity's walk animation state through reflection, trying two names for
 * each member and caching what it finds in static fields. Both public paths share the cached
 * walkAnimationField. amount returns the state's speed only when it reports moving and the speed
 * exceeds 0.03, and otherwise returns 0. previewStep calls the state's two-float update method
 * with one of two fixed pairs. Any reflection or runtime failure ends in 0 or a no-op instead of
 * an exception.
 */
package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1309;

public final class LivingEntityWalkAnimationAccess {
    private static Field walkAnimationField;
    /**
     * The method caches are filled from the class of the first animation state seen and reused for
     * every later entity.
     */
    private static Method movingMethod;
    private static Method speedMethod;
    private static Method updateMethod;

    private LivingEntityWalkAnimationAccess() {
    }

    public static float amount(class_1309 entity) {
        if (entity == null) {
            return 0.0F;
        }
        try {
            if (walkAnimationField == null) {
                walkAnimationField = findLivingField("walkAnimation", "f_267362_");
            }
            Object animationState = walkAnimationField.get(entity);
            if (animationState == null) {
                return 0.0F;
            }
            if (movingMethod == null) {
                // A match also requires a boolean or Boolean return type, so a same-named member
                // with another return type is not used.
                movingMethod = findNoArgMethod(animationState.getClass(), boolean.class, Boolean.class, "isMoving", "m_267780_");
            }
            Object moving = movingMethod.invoke(animationState);
            // A result that is not a Boolean does not stop the read, and speed is still read.
            if (moving instanceof Boolean value && !value) {
                return 0.0F;
            }
            if (speedMethod == null) {
                speedMethod = findNoArgMethod(animationState.getClass(), float.class, Float.class, "speed", "m_267731_");
            }
            Object value = speedMethod.invoke(animationState);
            float amount = value instanceof Number number ? number.floatValue() : 0.0F;
            // Speeds at or below 0.03 are reported as 0; for example 0.02 returns 0 and 0.5
            // returns 0.5.
            return amount > 0.03F ? amount : 0.0F;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0.0F;
        }
    }

    static void previewStep(class_1309 entity, boolean moving) {
        if (entity == null) {
            return;
        }
        try {
            if (walkAnimationField == null) {
                walkAnimationField = findLivingField("walkAnimation", "f_267362_");
            }
            Object animationState = walkAnimationField.get(entity);
            if (animationState == null) {
                return;
            }
            if (updateMethod == null) {
                updateMethod = findMethod(
                        animationState.getClass(),
                        "update",
                        "m_267590_",
                        float.class,
                        float.class
                );
            }
            // Moving passes 0.72 and 0.45 to update; idle passes 0 and 1.
            updateMethod.invoke(animationState, moving ? 0.72F : 0.0F, moving ? 0.45F : 1.0F);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Preview animation is optional; failures are ignored.
        }
    }

    /**
     * Tries devName and then prodName on class_1309 and makes the first match accessible. If both
     * fail, it rethrows the last lookup failure.
     */
    private static Field findLivingField(String devName, String prodName) throws NoSuchFieldException {
        NoSuchFieldException last = null;
        for (String name : new String[] {devName, prodName}) {
            try {
                Field field = WarfareReflection.getDeclaredField(class_1309.class, name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException exception) {
                last = exception;
            }
        }
        throw last == null ? new NoSuchFieldException(devName) : last;
    }

    /**
     * A name that resolves with the wrong return type is skipped without being recorded as a
     * failure. If both names resolve with a wrong type, last stays null and a fresh
     * NoSuchMethodException for devName is thrown.
     */
    private static Method findNoArgMethod(
            Class<?> type,
            Class<?> primitiveReturn,
            Class<?> boxedReturn,
            String devName,
            String prodName
    ) throws NoSuchMethodException {
        NoSuchMethodException last = null;
        for (String name : new String[] {devName, prodName}) {
            try {
                Method method = WarfareReflection.getMethod(type, name);
                Class<?> returnType = method.getReturnType();
                if (returnType == primitiveReturn || returnType == boxedReturn) {
                    method.setAccessible(true);
                    return method;
                }
            } catch (NoSuchMethodException exception) {
                last = exception;
            }
        }
        throw last == null ? new NoSuchMethodException(devName) : last;
    }

    /**
     * Same lookup order as findNoArgMethod but with exact parameter types and no return type
     * check.
     */
    private static Method findMethod(
            Class<?> type,
            String devName,
            String prodName,
            Class<?>... parameterTypes
    ) throws NoSuchMethodException {
        NoSuchMethodException last = null;
        for (String name : new String[] {devName, prodName}) {
            try {
                Method method = WarfareReflection.getMethod(type, name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException exception) {
                last = exception;
            }
        }
        throw last == null ? new NoSuchMethodException(devName) : last;
    }
}
