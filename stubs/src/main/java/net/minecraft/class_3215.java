// Stand-in for Minecraft (intermediary names): ServerChunkCache (class_3215). Every chunk counts
// as loaded; packets to the players tracking an entity have no client-side entity copy to update.
package net.minecraft;

public class class_3215 {
	/** hasChunk */
	public boolean method_12123(int chunkX, int chunkZ) {
		return true;
	}

	/** broadcastAndSend: to the entity's trackers and, for a player, the player */
	public void method_18751(class_1297 entity, class_2596<?> packet) {
	}
}
