// Stand-in for Minecraft (intermediary names): LivingEntity (class_1309). Adds health and
// attributes, damage that reduces health and kills (death, then removal after 20 ticks),
// knockback, equipment, effects, swing state and body/head rotation.
package net.minecraft;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class class_1309 extends class_1297 {
	private final Map<class_6880<class_1320>, class_1324> attributes = new LinkedHashMap<>();
	private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
	private final Map<class_6880<class_1291>, class_1293> effects = new LinkedHashMap<>();
	private float health;
	private float lastHurt;
	private float hurtDir;
	private class_1309 lastHurtByMob;
	private int lastHurtByMobTimestamp;
	private class_4050 pose = class_4050.field_18076;
	/** dead */
	protected boolean field_6272;
	/** deathTime */
	public int field_6213;
	/** hurtTime */
	public int field_6235;
	/** hurtDuration */
	public int field_6254;
	/** swinging */
	public boolean field_6252;
	/** swingingArm */
	public class_1268 field_6266;
	/** swingTime */
	public int field_6279;
	/** attackAnim */
	public float field_6229;
	/** oAttackAnim */
	public float field_6251;
	/** yBodyRot */
	public float field_6283;
	/** yBodyRotO */
	public float field_6220;
	/** yHeadRot */
	public float field_6241;
	/** yHeadRotO */
	public float field_6259;
	/** walkAnimation */
	public final class_8080 field_42108 = new class_8080();

	protected class_1309(class_1299<? extends class_1309> type, class_1937 level) {
		super(type, level);
		for (class_6880<class_1320> attribute : java.util.List.of(class_5134.field_23716, class_5134.field_23717,
				class_5134.field_23718, class_5134.field_23719, class_5134.field_23721)) {
			attributes.put(attribute, new class_1324(attribute));
		}
		this.health = method_6063();
	}

	/** getAttribute: null when the entity has no such attribute */
	public class_1324 method_5996(class_6880<class_1320> attribute) {
		return attributes.get(attribute);
	}

	/** getAttributeValue */
	public double method_26825(class_6880<class_1320> attribute) {
		class_1324 instance = attributes.get(attribute);
		return instance == null ? 0.0D : instance.method_6194();
	}

	/** getHealth */
	public float method_6032() {
		return health;
	}

	/** setHealth: clamped to [0, max health] */
	public void method_6033(float health) {
		this.health = Math.max(0.0F, Math.min(method_6063(), health));
	}

	/** getMaxHealth */
	public float method_6063() {
		return (float) method_26825(class_5134.field_23716);
	}

	/** isDeadOrDying */
	public boolean method_29504() {
		return method_6032() <= 0.0F;
	}

	@Override
	public boolean method_5805() {
		return !method_31481() && method_6032() > 0.0F;
	}

	@Override
	public boolean method_5863() {
		return !method_31481();
	}

	/**
	 * hurt: within the invulnerability window (field_6008 above 10) only the part above the last
	 * hit lands; otherwise the full amount lands, the window starts and the level broadcasts the
	 * damage event. Health at zero kills.
	 */
	@Override
	public boolean method_5643(class_1282 source, float amount) {
		if (method_37908().field_9236 || method_31481() || method_29504() || amount <= 0.0F) {
			return false;
		}
		boolean fresh = true;
		if (field_6008 > 10) {
			if (amount <= lastHurt) {
				return false;
			}
			actuallyHurt(source, amount - lastHurt);
			lastHurt = amount;
			fresh = false;
		} else {
			lastHurt = amount;
			field_6008 = 20;
			actuallyHurt(source, amount);
			field_6254 = 10;
			field_6235 = field_6254;
			method_37908().broadcastDamageEvent(this, source);
		}
		class_1297 attacker = source.method_5529();
		if (attacker instanceof class_1309 living) {
			method_6015(living);
		}
		if (fresh && attacker != null) {
			double dx = attacker.method_23317() - method_23317();
			double dz = attacker.method_23321() - method_23321();
			hurtDir = (float) (Math.toDegrees(Math.atan2(dz, dx)) - method_36454());
			method_6005(0.4D, dx, dz);
		}
		if (method_29504()) {
			method_6078(source);
		}
		return true;
	}

	/** actuallyHurt */
	protected void actuallyHurt(class_1282 source, float amount) {
		method_6033(method_6032() - amount);
	}

	/** die: marks the entity dead; it is removed after its death time runs out */
	public void method_6078(class_1282 source) {
		if (method_31481() || field_6272) {
			return;
		}
		field_6272 = true;
		method_18380(class_4050.field_18076);
	}

	/** knockback: pushes away from (x, z), less by knockback resistance */
	public void method_6005(double strength, double x, double z) {
		strength *= 1.0D - method_26825(class_5134.field_23718);
		if (strength <= 0.0D) {
			return;
		}
		field_6007 = true;
		double length = Math.sqrt(x * x + z * z);
		if (length < 1.0E-5D) {
			return;
		}
		class_243 old = method_18798();
		method_18799(new class_243(old.field_1352 / 2.0D - x / length * strength, old.field_1351,
				old.field_1350 / 2.0D - z / length * strength));
	}

	/** hasLineOfSight: no block with a collision shape between the eyes */
	public boolean method_6057(class_1297 other) {
		if (other.method_37908() != method_37908() || method_5858(other) > 128.0D * 128.0D) {
			return false;
		}
		class_243 from = method_33571();
		class_243 to = other.method_33571();
		return method_37908().method_17742(new class_3959(from, to, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this))
				.method_17783() == class_239.class_240.field_1333;
	}

	/** getHurtDir */
	public float method_48157() {
		return hurtDir;
	}

	/** getLastHurtByMobTimestamp */
	public int method_6117() {
		return lastHurtByMobTimestamp;
	}

	/** setLastHurtByMob */
	public void method_6015(class_1309 attacker) {
		this.lastHurtByMob = attacker;
		this.lastHurtByMobTimestamp = field_6012;
	}

	/** getItemBySlot */
	public class_1799 method_6118(class_1304 slot) {
		return equipment.getOrDefault(slot, class_1799.field_8037);
	}

	/** setItemSlot */
	public void method_5673(class_1304 slot, class_1799 stack) {
		equipment.put(slot, stack == null ? class_1799.field_8037 : stack);
	}

	/** getMainHandItem */
	public class_1799 method_6047() {
		return method_6118(class_1304.field_6173);
	}

	/** getOffhandItem */
	public class_1799 method_6079() {
		return method_6118(class_1304.field_6171);
	}

	/** getItemInHand */
	public class_1799 method_5998(class_1268 hand) {
		return hand == class_1268.field_5808 ? method_6047() : method_6079();
	}

	/** setItemInHand */
	public void method_6122(class_1268 hand, class_1799 stack) {
		method_5673(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171, stack);
	}

	/** getMainArm */
	public class_1306 method_6068() {
		return class_1306.field_6183;
	}

	/** addEffect: replaces an effect of the same kind */
	public boolean method_6092(class_1293 effect) {
		effects.put(effect.method_5579(), effect);
		return true;
	}

	/** swing */
	public void method_6104(class_1268 hand) {
		if (!field_6252 || field_6279 >= 3 || field_6279 < 0) {
			field_6279 = -1;
			field_6252 = true;
			field_6266 = hand;
		}
	}

	/** getPose */
	public class_4050 method_18376() {
		return pose;
	}

	/** setPose */
	public void method_18380(class_4050 pose) {
		this.pose = pose;
	}

	/** isSleeping */
	public boolean method_6113() {
		return pose == class_4050.field_18078;
	}

	/** getScale */
	public float method_55693() {
		return 1.0F;
	}

	/** setYHeadRot */
	public void method_5847(float rot) {
		this.field_6241 = rot;
	}

	/** setYBodyRot */
	public void method_5636(float rot) {
		this.field_6283 = rot;
	}

	@Override
	public void method_5879(float yaw) {
		field_6254 = 10;
		field_6235 = field_6254;
	}

	@Override
	public void method_48922(class_1282 source) {
		method_5879(0.0F);
	}

	/** tick: base tick and motion, then timers, effects, death or AI, then friction */
	@Override
	public void method_5773() {
		field_6220 = field_6283;
		field_6259 = field_6241;
		field_6251 = field_6229;
		super.method_5773();
		if (field_6235 > 0) {
			field_6235--;
		}
		if (field_6252 && ++field_6279 >= 6) {
			field_6279 = 0;
			field_6252 = false;
		}
		field_6229 = field_6252 ? field_6279 / 6.0F : 0.0F;
		effects.values().removeIf(effect -> !effect.tick());
		if (method_29504()) {
			method_6108();
			return;
		}
		method_6007();
		class_243 motion = method_18798();
		method_18799(new class_243(motion.field_1352 * 0.6D, 0.0D, motion.field_1350 * 0.6D));
	}

	/** tickDeath: removes the entity 20 ticks after death */
	protected void method_6108() {
		if (++field_6213 >= 20 && !method_37908().field_9236 && !method_31481()) {
			method_5650(class_5529.field_26998);
		}
	}

	/** aiStep */
	public void method_6007() {
		if (!method_37908().field_9236) {
			method_6023();
		}
	}

	/** serverAiStep: nothing for a plain living entity */
	protected void method_6023() {
	}

	@Override
	protected void method_5652(class_2487 tag) {
		super.method_5652(tag);
		tag.method_10548("Health", health);
		tag.method_10575("HurtTime", (short) field_6235);
		tag.method_10575("DeathTime", (short) field_6213);
	}

	@Override
	protected void method_5749(class_2487 tag) {
		super.method_5749(tag);
		if (tag.method_10573("Health", 99)) {
			method_6033(tag.method_10583("Health"));
		}
		field_6235 = tag.method_10568("HurtTime");
		field_6213 = tag.method_10568("DeathTime");
	}
}
