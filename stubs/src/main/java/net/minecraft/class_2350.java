// Stand-in for Minecraft (intermediary names): Direction (class_2350) and its Axis (class_2351).
package net.minecraft;

public enum class_2350 {
	field_11033(0, -1, 0),
	field_11036(0, 1, 0),
	field_11043(0, 0, -1),
	field_11035(0, 0, 1),
	field_11039(-1, 0, 0),
	field_11034(1, 0, 0);

	private final int x;
	private final int y;
	private final int z;

	class_2350(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	int stepX() {
		return x;
	}

	int stepY() {
		return y;
	}

	int stepZ() {
		return z;
	}

	public enum class_2351 {
		field_11048,
		field_11052,
		field_11051
	}
}
