// Stand-in for Minecraft (intermediary names): MobEffects / StatusEffects (class_1294), the
// vanilla effects the stand-in registers.
package net.minecraft;

public final class class_1294 {
	/** MOVEMENT_SPEED */
	public static final class_6880<class_1291> field_5904 = register("speed", new class_1291());
	/** MOVEMENT_SLOWDOWN */
	public static final class_6880<class_1291> field_5909 = register("slowness", new class_1291());

	private static class_6880<class_1291> register(String name, class_1291 effect) {
		return class_7923.field_41174.method_47983(class_2378.method_10230(class_7923.field_41174, class_2960.method_60655("minecraft", name), effect));
	}
}
