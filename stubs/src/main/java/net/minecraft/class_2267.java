// Stand-in for Minecraft (intermediary names): Coordinates / PosArgument (class_2267), a parsed
// command position; here absolute or relative to the source.
package net.minecraft;

public record class_2267(double x, double y, double z, boolean relative) {
	/** getPosition */
	public class_243 method_9302(class_2168 source) {
		return relative ? source.method_9222().method_1031(x, y, z) : new class_243(x, y, z);
	}
}
