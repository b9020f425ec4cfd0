// Stand-in for Minecraft (intermediary names): Vec3i (class_2382), an integer vector.
package net.minecraft;

public class class_2382 implements Comparable<class_2382> {
	private final int x;
	private final int y;
	private final int z;

	public class_2382(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** getX */
	public int method_10263() {
		return x;
	}

	/** getY */
	public int method_10264() {
		return y;
	}

	/** getZ */
	public int method_10260() {
		return z;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_2382 v && v.x == x && v.y == y && v.z == z;
	}

	@Override
	public int hashCode() {
		return (y + z * 31) * 31 + x;
	}

	@Override
	public int compareTo(class_2382 other) {
		return y != other.y ? Integer.compare(y, other.y) : z != other.z ? Integer.compare(z, other.z) : Integer.compare(x, other.x);
	}

	/**
	 * Prints [x, y, z]; the game's Vec3i prints named fields instead.
	 */
	@Override
	public String toString() {
		return "[" + x + ", " + y + ", " + z + "]";
	}
}
