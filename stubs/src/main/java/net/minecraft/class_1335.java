// Stand-in for Minecraft (intermediary names): MoveControl (class_1335). Walks the mob straight
// towards the wanted position at the given speed times its movement speed, turning to face it.
package net.minecraft;

public class class_1335 {
	protected final class_1308 mob;
	private double wantedX;
	private double wantedY;
	private double wantedZ;
	private double speedModifier;
	private boolean hasWanted;

	public class_1335(class_1308 mob) {
		this.mob = mob;
	}

	/** setWantedPosition */
	public void method_6239(double x, double y, double z, double speed) {
		this.wantedX = x;
		this.wantedY = y;
		this.wantedZ = z;
		this.speedModifier = speed;
		this.hasWanted = true;
	}

	/** hasWanted */
	public boolean method_6241() {
		return hasWanted;
	}

	/** getWantedX */
	public double method_6236() {
		return wantedX;
	}

	/** getWantedZ */
	public double method_6237() {
		return wantedZ;
	}

	/** tick */
	public void method_6240() {
		if (!hasWanted) {
			mob.method_18799(new class_243(0.0D, mob.method_18798().field_1351, 0.0D));
			return;
		}
		hasWanted = false;
		double dx = wantedX - mob.method_23317();
		double dz = wantedZ - mob.method_23321();
		double distance = Math.sqrt(dx * dx + dz * dz);
		if (distance < 1.0E-4D) {
			return;
		}
		mob.method_36456((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D));
		double step = Math.min(distance, speedModifier * mob.method_26825(class_5134.field_23719) * 0.5D);
		mob.method_5814(mob.method_23317() + dx / distance * step, wantedY, mob.method_23321() + dz / distance * step);
	}
}
