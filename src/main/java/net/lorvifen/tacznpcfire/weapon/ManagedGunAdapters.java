/*
 * Gathers the three gun-provider adapters behind one static facade. Initialization runs each
 * bootstrap; find and inspect then probe the adapters in a fixed priority order and hand off to
 * the first one that is available and recognizes the stack. Hook registration and damage-source
 * checks go through every available adapter.
 */
package net.lorvifen.tacznpcfire.weapon;

import java.util.List;

import net.lorvifen.tacznpcfire.compat.pointblank.PointBlankCompatBootstrap;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbWarfareCompatBootstrap;
import net.lorvifen.tacznpcfire.compat.tacz.TaczCompatBootstrap;
import net.minecraft.class_1799;

public final class ManagedGunAdapters {
	private ManagedGunAdapters() {
	}

	public static void initializeAdapters() {
		TaczCompatBootstrap.initializeRequired();
		SuperbWarfareCompatBootstrap.initializeIfLoaded();
		PointBlankCompatBootstrap.initializeIfLoaded();
	}

	public static void registerRuntimeHooks() {
		for (ManagedGunAdapter adapter : all()) {
			if (adapter.available()) {
				adapter.registerRuntimeHooks();
			}
		}
	}

	/**
	 * Builds a new immutable list on each call, in the same order that find probes. List.of
	 * rejects null elements, so each bootstrap must return a non-null adapter.
	 */
	public static List<ManagedGunAdapter> all() {
		return List.of(
			TaczCompatBootstrap.adapter(),
			SuperbWarfareCompatBootstrap.weaponAdapter(),
			PointBlankCompatBootstrap.adapter()
		);
	}

	/**
	 * A null or empty stack yields null before any adapter is consulted. When more than one
	 * adapter claims a stack, the earliest in this order wins.
	 */
	public static ManagedGunAdapter find(class_1799 stack) {
		if (stack == null || stack.method_7960()) {
			return null;
		}
		ManagedGunAdapter adapter = TaczCompatBootstrap.adapter();
		if (adapter.available() && adapter.isGun(stack)) {
			return adapter;
		}
		adapter = SuperbWarfareCompatBootstrap.weaponAdapter();
		if (adapter.available() && adapter.isGun(stack)) {
			return adapter;
		}
		adapter = PointBlankCompatBootstrap.adapter();
		if (adapter.available() && adapter.isGun(stack)) {
			return adapter;
		}
		return null;
	}

	public static ManagedGunInfo inspect(class_1799 stack) {
		ManagedGunAdapter adapter = find(stack);
		// With no matching adapter, this returns an unavailable info with an empty reason rather
		// than null.
		return adapter == null ? ManagedGunInfo.unavailable("") : adapter.inspect(stack);
	}

	public static boolean isNativeProjectileDamageSource(Object damageSource) {
		if (damageSource == null) {
			return false;
		}
		for (ManagedGunAdapter adapter : all()) {
			if (adapter.available() && adapter.isNativeProjectileDamageSource(damageSource)) {
				return true;
			}
		}
		return false;
	}
}
