/*
 * Connects TaCZ's native muzzle-flash rendering to NPC shots on the client, picking a per-entity
 * mode or a legacy isSelf mode from TaczApi.clientShape(). initialize binds TaCZ members through
 * public method handles and registers the gun fire and shoot callbacks that forward TaCZ's own
 * client shots to NpcMuzzleFlashClient. It also registers an end-of-tick hook. beginNativeFlash
 * and endNativeFlash must be called in pairs: each begin pushes the current isSelf value and TaCZ
 * render entity onto parallel stacks, and each end pops and restores them. signalShot marks its
 * shooter so allowNativeShot lets that shot through.
 */
package net.lorvifen.tacznpcfire.compat.tacz.client;

import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.api.event.common.GunShootEvent;
import com.tacz.guns.client.model.functional.MuzzleFlashRender;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.client.NpcMuzzleFlashClient;
import net.lorvifen.tacznpcfire.client.TaczNpcClientAnimation;
import net.lorvifen.tacznpcfire.compat.tacz.TaczApi;
import net.lorvifen.warfare.fabric.event.SubscribeEvent;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1309;
import net.minecraft.class_1799;

/**
 * Drives the client-side TaCZ muzzle effects in one of two modes:
 *
 * <ul>
 *   <li>legacy/scoped renderers: set the static {@code isSelf} flag and
 *       trigger {@code MuzzleFlashRender.onShoot()};</li>
 *   <li>per-entity renderers: notify TaCZ of the shooting entity and scope
 *       the particle manager's current entity around rendering.</li>
 * </ul>
 */
public final class TaczClientMuzzleFlashBridge {
    /**
     * Guarded by the synchronized initialize; it stays false if initialize throws, so a later call
     * would run the checks again.
     */
    private static boolean initialized;
    /**
     * True only after the per-entity handles were bound successfully; handle use is gated on it
     * because the handles stay null in legacy mode.
     */
    private static boolean entityEffects;
    // Nested renders must be stackable.
    private static boolean[] previousSelf = new boolean[8];
    /**
     * Parallel to previousSelf, both indexed by renderDepth, which counts open begin calls and is
     * also the next free slot.
     */
    private static class_1309[] previousEntity = new class_1309[8];
    private static int renderDepth;

    private TaczClientMuzzleFlashBridge() {
    }

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }

        TaczApi.ClientShape shape = TaczApi.clientShape();
        // A buffered renderer is only supported through the per-entity API, so that shape without
        // it is rejected here rather than falling back to the legacy toggle.
        if (shape.bufferedRender() && !shape.perEntity()) {
            throw new IllegalStateException("TaCZ buffered muzzle renderer is missing its per-entity effect API: "
                + shape);
        }

        if (shape.perEntity()) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                Class<?> particles = Class.forName(
                    "com.tacz.guns.client.particle.ThirdPersonMuzzleParticleManager");
                entityShot = lookup.unreflect(MuzzleFlashRender.class.getMethod(
                    "onEntityShoot", class_1309.class));
                particleShot = lookup.unreflect(particles.getMethod(
                    "onShoot", class_1309.class, class_1799.class));
                // The particle manager's currentEntity field is read and written directly so begin
                // and end can save and restore it around a render.
                getEntity = lookup.unreflectGetter(particles.getField("currentEntity"));
                setEntity = lookup.unreflectSetter(particles.getField("currentEntity"));
                entityEffects = true;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot bind verified TaCZ per-entity effects", e);
            }
        } else if (!shape.legacyRender()) {
            throw new IllegalStateException("No supported native TaCZ muzzle renderer: " + shape);
        }

        // Callbacks are registered only after the shape checks pass, so a rejected TaCZ shape adds
        // no listeners.
        GunFireEvent.CALLBACK.register(TaczClientMuzzleFlashBridge::onGunFire);
        GunShootEvent.CALLBACK.register(TaczClientMuzzleFlashBridge::onGunShoot);
        // At the end of each client tick, the tick receives whether the client's field_1687 is
        // non-null.
        ClientTickEvents.END_CLIENT_TICK.register(client ->
            NpcMuzzleFlashClient.tick(client.field_1687 != null));

        initialized = true;
        TaczNpcFireMod.log("TaCZ muzzle effects active: "
            + (entityEffects ? "per-entity/buffered" : "legacy/scoped"));
    }

    @SubscribeEvent
    public static void onGunFire(GunFireEvent event) {
        // Server-side and null events are dropped; both the fire and the shoot callbacks feed the
        // same NpcMuzzleFlashClient entry point.
        if (event == null || !event.getLogicalSide().isClient()) {
            return;
        }
        NpcMuzzleFlashClient.onNativeTaczShotEvent(event.getShooter(), event.getGunItemStack());
    }

    @SubscribeEvent
    public static void onGunShoot(GunShootEvent event) {
        if (event == null || !event.getLogicalSide().isClient()) {
            return;
        }
        NpcMuzzleFlashClient.onNativeTaczShotEvent(event.getShooter(), event.getGunItemStack());
    }

    /**
     * A native shot is allowed for unmanaged entities, for a null entity, and
     * for the managed entity whose shot this bridge is currently emitting.
     */
    public static boolean allowNativeShot(class_1309 entity) {
        // emittingManagedShot is non-null only inside signalShot, so outside that window a managed
        // entity's native shot is refused.
        return entity == emittingManagedShot || entity == null || !TaczNpcClientAnimation.isManaged(entity);
    }

    private static class_1309 emittingManagedShot;
    /**
     * All four handles are bound only in per-entity mode and stay null otherwise.
     */
    private static MethodHandle entityShot;
    private static MethodHandle particleShot;
    private static MethodHandle getEntity;
    private static MethodHandle setEntity;

    /**
     * Notifies TaCZ's per-entity effects of a shot, marking the shooter as the
     * managed entity being emitted for the duration of the calls.
     */
    public static void signalShot(class_1309 entity, class_1799 stack) {
        if (!entityEffects) {
            return;
        }
        // Saving and restoring the previous value lets nested calls unwind: if signalling A leads
        // to signalling B, B's finally puts A back instead of clearing it.
        class_1309 previous = emittingManagedShot;
        emittingManagedShot = entity;
        try {
            entityShot.invokeExact(entity);
            particleShot.invokeExact(entity, stack);
        } catch (Throwable e) {
            // Failures are rethrown unchecked; the bootstrap catches them and logs only the first.
            throw new IllegalStateException("TaCZ per-entity shot notification failed", e);
        } finally {
            emittingManagedShot = previous;
        }
    }

    public static boolean usesEntityEffects() {
        return entityEffects;
    }

    public static class_1309 currentEntity() {
        if (!entityEffects) {
            return null;
        }
        try {
            // The cast fixes the call-site return type, which invokeExact requires to match the
            // getter's type.
            return (class_1309) getEntity.invokeExact();
        } catch (Throwable e) {
            throw new IllegalStateException("Cannot read TaCZ render entity", e);
        }
    }

    private static void setCurrentEntity(class_1309 entity) {
        try {
            setEntity.invokeExact(entity);
        } catch (Throwable e) {
            throw new IllegalStateException("Cannot restore TaCZ render entity", e);
        }
    }

    /**
     * With no source, per-entity mode only records the current entity and leaves it unchanged;
     * legacy mode behaves the same as with a source.
     */
    public static void beginNativeFlash() { beginNativeFlash(null); }

    public static void beginNativeFlash(class_1309 source) {
        // Both stacks grow by doubling when full, e.g. a ninth nested begin at depth 8 copies both
        // arrays to length 16.
        if (renderDepth == previousSelf.length) {
            previousSelf = Arrays.copyOf(previousSelf, renderDepth * 2);
            previousEntity = Arrays.copyOf(previousEntity, renderDepth * 2);
        }
        // Both values are pushed in either mode so endNativeFlash can pop unconditionally; in
        // legacy mode the saved entity is null, because currentEntity returns null there.
        previousSelf[renderDepth] = MuzzleFlashRender.isSelf;
        previousEntity[renderDepth++] = currentEntity();
        if (entityEffects) {
            if (source != null) {
                setCurrentEntity(source);
            }
        } else {
            // Legacy mode has no per-entity state, so the flash is triggered by setting the static
            // isSelf flag and calling onShoot; the flag stays set until the matching end restores
            // it.
            MuzzleFlashRender.isSelf = true;
            MuzzleFlashRender.onShoot();
        }
    }

    public static void endNativeFlash() {
        // An unmatched end is ignored instead of underflowing the stacks.
        if (renderDepth == 0) {
            return;
        }
        // isSelf is restored in both modes, the entity only in per-entity mode. For example,
        // begin(A) over X and then begin(B) leave slots [X, A] with B current, and two ends
        // restore A and then X.
        MuzzleFlashRender.isSelf = previousSelf[--renderDepth];
        if (entityEffects) {
            setCurrentEntity(previousEntity[renderDepth]);
        }
        // Clearing the slot drops the stack's reference to the entity once it is popped.
        previousEntity[renderDepth] = null;
    }
}
