// Stand-in for SuperbWarfare (com.atsuishio.superbwarfare): CustomDamageProjectile, a projectile
// whose damage can be set after it was made.
package com.atsuishio.superbwarfare.entity.projectile;

public interface CustomDamageProjectile {
    void setDamage(float damage);
}
