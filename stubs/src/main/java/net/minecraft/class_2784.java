// Stand-in for Minecraft (intermediary names): WorldBorder (class_2784), a square around the centre.
package net.minecraft;

public class class_2784 {
	/**
	 * Fixed in this stub; the game's border can be moved and resized.
	 */
	private double centerX;
	private double centerZ;
	private double size = 5.9999968E7D;

	/** isWithinBounds(BlockPos) */
	public boolean method_11952(class_2338 pos) {
		return inside(pos.method_10263(), pos.method_10260(), pos.method_10263() + 1, pos.method_10260() + 1);
	}

	/** isWithinBounds(AABB) */
	public boolean method_11966(class_238 box) {
		return inside(box.field_1323, box.field_1321, box.field_1320, box.field_1324);
	}

	private boolean inside(double minX, double minZ, double maxX, double maxZ) {
		double half = size / 2.0D;
		return maxX > centerX - half && minX < centerX + half && maxZ > centerZ - half && minZ < centerZ + half;
	}
}
