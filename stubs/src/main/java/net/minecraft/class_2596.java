// Stand-in for Minecraft (intermediary names): Packet (class_2596), a message to a connection.
package net.minecraft;

public interface class_2596<T> {
}
