/*
 * Connects guns from the mod.pbj library to the ManagedGunAdapter contract so an NPC can inspect,
 * reload and fire them. inspect reads the selected fire mode, ammo count and capacity into a
 * ManagedGunInfo kept in PointBlankInspectCache, and every method that changes ammo invalidates
 * that entry. Reload timing is measured by driving a throwaway GunClientState through the gun's
 * own preparing, reloading and completing cooldown queries. fireOneShot runs a hitscan batch when
 * the fire mode has no enabled projectile ammo and otherwise spawns a projectile entity. For
 * projectiles, custom damage lives in a static map keyed by entity UUID, applied by a hurt
 * listener that is registered once and cleared when the entity leaves the level.
 */
package net.lorvifen.tacznpcfire.compat.pointblank;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import mod.pbj.Config;
import mod.pbj.client.GunClientState;
import mod.pbj.entity.ProjectileLike;
import mod.pbj.feature.DamageFeature;
import mod.pbj.feature.FireModeFeature;
import mod.pbj.feature.ReloadFeature;
import mod.pbj.feature.SoundFeature;
import mod.pbj.item.AmmoCount;
import mod.pbj.item.AmmoItem;
import mod.pbj.item.FireModeInstance;
import mod.pbj.item.GunItem;
import mod.pbj.util.HitScan;

import net.lorvifen.tacznpcfire.ManagedGunCategory;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.compat.VanillaRuntimeAccess;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapter;
import net.lorvifen.tacznpcfire.weapon.ManagedGunInfo;
import net.lorvifen.tacznpcfire.weapon.ManagedGunReloadKind;
import net.lorvifen.tacznpcfire.weapon.ManagedGunReloadRequest;
import net.lorvifen.tacznpcfire.weapon.ManagedGunReloadTiming;
import net.lorvifen.tacznpcfire.weapon.ManagedGunShotRequest;
import net.lorvifen.tacznpcfire.weapon.ManagedGunShotResult;
import net.lorvifen.warfare.fabric.event.EntityLeaveLevelEvent;
import net.lorvifen.warfare.fabric.event.LivingIncomingDamageEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_7923;

public final class PointBlankManagedGunAdapter_2_1_0 implements ManagedGunAdapter {
    /**
     * Reported by abiVersion as the adapter's ABI identifier.
     */
    private static final String ABI = "pointblank-2.1.0";
    /**
     * Clamped custom damage per spawned projectile, keyed by its method_5667 UUID and shared by
     * all adapter instances. fireProjectile writes it, onLivingHurt reads it, and onEntityLeave or
     * a failed spawn removes it.
     */
    private static final Map<UUID, Float> CUSTOM_PROJECTILE_DAMAGE = new ConcurrentHashMap<>();
    /**
     * Per-NPC wall-clock millisecond before which warnShotFailure stays silent for that NPC.
     */
    private static final Map<UUID, Long> NEXT_WARNING_MS = new ConcurrentHashMap<>();
    /**
     * Read and written only while holding the class lock in registerRuntimeHooks.
     */
    private static boolean damageHooksRegistered;

    /**
     * Handle to a declared getter, invoked reflectively by cachedBlockPredicate on the first shot
     * of each gun.
     */
    private final Method destroyBlockPredicate;
    private final Method passThroughBlockPredicate;
    private final PointBlankInspectCache inspectCache = new PointBlankInspectCache();
    /**
     * Keyed by item identity, so each registered GunItem invokes its predicate getter only once
     * and then reuses the result.
     */
    private final Map<GunItem, Predicate<class_2248>> destroyPredicateCache =
            new IdentityHashMap<GunItem, Predicate<class_2248>>();
    private final Map<GunItem, Predicate<class_2248>> passThroughPredicateCache =
            new IdentityHashMap<GunItem, Predicate<class_2248>>();

    /**
     * The results of the first two lookups are discarded; they only make construction throw
     * ReflectiveOperationException when those signatures are absent. The two declared getters are
     * kept for later reflective calls.
     */
    public PointBlankManagedGunAdapter_2_1_0() throws ReflectiveOperationException {
        WarfareReflection.getMethod(GunItem.class, "getFireModeInstance", class_1799.class);
        WarfareReflection.getMethod(GunItem.class, "setAmmo", class_1799.class, FireModeInstance.class, int.class);
        destroyBlockPredicate = WarfareReflection.getDeclaredMethod(
                GunItem.class, "getDestroyBlockByHitScanPredicate");
        passThroughBlockPredicate = WarfareReflection.getDeclaredMethod(
                GunItem.class, "getPassThroughBlocksByHitScanPredicate");
        // Both getters are obtained through getDeclaredMethod and may be non-public, so access is
        // forced before any invoke.
        destroyBlockPredicate.setAccessible(true);
        passThroughBlockPredicate.setAccessible(true);
    }

    @Override
    public void registerRuntimeHooks() {
        // The class lock and static flag together make the listeners get added once across all
        // instances; later calls return without doing anything.
        synchronized (PointBlankManagedGunAdapter_2_1_0.class) {
            if (damageHooksRegistered) return;
            damageHooksRegistered = true;
            WarfarePlatform.EVENT_BUS.addListener(PointBlankManagedGunAdapter_2_1_0::onLivingHurt);
            WarfarePlatform.EVENT_BUS.addListener(PointBlankManagedGunAdapter_2_1_0::onEntityLeave);
        }
    }

    @Override
    public String adapterId() { return "pointblank"; }

    @Override
    public String abiVersion() { return ABI; }

    @Override
    public boolean available() {
        return true;
    }

    @Override
    public boolean isGun(class_1799 stack) {
        // False for null, when method_7960 reports true, or when the item is not a GunItem.
        return stack != null && !stack.method_7960() && stack.method_7909() instanceof GunItem;
    }

    @Override
    public ManagedGunInfo inspect(class_1799 stack) {
        // The cache is checked before any gun queries; results that are not supported are never
        // stored.
        if (!isGun(stack)) return ManagedGunInfo.unavailable(adapterId());
        ManagedGunInfo cached = inspectCache.get(stack);
        if (cached != null) return cached;
        try {
            GunItem gun = (GunItem) stack.method_7909();
            FireModeInstance mode = selectedMode(stack);
            // A disabled gun or one with no fire mode gives unavailable, and that result is not
            // cached.
            if (!gun.isEnabled() || mode == null) return ManagedGunInfo.unavailable(adapterId());
            class_2960 itemId = class_7923.field_41178.method_10221(gun);
            // Only the PISTOL animation type maps to PISTOL; every other animation type counts as
            // RIFLE.
            ManagedGunCategory category = gun.getAnimationType() == GunItem.AnimationType.PISTOL
                    ? ManagedGunCategory.PISTOL
                    : ManagedGunCategory.RIFLE;
            // The RPM falls back to the gun's value when the mode reports zero or less and is
            // floored at 1: mode 0 with gun 600 gives 600, and both 0 give 1. Loaded rounds are
            // floored at 0 and capacity at 1. The gun name stands in when no registry id is found.
            ManagedGunInfo info = new ManagedGunInfo(
                    adapterId(),
                    true,
                    itemId == null ? gun.getName() : itemId.toString(),
                    Math.max(1, mode.getRpm() > 0 ? mode.getRpm() : gun.getRpm()),
                    String.valueOf(mode.getType()),
                    Math.max(0, GunItem.getAmmo(stack, mode)),
                    Math.max(1, gun.getMaxAmmoCapacity(stack, mode)),
                    category);
            inspectCache.put(stack, info);
            return info;
        } catch (Throwable ignored) {
            return ManagedGunInfo.unavailable(adapterId());
        }
    }

    @Override
    public long nativeReloadDurationMs(class_1309 npc, class_1799 stack, ManagedGunReloadKind kind) {
        // The request is built from the current state: 12 of 30 loaded asks for 18 rounds. A full
        // magazine asks for 0, which nativeReloadTiming rejects, so the result is -1.
        ManagedGunInfo info = inspect(stack);
        if (!info.supported()) return -1L;
        ManagedGunReloadTiming timing = nativeReloadTiming(new ManagedGunReloadRequest(
                npc,
                stack,
                kind,
                info.loadedRounds(),
                info.magazineCapacity(),
                info.magazineCapacity() - info.loadedRounds()));
        // -1 means no reliable native duration is available.
        return timing.reliable() ? timing.totalMs() : -1L;
    }

    @Override
    public ManagedGunReloadTiming nativeReloadTiming(ManagedGunReloadRequest request) {
        // A null request, a missing NPC, a non-gun stack, or zero or fewer rounds to load are all
        // rejected before any state is built.
        if (request == null || request.npc() == null || !isGun(request.stack()) || request.roundsToLoad() <= 0) {
            return ManagedGunReloadTiming.unavailable("invalid_reload_request");
        }
        // The random id keys a throwaway client state. The finally block removes the entry under
        // this id from GunClientState's static statesById map, whether timing succeeds, returns
        // early or throws.
        UUID syntheticId = UUID.randomUUID();
        GunClientState syntheticState = null;
        try {
            class_1799 stack = request.stack();
            GunItem gun = (GunItem) stack.method_7909();
            FireModeInstance mode = selectedMode(stack);
            if (mode == null) return ManagedGunReloadTiming.unavailable("missing_fire_mode");
            syntheticState = new GunClientState(syntheticId, gun);
            // The private ammo count and iteration index are set reflectively so the gun's
            // cooldown queries see the request's ammo situation instead of a fresh state.
            Field ammoCountField = WarfareReflection.getDeclaredField(GunClientState.class, "ammoCount");
            Field iterationField = WarfareReflection.getDeclaredField(GunClientState.class, "reloadIterationIndex");
            ammoCountField.setAccessible(true);
            iterationField.setAccessible(true);
            AmmoCount ammoCount = (AmmoCount) ammoCountField.get(syntheticState);
            int loaded = request.loadedBefore();
            ammoCount.setAmmoCount(mode, loaded);
            // The index starts one below the loaded count and is incremented before each
            // iteration's query: with 5 loaded it starts at 4 and the first RELOADING query sees
            // 5.
            int iterationIndex = loaded - 1;
            iterationField.setInt(syntheticState, iterationIndex);

            // PREPARING is queried once before any rounds are added; negative values clamp to 0.
            long preparingMs = Math.max(0L, gun.getReloadingCooldownTime(
                    GunItem.ReloadPhase.PREPARING,
                    request.npc(),
                    syntheticState,
                    stack));
            // The floor of 1 makes every iteration load at least one round. With 18 to load, a
            // maximum of 1 gives 18 iterations and a maximum of 30 gives one.
            int maximumPerIteration = Math.max(1, ReloadFeature.getMaxAmmoPerReloadIteration(stack));
            int remaining = request.roundsToLoad();
            int iterations = 0;
            long reloadingMs = 0L;
            // Iterations are capped at the capacity. With capacity 30, 40 rounds to load and a
            // maximum of 1, the loop stops after 30 with 10 remaining, which gives
            // reload_iteration_limit.
            while (remaining > 0 && iterations < request.capacity()) {
                int amount = Math.min(remaining, maximumPerIteration);
                iterationIndex++;
                iterationField.setInt(syntheticState, iterationIndex);
                // The ammo count is advanced before the query so each iteration's cooldown
                // reflects the rounds already loaded.
                ammoCount.incrementAmmoCount(mode, amount);
                long iterationMs = Math.max(0L, gun.getReloadingCooldownTime(
                        GunItem.ReloadPhase.RELOADING,
                        request.npc(),
                        syntheticState,
                        stack));
                // Saturates at Long.MAX_VALUE instead of wrapping.
                reloadingMs = safeDurationAdd(reloadingMs, iterationMs);
                remaining -= amount;
                iterations++;
            }
            if (remaining > 0) {
                return ManagedGunReloadTiming.unavailable("reload_iteration_limit");
            }
            // COMPLETETING, spelled as the enum has it, is queried once with the state at its
            // final ammo count.
            long completingMs = Math.max(0L, gun.getReloadingCooldownTime(
                    GunItem.ReloadPhase.COMPLETETING,
                    request.npc(),
                    syntheticState,
                    stack));
            ManagedGunReloadTiming timing = ManagedGunReloadTiming.phased(
                    preparingMs,
                    reloadingMs,
                    completingMs,
                    iterations);
            // When the phased timing is not reliable, it is reported under the
            // zero_native_reload_duration reason.
            return timing.reliable()
                    ? timing
                    : ManagedGunReloadTiming.unavailable("zero_native_reload_duration");
        } catch (Throwable throwable) {
            // The reason carries the exception's simple class name, so an IllegalAccessException
            // gives pointblank_state_IllegalAccessException.
            return ManagedGunReloadTiming.unavailable("pointblank_state_"
                    + throwable.getClass().getSimpleName());
        } finally {
            removeSyntheticState(syntheticId, syntheticState);
        }
    }

    /**
     * Saturating add for non-negative durations: Long.MAX_VALUE - 10 plus 20 returns
     * Long.MAX_VALUE.
     */
    private static long safeDurationAdd(long left, long right) {
        if (Long.MAX_VALUE - left < right) return Long.MAX_VALUE;
        return left + right;
    }

    @SuppressWarnings("unchecked")
    private static void removeSyntheticState(UUID syntheticId, GunClientState syntheticState) {
        // Null when the method returned or threw before the state was constructed, so there is
        // nothing to remove.
        if (syntheticState == null) return;
        try {
            Field statesField = WarfareReflection.getDeclaredField(GunClientState.class, "statesById");
            statesField.setAccessible(true);
            Object value = statesField.get(null);
            // The two-argument remove drops the entry only if it still maps to this exact state,
            // so a different state stored under the same id stays.
            if (value instanceof Map<?, ?>) (
                    (Map<UUID, GunClientState>) value
            ).remove(syntheticId, syntheticState);
        } catch (ReflectiveOperationException ignored) {
            // Only reflective failures are caught and logged here; the timing result already
            // computed is unaffected.
            TaczNpcFireMod.warn("PointBlank 2.1 synthetic reload state cleanup failed");
        }
    }

    @Override
    public boolean sameGun(class_1799 left, class_1799 right) {
        // Compares item identity only, so stacks that differ only in ammo or other data still
        // count as the same gun.
        return isGun(left) && isGun(right) && left.method_7909() == right.method_7909();
    }

    @Override
    public class_1799 createValidatedGunStack(class_2960 itemId) {
        // A null id or an item that is not a GunItem yields class_1799.field_8037.
        class_1792 item = itemId == null ? null : class_7923.field_41178.method_10223(itemId);
        if (!(item instanceof GunItem)) return class_1799.field_8037;
        class_1799 stack = new class_1799(item);
        // The new stack must pass inspect, meaning an enabled gun with a fire mode, or
        // class_1799.field_8037 is returned instead.
        return inspect(stack).supported() ? stack : class_1799.field_8037;
    }

    @Override
    public boolean setLoadedRounds(class_1799 stack, int loadedRounds) {
        if (!isGun(stack)) return false;
        try {
            GunItem gun = (GunItem) stack.method_7909();
            FireModeInstance mode = selectedMode(stack);
            if (mode == null) return false;
            // The count is clamped to 0 through capacity: with capacity 30, 45 stores 30 and -3
            // stores 0. The cache is then invalidated so inspect rereads it.
            int capacity = Math.max(1, gun.getMaxAmmoCapacity(stack, mode));
            GunItem.setAmmo(stack, mode, Math.max(0, Math.min(capacity, loadedRounds)));
            inspectCache.invalidate(stack);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public ManagedGunShotResult fireOneShot(ManagedGunShotRequest request) {
        // Needs an NPC whose level is a class_3218, bound as level for the rest of the shot.
        if (request == null || request.npc() == null
                || !(request.npc().method_37908() instanceof class_3218 level)
                || !isGun(request.stack())) {
            return ManagedGunShotResult.unavailable();
        }
        // Nanosecond timings feed PointBlankPerformanceMonitor.record on every exit after this
        // point except the UNSUPPORTED and NO_LOADED_ROUND returns.
        long shotStarted = System.nanoTime();
        long descriptorNanos = 0L;
        boolean hitScanShot = false;
        PointBlankHitscanBatch.Metrics metrics = PointBlankHitscanBatch.Metrics.empty();
        GunItem gun = (GunItem) request.stack().method_7909();
        try {
            long descriptorStarted = System.nanoTime();
            FireModeInstance mode = selectedMode(request.stack());
            if (mode == null || !gun.isEnabled()) {
                return new ManagedGunShotResult(ManagedGunShotResult.Status.UNSUPPORTED, false, -1);
            }
            int loaded = Math.max(0, GunItem.getAmmo(request.stack(), mode));
            // An empty gun fires nothing and reports 0 remaining.
            if (loaded <= 0) return new ManagedGunShotResult(ManagedGunShotResult.Status.NO_LOADED_ROUND, false, 0);

            // The origin defaults to the NPC's method_33571 position; the direction comes only
            // from the request's pitch and yaw.
            class_243 origin = request.origin() == null ? request.npc().method_33571() : request.origin();
            class_243 direction = normalizedDirection(request);
            AmmoItem projectileAmmo = firstProjectileAmmo(gun, mode);
            descriptorNanos = System.nanoTime() - descriptorStarted;
            // The shot is hitscan exactly when no enabled projectile ammo is found for the mode.
            hitScanShot = projectileAmmo == null;
            boolean fired;
            if (hitScanShot) {
                PointBlankHitscanBatch.BatchResult batch =
                        fireHitScan(level, gun, mode, request, origin, direction);
                metrics = batch.metrics();
                // A hitscan shot counts as fired whether or not any ray hit something.
                fired = true;
            } else {
                fired = fireProjectile(level, projectileAmmo, request, origin, direction);
            }
            if (!fired) {
                PointBlankPerformanceMonitor.record(hitScanShot, metrics, descriptorNanos,
                        0L, 0L, System.nanoTime() - shotStarted);
                // A failed projectile spawn leaves the ammo untouched and reports the unchanged
                // count.
                return new ManagedGunShotResult(ManagedGunShotResult.Status.FAILED, false, loaded);
            }
            long soundStarted = System.nanoTime();
            // The sound plays only after a successful fire and before ammo is deducted.
            playFireSound(gun, request);
            long soundNanos = System.nanoTime() - soundStarted;
            // Exactly one round is used per shot, however many pellets the mode traces.
            int remaining = Math.max(0, loaded - 1);
            long ammoStarted = System.nanoTime();
            GunItem.setAmmo(request.stack(), mode, remaining);
            inspectCache.invalidate(request.stack());
            long ammoNanos = System.nanoTime() - ammoStarted;
            PointBlankPerformanceMonitor.record(hitScanShot, metrics, descriptorNanos,
                    ammoNanos, soundNanos, System.nanoTime() - shotStarted);
            return new ManagedGunShotResult(ManagedGunShotResult.Status.FIRED, true, remaining);
        } catch (Throwable throwable) {
            PointBlankPerformanceMonitor.record(hitScanShot, metrics, descriptorNanos,
                    0L, 0L, System.nanoTime() - shotStarted);
            // After an exception the reported count comes from a fresh inspect, and the warning is
            // rate-limited per NPC.
            ManagedGunInfo info = inspect(request.stack());
            warnShotFailure(request, throwable);
            return new ManagedGunShotResult(ManagedGunShotResult.Status.FAILED, false, info.loadedRounds());
        }
    }

    private PointBlankHitscanBatch.BatchResult fireHitScan(class_3218 level, GunItem gun,
            FireModeInstance mode, ManagedGunShotRequest request, class_243 origin,
            class_243 direction) throws ReflectiveOperationException {
        PointBlankPelletPolicy.Pattern pellets =
                PointBlankPelletPolicy.resolve(mode.getPelletCount(), mode.getPelletSpread());
        // nativeMaxDistance is kept apart from traceDistance because the damage falloff uses the
        // gun's own range, not the adjusted trace length.
        double nativeMaxDistance =
                Math.max(1.0, FireModeFeature.getMaxShootingDistance(request.stack()));
        double traceDistance = PointBlankHitscanRangePolicy.effectiveDistance(
                nativeMaxDistance,
                request.directTarget(),
                PointBlankHitscanRangePolicy.distanceToTarget(origin, request.target()),
                PointBlankHitscanRangePolicy.targetExtent(request.target()));
        PointBlankHitscanBatch.BatchResult batch = PointBlankHitscanBatch.trace(
                level,
                request.npc(),
                origin,
                direction,
                traceDistance,
                pellets.rayCount(),
                pellets.spread(),
                request.randomSeed(),
                cachedBlockPredicate(destroyPredicateCache, destroyBlockPredicate, gun),
                cachedBlockPredicate(passThroughPredicateCache,
                        passThroughBlockPredicate, gun));
        for (class_239 result : batch.hits()) {
            if (result instanceof class_3966 entityHit) {
                // Only entity hits take damage here; every entity hit in the batch is handled on
                // its own.
                hurtHitScanEntity(gun, request, entityHit, nativeMaxDistance);
            } else if (result instanceof class_3965 && gun.getExplosion() != null) {
                // Block hits of explosive guns are left without extra handling.
            }
        }
        // Blocks the batch marked as destroyed are broken with the NPC passed as the actor.
        for (class_2338 pos : batch.destroyedBlocks()) {
            VanillaRuntimeAccess.destroyBlock(level, pos, true, request.npc());
        }
        return batch;
    }

    private static void hurtHitScanEntity(GunItem gun, ManagedGunShotRequest request,
                                          class_3966 hit, double maxDistance) {
        class_1297 entity = VanillaRuntimeAccess.entity(hit);
        // Explosive guns hand the hit entirely to the gun's own hurtEntity, skipping custom
        // damage, headshot and falloff.
        if (gun.getExplosion() != null) {
            gun.hurtEntity(request.npc(), hit, null, request.stack());
            return;
        }
        final float damage;
        if (request.customDamageEnabled()) {
            // Custom damage is clamped to the range 0 to 4096 and bypasses the headshot, falloff
            // and modifiers.
            damage = (float) Math.max(0.0, Math.min(4096.0, request.customDamage()));
        } else {
            double nativeDamage = FireModeFeature.getDamage(request.stack());
            if (entity instanceof class_1309 living
                    && HitScan.isHeadshot(living, VanillaRuntimeAccess.location(hit))) {
                // The headshot check applies only to class_1309 targets and uses the hit location.
                nativeDamage *= Config.headshotDamageModifier;
            }
            class_243 location = VanillaRuntimeAccess.location(hit);
            double dx = VanillaRuntimeAccess.x(location) - request.npc().method_23317();
            double dy = VanillaRuntimeAccess.y(location) - request.npc().method_23318();
            double dz = VanillaRuntimeAccess.z(location) - request.npc().method_23321();
            // Distance is measured from the NPC's position, not from the shot origin.
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // The falloff is 1 minus the sixth power of half the distance ratio. With a range of
            // 100, 100 blocks gives 1 - 0.5^6 = 0.984 and 200 blocks gives 0. Past twice the range
            // the clamp below makes damage 0, and the range is floored at 1.
            double falloff = 1.0 - Math.pow(distance / Math.max(1.0, maxDistance) * 0.5, 6.0);
            nativeDamage *= Math.max(0.0, Math.min(1.0, falloff));
            nativeDamage *= DamageFeature.getHitScanDamageModifier(request.stack());
            nativeDamage *= Config.hitscanDamageModifier;
            // The final damage is clamped to the range 0 to 4096 before being passed to
            // PointBlankDamagePolicy.
            damage = (float) Math.max(0.0, Math.min(4096.0, nativeDamage));
        }
        PointBlankDamagePolicy.hurtHitScan(request.npc(), entity, damage);
    }

    private static boolean fireProjectile(class_3218 level, AmmoItem ammo, ManagedGunShotRequest request,
                                          class_243 origin, class_243 direction) {
        ProjectileLike projectile = ammo.createProjectile(
                request.npc(),
                VanillaRuntimeAccess.x(origin),
                VanillaRuntimeAccess.y(origin),
                VanillaRuntimeAccess.z(origin));
        // The projectile must also be a class_1297 so it can be spawned and keyed by its
        // method_5667 UUID.
        if (projectile == null || !(projectile instanceof class_1297 entity)) return false;
        // The current rotation is saved here, and the finally block restores it even if launching
        // throws.
        float oldYaw = request.npc().method_36454();
        float oldPitch = request.npc().method_36455();
        final float pitch;
        final float yaw;
        pitch = request.pitch();
        yaw = request.yaw();
        try {
            // Temporarily turn the NPC to the requested rotation so the projectile launches along it.
            request.npc().method_36456(yaw);
            request.npc().method_36457(pitch);
            projectile.launchAtLookTarget(request.npc(), 0.0, request.randomSeed());
        } finally {
            request.npc().method_36456(oldYaw);
            request.npc().method_36457(oldPitch);
        }
        boolean customDamage = request.customDamageEnabled();
        if (customDamage) {
            // The entry is stored before method_8649 so it already exists once the entity is in
            // the level; it is dropped again if spawning fails.
            CUSTOM_PROJECTILE_DAMAGE.put(entity.method_5667(),
                    (float) Math.max(0.0, Math.min(4096.0, request.customDamage())));
        }
        boolean spawned = level.method_8649(entity);
        if (!spawned && customDamage) CUSTOM_PROJECTILE_DAMAGE.remove(entity.method_5667());
        return spawned;
    }

    /**
     * Replaces the incoming amount only when the direct damage entity is a ProjectileLike with a
     * stored entry; all other damage passes unchanged.
     */
    private static void onLivingHurt(LivingIncomingDamageEvent event) {
        if (event == null || event.getSource() == null) return;
        class_1297 direct = directDamageEntity(event);
        if (!(direct instanceof ProjectileLike)) return;
        Float damage = CUSTOM_PROJECTILE_DAMAGE.get(direct.method_5667());
        if (damage != null) event.setAmount(damage);
    }

    /**
     * Removing the entry when a projectile leaves the level keeps the map from holding finished
     * projectiles.
     */
    private static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event != null && event.getEntity() instanceof ProjectileLike) {
            CUSTOM_PROJECTILE_DAMAGE.remove(event.getEntity().method_5667());
        }
    }

    /**
     * Tries two method names on the damage source in order, and the first one returning a
     * class_1297 wins. Returns null when neither resolves to one.
     */
    private static class_1297 directDamageEntity(LivingIncomingDamageEvent event) {
        for (String name : new String[]{"getDirectEntity", "m_7640_"}) {
            try {
                Method method = WarfareReflection.getMethod(event.getSource().getClass(), name);
                Object value = method.invoke(event.getSource());
                if (value instanceof class_1297 entity) return entity;
            } catch (ReflectiveOperationException ignored) {
                // try the next name
            }
        }
        return null;
    }

    /**
     * Plays at the NPC's position with pitch 1.0 in category class_3419.field_15248. It is skipped
     * when there is no sound or the volume is 0 or less.
     */
    private static void playFireSound(GunItem gun, ManagedGunShotRequest request) {
        NativeFireSound fireSound = resolveFireSound(gun, request.stack());
        if (fireSound.sound() != null && fireSound.volume() > 0.0F) {
            request.npc().method_37908().method_43128(null, request.npc().method_23317(),
                    request.npc().method_23318(), request.npc().method_23321(),
                    fireSound.sound(), class_3419.field_15248, fireSound.volume(), 1.0F);
        }
    }

    /**
     * The stack's SoundFeature descriptor takes precedence; the gun's own fire sound and volume
     * are used when there is no descriptor or its supplier yields null.
     */
    private static NativeFireSound resolveFireSound(GunItem gun, class_1799 stack) {
        class_3414 sound = null;
        float volume = 0.0F;
        SoundFeature.SoundDescriptor descriptor = SoundFeature.getFireSoundAndVolume(stack);
        if (descriptor != null && descriptor.soundSupplier() != null) {
            sound = descriptor.soundSupplier().get();
            volume = descriptor.volume();
        }
        if (sound == null) {
            sound = gun.getFireSound();
            volume = gun.getFireSoundVolume();
        }
        return new NativeFireSound(sound, volume);
    }

    /**
     * A null predicate is replaced by one that always returns false and cached like any other, so
     * the getter is invoked only on a gun's first use.
     */
    private static Predicate<class_2248> cachedBlockPredicate(
            Map<GunItem, Predicate<class_2248>> cache, Method method, GunItem gun)
            throws ReflectiveOperationException {
        Predicate<class_2248> cached = cache.get(gun);
        if (cached != null) return cached;
        @SuppressWarnings("unchecked")
        Predicate<class_2248> resolved = (Predicate<class_2248>) method.invoke(gun);
        Predicate<class_2248> safe = resolved == null ? ignored -> false : resolved;
        cache.put(gun, safe);
        return safe;
    }

    /**
     * Uses the stack's selected mode, then the first listed mode, and returns null when neither
     * exists.
     */
    private static FireModeInstance selectedMode(class_1799 stack) {
        FireModeInstance selected = GunItem.getFireModeInstance(stack);
        if (selected != null) return selected;
        List<FireModeInstance> modes = GunItem.getFireModes(stack);
        return modes == null || modes.isEmpty() ? null : modes.get(0);
    }

    /**
     * Takes the mode's actual ammo, falling back to the gun's compatible ammo when that list is
     * null or empty. It returns the first non-null entry that is enabled and has a projectile, and
     * null means the shot is hitscan.
     */
    private static AmmoItem firstProjectileAmmo(GunItem gun, FireModeInstance mode) {
        List<AmmoItem> candidates = mode.getActualAmmo();
        if (candidates == null || candidates.isEmpty()) candidates = gun.getCompatibleAmmo();
        if (candidates == null) return null;
        for (AmmoItem ammo : candidates) {
            if (ammo != null && ammo.isHasProjectile() && ammo.isEnabled()) return ammo;
        }
        return null;
    }

    private static class_243 normalizedDirection(ManagedGunShotRequest request) {
        return VanillaRuntimeAccess.directionFromRotation(request.pitch(), request.yaw());
    }

    /**
     * Allows one log line per NPC every 5000 ms: a failure at 1000 logs and sets 6000, and
     * failures before 6000 are silent.
     */
    private static void warnShotFailure(ManagedGunShotRequest request, Throwable throwable) {
        long now = System.currentTimeMillis();
        UUID npcId = request.npc().method_5667();
        Long next = NEXT_WARNING_MS.get(npcId);
        if (next != null && now < next) return;
        NEXT_WARNING_MS.put(npcId, now + 5000L);
        TaczNpcFireMod.warn("PointBlank 2.1 shot failed gun=" + class_7923.field_41178.method_10221(request.stack().method_7909())
                + " cause=" + throwable.getClass().getName() + ": " + throwable.getMessage());
    }

    /**
     * Pairs the resolved fire sound with its volume for playFireSound.
     */
    private record NativeFireSound(class_3414 sound, float volume) {}
}
