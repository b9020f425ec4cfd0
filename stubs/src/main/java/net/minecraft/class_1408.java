// Stand-in for Minecraft (intermediary names): PathNavigation (class_1408). A path is a straight
// line of block positions; it reaches the target unless a solid block stands in the way.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1408 {
	protected final class_1308 mob;
	protected final class_1937 level;
	private class_11 path;
	private double speedModifier;

	public class_1408(class_1308 mob, class_1937 level) {
		this.mob = mob;
		this.level = level;
	}

	/** createPath to a position; accuracy is how close counts as arrived */
	public class_11 method_6352(double x, double y, double z, int accuracy) {
		class_2338 target = class_2338.method_49637(x, y, z);
		class_2338 start = mob.method_24515();
		List<class_2338> nodes = new ArrayList<>();
		int steps = Math.max(Math.abs(target.method_10263() - start.method_10263()), Math.abs(target.method_10260() - start.method_10260()));
		boolean reached = true;
		for (int i = 1; i <= steps; i++) {
			double t = (double) i / steps;
			class_2338 node = class_2338.method_49637(start.method_10263() + (target.method_10263() - start.method_10263()) * t + 0.5D,
					start.method_10264() + (target.method_10264() - start.method_10264()) * t,
					start.method_10260() + (target.method_10260() - start.method_10260()) * t + 0.5D);
			if (!level.method_8320(node).method_26220(level, node).method_1110()) {
				reached = false;
				break;
			}
			nodes.add(node);
		}
		if (nodes.isEmpty()) {
			nodes.add(target);
		}
		return new class_11(nodes, target, reached);
	}

	/** createPath to an entity */
	public class_11 method_6349(class_1297 entity, int accuracy) {
		return method_6352(entity.method_23317(), entity.method_23318(), entity.method_23321(), accuracy);
	}

	/** moveTo a position */
	public boolean method_6337(double x, double y, double z, double speed) {
		return method_6334(method_6352(x, y, z, 1), speed);
	}

	/** moveTo an entity */
	public boolean method_6335(class_1297 entity, double speed) {
		return method_6334(method_6349(entity, 1), speed);
	}

	/** moveTo along a path; false for a null path */
	public boolean method_6334(class_11 path, double speed) {
		this.path = path;
		this.speedModifier = speed;
		return path != null;
	}

	/** getPath */
	public class_11 method_6345() {
		return path;
	}

	/** isDone */
	public boolean method_6357() {
		return path == null || path.method_46();
	}

	/** stop */
	public void method_6340() {
		path = null;
	}

	/** tick: heads for the next node and moves on once within half a block of it */
	public void method_6360() {
		if (method_6357()) {
			return;
		}
		class_2338 node = path.method_31032();
		double dx = node.method_10263() + 0.5D - mob.method_23317();
		double dz = node.method_10260() + 0.5D - mob.method_23321();
		if (dx * dx + dz * dz < 0.25D) {
			path.method_44();
			if (method_6357()) {
				return;
			}
			node = path.method_31032();
		}
		mob.method_5962().method_6239(node.method_10263() + 0.5D, node.method_10264(), node.method_10260() + 0.5D, speedModifier);
	}
}
