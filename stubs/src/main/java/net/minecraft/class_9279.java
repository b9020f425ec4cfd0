// Stand-in for Minecraft (intermediary names): CustomData (class_9279), an immutable compound
// kept on an item stack.
package net.minecraft;

import java.util.function.Consumer;

public final class class_9279 {
	/** EMPTY */
	public static final class_9279 field_49302 = new class_9279(new class_2487());
	private final class_2487 tag;

	private class_9279(class_2487 tag) {
		this.tag = tag;
	}

	/** of: keeps a copy */
	public static class_9279 method_57456(class_2487 tag) {
		return tag.method_33133() ? field_49302 : new class_9279(tag.method_10553());
	}

	/** update: edits a copy of the stack's data and sets it back (removed when left empty) */
	public static void method_57452(class_9331<class_9279> type, class_1799 stack, Consumer<class_2487> editor) {
		class_2487 copy = stack.method_57825(type, field_49302).method_57461();
		editor.accept(copy);
		if (copy.method_33133()) {
			stack.method_57381(type);
		} else {
			stack.method_57379(type, method_57456(copy));
		}
	}

	/** copyTag */
	public class_2487 method_57461() {
		return tag.method_10553();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_9279 data && data.tag.equals(tag);
	}

	@Override
	public int hashCode() {
		return tag.hashCode();
	}

	@Override
	public String toString() {
		return tag.toString();
	}
}
