// Stand-in for Minecraft (intermediary names): GameEvent (class_5712) with its Context (class_7397);
// registered holders for the events the stand-in raises.
package net.minecraft;

public final class class_5712 {
	/** BLOCK_DESTROY */
	public static final class_6880<class_5712> field_28165 = register("block_destroy");
	/** BLOCK_PLACE */
	public static final class_6880<class_5712> field_28164 = register("block_place");
	/** EXPLODE */
	public static final class_6880<class_5712> field_28174 = register("explode");

	private static class_6880<class_5712> register(String name) {
		class_5712 event = new class_5712();
		return class_7923.field_41171.method_47983(class_2378.method_10230(class_7923.field_41171, class_2960.method_60655("minecraft", name), event));
	}

	/** Context: the entity that caused the event and the block state involved, either may be null */
	public record class_7397(class_1297 comp_713, class_2680 comp_714) {
		/** of(entity) */
		public static class_7397 method_43285(class_1297 entity) {
			return new class_7397(entity, null);
		}

		/** of(entity, state) */
		public static class_7397 method_43286(class_1297 entity, class_2680 state) {
			return new class_7397(entity, state);
		}
	}
}
