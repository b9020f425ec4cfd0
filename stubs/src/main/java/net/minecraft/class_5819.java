// Stand-in for Minecraft (intermediary names): RandomSource / Random (class_5819).
package net.minecraft;

import java.util.Random;

public interface class_5819 {
	/** nextInt(bound) */
	int method_43048(int bound);

	/** nextDouble */
	double method_43058();

	/** create */
	static class_5819 method_43047() {
		Random random = new Random();
		return new class_5819() {
			@Override
			public int method_43048(int bound) {
				return random.nextInt(bound);
			}

			@Override
			public double method_43058() {
				return random.nextDouble();
			}
		};
	}
}
