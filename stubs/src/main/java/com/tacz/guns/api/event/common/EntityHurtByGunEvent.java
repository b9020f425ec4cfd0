// Stand-in for TaCZ (com.tacz.guns): EntityHurtByGunEvent. Pre is posted when a bullet reaches an
// entity, before the damage lands; listeners may change the amount. The damage dealt
// is baseAmount, times headshotMultiplier on a headshot.
package com.tacz.guns.api.event.common;

import cn.sh1rocu.tacz.api.LogicalSide;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1297;
import net.minecraft.class_1309;

public class EntityHurtByGunEvent {
    public static final Event<PreCallBack> PRE = new Event<>(listeners -> event -> {
        for (PreCallBack listener : listeners) {
            listener.onPre(event);
        }
    });

    private final class_1297 bullet;
    private final class_1297 hurtEntity;
    private final class_1309 attacker;
    private final boolean headShot;
    private final LogicalSide logicalSide;
    protected float baseAmount;
    protected float headshotMultiplier;

    protected EntityHurtByGunEvent(class_1297 bullet, class_1297 hurtEntity, class_1309 attacker,
                                   float baseAmount, boolean headShot, float headshotMultiplier,
                                   LogicalSide logicalSide) {
        this.bullet = bullet;
        this.hurtEntity = hurtEntity;
        this.attacker = attacker;
        this.baseAmount = baseAmount;
        this.headShot = headShot;
        this.headshotMultiplier = headshotMultiplier;
        this.logicalSide = logicalSide;
    }

    public class_1297 getBullet() {
        return bullet;
    }

    public class_1297 getHurtEntity() {
        return hurtEntity;
    }

    public class_1309 getAttacker() {
        return attacker;
    }

    /** The damage the hit deals as the event stands now. */
    public float getAmount() {
        return headShot ? baseAmount * headshotMultiplier : baseAmount;
    }

    public LogicalSide getLogicalSide() {
        return logicalSide;
    }

    public static final class Pre extends EntityHurtByGunEvent {
        private boolean canceled;

        public Pre(class_1297 bullet, class_1297 hurtEntity, class_1309 attacker, float baseAmount,
                   boolean headShot, float headshotMultiplier, LogicalSide logicalSide) {
            super(bullet, hurtEntity, attacker, baseAmount, headShot, headshotMultiplier, logicalSide);
        }

        public void setBaseAmount(float baseAmount) {
            this.baseAmount = baseAmount;
        }

        public void setHeadshotMultiplier(float headshotMultiplier) {
            this.headshotMultiplier = headshotMultiplier;
        }

        /**
         * This stub has no way to cancel, so this always gives false, whereas in TaCZ a listener
         * can cancel the Pre event and stop the hit.
         */
        public boolean isCanceled() {
            return canceled;
        }
    }

    @FunctionalInterface
    public interface PreCallBack {
        void onPre(Pre event);
    }
}
