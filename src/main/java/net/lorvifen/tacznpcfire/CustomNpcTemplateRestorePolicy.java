package net.lorvifen.tacznpcfire;

final class CustomNpcTemplateRestorePolicy {
    private CustomNpcTemplateRestorePolicy() {
    }

    /**
     * Any single UUID form, including one legacy half, is enough to skip the queue.
     */
    static boolean shouldQueueInit(boolean hasTaczNpcFireRoot, boolean hasUuid, boolean hasLegacyUuidMost,
                                   boolean hasLegacyUuidLeast) {
        // Queue init only for data with a TaczNpcFire root but no UUID in any form.
        return hasTaczNpcFireRoot && !hasUuid && !hasLegacyUuidMost && !hasLegacyUuidLeast;
    }
}
