// Stand-in for Minecraft (intermediary names): BuiltInRegistries (class_7923). Creates the
// registries, then registers the few vanilla entries the stand-in offers.
package net.minecraft;

public final class class_7923 {
	/** REGISTRY: the registry of registries */
	public static final class_2378<class_2378<?>> field_41167 = new class_2370<>(class_5321.method_29180(class_2960.method_60655("minecraft", "root")));
	/** SOUND_EVENT */
	public static final class_2378<class_3414> field_41172 = create("sound_event");
	/** MOB_EFFECT */
	public static final class_2378<class_1291> field_41174 = create("mob_effect");
	/** BLOCK */
	public static final class_2378<class_2248> field_41175 = create("block");
	/** ENTITY_TYPE */
	public static final class_2378<class_1299<?>> field_41177 = create("entity_type");
	/** ITEM */
	public static final class_2378<class_1792> field_41178 = create("item");
	/** PARTICLE_TYPE */
	public static final class_2378<class_2396<?>> field_41180 = create("particle_type");
	/** ATTRIBUTE */
	public static final class_2378<class_1320> field_41190 = create("attribute");
	/** GAME_EVENT */
	public static final class_2378<class_5712> field_41171 = create("game_event");
	/** CREATIVE_MODE_TAB */
	public static final class_2378<class_1761> field_44687 = create("creative_mode_tab");

	static {
		// Vanilla content: each class registers its entries when it initialises. Loading by name
		// (not reading a field) is safe when one of them is what started this initialisation.
		class_2378.method_10230(field_41177, class_2960.method_60655("minecraft", "player"), class_1299.field_6097);
		for (Class<?> content : new Class<?>[] {class_1802.class, class_2246.class, class_3417.class, class_2398.class,
				class_1294.class, class_5134.class, class_5712.class}) {
			try {
				Class.forName(content.getName(), true, content.getClassLoader());
			} catch (ClassNotFoundException impossible) {
				throw new IllegalStateException(impossible);
			}
		}
		class_1761.vanillaTabs();
	}

	private static <T> class_2378<T> create(String name) {
		class_5321<class_2378<T>> key = class_5321.method_29180(class_2960.method_60655("minecraft", name));
		class_2370<T> registry = new class_2370<>(key);
		class_2378.method_10230(field_41167, key.method_29177(), registry);
		return registry;
	}
}
