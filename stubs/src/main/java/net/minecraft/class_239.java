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

	public enum class_240 {
		field_1333,
		field_1332,
		field_1331
	}
}
