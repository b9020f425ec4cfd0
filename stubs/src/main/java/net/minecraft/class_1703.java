// Stand-in for Minecraft (intermediary names): AbstractContainerMenu / ScreenHandler (class_1703),
// a menu open on a player, known by its container id.
package net.minecraft;

public abstract class class_1703 {
	/** containerId */
	public final int field_7763;

	protected class_1703(int containerId) {
		this.field_7763 = containerId;
	}
}
