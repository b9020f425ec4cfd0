// Stand-in for TaCZ (com.tacz.guns): GunData, the definition of one gun of a gun pack: magazine,
// rate, draw and reload times, bolt, fire modes and what its bullets do.
package com.tacz.guns.resource.pojo.data.gun;

import com.tacz.guns.api.item.gun.FireMode;

import java.util.List;

public final class GunData {
    private final int ammoAmount;
    private final int roundsPerMinute;
    private final float drawTime;
    private final Bolt bolt;
    private final List<FireMode> fireModeSet;
    private final ReloadData reloadData;
    private final float damage;
    private final float armorIgnore;
    private final float headshotMultiplier;
    private final float speed;
    private final int bulletAmount;

    /**
     * Times are in seconds; speed is in blocks per tick; armorIgnore is the share of the damage
     * that bypasses armour (0..1).
     */
    public GunData(int ammoAmount, int roundsPerMinute, float drawTime, Bolt bolt, List<FireMode> fireModeSet,
                   ReloadData reloadData, float damage, float armorIgnore, float headshotMultiplier, float speed,
                   int bulletAmount) {
        this.ammoAmount = ammoAmount;
        this.roundsPerMinute = roundsPerMinute;
        this.drawTime = drawTime;
        this.bolt = bolt;
        this.fireModeSet = List.copyOf(fireModeSet);
        this.reloadData = reloadData;
        this.damage = damage;
        this.armorIgnore = armorIgnore;
        this.headshotMultiplier = headshotMultiplier;
        this.speed = speed;
        this.bulletAmount = bulletAmount;
    }

    public int getAmmoAmount() {
        return ammoAmount;
    }

    public int getRoundsPerMinute() {
        return roundsPerMinute;
    }

    public float getDrawTime() {
        return drawTime;
    }

    public Bolt getBolt() {
        return bolt;
    }

    public List<FireMode> getFireModeSet() {
        return fireModeSet;
    }

    public ReloadData getReloadData() {
        return reloadData;
    }

    public float getDamage() {
        return damage;
    }

    public float getArmorIgnore() {
        return armorIgnore;
    }

    public float getHeadshotMultiplier() {
        return headshotMultiplier;
    }

    public float getSpeed() {
        return speed;
    }

    public int getBulletAmount() {
        return bulletAmount;
    }

    public enum Bolt {
        OPEN_BOLT,
        CLOSED_BOLT,
        MANUAL_ACTION
    }

    /** Reload timing: feeding the rounds, then the cooldown before the gun can fire again. */
    public static final class ReloadData {
        private final ReloadTime feed;
        private final ReloadTime cooldown;

        public ReloadData(ReloadTime feed, ReloadTime cooldown) {
            this.feed = feed;
            this.cooldown = cooldown;
        }

        public ReloadTime getFeed() {
            return feed;
        }

        public ReloadTime getCooldown() {
            return cooldown;
        }
    }

    /** Seconds for a reload from empty and for one with rounds left. */
    public static final class ReloadTime {
        private final float emptyTime;
        private final float tacticalTime;

        public ReloadTime(float emptyTime, float tacticalTime) {
            this.emptyTime = emptyTime;
            this.tacticalTime = tacticalTime;
        }

        public float getEmptyTime() {
            return emptyTime;
        }

        public float getTacticalTime() {
            return tacticalTime;
        }
    }
}
