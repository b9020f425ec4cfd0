/*
 * Holds one process-wide vehicle provider that an addon already known to the addon registry may
 * install once; readers skip locking and treat a missing or unavailable provider as absent.
 */
package net.lorvifen.warfare.api.vehicle;

import java.util.Objects;

import net.lorvifen.warfare.api.DwAddonRegistry;

public final class DwVehicleServices {
    /**
     * Volatile so the unsynchronized readers below see a provider set under the class lock.
     */
    private static volatile DwVehicleProvider provider;

    private DwVehicleServices() {}

    public static synchronized void register(String addonId, DwVehicleProvider next) {
        if (!DwAddonRegistry.registered(addonId)) {
            throw new IllegalStateException("Register addon descriptor first: " + addonId);
        }
        // Any second registration throws, even with the same provider.
        if (provider != null) {
            throw new IllegalStateException("A DW vehicle provider already owns the runtime");
        }
        provider = Objects.requireNonNull(next);
    }

    public static DwVehicleProvider provider() {
        return provider;
    }

    public static boolean available() {
        DwVehicleProvider current = provider;
        return current != null && current.available();
    }

    public static void requestEditor(int entityId) {
        // Read once so the null check and the call use the same instance.
        DwVehicleProvider current = provider;
        if (current != null && current.available()) {
            current.requestEditor(entityId);
        }
    }
}
