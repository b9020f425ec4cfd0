/*
 * Lets an object store and read back a one-byte managed marker.
 */
package net.lorvifen.tacznpcfire;

public interface ManagedNpcMarker {
    byte tacznpcfire$getManagedMarker();

    void tacznpcfire$setManagedMarker(byte marker);
}
