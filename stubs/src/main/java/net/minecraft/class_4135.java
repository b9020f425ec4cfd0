// Stand-in for Minecraft (intermediary names): WrappedGoal / PrioritizedGoal (class_4135), a goal
// with its priority and running state.
package net.minecraft;

import java.util.EnumSet;

public class class_4135 extends class_1352 {
	private final class_1352 goal;
	private final int priority;
	private boolean running;

	public class_4135(int priority, class_1352 goal) {
		this.priority = priority;
		this.goal = goal;
	}

	/** canBeReplacedBy: by a goal of strictly better priority when this one may be interrupted */
	public boolean method_19055(class_4135 other) {
		return method_6267() && other.priority < priority;
	}

	@Override
	public boolean method_6264() {
		return goal.method_6264();
	}

	@Override
	public boolean method_6266() {
		return goal.method_6266();
	}

	@Override
	public boolean method_6267() {
		return goal.method_6267();
	}

	@Override
	public void method_6269() {
		if (!running) {
			running = true;
			goal.method_6269();
		}
	}

	@Override
	public void method_6270() {
		if (running) {
			running = false;
			goal.method_6270();
		}
	}

	@Override
	public void method_6268() {
		goal.method_6268();
	}

	@Override
	public EnumSet<class_4134> method_6271() {
		return goal.method_6271();
	}

	/** isRunning */
	public boolean method_19056() {
		return running;
	}

	/** getGoal */
	public class_1352 method_19058() {
		return goal;
	}
}
