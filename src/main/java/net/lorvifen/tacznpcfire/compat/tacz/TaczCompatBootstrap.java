/*
 * Binds the managed gun adapter once, after TaCZ is found loaded and TaczApi.verifyRequiredCore
 * passes. Any failure leaves the adapter unset and throws, and adapter() refuses access until
 * initialization has succeeded.
 */
package net.lorvifen.tacznpcfire.compat.tacz;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapter;
import net.lorvifen.warfare.fabric.platform.ModList;

/** Verifies the TaCZ API and binds the managed gun adapter. */
public final class TaczCompatBootstrap {
    private static volatile ManagedGunAdapter adapter;
    private static volatile boolean initialized;

    private TaczCompatBootstrap() {}

    /**
     * Synchronized with an initialized guard. A failed attempt leaves initialized false, so a
     * later call tries again.
     */
    public static synchronized void initializeRequired() {
        if (initialized) return;
        if (!ModList.get().isLoaded("tacz")) {
            throw new IllegalStateException("lorvifen_warfare requires TaCZ on both client and server");
        }
        try {
            TaczApi.verifyRequiredCore();
            adapter = new TaczManagedGunAdapter_1_1_8();
            initialized = true;
            TaczNpcFireMod.log("TaCZ required core active; verified shared API adapter=" + adapter.abiVersion());
        } catch (Throwable throwable) {
            adapter = null;
            throw new IllegalStateException("Unsupported TaCZ API; see the missing member descriptors below", throwable);
        }
    }

    public static ManagedGunAdapter adapter() {
        ManagedGunAdapter current = adapter;
        if (current == null) throw new IllegalStateException("TACZ required core was accessed before initialization");
        return current;
    }
}
