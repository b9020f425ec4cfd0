// Stand-in for Minecraft (intermediary names): ServerLevel (class_3218). Entities enter through its
// class_5579 manager (Fabric's ServerEntityEvents and EntityTrackingEvents fire there); each tick
// advances time and ticks every entity that rides nothing, then its passengers.
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
	private final MinecraftServer server;
	private final class_5579<class_1297> entityManager = new class_5579<>(this::onTrackingStart, this::onTrackingEnd);
	private final List<class_3222> players = new ArrayList<>();
	private final class_3215 chunkSource = new class_3215();
	private final class_26 dataStorage;

	public class_3218(MinecraftServer server, class_5321<class_1937> dimension, Path dataFolder) {
		super(dimension, false);
		this.server = server;
		this.dataStorage = new class_26(dataFolder, server.method_30611());
	}

	@Override
	public MinecraftServer method_8503() {
		return server;
	}

	/** getChunkSource */
	public class_3215 method_14178() {
		return chunkSource;
	}

	/** getDataStorage */
	public class_26 method_17983() {
		return dataStorage;
	}

	@Override
	public List<class_1297> allEntities() {
		return entityManager.all();
	}

	/** getEntity by UUID */
	public class_1297 method_14190(UUID uuid) {
		return entityManager.get(uuid);
	}

	/** addFreshEntity: a new entity enters (existing = false) */
	@Override
	public boolean method_8649(class_1297 entity) {
		return addEntity(entity, false);
	}

	/** addFreshEntityWithPassengers: the entity, then its passengers */
	public void method_30736(class_1297 entity) {
		if (method_8649(entity)) {
			for (class_1297 passenger : entity.method_5685()) {
				method_30736(passenger);
			}
		}
	}

	/** addNewPlayer */
	public void method_18207(class_3222 player) {
		addEntity(player, false);
	}

	/** Adds an entity read back from saved data (existing = true). */
	public boolean addLoadedEntity(class_1297 entity) {
		return addEntity(entity, true);
	}

	private boolean addEntity(class_1297 entity, boolean existing) {
		if (entity.method_31481()) {
			return false;
		}
		entity.setLevel(this);
		return entityManager.method_31820(entity, existing);
	}

	private void onTrackingStart(class_1297 entity) {
		ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
		for (class_3222 player : List.copyOf(players)) {
			EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(entity, player);
		}
		if (entity instanceof class_3222 player) {
			players.add(player);
			for (class_1297 other : entityManager.all()) {
				if (other != player) {
					EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(other, player);
				}
			}
		}
	}

	private void onTrackingEnd(class_1297 entity) {
		if (entity instanceof class_3222 player) {
			players.remove(player);
		}
		ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
	}

	@Override
	void onEntityRemoved(class_1297 entity) {
		entityManager.remove(entity);
	}

	/** tick */
	public void method_18765(BooleanSupplier hasTimeLeft) {
		advanceTime();
		for (class_1297 entity : entityManager.all()) {
			if (!entity.method_31481() && !entity.method_5765()) {
				method_18762(entity);
			}
		}
	}

	/** tickNonPassenger */
	public void method_18762(class_1297 entity) {
		entity.field_6012++;
		entity.method_5773();
		for (class_1297 passenger : entity.method_5685()) {
			method_18763(entity, passenger);
		}
	}

	/** tickPassenger */
	public void method_18763(class_1297 vehicle, class_1297 passenger) {
		if (passenger.method_31481() || passenger.method_5854() != vehicle) {
			passenger.method_5848();
			return;
		}
		passenger.field_6012++;
		passenger.method_5842();
		for (class_1297 next : passenger.method_5685()) {
			method_18763(passenger, next);
		}
	}

	/** gameEvent: the stand-in level has no listeners to notify */
	@Override
	public void method_32888(class_6880<class_5712> event, class_243 pos, class_5712.class_7397 context) {
		super.method_32888(event, pos, context);
	}

	/** blockUpdated */
	@Override
	public void method_8408(class_2338 pos, class_2248 block) {
		super.method_8408(pos, block);
	}

	/**
	 * broadcastEntityEvent: when the in-JVM client plays in this level, its copy of the entity
	 * (the same object) handles the event.
	 */
	@Override
	public void method_8421(class_1297 entity, byte id) {
		if (players.stream().anyMatch(ClientPlayNetworking::isPlayingAs)) {
			entity.method_5711(id);
		}
	}

	/**
	 * broadcastDamageEvent: when the in-JVM client plays in this level, its copy of the entity
	 * handles the damage event: the local player for the player it plays as, else the same object.
	 */
	@Override
	public void broadcastDamageEvent(class_1297 entity, class_1282 source) {
		if (players.stream().anyMatch(ClientPlayNetworking::isPlayingAs)) {
			class_746 local = class_310.method_1551().field_1724;
			(local != null && local.shown() == entity ? local : entity).method_48922(source);
		}
	}

	/** sendParticles: the number of players within 32 blocks it was sent to */
	public <T extends class_2394> int method_14199(T options, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
		int sent = 0;
		for (class_3222 player : players) {
			if (player.method_5649(x, y, z) <= 32.0D * 32.0D) {
				sent++;
			}
		}
		return sent;
	}
}
