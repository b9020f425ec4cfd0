// Stand-in for Minecraft (intermediary names): GoalSelector (class_1355). Each tick stops running
// goals that can no longer continue, starts usable goals whose control flags are free (or held by
// a worse, interruptible goal), then ticks the running goals.
package net.minecraft;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class class_1355 {
	private final Set<class_4135> availableGoals = new LinkedHashSet<>();
	private final Map<class_1352.class_4134, class_4135> lockedFlags = new EnumMap<>(class_1352.class_4134.class);

	/** addGoal */
	public void method_6277(int priority, class_1352 goal) {
		availableGoals.add(new class_4135(priority, goal));
	}

	/** removeGoal: stops it first when running */
	public void method_6280(class_1352 goal) {
		for (class_4135 wrapped : Set.copyOf(availableGoals)) {
			if (wrapped.method_19058() == goal) {
				wrapped.method_6270();
				availableGoals.remove(wrapped);
				lockedFlags.values().removeIf(holder -> holder == wrapped);
			}
		}
	}

	/** getAvailableGoals */
	public Set<class_4135> method_35115() {
		return availableGoals;
	}

	/** tick */
	public void method_6275() {
		for (class_4135 goal : Set.copyOf(availableGoals)) {
			if (goal.method_19056() && !goal.method_6266()) {
				goal.method_6270();
				lockedFlags.values().removeIf(holder -> holder == goal);
			}
		}
		for (class_4135 goal : Set.copyOf(availableGoals)) {
			if (goal.method_19056() || !flagsFree(goal) || !goal.method_6264()) {
				continue;
			}
			for (class_1352.class_4134 flag : goal.method_6271()) {
				class_4135 holder = lockedFlags.put(flag, goal);
				if (holder != null && holder != goal) {
					holder.method_6270();
					lockedFlags.values().removeIf(other -> other == holder);
					lockedFlags.put(flag, goal);
				}
			}
			goal.method_6269();
		}
		for (class_4135 goal : Set.copyOf(availableGoals)) {
			if (goal.method_19056()) {
				goal.method_6268();
			}
		}
	}

	private boolean flagsFree(class_4135 goal) {
		for (class_1352.class_4134 flag : goal.method_6271()) {
			class_4135 holder = lockedFlags.get(flag);
			if (holder != null && holder != goal && !holder.method_19055(goal)) {
				return false;
			}
		}
		return true;
	}
}
