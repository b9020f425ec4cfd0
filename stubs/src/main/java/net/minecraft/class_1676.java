// Stand-in for Minecraft (intermediary names): Projectile (class_1676), an entity fired by an owner.
package net.minecraft;

import java.util.UUID;

public abstract class class_1676 extends class_1297 {
	private UUID ownerUuid;
	private class_1297 cachedOwner;

	protected class_1676(class_1299<? extends class_1676> type, class_1937 level) {
		super(type, level);
	}

	/** getOwner: looked up by UUID in a server level when not cached */
	public class_1297 method_24921() {
		if (cachedOwner != null && !cachedOwner.method_31481()) {
			return cachedOwner;
		}
		if (ownerUuid != null && method_37908() instanceof class_3218 level) {
			cachedOwner = level.method_14190(ownerUuid);
			return cachedOwner;
		}
		return null;
	}

	/** shoot: sets the motion along (x, y, z) at the velocity, spread by the inaccuracy */
	public void method_7485(double x, double y, double z, float velocity, float inaccuracy) {
		class_243 direction = new class_243(x, y, z).method_1029();
		class_5819 random = method_59922();
		direction = direction.method_1031((random.method_43058() - 0.5D) * 0.0172275D * inaccuracy,
				(random.method_43058() - 0.5D) * 0.0172275D * inaccuracy, (random.method_43058() - 0.5D) * 0.0172275D * inaccuracy);
		method_18799(direction.method_1021(velocity));
		double horizontal = Math.sqrt(direction.field_1352 * direction.field_1352 + direction.field_1350 * direction.field_1350);
		method_36456((float) Math.toDegrees(Math.atan2(direction.field_1352, direction.field_1350)));
		method_36457((float) Math.toDegrees(Math.atan2(direction.field_1351, horizontal)));
	}

	@Override
	protected void method_5652(class_2487 tag) {
		super.method_5652(tag);
		if (ownerUuid != null) {
			tag.method_25927("Owner", ownerUuid);
		}
	}

	@Override
	protected void method_5749(class_2487 tag) {
		super.method_5749(tag);
		ownerUuid = tag.method_25928("Owner") ? tag.method_25926("Owner") : null;
		cachedOwner = null;
	}
}
