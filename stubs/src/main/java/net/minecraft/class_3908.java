// Stand-in for Minecraft (intermediary names): MenuProvider / NamedScreenHandlerFactory (class_3908),
// what a block offers to open: it makes the menu a player opens.
package net.minecraft;

public interface class_3908 {
	/** createMenu: the menu with this container id, for the player */
	class_1703 method_17357(int containerId, class_1661 inventory, class_1657 player);
}
