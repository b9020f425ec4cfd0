/*
 * Finds the class_1309 that owns an NPC AI goal object by reading a private field whose name comes
 * from a fixed table keyed by goal class name. ownerOf resolves that field once per goal class
 * through resolveOwnerField and caches the outcome, a miss included, in OWNER_FIELD_CACHE. It then
 * reads the field on every call. Unknown classes, missing or wrongly typed fields and reflection
 * failures all yield null instead of an exception.
 */
package net.lorvifen.tacznpcfire;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1309;

final class CustomNpcGoalOwnerResolver {
    /**
     * Keys are full goal class names and values name the field that holds the owner, which differs
     * per goal (npc, mob, theCreature, entityCreature). Only a class whose WarfareReflection.name
     * appears here can resolve an owner.
     */
    private static final Map<String, String> OWNER_FIELDS = Map.ofEntries(
            Map.entry("noppes.npcs.ai.EntityAIAbilities", "npc"),
            Map.entry("noppes.npcs.ai.EntityAIAnimation", "npc"),
            Map.entry("noppes.npcs.ai.EntityAIAvoidTarget", "npc"),
            Map.entry("noppes.npcs.ai.EntityAIBustDoor", "mob"),
            Map.entry("noppes.npcs.ai.EntityAIFindShade", "theCreature"),
            Map.entry("noppes.npcs.ai.EntityAIFollow", "npc"),
            Map.entry("noppes.npcs.ai.EntityAIJob", "npc"),
            Map.entry("noppes.npcs.ai.EntityAILook", "npc"),
            Map.entry("noppes.npcs.ai.EntityAIMoveIndoors", "theCreature"),
            Map.entry("noppes.npcs.ai.EntityAIPanic", "entityCreature"),
            Map.entry("noppes.npcs.ai.EntityAIPounceTarget", "npc"),
            Map.entry("noppes.npcs.ai.EntityAIRole", "npc"),
            Map.entry("noppes.npcs.ai.EntityAISprintToTarget", "npc"),
            Map.entry("noppes.npcs.ai.EntityAITransform", "npc"),
            Map.entry("noppes.npcs.ai.EntityAIWatchClosest", "npc"),
            Map.entry("noppes.npcs.ai.EntityAIWorldLines", "npc"),
            Map.entry("noppes.npcs.ai.target.EntityAIClearTarget", "npc"),
            Map.entry("noppes.npcs.ai.target.EntityAIOwnerHurtByTarget", "npc"),
            Map.entry("noppes.npcs.ai.target.EntityAIOwnerHurtTarget", "npc"),
            Map.entry("noppes.npcs.ai.target.NpcNearestAttackableTargetGoal", "mob")
    );
    /**
     * A concurrent map so callers on several threads share one cache. An empty Optional records
     * that a class has no usable owner field, so the hierarchy walk is not repeated for that
     * class.
     */
    private static final Map<Class<?>, Optional<Field>> OWNER_FIELD_CACHE =
            new ConcurrentHashMap<>();

    private CustomNpcGoalOwnerResolver() {
    }

    static class_1309 ownerOf(Object goal) {
        if (goal == null) {
            return null;
        }
        Optional<Field> ownerField = OWNER_FIELD_CACHE.computeIfAbsent(
                goal.getClass(), CustomNpcGoalOwnerResolver::resolveOwnerField);
        if (ownerField.isEmpty()) {
            return null;
        }
        try {
            // The value read is returned only if it is a class_1309; a null field value or any
            // other type gives null.
            Object owner = ownerField.get().get(goal);
            return owner instanceof class_1309 living ? living : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    static String configuredOwnerFieldName(Class<?> goalClass) {
        return goalClass == null ? null : OWNER_FIELDS.get(
                WarfareReflection.name(goalClass));
    }

    static Optional<Field> resolveOwnerField(Class<?> goalClass) {
        String fieldName = configuredOwnerFieldName(goalClass);
        if (fieldName == null || fieldName.isBlank()) {
            return Optional.empty();
        }
        // Walks from the goal class up through its superclasses so a field declared on a parent
        // goal is found. The first class that declares the name decides the result.
        Class<?> cursor = goalClass;
        while (cursor != null && cursor != Object.class) {
            try {
                Field field = WarfareReflection.getDeclaredField(cursor, fieldName);
                // A field with the configured name whose declared type cannot hold a class_1309
                // ends the search with empty rather than looking further up.
                if (!class_1309.class.isAssignableFrom(field.getType())) {
                    return Optional.empty();
                }
                field.setAccessible(true);
                return Optional.of(field);
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            } catch (RuntimeException ignored) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }
}
