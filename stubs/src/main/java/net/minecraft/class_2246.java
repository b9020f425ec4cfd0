// Stand-in for Minecraft (intermediary names): Blocks (class_2246), the vanilla blocks the
// stand-in registers.
package net.minecraft;

public final class class_2246 {
	/** AIR */
	public static final class_2248 field_10124 = register("air", new class_2248(false));
	/** STONE */
	public static final class_2248 field_10340 = register("stone", new class_2248(true));
	/** OAK_DOOR */
	public static final class_2248 field_10149 = register("oak_door", new class_2323());
	/** CHEST */
	public static final class_2248 field_10034 = register("chest", new class_2281());

	private static <T extends class_2248> T register(String name, T block) {
		return class_2378.method_10230(class_7923.field_41175, class_2960.method_60655("minecraft", name), block);
	}
}
