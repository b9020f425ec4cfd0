/*
 * Sends server-side combat cues for an npc (reload, aim, melee, unarmed-ready, weapon switch,
 * main-hand item and dual-hand events) to clients as small packet records, and on arrival hands
 * each one to TaczNpcFireNetworkClientBridge. register stores the channel and registers all seven
 * records as PLAY_TO_CLIENT, so it must run before any send method, since every send uses that
 * stored channel. Each public send builds a record keyed by the npc's method_5628() value. The
 * packet then goes either to the TRACKING_ENTITY_AND_SELF target for the npc or, in the overloads
 * taking a class_3222, to that one player only. Each record's encode writes its fields in exactly
 * the order its decode reads them back.
 */
package net.lorvifen.tacznpcfire.network;

import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.network.compat.NetworkDirection;
import net.lorvifen.tacznpcfire.network.compat.NetworkEvent;
import net.lorvifen.tacznpcfire.network.compat.PacketDistributor;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;

public final class TaczNpcFireCombatPackets {
	/**
	 * Shared by every send method in this class, and null until register assigns it.
	 */
	private static SimpleChannel channel;

	private TaczNpcFireCombatPackets() {
	}

	/**
	 * Each entry pairs a record with its encode, decode and handle functions, so a new packet type
	 * needs both a record and a line here.
	 */
	public static void register(TaczNpcFirePacketRegistrar registrar, SimpleChannel networkChannel) {
		channel = networkChannel;
		registrar.register(ReloadSignalPacket.class, ReloadSignalPacket::encode, ReloadSignalPacket::decode, ReloadSignalPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		registrar.register(AimSignalPacket.class, AimSignalPacket::encode, AimSignalPacket::decode, AimSignalPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		registrar.register(WeaponSwitchSignalPacket.class, WeaponSwitchSignalPacket::encode, WeaponSwitchSignalPacket::decode, WeaponSwitchSignalPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		registrar.register(MainHandVisualStatePacket.class, MainHandVisualStatePacket::encode, MainHandVisualStatePacket::decode, MainHandVisualStatePacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		registrar.register(MeleeSignalPacket.class, MeleeSignalPacket::encode, MeleeSignalPacket::decode, MeleeSignalPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		registrar.register(UnarmedMeleeReadySignalPacket.class, UnarmedMeleeReadySignalPacket::encode, UnarmedMeleeReadySignalPacket::decode, UnarmedMeleeReadySignalPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		registrar.register(DualHandSignalPacket.class, DualHandSignalPacket::encode, DualHandSignalPacket::decode, DualHandSignalPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
	}

	/**
	 * In this broadcast form a null npc sends nothing; otherwise the packet carries the npc's
	 * method_5628() value and durationMs unchanged.
	 */
	public static void sendReload(net.minecraft.class_1309 npc, long durationMs) {
		if (npc != null) {
			sendTracking(npc, new ReloadSignalPacket(npc.method_5628(), durationMs));
		}
	}

	/**
	 * Targeted form for a single player; nothing is sent unless both player and npc are non-null.
	 */
	public static void sendReload(net.minecraft.class_3222 player, net.minecraft.class_1309 npc, long durationMs) {
		if (player != null && npc != null) {
			channel.send(PacketDistributor.PLAYER.with(() -> player), new ReloadSignalPacket(npc.method_5628(), durationMs));
		}
	}

	/**
	 * poseMode is normalized here and again by the AimSignalPacket constructor, and both give the
	 * same result: for example 4 stays 4 and 9 becomes 0.
	 */
	public static void sendAim(net.minecraft.class_1309 npc, float yaw, float pitch, boolean stationaryFiring, int poseMode) {
		if (npc != null) {
			sendTracking(npc, new AimSignalPacket(npc.method_5628(), yaw, pitch, stationaryFiring, normalizePoseMode(poseMode)));
		}
	}

	public static void sendMelee(net.minecraft.class_1309 npc, long durationMs, boolean betterCombatCompatibility) {
		if (npc != null) {
			sendTracking(npc, new MeleeSignalPacket(npc.method_5628(), durationMs, betterCombatCompatibility));
		}
	}

	public static void sendUnarmedMeleeReady(net.minecraft.class_1309 npc, long durationMs) {
		if (npc != null) {
			sendTracking(npc, new UnarmedMeleeReadySignalPacket(npc.method_5628(), durationMs));
		}
	}

	/**
	 * fromMode, toMode and both durations pass through as given; only the stack is adjusted before
	 * sending.
	 */
	public static void sendWeaponSwitch(net.minecraft.class_1309 npc, int fromMode, int toMode, long durationMs, long swapDelayMs, net.minecraft.class_1799 visualStack) {
		if (npc == null) {
			return;
		}
		// A null visualStack becomes class_1799.field_8037, otherwise the result of
		// method_46651(1) is sent, so the record's own null guard is never reached from this path.
		net.minecraft.class_1799 stack = visualStack == null ? net.minecraft.class_1799.field_8037 : visualStack.method_46651(1);
		sendTracking(npc, new WeaponSwitchSignalPacket(npc.method_5628(), fromMode, toMode, durationMs, swapDelayMs, stack));
	}

	/**
	 * Uses the same stack handling as sendWeaponSwitch and sends to the tracking target of the
	 * npc.
	 */
	public static void sendMainHandVisualState(net.minecraft.class_1309 npc, net.minecraft.class_1799 mainHand) {
		if (npc == null) {
			return;
		}
		net.minecraft.class_1799 stack = mainHand == null ? net.minecraft.class_1799.field_8037 : mainHand.method_46651(1);
		sendTracking(npc, new MainHandVisualStatePacket(npc.method_5628(), stack));
	}

	/**
	 * Single-player variant; a null player or npc returns before any stack work is done.
	 */
	public static void sendMainHandVisualState(net.minecraft.class_3222 player, net.minecraft.class_1309 npc, net.minecraft.class_1799 mainHand) {
		if (player == null || npc == null) {
			return;
		}
		net.minecraft.class_1799 stack = mainHand == null ? net.minecraft.class_1799.field_8037 : mainHand.method_46651(1);
		channel.send(PacketDistributor.PLAYER.with(() -> player), new MainHandVisualStatePacket(npc.method_5628(), stack));
	}

	/**
	 * Callers of the dual-hand senders must pass a non-null npc, because method_5628() is called
	 * on it without a check. STATE puts enabled into the flag field and sends 0 as the duration.
	 */
	public static void sendDualWieldState(net.minecraft.class_1309 npc, boolean enabled) {
		sendTracking(npc, new DualHandSignalPacket(npc.method_5628(), DualHandAction.STATE, enabled, 0));
	}

	public static void sendDualWieldState(net.minecraft.class_3222 player, net.minecraft.class_1309 npc, boolean enabled) {
		channel.send(PacketDistributor.PLAYER.with(() -> player), new DualHandSignalPacket(npc.method_5628(), DualHandAction.STATE, enabled, 0));
	}

	/**
	 * SHOT reuses the flag field for offhand and always sends 0 as the duration.
	 */
	public static void sendDualHandShot(net.minecraft.class_1309 npc, boolean offhand) {
		sendTracking(npc, new DualHandSignalPacket(npc.method_5628(), DualHandAction.SHOT, offhand, 0));
	}

	/**
	 * RELOAD is the only dual-hand action whose duration is sent as given.
	 */
	public static void sendDualHandReload(net.minecraft.class_1309 npc, boolean offhand, long durationMs) {
		sendTracking(npc, new DualHandSignalPacket(npc.method_5628(), DualHandAction.RELOAD, offhand, durationMs));
	}

	public static void sendDualHandReload(net.minecraft.class_3222 player, net.minecraft.class_1309 npc, boolean offhand, long durationMs) {
		channel.send(PacketDistributor.PLAYER.with(() -> player), new DualHandSignalPacket(npc.method_5628(), DualHandAction.RELOAD, offhand, durationMs));
	}

	/**
	 * Constants are sent by ordinal, so their order is part of the wire format: STATE is 0, SHOT
	 * is 1 and RELOAD is 2. Reordering or inserting constants changes what a received byte decodes
	 * to.
	 */
	public enum DualHandAction {
		STATE,
		SHOT,
		RELOAD
	}

	/**
	 * Shared target for every broadcast send; the supplier returns the same npc on each call.
	 */
	private static void sendTracking(net.minecraft.class_1309 npc, Object packet) {
		channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> npc), packet);
	}

	/**
	 * Keeps the six accepted modes 1 through 6 and maps everything else to 0. For example, 6 stays
	 * 6, while 7 and -1 both become 0.
	 */
	private static int normalizePoseMode(int poseMode) {
		return poseMode == 1 || poseMode == 2 || poseMode == 3 || poseMode == 4 || poseMode == 6 || poseMode == 5
			? poseMode
			: 0;
	}

	/**
	 * Fields are written as entityId then durationMs, and decode reads them back in that order.
	 */
	private record ReloadSignalPacket(int entityId, long durationMs) {
		static void encode(ReloadSignalPacket packet, net.minecraft.class_9129 buffer) {
			buffer.method_53002(packet.entityId);
			buffer.method_52974(packet.durationMs);
		}

		static ReloadSignalPacket decode(net.minecraft.class_9129 buffer) {
			return new ReloadSignalPacket(buffer.readInt(), buffer.readLong());
		}

		/**
		 * The bridge call is queued through the context rather than run inside the handler, and
		 * the packet is marked handled straight away. Every other record in this class handles
		 * packets the same way.
		 */
		static void handle(ReloadSignalPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.reload(packet.entityId, packet.durationMs));
			context.setPacketHandled(true);
		}
	}

	private record AimSignalPacket(int entityId, float yaw, float pitch, boolean stationaryFiring, int poseMode) {
		/**
		 * Runs on every construction, including the one in decode, so a poseMode received off the
		 * wire is normalized before it reaches the bridge.
		 */
		AimSignalPacket {
			poseMode = normalizePoseMode(poseMode);
		}

		/**
		 * Writes five fields in order: entityId, yaw, pitch, stationaryFiring and poseMode,
		 * matching the read order in decode.
		 */
		static void encode(AimSignalPacket packet, net.minecraft.class_9129 buffer) {
			buffer.method_53002(packet.entityId);
			buffer.method_52941(packet.yaw);
			buffer.method_52941(packet.pitch);
			buffer.method_52964(packet.stationaryFiring);
			buffer.method_53002(packet.poseMode);
		}

		static AimSignalPacket decode(net.minecraft.class_9129 buffer) {
			return new AimSignalPacket(buffer.readInt(), buffer.readFloat(), buffer.readFloat(), buffer.readBoolean(), buffer.readInt());
		}

		static void handle(AimSignalPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.aim(packet.entityId, packet.yaw, packet.pitch, packet.stationaryFiring, packet.poseMode));
			context.setPacketHandled(true);
		}
	}

	private record WeaponSwitchSignalPacket(int entityId, int fromMode, int toMode, long durationMs, long swapDelayMs, net.minecraft.class_1799 visualStack) {
		/**
		 * Ensures encode never receives a null stack, whichever path built the record.
		 */
		WeaponSwitchSignalPacket {
			visualStack = visualStack == null ? net.minecraft.class_1799.field_8037 : visualStack;
		}

		static void encode(WeaponSwitchSignalPacket packet, net.minecraft.class_9129 buffer) {
			buffer.method_53002(packet.entityId);
			buffer.method_53002(packet.fromMode);
			buffer.method_53002(packet.toMode);
			buffer.method_52974(packet.durationMs);
			buffer.method_52974(packet.swapDelayMs);
			// The stack goes last, through class_1799.field_49268, and decode reads it after both
			// longs; moving it would shift every later read.
			net.minecraft.class_1799.field_49268.encode(buffer, packet.visualStack);
		}

		static WeaponSwitchSignalPacket decode(net.minecraft.class_9129 buffer) {
			return new WeaponSwitchSignalPacket(buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readLong(), buffer.readLong(), net.minecraft.class_1799.field_49268.decode(buffer));
		}

		static void handle(WeaponSwitchSignalPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.weaponSwitch(packet.entityId, packet.fromMode, packet.toMode, packet.durationMs, packet.swapDelayMs, packet.visualStack));
			context.setPacketHandled(true);
		}
	}

	private record MainHandVisualStatePacket(int entityId, net.minecraft.class_1799 mainHand) {
		MainHandVisualStatePacket {
			// Same null guard as WeaponSwitchSignalPacket, so encode always has a stack to write.
			mainHand = mainHand == null ? net.minecraft.class_1799.field_8037 : mainHand;
		}

		static void encode(MainHandVisualStatePacket packet, net.minecraft.class_9129 buffer) {
			buffer.method_53002(packet.entityId);
			net.minecraft.class_1799.field_49268.encode(buffer, packet.mainHand);
		}

		static MainHandVisualStatePacket decode(net.minecraft.class_9129 buffer) {
			return new MainHandVisualStatePacket(buffer.readInt(), net.minecraft.class_1799.field_49268.decode(buffer));
		}

		static void handle(MainHandVisualStatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.mainHandVisualState(packet.entityId, packet.mainHand));
			context.setPacketHandled(true);
		}
	}

	/**
	 * betterCombatCompatibility follows durationMs as the last field, in both encode and decode.
	 */
	private record MeleeSignalPacket(int entityId, long durationMs, boolean betterCombatCompatibility) {
		static void encode(MeleeSignalPacket packet, net.minecraft.class_9129 buffer) {
			buffer.method_53002(packet.entityId);
			buffer.method_52974(packet.durationMs);
			buffer.method_52964(packet.betterCombatCompatibility);
		}

		static MeleeSignalPacket decode(net.minecraft.class_9129 buffer) {
			return new MeleeSignalPacket(buffer.readInt(), buffer.readLong(), buffer.readBoolean());
		}

		static void handle(MeleeSignalPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.melee(packet.entityId, packet.durationMs, packet.betterCombatCompatibility));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Same field layout as ReloadSignalPacket, but the client side dispatches it to
	 * unarmedMeleeReady instead.
	 */
	private record UnarmedMeleeReadySignalPacket(int entityId, long durationMs) {
		static void encode(UnarmedMeleeReadySignalPacket packet, net.minecraft.class_9129 buffer) {
			buffer.method_53002(packet.entityId);
			buffer.method_52974(packet.durationMs);
		}

		static UnarmedMeleeReadySignalPacket decode(net.minecraft.class_9129 buffer) {
			return new UnarmedMeleeReadySignalPacket(buffer.readInt(), buffer.readLong());
		}

		static void handle(UnarmedMeleeReadySignalPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.unarmedMeleeReady(packet.entityId, packet.durationMs));
			context.setPacketHandled(true);
		}
	}

	/**
	 * flag means enabled for STATE and offhand for SHOT and RELOAD; durationMs is 0 for every
	 * action except RELOAD.
	 */
	private record DualHandSignalPacket(int entityId, DualHandAction action, boolean flag, long durationMs) {
		static void encode(DualHandSignalPacket packet, net.minecraft.class_9129 buffer) {
			buffer.method_53002(packet.entityId);
			// The ordinal is written with method_52997 and read back in decode with
			// readUnsignedByte.
			buffer.method_52997(packet.action.ordinal());
			buffer.method_52964(packet.flag);
			buffer.method_52974(packet.durationMs);
		}

		static DualHandSignalPacket decode(net.minecraft.class_9129 buffer) {
			// values()[...] turns the byte back into a constant, so only bytes 0 to 2 decode to an
			// action.
			return new DualHandSignalPacket(buffer.readInt(), DualHandAction.values()[buffer.readUnsignedByte()], buffer.readBoolean(), buffer.readLong());
		}

		static void handle(DualHandSignalPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.dualHand(packet.entityId, packet.action, packet.flag, packet.durationMs));
			context.setPacketHandled(true);
		}
	}
}
