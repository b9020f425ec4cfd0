// Stand-in for PointBlank 1.x (com.vicmatskiv.pointblank): AmmoItem; projectile ammo makes a projectile per shot,
// other ammo is fired as hit-scan rounds.
package com.vicmatskiv.pointblank.item;

import com.vicmatskiv.pointblank.entity.ProjectileBulletEntity;
import com.vicmatskiv.pointblank.entity.ProjectileLike;

import net.minecraft.class_1309;
import net.minecraft.class_1792;

public class AmmoItem extends class_1792 {
    private final boolean hasProjectile;
    private final float projectileDamage;
    private final float projectileSpeed;
    private boolean enabled = true;

    public AmmoItem(boolean hasProjectile, float projectileDamage, float projectileSpeed) {
        super(new class_1792.class_1793());
        this.hasProjectile = hasProjectile;
        this.projectileDamage = projectileDamage;
        this.projectileSpeed = projectileSpeed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isHasProjectile() {
        return hasProjectile;
    }

    /** A projectile at (x, y, z), not yet launched nor in the level; null for hit-scan ammo. */
    public ProjectileLike createProjectile(class_1309 shooter, double x, double y, double z) {
        return hasProjectile ? new ProjectileBulletEntity(shooter.method_37908(), shooter, x, y, z, projectileDamage,
                projectileSpeed) : null;
    }
}
