/*
 * Carries the vehicle crew screen's traffic between client and server: three server-bound requests
 * (snapshot, seat assignment, dismount) and one client-bound snapshot reply. Each server handler
 * queues its work on the main thread and asks SuperbVehicleCrewService for the result. Unless the
 * sender is missing, it then replies with a SnapshotPacket holding a success flag, a message key
 * and the crew snapshot, so the client redraws from server state. Assign and dismount share a
 * per-player rate limit kept in a static map. register must run before any send method because it
 * stores the channel they all use.
 */
package net.lorvifen.tacznpcfire.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleCrewSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleNpcSourceOption;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleSeatSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle.SuperbVehicleCrewService;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class SuperbVehicleCrewPackets {
    /**
     * List caps shared by both ends: writeSnapshot truncates lists to these sizes and readSnapshot
     * rejects larger counts, so changing a value on one side only would make the other side fail
     * to decode.
     */
    private static final int MAX_SEATS = 64, MAX_SOURCES = 553, MAX_WEAPONS = 32;
    /**
     * String limits. bounded trims outgoing strings to these before m_130072_ is called with the
     * same limit, and reads pass the same limit to m_130136_, so each pair must stay equal.
     */
    private static final int MAX_NAME_CHARS = 128, MAX_REFERENCE_CHARS = 140, MAX_TYPE_CHARS = 160, MAX_MESSAGE_CHARS = 180;
    /**
     * Minimum gap between assign or dismount requests from one player; snapshot requests are not
     * limited.
     */
    private static final long MIN_OPERATION_INTERVAL_MS = 250L;
    /**
     * Last assign or dismount time per player UUID, read and written from the queued handler
     * tasks.
     */
    private static final Map<UUID, Long> LAST_OPERATION = new ConcurrentHashMap<>();
    /**
     * Set by register; the client send methods and sendSnapshot dereference it, so they must not
     * be called before registration.
     */
    private static SimpleChannel channel;
    private SuperbVehicleCrewPackets() {}

    /**
     * Stores the channel first, then registers each record's encoder, decoder and handler with the
     * one direction it may travel: the three requests go to the server and the snapshot goes to
     * the client.
     */
    public static void register(TaczNpcFirePacketRegistrar registrar, SimpleChannel channel) {
        SuperbVehicleCrewPackets.channel = channel;
        registrar.register(RequestSnapshotPacket.class, RequestSnapshotPacket::encode, RequestSnapshotPacket::decode, RequestSnapshotPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        registrar.register(AssignPacket.class, AssignPacket::encode, AssignPacket::decode, AssignPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        registrar.register(DismountPacket.class, DismountPacket::encode, DismountPacket::decode, DismountPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        registrar.register(SnapshotPacket.class, SnapshotPacket::encode, SnapshotPacket::decode, SnapshotPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
    }

    public static void requestSnapshot(int vehicleEntityId) { channel.sendToServer(new RequestSnapshotPacket(vehicleEntityId)); }
    /**
     * A null source sends nothing, so the client gets no reply for that call. Only the kind,
     * reference and inventory slot travel; the display name and entity type stay on the client.
     */
    public static void assign(int vehicleEntityId, int seatIndex, SuperbVehicleNpcSourceOption source) {
        if (source == null) return;
        channel.sendToServer(new AssignPacket(vehicleEntityId, seatIndex, source.kind(), source.reference(), source.inventorySlot()));
    }
    public static void dismount(int vehicleEntityId, int seatIndex) { channel.sendToServer(new DismountPacket(vehicleEntityId, seatIndex)); }

    /**
     * put records the new time and returns the old one in a single call, so a rejected request
     * still moves the timestamp forward. Example: requests at 1000 and 1200 ms give a gap of 200 <
     * 250, so the second is limited; one at 1300 compares with 1200 and is limited too, while one
     * at 1460 passes.
     */
    private static boolean rateLimited(ServerPlayer player) {
        long now = System.currentTimeMillis();
        Long previous = LAST_OPERATION.put(player.m_20148_(), now);
        return previous != null && now - previous < MIN_OPERATION_INTERVAL_MS;
    }

    /**
     * Addresses only the given player through PacketDistributor.PLAYER.
     */
    private static void sendSnapshot(ServerPlayer player, int vehicleEntityId, boolean success, String messageKey, SuperbVehicleCrewSnapshot snapshot) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), new SnapshotPacket(vehicleEntityId, success, messageKey, snapshot));
    }

    private record RequestSnapshotPacket(int vehicleEntityId) {
        private static void encode(RequestSnapshotPacket packet, FriendlyByteBuf buffer) { buffer.writeInt(packet.vehicleEntityId); }
        private static RequestSnapshotPacket decode(FriendlyByteBuf buffer) { return new RequestSnapshotPacket(buffer.readInt()); }
        /**
         * The work runs later on the main thread, while the packet is marked handled right after
         * queuing. A null sender drops the request without any reply.
         */
        private static void handle(RequestSnapshotPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender(); if (player == null) return;
                try {
                    SuperbVehicleCrewSnapshot snapshot = SuperbVehicleCrewService.snapshot(player, packet.vehicleEntityId);
                    // A null snapshot becomes a failure with the unavailable key and an empty
                    // snapshot; a found snapshot goes out with success true and an empty message
                    // key.
                    sendSnapshot(player, packet.vehicleEntityId, snapshot != null, snapshot == null ? "message.tacznpcfire.vehicle_crew.unavailable" : "", snapshot == null ? SuperbVehicleCrewSnapshot.empty() : snapshot);
                } catch (RuntimeException | LinkageError throwable) { sendOperationFailure(player, packet.vehicleEntityId, "snapshot", throwable); }
            });
            context.setPacketHandled(true);
        }
    }

    private record AssignPacket(int vehicleEntityId, int seatIndex, SuperbVehicleNpcSourceOption.Kind sourceKind, String sourceReference, int inventorySlot) {
        /**
         * Runs for packets built on the client and for decoded ones: a null kind falls back to
         * JSON_CLONE and the reference is cut to 140 characters, so encode never handles a null or
         * overlong reference.
         */
        private AssignPacket { sourceKind = sourceKind == null ? SuperbVehicleNpcSourceOption.Kind.JSON_CLONE : sourceKind; sourceReference = bounded(sourceReference, MAX_REFERENCE_CHARS); }
        private static void encode(AssignPacket packet, FriendlyByteBuf buffer) {
            // The kind's ordinal is written as one byte and read back unsigned, so only ordinals 0
            // to 255 survive the trip.
            buffer.writeInt(packet.vehicleEntityId); buffer.writeInt(packet.seatIndex); buffer.writeByte(packet.sourceKind.ordinal());
            buffer.m_130072_(packet.sourceReference, MAX_REFERENCE_CHARS); buffer.writeInt(packet.inventorySlot);
        }
        private static AssignPacket decode(FriendlyByteBuf buffer) {
            int vehicleEntityId = buffer.readInt(), seatIndex = buffer.readInt(), kind = buffer.readUnsignedByte();
            // An ordinal past the enum's range throws from decode, before any handler runs.
            if (kind < 0 || kind >= SuperbVehicleNpcSourceOption.Kind.values().length) throw new IllegalArgumentException("Invalid vehicle crew source kind");
            return new AssignPacket(vehicleEntityId, seatIndex, SuperbVehicleNpcSourceOption.Kind.values()[kind], buffer.m_130136_(MAX_REFERENCE_CHARS), buffer.readInt());
        }
        private static void handle(AssignPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender(); if (player == null) return;
                try {
                    // The limit is checked inside the main-thread task. A limited request still
                    // gets a reply with the current snapshot, fetched through safeSnapshot so a
                    // failing lookup cannot turn the rejection into an error reply.
                    if (rateLimited(player)) { sendSnapshot(player, packet.vehicleEntityId, false, "message.tacznpcfire.vehicle_crew.rate_limited", safeSnapshot(player, packet.vehicleEntityId)); return; }
                    // The service's success flag, message key and snapshot are forwarded
                    // unchanged; SnapshotPacket's constructor turns a null key into "" and a null
                    // snapshot into an empty one.
                    SuperbVehicleCrewService.OperationResult result = SuperbVehicleCrewService.assign(player, packet.vehicleEntityId, packet.seatIndex, packet.sourceKind, packet.sourceReference, packet.inventorySlot);
                    sendSnapshot(player, packet.vehicleEntityId, result.success(), result.messageKey(), result.snapshot());
                } catch (RuntimeException | LinkageError throwable) { sendOperationFailure(player, packet.vehicleEntityId, "assignment", throwable); }
            });
            context.setPacketHandled(true);
        }
    }

    private record DismountPacket(int vehicleEntityId, int seatIndex) {
        private static void encode(DismountPacket packet, FriendlyByteBuf buffer) { buffer.writeInt(packet.vehicleEntityId); buffer.writeInt(packet.seatIndex); }
        private static DismountPacket decode(FriendlyByteBuf buffer) { return new DismountPacket(buffer.readInt(), buffer.readInt()); }
        private static void handle(DismountPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender(); if (player == null) return;
                try {
                    // Shares the timestamp with assign, so an assign followed by a dismount within
                    // 250 ms is rejected.
                    if (rateLimited(player)) { sendSnapshot(player, packet.vehicleEntityId, false, "message.tacznpcfire.vehicle_crew.rate_limited", safeSnapshot(player, packet.vehicleEntityId)); return; }
                    SuperbVehicleCrewService.OperationResult result = SuperbVehicleCrewService.dismount(player, packet.vehicleEntityId, packet.seatIndex);
                    sendSnapshot(player, packet.vehicleEntityId, result.success(), result.messageKey(), result.snapshot());
                } catch (RuntimeException | LinkageError throwable) { sendOperationFailure(player, packet.vehicleEntityId, "dismount", throwable); }
            });
            context.setPacketHandled(true);
        }
    }

    private record SnapshotPacket(int vehicleEntityId, boolean success, String messageKey, SuperbVehicleCrewSnapshot snapshot) {
        /**
         * Normalizes both server-built and decoded packets to a non-null message key of at most
         * 180 characters and a non-null snapshot.
         */
        private SnapshotPacket { messageKey = bounded(messageKey, MAX_MESSAGE_CHARS); snapshot = snapshot == null ? SuperbVehicleCrewSnapshot.empty() : snapshot; }
        private static void encode(SnapshotPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.vehicleEntityId); buffer.writeBoolean(packet.success);
            // decode reads the id, flag, key and snapshot in exactly this order.
            buffer.m_130072_(packet.messageKey, MAX_MESSAGE_CHARS); writeSnapshot(buffer, packet.snapshot);
        }
        private static SnapshotPacket decode(FriendlyByteBuf buffer) {
            return new SnapshotPacket(buffer.readInt(), buffer.readBoolean(), buffer.m_130136_(MAX_MESSAGE_CHARS), readSnapshot(buffer));
        }
        private static void handle(SnapshotPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // Passes the result to the client bridge on the client main thread; nothing is sent
            // back.
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.vehicleCrewSnapshot(packet.vehicleEntityId, packet.success, packet.messageKey, packet.snapshot));
            context.setPacketHandled(true);
        }
    }

    /**
     * Writes seats, then sources, then six bound values. A null snapshot is written as empty, and
     * oversized lists are silently cut: a snapshot with 70 seats sends a count of 64 and the first
     * 64 seats.
     */
    static void writeSnapshot(FriendlyByteBuf buffer, SuperbVehicleCrewSnapshot snapshot) {
        SuperbVehicleCrewSnapshot safe = snapshot == null ? SuperbVehicleCrewSnapshot.empty() : snapshot;
        int seatCount = Math.min(MAX_SEATS, safe.seats().size()); buffer.writeInt(seatCount);
        for (int seatIndex = 0; seatIndex < seatCount; seatIndex++) {
            SuperbVehicleSeatSnapshot seat = safe.seats().get(seatIndex);
            // Per-seat order is index, three local coordinates, orientation, five flags, the
            // weapon list, two occupancy flags and the occupant name; readSnapshot must read in
            // the same order.
            buffer.writeInt(seat.seatIndex()); buffer.writeDouble(seat.localX()); buffer.writeDouble(seat.localY());
            buffer.writeDouble(seat.localZ()); buffer.writeFloat(seat.orientation()); buffer.writeBoolean(seat.driver());
            buffer.writeBoolean(seat.turretController()); buffer.writeBoolean(seat.passengerWeaponController()); buffer.writeBoolean(seat.hidePassenger()); buffer.writeBoolean(seat.banHand());
            int weaponCount = Math.min(MAX_WEAPONS, seat.weapons().size()); buffer.writeInt(weaponCount);
            // Each weapon name is trimmed to 128 characters before being written with the same
            // limit, so a 200-character name goes out as its first 128.
            for (int weaponIndex = 0; weaponIndex < weaponCount; weaponIndex++) buffer.m_130072_(bounded(seat.weapons().get(weaponIndex), MAX_NAME_CHARS), MAX_NAME_CHARS);
            buffer.writeBoolean(seat.occupied()); buffer.writeBoolean(seat.customNpcOccupant()); buffer.m_130072_(bounded(seat.occupantName(), MAX_NAME_CHARS), MAX_NAME_CHARS);
        }
        // Each source is written as kind byte, reference, inventory slot, display name and entity
        // type, with each string trimmed to its own limit.
        int sourceCount = Math.min(MAX_SOURCES, safe.sources().size()); buffer.writeInt(sourceCount);
        for (int sourceIndex = 0; sourceIndex < sourceCount; sourceIndex++) {
            SuperbVehicleNpcSourceOption source = safe.sources().get(sourceIndex);
            buffer.writeByte(source.kind().ordinal()); buffer.m_130072_(bounded(source.reference(), MAX_REFERENCE_CHARS), MAX_REFERENCE_CHARS);
            buffer.writeInt(source.inventorySlot()); buffer.m_130072_(bounded(source.displayName(), MAX_NAME_CHARS), MAX_NAME_CHARS); buffer.m_130072_(bounded(source.entityType(), MAX_TYPE_CHARS), MAX_TYPE_CHARS);
        }
        // Bounds go in min/max pairs per axis; readSnapshot passes them by position to the
        // snapshot constructor, so the order must match that constructor.
        buffer.writeDouble(safe.minX()); buffer.writeDouble(safe.maxX()); buffer.writeDouble(safe.minY());
        buffer.writeDouble(safe.maxY()); buffer.writeDouble(safe.minZ()); buffer.writeDouble(safe.maxZ());
    }

    /**
     * Each count goes through boundedCount before a list is sized with it, so a negative or
     * oversized count throws instead of allocating. Example: a seat count of 65 throws "Invalid
     * vehicle seats count: 65".
     */
    static SuperbVehicleCrewSnapshot readSnapshot(FriendlyByteBuf buffer) {
        int seatCount = boundedCount(buffer.readInt(), MAX_SEATS, "vehicle seats"); List<SuperbVehicleSeatSnapshot> seats = new ArrayList<>(seatCount);
        for (int seatIndex = 0; seatIndex < seatCount; seatIndex++) {
            int seat = buffer.readInt(); double x = buffer.readDouble(), y = buffer.readDouble(), z = buffer.readDouble();
            float orientation = buffer.readFloat(); boolean driver = buffer.readBoolean(), turret = buffer.readBoolean(), weapon = buffer.readBoolean(), hide = buffer.readBoolean(), ban = buffer.readBoolean();
            int weaponCount = boundedCount(buffer.readInt(), MAX_WEAPONS, "seat weapons"); List<String> weapons = new ArrayList<>(weaponCount);
            for (int weaponIndex = 0; weaponIndex < weaponCount; weaponIndex++) weapons.add(buffer.m_130136_(MAX_NAME_CHARS));
            // The last three reads happen as constructor arguments; Java evaluates arguments left
            // to right, which matches the occupied flag, NPC occupant flag and name order that
            // writeSnapshot uses.
            seats.add(new SuperbVehicleSeatSnapshot(seat, x, y, z, orientation, driver, turret, weapon, hide, ban, weapons, buffer.readBoolean(), buffer.readBoolean(), buffer.m_130136_(MAX_NAME_CHARS)));
        }
        int sourceCount = boundedCount(buffer.readInt(), MAX_SOURCES, "vehicle crew sources"); List<SuperbVehicleNpcSourceOption> sources = new ArrayList<>(sourceCount);
        for (int sourceIndex = 0; sourceIndex < sourceCount; sourceIndex++) {
            // Same range check as AssignPacket.decode, applied to every source entry.
            int kind = buffer.readUnsignedByte(); if (kind < 0 || kind >= SuperbVehicleNpcSourceOption.Kind.values().length) throw new IllegalArgumentException("Invalid vehicle crew source kind");
            sources.add(new SuperbVehicleNpcSourceOption(SuperbVehicleNpcSourceOption.Kind.values()[kind], buffer.m_130136_(MAX_REFERENCE_CHARS), buffer.readInt(), buffer.m_130136_(MAX_NAME_CHARS), buffer.m_130136_(MAX_TYPE_CHARS)));
        }
        // The six doubles are read left to right, in the order writeSnapshot writes them.
        return new SuperbVehicleCrewSnapshot(seats, sources, buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * Used for rate-limit replies. Any lookup failure is logged as "fallback snapshot" and
     * replaced with an empty snapshot, so the caller gets a value instead of an exception.
     */
    private static SuperbVehicleCrewSnapshot safeSnapshot(ServerPlayer player, int vehicleEntityId) {
        try {
            SuperbVehicleCrewSnapshot snapshot = SuperbVehicleCrewService.snapshot(player, vehicleEntityId);
            return snapshot == null ? SuperbVehicleCrewSnapshot.empty() : snapshot;
        } catch (RuntimeException | LinkageError throwable) {
            logOperationFailure(player, vehicleEntityId, "fallback snapshot", throwable);
            return SuperbVehicleCrewSnapshot.empty();
        }
    }

    /**
     * Logs the failure, then replies with the snapshot_failed key and an empty snapshot. If that
     * send also throws, it is logged with a " failure response" suffix and swallowed, so no
     * exception escapes the queued task.
     */
    private static void sendOperationFailure(ServerPlayer player, int vehicleEntityId, String operation, Throwable throwable) {
        logOperationFailure(player, vehicleEntityId, operation, throwable);
        try {
            sendSnapshot(player, vehicleEntityId, false,
                    "message.tacznpcfire.vehicle_crew.snapshot_failed", SuperbVehicleCrewSnapshot.empty());
        } catch (RuntimeException | LinkageError sendFailure) {
            logOperationFailure(player, vehicleEntityId, operation + " failure response", sendFailure);
        }
    }

    /**
     * Builds one warning line from the operation, vehicle id, player UUID and exception class
     * name, adding the message only when it is neither null nor blank, for example "vehicle crew
     * dismount failed vehicle=42 player=… cause=IllegalStateException".
     */
    private static void logOperationFailure(ServerPlayer player, int vehicleEntityId, String operation, Throwable throwable) {
        String detail = throwable.getMessage();
        TaczNpcFireMod.warn("vehicle crew " + operation + " failed vehicle=" + vehicleEntityId
                + " player=" + player.m_20148_()
                + " cause=" + throwable.getClass().getSimpleName()
                + (detail == null || detail.isBlank() ? "" : ": " + detail));
    }

    /**
     * Accepts 0 through maximum inclusive; anything else throws with the label and the bad count.
     */
    private static int boundedCount(int count, int maximum, String label) {
        if (count < 0 || count > maximum) throw new IllegalArgumentException("Invalid " + label + " count: " + count);
        return count;
    }
    /**
     * Null becomes "", and longer strings keep their first maximum characters: "abc" with a
     * maximum of 2 gives "ab".
     */
    private static String bounded(String value, int maximum) {
        String safe = value == null ? "" : value;
        return safe.length() <= maximum ? safe : safe.substring(0, maximum);
    }
}
