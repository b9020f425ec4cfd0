// Stand-in for Minecraft (intermediary names): DataComponents (class_9334), the component kinds
// item stacks carry here.
package net.minecraft;

import java.util.Map;

/**
 * Only three kinds here; Minecraft's DataComponents registers many more, using codecs, not NBT
 * functions.
 */
public final class class_9334 {
	/** CUSTOM_DATA */
	public static final class_9331<class_9279> field_49628 = new class_9331<>("minecraft:custom_data",
			data -> data.method_57461(), tag -> class_9279.method_57456((class_2487) tag));
	/** DAMAGE */
	public static final class_9331<Integer> field_49629 = new class_9331<>("minecraft:damage",
			value -> new class_2514((byte) 3, value), tag -> ((class_2514) tag).value().intValue());
	/** CUSTOM_NAME */
	public static final class_9331<class_2561> field_49631 = new class_9331<>("minecraft:custom_name",
			text -> class_2519.method_23256(text.getString()), tag -> class_2561.method_43470(tag.method_10714()));

	static final Map<String, class_9331<?>> BY_NAME = Map.of(field_49628.name(), field_49628,
			field_49629.name(), field_49629, field_49631.name(), field_49631);
}
