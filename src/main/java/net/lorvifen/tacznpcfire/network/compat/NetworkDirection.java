/*
 * Names which way a play-phase network message travels: toward the server or toward the client.
 */
package net.lorvifen.tacznpcfire.network.compat;

public enum NetworkDirection {
    PLAY_TO_SERVER,
    PLAY_TO_CLIENT
}
