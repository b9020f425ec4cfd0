// Stand-in for Minecraft (intermediary names): CommandSourceStack / ServerCommandSource (class_2168):
// where a command runs.
package net.minecraft;

public class class_2168 {
	private final class_243 position;

	public class_2168(class_243 position) {
		this.position = position;
	}

	/** getPosition */
	public class_243 method_9222() {
		return position;
	}
}
