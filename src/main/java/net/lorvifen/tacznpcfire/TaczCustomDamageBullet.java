package net.lorvifen.tacznpcfire;

/**
 * Implemented on TaCZ bullets by TaczKineticBulletDamageMixin, so a damage override can make the
 * bullet land its damage as a single hit that armor is not bypassed for.
 */
public interface TaczCustomDamageBullet {
    void tacznpcfire$forceSingleNonArmorPiercingDamage();
}
