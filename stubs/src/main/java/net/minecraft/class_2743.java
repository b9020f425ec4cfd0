// Stand-in for Minecraft (intermediary names): ClientboundSetEntityMotionPacket /
// EntityVelocityUpdateS2CPacket (class_2743): an entity's id and motion.
package net.minecraft;

public class class_2743 implements class_2596<Object> {
	private final int id;
	private final class_243 motion;

	public class_2743(class_1297 entity) {
		this.id = entity.method_5628();
		this.motion = entity.method_18798();
	}

	/** getId */
	public int method_11818() {
		return id;
	}

	public class_243 motion() {
		return motion;
	}
}
