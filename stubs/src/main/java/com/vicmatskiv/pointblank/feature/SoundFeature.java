// Stand-in for PointBlank 1.x (com.vicmatskiv.pointblank): SoundFeature, a gun's fire sound.
package com.vicmatskiv.pointblank.feature;

import java.util.function.Supplier;

import com.vicmatskiv.pointblank.item.GunItem;

import net.minecraft.class_1799;
import net.minecraft.class_3414;

public final class SoundFeature {
    public record SoundDescriptor(Supplier<class_3414> soundSupplier, float volume) {
    }

    /** The gun's fire sound, or null when the stack is no gun or its gun has none. */
    public static SoundDescriptor getFireSoundAndVolume(class_1799 stack) {
        if (!(stack.method_7909() instanceof GunItem gun) || gun.getFireSound() == null) {
            return null;
        }
        return new SoundDescriptor(gun::getFireSound, gun.getFireSoundVolume());
    }
}
