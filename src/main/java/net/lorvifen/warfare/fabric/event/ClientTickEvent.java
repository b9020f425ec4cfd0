/*
 * Marker events posted at the start (Pre) and end (Post) of each client tick.
 */
package net.lorvifen.warfare.fabric.event;

public class ClientTickEvent extends Event {
    public static final class Post extends ClientTickEvent {
    }

    public static final class Pre extends ClientTickEvent {
    }
}
