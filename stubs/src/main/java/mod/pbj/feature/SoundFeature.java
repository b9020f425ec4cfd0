// Stand-in for PointBlank 2.x (mod.pbj): SoundFeature, a gun's fire sound, and playing it when a
// holder fires.
package mod.pbj.feature;

import java.util.function.Supplier;

import mod.pbj.item.GunItem;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_3414;
import net.minecraft.class_3419;

public final class SoundFeature {
    private SoundFeature() {
    }

    public record SoundDescriptor(Supplier<class_3414> soundSupplier, float volume) {
    }

    /** The gun's fire sound, or null when the stack is no gun or its gun has none. */
    public static SoundDescriptor getFireSoundAndVolume(class_1799 stack) {
        if (!(stack.method_7909() instanceof GunItem gun) || gun.getFireSound() == null) {
            return null;
        }
        return new SoundDescriptor(gun::getFireSound, gun.getFireSoundVolume());
    }

    public static void playFireSound(class_1657 player, class_1799 stack) {
        SoundDescriptor descriptor = getFireSoundAndVolume(stack);
        if (descriptor == null) {
            return;
        }
        player.method_37908().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                descriptor.soundSupplier().get(), class_3419.field_15248, descriptor.volume(), 1.0F);
    }
}
