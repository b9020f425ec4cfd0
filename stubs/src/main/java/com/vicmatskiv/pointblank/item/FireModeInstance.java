// Stand-in for PointBlank 1.x (com.vicmatskiv.pointblank): FireModeInstance, one fire mode of a gun: rate, damage,
// range, pellets, the ammo it takes and its magazine.
package com.vicmatskiv.pointblank.item;

import java.util.List;

public final class FireModeInstance {
    public enum Type {
        SINGLE,
        AUTOMATIC,
        BURST
    }

    private final String name;
    private final Type type;
    private final int rpm;
    private final float damage;
    private final float maxShootingDistance;
    private final int pelletCount;
    private final float pelletSpread;
    private final List<AmmoItem> actualAmmo;
    private final int maxAmmoCapacity;

    public FireModeInstance(String name, Type type, int rpm, float damage, float maxShootingDistance, int pelletCount,
                            float pelletSpread, List<AmmoItem> actualAmmo, int maxAmmoCapacity) {
        this.name = name;
        this.type = type;
        this.rpm = rpm;
        this.damage = damage;
        this.maxShootingDistance = maxShootingDistance;
        this.pelletCount = pelletCount;
        this.pelletSpread = pelletSpread;
        this.actualAmmo = List.copyOf(actualAmmo);
        this.maxAmmoCapacity = maxAmmoCapacity;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public int getRpm() {
        return rpm;
    }

    public float getDamage() {
        return damage;
    }

    public float getMaxShootingDistance() {
        return maxShootingDistance;
    }

    public int getPelletCount() {
        return pelletCount;
    }

    public float getPelletSpread() {
        return pelletSpread;
    }

    public List<AmmoItem> getActualAmmo() {
        return actualAmmo;
    }

    public int getMaxAmmoCapacity() {
        return maxAmmoCapacity;
    }

    @Override
    public String toString() {
        return name;
    }
}
