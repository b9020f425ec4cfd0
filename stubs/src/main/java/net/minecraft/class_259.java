// Stand-in for Minecraft (intermediary names): Shapes / VoxelShapes (class_259).
package net.minecraft;

public final class class_259 {
	private static final class_265 EMPTY = new class_265(null);
	private static final class_265 BLOCK = new class_265(new class_238(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D));

	/** empty */
	public static class_265 method_1073() {
		return EMPTY;
	}

	/** block */
	public static class_265 method_1077() {
		return BLOCK;
	}
}
