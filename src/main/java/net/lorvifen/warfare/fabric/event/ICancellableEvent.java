/*
 * Contract for events whose cancelled flag can be read and set; Event implements it.
 */
package net.lorvifen.warfare.fabric.event;

public interface ICancellableEvent {
    boolean isCanceled();

    void setCanceled(boolean value);
}
