// Stand-in for Minecraft (intermediary names): ServerPlayer (class_3222). Chat and overlay
// messages sent to it are kept in order (readable through receivedMessages); entity interaction
// runs Fabric's UseEntityCallback first, as the game's packet handler does.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
	private final MinecraftServer server;
	/** gameMode */
	public final class_3225 field_13974 = new class_3225(this);
	private final List<class_2561> messages = new ArrayList<>();
	private int containerCounter;

	public class_3222(MinecraftServer server, class_3218 level, UUID uuid, String name) {
		super(level, uuid, name);
		this.server = server;
	}

	@Override
	public MinecraftServer method_5682() {
		return server;
	}

	/** serverLevel */
	public class_3218 method_51469() {
		return (class_3218) method_37908();
	}

	@Override
	public void method_7353(class_2561 message, boolean overlay) {
		messages.add(message);
	}

	/** The messages shown to this player, oldest first. */
	public List<class_2561> receivedMessages() {
		return Collections.unmodifiableList(messages);
	}

	@Override
	public boolean method_7337() {
		return field_13974.method_14267();
	}

	@Override
	public boolean method_7325() {
		return field_13974.method_14257() == class_1934.field_9219;
	}

	@Override
	protected int permissionLevel() {
		return server.method_3760().isOp(method_5667()) ? 4 : 0;
	}

	/** openMenu: opens the provider's menu on the player; its container id, empty for none */
	public OptionalInt method_17355(class_3908 provider) {
		if (provider == null) {
			return OptionalInt.empty();
		}
		containerCounter = containerCounter % 100 + 1;
		field_7512 = provider.method_17357(containerCounter, method_31548(), this);
		return field_7512 == null ? OptionalInt.empty() : OptionalInt.of(containerCounter);
	}

	@Override
	public class_1269 method_7287(class_1297 entity, class_1268 hand) {
		class_1269 result = UseEntityCallback.EVENT.invoker().interact(this, method_37908(), hand, entity, new class_3966(entity));
		return result != class_1269.field_5811 ? result : super.method_7287(entity, hand);
	}
}
