// Stand-in for Minecraft (intermediary names): ProjectileUtil (class_1675), a projectile's hit tests.
package net.minecraft;

import java.util.function.Predicate;

public final class class_1675 {
	/** getEntityHitResult: of the entities in the box that pass the filter, the one whose box (grown by 0.3) the path from start to end meets first */
	public static class_3966 method_18077(class_1937 level, class_1297 projectile, class_243 start, class_243 end, class_238 box,
			Predicate<class_1297> filter) {
		class_1297 hit = null;
		class_243 hitPoint = null;
		double nearest = Double.MAX_VALUE;
		for (class_1297 candidate : level.method_8333(projectile, box, filter)) {
			class_243 point = candidate.method_5829().method_1014(0.3D).method_992(start, end).orElse(null);
			if (point != null && start.method_1025(point) < nearest) {
				nearest = start.method_1025(point);
				hit = candidate;
				hitPoint = point;
			}
		}
		return hit == null ? null : new class_3966(hit, hitPoint);
	}
}
