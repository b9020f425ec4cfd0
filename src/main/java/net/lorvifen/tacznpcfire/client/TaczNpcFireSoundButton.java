/*
 * Button whose press-sound hook plays the cue chosen at construction through TaczNpcFireUiSounds
 * instead of the inherited click.
 */
package net.lorvifen.tacznpcfire.client;

import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_8030;

/**
 * Button base that plays a DW sound cue instead of the vanilla click.
 */
abstract class TaczNpcFireSoundButton extends class_4185 {
    private final TaczNpcFireUiSounds.Cue cue;

    protected TaczNpcFireSoundButton(
        int x,
        int y,
        int width,
        int height,
        class_2561 message,
        class_4185.class_4241 onPress,
        class_4185.class_7841 narrationSupplier,
        TaczNpcFireUiSounds.Cue cue
    ) {
        super(x, y, width, height, message, onPress, narrationSupplier);
        this.cue = cue;
    }

    /**
     * Super is not called, so the inherited sound never plays; a null cue makes
     * TaczNpcFireUiSounds.play return silently.
     */
    @Override
    public void method_25354(class_1144 soundManager) {
        TaczNpcFireUiSounds.play(soundManager, this.cue);
    }

    @Override
    public class_8030 method_48202() {
        return super.method_48202();
    }
}
