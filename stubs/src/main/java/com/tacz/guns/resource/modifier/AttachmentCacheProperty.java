// Stand-in for TaCZ (com.tacz.guns): AttachmentCacheProperty, the effective values of the gun a
// shooter holds (its data with the attachments applied; stand-in guns carry no attachments).
package com.tacz.guns.resource.modifier;

import com.tacz.guns.resource.pojo.data.gun.GunData;

public final class AttachmentCacheProperty {
    private final float damage;
    private final float armorIgnore;
    private final float headshotMultiplier;
    private final float speed;

    public AttachmentCacheProperty(GunData data) {
        this.damage = data.getDamage();
        this.armorIgnore = data.getArmorIgnore();
        this.headshotMultiplier = data.getHeadshotMultiplier();
        this.speed = data.getSpeed();
    }

    public float damage() {
        return damage;
    }

    public float armorIgnore() {
        return armorIgnore;
    }

    public float headshotMultiplier() {
        return headshotMultiplier;
    }

    public float speed() {
        return speed;
    }
}
