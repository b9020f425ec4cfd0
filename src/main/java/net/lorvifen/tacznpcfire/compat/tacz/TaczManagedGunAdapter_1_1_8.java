/*
 * Lets NPC entities load, aim and fire TaCZ guns by driving TaCZ's own gun operator for that
 * entity, rather than spawning projectiles itself. Stacks are inspected, built and refilled
 * through the IGun API, while reload times, charge settings, bolt type and fire modes are read
 * from the gun's common data by reflection, so a missing method yields null and a fallback value.
 * tickMechanicalState and fireOneShot share a per-NPC RuntimeState: on a weapon change both redraw
 * and reinitialise the operator, then rebind the current-gun supplier, aim and clear sprint.
 * fireOneShot then shoots, emulating charge where the gun has charge data, and recovers from bolt,
 * stuck-draw and reload states. Nearly every failure is caught and turned into an unavailable, -1,
 * false or FAILED result.
 */
package net.lorvifen.tacznpcfire.compat.tacz;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ReloadState;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.entity.shooter.ShooterDataHolder;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.modifier.AttachmentPropertyManager;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.DwMercenaryAmmoOptions;
import net.lorvifen.tacznpcfire.ManagedGunCategory;
import net.lorvifen.tacznpcfire.TaczNpcFireConfig;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapter;
import net.lorvifen.tacznpcfire.weapon.ManagedGunInfo;
import net.lorvifen.tacznpcfire.weapon.ManagedGunMagazinePolicy;
import net.lorvifen.tacznpcfire.weapon.ManagedGunReloadKind;
import net.lorvifen.tacznpcfire.weapon.ManagedGunShotRequest;
import net.lorvifen.tacznpcfire.weapon.ManagedGunShotResult;
import net.lorvifen.warfare.fabric.platform.ServerLifecycleHooks;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_5455;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * TaCZ compatibility adapter that drives NPC guns through the native TaCZ operator API.
 */
public final class TaczManagedGunAdapter_1_1_8 implements ManagedGunAdapter {
    /**
     * Reported by abiVersion as the ABI identifier this adapter implements.
     */
    private static final String ABI = "tacz-shared-mechanical-api";
    /**
     * Resolved once when the class initialises; it is null when TaCZ lacks the holder class or its
     * setCurrentGunItem(Supplier) method, and class initialisation fails if the method exists but
     * cannot be accessed.
     */
    private static final MethodHandle CURRENT_GUN_SETTER = findCurrentGunSetter();

    /**
     * Per-NPC mechanical state; weak keys let an entry go once nothing else holds the entity, and
     * the synchronized wrapper serialises map calls such as computeIfAbsent, though not access to
     * the RuntimeState fields.
     */
    private final Map<class_1309, RuntimeState> runtimeByNpc = Collections.synchronizedMap(new WeakHashMap<>());
    @Override public String adapterId() { return "tacz"; }
    @Override public String abiVersion() { return ABI; }
    @Override public boolean available() { return true; }
    /**
     * A null or empty stack is rejected before TaCZ is asked for its IGun view.
     */
    @Override public boolean isGun(class_1799 stack) { return stack != null && !stack.method_7960() && IGun.getIGunOrNull(stack) != null; }

    @Override
    public ManagedGunInfo inspect(class_1799 stack) {
        // Stacks that are null or not TaCZ guns report the unavailable info for this adapter id.
        IGun gun = stack == null ? null : IGun.getIGunOrNull(stack);
        if (gun == null) return ManagedGunInfo.unavailable(adapterId());
        try {
            String id = String.valueOf(gun.getGunId(stack));
            // A gun with no common index gives an empty type string, which is still passed to the
            // category mapping together with the id.
            String taczType = TimelessAPI.getCommonGunIndex(gun.getGunId(stack)).map(CommonGunIndex::getType).orElse("");
            // RPM is floored at 1, so a gun reporting 0 or a negative rate shows as 1; any
            // exception while reading the fields yields the unavailable info instead.
            return new ManagedGunInfo(adapterId(), true, id, Math.max(1, gun.getRPM(stack)),
                    String.valueOf(gun.getFireMode(stack)), loadedRounds(gun, stack), magazineCapacity(gun, stack),
                    ManagedGunCategory.fromTaczTypeName(taczType, id));
        } catch (Throwable ignored) { return ManagedGunInfo.unavailable(adapterId()); }
    }

    @Override
    public long nativeReloadDurationMs(class_1309 npc, class_1799 stack, ManagedGunReloadKind requestedKind) {
        IGun gun = stack == null ? null : IGun.getIGunOrNull(stack);
        if (gun == null) return -1L;
        try {
            // An explicit kind is honoured unless it is null or UNKNOWN; otherwise an empty
            // magazine (0 loaded rounds) selects EMPTY and any loaded round selects TACTICAL.
            ManagedGunReloadKind kind = requestedKind != null && requestedKind != ManagedGunReloadKind.UNKNOWN
                    ? requestedKind
                    : (loadedRounds(gun, stack) <= 0 ? ManagedGunReloadKind.EMPTY : ManagedGunReloadKind.TACTICAL);
            // Each reflective step returns null on a null target or a missing method, so a broken
            // chain ends in the -1 fallback of numberValue rather than an exception.
            Object reload = invokeNoArg(commonGunData(gun, stack), "getReloadData");
            Object feed = invokeNoArg(reload, "getFeed");
            Object cooldown = invokeNoArg(reload, "getCooldown");
            String methodName = kind == ManagedGunReloadKind.EMPTY ? "getEmptyTime" : "getTacticalTime";
            double feedSeconds = numberValue(invokeNoArg(feed, methodName), -1.0F);
            double cooldownSeconds = numberValue(invokeNoArg(cooldown, methodName), -1.0F);
            // Use the longer of feed and cooldown rather than their sum.
            double seconds = Math.max(feedSeconds, cooldownSeconds);
            // NaN, infinite or non-positive times mean no usable native duration and are reported
            // as -1.
            if (!Double.isFinite(seconds) || seconds <= 0.0D) return -1L;
            // Seconds are rounded up to whole milliseconds: 2.35 s gives 2350 ms and 0.0004 s
            // gives 1 ms, never 0.
            return Math.max(1L, (long) Math.ceil(seconds * 1000.0D));
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    @Override
    public boolean sameGun(class_1799 left, class_1799 right) {
        // Only the gun ids are compared, as strings, so two stacks of one gun with different ammo
        // or attachments count as the same gun; a null or non-gun stack on either side gives
        // false.
        IGun leftGun = left == null ? null : IGun.getIGunOrNull(left);
        IGun rightGun = right == null ? null : IGun.getIGunOrNull(right);
        if (leftGun == null || rightGun == null) return false;
        return String.valueOf(leftGun.getGunId(left)).equals(String.valueOf(rightGun.getGunId(right)));
    }

    @Override
    public class_1799 createValidatedGunStack(class_2960 weaponItemId) {
        // A null id yields field_8037 rather than a stack.
        if (weaponItemId == null) return class_1799.field_8037;
        try {
            // Build through the TaCZ builder and keep the stack only if it inspects as a supported gun.
            class_1799 stack = GunItemBuilder.create()
                    .setId(weaponItemId)
                    .setCount(1)
                    .setAmmoCount(0)
                    .setAmmoInBarrel(false)
                    .build(registryAccess());
            return inspect(stack).supported() ? stack : class_1799.field_8037;
        } catch (Throwable ignored) {
            // Any exception from the builder or the registry lookup also yields field_8037.
            return class_1799.field_8037;
        }
    }

    /**
     * Uses the running server's registries when there is one, otherwise a registry access built
     * from class_7923.field_41167, so stacks can be built with no server.
     */
    private static class_5455 registryAccess() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? class_5455.method_40302(class_7923.field_41167) : server.method_30611();
    }

    @Override
    public boolean setLoadedRounds(class_1799 stack, int loadedRounds) {
        IGun gun = stack == null ? null : IGun.getIGunOrNull(stack);
        if (gun == null) return false;
        try {
            // The request is clamped into 0..capacity: with capacity 30, 45 becomes 30 and -5
            // becomes 0.
            int maxAmmo = Math.max(0, Math.min(magazineCapacity(gun, stack), loadedRounds));
            gun.setCurrentAmmoCount(stack, maxAmmo);
            // A round is chambered only when something is loaded and the gun is not open-bolt, so
            // open-bolt guns always end with an empty barrel.
            gun.setBulletInBarrel(stack, maxAmmo > 0 && !isOpenBolt(gun, stack));
            if (gun.useDummyAmmo(stack) || gun.useInventoryAmmo(stack)) {
                // The dummy maximum is raised to fit the new count but never lowered: a maximum of
                // 20 with 30 loaded becomes 30, while 10 loaded keeps 20.
                gun.setMaxDummyAmmoAmount(stack, Math.max(maxAmmo, gun.getMaxDummyAmmoAmount(stack)));
                gun.setDummyAmmoAmount(stack, maxAmmo);
            }
            return true;
        } catch (Throwable ignored) { return false; }
    }

    @Override
    public void tickMechanicalState(class_1309 npc, class_1799 stack) {
        // Non-gun stacks and a null NPC are ignored, so no state is created for them.
        if (npc == null || !isGun(stack)) return;
        IGun gun = IGun.getIGunOrNull(stack);
        // State is obtained outside the try so the catch can throttle its warning against the same
        // NPC entry.
        RuntimeState state = runtimeByNpc.computeIfAbsent(npc, ignored -> new RuntimeState());
        try {
            IGunOperator operator = IGunOperator.fromLivingEntity(npc);
            // The supplier captures this exact stack object, so the operator reads and mutates the
            // NPC's real stack.
            Supplier<class_1799> supplier = () -> stack;
            String weaponId = String.valueOf(gun.getGunId(stack));
            // A fresh state holds an empty id, so unless the gun id prints as empty the first tick
            // for an NPC runs this block, as does every later change of gun id.
            if (!weaponId.equals(state.weaponId)) {
                operator.initialData();
                operator.draw(supplier);
                AttachmentPropertyManager.postChangeEvent(npc, stack);
                // Recording the id after the draw makes later ticks skip the redraw, and also
                // clears charge, bolt and draw timers left from the previous weapon.
                state.resetForWeapon(weaponId);
            }
            // The supplier is rebound on every tick, not just on weapon change, so the holder
            // always points at the stack passed this time.
            bindCurrentGun(operator.getDataHolder(), supplier);
            operator.aim(true);
            suppressSprint(npc, operator);
            ensureSupportedFireMode(gun, stack);
        } catch (Throwable throwable) {
            warnThrottled(state, "TACZ mechanical tick failed npc=" + npc.method_5628() + " gun=" + safeGunId(gun, stack), throwable);
        }
    }

    @Override
    public boolean isNativeProjectileDamageSource(Object damageSource) {
        if (damageSource == null) return false;
        try {
            // TaCZ's damage-type class is found by name on every call; if it or its BULLETS_TAG
            // field is missing, the catch reports false.
            Class<?> modDamageTypes = Class.forName("com.tacz.guns.init.ModDamageTypes");
            Object bullets = modDamageTypes.getField("BULLETS_TAG").get(null);
            // Finds the public boolean method that takes exactly the tag's type, whatever its
            // mapped name, and lets the first match decide the result.
            for (Method method : damageSource.getClass().getMethods()) {
                if (method.getParameterCount() != 1 || method.getReturnType() != boolean.class
                        || method.getParameterTypes()[0] != bullets.getClass()) continue;
                Object result = method.invoke(damageSource, bullets);
                return result instanceof Boolean matched && matched;
            }
            return false;
        } catch (Throwable ignored) { return false; }
    }

    @Override
    public ManagedGunShotResult fireOneShot(ManagedGunShotRequest request) {
        // A null request, a null NPC or a non-gun stack gives the unavailable result without
        // touching the operator.
        if (request == null || request.npc() == null || !isGun(request.stack())) return ManagedGunShotResult.unavailable();
        IGun gun = IGun.getIGunOrNull(request.stack());
        int before = loadedRounds(gun, request.stack());
        // The shot is refused only when both the magazine count is 0 and the barrel is empty, so a
        // chambered round alone can still fire.
        if (before <= 0 && !gun.hasBulletInBarrel(request.stack())) {
            return new ManagedGunShotResult(ManagedGunShotResult.Status.NO_LOADED_ROUND, false, 0);
        }
        RuntimeState state = runtimeByNpc.computeIfAbsent(request.npc(), ignored -> new RuntimeState());
        try {
            IGunOperator operator = IGunOperator.fromLivingEntity(request.npc());
            Supplier<class_1799> supplier = request::stack;
            String weaponId = String.valueOf(gun.getGunId(request.stack()));
            // Same first-use and weapon-change setup as tickMechanicalState, so a shot works even
            // if the gun was never ticked.
            if (!weaponId.equals(state.weaponId)) {
                operator.initialData();
                operator.draw(supplier);
                AttachmentPropertyManager.postChangeEvent(request.npc(), request.stack());
                state.resetForWeapon(weaponId);
            }
            bindCurrentGun(operator.getDataHolder(), supplier);
            operator.aim(true);
            ensureSupportedFireMode(gun, request.stack());

            float pitch = request.pitch();
            float yaw = request.yaw();
            ShootResult result = ShootResult.UNKNOWN_FAIL;
            // Up to three attempts, repeating only while TaCZ reports IS_SPRINTING; sprint is
            // cleared again before each attempt.
            for (int i = 0; i < 3; i++) {
                suppressSprint(request.npc(), operator);
                // A TaczShotDamage is opened with the request's custom-damage settings for each
                // attempt and closed when shootNative returns or throws.
                try (TaczShotDamage damage = TaczShotDamage.open(
                        request.npc(), request.customDamageEnabled(), request.customDamage())) {
                    // The wall-clock time passed here feeds the uncharged shot timestamp, while
                    // shootNative reads TaczClock itself for charge timing.
                    result = shootNative(operator, gun, request.stack(), pitch, yaw, state,
                            System.currentTimeMillis(), request.scheduledShotTimeMs());
                }
                if (result != ShootResult.IS_SPRINTING) break;
            }
            long now = System.currentTimeMillis();
            // Any other result restarts the stuck-draw timer, so it only measures an unbroken run
            // of IS_DRAWING results.
            if (result != ShootResult.IS_DRAWING) {
                state.drawWaitStartedMs = 0L;
            }
            // Bolting is rate-limited to once per 50 ms; lastBoltMs starts at 0, so the first
            // NEED_BOLT after a weapon reset bolts at once.
            if (result == ShootResult.NEED_BOLT && now - state.lastBoltMs >= MECHANICAL_RETRY_MS) {
                operator.bolt();
                state.lastBoltMs = now;
            } else if (result == ShootResult.IS_DRAWING) {
                // TaczClock is used here because releaseStuckDrawIfTimedOut stores and compares
                // drawWaitStartedMs on that clock.
                releaseStuckDrawIfTimedOut(request.npc(), operator, gun, request.stack(), state, TaczClock.nowMillis());
            } else if (result == ShootResult.IS_RELOADING
                    && (loadedRounds(gun, request.stack()) > 0 || gun.hasBulletInBarrel(request.stack()))) {
                // Cancel a native reload while rounds are still loaded.
                cancelNativeReload(operator);
            }
            // Every blocking operator state is grouped as COOLDOWN, NO_AMMO maps to
            // NO_LOADED_ROUND, and anything else, including UNKNOWN_FAIL, is FAILED.
            ManagedGunShotResult.Status status = switch (result) {
                case SUCCESS -> ManagedGunShotResult.Status.FIRED;
                case NO_AMMO -> ManagedGunShotResult.Status.NO_LOADED_ROUND;
                case COOL_DOWN, NEED_BOLT, IS_DRAWING, IS_RELOADING, IS_BOLTING, IS_SPRINTING -> ManagedGunShotResult.Status.COOLDOWN;
                default -> ManagedGunShotResult.Status.FAILED;
            };
            // Rounds are re-read after the shot so the result reports what the native shot
            // consumed.
            return new ManagedGunShotResult(status, result == ShootResult.SUCCESS, loadedRounds(gun, request.stack()));
        } catch (Throwable throwable) {
            warnThrottled(state, "TACZ shot failed npc=" + request.npc().method_5628() + " gun=" + safeGunId(gun, request.stack()) + " loaded=" + before, throwable);
            // On an exception the pre-shot count is reported, since the stack's state after the
            // failure is not re-read.
            return new ManagedGunShotResult(ManagedGunShotResult.Status.FAILED, false, before);
        }
    }

    private static final long MECHANICAL_RETRY_MS = 50L;
    /**
     * Lower bound on the stuck-draw timeout; see drawStuckTimeoutMs for how it combines with the
     * grace period.
     */
    private static final long DRAW_STUCK_MIN_TIMEOUT_MS = 1000L;
    private static final long DRAW_STUCK_GRACE_MS = 500L;
    /**
     * Minimum gap between two warnings for the same NPC state.
     */
    private static final long WARNING_INTERVAL_MS = 5000L;

    private static void releaseStuckDrawIfTimedOut(
            class_1309 npc, IGunOperator operator, IGun gun, class_1799 stack, RuntimeState state, long now) {
        // The first IS_DRAWING call only starts the timer; release can happen no earlier than a
        // later call.
        if (state.drawWaitStartedMs <= 0L) {
            state.drawWaitStartedMs = now;
            return;
        }
        long timeoutMs = drawStuckTimeoutMs(operator, gun, stack);
        long waitedMs = Math.max(0L, now - state.drawWaitStartedMs);
        if (waitedMs < timeoutMs) return;
        try {
            // Timed fallback: clear the native draw timestamp once the draw has waited too long.
            operator.getDataHolder().drawTimestamp = -1L;
            // Clearing the timer makes any further stuck draw wait a whole new timeout.
            state.drawWaitStartedMs = 0L;
            // Logged with no cause, and still subject to the per-NPC warning throttle.
            warnThrottled(state, "TACZ stuck draw state released npc=" + npc.method_5628()
                    + " gun=" + safeGunId(gun, stack) + " waitedMs=" + waitedMs, null);
        } catch (Throwable throwable) {
            warnThrottled(state, "TACZ stuck draw recovery failed npc=" + npc.method_5628()
                    + " gun=" + safeGunId(gun, stack), throwable);
        }
    }

    private static long drawStuckTimeoutMs(IGunOperator operator, IGun gun, class_1799 stack) {
        // A missing draw time counts as 0, and negative values are floored at 0.
        float drawSeconds = Math.max(0.0F, numberValue(invokeNoArg(commonGunData(gun, stack), "getDrawTime"), 0.0F));
        float putAwaySeconds = 0.0F;
        try { putAwaySeconds = Math.max(0.0F, operator.getDataHolder().currentPutAwayTimeS); } catch (Throwable ignored) {}
        // With a 0.8 s draw and a 0.4 s put-away the window is 1200 ms, so the timeout is 1700 ms;
        // a 0.2 s draw alone gives 700 ms, raised to the 1000 ms minimum.
        long nativeWindowMs = (long) Math.ceil((double) (drawSeconds + putAwaySeconds) * 1000.0D);
        return Math.max(DRAW_STUCK_MIN_TIMEOUT_MS, nativeWindowMs + DRAW_STUCK_GRACE_MS);
    }

    private static ShootResult shootNative(IGunOperator operator, IGun gun, class_1799 stack, float pitch, float yaw,
                                           RuntimeState state, long now, long scheduledShotTimeMs) {
        long nativeNow = TaczClock.nowMillis();
        Object data = commonGunData(gun, stack);
        // Charge data is looked up for the current fire mode; null means an uncharged mode and a
        // plain timed shot.
        Object chargeData = invokeOneArg(data, "getChargeData", gun.getFireMode(stack));
        if (chargeData == null) {
            state.chargeStartMs = 0L; // Do not reuse the previous fire timestamp as a future charge start.
            // The shot timestamp is derived by TaczClock from the wall time, the requested
            // scheduled time and the holder's base timestamp.
            long shootTimestamp = TaczClock.shotTimestamp(
                    now, scheduledShotTimeMs, operator.getDataHolder().baseTimestamp);
            return operator.shoot(() -> pitch, () -> yaw, shootTimestamp);
        }

        // Missing values fall back so that the threshold equals the maximum and one tick of growth
        // reaches full charge.
        float maxCharge = numberValue(invokeNoArg(chargeData, "getMaxCharge"), 0.0F);
        float fireThreshold = numberValue(invokeNoArg(chargeData, "getFireThreshold"), maxCharge);
        float increasePerTick = Math.max(0.0F, numberValue(invokeNoArg(chargeData, "getIncreasePerTick"), maxCharge));
        // Charging restarts when it has not started or when the native clock reads earlier than
        // the stored start.
        if (state.chargeStartMs <= 0L || nativeNow < state.chargeStartMs) state.chargeStartMs = nativeNow;
        // Ticks are 50 ms: a start 300 ms ago gives 6 ticks, and with 0.2 per tick and a maximum
        // of 1.0 the charge is min(1.0, 1.2) = 1.0.
        float elapsedTicks = Math.max(0.0F, (nativeNow - state.chargeStartMs) / 50.0F);
        // A non-positive increase rate means the gun counts as fully charged at once.
        float charge = increasePerTick <= 0.0F ? maxCharge : Math.min(maxCharge, elapsedTicks * increasePerTick);
        // The 0.001 tolerance absorbs float rounding; below the threshold the operator is not
        // called and COOL_DOWN is returned.
        if (charge + 0.001F < fireThreshold) return ShootResult.COOL_DOWN;

        // Charged shots are stamped at the current native time.
        long timestamp = Math.max(0L, nativeNow - operator.getDataHolder().baseTimestamp);
        ShootResult result = operator.shoot(() -> pitch, () -> yaw, timestamp, charge);
        if (result == ShootResult.SUCCESS) {
            // Without a decrease value the whole maximum is removed, so the next shot charges from
            // zero.
            float decrease = Math.max(0.0F, numberValue(invokeNoArg(chargeData, "getDecreaseOnFire"), maxCharge));
            float remainingCharge = Math.max(0.0F, charge - decrease);
            // The start is back-dated so the elapsed-time formula reproduces the remaining charge:
            // 0.4 left at 0.2 per tick is 2 ticks, so the start moves 100 ms before now.
            state.chargeStartMs = remainingCharge <= 0.0F ? nativeNow
                    : nativeNow - (long) (remainingCharge / Math.max(0.001F, increasePerTick) * 50.0F);
        }
        return result;
    }

    private static int magazineCapacity(IGun gun, class_1799 stack) {
        int nativeCapacity = 0;
        try {
            // Native capacity stays 0 when the gun data is missing or throws.
            GunData data = commonGunData(gun, stack);
            if (data != null) nativeCapacity = data.getAmmoAmount();
        } catch (Throwable ignored) {
        }
        List<? extends String> configured = DwMercenaryAmmoOptions.magazineOverrides();
        // Compared by reference: overrides are reparsed only when the options return a different
        // list object.
        if (configured != cachedCapacityEntries) refreshCapacityOverrides(configured);
        // Guns without an override get 0, and how override, native size, loaded rounds and
        // fallback combine is decided by ManagedGunMagazinePolicy.
        int override = capacityOverrides.getOrDefault(String.valueOf(gun.getGunId(stack)), 0);
        return ManagedGunMagazinePolicy.capacity(
                override, nativeCapacity, loadedRounds(gun, stack), TaczNpcFireConfig.FALLBACK_MAGAZINE_SIZE.get());
    }

    /**
     * Volatile caches read without a lock; the list is the key that shows which entries the parsed
     * map came from.
     */
    private static volatile List<? extends String> cachedCapacityEntries = List.of();
    private static volatile Map<String, Integer> capacityOverrides = Map.of();

    /**
     * The map is published before the list, so a reader that sees the new list through the
     * volatile read also sees the matching map.
     */
    private static synchronized void refreshCapacityOverrides(List<? extends String> entries) {
        capacityOverrides = ManagedGunMagazinePolicy.parseOverrides(entries);
        cachedCapacityEntries = entries;
    }

    /**
     * Dummy ammo counts as loaded only when the gun uses both inventory and dummy ammo; negative
     * counts are reported as 0.
     */
    private static int loadedRounds(IGun gun, class_1799 stack) {
        int value = gun.useInventoryAmmo(stack) && gun.useDummyAmmo(stack)
                ? gun.getDummyAmmoAmount(stack)
                : gun.getCurrentAmmoCount(stack);
        return Math.max(0, value);
    }

    /**
     * Returns null when the gun has no common index or the lookup throws, which the reflective
     * helpers then treat as missing data.
     */
    private static GunData commonGunData(IGun gun, class_1799 stack) {
        try {
            CommonGunIndex index = TimelessAPI.getCommonGunIndex(gun.getGunId(stack)).orElse(null);
            return index == null ? null : index.getGunData();
        } catch (Throwable ignored) { return null; }
    }

    private static Object invokeNoArg(Object target, String name) {
        if (target == null) return null;
        // getMethod only finds public methods, including inherited ones; a missing method or a
        // throwing call gives null.
        try { return target.getClass().getMethod(name).invoke(target); }
        catch (Throwable ignored) { return null; }
    }

    /**
     * The first public method with this name and a single parameter accepting the argument's
     * runtime type is used; if that call throws, null is returned without trying other matches.
     */
    private static Object invokeOneArg(Object target, String name, Object arg) {
        if (target == null || arg == null) return null;
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != 1
                    || !method.getParameterTypes()[0].isInstance(arg)) continue;
            try { return method.invoke(target, arg); }
            catch (Throwable ignored) { return null; }
        }
        return null;
    }

    private static float numberValue(Object value, float fallback) {
        // Anything that is not a Number, including null, gives the fallback.
        return value instanceof Number number ? number.floatValue() : fallback;
    }

    private static void suppressSprint(class_1309 npc, IGunOperator operator) {
        // The entity flag is cleared first, in its own try, so a failure there does not stop the
        // native sprint timers being reset.
        try { npc.method_5728(false); } catch (Throwable ignored) {}
        // Keep the native sprint state fully expired between shots.
        try { operator.getDataHolder().sprintTimeS = 0.0F; operator.getDataHolder().sprintTimestamp = -1L; }
        catch (Throwable ignored) {}
    }

    private static void cancelNativeReload(IGunOperator operator) {
        // Each step has its own try, so the native reload fields are still reset if cancelReload
        // throws.
        try { operator.cancelReload(); }
        catch (Throwable ignored) {}
        try {
            operator.getDataHolder().reloadTimestamp = -1L;
            operator.getDataHolder().reloadStateType = ReloadState.StateType.NOT_RELOADING;
        }
        catch (Throwable ignored) {}
    }

    private static boolean isOpenBolt(IGun gun, class_1799 stack) {
        Object boltType = invokeNoArg(commonGunData(gun, stack), "getBolt");
        // Matched by string form, ignoring case; with no bolt data the gun is treated as not
        // open-bolt.
        return boltType != null && "OPEN_BOLT".equalsIgnoreCase(String.valueOf(boltType));
    }

    private static void ensureSupportedFireMode(IGun gun, class_1799 stack) {
        // Replace an unknown or unsupported fire mode with one listed by the gun data.
        if (gun == null || stack == null || stack.method_7960()) return;
        FireMode current;
        try { current = gun.getFireMode(stack); }
        catch (Throwable ignored) { current = FireMode.UNKNOWN; }
        List<FireMode> supported = supportedFireModes(gun, stack);
        // A known current mode is kept when it is listed or when no modes could be read; for
        // example SEMI on a gun listing only AUTO and BURST is replaced with AUTO.
        if (current != null && current != FireMode.UNKNOWN && (supported.isEmpty() || supported.contains(current))) return;
        FireMode replacement = preferredFireMode(supported);
        if (replacement == null || replacement == FireMode.UNKNOWN) return;
        // setFireMode is found by reflection as a two-parameter method whose first parameter
        // accepts the stack; the mode is passed directly or converted to the parameter's type, and
        // the first call that succeeds ends the search.
        for (Method method : gun.getClass().getMethods()) {
            if (!"setFireMode".equals(method.getName()) || method.getParameterCount() != 2) continue;
            Class<?>[] parameters = method.getParameterTypes();
            if (!parameters[0].isInstance(stack)) continue;
            Object value = parameters[1].isInstance(replacement) ? replacement : coerceFireMode(replacement, parameters[1]);
            if (value == null) continue;
            try { method.setAccessible(true); method.invoke(gun, stack, value); return; }
            catch (Throwable ignored) {}
        }
    }

    private static List<FireMode> supportedFireModes(IGun gun, class_1799 stack) {
        List<FireMode> result = new ArrayList<>();
        Object data = commonGunData(gun, stack);
        // Method names are tried in order, and the first one that yields any mode decides the
        // list.
        for (String method : new String[] {"getFireModeSet", "getFireModes", "getFireModeList", "getFireMode"}) {
            collectFireModes(invokeNoArg(data, method), result);
            if (!result.isEmpty()) return result;
        }
        return result;
    }

    /**
     * Flattens Optionals, single modes, iterables and arrays recursively, then tries any other
     * value as a mode name; UNKNOWN and duplicates are dropped and first-seen order is kept.
     */
    private static void collectFireModes(Object value, List<FireMode> result) {
        if (value == null) return;
        if (value instanceof Optional<?> optional) {
            optional.ifPresent(entry -> collectFireModes(entry, result));
            return;
        }
        if (value instanceof FireMode mode) {
            if (mode != FireMode.UNKNOWN && !result.contains(mode)) result.add(mode);
            return;
        }
        if (value instanceof Iterable<?> values) {
            for (Object entry : values) collectFireModes(entry, result);
            return;
        }
        if (value.getClass().isArray()) {
            for (int i = 0, n = Array.getLength(value); i < n; i++) collectFireModes(Array.get(value, i), result);
            return;
        }
        try {
            // Names are trimmed and upper-cased, so " auto " parses as AUTO; values that name no
            // mode are ignored.
            FireMode parsed = FireMode.valueOf(String.valueOf(value).trim().toUpperCase(Locale.ROOT));
            if (parsed != FireMode.UNKNOWN && !result.contains(parsed)) result.add(parsed);
        } catch (Throwable ignored) {}
    }

    private static FireMode preferredFireMode(List<FireMode> modes) {
        if (modes == null || modes.isEmpty()) return null;
        // AUTO wins whenever it is listed; otherwise the first collected mode is used.
        try { FireMode auto = FireMode.valueOf("AUTO"); if (modes.contains(auto)) return auto; }
        catch (Throwable ignored) {}
        return modes.get(0);
    }

    private static Object coerceFireMode(FireMode mode, Class<?> type) {
        if (mode == null || type == null) return null;
        // String parameters get the mode's name, enum parameters the constant of the same name,
        // and any other type gives null so that setter is skipped.
        if (type == String.class) return mode.name();
        if (!type.isEnum()) return null;
        try { @SuppressWarnings({"rawtypes", "unchecked"}) Object value =
                        Enum.valueOf((Class) type.asSubclass(Enum.class), mode.name());
            return value; }
        catch (Throwable ignored) { return null; }
    }

    private static String safeGunId(IGun gun, class_1799 stack) {
        // Used only in log messages, so an id lookup failure must not throw.
        try { return String.valueOf(gun.getGunId(stack)); }
        catch (Throwable ignored) { return "<unknown>"; }
    }

    private static void warnThrottled(RuntimeState state, String message, Throwable throwable) {
        long now = System.currentTimeMillis();
        // At most one warning per NPC every 5000 ms; with a null state every warning is logged.
        if (state != null && now - state.lastWarningMs < WARNING_INTERVAL_MS) return;
        if (state != null) state.lastWarningMs = now;
        String detail = throwable == null ? "" : " cause=" + throwable.getClass().getName() + ": " + throwable.getMessage();
        TaczNpcFireMod.warn(message + detail);
    }

    private static MethodHandle findCurrentGunSetter() {
        try {
            // The class is looked up without initialising it, using this adapter's class loader.
            Class<?> type = Class.forName("com.tacz.guns.entity.shooter.ShooterDataHolder",
                    false, TaczManagedGunAdapter_1_1_8.class.getClassLoader());
            // The handle is adapted to (Object, Supplier)void so bindCurrentGun can call
            // invokeExact with exactly those static types.
            return MethodHandles.publicLookup()
                    .unreflect(type.getMethod("setCurrentGunItem", Supplier.class))
                    .asType(MethodType.methodType(void.class, Object.class, Supplier.class));
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            return null;
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot access native TaCZ current-gun setter", exception);
        }
    }

    /** Binds the gun stack supplier through TaCZ's native setter, or the public field when the setter is absent. */
    static void bindCurrentGun(ShooterDataHolder holder, Supplier<class_1799> supplier) {
        if (CURRENT_GUN_SETTER == null) {
            // Fall back to the field when the setter is missing.
            holder.currentGunItem = supplier;
            return;
        }
        try {
            // The casts match the adapted handle type, as invokeExact requires; any failure
            // becomes an IllegalStateException, which the callers above catch and log.
            CURRENT_GUN_SETTER.invokeExact((Object) holder, (Supplier) supplier);
        } catch (Throwable throwable) {
            throw new IllegalStateException("Native TaCZ current-gun binding failed", throwable);
        }
    }

    /**
     * Holds, per NPC, the gun id last drawn, the charge start, the last bolt time, the start of
     * the current draw wait and the last warning time; the times other than the charge start use
     * System time.
     */
    private static final class RuntimeState {
        String weaponId = ""; long chargeStartMs; long lastBoltMs; long drawWaitStartedMs; long lastWarningMs;
        /**
         * lastWarningMs is left alone, so switching weapons does not bypass the warning throttle.
         */
        void resetForWeapon(String id) {
            weaponId = id == null ? "" : id; chargeStartMs = 0L; lastBoltMs = 0L; drawWaitStartedMs = 0L;
        }
    }
}
