/*
 * Event type that adds no data or methods beyond those it inherits from Event.
 */
package net.lorvifen.warfare.fabric.event;

public final class RegisterPayloadHandlersEvent extends Event {
}
