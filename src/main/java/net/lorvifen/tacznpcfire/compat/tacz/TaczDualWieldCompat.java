/*
 * Fires an NPC's offhand gun through a second set of TaCZ shooter objects that share a separate
 * OffhandData holder. A thread-local scope marks which Offhand is active. scopedData returns that
 * holder for the matching NPC, and Offhand checks that the NPC's operator then resolves to it.
 * Both construction and shoot save the previous scope and restore it afterward, so nested scopes
 * unwind correctly. Failures are logged and reported as null or UNKNOWN_FAIL rather than thrown.
 */
package net.lorvifen.tacznpcfire.compat.tacz;

import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.entity.shooter.LivingEntityBolt;
import com.tacz.guns.entity.shooter.LivingEntityDrawGun;
import com.tacz.guns.entity.shooter.LivingEntityShoot;
import com.tacz.guns.entity.shooter.ShooterDataHolder;
import com.tacz.guns.resource.modifier.AttachmentPropertyManager;

import net.minecraft.class_1309;
import net.minecraft.class_1799;

import org.slf4j.LoggerFactory;

/**
 * Drives a second TaCZ shooter, with its own data holder, for an NPC's offhand gun.
 */
public final class TaczDualWieldCompat {
    /**
     * Per-thread, so a scope opened on one thread is never seen on another.
     */
    private static final ThreadLocal<Offhand> ACTIVE = new ThreadLocal<>();

    private TaczDualWieldCompat() {}

    public static boolean available() {
        return TaczCompatBootstrap.adapter().available();
    }

    public static boolean supportsPair(class_1309 npc) {
        return available() && npc instanceof IGunOperator;
    }

    /**
     * Matches by identity. Any other NPC, or no active scope, gets null.
     */
    public static ShooterDataHolder scopedData(Object npc) {
        Offhand scope = ACTIVE.get();
        return scope != null && scope.npc == npc ? scope.data : null;
    }

    public static boolean isOffhandData(ShooterDataHolder data) {
        return data instanceof OffhandData;
    }

    /**
     * Returns null when the pair is unsupported or when construction throws, for example when the
     * context check fails.
     */
    public static Offhand open(class_1309 npc, class_1799 stack) {
        if (!supportsPair(npc)) return null;
        try { return new Offhand(npc, stack); }
        catch (RuntimeException | LinkageError error) {
            LoggerFactory.getLogger("lorvifen_warfare")
                    .warn("Could not initialize TaCZ offhand for {}", npc.method_5667(), error);
            return null;
        }
    }

    private static final class OffhandData extends ShooterDataHolder {}

    public static final class Offhand implements AutoCloseable {
        private final class_1309 npc;
        private final class_1799 stack;
        /**
         * A fresh holder per Offhand, so offhand draw, bolt and fire state stay apart from the
         * mainhand.
         */
        private final ShooterDataHolder data = new OffhandData();
        private final LivingEntityShoot shooter;
        private final LivingEntityBolt bolt;
        private boolean closed;

        private Offhand(class_1309 npc, class_1799 stack) {
            this.npc = npc;
            this.stack = stack;
            // Draw, shoot and bolt are wired to the same holder, and bolt also needs the shooter.
            LivingEntityDrawGun draw = new LivingEntityDrawGun(npc, data);
            this.shooter = new LivingEntityShoot(npc, data, draw);
            this.bolt = new LivingEntityBolt(data, npc, draw, this.shooter);
            data.initialData();
            // The holder reports this Offhand's stack as its current gun.
            TaczManagedGunAdapter_1_1_8.bindCurrentGun(data, () -> this.stack);
            // Copying the mainhand's base timestamp puts both hands' shot times on the same
            // baseline. drawTimestamp -1 is set after initialData.
            data.baseTimestamp = IGunOperator.fromLivingEntity(npc).getDataHolder().baseTimestamp;
            data.drawTimestamp = -1L;
            Offhand previous = ACTIVE.get();
            ACTIVE.set(this);
            try {
                // While this scope is active, the operator must hand back this Offhand's holder.
                // Otherwise the offhand cannot take effect and construction fails.
                if (IGunOperator.fromLivingEntity(npc).getDataHolder() != data) {
                    throw new IllegalStateException("TaCZ offhand context is unavailable");
                }
                AttachmentPropertyManager.postChangeEvent(npc, stack);
            } finally { restore(previous); }
        }

        /**
         * Compares by identity, so an equal copy of the stack does not match, and a closed Offhand
         * matches nothing.
         */
        public boolean matches(class_1799 candidate) { return !closed && this.stack == candidate; }

        public ShootResult shoot(float pitch, float yaw, long now, boolean customDamage, double damage) {
            if (closed) return ShootResult.UNKNOWN_FAIL;
            Offhand previous = ACTIVE.get();
            ACTIVE.set(this);
            // The damage scope is opened inside the offhand scope, so it closes before the offhand
            // scope is restored.
            try (TaczShotDamage shot = TaczShotDamage.open(this.npc, customDamage, damage)) {
                this.bolt.tickBolt();
                // The same wall time is passed as now and as the schedule, so no lag correction
                // applies.
                long timestamp = TaczClock.shotTimestamp(now, now, this.data.baseTimestamp);
                ShootResult result = this.shooter.shoot(() -> pitch, () -> yaw, timestamp);
                // A NEED_BOLT result starts the bolt unless it is already in progress.
                if (result == ShootResult.NEED_BOLT && !this.data.isBolting) this.bolt.bolt();
                return result;
            } catch (RuntimeException | LinkageError error) {
                // A failed shot closes this Offhand for good. Later shoot calls return
                // UNKNOWN_FAIL at once.
                close();
                LoggerFactory.getLogger("lorvifen_warfare")
                        .warn("Could not fire TaCZ offhand for {}", this.npc.method_5667(), error);
                return ShootResult.UNKNOWN_FAIL;
            } finally { restore(previous); }
        }

        @Override public void close() { this.closed = true; }
    }

    private static void restore(Offhand previous) {
        if (previous == null) ACTIVE.remove();
        else ACTIVE.set(previous);
    }
}
