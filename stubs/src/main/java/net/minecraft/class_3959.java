// Stand-in for Minecraft (intermediary names): ClipContext / RaycastContext (class_3959).
package net.minecraft;

public class class_3959 {
	private final class_243 from;
	private final class_243 to;

	public class_3959(class_243 from, class_243 to, class_3960 block, class_242 fluid, class_1297 entity) {
		this.from = from;
		this.to = to;
	}

	/** getFrom */
	public class_243 method_17750() {
		return from;
	}

	/** getTo */
	public class_243 method_17747() {
		return to;
	}

	/** Which block shape a ray tests (collision shape). */
	public enum class_3960 {
		field_17558
	}

	/** Which fluids a ray stops at (none). */
	public enum class_242 {
		field_1348
	}
}
