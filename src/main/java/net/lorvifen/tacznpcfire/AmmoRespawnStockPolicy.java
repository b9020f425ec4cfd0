package net.lorvifen.tacznpcfire;

/**
 * Pure rules for the ammo stock a respawned or cloned NPC starts with. -1 means infinite stock.
 */
final class AmmoRespawnStockPolicy {
    private AmmoRespawnStockPolicy() {
    }

    /**
     * A stored baseline wins. Without one, the current stock becomes the baseline.
     */
    static int resolve(boolean hasStoredBaseline, int storedBaseline, int currentStock, int stockMaximum) {
        return bounded(hasStoredBaseline ? storedBaseline : currentStock, stockMaximum);
    }

    /**
     * A stock edited by the save becomes the new baseline. An unchanged stock keeps the stored
     * baseline, or becomes the baseline when none is stored.
     */
    static int afterPolicySave(
            boolean hasStoredBaseline,
            int storedBaseline,
            int stockBeforeSave,
            int stockAfterSave,
            int stockMaximum
    ) {
        boolean edited = stockAfterSave != stockBeforeSave;
        return bounded(!edited && hasStoredBaseline ? storedBaseline : stockAfterSave, stockMaximum);
    }

    /**
     * Values below -1 become -1. A finite stock is capped by a finite maximum; infinite stock
     * (-1) stays infinite whatever the maximum.
     */
    private static int bounded(int stock, int stockMaximum) {
        int value = Math.max(-1, stock);
        if (value >= 0 && stockMaximum >= 0) {
            value = Math.min(value, stockMaximum);
        }
        return value;
    }
}
