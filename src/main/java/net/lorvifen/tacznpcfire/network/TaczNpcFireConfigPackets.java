/*
 * Carries the npc configuration exchange between client and server. The client asks for a config
 * or a managed state, or sends a save or a close, and the server answers with OpenConfigPacket or
 * ManagedStatePacket for the client bridge. Server-bound handlers read the sender from the context
 * and pass it, with the entity id, to TaczNpcFireConfigNetworkService. Policy snapshots travel
 * through TaczNpcFirePolicyCodec's framed write and read. register stores the channel used by
 * every send, so it must run first.
 */
package net.lorvifen.tacznpcfire.network;

import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.TaczNpcFireConfigNetworkService;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicyCodec;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.network.compat.NetworkDirection;
import net.lorvifen.tacznpcfire.network.compat.NetworkEvent;
import net.lorvifen.tacznpcfire.network.compat.PacketDistributor;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;

public final class TaczNpcFireConfigPackets {
	/**
	 * Set once in register, and used both by the client-side requests and by the server replies.
	 */
	private static SimpleChannel channel;

	private TaczNpcFireConfigPackets() {
	}

	public static void register(TaczNpcFirePacketRegistrar registrar, SimpleChannel networkChannel) {
		channel = networkChannel;
		registrar.register(RequestConfigPacket.class, RequestConfigPacket::encode, RequestConfigPacket::decode, RequestConfigPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		registrar.register(RequestManagedStatePacket.class, RequestManagedStatePacket::encode, RequestManagedStatePacket::decode, RequestManagedStatePacket::handle, NetworkDirection.PLAY_TO_SERVER);
		registrar.register(OpenConfigPacket.class, OpenConfigPacket::encode, OpenConfigPacket::decode, OpenConfigPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		registrar.register(SaveConfigPacket.class, SaveConfigPacket::encode, SaveConfigPacket::decode, SaveConfigPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		registrar.register(CloseConfigPacket.class, CloseConfigPacket::encode, CloseConfigPacket::decode, CloseConfigPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		registrar.register(ManagedStatePacket.class, ManagedStatePacket::encode, ManagedStatePacket::decode, ManagedStatePacket::handle, NetworkDirection.PLAY_TO_CLIENT);
	}

	/**
	 * These client-side helpers send only the entity id and the data they are given; the handlers
	 * look up the npc from the id.
	 */
	public static void requestConfig(int entityId) {
		channel.sendToServer(new RequestConfigPacket(entityId));
	}

	public static void requestManagedState(int entityId) {
		channel.sendToServer(new RequestManagedStatePacket(entityId));
	}

	public static void saveConfig(int entityId, TaczNpcFirePolicySnapshot snapshot, int selectedGunSlot, int selectedMeleeSlot) {
		channel.sendToServer(new SaveConfigPacket(entityId, snapshot, selectedGunSlot, selectedMeleeSlot));
	}

	public static void notifyClosed(int entityId) {
		channel.sendToServer(new CloseConfigPacket(entityId));
	}

	/**
	 * Sends to the TRACKING_ENTITY_AND_SELF target for the npc; a null npc sends nothing.
	 */
	public static void sendManagedState(net.minecraft.class_1309 npc, boolean managed) {
		if (npc == null) {
			return;
		}
		channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> npc), managedStatePacket(npc, managed));
	}

	/**
	 * Single-player form; nothing is sent unless both player and npc are non-null.
	 */
	public static void sendManagedState(net.minecraft.class_3222 player, net.minecraft.class_1309 npc, boolean managed) {
		if (player == null || npc == null) {
			return;
		}
		channel.send(PacketDistributor.PLAYER.with(() -> player), managedStatePacket(npc, managed));
	}

	/**
	 * An unmanaged npc always reports 1.0f, while a managed one takes its speed from
	 * managedWalkAnimationSpeed.
	 */
	private static ManagedStatePacket managedStatePacket(net.minecraft.class_1309 npc, boolean managed) {
		float speed = managed ? TaczNpcFireConfigNetworkService.managedWalkAnimationSpeed(npc) : 1.0f;
		return new ManagedStatePacket(npc.method_5628(), managed, speed);
	}

	private record RequestConfigPacket(int entityId) {
		static void encode(RequestConfigPacket packet, net.minecraft.class_9129 buffer) {
			buffer.method_53002(packet.entityId);
		}

		static RequestConfigPacket decode(net.minecraft.class_9129 buffer) {
			return new RequestConfigPacket(buffer.readInt());
		}

		static void handle(RequestConfigPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				net.minecraft.class_3222 sender = context.getSender();
				// If the sender or the loaded snapshot is null, the request ends without any
				// reply, so no screen opens on the client.
				var snapshot = TaczNpcFireConfigNetworkService.loadForOpen(sender, packet.entityId);
				if (sender == null || snapshot == null) {
					return;
				}
				// ServerAiPackets.send is issued before the OpenConfigPacket is sent to the same
				// player.
				ServerAiPackets.send(sender);
				channel.send(PacketDistributor.PLAYER.with(() -> sender), new OpenConfigPacket(packet.entityId, snapshot));
			});
			context.setPacketHandled(true);
		}
	}

	private record RequestManagedStatePacket(int entityId) {
		static void encode(RequestManagedStatePacket packet, net.minecraft.class_9129 buffer) {
			buffer.method_53002(packet.entityId);
		}

		static RequestManagedStatePacket decode(net.minecraft.class_9129 buffer) {
			return new RequestManagedStatePacket(buffer.readInt());
		}

		static void handle(RequestManagedStatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				net.minecraft.class_3222 sender = context.getSender();
				if (sender == null) {
					return;
				}
				net.minecraft.class_1309 npc = TaczNpcFireConfigNetworkService.findNpc(sender, packet.entityId);
				// managed is true only when the npc is found and isManaged agrees; the && skips
				// isManaged whenever findNpc returns null.
				boolean managed = npc != null && TaczNpcFireConfigNetworkService.isManaged(sender, packet.entityId);
				float speed = managed ? TaczNpcFireConfigNetworkService.managedWalkAnimationSpeed(npc) : 1.0f;
				// A reply is sent even when the npc is not found, carrying managed false and speed
				// 1.0f, so any non-null sender always gets an answer.
				channel.send(PacketDistributor.PLAYER.with(() -> sender), new ManagedStatePacket(packet.entityId, managed, speed));
			});
			context.setPacketHandled(true);
		}
	}

	private record OpenConfigPacket(int entityId, TaczNpcFirePolicySnapshot snapshot) {
		static void encode(OpenConfigPacket packet, net.minecraft.class_9129 buffer) {
			buffer.method_53002(packet.entityId);
			// The snapshot is framed by the codec, and decode relies on readFramed reading it back
			// from the same position.
			TaczNpcFirePolicyCodec.writeFramed(buffer, packet.snapshot);
		}

		static OpenConfigPacket decode(net.minecraft.class_9129 buffer) {
			return new OpenConfigPacket(buffer.readInt(), TaczNpcFirePolicyCodec.readFramed(buffer));
		}

		static void handle(OpenConfigPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.openConfig(packet.entityId, packet.snapshot));
			context.setPacketHandled(true);
		}
	}

	private record SaveConfigPacket(int entityId, TaczNpcFirePolicySnapshot snapshot, int selectedGunSlot, int selectedMeleeSlot) {
		static void encode(SaveConfigPacket packet, net.minecraft.class_9129 buffer) {
			buffer.method_53002(packet.entityId);
			// The two slot ints follow the framed snapshot, so readFramed must consume exactly the
			// snapshot's bytes for the slots to be read correctly.
			TaczNpcFirePolicyCodec.writeFramed(buffer, packet.snapshot);
			buffer.method_53002(packet.selectedGunSlot);
			buffer.method_53002(packet.selectedMeleeSlot);
		}

		static SaveConfigPacket decode(net.minecraft.class_9129 buffer) {
			return new SaveConfigPacket(buffer.readInt(), TaczNpcFirePolicyCodec.readFramed(buffer), buffer.readInt(), buffer.readInt());
		}

		static void handle(SaveConfigPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// This handler checks none of the fields itself and forwards all of them, together
			// with the sender, to save.
			context.enqueueWork(() -> TaczNpcFireConfigNetworkService.save(context.getSender(), packet.entityId, packet.snapshot, packet.selectedGunSlot, packet.selectedMeleeSlot));
			context.setPacketHandled(true);
		}
	}

	private record CloseConfigPacket(int entityId) {
		static void encode(CloseConfigPacket packet, net.minecraft.class_9129 buffer) {
			buffer.method_53002(packet.entityId);
		}

		static CloseConfigPacket decode(net.minecraft.class_9129 buffer) {
			return new CloseConfigPacket(buffer.readInt());
		}

		static void handle(CloseConfigPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// Passes the sender and entity id on to close; no reply packet is sent.
			context.enqueueWork(() -> TaczNpcFireConfigNetworkService.close(context.getSender(), packet.entityId));
			context.setPacketHandled(true);
		}
	}

	/**
	 * walkAnimationSpeed is 1.0f whenever managed is false, since both places that build this
	 * record set it that way.
	 */
	private record ManagedStatePacket(int entityId, boolean managed, float walkAnimationSpeed) {
		static void encode(ManagedStatePacket packet, net.minecraft.class_9129 buffer) {
			buffer.method_53002(packet.entityId);
			buffer.method_52964(packet.managed);
			buffer.method_52941(packet.walkAnimationSpeed);
		}

		static ManagedStatePacket decode(net.minecraft.class_9129 buffer) {
			return new ManagedStatePacket(buffer.readInt(), buffer.readBoolean(), buffer.readFloat());
		}

		static void handle(ManagedStatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// On the client, all three fields are passed to the bridge through the queued work.
			context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.managedState(packet.entityId, packet.managed, packet.walkAnimationSpeed));
			context.setPacketHandled(true);
		}
	}
}
