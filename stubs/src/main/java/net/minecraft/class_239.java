// Stand-in for Minecraft (intermediary names): HitResult (class_239) and its Type (class_240).
package net.minecraft;

public abstract class class_239 {
	protected final class_243 location;

	protected class_239(class_243 location) {
		this.location = location;
	}

	/** getLocation */
	public class_243 method_17784() {
		return location;
	}

	/** getType */
	public abstract class_240 method_17783();

	// In the game the constants carry intermediary field names but keep their own names (name()
	// reads MISS, BLOCK, ENTITY), so the constants have those names and the fields are aliases.
	public enum class_240 {
		MISS,
		BLOCK,
		ENTITY;

		public static final class_240 field_1333 = MISS;
		public static final class_240 field_1332 = BLOCK;
		public static final class_240 field_1331 = ENTITY;
	}
}
