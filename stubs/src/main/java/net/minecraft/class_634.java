// Stand-in for Minecraft (intermediary names): ClientPacketListener (class_634), the client's play
// connection; it carries nothing here.
package net.minecraft;

public class class_634 {
}
