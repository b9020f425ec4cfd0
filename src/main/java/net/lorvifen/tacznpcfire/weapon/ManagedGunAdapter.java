package net.lorvifen.tacznpcfire.weapon;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2960;

/**
 * Bridge to one gun provider. ManagedGunAdapters checks available() before calling anything else
 * on an adapter.
 */
public interface ManagedGunAdapter {
	String adapterId();

	String abiVersion();

	boolean available();

	boolean isGun(class_1799 stack);

	ManagedGunInfo inspect(class_1799 stack);

	/**
	 * Returns the adapter-native reload duration, or -1 when the provider does not expose one.
	 */
	default long nativeReloadDurationMs(class_1309 npc, class_1799 stack, ManagedGunReloadKind kind) {
		return -1L;
	}

	/** Returns the native reload timing for the request, built from the total native duration by default. */
	default ManagedGunReloadTiming nativeReloadTiming(ManagedGunReloadRequest request) {
		if (request == null) {
			return ManagedGunReloadTiming.unavailable("missing_request");
		}
		// Unless a provider overrides nativeReloadDurationMs, this passes -1 into total().
		return ManagedGunReloadTiming.total(nativeReloadDurationMs(request.npc(), request.stack(), request.kind()));
	}

	/**
	 * Depends entirely on inspect(), so a stack that inspect() rejects is never supported.
	 */
	default boolean isSupportedGun(class_1799 stack) {
		return inspect(stack).supported();
	}

	boolean sameGun(class_1799 first, class_1799 second);

	class_1799 createValidatedGunStack(class_2960 id);

	default void suppressCompetingGunGoal(class_1308 mob) {
	}

	default void tickMechanicalState(class_1309 npc, class_1799 stack) {
	}

	default void registerRuntimeHooks() {
	}

	default boolean isNativeProjectileDamageSource(Object damageSource) {
		return false;
	}

	boolean setLoadedRounds(class_1799 stack, int rounds);

	ManagedGunShotResult fireOneShot(ManagedGunShotRequest request);
}
