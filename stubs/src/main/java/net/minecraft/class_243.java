// Stand-in for Minecraft (intermediary names): Vec3 (class_243), an immutable double vector.
package net.minecraft;

public class class_243 {
	/** ZERO */
	public static final class_243 field_1353 = new class_243(0.0D, 0.0D, 0.0D);
	/** x */
	public final double field_1352;
	/** y */
	public final double field_1351;
	/** z */
	public final double field_1350;

	public class_243(double x, double y, double z) {
		this.field_1352 = x;
		this.field_1351 = y;
		this.field_1350 = z;
	}

	/** add */
	public class_243 method_1019(class_243 other) {
		return method_1031(other.field_1352, other.field_1351, other.field_1350);
	}

	/** add */
	public class_243 method_1031(double x, double y, double z) {
		return new class_243(field_1352 + x, field_1351 + y, field_1350 + z);
	}

	/** subtract */
	public class_243 method_1020(class_243 other) {
		return method_1031(-other.field_1352, -other.field_1351, -other.field_1350);
	}

	/** scale */
	public class_243 method_1021(double factor) {
		return new class_243(field_1352 * factor, field_1351 * factor, field_1350 * factor);
	}

	/** lengthSqr */
	public double method_1027() {
		return field_1352 * field_1352 + field_1351 * field_1351 + field_1350 * field_1350;
	}

	/** length */
	public double method_1033() {
		return Math.sqrt(method_1027());
	}

	/** normalize: the zero vector stays zero */
	public class_243 method_1029() {
		double length = method_1033();
		return length < 1.0E-4D ? field_1353 : method_1021(1.0D / length);
	}

	/** horizontalDistance */
	public double method_37267() {
		return Math.sqrt(field_1352 * field_1352 + field_1350 * field_1350);
	}

	/** distanceToSqr */
	public double method_1025(class_243 other) {
		return method_1020(other).method_1027();
	}

	@Override
	public boolean equals(Object other) {
		// Compares with ==, so 0.0 equals -0.0 and NaN never equals itself; the game's Vec3
		// compares each coordinate with Double.compare, where the reverse holds.
		return other instanceof class_243 v && v.field_1352 == field_1352 && v.field_1351 == field_1351 && v.field_1350 == field_1350;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(field_1352) * 961 + Double.hashCode(field_1351) * 31 + Double.hashCode(field_1350);
	}

	@Override
	public String toString() {
		return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")";
	}
}
