/*
 * Describes ammo handling as a mode stored as the name of the constant SuperbVehicleAmmoMode.parse
 * returns, plus a magazine capacity of 0 to 4096, reserve rounds of 0 to 999,999 and a reload time
 * of 1 to 1200 ticks.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

public record SuperbVehicleAmmoPolicy(String mode, int magazineCapacity, int reserveRounds, int reloadTicks) {
    public static final int NATIVE_MAGAZINE = 0;
    public static final int DEFAULT_RESERVE_ROUNDS = 256;
    public static final int DEFAULT_RELOAD_TICKS = 60;

    /**
     * Defaults to INFINITE mode, a NATIVE_MAGAZINE capacity of 0, 256 reserve rounds and 60 reload
     * ticks.
     */
    public static SuperbVehicleAmmoPolicy defaults() {
        return new SuperbVehicleAmmoPolicy(SuperbVehicleAmmoMode.INFINITE.name(), NATIVE_MAGAZINE,
                DEFAULT_RESERVE_ROUNDS, DEFAULT_RELOAD_TICKS);
    }

    public SuperbVehicleAmmoPolicy {
        mode = SuperbVehicleAmmoMode.parse(mode).name();
        magazineCapacity = clamp(magazineCapacity, 0, 4096);
        reserveRounds = clamp(reserveRounds, 0, 999_999);
        reloadTicks = clamp(reloadTicks, 1, 1200);
    }

    /**
     * Parses the stored name again on each call, and infinite() relies on it.
     */
    public SuperbVehicleAmmoMode parsedMode() {
        return SuperbVehicleAmmoMode.parse(mode);
    }

    public boolean infinite() {
        return parsedMode() == SuperbVehicleAmmoMode.INFINITE;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
