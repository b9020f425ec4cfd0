// Stand-in for Minecraft (intermediary names): Projectile (class_1676), an entity fired by an owner.
package net.minecraft;

import java.util.UUID;

public abstract class class_1676 extends class_1297 {
	private static final int MAX_LIFE_TICKS = 100;
	private UUID ownerUuid;
	private class_1297 cachedOwner;
	private int life;

	protected class_1676(class_1299<? extends class_1676> type, class_1937 level) {
		super(type, level);
	}

	/** setOwner */
	public void method_7432(class_1297 owner) {
		this.cachedOwner = owner;
		this.ownerUuid = owner == null ? null : owner.method_5667();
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

	/**
	 * tick (the stand-in's plain flight): one step along the motion. On the server the nearest
	 * entity it may hit on the step is hit and the projectile is gone; a block on the step stops
	 * it, and it expires after five seconds.
	 */
	@Override
	public void method_5773() {
		class_1937 level = method_37908();
		class_243 start = method_19538();
		class_243 end = start.method_1019(method_18798());
		if (level.field_9236) {
			method_5814(end.field_1352, end.field_1351, end.field_1350);
			return;
		}
		class_3965 block = level.method_17742(new class_3959(start, end, class_3959.class_3960.field_17558,
				class_3959.class_242.field_1348, this));
		boolean blocked = block.method_17783() != class_239.class_240.field_1333;
		if (blocked) {
			end = block.method_17784();
		}
		class_3966 hit = class_1675.method_18077(level, this, start, end, new class_238(start.field_1352, start.field_1351,
				start.field_1350, end.field_1352, end.field_1351, end.field_1350).method_1014(1.0D), this::method_26958);
		if (hit != null) {
			method_7454(hit);
			method_31472();
		} else if (blocked || ++life > MAX_LIFE_TICKS) {
			method_31472();
		} else {
			method_5814(end.field_1352, end.field_1351, end.field_1350);
		}
	}

	/** canHitEntity: a pickable entity other than the owner, and only while there is an owner */
	protected boolean method_26958(class_1297 target) {
		class_1297 owner = method_24921();
		return owner != null && target != owner && target.method_5863();
	}

	/** onHitEntity */
	protected void method_7454(class_3966 hit) {
	}

	/** Stand-in helper: hurts the target by this projectile, caused by its owner, past its hurt cooldown. */
	protected void hurtTarget(class_1297 target, String damageType, float amount) {
		target.field_6008 = 0;
		target.method_5643(new class_1282(damageType, this, method_24921()), amount);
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
