// Stand-in for Minecraft (intermediary names): Item (class_1792) with its Properties (class_1793)
// and TooltipContext (class_9635). Registered in class_7923.field_41178.
package net.minecraft;

import java.util.List;

public class class_1792 implements class_1935 {
	public class_1792(class_1793 properties) {
	}

	@Override
	public class_1792 method_8389() {
		return this;
	}

	/** getDescriptionId: "item.<namespace>.<path>" */
	public String method_7876() {
		class_2960 id = class_7923.field_41178.method_10221(this);
		return id == null ? "item.unregistered" : "item." + id.method_12836() + "." + id.method_12832().replace('/', '.');
	}

	/** getName */
	public class_2561 method_7864(class_1799 stack) {
		return class_2561.method_43471(method_7876());
	}

	/** use: the player uses the item in the air; passes by default */
	public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
		return class_1271.method_22430(player.method_5998(hand));
	}

	/** interactLivingEntity: the player uses the item on a living entity; passes by default */
	public class_1269 method_7847(class_1799 stack, class_1657 player, class_1309 target, class_1268 hand) {
		return class_1269.field_5811;
	}

	/** appendHoverText: adds nothing by default */
	public void method_7851(class_1799 stack, class_9635 context, List<class_2561> tooltip, class_1836 flag) {
	}

	@Override
	public String toString() {
		class_2960 id = class_7923.field_41178.method_10221(this);
		return id == null ? super.toString() : id.toString();
	}

	/** Properties */
	public static class class_1793 {
		/** stacksTo */
		public class_1793 method_7889(int maxStackSize) {
			return this;
		}
	}

	/** TooltipContext */
	public interface class_9635 {
	}
}
