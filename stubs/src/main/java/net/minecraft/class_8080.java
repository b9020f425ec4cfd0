// Stand-in for Minecraft (intermediary names): WalkAnimationState / LimbAnimator (class_8080),
// limb swing speed and position for rendering.
package net.minecraft;

public class class_8080 {
	private float speed;
	private float position;

	/** update */
	public void method_48568(float targetSpeed, float factor) {
		speed += (targetSpeed - speed) * factor;
		position += speed;
	}

	/** speed */
	public float method_48566() {
		return speed;
	}

	/** isMoving */
	public boolean method_48572() {
		return speed > 1.0E-5F;
	}

	/** position */
	public float method_48569() {
		return position;
	}
}
