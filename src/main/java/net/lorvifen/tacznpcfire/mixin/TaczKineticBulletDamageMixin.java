/*
 * Adds the TaczCustomDamageBullet method to TACZ's EntityKineticBullet; the method sets the
 * bullet's shadowed armorIgnore field to 0.
 */
package net.lorvifen.tacznpcfire.mixin;

import net.lorvifen.tacznpcfire.TaczCustomDamageBullet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "com/tacz/guns/entity/EntityKineticBullet", priority = 1500, remap = false)
public abstract class TaczKineticBulletDamageMixin implements TaczCustomDamageBullet {
    @Shadow
    private float armorIgnore;

    @Override
    public void tacznpcfire$forceSingleNonArmorPiercingDamage() {
        this.armorIgnore = 0.0F;
    }
}
