// Stand-in for Minecraft (intermediary names): LevelAccessor / WorldAccess (class_1936).
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public interface class_1936 extends class_1922 {
	/** getServer: null on the client */
	MinecraftServer method_8503();
}
