package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

/** Phases of vehicle AI driving. */
public enum SuperbVehicleDrivePhase {
    /**
     * Listed in driving order, from idle through speed control to arrival; RECOVERY is the
     * exception phase.
     */
    IDLE,
    ALIGN,
    ACCELERATE,
    CRUISE,
    COAST,
    BRAKE,
    ARRIVED,
    RECOVERY
}
