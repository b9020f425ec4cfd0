/*
 * Maps a vehicle's engine data to one of three movement families by testing the engine object's
 * runtime class against the Aircraft and Helicopter subtypes.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;

/** Supported Superb Warfare vehicle movement families. */
enum SuperbVehicleMovementKind {
    SURFACE,
    HELICOPTER,
    FIXED_WING;

    static SuperbVehicleMovementKind resolve(EngineInfo engine) {
        return resolveType(engine == null ? null : engine.getClass());
    }

    static SuperbVehicleMovementKind resolveType(Class<?> engineType) {
        // Aircraft is tested before Helicopter, so a class assignable to both resolves to
        // FIXED_WING; a null engine or any other type falls through to SURFACE.
        if (engineType != null && EngineInfo.Aircraft.class.isAssignableFrom(engineType)) {
            return FIXED_WING;
        }
        if (engineType != null && EngineInfo.Helicopter.class.isAssignableFrom(engineType)) {
            return HELICOPTER;
        }
        return SURFACE;
    }
}
