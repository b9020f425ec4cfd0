/*
 * Hides custom NPC passengers when the vehicle they ride says so, by cancelling the living-entity
 * pre-render event. register adds the listener once. On each render, the listener looks up the
 * NPC's vehicle, resolves the vehicle's hidePassenger method by reflection on first use and
 * invokes it with the passenger. Failures are logged once, and the passenger then renders
 * normally.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.client;

import java.lang.reflect.Method;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbWarfareCompatBootstrap;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.lorvifen.warfare.fabric.event.RenderLivingEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1297;
import net.minecraft.class_1309;

public final class SuperbVehiclePassengerRenderGuard {

    /**
     * Resolved once, from the class of the first vehicle seen, and reused for every vehicle
     * afterward; methodResolutionAttempted stops a failed lookup from being retried.
     */
    private static Method hidePassengerMethod;
    private static boolean methodResolutionAttempted;
    private static boolean failureWarned;
    private static boolean registered;

    private SuperbVehiclePassengerRenderGuard() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        WarfarePlatform.EVENT_BUS.addListener(SuperbVehiclePassengerRenderGuard::onRenderLivingPre);
    }

    private static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        class_1309 passenger = event.getEntity();
        if (!isCustomNpc(passenger)) {
            return;
        }

        // Only passengers whose current vehicle the compatibility adapter recognises are checked;
        // with compatibility disabled, isVehicle is false and nothing is hidden.
        class_1297 vehicle = passenger.method_5854();
        if (vehicle != null && SuperbWarfareCompatBootstrap.isVehicle(vehicle)) {
            Method method = hidePassengerMethod(vehicle);
            if (method == null) {
                return;
            }
            try {
                // Only a Boolean TRUE result cancels rendering; false, null or any other value
                // lets the passenger draw.
                if (Boolean.TRUE.equals(method.invoke(vehicle, passenger))) {
                    event.setCanceled(true);
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
                warnFailureOnce(exception);
            }
            return;
        }
    }

    private static Method hidePassengerMethod(class_1297 vehicle) {
        if (methodResolutionAttempted) {
            return hidePassengerMethod;
        }
        methodResolutionAttempted = true;
        try {
            hidePassengerMethod = WarfareReflection.getMethod(
                    vehicle.getClass(), "hidePassenger", class_1297.class);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            warnFailureOnce(exception);
        }
        return hidePassengerMethod;
    }

    private static boolean isCustomNpc(class_1309 entity) {
        return DwNpcActorApi.isNpc(entity);
    }

    /**
     * One flag covers both lookup and invocation failures, so only the first failure of either
     * kind is logged.
     */
    private static void warnFailureOnce(Throwable throwable) {
        if (failureWarned) {
            return;
        }
        failureWarned = true;
        TaczNpcFireMod.warn("SuperbWarfare hidden passenger render policy unavailable: "
                + throwable.getClass().getSimpleName());
    }
}
