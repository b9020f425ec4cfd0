// Stand-in for Minecraft (intermediary names): Entity (class_1297). Holds id, UUID, level,
// position, rotation, motion, bounding box, tags, riding and NBT save/load; a plain tick moves
// it by its motion.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;

public abstract class class_1297 implements class_5568 {
	private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
	private final class_1299<?> type;
	private int id = ENTITY_COUNTER.incrementAndGet();
	private UUID uuid = UUID.randomUUID();
	private class_1937 level;
	private double x;
	private double y;
	private double z;
	private float yRot;
	private float xRot;
	/** yRotO */
	public float field_5982;
	/** xRotO */
	public float field_6004;
	private class_243 deltaMovement = class_243.field_1353;
	private class_238 bb;
	/** tickCount */
	public int field_6012;
	/** invulnerableTime */
	public int field_6008;
	/** hasImpulse */
	public boolean field_6007;
	/** hurtMarked */
	public boolean field_6037;
	private boolean onGround = true;
	private boolean sprinting;
	private boolean swimming;
	private class_5529 removalReason;
	private class_1297 vehicle;
	private final List<class_1297> passengers = new ArrayList<>();
	private final Set<String> tags = new LinkedHashSet<>();
	private class_2561 customName;
	private final class_2945 entityData = new class_2945();
	private final class_5819 random = class_5819.method_43047();

	protected class_1297(class_1299<?> type, class_1937 level) {
		this.type = type;
		this.level = level;
		this.bb = makeBoundingBox();
	}

	public int method_5628() {
		return id;
	}

	public UUID method_5667() {
		return uuid;
	}

	/** setUUID */
	public void method_5826(UUID uuid) {
		this.uuid = uuid;
	}

	/** level */
	public class_1937 method_37908() {
		return level;
	}

	/** Moves the entity to another level (used when a level takes it in). */
	public void setLevel(class_1937 level) {
		this.level = level;
	}

	/** getServer: null when the level is not a server level */
	public MinecraftServer method_5682() {
		return level == null ? null : level.method_8503();
	}

	/** registryAccess */
	public class_5455 method_56673() {
		return level.method_30349();
	}

	/** getType */
	public class_1299<?> method_5864() {
		return type;
	}

	/** getRandom */
	public class_5819 method_59922() {
		return random;
	}

	/** getEntityData */
	public class_2945 method_5841() {
		return entityData;
	}

	public double method_23317() {
		return x;
	}

	public double method_23318() {
		return y;
	}

	public double method_23321() {
		return z;
	}

	/** getEyeHeight */
	public float method_5751() {
		return method_17682() * 0.85F;
	}

	/** getEyeY */
	public double method_23320() {
		return y + method_5751();
	}

	/** position */
	public class_243 method_19538() {
		return new class_243(x, y, z);
	}

	/** getEyePosition */
	public class_243 method_33571() {
		return new class_243(x, method_23320(), z);
	}

	/** blockPosition */
	public class_2338 method_24515() {
		return class_2338.method_49637(x, y, z);
	}

	/** getYRot */
	public float method_36454() {
		return yRot;
	}

	/** getXRot */
	public float method_36455() {
		return xRot;
	}

	/** setYRot */
	public void method_36456(float yRot) {
		this.yRot = yRot;
	}

	/** setXRot: clamped to [-90, 90] */
	public void method_36457(float xRot) {
		this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
	}

	/** getLookAngle */
	public class_243 method_5720() {
		double yaw = Math.toRadians(yRot);
		double pitch = Math.toRadians(xRot);
		double horizontal = Math.cos(pitch);
		return new class_243(-Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
	}

	/** setPos */
	public void method_5814(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.bb = makeBoundingBox();
	}

	/** moveTo: position and rotation, old rotation too */
	public void method_5808(double x, double y, double z, float yRot, float xRot) {
		method_5814(x, y, z);
		method_36456(yRot);
		method_36457(xRot);
		this.field_5982 = yRot;
		this.field_6004 = this.xRot;
	}

	/** getDeltaMovement */
	public class_243 method_18798() {
		return deltaMovement;
	}

	/** setDeltaMovement */
	public void method_18799(class_243 motion) {
		this.deltaMovement = motion;
	}

	/** getBoundingBox */
	public class_238 method_5829() {
		return bb;
	}

	protected class_238 makeBoundingBox() {
		double half = method_17681() / 2.0D;
		return new class_238(x - half, y, z - half, x + half, y + method_17682(), z + half);
	}

	/** getBbWidth */
	public float method_17681() {
		return type.width();
	}

	/** getBbHeight */
	public float method_17682() {
		return type.height();
	}

	/** onGround */
	public boolean method_24828() {
		return onGround;
	}

	/** isSprinting */
	public boolean method_5624() {
		return sprinting;
	}

	/** setSprinting */
	public void method_5728(boolean sprinting) {
		this.sprinting = sprinting;
	}

	/** isSwimming */
	public boolean method_5681() {
		return swimming;
	}

	/** isPickable */
	public boolean method_5863() {
		return false;
	}

	/** isSpectator */
	public boolean method_7325() {
		return false;
	}

	/** isAlive */
	public boolean method_5805() {
		return !method_31481();
	}

	public boolean method_31481() {
		return removalReason != null;
	}

	/** getRemovalReason */
	public class_5529 method_35049() {
		return removalReason;
	}

	/** remove: leaves riding, drops passengers, and takes the entity out of its level. */
	public void method_5650(class_5529 reason) {
		method_31745(reason);
	}

	/** setRemoved */
	public void method_31745(class_5529 reason) {
		if (removalReason != null) {
			return;
		}
		removalReason = reason;
		method_5848();
		for (class_1297 passenger : List.copyOf(passengers)) {
			passenger.method_5848();
		}
		if (level != null) {
			level.onEntityRemoved(this);
		}
	}

	/** discard */
	public void method_31472() {
		method_5650(class_5529.field_26999);
	}

	/** getName: the custom name, else the type's description */
	public class_2561 method_5476() {
		return customName != null ? customName : type.method_5897();
	}

	/** getCustomName */
	public class_2561 method_5797() {
		return customName;
	}

	/** setCustomName */
	public void method_5665(class_2561 name) {
		this.customName = name;
	}

	/** getTags */
	public Set<String> method_5752() {
		return Collections.unmodifiableSet(tags);
	}

	/** damageSources */
	public class_8109 method_48923() {
		return level.method_48963();
	}

	/** hurt: a plain entity takes no damage */
	public boolean method_5643(class_1282 source, float amount) {
		return false;
	}

	/** distanceToSqr */
	public double method_5858(class_1297 other) {
		return method_5649(other.x, other.y, other.z);
	}

	/** distanceToSqr */
	public double method_5649(double x, double y, double z) {
		double dx = this.x - x;
		double dy = this.y - y;
		double dz = this.z - z;
		return dx * dx + dy * dy + dz * dz;
	}

	/** distanceTo */
	public float method_5739(class_1297 other) {
		return (float) Math.sqrt(method_5858(other));
	}

	/** getVehicle */
	public class_1297 method_5854() {
		return vehicle;
	}

	/** getPassengers */
	public List<class_1297> method_5685() {
		return Collections.unmodifiableList(passengers);
	}

	/** isPassenger */
	public boolean method_5765() {
		return vehicle != null;
	}

	/** startRiding: fails for itself, a removed vehicle, or one that already carries it */
	public boolean method_5873(class_1297 vehicle, boolean force) {
		if (vehicle == this || vehicle == this.vehicle || vehicle.method_31481()) {
			return false;
		}
		if (this.vehicle != null) {
			method_5848();
		}
		this.vehicle = vehicle;
		vehicle.passengers.add(this);
		positionOnVehicle();
		return true;
	}

	/** stopRiding */
	public void method_5848() {
		if (vehicle != null) {
			class_1297 old = vehicle;
			vehicle = null;
			old.passengers.remove(this);
		}
	}

	private void positionOnVehicle() {
		method_5814(vehicle.x, vehicle.y + vehicle.method_17682(), vehicle.z);
	}

	/** rideTick */
	public void method_5842() {
		method_18799(class_243.field_1353);
		method_5773();
		if (vehicle != null) {
			positionOnVehicle();
		}
	}

	/** tick */
	public void method_5773() {
		method_5670();
	}

	/** baseTick: keeps the old rotation and moves by the motion */
	public void method_5670() {
		field_5982 = yRot;
		field_6004 = xRot;
		if (field_6008 > 0) {
			field_6008--;
		}
		if (deltaMovement.method_1027() > 1.0E-7D && vehicle == null) {
			method_5814(x + deltaMovement.field_1352, y + deltaMovement.field_1351, z + deltaMovement.field_1350);
		}
	}

	/** interact: a player uses a hand on this entity; passes by default */
	public class_1269 method_5688(class_1657 player, class_1268 hand) {
		return class_1269.field_5811;
	}

	/** handleEntityEvent: nothing for a plain entity */
	public void method_5711(byte id) {
	}

	/** animateHurt: client-side hurt animation, nothing for a plain entity */
	public void method_5879(float yaw) {
	}

	/** handleDamageEvent: client-side reaction to damage, nothing for a plain entity */
	public void method_48922(class_1282 source) {
	}

	/** save: writes the type id and the data; false for a removed entity or an unregistered type */
	public boolean method_5662(class_2487 tag) {
		class_2960 typeId = class_7923.field_41177.method_10221(type);
		if (method_31481() || typeId == null || !type.canSerialize()) {
			return false;
		}
		tag.method_10582("id", typeId.toString());
		method_5647(tag);
		return true;
	}

	/** saveWithoutId */
	public class_2487 method_5647(class_2487 tag) {
		tag.method_10566("Pos", doubles(x, y, z));
		tag.method_10566("Motion", doubles(deltaMovement.field_1352, deltaMovement.field_1351, deltaMovement.field_1350));
		class_2499 rotation = new class_2499();
		rotation.add(new class_2514((byte) 5, yRot));
		rotation.add(new class_2514((byte) 5, xRot));
		tag.method_10566("Rotation", rotation);
		tag.method_10556("OnGround", onGround);
		tag.method_10569("PortalCooldown", 0);
		tag.method_25927("UUID", uuid);
		if (customName != null) {
			tag.method_10582("CustomName", customName.getString());
		}
		if (!tags.isEmpty()) {
			class_2499 list = new class_2499();
			tags.forEach(value -> list.add(class_2519.method_23256(value)));
			tag.method_10566("Tags", list);
		}
		method_5652(tag);
		return tag;
	}

	private static class_2499 doubles(double... values) {
		class_2499 list = new class_2499();
		for (double value : values) {
			list.add(new class_2514((byte) 6, value));
		}
		return list;
	}

	/** load */
	public void method_5651(class_2487 tag) {
		class_2499 pos = tag.method_10554("Pos", 6);
		class_2499 motion = tag.method_10554("Motion", 6);
		class_2499 rotation = tag.method_10554("Rotation", 5);
		method_18799(new class_243(motion.method_10611(0), motion.method_10611(1), motion.method_10611(2)));
		method_5808(pos.method_10611(0), pos.method_10611(1), pos.method_10611(2), rotation.method_10604(0), rotation.method_10604(1));
		onGround = !tag.method_10545("OnGround") || tag.method_10577("OnGround");
		if (tag.method_25928("UUID")) {
			uuid = tag.method_25926("UUID");
		}
		customName = tag.method_10573("CustomName", 8) ? class_2561.method_43470(tag.method_10558("CustomName")) : null;
		tags.clear();
		class_2499 list = tag.method_10554("Tags", 8);
		for (int i = 0; i < list.size(); i++) {
			tags.add(list.method_10608(i));
		}
		method_5749(tag);
	}

	/** addAdditionalSaveData: subclasses write their own data here */
	protected void method_5652(class_2487 tag) {
	}

	/** readAdditionalSaveData: subclasses read their own data here */
	protected void method_5749(class_2487 tag) {
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "['" + method_5476().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
	}

	/** RemovalReason */
	public enum class_5529 {
		/** KILLED */
		field_26998,
		/** DISCARDED */
		field_26999,
		/** UNLOADED_TO_CHUNK */
		field_27000,
		/** UNLOADED_WITH_PLAYER */
		field_27001,
		/** CHANGED_DIMENSION */
		field_27002
	}
}
