// Stand-in for Minecraft (intermediary names): Path (class_11), here a straight line of block
// positions from the mob to the target.
package net.minecraft;

import java.util.List;

public class class_11 {
	private final List<class_2338> nodes;
	private final class_2338 target;
	private final boolean reached;
	private int nextNodeIndex;

	public class_11(List<class_2338> nodes, class_2338 target, boolean reached) {
		this.nodes = List.copyOf(nodes);
		this.target = target;
		this.reached = reached;
	}

	/** canReach: the path ends at the target */
	public boolean method_21655() {
		return reached;
	}

	/** getNodeCount */
	public int method_38() {
		return nodes.size();
	}

	/** getDistToTarget: from the last node */
	public float method_21656() {
		if (nodes.isEmpty()) {
			return Float.MAX_VALUE;
		}
		class_2338 end = nodes.get(nodes.size() - 1);
		double dx = end.method_10263() - target.method_10263();
		double dy = end.method_10264() - target.method_10264();
		double dz = end.method_10260() - target.method_10260();
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/** isDone */
	public boolean method_46() {
		return nextNodeIndex >= nodes.size();
	}

	/** getNextNodePos */
	public class_2338 method_31032() {
		return nodes.get(nextNodeIndex);
	}

	/** advance */
	public void method_44() {
		nextNodeIndex++;
	}
}
