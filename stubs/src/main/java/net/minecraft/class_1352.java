// Stand-in for Minecraft (intermediary names): Goal (class_1352), one piece of mob AI, with its
// Flag (class_4134) kinds of control.
package net.minecraft;

import java.util.EnumSet;

public abstract class class_1352 {
	private final EnumSet<class_4134> flags = EnumSet.noneOf(class_4134.class);

	/** canUse */
	public abstract boolean method_6264();

	/** canContinueToUse */
	public boolean method_6266() {
		return method_6264();
	}

	/** isInterruptable */
	public boolean method_6267() {
		return true;
	}

	/** start */
	public void method_6269() {
	}

	/** stop */
	public void method_6270() {
	}

	/** tick */
	public void method_6268() {
	}

	/** setFlags */
	public void method_6265(EnumSet<class_4134> flags) {
		this.flags.clear();
		this.flags.addAll(flags);
	}

	/** getFlags */
	public EnumSet<class_4134> method_6271() {
		return flags;
	}

	public enum class_4134 {
		/** MOVE */
		field_18405,
		/** LOOK */
		field_18406,
		/** JUMP */
		field_18407,
		/** TARGET */
		field_18408
	}
}
