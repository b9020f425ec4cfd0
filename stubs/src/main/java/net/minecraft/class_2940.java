// Stand-in for Minecraft (intermediary names): EntityDataAccessor (class_2940), the key of one
// synched entity value.
package net.minecraft;

public final class class_2940<T> {
	private final int id;

	public class_2940(int id) {
		this.id = id;
	}

	/** id */
	public int method_12713() {
		return id;
	}

	@Override
	public String toString() {
		return "<entity data: " + id + ">";
	}
}
