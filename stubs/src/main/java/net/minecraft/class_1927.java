// Stand-in for Minecraft (intermediary names): Explosion (class_1927). method_8348 picks the blocks
// in the radius and hurts entities within twice the radius; method_8350 removes the picked blocks.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1927 {
	private final class_1937 field_9187;
	private final class_1297 source;
	private final double x;
	private final double y;
	private final double z;
	private final float radius;
	private final boolean destroyBlocks;
	private final List<class_2338> toBlow = new ArrayList<>();

	public class_1927(class_1937 level, class_1297 source, double x, double y, double z, float radius, boolean fire, boolean destroyBlocks) {
		this.field_9187 = level;
		this.source = source;
		this.x = x;
		this.y = y;
		this.z = z;
		this.radius = radius;
		this.destroyBlocks = destroyBlocks;
	}

	/** explode: collects the blocks to blow and damages entities */
	public void method_8348() {
		class_243 center = new class_243(x, y, z);
		field_9187.method_32888(class_5712.field_28174, center, class_5712.class_7397.method_43285(source));
		int r = (int) Math.ceil(radius);
		if (destroyBlocks) {
			for (int dx = -r; dx <= r; dx++) {
				for (int dy = -r; dy <= r; dy++) {
					for (int dz = -r; dz <= r; dz++) {
						class_2338 pos = class_2338.method_49637(x + dx, y + dy, z + dz);
						if (dx * dx + dy * dy + dz * dz <= radius * radius && !field_9187.method_8320(pos).method_26215() && !toBlow.contains(pos)) {
							toBlow.add(pos);
						}
					}
				}
			}
		}
		double reach = radius * 2.0D;
		class_238 area = new class_238(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
		class_1282 damage = field_9187.method_48963().method_48819(source, method_8347());
		for (class_1297 entity : field_9187.method_8335(source, area)) {
			double distance = Math.sqrt(entity.method_5649(x, y, z)) / reach;
			if (distance <= 1.0D) {
				double impact = 1.0D - distance;
				entity.method_5643(damage, (float) ((impact * impact + impact) / 2.0D * 7.0D * reach + 1.0D));
			}
		}
	}

	/** finalizeExplosion: removes the collected blocks */
	public void method_8350(boolean spawnParticles) {
		for (class_2338 pos : toBlow) {
			field_9187.method_8651(pos, true, source);
		}
	}

	/** getToBlow: the live list of blocks to remove */
	public List<class_2338> method_8346() {
		return toBlow;
	}

	/** getDirectSourceEntity */
	public class_1297 method_46406() {
		return source;
	}

	/** getIndirectSourceEntity: the living entity behind the explosion, if any */
	public class_1309 method_8347() {
		return source instanceof class_1309 living ? living : null;
	}
}
