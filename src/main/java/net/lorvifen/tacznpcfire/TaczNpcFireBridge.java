/*
 * Exposes the NPC gun-firing controls as static methods that scripts can call without holding a
 * reference to the mod. Every method looks up the running mod instance through
 * TaczNpcFireMod.get() on each call and forwards its arguments unchanged to the matching
 * FromScript method, except setDebug, which returns false directly. When no instance is available,
 * each method returns a fixed fallback instead: false for boolean methods, "MOD_NOT_READY" for
 * shootOnce, an empty map for getGunInfo and 0 for getAmmoStock. Parameters are typed as Object so
 * the mod, not the bridge, decides which NPC, target or event values it accepts.
 */
package net.lorvifen.tacznpcfire;

import java.util.Collections;
import java.util.Map;

public final class TaczNpcFireBridge {
    /**
     * Private so the class is reached only through its static methods and never instantiated.
     */
    private TaczNpcFireBridge() {
    }

    public static boolean start(Object npc, Object target) {
        // The instance is fetched on every call rather than cached, so calls made before the mod
        // is ready return false and later calls reach the mod once get() returns it; the &&
        // short-circuit keeps a null instance from being dereferenced.
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.startFromScript(npc, target);
    }

    public static boolean start(Object npc) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        // Same as the two-argument start but passes null as the target, leaving the choice of
        // target to how startFromScript treats a missing one.
        return mod != null && mod.startFromScript(npc, null);
    }

    public static boolean startEvent(Object event) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        // Takes a script event object instead of an NPC; getting the NPC and any target out of it
        // is left to startFromEventScript.
        return mod != null && mod.startFromEventScript(event);
    }

    public static boolean stop(Object npc) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.stopFromScript(npc);
    }

    public static boolean stopEvent(Object event) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.stopFromEventScript(event);
    }

    public static boolean reload(Object npc) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.reloadFromScript(npc);
    }

    public static String shootOnce(Object npc, Object target) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        // Returns a status string rather than a boolean, so a missing mod is reported with its own
        // code, MOD_NOT_READY, next to whatever codes shootOnceFromScript produces.
        return mod == null ? "MOD_NOT_READY" : mod.shootOnceFromScript(npc, target);
    }

    public static Map<String, Object> getGunInfo(Object npc) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        // Collections.emptyMap() is immutable, so a caller that writes into the result while the
        // mod is not ready gets an UnsupportedOperationException.
        return mod == null
            ? Collections.emptyMap()
            : mod.getGunInfoFromScript(npc);
    }

    public static boolean setEnabled(Object npc, boolean enabled) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        // Each setter from here on returns false both when the mod is absent and when its
        // FromScript call returns false, so a false result alone does not tell which of the two
        // happened.
        return mod != null && mod.setEnabledFromScript(npc, enabled);
    }

    public static boolean setReload(Object npc, boolean reload) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setReloadFromScript(npc, reload);
    }

    public static boolean setMoveWhileFiring(Object npc, boolean moveWhileFiring) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setMoveWhileFiringFromScript(npc, moveWhileFiring);
    }

    public static boolean setMoveFireWalkSpeed(Object npc, double speed) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setMoveFireWalkSpeedFromScript(npc, speed);
    }

    public static boolean setTacticalMode(Object npc, int tacticalMode) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setTacticalModeFromScript(npc, tacticalMode);
    }

    public static boolean setAllySpacing(Object npc, double blocks) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setAllySpacingFromScript(npc, blocks);
    }

    public static boolean setEngagementMode(Object npc, int mode) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setEngagementModeFromScript(npc, mode);
    }

    public static boolean setApproachDistance(Object npc, double blocks) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setApproachDistanceFromScript(npc, blocks);
    }

    public static boolean setRetreatDistance(Object npc, double blocks) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setRetreatDistanceFromScript(npc, blocks);
    }

    public static boolean setTacticalMoveStep(Object npc, double blocks) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setTacticalMoveStepFromScript(npc, blocks);
    }

    public static boolean setTacticalStepSpeed(Object npc, double speed) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setTacticalStepSpeedFromScript(npc, speed);
    }

    public static boolean setRetreatFireWalkSpeed(Object npc, double speed) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setRetreatFireWalkSpeedFromScript(npc, speed);
    }

    public static boolean setStance(Object npc, int stance) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setStanceFromScript(npc, stance);
    }

    public static boolean setMeleeSwitchRange(Object npc, double blocks) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setMeleeSwitchRangeFromScript(npc, blocks);
    }

    public static boolean setGun(Object npc, String gunId) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setGunFromScript(npc, gunId);
    }

    public static boolean clearGun(Object npc) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.clearGunFromScript(npc);
    }

    public static boolean setRpmMultiplier(Object npc, double multiplier) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setRpmMultiplierFromScript(npc, multiplier);
    }

    public static boolean setRpm(Object npc, int rpm) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setRpmFromScript(npc, rpm);
    }

    public static boolean setRpmRange(Object npc, int minRpm, int maxRpm) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        // Both bounds go through as given, in the caller's order; any rule about how minRpm
        // relates to maxRpm is up to setRpmRangeFromScript.
        return mod != null && mod.setRpmRangeFromScript(npc, minRpm, maxRpm);
    }

    public static boolean setAccuracy(Object npc, double accuracy) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setAccuracyFromScript(npc, accuracy);
    }

    public static boolean clearRpm(Object npc) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.clearRpmFromScript(npc);
    }

    public static boolean setMaxDistance(Object npc, double blocks) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setMaxDistanceFromScript(npc, blocks);
    }

    public static boolean setDebug(Object npc, boolean debug) {
        return false;
    }

    // ==================== Ammo supply mode ====================

    public static boolean setSupplyAmmo(Object npc, boolean supplyAmmo) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setSupplyAmmoFromScript(npc, supplyAmmo);
    }

    // ==================== NPC-owned ammo system ====================

    public static boolean setAmmoInfinite(Object npc, boolean infinite) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setAmmoInfiniteFromScript(npc, infinite);
    }

    public static boolean setAmmoStock(Object npc, int rounds) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setAmmoStockFromScript(npc, rounds);
    }

    public static int getAmmoStock(Object npc) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        // Falls back to 0 when the mod is missing, so the result alone does not distinguish an
        // absent mod from an NPC whose stock is empty.
        return mod == null ? 0 : mod.getAmmoStockFromScript(npc);
    }

    public static boolean addAmmoStock(Object npc, int rounds) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.addAmmoStockFromScript(npc, rounds);
    }

    public static boolean setAmmoRegen(Object npc, int amount, long intervalMs, int maxStock) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        // The regen amount, interval in milliseconds and stock cap are forwarded together in one
        // call, so all three reach setAmmoRegenFromScript at once rather than through separate
        // setters.
        return mod != null && mod.setAmmoRegenFromScript(npc, amount, intervalMs, maxStock);
    }

    public static boolean setReloadWalkSpeedMultiplier(Object npc, double multiplier) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setReloadWalkSpeedMultiplierFromScript(npc, multiplier);
    }

    public static boolean setVirtualGunHoldMs(Object npc, long holdMs) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.setVirtualGunHoldMsFromScript(npc, holdMs);
    }

    public static boolean setReloadDurationMs(Object npc, long durationMs) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        // Durations here and in setVirtualGunHoldMs are long millisecond values, passed through
        // without conversion.
        return mod != null && mod.setReloadDurationMsFromScript(npc, durationMs);
    }

    public static boolean clearPolicy(Object npc) {
        TaczNpcFireMod mod = TaczNpcFireMod.get();
        return mod != null && mod.clearPolicyFromScript(npc);
    }
}
