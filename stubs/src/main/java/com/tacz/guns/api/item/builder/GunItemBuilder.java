// Stand-in for TaCZ (com.tacz.guns): GunItemBuilder, makes a gun stack for a gun id.
package com.tacz.guns.api.item.builder;

import com.tacz.guns.GunMod;
import com.tacz.guns.api.item.IGun;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_5455;

public final class GunItemBuilder {
    private class_2960 gunId;
    private int count = 1;
    private int ammoCount;
    private boolean ammoInBarrel;

    private GunItemBuilder() {
    }

    public static GunItemBuilder create() {
        return new GunItemBuilder();
    }

    public GunItemBuilder setId(class_2960 gunId) {
        this.gunId = gunId;
        return this;
    }

    public GunItemBuilder setCount(int count) {
        this.count = Math.max(1, count);
        return this;
    }

    public GunItemBuilder setAmmoCount(int ammoCount) {
        this.ammoCount = Math.max(0, ammoCount);
        return this;
    }

    public GunItemBuilder setAmmoInBarrel(boolean ammoInBarrel) {
        this.ammoInBarrel = ammoInBarrel;
        return this;
    }

    /** The registries are not consulted: a gun stack carries only plain custom data here. */
    public class_1799 build(class_5455 registryAccess) {
        if (gunId == null) {
            throw new IllegalStateException("gun id missing");
        }
        class_1799 stack = new class_1799(GunMod.GUN_ITEM, count);
        IGun gun = (IGun) stack.method_7909();
        gun.setGunId(stack, gunId);
        gun.setCurrentAmmoCount(stack, ammoCount);
        gun.setBulletInBarrel(stack, ammoInBarrel);
        return stack;
    }
}
