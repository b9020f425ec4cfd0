/*
 * Rewrites a captured vehicle's entity tag in two stages. sanitizeCapturedEntity passes each root
 * key in ROOT_RUNTIME_KEYS to m_128473_. It then clears the owner and resets the home, destination
 * and patrol entries inside the vehicle-AI compound under ForgeData. prepareDeployment later
 * writes a new owner, home dimension and home position into that same compound. It also clears
 * destination and patrol data again. Both stages stop quietly when the AI compound is absent.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

/** Strips source-world runtime data from a captured Superb Warfare vehicle and prepares it for deployment. */
final class SuperbVehicleSoulstoneNbt {
    private static final int COMPOUND_TAG = 10;
    /**
     * Upper bound on the patrol entries cleared, so a corrupt count cannot drive a long loop.
     */
    private static final int MAX_PATROL_POINTS = 64;
    private static final String FORGE_DATA = "ForgeData";
    private static final String VEHICLE_AI_KEY = "lorvifen_warfare:superb_vehicle_ai";
    private static final List<String> ROOT_RUNTIME_KEYS = List.of(
            "UUID", "UUIDMost", "UUIDLeast", "Pos", "Motion", "Rotation", "Passengers",
            "Riding", "Leash", "PortalCooldown", "FallDistance", "Fire", "Air", "OnGround",
            "HurtTime", "DeathTime", "LastAttacker", "LastDriver"
    );

    private SuperbVehicleSoulstoneNbt() {
    }

    static void sanitizeCapturedEntity(CompoundTag root) {
        // A null root is ignored, but a root without the AI compound still has its root keys
        // processed before the early return.
        if (root == null) return;
        for (String key : ROOT_RUNTIME_KEYS) {
            root.m_128473_(key);
        }
        CompoundTag ai = vehicleAi(root);
        if (ai == null) return;
        // Owner is written as an empty string rather than removed, unlike the other entries.
        ai.m_128359_("Owner", "");
        ai.m_128473_("HomeDimension");
        removeVector(ai, "Home");
        removeVector(ai, "Destination");
        removePatrol(ai);
    }

    static void prepareDeployment(CompoundTag root, String owner, String homeDimension,
                                  double x, double y, double z) {
        CompoundTag ai = vehicleAi(root);
        if (ai == null) return;
        // Null owner and dimension are written as empty strings instead, so both keys are always
        // present after deployment.
        ai.m_128359_("Owner", owner == null ? "" : owner);
        ai.m_128359_("HomeDimension", homeDimension == null ? "" : homeDimension);
        // Home is written through putVector, so it gets a Present flag plus X, Y and Z entries.
        putVector(ai, "Home", x, y, z);
        removeVector(ai, "Destination");
        removePatrol(ai);
    }

    private static CompoundTag vehicleAi(CompoundTag root) {
        // Returns null unless FORGE_DATA and then VEHICLE_AI_KEY both pass the m_128425_ check
        // against COMPOUND_TAG.
        if (!root.m_128425_(FORGE_DATA, COMPOUND_TAG)) return null;
        CompoundTag forge = root.m_128469_(FORGE_DATA);
        if (!forge.m_128425_(VEHICLE_AI_KEY, COMPOUND_TAG)) return null;
        return forge.m_128469_(VEHICLE_AI_KEY);
    }

    private static void removePatrol(CompoundTag ai) {
        // The count must be read before PatrolCount is passed to m_128473_ below; it is clamped to
        // 0..64, so a count of 3 covers Patrol0 to Patrol2 and a negative count covers none.
        int points = Math.max(0, Math.min(MAX_PATROL_POINTS, ai.m_128451_("PatrolCount")));
        for (int i = 0; i < points; i++) {
            removeVector(ai, "Patrol" + i);
        }
        ai.m_128473_("PatrolCount");
        ai.m_128473_("PatrolIndex");
    }

    private static void putVector(CompoundTag ai, String prefix, double x, double y, double z) {
        // Each vector is stored as a Present flag plus prefixed X, Y and Z entries; removeVector
        // passes the same four keys to m_128473_.
        ai.m_128379_(prefix + "Present", true);
        ai.m_128347_(prefix + "X", finite(x));
        ai.m_128347_(prefix + "Y", finite(y));
        ai.m_128347_(prefix + "Z", finite(z));
    }

    private static void removeVector(CompoundTag ai, String prefix) {
        ai.m_128473_(prefix + "Present");
        ai.m_128473_(prefix + "X");
        ai.m_128473_(prefix + "Y");
        ai.m_128473_(prefix + "Z");
    }

    private static double finite(double value) {
        // NaN or infinite coordinates are written as 0.
        return Double.isFinite(value) ? value : 0.0D;
    }
}
