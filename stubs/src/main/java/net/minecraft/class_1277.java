// Stand-in for Minecraft (intermediary names): SimpleContainer (class_1277), a fixed number of slots.
package net.minecraft;

import java.util.Arrays;

/**
 * setItem stores the empty stack for null, where Minecraft throws, and setChanged does nothing.
 */
public class class_1277 implements class_1263 {
	private final class_1799[] items;

	public class_1277(int size) {
		this.items = new class_1799[size];
		Arrays.fill(items, class_1799.field_8037);
	}

	public int method_5439() {
		return items.length;
	}

	@Override
	public class_1799 method_5438(int slot) {
		return slot >= 0 && slot < items.length ? items[slot] : class_1799.field_8037;
	}

	public void method_5447(int slot, class_1799 stack) {
		items[slot] = stack == null ? class_1799.field_8037 : stack;
		method_5431();
	}

	public void method_5431() {
	}
}
