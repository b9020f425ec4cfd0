// Stand-in for Minecraft (intermediary names): MobEffectInstance / StatusEffectInstance (class_1293).
package net.minecraft;

public class class_1293 {
	private final class_6880<class_1291> effect;
	private int duration;
	private final int amplifier;
	private final boolean ambient;
	private final boolean visible;
	private final boolean showIcon;

	public class_1293(class_6880<class_1291> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
		this.effect = effect;
		this.duration = duration;
		this.amplifier = amplifier;
		this.ambient = ambient;
		this.visible = visible;
		this.showIcon = showIcon;
	}

	/** getEffect */
	public class_6880<class_1291> method_5579() {
		return effect;
	}

	/** getDuration */
	public int method_5584() {
		return duration;
	}

	/** getAmplifier */
	public int method_5578() {
		return amplifier;
	}

	/** isAmbient */
	public boolean method_5591() {
		return ambient;
	}

	/** isVisible */
	public boolean method_5581() {
		return visible;
	}

	/** showIcon */
	public boolean method_5592() {
		return showIcon;
	}

	/** tick: counts the duration down; false once it has run out */
	boolean tick() {
		return --duration > 0;
	}
}
