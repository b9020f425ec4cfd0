// Stand-in for PointBlank 1.x (com.vicmatskiv.pointblank): ProjectileLike, what a gun's projectile ammo makes.
package com.vicmatskiv.pointblank.entity;

import net.minecraft.class_1309;

public interface ProjectileLike {
    /** Sends the projectile off along the shooter's look, with random deviation from the seed. */
    void launchAtLookTarget(class_1309 shooter, double inaccuracy, long seed);
}
