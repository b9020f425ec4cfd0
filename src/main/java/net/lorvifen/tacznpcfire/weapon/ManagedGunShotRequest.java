/*
 * Immutable bundle of everything an adapter needs for ManagedGunAdapter.fireOneShot. Unlike the
 * reload request, it normalizes nothing.
 */
package net.lorvifen.tacznpcfire.weapon;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_243;

public record ManagedGunShotRequest(
	class_1309 npc,
	class_1297 target,
	class_1799 stack,
	class_243 origin,
	class_243 direction,
	float pitch,
	float yaw,
	boolean directTarget,
	boolean customDamageEnabled,
	double customDamage,
	long scheduledShotTimeMs,
	long randomSeed
) {
}
