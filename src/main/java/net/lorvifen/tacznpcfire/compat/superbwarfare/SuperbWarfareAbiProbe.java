/*
 * Checks, over ASM ClassNode trees from a caller-supplied ClassLookup, that the optional gun mod
 * exposes the classes, fields and method signatures this compat layer needs, without running its
 * code. probe works in a fixed order: GunData presence, then GunData members, then GunShootGoal
 * presence and members, then GunItem and GunGeoItem. A missing GunData means NOT_INSTALLED. Any
 * later gap stops the probe and returns UNSUPPORTED_ABI with a detail naming the first missing
 * piece. Descriptors pass through WarfareMappings.descriptor before comparison, and method names
 * are matched by WarfareMappings.methodMatches.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

import net.lorvifen.warfare.fabric.platform.WarfareMappings;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/** Verifies the shared 0.8.9/0.8.9.1 ABI without executing optional-mod code. */
public final class SuperbWarfareAbiProbe {
    /**
     * Published for callers; the probe itself never reads these two constants.
     */
    public static final String SUPPORTED_MOD_VERSION = "0.8.9.1";
    public static final String SUPPORTED_BUILD = "0.8.9-final-mc1.21.1";

    private static final String GUN_DATA = "com.atsuishio.superbwarfare.data.gun.GunData";
    private static final String GUN_GOAL = "com.atsuishio.superbwarfare.entity.goal.GunShootGoal";
    private static final String GUN_ITEM = "com.atsuishio.superbwarfare.item.gun.GunItem";
    private static final String GUN_GEO_ITEM = "com.atsuishio.superbwarfare.item.gun.GunGeoItem";
    /**
     * Written in the named form and converted by WarfareMappings.descriptor at comparison time.
     */
    private static final String ENTITY_DESC = "Lnet/minecraft/world/entity/Entity;";
    private static final String VEC3_DESC = "Lnet/minecraft/world/phys/Vec3;";

    private SuperbWarfareAbiProbe() {}

    public enum Status {
        NOT_INSTALLED,
        DISABLED_BY_PROPERTY,
        UNSUPPORTED_ABI,
        SUPPORTED_0_8_9
    }

    public record Result(Status status, String detail) {
        public boolean supported() {
            // Only SUPPORTED_0_8_9 counts; every other status reads as unsupported.
            return status == Status.SUPPORTED_0_8_9;
        }
    }

    @FunctionalInterface
    public interface ClassLookup {
        /**
         * May return null or throw for an absent class; safeFind treats both as absence.
         */
        ClassNode find(String className);
    }

    public static Result disabledByProperty() {
        return new Result(Status.DISABLED_BY_PROPERTY, "disabled by lorvifen_warfare.disableSuperbWarfareCompat");
    }

    public static Result probe(ClassLookup lookup) {
        ClassNode gunData = safeFind(lookup, GUN_DATA);
        // Only GunData decides NOT_INSTALLED; a later missing class means the mod is present but
        // its ABI is unsupported.
        if (gunData == null) {
            return new Result(Status.NOT_INSTALLED, "optional gun mod not present");
        }
        String missing = firstMissingGunDataMember(gunData);
        if (missing != null) {
            return unsupported(missing);
        }
        ClassNode gunGoal = safeFind(lookup, GUN_GOAL);
        if (gunGoal == null) {
            return unsupported("missing class " + GUN_GOAL);
        }
        missing = firstMissingGunGoalMember(gunGoal);
        if (missing != null) {
            return unsupported(missing);
        }
        if (safeFind(lookup, GUN_ITEM) == null) {
            return unsupported("missing class " + GUN_ITEM);
        }
        if (safeFind(lookup, GUN_GEO_ITEM) == null) {
            return unsupported("missing class " + GUN_GEO_ITEM);
        }
        return new Result(Status.SUPPORTED_0_8_9, "verified shared 0.8.9/0.8.9.1 ABI");
    }

    private static String firstMissingGunDataMember(ClassNode type) {
        // The field is checked first. Its name must match exactly, and the detail turns the
        // slashed internal name into dots.
        if (!hasField(type, "virtualAmmo", "Lcom/atsuishio/superbwarfare/data/gun/value/IntValue;")) {
            return "missing field " + type.name.replace('/', '.') + "#virtualAmmo";
        }
        // Both shoot overloads are required; they differ only by the trailing Vec3 parameter.
        String[][] required = {
                {"from", "(Lnet/minecraft/world/item/ItemStack;)Lcom/atsuishio/superbwarfare/data/gun/GunData;"},
                {"canShoot", "(" + ENTITY_DESC + ")Z"},
                {"countBackupAmmo", "(" + ENTITY_DESC + ")I"},
                {"shoot", "(" + ENTITY_DESC + "DZLjava/util/UUID;)V"},
                {"shoot", "(" + ENTITY_DESC + "DZLjava/util/UUID;" + VEC3_DESC + ")V"}
        };
        // Stops at the first gap in list order, so the detail names one member only.
        for (String[] member : required) {
            if (!hasMethod(type, member[0], member[1])) {
                return missingMethod(type, member[0], member[1]);
            }
        }
        return null;
    }

    private static String firstMissingGunGoalMember(ClassNode type) {
        if (!hasField(type, "mob", "Lnet/minecraft/world/entity/Mob;")) {
            return "missing field " + type.name.replace('/', '.') + "#mob";
        }
        // Accepts either name, so the member passes under either naming. The detail joins both,
        // for example "#m_8036_/canUse()Z".
        if (!hasEitherMethod(type, "m_8036_", "canUse", "()Z")) {
            return missingMethod(type, "m_8036_/canUse", "()Z");
        }
        if (!hasEitherMethod(type, "m_8045_", "canContinueToUse", "()Z")) {
            return missingMethod(type, "m_8045_/canContinueToUse", "()Z");
        }
        if (!hasEitherMethod(type, "m_8037_", "tick", "()V")) {
            return missingMethod(type, "m_8037_/tick", "()V");
        }
        return null;
    }

    /**
     * Any Throwable, errors included, becomes null, so a broken lookup reads as a missing class.
     */
    private static ClassNode safeFind(ClassLookup lookup, String name) {
        try {
            return lookup.find(name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean hasMethod(ClassNode type, String name, String descriptor) {
        return findMethod(type, name, descriptor) != null;
    }

    private static boolean hasEitherMethod(ClassNode type, String runtimeName, String mappedName, String descriptor) {
        return hasMethod(type, runtimeName, descriptor) || hasMethod(type, mappedName, descriptor);
    }

    private static MethodNode findMethod(ClassNode type, String name, String descriptor) {
        if (type == null || type.methods == null) {
            return null;
        }
        // Returns the first method whose name passes methodMatches and whose mapped descriptor
        // equals method.desc exactly.
        for (MethodNode method : type.methods) {
            if (WarfareMappings.methodMatches(name, method.name)
                    && WarfareMappings.descriptor(descriptor).equals(method.desc)) {
                return method;
            }
        }
        return null;
    }

    private static boolean hasField(ClassNode type, String name, String descriptor) {
        if (type == null || type.fields == null) {
            return false;
        }
        for (FieldNode field : type.fields) {
            // Field names use plain equals, unlike method names; only the descriptor goes through
            // WarfareMappings.
            if (name.equals(field.name)
                    && WarfareMappings.descriptor(descriptor).equals(field.desc)) {
                return true;
            }
        }
        return false;
    }

    private static Result unsupported(String detail) {
        return new Result(Status.UNSUPPORTED_ABI, detail);
    }

    private static String missingMethod(ClassNode type, String name, String descriptor) {
        // A null node or node name is reported as "unknown".
        String owner = type == null || type.name == null ? "unknown" : type.name.replace('/', '.');
        return "missing method " + owner + "#" + name + descriptor;
    }

}
