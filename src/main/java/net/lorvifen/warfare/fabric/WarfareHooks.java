/*
 * Registers Fabric callbacks that turn server lifecycle, tick, entity, world, tracking,
 * connection, command, creative tab, interaction and block-break callbacks into warfare events and
 * post them. Creative tab contents are posted on WarfareFabric.MOD_BUS, and every other event goes
 * to WarfarePlatform.EVENT_BUS. The current server is set on ServerLifecycleHooks when a server
 * starts and cleared after the stopped event. The interaction and block-break callbacks turn a
 * posted event's cancellation into their return value.
 */
package net.lorvifen.warfare.fabric;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.warfare.fabric.event.BlockEvent;
import net.lorvifen.warfare.fabric.event.BuildCreativeModeTabContentsEvent;
import net.lorvifen.warfare.fabric.event.EntityJoinLevelEvent;
import net.lorvifen.warfare.fabric.event.EntityLeaveLevelEvent;
import net.lorvifen.warfare.fabric.event.LevelEvent;
import net.lorvifen.warfare.fabric.event.PlayerEvent;
import net.lorvifen.warfare.fabric.event.PlayerInteractEvent;
import net.lorvifen.warfare.fabric.event.RegisterCommandsEvent;
import net.lorvifen.warfare.fabric.event.ServerAboutToStartEvent;
import net.lorvifen.warfare.fabric.event.ServerStartedEvent;
import net.lorvifen.warfare.fabric.event.ServerStoppedEvent;
import net.lorvifen.warfare.fabric.event.ServerStoppingEvent;
import net.lorvifen.warfare.fabric.event.ServerTickEvent;
import net.lorvifen.warfare.fabric.platform.ServerLifecycleHooks;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1309;
import net.minecraft.class_1761;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

/**
 * Registers the Fabric callbacks that forward to the warfare event buses.
 */
public final class WarfareHooks {
	/**
	 * Set by the first initialize call and never cleared.
	 */
	private static boolean initialized;

	public static void initialize() {
		// Later calls return at once, because registering again would add every callback a second
		// time and post each event twice.
		if (initialized) {
			return;
		}
		initialized = true;

		// The server is stored before finishSetup runs and before ServerAboutToStartEvent is
		// posted, so the current server is already set while both run.
		ServerLifecycleEvents.SERVER_STARTING.register((ServerLifecycleEvents.ServerStarting) server -> {
			ServerLifecycleHooks.setCurrentServer(server);
			WarfarePlatform.finishSetup();
			WarfarePlatform.EVENT_BUS.post(new ServerAboutToStartEvent(server));
		});
		ServerLifecycleEvents.SERVER_STARTED.register((ServerLifecycleEvents.ServerStarted) server ->
				WarfarePlatform.EVENT_BUS.post(new ServerStartedEvent(server)));
		ServerLifecycleEvents.SERVER_STOPPING.register((ServerLifecycleEvents.ServerStopping) server ->
				WarfarePlatform.EVENT_BUS.post(new ServerStoppingEvent(server)));
		// Cleared only after ServerStoppedEvent is posted, so its handlers still run with the
		// server set.
		ServerLifecycleEvents.SERVER_STOPPED.register((ServerLifecycleEvents.ServerStopped) server -> {
			WarfarePlatform.EVENT_BUS.post(new ServerStoppedEvent(server));
			ServerLifecycleHooks.setCurrentServer(null);
		});
		// Server tick start and end are posted as Pre and Post tick events.
		ServerTickEvents.START_SERVER_TICK.register((ServerTickEvents.StartTick) server ->
				WarfarePlatform.EVENT_BUS.post(new ServerTickEvent.Pre()));
		ServerTickEvents.END_SERVER_TICK.register((ServerTickEvents.EndTick) server ->
				WarfarePlatform.EVENT_BUS.post(new ServerTickEvent.Post()));

		// class_1309 entities go to TaczNpcFireMod.onTargetEntityAddedToWorld before the join
		// event; every entity, living or not, gets EntityJoinLevelEvent.
		ServerEntityEvents.ENTITY_LOAD.register((ServerEntityEvents.Load) (entity, level) -> {
			if (entity instanceof class_1309 livingEntity) {
				TaczNpcFireMod.onTargetEntityAddedToWorld(livingEntity);
			}
			WarfarePlatform.EVENT_BUS.post(new EntityJoinLevelEvent(entity, level));
		});
		ServerEntityEvents.ENTITY_UNLOAD.register((ServerEntityEvents.Unload) (entity, level) ->
				WarfarePlatform.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, level)));
		// The server argument is dropped; only the level is posted.
		ServerWorldEvents.UNLOAD.register((ServerWorldEvents.Unload) (server, level) ->
				WarfarePlatform.EVENT_BUS.post(new LevelEvent.Unload(level)));
		// Fabric hands over (entity, player), but the event takes (player, entity).
		EntityTrackingEvents.START_TRACKING.register((EntityTrackingEvents.StartTracking) (entity, player) ->
				WarfarePlatform.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity)));

		ServerPlayConnectionEvents.JOIN.register((ServerPlayConnectionEvents.Join) (handler, sender, server) ->
				WarfarePlatform.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(handler.field_14140)));
		ServerPlayConnectionEvents.DISCONNECT.register((ServerPlayConnectionEvents.Disconnect) (handler, server) ->
				WarfarePlatform.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(handler.field_14140)));
		// environment is not forwarded; listeners get only the dispatcher and context.
		CommandRegistrationCallback.EVENT.register((CommandRegistrationCallback) (dispatcher, context, environment) ->
				WarfarePlatform.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, context)));
		ItemGroupEvents.MODIFY_ENTRIES_ALL.register((ItemGroupEvents.ModifyEntriesAll) (tab, entries) -> {
			// orElseThrow throws NoSuchElementException when the tab has no key in
			// class_7923.field_44687, so this callback fails instead of posting.
			class_5321<class_1761> tabKey = class_7923.field_44687.method_29113(tab).orElseThrow();
			WarfareFabric.MOD_BUS.post(new BuildCreativeModeTabContentsEvent(tabKey, entries));
		});

		// Interaction callbacks pass unless a posted event was cancelled.
		UseEntityCallback.EVENT.register((player, level, hand, target, hitResult) -> {
			// EntityInteractSpecific is posted first. If it is cancelled, its result is returned
			// and EntityInteract is never posted.
			PlayerInteractEvent.EntityInteractSpecific specific = WarfarePlatform.EVENT_BUS.post(
					new PlayerInteractEvent.EntityInteractSpecific(player, hand, target));
			if (specific.isCanceled()) {
				return specific.getCancellationResult();
			}
			PlayerInteractEvent.EntityInteract interact = WarfarePlatform.EVENT_BUS.post(
					new PlayerInteractEvent.EntityInteract(player, hand, target));
			return interact.isCanceled() ? interact.getCancellationResult() : class_1269.field_5811;
		});
		UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
			PlayerInteractEvent.RightClickBlock event = WarfarePlatform.EVENT_BUS.post(
					new PlayerInteractEvent.RightClickBlock(player, hand, hitResult));
			return event.isCanceled() ? event.getCancellationResult() : class_1269.field_5811;
		});
		UseItemCallback.EVENT.register((player, level, hand) -> {
			PlayerInteractEvent.RightClickItem event = WarfarePlatform.EVENT_BUS.post(
					new PlayerInteractEvent.RightClickItem(player, hand));
			// The returned class_1271 pairs the chosen class_1269 with player.method_5998(hand).
			return new class_1271<>(
					event.isCanceled() ? event.getCancellationResult() : class_1269.field_5811,
					player.method_5998(hand));
		});
		PlayerBlockBreakEvents.BEFORE.register((PlayerBlockBreakEvents.Before) (level, player, position, state, blockEntity) -> {
			BlockEvent.BreakEvent event = WarfarePlatform.EVENT_BUS.post(new BlockEvent.BreakEvent(level, position, player));
			// Returning false stops the break, which happens only when BreakEvent was cancelled.
			return !event.isCanceled();
		});
	}
}
