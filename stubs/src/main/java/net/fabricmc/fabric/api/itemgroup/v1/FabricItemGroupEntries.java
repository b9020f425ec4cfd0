// Stand-in for Fabric API: FabricItemGroupEntries, the items being put into a creative tab.
package net.fabricmc.fabric.api.itemgroup.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1935;

public class FabricItemGroupEntries {
	private final List<class_1799> stacks = new ArrayList<>();

	public void method_45420(class_1799 stack) {
		stacks.add(stack);
	}

	/** accept an item */
	public void method_45421(class_1935 item) {
		method_45420(new class_1799(item));
	}

	public List<class_1799> getDisplayStacks() {
		return Collections.unmodifiableList(stacks);
	}
}
