/*
 * Forwards shot and reload observations to a single replaceable listener, which starts as a no-op.
 * install swaps the listener, and the volatile field makes the new one visible to later publishes
 * on other threads.
 */
package net.lorvifen.tacznpcfire.weapon;

import java.util.Objects;

import net.minecraft.class_1309;
import net.minecraft.class_1799;

public final class ManagedGunObservationBus {
	public enum Type {
		SHOT,
		RELOAD
	}

	@FunctionalInterface
	public interface Listener {
		void onObservation(class_1309 source, class_1799 gunStack, Type type);
	}

	private static volatile Listener listener = (source, gunStack, type) -> {};

	private ManagedGunObservationBus() {
	}

	public static void install(Listener next) {
		listener = Objects.requireNonNull(next, "next");
	}

	public static void publishShot(class_1309 source, class_1799 gunStack) {
		publish(source, gunStack, Type.SHOT);
	}

	public static void publishReload(class_1309 source, class_1799 gunStack) {
		publish(source, gunStack, Type.RELOAD);
	}

	private static void publish(class_1309 source, class_1799 gunStack, Type type) {
		// Publishing is skipped for a null source or type, or when the source world's field_9236
		// flag is set.
		if (source == null || type == null || source.method_37908().field_9236) {
			return;
		}
		// A null stack is replaced by class_1799.field_8037, so listeners never receive null.
		listener.onObservation(source, gunStack == null ? class_1799.field_8037 : gunStack, type);
	}
}
