// Stand-in for Minecraft: MinecraftServer (same name in every mapping). A plain server with one
// level (the overworld) and a player list. start() fires Fabric's command registration, then
// SERVER_STARTING, creates the level (ServerWorldEvents.LOAD, saved entities read back),
// SERVER_STARTED; tick() fires START/END_SERVER_TICK around the level tick; stop() fires
// SERVER_STOPPING, saves, removes players, unloads the level (ServerWorldEvents.UNLOAD) and fires
// SERVER_STOPPED. With a world directory, saved data and entities persist between runs.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2522;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_7923;

public class MinecraftServer implements Executor {
	private final Path worldDir;
	private final Map<class_5321<class_1937>, class_3218> levels = new LinkedHashMap<>();
	private final class_3324 playerList = new class_3324();
	private final class_5455 registryAccess = class_5455.method_40302(class_7923.field_41167);
	private final CommandDispatcher<class_2168> commands = new CommandDispatcher<>();
	private boolean running;
	private int tickCount;

	/** A server whose world lives in worldDir; null keeps everything in memory. */
	public MinecraftServer(Path worldDir) {
		this.worldDir = worldDir;
	}

	/** Starts the server with its one level. */
	public void start() {
		CommandRegistrationCallback.EVENT.invoker().register(commands, new net.minecraft.class_7157() {
		}, class_2170.class_5364.field_25420);
		ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
		class_3218 overworld = new class_3218(this, class_1937.field_25179, worldDir == null ? null : worldDir.resolve("data"));
		levels.put(class_1937.field_25179, overworld);
		ServerWorldEvents.LOAD.invoker().onWorldLoad(this, overworld);
		loadEntities(overworld);
		running = true;
		ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
	}

	/** A player joins the overworld at its origin. */
	public class_3222 addPlayer(String name) {
		class_3218 level = method_30002();
		class_3222 player = new class_3222(this, level, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
		player.method_5808(0.5D, 0.0D, 0.5D, 0.0F, 0.0F);
		playerList.add(player);
		level.method_18207(player);
		return player;
	}

	/** One server tick. */
	public void tick() {
		ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
		tickCount++;
		for (class_3218 level : levels.values()) {
			level.method_18765(() -> true);
		}
		ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
	}

	/** Stops the server: saves, lets the players go and unloads the level. */
	public void stop() {
		if (!running) {
			return;
		}
		ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
		for (class_3218 level : levels.values()) {
			level.method_17983().method_125();
			saveEntities(level);
		}
		for (class_3222 player : List.copyOf(playerList.method_14571())) {
			playerList.method_14611(player);
		}
		for (class_3218 level : levels.values()) {
			for (class_1297 entity : level.allEntities()) {
				entity.method_5650(class_1297.class_5529.field_27000);
			}
			ServerWorldEvents.UNLOAD.invoker().onWorldUnload(this, level);
		}
		running = false;
		ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
		levels.clear();
	}

	private Path entityFile(class_3218 level) {
		return worldDir == null ? null : worldDir.resolve("entities").resolve(level.method_27983().method_29177().method_12832() + ".snbt");
	}

	private void saveEntities(class_3218 level) {
		Path file = entityFile(level);
		if (file == null) {
			return;
		}
		class_2499 list = new class_2499();
		for (class_1297 entity : level.allEntities()) {
			class_2487 tag = new class_2487();
			if (!(entity instanceof class_3222) && entity.method_5662(tag)) {
				list.add(tag);
			}
		}
		class_2487 root = new class_2487();
		root.method_10566("Entities", list);
		try {
			Files.createDirectories(file.getParent());
			Files.writeString(file, root.toString(), StandardCharsets.UTF_8);
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}

	private void loadEntities(class_3218 level) {
		Path file = entityFile(level);
		if (file == null || !Files.isRegularFile(file)) {
			return;
		}
		try {
			class_2499 list = class_2522.method_10718(Files.readString(file, StandardCharsets.UTF_8)).method_10554("Entities", 10);
			for (int i = 0; i < list.size(); i++) {
				class_1297 entity = class_1299.method_17842(list.method_10602(i), level, loaded -> loaded);
				if (entity != null) {
					level.addLoadedEntity(entity);
				}
			}
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}

	/** Runs the task now: the stand-in server has one thread, and the game runs work queued from
	 * its own thread at once. */
	@Override
	public void execute(Runnable task) {
		task.run();
	}

	/** getAllLevels */
	public Iterable<class_3218> method_3738() {
		return new ArrayList<>(levels.values());
	}

	/** getLevel, or null */
	public class_3218 method_3847(class_5321<class_1937> key) {
		return levels.get(key);
	}

	/** overworld */
	public class_3218 method_30002() {
		return levels.get(class_1937.field_25179);
	}

	/** getPlayerList */
	public class_3324 method_3760() {
		return playerList;
	}

	/** registryAccess */
	public class_5455 method_30611() {
		return registryAccess;
	}

	/** getTickCount */
	public int method_3780() {
		return tickCount;
	}

	/** isRunning */
	public boolean method_3806() {
		return running;
	}
}
