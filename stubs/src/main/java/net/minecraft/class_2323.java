// Stand-in for Minecraft (intermediary names): DoorBlock (class_2323), two halves that open and close.
package net.minecraft;

public class class_2323 extends class_2248 {
	/** HALF */
	public static final class_2754<class_2756> field_10946 = class_2754.method_11850("half", class_2756.class);
	/** OPEN */
	public static final class_2746 field_10945 = class_2746.method_11825("open");

	public class_2323() {
		super(true, field_10946, field_10945);
		method_9590(method_9564().method_11657(field_10946, class_2756.field_12607).method_11657(field_10945, false));
	}

	/** setOpen: sets both halves (the given position is either half) */
	public void method_10033(class_1297 entity, class_1937 level, class_2680 state, class_2338 pos, boolean open) {
		if (!state.method_27852(this) || state.method_11654(field_10945) == open) {
			return;
		}
		class_2338 other = state.method_11654(field_10946) == class_2756.field_12607 ? pos.method_10084() : pos.method_10074();
		level.method_8652(pos, state.method_11657(field_10945, open), 10);
		class_2680 otherState = level.method_8320(other);
		if (otherState.method_27852(this)) {
			level.method_8652(other, otherState.method_11657(field_10945, open), 10);
		}
	}
}
