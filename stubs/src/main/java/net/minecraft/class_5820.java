// Stand-in for Minecraft (intermediary names): CheckedRandom (class_5820), a seeded random source.
package net.minecraft;

import java.util.Random;

public class class_5820 implements class_5819 {
    private final Random random;

    public class_5820(long seed) {
        this.random = new Random(seed);
    }

    @Override
    public int method_43048(int bound) {
        return this.random.nextInt(bound);
    }

    @Override
    public double method_43058() {
        return this.random.nextDouble();
    }
}
