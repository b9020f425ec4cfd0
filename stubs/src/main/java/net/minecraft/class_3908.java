// Stand-in for Minecraft (intermediary names): MenuProvider / NamedScreenHandlerFactory (class_3908).
package net.minecraft;

public interface class_3908 {
}
