// Stand-in for Minecraft (intermediary names): Items (class_1802), the few vanilla items the
// stand-in registers.
package net.minecraft;

public final class class_1802 {
	/** AIR */
	public static final class_1792 field_8162 = register("air", new class_1792(new class_1792.class_1793()));
	/** STONE */
	public static final class_1792 field_20391 = register("stone", new class_1747(class_2246.field_10340, new class_1792.class_1793()));
	/** EMERALD */
	public static final class_1792 field_8687 = register("emerald", new class_1792(new class_1792.class_1793()));
	/** IRON_SWORD */
	public static final class_1792 field_8371 = register("iron_sword", new class_1792(new class_1792.class_1793()));

	private static class_1792 register(String name, class_1792 item) {
		return class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("minecraft", name), item);
	}
}
