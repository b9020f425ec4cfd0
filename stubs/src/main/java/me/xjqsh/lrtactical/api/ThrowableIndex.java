// Stand-in for LR Tactical (me.xjqsh.lrtactical): one loaded throwable, by id. A damaging one
// (damage above 0) explodes with its radius; it makes the grenade entity that is thrown.
package me.xjqsh.lrtactical.api;

import me.xjqsh.lrtactical.entity.GrenadeEntity;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2960;

public final class ThrowableIndex {
    private final class_2960 id;
    private final float damage;
    private final float radius;

    public ThrowableIndex(class_2960 id, float damage, float radius) {
        this.id = id;
        this.damage = damage;
        this.radius = radius;
    }

    public class_2960 getId() {
        return id;
    }

    public float getDamage() {
        return damage;
    }

    public float getRadius() {
        return radius;
    }

    /** A grenade of this throwable in the thrower's level, at its eyes, thrown by it and not yet spawned. */
    public GrenadeEntity createEntity(class_1799 stack, class_1309 thrower) {
        GrenadeEntity grenade = new GrenadeEntity(thrower, this);
        grenade.setItem(stack);
        return grenade;
    }
}
