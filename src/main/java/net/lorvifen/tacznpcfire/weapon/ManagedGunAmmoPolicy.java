/*
 * Works out how a reload fills a magazine from an ammo stock. A negative stock or a recovery grant
 * fills the magazine without limit and leaves the stock untouched.
 */
package net.lorvifen.tacznpcfire.weapon;

public final class ManagedGunAmmoPolicy {
    private ManagedGunAmmoPolicy() {}

    public static ReloadPlan planReload(int loadedBefore,
                                        int magazineCapacity,
                                        int ammoStock,
                                        boolean recoveryGrant) {
        int capacity = Math.max(0, magazineCapacity);
        int before = Math.max(0, Math.min(capacity, loadedBefore));
        int missing = Math.max(0, capacity - before);
        // Loaded rounds are first clamped to 0..capacity. For example, capacity 30, 12 loaded and
        // a stock of 10 give 18 missing, 10 supplied, 22 loaded after and a stock of 0. A stock of
        // -1 instead supplies all 18 and stays -1.
        int supplied = recoveryGrant || ammoStock < 0 ? missing
                : Math.min(missing, Math.max(0, ammoStock));
        int after = before + supplied;
        int stockAfter = ammoStock < 0 || recoveryGrant ? ammoStock : Math.max(0, ammoStock - supplied);
        return new ReloadPlan(before, after, supplied, stockAfter);
    }

    public record ReloadPlan(int loadedBefore, int loadedAfter, int consumedStock, int ammoStockAfter) {}
}
