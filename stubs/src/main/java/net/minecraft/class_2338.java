// Stand-in for Minecraft (intermediary names): BlockPos (class_2338).
package net.minecraft;

public class class_2338 extends class_2382 {
	public class_2338(int x, int y, int z) {
		super(x, y, z);
	}

	/** containing: the block that holds the point */
	public static class_2338 method_49637(double x, double y, double z) {
		return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}

	/** offset */
	public class_2338 method_10069(int x, int y, int z) {
		return new class_2338(method_10263() + x, method_10264() + y, method_10260() + z);
	}

	/** relative: one step towards the direction */
	public class_2338 method_10093(class_2350 direction) {
		return method_10069(direction.stepX(), direction.stepY(), direction.stepZ());
	}

	/** above */
	public class_2338 method_10084() {
		return method_10069(0, 1, 0);
	}

	/** below */
	public class_2338 method_10074() {
		return method_10069(0, -1, 0);
	}

	/** asLong */
	public long method_10063() {
		return ((long) method_10263() & 0x3FFFFFFL) << 38 | ((long) method_10260() & 0x3FFFFFFL) << 12 | (long) method_10264() & 0xFFFL;
	}
}
