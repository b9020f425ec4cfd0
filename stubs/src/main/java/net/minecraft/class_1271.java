// Stand-in for Minecraft (intermediary names): InteractionResultHolder / TypedActionResult (class_1271).
package net.minecraft;

public class class_1271<T> {
	private final class_1269 result;
	private final T object;

	public class_1271(class_1269 result, T object) {
		this.result = result;
		this.object = object;
	}

	/** getResult */
	public class_1269 method_5467() {
		return result;
	}

	/** getObject */
	public T method_5466() {
		return object;
	}

	/** pass */
	public static <T> class_1271<T> method_22430(T object) {
		return new class_1271<>(class_1269.field_5811, object);
	}
}
