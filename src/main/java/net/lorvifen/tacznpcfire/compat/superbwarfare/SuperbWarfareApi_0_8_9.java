/*
 * Adapts SuperbWarfare guns to the managed NPC firing interface: it reads gun stacks through
 * GunData, reports reload times, keeps a gun's mechanical state ticking, and fires one shot per
 * request while checking that loaded ammo really fell. initialize confirms by reflection that the
 * needed GunData members and a projectile damage setter exist, and stores the setter and an
 * optional shooter getter in static fields. registerRuntimeHooks then subscribes once to
 * projectile join, shoot and reload events, and forwards native shots and reloads to the
 * observation bus. fireOneShot hands custom damage to the join listener through a thread-local
 * that is set just before shoot and removed after it. Per-entity throttle times live in weak maps,
 * so an entry goes away once its entity is no longer referenced.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

import com.atsuishio.superbwarfare.api.event.ReloadEvent;
import com.atsuishio.superbwarfare.api.event.ShootEvent;
import com.atsuishio.superbwarfare.data.gun.FireMode;
import com.atsuishio.superbwarfare.data.gun.FireModeInfo;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.GunType;
import com.atsuishio.superbwarfare.data.gun.value.IntValue;
import com.atsuishio.superbwarfare.entity.goal.GunShootGoal;
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.item.gun.GunGeoItem;
import com.atsuishio.superbwarfare.item.gun.GunItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.tacznpcfire.ManagedGunCategory;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.compat.VanillaRuntimeAccess;
import net.lorvifen.tacznpcfire.weapon.ManagedGunInfo;
import net.lorvifen.tacznpcfire.weapon.ManagedGunObservationBus;
import net.lorvifen.tacznpcfire.weapon.ManagedGunReloadKind;
import net.lorvifen.tacznpcfire.weapon.ManagedGunShotRequest;
import net.lorvifen.tacznpcfire.weapon.ManagedGunShotResult;
import net.lorvifen.warfare.fabric.event.EntityJoinLevelEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

/**
 * Adapter for the SuperbWarfare 0.8.9 ABI.
 */
public final class SuperbWarfareApi_0_8_9 implements SuperbWarfareApi {
    /**
     * Returned unchanged by abiVersion.
     */
    private static final String ABI = "superbwarfare-0.8.9/0.8.9.1";

    /**
     * Holds item id strings, or "unknown"; because add returns true only for a new key, each id
     * gets one warning for the life of the process.
     */
    private static final Set<String> LOGGED_UNSUPPORTED_GUNS = ConcurrentHashMap.newKeySet();
    /**
     * Holds the earliest time in ms at which each mob may be scanned again; the synchronized
     * wrapper is needed because a WeakHashMap on its own is not thread-safe.
     */
    private static final Map<class_1308, Long> NEXT_GOAL_SUPPRESSION_MS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds the earliest time in ms at which each entity may log another mechanical warning,
     * spaced 5000 ms apart.
     */
    private static final Map<class_1297, Long> NEXT_MECHANICAL_WARNING_MS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Read and written only while holding the class lock in registerRuntimeHooks.
     */
    private static boolean runtimeHooksRegistered;
    /**
     * Set by initialize to whichever projectile class resolved; onProjectileJoin calls isInstance
     * on it, so initialize must run before any pending damage is set.
     */
    private static Class<?> projectileDamageType;
    private static java.lang.reflect.Method projectileSetDamage;
    /**
     * Stays null when the fallback projectile class is used; onProjectileJoin then reads the owner
     * through method_24921 of class_1676 instead.
     */
    private static java.lang.reflect.Method legacyProjectileShooter;

    /**
     * Lives only for the span of one data.shoot call on the firing thread, which lets
     * onProjectileJoin tell projectiles spawned by that call apart from all others.
     */
    private static final ThreadLocal<PendingProjectileDamage> PENDING_PROJECTILE_DAMAGE = new ThreadLocal<>();

    /**
     * Pairs the firing NPC's UUID with the already clamped damage value.
     */
    private record PendingProjectileDamage(UUID ownerUuid, float damage) {}

    @Override
    public String abiVersion() {
        return ABI;
    }

    @Override
    public boolean available() {
        return true;
    }

    @Override
    public void initialize() {
        // Fails fast with IllegalStateException when the mixin status check rejects the installed
        // version, before any reflection runs.
        if (!SuperbWarfareMixinStatus.latestAbiVerified()) {
            throw new IllegalStateException("unsupported SuperbWarfare ABI: " + SuperbWarfareMixinStatus.compatibilityDetail());
        }
        requireMethod(GunData.class, "from", class_1799.class);
        // Tries CustomDamageProjectile first and also looks up getShooter on ProjectileEntity;
        // only a missing class switches to IBulletProperties. A missing getShooter is not a
        // ClassNotFoundException, so it reaches the outer catch and aborts initialize.
        try {
            try {
                projectileDamageType = WarfareReflection.forName(
                        "com.atsuishio.superbwarfare.entity.projectile.CustomDamageProjectile");
                legacyProjectileShooter = WarfareReflection.getMethod(ProjectileEntity.class, "getShooter");
            } catch (ClassNotFoundException newerProjectileApi) {
                projectileDamageType = WarfareReflection.forName(
                        "com.atsuishio.superbwarfare.entity.projectile.IBulletProperties");
            }
            // setDamage(float) is resolved on whichever type was chosen and later invoked on each
            // matching projectile.
            projectileSetDamage = WarfareReflection.getMethod(projectileDamageType, "setDamage", float.class);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Unsupported SuperbWarfare projectile damage API", exception);
        }
        // These checks only prove that the members exist and throw if any is missing; fireOneShot
        // calls the five-argument shoot overload that takes a class_243 direction.
        requireMethod(GunData.class, "canShoot", class_1297.class);
        requireMethod(GunData.class, "countBackupAmmo", class_1297.class);
        requireField(GunData.class, "virtualAmmo", IntValue.class);
        requireMethod(
                GunData.class,
                "shoot",
                class_1297.class,
                double.class,
                boolean.class,
                UUID.class);
        requireMethod(
                GunData.class,
                "shoot",
                class_1297.class,
                double.class,
                boolean.class,
                UUID.class,
                class_243.class);
    }

    @Override
    public void registerRuntimeHooks() {
        // Locking the class makes the check and the set of the flag one atomic step, so concurrent
        // calls cannot register the listeners twice.
        synchronized (SuperbWarfareApi_0_8_9.class) {
            if (runtimeHooksRegistered) {
                return;
            }
            runtimeHooksRegistered = true;
            WarfarePlatform.EVENT_BUS.addListener(SuperbWarfareApi_0_8_9::onProjectileJoin);
            WarfarePlatform.EVENT_BUS.addListener(SuperbWarfareApi_0_8_9::onNativeShootPost);
            WarfarePlatform.EVENT_BUS.addListener(SuperbWarfareApi_0_8_9::onNativeReloadPost);
        }
    }

    /**
     * The sound hook runs for every non-null event, before the filter; publishShot runs only for a
     * class_1309 shooter in a class_3218 level with non-null data.
     */
    private static void onNativeShootPost(ShootEvent.Post event) {
        if (event != null) {
            // The shoot handler passes 0 here, and the reload handler passes 1.
            TaczNpcFireMod.emitNativeEntitySound(event.getShooter(), 0);
        }
        if (event == null
                || !(event.getShooter() instanceof class_1309 shooter)
                || !(event.getLevel() instanceof class_3218)
                || event.getData() == null) {
            return;
        }
        ManagedGunObservationBus.publishShot(shooter, event.getData().stack());
    }

    /**
     * Mirrors the shoot handler, but the level is taken from the entity through method_37908
     * rather than from the event.
     */
    private static void onNativeReloadPost(ReloadEvent.Post event) {
        if (event != null) {
            TaczNpcFireMod.emitNativeEntitySound(event.getEntity(), 1);
        }
        if (event == null
                || !(event.getEntity() instanceof class_1309 entity)
                || !(entity.method_37908() instanceof class_3218)
                || event.getData() == null) {
            return;
        }
        ManagedGunObservationBus.publishReload(entity, event.getData().stack());
    }

    @Override
    public boolean isGun(class_1799 stack) {
        // A null stack, one for which method_7960 is true, or an item that is not a GunItem is not
        // a gun.
        return stack != null && !stack.method_7960() && stack.method_7909() instanceof GunItem;
    }

    @Override
    public boolean isSupportedGun(class_1799 stack) {
        return inspectGun(stack).supported();
    }

    @Override
    public SuperbGunInfo inspectGun(class_1799 stack) {
        if (!isGun(stack)) {
            return SuperbGunInfo.unavailable();
        }
        try {
            // GunData is built on the stack returned by method_46651(1) rather than on the
            // caller's stack, and the result is never saved.
            class_1799 copy = stack.method_46651(1);
            GunData data = GunData.from(copy);
            data.initialize();
            // Melee-only and special-fire guns count as unavailable, matching the UNSUPPORTED
            // result that fireOneShot returns for them.
            if (data.meleeOnly() || data.item.useSpecialFireProcedure(data)) {
                return SuperbGunInfo.unavailable();
            }
            FireModeInfo fireModeInfo = data.selectedFireModeInfo();
            FireMode mode = fireModeInfo == null ? null : fireModeInfo.mode;
            GunType type = data.get(GunProp.GUN_TYPE);
            // An RPM below 1 or a non-numeric RPM becomes 1, a missing fire mode gives "",
            // negative ammo becomes 0, and a null gun type passes "" to fromSuperbTypeName; any
            // throwable gives unavailable.
            return new SuperbGunInfo(
                    true,
                    positiveInt(data.get(GunProp.RPM), 1),
                    mode == null ? "" : mode.name(),
                    Math.max(0, data.ammo.get()),
                    ManagedGunCategory.fromSuperbTypeName(type == null ? "" : type.name()));
        } catch (Throwable ignored) {
            return SuperbGunInfo.unavailable();
        }
    }

    @Override
    public ManagedGunInfo inspect(class_1799 stack) {
        // Support and loaded ammo come from inspectGun, and a second GunData is built only to read
        // the magazine size.
        SuperbGunInfo info = inspectGun(stack);
        if (!info.supported()) {
            return ManagedGunInfo.unavailable(adapterId());
        }
        // A null registry id is reported as "superbwarfare:unknown".
        class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
        int capacity = 1;
        try {
            GunData data = GunData.from(stack.method_46651(1));
            data.initialize();
            // A non-numeric magazine size, or any throwable, leaves the capacity at 1, and values
            // below 1 are raised to 1.
            capacity = positiveInt(data.get(GunProp.MAGAZINE), 1);
        } catch (Throwable ignored) {
            // Falls back to a capacity of one.
        }
        return new ManagedGunInfo(
                adapterId(),
                true,
                itemId == null ? "superbwarfare:unknown" : itemId.toString(),
                info.rpm(),
                info.fireMode(),
                info.loadedAmmo(),
                capacity,
                info.category());
    }

    @Override
    public long nativeReloadDurationMs(class_1309 npc, class_1799 stack, ManagedGunReloadKind kind) {
        if (!isGun(stack)) {
            return -1L;
        }
        try {
            GunData data = GunData.from(stack.method_46651(1));
            data.initialize();
            // A null or UNKNOWN kind is resolved from the current ammo: with 0 rounds it becomes
            // EMPTY and reads EMPTY_RELOAD_TIME, and with 5 rounds it becomes TACTICAL and reads
            // NORMAL_RELOAD_TIME.
            ManagedGunReloadKind resolvedKind = kind == null || kind == ManagedGunReloadKind.UNKNOWN
                    ? Math.max(0, data.ammo.get()) <= 0
                            ? ManagedGunReloadKind.EMPTY : ManagedGunReloadKind.TACTICAL
                    : kind;
            Object reloadTime = data.get(resolvedKind == ManagedGunReloadKind.EMPTY
                    ? GunProp.EMPTY_RELOAD_TIME : GunProp.NORMAL_RELOAD_TIME);
            int ticks = reloadTime instanceof Number number ? number.intValue() : 0;
            // Ticks become milliseconds at 50 ms each, so 40 ticks gives 2000 ms; a zero, negative
            // or non-numeric time gives -1, as do a non-gun stack and any throwable.
            return ticks > 0 ? ticks * 50L : -1L;
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    @Override
    public boolean isRenderableGun(class_1799 stack) {
        return isGun(stack) && stack.method_7909() instanceof GunGeoItem;
    }

    @Override
    public boolean sameGun(class_1799 left, class_1799 right) {
        // Only the registry ids are compared, so two stacks of the same gun item match whatever
        // data they carry.
        if (!isGun(left) || !isGun(right)) {
            return false;
        }
        class_2960 leftId = class_7923.field_41178.method_10221(left.method_7909());
        class_2960 rightId = class_7923.field_41178.method_10221(right.method_7909());
        return leftId != null && leftId.equals(rightId);
    }

    @Override
    public class_1799 createValidatedGunStack(class_2960 itemId) {
        if (itemId == null) {
            // field_8037 is returned both for a null id and for an id whose item is not a GunItem.
            return class_1799.field_8037;
        }
        class_1792 item = class_7923.field_41178.method_10223(itemId);
        if (!(item instanceof GunItem)) {
            return class_1799.field_8037;
        }
        class_1799 stack = new class_1799(item);
        GunData data = GunData.from(stack);
        // The new stack is initialized, its virtualAmmo is zeroed and the data is saved, so the
        // stack leaves with its gun data written; exceptions here are not caught.
        data.initialize();
        data.virtualAmmo.set(0);
        data.save();
        return stack;
    }

    @Override
    public boolean isVehicle(class_1297 entity) {
        return entity instanceof VehicleEntity;
    }

    @Override
    public class_1297 findHostileVehicle(class_1309 npc, double range) {
        return SuperbVehicleRecognition.findHostileVehicle(npc, range);
    }

    @Override
    public boolean isHostileVehicleForNpc(class_1309 npc, class_1297 vehicle) {
        return SuperbVehicleRecognition.isHostileVehicleForNpc(npc, vehicle);
    }

    @Override
    public class_243 vehicleAimPoint(class_1297 vehicle) {
        return SuperbVehicleRecognition.aimPoint(vehicle);
    }

    @Override
    public boolean isVehicleAiEnabled(class_1297 entity) {
        // Always false in this adapter.
        return false;
    }

    @Override
    public SuperbVehicleCrewAction vehicleCrewAction(class_1309 entity) {
        return SuperbVehicleRecognition.actionFor(entity);
    }

    @Override
    public void suppressCompetingGunGoal(class_1308 mob) {
        if (mob == null) {
            return;
        }
        // Scans run at most once a second per mob: a call at 10000 ms sets the next check to
        // 11000, and earlier calls return at once. The time is stored before the attempt, so a
        // failed scan also waits.
        long now = System.currentTimeMillis();
        Long nextCheck = NEXT_GOAL_SUPPRESSION_MS.get(mob);
        if (nextCheck != null && now < nextCheck) {
            return;
        }
        NEXT_GOAL_SUPPRESSION_MS.put(mob, now + 1000L);
        try {
            // invokeNoArg returns null when field_6201 is null; any result that is not a
            // Collection ends the scan quietly.
            Object availableValue = invokeNoArg(mob.field_6201, "m_148105_", "getAvailableGoals");
            if (!(availableValue instanceof Collection<?> available)) {
                return;
            }
            // The loop runs over a copy so that removeGoal does not change the collection being
            // iterated.
            for (Object wrapped : new ArrayList<>(available)) {
                Object goal = invokeNoArg(wrapped, "m_26015_", "getGoal");
                if (goal instanceof GunShootGoal) {
                    invokeOneArg(mob.field_6201, goal, "m_25363_", "removeGoal");
                }
            }
        } catch (Throwable throwable) {
            // Errors are logged rather than thrown, and the one-second throttle limits how often
            // they repeat per mob.
            TaczNpcFireMod.warn("SuperbWarfare GunShootGoal suppression failed for entity "
                    + mob.method_5628() + ": " + throwable.getMessage());
        }
    }

    @Override
    public void tickMechanicalState(class_1309 npc, class_1799 stack) {
        // Unlike inspectGun, this works on the caller's stack itself and saves into it.
        if (npc == null || !isGun(stack)) {
            return;
        }
        try {
            GunData data = GunData.from(stack);
            data.initialize();
            // virtualAmmo is zeroed before the tick, and the bolt starts only when shouldStartBolt
            // reports it is needed.
            data.virtualAmmo.set(0);
            data.tick(npc, true);
            if (data.shouldStartBolt()) {
                data.startBolt();
            }
            data.save();
        } catch (Throwable throwable) {
            // Failures are logged through the per-entity 5000 ms throttle and never thrown.
            warnMechanicalFailure(npc, "tick", stack, throwable);
        }
    }

    @Override
    public boolean setLoadedRounds(class_1799 stack, int loadedRounds) {
        if (!isGun(stack)) {
            return false;
        }
        try {
            GunData data = GunData.from(stack);
            data.initialize();
            // The requested count is clamped to [0, capacity]: with a 30-round magazine, 45
            // becomes 30 and -3 becomes 0; a non-numeric magazine size gives a capacity of 1.
            int capacity = positiveInt(data.get(GunProp.MAGAZINE), 1);
            data.ammo.set(Math.max(0, Math.min(capacity, loadedRounds)));
            data.virtualAmmo.set(0);
            data.save();
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }

    @Override
    public ManagedGunShotResult fireOneShot(ManagedGunShotRequest request) {
        // A null request, a null NPC, a non-gun stack or a level that is not a class_3218 gives
        // unavailable before any gun data is touched.
        if (request == null
                || request.npc() == null
                || !isGun(request.stack())
                || !(request.npc().method_37908() instanceof class_3218)) {
            return ManagedGunShotResult.unavailable();
        }
        try {
            GunData data = GunData.from(request.stack());
            data.initialize();
            // Each early return saves first, so the state written by initialize is kept on the
            // stack.
            if (data.meleeOnly() || data.item.useSpecialFireProcedure(data)) {
                data.save();
                warnUnsupportedOnce(request.stack());
                return new ManagedGunShotResult(ManagedGunShotResult.Status.UNSUPPORTED, false,
                        Math.max(0, data.ammo.get()));
            }
            // Clear virtual ammo so that only the loaded rounds are spent.
            data.virtualAmmo.set(0);
            int beforeAmmo = data.ammo.get();
            if (beforeAmmo <= 0) {
                data.save();
                return new ManagedGunShotResult(ManagedGunShotResult.Status.NO_LOADED_ROUND, false, 0);
            }
            // Any refusal from canShoot is reported as COOLDOWN, together with the current clamped
            // ammo.
            if (!data.canShoot(request.npc())) {
                data.save();
                return new ManagedGunShotResult(ManagedGunShotResult.Status.COOLDOWN, false,
                        Math.max(0, data.ammo.get()));
            }
            class_243 direction = VanillaRuntimeAccess.directionFromRotation(request.pitch(), request.yaw());
            // Damage is clamped to [0, 4096] before it is stored, so 5000 becomes 4096 and -2
            // becomes 0; with custom damage off, nothing is stored and onProjectileJoin does
            // nothing.
            if (request.customDamageEnabled()) {
                PENDING_PROJECTILE_DAMAGE.set(new PendingProjectileDamage(
                        request.npc().method_5667(),
                        (float) Math.max(0.0D, Math.min(4096.0D, request.customDamage()))));
            }
            try {
                // The spread argument is 0.0; without a target, the NPC's own UUID is passed in
                // its place.
                data.shoot(
                        request.npc(),
                        0.0D,
                        false,
                        request.target() == null ? request.npc().method_5667() : request.target().method_5667(),
                        direction);
            } finally {
                // The finally block clears the pending damage even when shoot throws, so later
                // projectile joins on this thread are left alone.
                PENDING_PROJECTILE_DAMAGE.remove();
            }
            data.save();
            int remaining = Math.max(0, data.ammo.get());
            // A shot counts only if loaded ammo fell: before 5 and after 4 gives FIRED, while
            // before 5 and after 5 logs a postcondition failure and gives FAILED.
            if (remaining >= beforeAmmo) {
                warnMechanicalFailure(request.npc(), "shot-postcondition", request.stack(),
                        new IllegalStateException("native ammo did not decrease: before="
                                + beforeAmmo + ", after=" + remaining));
                return new ManagedGunShotResult(ManagedGunShotResult.Status.FAILED, false, remaining);
            }
            return new ManagedGunShotResult(ManagedGunShotResult.Status.FIRED, true, remaining);
        } catch (Throwable throwable) {
            // This is the only result that reports -1 rounds; every other path clamps the count to
            // 0 or more.
            warnMechanicalFailure(request.npc(), "shot", request.stack(), throwable);
            return new ManagedGunShotResult(ManagedGunShotResult.Status.FAILED, false, -1);
        }
    }

    private static void onProjectileJoin(EntityJoinLevelEvent event) {
        // Returns at once unless this thread is inside fireOneShot's shoot call with custom
        // damage; levels whose field_9236 is true are also skipped.
        PendingProjectileDamage pending = PENDING_PROJECTILE_DAMAGE.get();
        if (pending == null || event == null || event.getLevel().field_9236) {
            return;
        }
        if (!projectileDamageType.isInstance(event.getEntity())) {
            return;
        }
        // The owner of a ProjectileEntity is read through the reflective getShooter when that
        // getter was found; other projectiles are read through method_24921 of class_1676.
        class_1297 owner = null;
        if (event.getEntity() instanceof ProjectileEntity superbProjectile && legacyProjectileShooter != null) {
            try {
                owner = (class_1297) legacyProjectileShooter.invoke(superbProjectile);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Could not read SuperbWarfare projectile owner", exception);
            }
        } else if (event.getEntity() instanceof class_1676 vanillaProjectile) {
            owner = vanillaProjectile.method_24921();
        }
        // Only projectiles owned by the firing NPC are changed, so any other projectile spawned
        // during the call keeps its own damage.
        if (owner == null || !pending.ownerUuid().equals(owner.method_5667())) {
            return;
        }
        try {
            // A reflective failure is rethrown as IllegalStateException rather than being ignored.
            projectileSetDamage.invoke(event.getEntity(), pending.damage());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not set SuperbWarfare projectile damage", exception);
        }
        if (event.getEntity() instanceof ProjectileEntity superbProjectile) {
            // ProjectileEntity instances also get headShot 1.0F and bypassArmorRate 0.0F; other
            // projectile types only have their damage set.
            superbProjectile.headShot(1.0F);
            superbProjectile.bypassArmorRate(0.0F);
        }
    }

    /**
     * Logs once per item id, with "unknown" shared by empty stacks and stacks without an id.
     */
    private static void warnUnsupportedOnce(class_1799 stack) {
        class_2960 id = stack == null || stack.method_7960() ? null : class_7923.field_41178.method_10221(stack.method_7909());
        String key = id == null ? "unknown" : id.toString();
        if (LOGGED_UNSUPPORTED_GUNS.add(key)) {
            TaczNpcFireMod.warn(
                    "SuperbWarfare managed gun is unsupported because it uses melee-only or special-fire behavior: "
                            + key);
        }
    }

    private static void warnMechanicalFailure(class_1297 entity, String phase,
                                              class_1799 stack, Throwable throwable) {
        // Warnings are throttled to one per entity every 5000 ms: a warning at 20000 blocks the
        // next until 25000; a null entity is never throttled.
        long now = System.currentTimeMillis();
        if (entity != null) {
            Long next = NEXT_MECHANICAL_WARNING_MS.get(entity);
            if (next != null && now < next) {
                return;
            }
            NEXT_MECHANICAL_WARNING_MS.put(entity, now + 5000L);
        }
        class_2960 id = stack == null || stack.method_7960()
                ? null : class_7923.field_41178.method_10221(stack.method_7909());
        TaczNpcFireMod.warn("SuperbWarfare managed " + phase + " failed gun=" + (id == null ? "unknown" : id)
                + " cause=" + (throwable == null ? "unknown"
                : throwable.getClass().getName() + ": " + throwable.getMessage()));
    }

    private static String limit(String value, int maxLength) {
        String clean = value == null ? "" : value;
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    private static double clamp(double value, double min, double max, double fallback) {
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
    }

    /**
     * A Number is truncated and raised to at least 1, so 2.9 gives 2 and 0 or -5 give 1; a
     * non-number gives the fallback, itself raised to at least 1.
     */
    private static int positiveInt(Object value, int fallback) {
        if (value instanceof Number number) {
            return Math.max(1, number.intValue());
        }
        return Math.max(1, fallback);
    }

    /**
     * Turns a missing member into an IllegalStateException naming owner#name, which initialize
     * lets propagate.
     */
    private static java.lang.reflect.Method requireMethod(Class<?> owner, String name, Class<?>... parameters) {
        try {
            return WarfareReflection.getMethod(owner, name, parameters);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "unsupported SuperbWarfare ABI: missing " + WarfareReflection.name(owner) + "#" + name,
                    exception);
        }
    }

    private static java.lang.reflect.Field requireField(Class<?> owner, String name, Class<?> expectedType) {
        try {
            java.lang.reflect.Field field = WarfareReflection.getField(owner, name);
            // The field type must match exactly, so a subtype or supertype of IntValue is rejected
            // as a mismatch.
            if (!expectedType.equals(field.getType())) {
                throw new IllegalStateException("unsupported SuperbWarfare ABI: field type mismatch "
                        + WarfareReflection.name(owner) + "#" + name);
            }
            return field;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "unsupported SuperbWarfare ABI: missing " + WarfareReflection.name(owner) + "#" + name,
                    exception);
        }
    }

    /**
     * Tries each name in order and invokes the first one that resolves; only NoSuchMethodException
     * moves on to the next name, while errors from invoke itself propagate. A null target returns
     * null, and when no name resolves, a NoSuchMethodException naming the class is thrown.
     */
    private static Object invokeNoArg(Object target, String... names) throws ReflectiveOperationException {
        if (target == null) {
            return null;
        }
        for (String name : names) {
            try {
                java.lang.reflect.Method method = WarfareReflection.getMethod(target.getClass(), name);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (NoSuchMethodException ignored) {
                // Try the next name.
            }
        }
        throw new NoSuchMethodException(target.getClass().getName());
    }

    /**
     * Scans the public methods for one whose WarfareReflection name equals a candidate and whose
     * parameter count is one, and invokes the first match without checking its parameter type; a
     * null target or value does nothing.
     */
    private static void invokeOneArg(Object target, Object value, String... names) throws ReflectiveOperationException {
        if (target == null || value == null) {
            return;
        }
        for (String name : names) {
            for (java.lang.reflect.Method method : target.getClass().getMethods()) {
                if (WarfareReflection.name(method).equals(name) && method.getParameterCount() == 1) {
                    method.setAccessible(true);
                    method.invoke(target, value);
                    return;
                }
            }
        }
        throw new NoSuchMethodException(target.getClass().getName());
    }
}
