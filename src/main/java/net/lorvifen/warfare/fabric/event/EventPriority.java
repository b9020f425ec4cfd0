/*
 * Five listener priority levels, declared from HIGHEST down to LOWEST.
 */
package net.lorvifen.warfare.fabric.event;

public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
