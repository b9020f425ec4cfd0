/*
 * Clears per-instance runtime keys from entity NBT so it can be kept as a clone template. sanitize
 * starts from source.method_10553(), or a new compound when source is null, and clears the fixed
 * root keys. It then clears the mercenary keys inside a ForgeData compound and, for the VEHICLE
 * kind, the vehicle AI compound stored there.
 */
package net.lorvifen.tacznpcfire;

import java.util.List;

import net.minecraft.class_2487;

public final class EntityCloneSanitizer {
    private static final int COMPOUND_TAG = 10;
    private static final String FORGE_DATA = "ForgeData";
    private static final String VEHICLE_AI_KEY = "lorvifen_warfare:superb_vehicle_ai";
    private static final List<String> ROOT_RUNTIME_KEYS = List.of(
            "UUID", "UUIDMost", "UUIDLeast", "Pos", "Motion", "Rotation", "Passengers", "Leash",
            "Owner", "OwnerUUID", "LoveCause", "Brain", "AngerTime", "AngryAt", "FallDistance",
            "Fire", "Air", "OnGround", "PortalCooldown", "HurtTime", "HurtByTimestamp", "DeathTime",
            "AttackTime", "AbsorptionAmount", "ActiveEffects", "Health");
    private static final List<String> MERCENARY_RUNTIME_KEYS = List.of(
            "tacznpcfire.mercenaryTest.owner", "tacznpcfire.mercenaryTest.hiredUntil",
            "tacznpcfire.mercenaryTest.movementCommand", "tacznpcfire.mercenaryTest.holdFire",
            "tacznpcfire.mercenaryTest.combatPosture",
            "tacznpcfire.mercenaryTest.holdAnchorDimension",
            "tacznpcfire.mercenaryTest.holdAnchorX",
            "tacznpcfire.mercenaryTest.holdAnchorY",
            "tacznpcfire.mercenaryTest.holdAnchorZ");

    private EntityCloneSanitizer() {
    }

    public static class_2487 sanitize(class_2487 source, EntityCloneKind kind) {
        class_2487 clean = source == null ? new class_2487() : source.method_10553();
        for (String key : ROOT_RUNTIME_KEYS) clean.method_10551(key);
        // Nested keys are handled only when ForgeData is a compound; otherwise only the root keys
        // are cleared.
        if (clean.method_10573(FORGE_DATA, COMPOUND_TAG)) {
            class_2487 forgeData = clean.method_10562(FORGE_DATA);
            for (String key : MERCENARY_RUNTIME_KEYS) forgeData.method_10551(key);
            // Vehicle AI data is left alone for every other kind, even when the entry exists.
            if (kind == EntityCloneKind.VEHICLE
                    && forgeData.method_10573(VEHICLE_AI_KEY, COMPOUND_TAG)) {
                sanitizeVehicleAi(forgeData.method_10562(VEHICLE_AI_KEY));
            }
        }
        return clean;
    }

    static void sanitizeVehicleAi(class_2487 ai) {
        if (ai == null) return;
        // Owner receives a new string value through method_10582, while the home, destination and
        // patrol entries are cleared.
        ai.method_10582("Owner", "");
        ai.method_10551("HomeDimension");
        removeVector(ai, "Home");
        removeVector(ai, "Destination");
        // PatrolCount is clamped to the range 0 to 64 before use, so a stored 100 clears only
        // Patrol0 to Patrol63, and a negative count clears none.
        int patrolCount = Math.max(0, Math.min(64, ai.method_10550("PatrolCount")));
        for (int index = 0; index < patrolCount; index++) {
            removeVector(ai, "Patrol" + index);
        }
        // Cleared only after PatrolCount has been read above.
        ai.method_10551("PatrolCount");
        ai.method_10551("PatrolIndex");
    }

    /**
     * Each vector is kept as a Present flag plus X, Y and Z keys sharing one prefix, such as
     * HomePresent and HomeX.
     */
    private static void removeVector(class_2487 tag, String prefix) {
        tag.method_10551(prefix + "Present");
        tag.method_10551(prefix + "X");
        tag.method_10551(prefix + "Y");
        tag.method_10551(prefix + "Z");
    }
}
