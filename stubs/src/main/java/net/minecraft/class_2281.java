// Stand-in for Minecraft (intermediary names): ChestBlock (class_2281), a container block: its
// state offers a menu provider, so using it opens the chest's menu.
package net.minecraft;

public class class_2281 extends class_2248 {
	public class_2281() {
		super(true);
	}

	@Override
	public class_3908 method_17454(class_2680 state, class_1937 level, class_2338 pos) {
		return (containerId, inventory, player) -> new class_1703(containerId) {
		};
	}
}
