// Stand-in for PointBlank 2.x (mod.pbj): ProjectileLike, what a gun's projectile ammo makes.
package mod.pbj.entity;

import net.minecraft.class_1309;

public interface ProjectileLike {
    /** Sends the projectile off along the shooter's look, with random deviation from the seed. */
    void launchAtLookTarget(class_1309 shooter, double inaccuracy, long seed);
}
