// Stand-in for Minecraft (intermediary names): ParticleTypes (class_2398), the vanilla particles
// the stand-in registers.
package net.minecraft;

public final class class_2398 {
	/** END_ROD */
	public static final class_2400 field_11207 = register("end_rod");
	/** SMOKE */
	public static final class_2400 field_11251 = register("smoke");
	/** PORTAL */
	public static final class_2400 field_11214 = register("portal");
	/** REVERSE_PORTAL */
	public static final class_2400 field_29644 = register("reverse_portal");

	private static class_2400 register(String name) {
		return class_2378.method_10230(class_7923.field_41180, class_2960.method_60655("minecraft", name), new class_2400());
	}
}
