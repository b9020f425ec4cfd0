// Stand-in for Minecraft (intermediary names): CommandSourceStack / ServerCommandSource (class_2168):
// who runs a command, where, and in which level.
package net.minecraft;

public class class_2168 {
	private final class_243 position;
	private final class_3218 level;
	private final class_1297 entity;

	public class_2168(class_243 position, class_3218 level, class_1297 entity) {
		this.position = position;
		this.level = level;
		this.entity = entity;
	}

	/** getPosition */
	public class_243 method_9222() {
		return position;
	}

	/** getLevel */
	public class_3218 method_9225() {
		return level;
	}

	/** getEntity */
	public class_1297 method_9228() {
		return entity;
	}
}
