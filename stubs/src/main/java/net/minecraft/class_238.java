// Stand-in for Minecraft (intermediary names): AABB / Box (class_238), an axis-aligned box.
package net.minecraft;

import java.util.Optional;

public class class_238 {
	public final double field_1323;
	public final double field_1322;
	public final double field_1321;
	public final double field_1320;
	public final double field_1325;
	public final double field_1324;

	public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
		this.field_1323 = Math.min(x1, x2);
		this.field_1322 = Math.min(y1, y2);
		this.field_1321 = Math.min(z1, z2);
		this.field_1320 = Math.max(x1, x2);
		this.field_1325 = Math.max(y1, y2);
		this.field_1324 = Math.max(z1, z2);
	}

	/** the unit box of a block position */
	public class_238(class_2338 pos) {
		this(pos.method_10263(), pos.method_10264(), pos.method_10260(), pos.method_10263() + 1, pos.method_10264() + 1, pos.method_10260() + 1);
	}

	/** inflate on all sides */
	public class_238 method_1014(double amount) {
		return method_1009(amount, amount, amount);
	}

	/** inflate per axis */
	public class_238 method_1009(double x, double y, double z) {
		return new class_238(field_1323 - x, field_1322 - y, field_1321 - z, field_1320 + x, field_1325 + y, field_1324 + z);
	}

	/** move */
	public class_238 method_989(double x, double y, double z) {
		return new class_238(field_1323 + x, field_1322 + y, field_1321 + z, field_1320 + x, field_1325 + y, field_1324 + z);
	}

	/** getCenter */
	public class_243 method_1005() {
		return new class_243((field_1323 + field_1320) / 2.0D, (field_1322 + field_1325) / 2.0D, (field_1321 + field_1324) / 2.0D);
	}

	/** intersects */
	public boolean method_994(class_238 other) {
		return field_1323 < other.field_1320 && field_1320 > other.field_1323 && field_1322 < other.field_1325
				&& field_1325 > other.field_1322 && field_1321 < other.field_1324 && field_1324 > other.field_1321;
	}

	/** clip: where the segment from start to end first enters the box (slab test). */
	public Optional<class_243> method_992(class_243 start, class_243 end) {
		// When start already lies inside the box or on its surface, enter stays 0 and this stub
		// returns start itself; the game's AABB.clip only counts a face crossed after the start,
		// so it gives an empty Optional there.
		double[] from = {start.field_1352, start.field_1351, start.field_1350};
		double[] delta = {end.field_1352 - from[0], end.field_1351 - from[1], end.field_1350 - from[2]};
		double[] min = {field_1323, field_1322, field_1321};
		double[] max = {field_1320, field_1325, field_1324};
		double enter = 0.0D;
		double exit = 1.0D;
		for (int axis = 0; axis < 3; axis++) {
			if (Math.abs(delta[axis]) < 1.0E-12D) {
				if (from[axis] < min[axis] || from[axis] > max[axis]) {
					return Optional.empty();
				}
				continue;
			}
			double t1 = (min[axis] - from[axis]) / delta[axis];
			double t2 = (max[axis] - from[axis]) / delta[axis];
			enter = Math.max(enter, Math.min(t1, t2));
			exit = Math.min(exit, Math.max(t1, t2));
			if (enter > exit) {
				return Optional.empty();
			}
		}
		return Optional.of(new class_243(from[0] + delta[0] * enter, from[1] + delta[1] * enter, from[2] + delta[2] * enter));
	}

	@Override
	public String toString() {
		return "AABB[" + field_1323 + ", " + field_1322 + ", " + field_1321 + "] -> [" + field_1320 + ", " + field_1325 + ", " + field_1324 + "]";
	}
}
