/*
 * Lets an NPC fire PointBlank guns without a player. `inspect` builds a `ManagedGunInfo` from the
 * selected fire mode and caches it per stack, and any ammo change clears that cache entry.
 * `fireOneShot` checks the mode and loaded rounds, then either traces a hitscan batch or spawns a
 * projectile. It then plays the fire sound, takes one round and records timings. Custom projectile
 * damage sits in a static UUID map that the listeners from `registerRuntimeHooks` apply on hurt
 * and drop on level leave, so that method must be called before custom projectile damage takes
 * effect.
 */
package net.lorvifen.tacznpcfire.compat.pointblank;

import com.vicmatskiv.pointblank.Config;
import com.vicmatskiv.pointblank.entity.ProjectileLike;
import com.vicmatskiv.pointblank.feature.DamageFeature;
import com.vicmatskiv.pointblank.feature.FireModeFeature;
import com.vicmatskiv.pointblank.feature.SoundFeature;
import com.vicmatskiv.pointblank.item.AmmoItem;
import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;
import com.vicmatskiv.pointblank.util.HitScan;

import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.lorvifen.tacznpcfire.ManagedGunCategory;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.compat.VanillaRuntimeAccess;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapter;
import net.lorvifen.tacznpcfire.weapon.ManagedGunInfo;
import net.lorvifen.tacznpcfire.weapon.ManagedGunReloadKind;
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

public final class PointBlankManagedGunAdapter_1_11_1 implements ManagedGunAdapter {
    /**
     * Returned by `abiVersion` and tied to the PointBlank release this adapter is written against.
     */
    private static final String ABI = "pointblank-1.11.1";
    // Damage overrides for spawned projectiles, keyed by projectile UUID.
    private static final Map<UUID, Float> CUSTOM_PROJECTILE_DAMAGE = new ConcurrentHashMap<>();
    /**
     * Per-NPC time in milliseconds before which `warnShotFailure` stays silent.
     */
    private static final Map<UUID, Long> NEXT_WARNING_MS = new ConcurrentHashMap<>();
    /**
     * Static and read only under the class lock, so every adapter instance together adds the two
     * listeners just once.
     */
    private static boolean damageHooksRegistered;

    /**
     * Non-public `GunItem` getter for the block-destroy predicate, opened with `setAccessible` and
     * called per gun in `cachedBlockPredicate`.
     */
    private final Method destroyBlockPredicate;
    private final Method passThroughBlockPredicate;
    private final PointBlankInspectCache inspectCache = new PointBlankInspectCache();
    /**
     * Keyed by identity because each gun is one registered item instance shared by all its stacks.
     */
    private final Map<GunItem, Predicate<class_2248>> destroyPredicateCache = new IdentityHashMap<>();
    private final Map<GunItem, Predicate<class_2248>> passThroughPredicateCache = new IdentityHashMap<>();

    /**
     * The two `getMethod` calls whose results are thrown away serve as presence checks, so
     * construction can end in `ReflectiveOperationException` when the PointBlank build lacks them.
     */
    public PointBlankManagedGunAdapter_1_11_1() throws ReflectiveOperationException {
        WarfareReflection.getMethod(GunItem.class, "getFireModeInstance", class_1799.class);
        WarfareReflection.getMethod(GunItem.class, "setAmmo", class_1799.class, FireModeInstance.class, int.class);
        destroyBlockPredicate = WarfareReflection.getDeclaredMethod(
                GunItem.class, "getDestroyBlockByHitScanPredicate"
        );
        passThroughBlockPredicate = WarfareReflection.getDeclaredMethod(
                GunItem.class, "getPassThroughBlocksByHitScanPredicate"
        );
        destroyBlockPredicate.setAccessible(true);
        passThroughBlockPredicate.setAccessible(true);
    }

    @Override
    public void registerRuntimeHooks() {
        // Locks on the class rather than the instance because the flag and the listeners are
        // shared across all instances.
        synchronized (PointBlankManagedGunAdapter_1_11_1.class) {
            if (!damageHooksRegistered) {
                damageHooksRegistered = true;
                WarfarePlatform.EVENT_BUS.addListener(PointBlankManagedGunAdapter_1_11_1::onLivingHurt);
                WarfarePlatform.EVENT_BUS.addListener(PointBlankManagedGunAdapter_1_11_1::onEntityLeave);
            }
        }
    }

    @Override public String adapterId() { return "pointblank"; }
    @Override public String abiVersion() { return ABI; }
    @Override public boolean available() { return true; }

    @Override
    public boolean isGun(class_1799 stack) {
        // A null stack, an empty stack or a non-gun item all count as not a gun.
        return stack != null && !stack.method_7960() && stack.method_7909() instanceof GunItem;
    }

    @Override
    public ManagedGunInfo inspect(class_1799 stack) {
        if (!isGun(stack)) return ManagedGunInfo.unavailable(adapterId());
        // A cached entry is returned before any PointBlank call; the entry is cleared wherever
        // this adapter changes ammo, so the loaded rounds stay current.
        ManagedGunInfo cached = inspectCache.get(stack);
        if (cached != null) return cached;
        try {
            GunItem gun = (GunItem) stack.method_7909();
            FireModeInstance mode = selectedMode(stack);
            // The unavailable results on this path and in the catch are not cached, so the next
            // call tries again.
            if (!gun.isEnabled() || mode == null) return ManagedGunInfo.unavailable(adapterId());
            class_2960 itemId = class_7923.field_41178.method_10221(gun);
            // Only the PISTOL animation maps to PISTOL; every other animation type is treated as
            // RIFLE.
            ManagedGunCategory category = gun.getAnimationType() == GunItem.AnimationType.PISTOL
                    ? ManagedGunCategory.PISTOL : ManagedGunCategory.RIFLE;
            // The mode's RPM wins if positive, else the gun's, floored at 1: mode 0 and gun 600
            // gives 600, both 0 gives 1. Loaded rounds are floored at 0, capacity at 1, and the
            // registry id falls back to the gun name.
            ManagedGunInfo info = new ManagedGunInfo(
                    adapterId(), true, itemId == null ? gun.getName() : itemId.toString(),
                    Math.max(1, mode.getRpm() > 0 ? mode.getRpm() : gun.getRpm()),
                    String.valueOf(mode.getType()), Math.max(0, GunItem.getAmmo(stack, mode)),
                    Math.max(1, gun.getMaxAmmoCapacity(stack, mode)), category
            );
            inspectCache.put(stack, info);
            return info;
        } catch (Throwable throwable) {
            return ManagedGunInfo.unavailable(adapterId());
        }
    }

    @Override
    public long nativeReloadDurationMs(class_1309 npc, class_1799 stack, ManagedGunReloadKind kind) {
        if (!isGun(stack)) return -1L;
        try {
            GunItem gun = (GunItem) stack.method_7909();
            long totalMs = 0L;
            // Adds the cooldown of every reload phase, with negatives counted as 0; `kind` is not
            // consulted. Phases of 500, 1200 and 300 give 2000.
            for (GunItem.ReloadPhase phase : GunItem.ReloadPhase.values()) {
                totalMs += Math.max(0L, gun.getReloadingCooldownTime(phase, npc, null, stack));
            }
            // A total of zero is reported as -1, the same value used for non-guns and failures.
            return totalMs > 0L ? totalMs : -1L;
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    @Override
    public boolean sameGun(class_1799 left, class_1799 right) {
        // Compares only the item, so two stacks of one gun with different ammo or state count as
        // the same gun.
        return isGun(left) && isGun(right) && left.method_7909() == right.method_7909();
    }

    @Override
    public class_1799 createValidatedGunStack(class_2960 itemId) {
        // A null id, an unknown id, a non-gun item or a gun that `inspect` rejects all give the
        // empty stack.
        class_1792 item = itemId == null ? null : class_7923.field_41178.method_10223(itemId);
        if (!(item instanceof GunItem)) return class_1799.field_8037;
        class_1799 stack = new class_1799(item);
        return inspect(stack).supported() ? stack : class_1799.field_8037;
    }

    @Override
    public boolean setLoadedRounds(class_1799 stack, int loadedRounds) {
        if (!isGun(stack)) return false;
        try {
            GunItem gun = (GunItem) stack.method_7909();
            FireModeInstance mode = selectedMode(stack);
            if (mode == null) return false;
            // Clamps against the live capacity: with capacity 30, a request of 45 stores 30 and a
            // request of -3 stores 0.
            int capacity = Math.max(1, gun.getMaxAmmoCapacity(stack, mode));
            GunItem.setAmmo(stack, mode, Math.max(0, Math.min(capacity, loadedRounds)));
            // The cached info holds the loaded count, so it must be dropped after writing ammo.
            inspectCache.invalidate(stack);
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }

    @Override
    public ManagedGunShotResult fireOneShot(ManagedGunShotRequest request) {
        // The pattern binds the server world; an NPC in a client world returns unavailable.
        if (request == null || request.npc() == null
                || !(request.npc().method_37908() instanceof class_3218 level)
                || !isGun(request.stack())) return ManagedGunShotResult.unavailable();
        long shotStarted = System.nanoTime();
        long descriptorNanos = 0L;
        boolean hitScanShot = false;
        // Stays empty on the projectile path; only a hitscan batch supplies metrics.
        PointBlankHitscanBatch.Metrics metrics = PointBlankHitscanBatch.Metrics.empty();
        GunItem gun = (GunItem) request.stack().method_7909();
        try {
            long descriptorStarted = System.nanoTime();
            FireModeInstance mode = selectedMode(request.stack());
            // UNSUPPORTED reports -1 rounds, unlike the other statuses, which report a real count.
            if (mode == null || !gun.isEnabled()) return new ManagedGunShotResult(ManagedGunShotResult.Status.UNSUPPORTED, false, -1);
            int loaded = Math.max(0, GunItem.getAmmo(request.stack(), mode));
            if (loaded <= 0) return new ManagedGunShotResult(ManagedGunShotResult.Status.NO_LOADED_ROUND, false, 0);
            class_243 origin = request.origin() == null ? request.npc().method_33571() : request.origin();
            class_243 direction = normalizedDirection(request);
            AmmoItem projectileAmmo = firstProjectileAmmo(gun, mode);
            descriptorNanos = System.nanoTime() - descriptorStarted;
            // Hitscan is chosen exactly when no enabled projectile ammo is found for the mode or
            // the gun.
            hitScanShot = projectileAmmo == null;
            boolean fired;
            if (hitScanShot) {
                PointBlankHitscanBatch.BatchResult batch = fireHitScan(level, gun, mode, request, origin, direction);
                metrics = batch.metrics();
                // A hitscan shot counts as fired even if no ray hit anything.
                fired = true;
            } else {
                fired = fireProjectile(level, projectileAmmo, request, origin, direction);
            }
            if (!fired) {
                PointBlankPerformanceMonitor.record(hitScanShot, metrics, descriptorNanos, 0L, 0L,
                        System.nanoTime() - shotStarted);
                // A failed spawn consumes no ammo and reports the count as it was.
                return new ManagedGunShotResult(ManagedGunShotResult.Status.FAILED, false, loaded);
            }
            long soundStarted = System.nanoTime();
            playFireSound(gun, request);
            long soundNanos = System.nanoTime() - soundStarted;
            // One round per call, however many pellet rays the mode traces.
            int remaining = Math.max(0, loaded - 1);
            long ammoStarted = System.nanoTime();
            GunItem.setAmmo(request.stack(), mode, remaining);
            inspectCache.invalidate(request.stack());
            long ammoNanos = System.nanoTime() - ammoStarted;
            PointBlankPerformanceMonitor.record(hitScanShot, metrics, descriptorNanos, ammoNanos,
                    soundNanos, System.nanoTime() - shotStarted);
            return new ManagedGunShotResult(ManagedGunShotResult.Status.FIRED, true, remaining);
        } catch (Throwable throwable) {
            PointBlankPerformanceMonitor.record(hitScanShot, metrics, descriptorNanos, 0L, 0L,
                    System.nanoTime() - shotStarted);
            // Re-reads the count through `inspect`, which may answer from the cache if nothing
            // cleared it.
            int loaded = inspect(request.stack()).loadedRounds();
            warnShotFailure(request, throwable);
            return new ManagedGunShotResult(ManagedGunShotResult.Status.FAILED, false, loaded);
        }
    }

    private PointBlankHitscanBatch.BatchResult fireHitScan(
            class_3218 level, GunItem gun, FireModeInstance mode,
            ManagedGunShotRequest request, class_243 origin, class_243 direction
    ) throws ReflectiveOperationException {
        // Turns the mode's pellet count and spread into the number of rays and their spread for
        // the batch trace.
        PointBlankPelletPolicy.Pattern pellets = PointBlankPelletPolicy.resolve(
                mode.getPelletCount(), mode.getPelletSpread()
        );
        double nativeMaxDistance = Math.max(1.0D, FireModeFeature.getMaxShootingDistance(request.stack()));
        // The trace length starts from the native range, floored at 1, and may be adjusted by the
        // target's distance and extent when the request aims at a direct target.
        double traceDistance = PointBlankHitscanRangePolicy.effectiveDistance(
                nativeMaxDistance, request.directTarget(),
                PointBlankHitscanRangePolicy.distanceToTarget(origin, request.target()),
                PointBlankHitscanRangePolicy.targetExtent(request.target())
        );
        // Both predicates come from the per-gun caches, so only the first shot of each gun calls
        // the reflective getters.
        PointBlankHitscanBatch.BatchResult batch = PointBlankHitscanBatch.trace(
                level, request.npc(), origin, direction, traceDistance, pellets.rayCount(),
                pellets.spread(), request.randomSeed(),
                cachedBlockPredicate(destroyPredicateCache, destroyBlockPredicate, gun),
                cachedBlockPredicate(passThroughPredicateCache, passThroughBlockPredicate, gun)
        );
        for (class_239 result : batch.hits()) {
            if (result instanceof class_3966 entityHit) {
                hurtHitScanEntity(gun, request, entityHit, nativeMaxDistance);
            } else if (result instanceof class_3965
                    && gun.getExplosion() != null) {
            }
        }
        // Blocks are broken only after the whole batch has been traced, so every ray in the batch
        // traced the same unbroken world.
        for (class_2338 pos : batch.destroyedBlocks()) {
            VanillaRuntimeAccess.destroyBlock(level, pos, true, request.npc());
        }
        return batch;
    }

    private static void hurtHitScanEntity(
            GunItem gun, ManagedGunShotRequest request, class_3966 hit, double maxDistance
    ) {
        class_1297 entity = VanillaRuntimeAccess.entity(hit);
        // Guns with an explosion hand the hit to PointBlank's own `hurtEntity` and skip both
        // custom damage and falloff.
        if (gun.getExplosion() != null) {
            gun.hurtEntity(request.npc(), hit, null, request.stack());
            return;
        }
        final float damage;
        if (request.customDamageEnabled()) {
            // Custom damage skips headshot, falloff and modifiers and is only clamped to the range
            // 0 to 4096.
            damage = (float) Math.max(0.0D, Math.min(4096.0D, request.customDamage()));
        } else {
            double nativeDamage = FireModeFeature.getDamage(request.stack());
            if (entity instanceof class_1309 living
                    && HitScan.isHeadshot(living, VanillaRuntimeAccess.location(hit))) {
                nativeDamage *= Config.headshotDamageModifier;
            }
            class_243 location = VanillaRuntimeAccess.location(hit);
            // Distance is measured from the NPC's position, not from the shot origin.
            double dx = VanillaRuntimeAccess.x(location) - request.npc().method_23317();
            double dy = VanillaRuntimeAccess.y(location) - request.npc().method_23318();
            double dz = VanillaRuntimeAccess.z(location) - request.npc().method_23321();
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Distance falloff: negligible up close, drops steeply towards twice the max distance.
            double falloff = 1.0D - Math.pow(distance / Math.max(1.0D, maxDistance) * 0.5D, 6.0D);
            // Beyond twice the max distance the falloff goes negative and is clamped to 0 here, so
            // the hit does no damage.
            nativeDamage *= Math.max(0.0D, Math.min(1.0D, falloff));
            nativeDamage *= DamageFeature.getHitScanDamageModifier(request.stack());
            nativeDamage *= Config.hitscanDamageModifier;
            // The headshot, falloff, hitscan and config modifiers are all applied before this
            // final clamp to 4096.
            damage = (float) Math.max(0.0D, Math.min(4096.0D, nativeDamage));
        }
        PointBlankDamagePolicy.hurtHitScan(request.npc(), entity, damage);
    }

    private static boolean fireProjectile(
            class_3218 level, AmmoItem ammo, ManagedGunShotRequest request,
            class_243 origin, class_243 direction
    ) {
        ProjectileLike projectile = ammo.createProjectile(
                request.npc(), VanillaRuntimeAccess.x(origin),
                VanillaRuntimeAccess.y(origin), VanillaRuntimeAccess.z(origin)
        );
        // A projectile that is not an entity cannot be spawned, so the shot fails and consumes no
        // ammo.
        if (!(projectile instanceof class_1297 entity)) return false;
        float oldYaw = request.npc().method_36454();
        float oldPitch = request.npc().method_36455();
        final float pitch;
        final float yaw;
        pitch = request.pitch();
        yaw = request.yaw();
        // Temporarily aim the shooter along the requested rotation so the projectile launches that way.
        try {
            request.npc().method_36456(yaw);
            request.npc().method_36457(pitch);
            // `launchAtLookTarget` works from the shooter's current rotation, which is why the
            // rotation is swapped in first; `finally` restores it even if the launch throws.
            projectile.launchAtLookTarget(
                    request.npc(),
                    0.0D, request.randomSeed()
            );
        } finally {
            request.npc().method_36456(oldYaw);
            request.npc().method_36457(oldPitch);
        }
        boolean customDamage = request.customDamageEnabled();
        if (customDamage) {
            // Stored before spawning so the entry exists for any hit from then on, and removed
            // again below if the spawn is refused.
            CUSTOM_PROJECTILE_DAMAGE.put(
                    entity.method_5667(),
                    (float) Math.max(0.0D, Math.min(4096.0D, request.customDamage()))
            );
        }
        // Returns whether the world accepted the entity; that decides the shot's FIRED or FAILED
        // status.
        boolean spawned = level.method_8649(entity);
        if (!spawned && customDamage) CUSTOM_PROJECTILE_DAMAGE.remove(entity.method_5667());
        return spawned;
    }

    private static void onLivingHurt(LivingIncomingDamageEvent event) {
        if (event == null || event.getSource() == null) return;
        class_1297 direct = directDamageEntity(event);
        // Only damage whose direct source is a PointBlank projectile is considered; all other
        // damage passes unchanged.
        if (!(direct instanceof ProjectileLike)) return;
        Float damage = CUSTOM_PROJECTILE_DAMAGE.get(direct.method_5667());
        // Projectiles without an entry keep their native damage; those with one have the amount
        // replaced outright.
        if (damage != null) event.setAmount(damage);
    }

    private static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event != null && event.getEntity() instanceof ProjectileLike) {
            // Removing on leave keeps the map limited to projectiles still in a level.
            CUSTOM_PROJECTILE_DAMAGE.remove(event.getEntity().method_5667());
        }
    }

    private static class_1297 directDamageEntity(LivingIncomingDamageEvent event) {
        // Tries each name in turn, and the first that returns an entity wins; reflective failures
        // move on, and null means neither worked.
        for (String name : new String[]{"getDirectEntity", "m_7640_"}) {
            try {
                Method method = WarfareReflection.getMethod(event.getSource().getClass(), name);
                Object value = method.invoke(event.getSource());
                if (value instanceof class_1297 entity) return entity;
            } catch (ReflectiveOperationException ignored) {}
        }
        return null;
    }

    private static void playFireSound(GunItem gun, ManagedGunShotRequest request) {
        NativeFireSound fireSound = resolveFireSound(gun, request.stack());
        // A missing sound or a volume of zero or below means the shot is silent.
        if (fireSound.sound() == null || fireSound.volume() <= 0.0F) return;
        request.npc().method_37908().method_43128(null,
                request.npc().method_23317(), request.npc().method_23318(),
                request.npc().method_23321(), fireSound.sound(), class_3419.field_15248,
                fireSound.volume(), 1.0F);
    }

    private static NativeFireSound resolveFireSound(GunItem gun, class_1799 stack) {
        class_3414 sound = null;
        float volume = 0.0F;
        // The feature descriptor's sound is preferred; the gun's own sound and volume are used
        // when the descriptor or its supplier is missing or yields null.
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

    private record NativeFireSound(class_3414 sound, float volume) {}

    private static Predicate<class_2248> cachedBlockPredicate(
            Map<GunItem, Predicate<class_2248>> cache, Method method, GunItem gun
    ) throws ReflectiveOperationException {
        Predicate<class_2248> cached = cache.get(gun);
        if (cached != null) return cached;
        // A null predicate from the getter is replaced with one that is always false and cached,
        // so later calls never reflect again.
        @SuppressWarnings("unchecked") Predicate<class_2248> resolved = (Predicate<class_2248>) method.invoke(gun);
        Predicate<class_2248> safe = resolved == null ? state -> false : resolved;
        cache.put(gun, safe);
        return safe;
    }

    private static FireModeInstance selectedMode(class_1799 stack) {
        // Falls back to the first listed fire mode, and null only when the stack has no modes at
        // all.
        FireModeInstance selected = GunItem.getFireModeInstance(stack);
        if (selected != null) return selected;
        var modes = GunItem.getFireModes(stack);
        return modes == null || modes.isEmpty() ? null : modes.get(0);
    }

    private static AmmoItem firstProjectileAmmo(GunItem gun, FireModeInstance mode) {
        // The mode's actual ammo is used, or the gun's compatible ammo if that list is null or
        // empty. The first enabled ammo with a projectile wins, and null sends the shot down the
        // hitscan path.
        var candidates = mode.getActualAmmo();
        if (candidates == null || candidates.isEmpty()) candidates = gun.getCompatibleAmmo();
        if (candidates != null) {
            for (AmmoItem ammo : candidates) {
                if (ammo != null && ammo.isHasProjectile() && ammo.isEnabled()) return ammo;
            }
        }
        return null;
    }

    private static class_243 normalizedDirection(ManagedGunShotRequest request) {
        return VanillaRuntimeAccess.directionFromRotation(request.pitch(), request.yaw());
    }

    private static void warnShotFailure(ManagedGunShotRequest request, Throwable throwable) {
        long now = System.currentTimeMillis();
        UUID npcId = request.npc().method_5667();
        Long next = NEXT_WARNING_MS.get(npcId);
        if (next != null && now < next) return;
        // Allows one warning per NPC every five seconds: a failure at 0 ms logs, one at 3000 ms is
        // skipped, one at 5000 ms logs again.
        NEXT_WARNING_MS.put(npcId, now + 5_000L);
        TaczNpcFireMod.warn("PointBlank 1.11 shot failed gun="
                + class_7923.field_41178.method_10221(request.stack().method_7909())
                + " cause=" + throwable.getClass().getName() + ": " + throwable.getMessage());
    }
}
