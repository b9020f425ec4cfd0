/*
 * Describes one reload. The compact constructor normalizes every field so that 0 <= loadedBefore
 * <= capacity and roundsToLoad fits the remaining room.
 */
package net.lorvifen.tacznpcfire.weapon;

import net.minecraft.class_1309;
import net.minecraft.class_1799;

public record ManagedGunReloadRequest(
	class_1309 npc,
	class_1799 stack,
	ManagedGunReloadKind kind,
	int loadedBefore,
	int capacity,
	int roundsToLoad
) {
	public ManagedGunReloadRequest {
		stack = stack == null ? class_1799.field_8037 : stack;
		kind = kind == null ? ManagedGunReloadKind.UNKNOWN : kind;
		capacity = Math.max(1, capacity);
		loadedBefore = Math.max(0, Math.min(capacity, loadedBefore));
		// Example: capacity 30, loadedBefore 25 and roundsToLoad 10 give roundsToLoad 5.
		roundsToLoad = Math.max(0, Math.min(capacity - loadedBefore, roundsToLoad));
	}
}
