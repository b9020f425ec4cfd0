// Stand-in for Minecraft (intermediary names): MobEffectInstance / StatusEffectInstance (class_1293).
package net.minecraft;

public class class_1293 {
	private final class_6880<class_1291> effect;
	private int duration;

	public class_1293(class_6880<class_1291> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
		this.effect = effect;
		this.duration = duration;
	}

	/** getEffect */
	public class_6880<class_1291> method_5579() {
		return effect;
	}

	/** tick: counts the duration down; false once it has run out */
	boolean tick() {
		return --duration > 0;
	}
}
