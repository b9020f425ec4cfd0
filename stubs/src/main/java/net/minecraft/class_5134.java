// Stand-in for Minecraft (intermediary names): Attributes (class_5134), the attributes living
// entities carry.
package net.minecraft;

/**
 * Registers six attributes with their default values in the attribute registry when the class
 * loads, and keeps each returned holder in a field.
 */
public final class class_5134 {
	/** MAX_HEALTH */
	public static final class_6880<class_1320> field_23716 = register("generic.max_health", 20.0D);
	/** FOLLOW_RANGE */
	public static final class_6880<class_1320> field_23717 = register("generic.follow_range", 32.0D);
	/** KNOCKBACK_RESISTANCE */
	public static final class_6880<class_1320> field_23718 = register("generic.knockback_resistance", 0.0D);
	/** MOVEMENT_SPEED */
	public static final class_6880<class_1320> field_23719 = register("generic.movement_speed", 0.7D);
	/** ATTACK_DAMAGE */
	public static final class_6880<class_1320> field_23721 = register("generic.attack_damage", 2.0D);
	/** ATTACK_SPEED */
	public static final class_6880<class_1320> field_23723 = register("generic.attack_speed", 4.0D);

	private static class_6880<class_1320> register(String name, double defaultValue) {
		class_1320 attribute = new class_1320(defaultValue);
		return class_7923.field_41190.method_47983(class_2378.method_10230(class_7923.field_41190, class_2960.method_60655("minecraft", name), attribute));
	}
}
