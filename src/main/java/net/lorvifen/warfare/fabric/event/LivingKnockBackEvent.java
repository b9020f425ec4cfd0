/*
 * Knockback event whose strength listeners can change, while the X and Z ratios stay read-only.
 */
package net.lorvifen.warfare.fabric.event;

import net.minecraft.class_1309;

public final class LivingKnockBackEvent extends LivingEvent {
    private double strength;
    private double ratioX;
    private double ratioZ;

    /**
     * Values are stored unchanged with no range check, so a listener may set any strength,
     * including zero or a negative value.
     */
    public LivingKnockBackEvent(class_1309 entity, double strength, double ratioX, double ratioZ) {
        super(entity);
        this.strength = strength;
        this.ratioX = ratioX;
        this.ratioZ = ratioZ;
    }

    public double getStrength() {
        return strength;
    }

    public void setStrength(double value) {
        this.strength = value;
    }

    public double getRatioX() {
        return ratioX;
    }

    public double getRatioZ() {
        return ratioZ;
    }
}
