// Stand-in for Minecraft (intermediary names): BlockHitResult (class_3965).
package net.minecraft;

public class class_3965 extends class_239 {
	private final class_2350 direction;
	private final class_2338 blockPos;
	private final boolean miss;

	/**
	 * The inside flag is dropped here; Minecraft's block hit result stores and reports it.
	 */
	public class_3965(class_243 location, class_2350 direction, class_2338 blockPos, boolean inside) {
		this(false, location, direction, blockPos);
	}

	private class_3965(boolean miss, class_243 location, class_2350 direction, class_2338 blockPos) {
		super(location);
		this.miss = miss;
		this.direction = direction;
		this.blockPos = blockPos;
	}

	/** miss */
	public static class_3965 method_17778(class_243 location, class_2350 direction, class_2338 blockPos) {
		return new class_3965(true, location, direction, blockPos);
	}

	/** getBlockPos */
	public class_2338 method_17777() {
		return blockPos;
	}

	/** getDirection */
	public class_2350 method_17780() {
		return direction;
	}

	@Override
	public class_240 method_17783() {
		return miss ? class_240.field_1333 : class_240.field_1332;
	}
}
