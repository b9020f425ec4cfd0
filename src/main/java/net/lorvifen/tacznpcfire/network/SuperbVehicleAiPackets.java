/*
 * Carries the vehicle AI editor traffic and turret aim updates between client and server over one
 * shared channel that is stored at registration. A client asks to open the editor for a vehicle
 * id. The server loads a config snapshot and answers only that player with it, and the client
 * bridge then opens the editor. A later save sends policy and movement back for the server to
 * store and confirm. Separately, the server pushes turret and gun angles to every client tracking
 * the vehicle. Each snapshot is written and read field by field in one fixed order, with lists
 * capped and strings truncated on write and the same caps enforced on read.
 */
package net.lorvifen.tacznpcfire.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.CombatTargetPolicy;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiConfigSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiEditorContext;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiPolicySnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAiRuntimeStatus;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleAmmoPolicy;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleMovementSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleTargetPriorityPolicy;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWaypoint;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponAmmoPolicy;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponCrewRequirement;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponMount;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponOption;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleWeaponRule;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbWarfareCompatBootstrap;
import net.lorvifen.warfare.api.combat.FactionOption;
import net.lorvifen.warfare.api.combat.TargetEntityOption;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Holds only static state and helpers. The four packet records are private, so other code reaches
 * them only through register, requestOpen, save and sendTurretState.
 */
public final class SuperbVehicleAiPackets {
    /**
     * Set by register and shared by the send methods and by the open-request handler, which
     * replies through it. It is null until register runs.
     */
    private static SimpleChannel channel;

    private SuperbVehicleAiPackets() {
    }

    /**
     * Must run before any send. It stores the channel and registers each message with its encoder,
     * decoder, handler and direction: open requests and saves are client-to-server, and open and
     * turret messages are server-to-client.
     */
    public static void register(TaczNpcFirePacketRegistrar registrar, SimpleChannel networkChannel) {
        channel = networkChannel;
        registrar.register(RequestOpenPacket.class, RequestOpenPacket::encode, RequestOpenPacket::decode, RequestOpenPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        registrar.register(OpenPacket.class, OpenPacket::encode, OpenPacket::decode, OpenPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        registrar.register(SavePacket.class, SavePacket::encode, SavePacket::decode, SavePacket::handle, NetworkDirection.PLAY_TO_SERVER);
        registrar.register(TurretStatePacket.class, TurretStatePacket::encode, TurretStatePacket::decode, TurretStatePacket::handle, NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Client-side entry point. The server answers with an open packet or with the unavailable
     * text. The channel is used here without a null check, so register must have run first.
     */
    public static void requestOpen(int vehicleId) {
        channel.sendToServer(new RequestOpenPacket(vehicleId));
    }

    /**
     * Sends the edited policy and movement for one vehicle. The server does not reply with a
     * packet; it passes the player the saved or save_failed text instead.
     */
    public static void save(int vehicleId, SuperbVehicleAiPolicySnapshot policy, SuperbVehicleMovementSnapshot movement) {
        channel.sendToServer(new SavePacket(vehicleId, policy, movement));
    }

    public static void sendTurretState(Entity vehicle, int targetEntityId, float turretYaw, float turretPitch, float gunYaw, float gunPitch, boolean active, long serverTick) {
        // Drops the update without effect when the channel is not registered, the vehicle is null,
        // or any of the four angles is NaN or infinite. Clients therefore never receive non-finite
        // angles from this method.
        if (channel == null || vehicle == null || !Float.isFinite(turretYaw) || !Float.isFinite(turretPitch) || !Float.isFinite(gunYaw) || !Float.isFinite(gunPitch)) {
            return;
        }
        // Goes to every client tracking the vehicle, keyed by vehicle.m_19879_() as the packet's
        // entity id.
        channel.send(PacketDistributor.TRACKING_ENTITY.with(() -> vehicle),
                new TurretStatePacket(vehicle.m_19879_(), targetEntityId, turretYaw, turretPitch, gunYaw, gunPitch, active, serverTick));
    }

    /**
     * Client-to-server request that carries only the vehicle's entity id as a plain int.
     */
    private record RequestOpenPacket(int entityId) {
        static void encode(RequestOpenPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
        }

        static RequestOpenPacket decode(FriendlyByteBuf buffer) {
            return new RequestOpenPacket(buffer.readInt());
        }

        /**
         * Defers the lookup to the main game thread through enqueueWork instead of running it on
         * the network thread, then marks the packet handled.
         */
        static void handle(RequestOpenPacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context networkContext = context.get();
            networkContext.enqueueWork(() -> {
                ServerPlayer player = networkContext.getSender();
                SuperbVehicleAiConfigSnapshot snapshot = SuperbWarfareCompatBootstrap.loadVehicleAi(player, packet.entityId);
                // A missing sender or a missing snapshot ends the request, and no open packet goes
                // out. Only a present player is passed the unavailable text.
                if (player == null || snapshot == null) {
                    if (player != null) {
                        player.m_5661_(TaczNpcFireText.translatable("message.tacznpcfire.vehicle_ai.unavailable"), false);
                    }
                    return;
                }
                // The reply goes only to the requesting player and reuses the requested entity id,
                // so the client can match the editor to the vehicle it asked about.
                channel.send(PacketDistributor.PLAYER.with(() -> player), new OpenPacket(packet.entityId, snapshot));
            });
            // Marked handled right away, even though the queued work has not run yet.
            networkContext.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client answer: the entity id followed by the full config snapshot in the
     * writeOpenSnapshot layout.
     */
    private record OpenPacket(int entityId, SuperbVehicleAiConfigSnapshot snapshot) {
        static void encode(OpenPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            writeOpenSnapshot(buffer, packet.snapshot);
        }

        static OpenPacket decode(FriendlyByteBuf buffer) {
            // The int must be read before the snapshot because it was written first; a count out
            // of bounds inside the snapshot throws here, so no open call is reached for that
            // packet.
            return new OpenPacket(buffer.readInt(), readOpenSnapshot(buffer));
        }

        static void handle(OpenPacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context networkContext = context.get();
            // Hands the decoded entity id and snapshot to the client bridge on the main thread.
            networkContext.enqueueWork(() -> TaczNpcFireNetworkClientBridge.openVehicleAi(packet.entityId, packet.snapshot));
            networkContext.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server save: the entity id, then the policy, then the movement, in exactly the
     * order decode reads them.
     */
    private record SavePacket(
            int entityId,
            SuperbVehicleAiPolicySnapshot policy,
            SuperbVehicleMovementSnapshot movement
    ) {
        static void encode(SavePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            // The policy must come before the movement here and in decode. The buffer has no field
            // markers, and the size of the policy varies with its list counts, so the reader finds
            // the movement only by reading the whole policy first.
            writePolicy(buffer, packet.policy);
            writeMovement(buffer, packet.movement);
        }

        static SavePacket decode(FriendlyByteBuf buffer) {
            return new SavePacket(
                    buffer.readInt(),
                    readPolicy(buffer),
                    readMovement(buffer)
            );
        }

        static void handle(SavePacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context networkContext = context.get();
            networkContext.enqueueWork(() -> {
                ServerPlayer player = networkContext.getSender();
                // The server-side save decides whether the save is accepted, and its boolean picks
                // between the saved and save_failed texts.
                boolean saved = SuperbWarfareCompatBootstrap.saveVehicleAi(player, packet.entityId, packet.policy, packet.movement);
                if (player != null) {
                    player.m_5661_(TaczNpcFireText.translatable(saved
                            ? "message.tacznpcfire.vehicle_ai.saved"
                            : "message.tacznpcfire.vehicle_ai.save_failed"), false);
                }
            });
            networkContext.setPacketHandled(true);
        }
    }

    /**
     * Aim update for one vehicle, built only from fixed-width fields: 2 ints (8 bytes), 4 floats
     * (16 bytes), 1 boolean (1 byte) and 1 long (8 bytes), which is 33 bytes of payload for every
     * packet.
     */
    private record TurretStatePacket(
            int entityId,
            int targetEntityId,
            float turretYaw,
            float turretPitch,
            float gunYaw,
            float gunPitch,
            boolean active,
            long serverTick
    ) {
        /**
         * The field order is the contract with decode below. Swapping two writes of the same type
         * would not fail; it would quietly exchange values, for example turret yaw and gun yaw.
         */
        static void encode(TurretStatePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            buffer.writeInt(packet.targetEntityId);
            buffer.writeFloat(packet.turretYaw);
            buffer.writeFloat(packet.turretPitch);
            buffer.writeFloat(packet.gunYaw);
            buffer.writeFloat(packet.gunPitch);
            buffer.writeBoolean(packet.active);
            buffer.writeLong(packet.serverTick);
        }

        static TurretStatePacket decode(FriendlyByteBuf buffer) {
            return new TurretStatePacket(
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.readBoolean(),
                    buffer.readLong()
            );
        }

        /**
         * Passes all eight decoded values unchanged to the client bridge on the main thread.
         */
        static void handle(TurretStatePacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context networkContext = context.get();
            networkContext.enqueueWork(() -> TaczNpcFireNetworkClientBridge.vehicleTurretState(
                    packet.entityId,
                    packet.targetEntityId,
                    packet.turretYaw,
                    packet.turretPitch,
                    packet.gunYaw,
                    packet.gunPitch,
                    packet.active,
                    packet.serverTick
            ));
            networkContext.setPacketHandled(true);
        }
    }

    /**
     * A null snapshot is replaced by the defaults, so the client always receives four complete
     * sections in this order: policy, editor context, runtime status, movement.
     */
    private static void writeOpenSnapshot(FriendlyByteBuf buffer, SuperbVehicleAiConfigSnapshot snapshot) {
        SuperbVehicleAiConfigSnapshot value = snapshot == null ? SuperbVehicleAiConfigSnapshot.defaults() : snapshot;
        writePolicy(buffer, value.policy());
        writeEditorContext(buffer, value.editorContext());
        writeRuntimeStatus(buffer, value.runtimeStatus());
        writeMovement(buffer, value.movement());
    }

    private static SuperbVehicleAiConfigSnapshot readOpenSnapshot(FriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so the four reads consume the buffer
        // in the same order writeOpenSnapshot wrote it.
        return new SuperbVehicleAiConfigSnapshot(readPolicy(buffer), readEditorContext(buffer), readRuntimeStatus(buffer), readMovement(buffer));
    }

    /**
     * Shared by the save and open paths. A null snapshot is written as the empty one, so the
     * reader always finds every field.
     */
    static void writeMovement(FriendlyByteBuf buffer, SuperbVehicleMovementSnapshot snapshot) {
        SuperbVehicleMovementSnapshot value = snapshot == null ? SuperbVehicleMovementSnapshot.empty() : snapshot;
        writeString(buffer, value.combatMode(), 32);
        writeString(buffer, value.homeDimension(), 128);
        buffer.writeBoolean(value.homeDefined());
        buffer.writeDouble(value.homeX());
        buffer.writeDouble(value.homeY());
        buffer.writeDouble(value.homeZ());
        buffer.writeDouble(value.vehicleX());
        buffer.writeDouble(value.vehicleY());
        buffer.writeDouble(value.vehicleZ());
        buffer.writeDouble(value.vehicleYaw());
        buffer.writeBoolean(value.applyVehicleYaw());
        buffer.writeBoolean(value.useCurrentVehicleAsHome());
        // At most 64 route points are sent. With 70 points only the first 64 go out and the count
        // says 64, which the reader's cap of 64 accepts; the last six are dropped without notice.
        int count = Math.min(64, value.routePoints().size());
        buffer.m_130130_(count);
        for (int index = 0; index < count; index++) {
            SuperbVehicleWaypoint point = value.routePoints().get(index);
            buffer.writeDouble(point.x());
            buffer.writeDouble(point.y());
            buffer.writeDouble(point.z());
        }
    }

    /**
     * Reads each field into a local in wire order before building the snapshot, which keeps the
     * read order explicit across the thirteen constructor arguments.
     */
    static SuperbVehicleMovementSnapshot readMovement(FriendlyByteBuf buffer) {
        String mode = buffer.m_130136_(32);
        String dimension = buffer.m_130136_(128);
        boolean homeDefined = buffer.readBoolean();
        double homeX = buffer.readDouble();
        double homeY = buffer.readDouble();
        double homeZ = buffer.readDouble();
        double vehicleX = buffer.readDouble();
        double vehicleY = buffer.readDouble();
        double vehicleZ = buffer.readDouble();
        double yaw = buffer.readDouble();
        boolean applyYaw = buffer.readBoolean();
        boolean useCurrentAsHome = buffer.readBoolean();
        // A count below zero or above 64 throws before the list is sized. For example, 65 gives
        // "vehicle route points count out of bounds: 65".
        int count = readBoundedCount(buffer, 64, "vehicle route points");
        List<SuperbVehicleWaypoint> points = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // The three readDouble calls are evaluated left to right, which matches the x, y, z
            // order of the writes.
            points.add(new SuperbVehicleWaypoint(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
        }
        // The route list is passed as the ArrayList built above, while the other list readers in
        // this class return List.copyOf copies.
        return new SuperbVehicleMovementSnapshot(mode, dimension, homeDefined, homeX, homeY, homeZ,
                vehicleX, vehicleY, vehicleZ, yaw, applyYaw, useCurrentAsHome, points);
    }

    /**
     * Writes the policy as one flat sequence that readPolicy mirrors argument by argument. A new
     * field needs its write and its read inserted at the same position on both sides, or every
     * later field shifts.
     */
    static void writePolicy(FriendlyByteBuf buffer, SuperbVehicleAiPolicySnapshot policy) {
        SuperbVehicleAiPolicySnapshot value = policy == null ? SuperbVehicleAiPolicySnapshot.defaults() : policy;
        buffer.writeBoolean(value.enabled());
        writeString(buffer, value.mode(), 32);
        writeString(buffer, value.factionId(), 64);
        writeString(buffer, value.doctrineId(), 64);
        buffer.writeDouble(value.guardRadius());
        buffer.writeDouble(value.acquisitionRange());
        buffer.writeDouble(value.engagementRange());
        buffer.writeDouble(value.movementSpeedPolicy());
        buffer.writeBoolean(value.friendlyFireProtection());
        buffer.writeBoolean(value.debug());
        // Allowed weapons: up to 64 keys, each of at most 128 characters.
        writeStringList(buffer, value.allowedWeapons(), 64, 128);
        buffer.writeDouble(value.awarenessFovDegrees());
        buffer.writeInt(value.detectionDelayTicks());
        buffer.writeBoolean(value.closeDetectionEnabled());
        buffer.writeDouble(value.closeDetectionDistance());
        buffer.writeBoolean(value.damageAlertEnabled());
        buffer.writeBoolean(value.factionDefenseEnabled());
        buffer.writeDouble(value.factionDefenseRadius());
        buffer.writeInt(value.targetRetentionTicks());
        buffer.writeBoolean(value.soundDetectionEnabled());
        buffer.writeDouble(value.soundGunshotRange());
        buffer.writeDouble(value.soundReloadRange());
        buffer.writeDouble(value.soundBlockBreakRange());
        buffer.writeDouble(value.soundBlockPlaceRange());
        buffer.writeInt(value.wanderPauseMinTicks());
        buffer.writeInt(value.wanderPauseMaxTicks());
        buffer.writeInt(value.patrolWaitTicks());
        buffer.writeDouble(value.approachDistance());
        buffer.writeDouble(value.retreatDistance());
        buffer.writeBoolean(value.weaponMinimumRangeRepositionEnabled());
        writeString(buffer, value.weaponMinimumRangeReferenceKey(), 128);
        buffer.writeBoolean(value.burstFireEnabled());
        buffer.writeInt(value.burstFireMinShots());
        buffer.writeInt(value.burstFireMaxShots());
        buffer.writeInt(value.burstFirePauseTicks());
        writeString(buffer, value.weaponUseMode(), 32);
        buffer.writeInt(value.weaponsPerAttack());
        // The nested sections follow the scalar fields in this order: target policy, weapon rules,
        // target priority, ammo scope, the global ammo policy, then the per-weapon ammo policies.
        writeTargetPolicy(buffer, value.targetPolicy());
        writeWeaponRules(buffer, value.weaponRules());
        writeTargetPriorityPolicy(buffer, value.targetPriorityPolicy());
        writeString(buffer, value.ammoPolicyScope(), 24);
        writeAmmoPolicy(buffer, value.globalAmmoPolicy());
        writeWeaponAmmoPolicies(buffer, value.weaponAmmoPolicies());
    }

    /**
     * Relies on left-to-right argument evaluation. Each read's position must match both the write
     * in writePolicy and the constructor's parameter order. The compiler checks these only by
     * type, so two adjacent doubles swapped would compile and read the wrong values.
     */
    static SuperbVehicleAiPolicySnapshot readPolicy(FriendlyByteBuf buffer) {
        return new SuperbVehicleAiPolicySnapshot(
                buffer.readBoolean(),
                buffer.m_130136_(32),
                buffer.m_130136_(64),
                buffer.m_130136_(64),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                readStringList(buffer, 64, 128),
                buffer.readDouble(),
                buffer.readInt(),
                buffer.readBoolean(),
                buffer.readDouble(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readDouble(),
                buffer.readInt(),
                buffer.readBoolean(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readBoolean(),
                buffer.m_130136_(128),
                buffer.readBoolean(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.m_130136_(32),
                buffer.readInt(),
                readTargetPolicy(buffer),
                readWeaponRules(buffer),
                readTargetPriorityPolicy(buffer),
                buffer.m_130136_(24),
                readAmmoPolicy(buffer),
                readWeaponAmmoPolicies(buffer)
        );
    }

    /**
     * A null policy is replaced by the defaults. The mode string is capped at 16 characters and is
     * followed by six ints: three category priorities, two bonuses and the switch threshold.
     */
    private static void writeTargetPriorityPolicy(FriendlyByteBuf buffer, SuperbVehicleTargetPriorityPolicy policy) {
        SuperbVehicleTargetPriorityPolicy value = policy == null ? SuperbVehicleTargetPriorityPolicy.defaults() : policy;
        writeString(buffer, value.mode(), 16);
        buffer.writeInt(value.personnelPriority());
        buffer.writeInt(value.groundVehiclePriority());
        buffer.writeInt(value.airVehiclePriority());
        buffer.writeInt(value.retaliationBonus());
        buffer.writeInt(value.currentTargetBonus());
        buffer.writeInt(value.switchThreshold());
    }

    /**
     * Reads the mode with the same 16-character limit used when writing, then the six ints in
     * write order.
     */
    private static SuperbVehicleTargetPriorityPolicy readTargetPriorityPolicy(FriendlyByteBuf buffer) {
        return new SuperbVehicleTargetPriorityPolicy(
                buffer.m_130136_(16),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt()
        );
    }

    /**
     * Editor context: faction options, weapon options, entity and tag choice lists capped at 1024
     * and 256 entries, target entity options, then three capability flags.
     */
    static void writeEditorContext(FriendlyByteBuf buffer, SuperbVehicleAiEditorContext context) {
        SuperbVehicleAiEditorContext value = context == null ? SuperbVehicleAiEditorContext.unavailable() : context;
        writeFactionOptions(buffer, value.factionOptions());
        writeWeaponOptions(buffer, value.weaponOptions());
        writeStringList(buffer, value.conditionEntityOptions(), 1024, 128);
        writeStringList(buffer, value.conditionTagOptions(), 256, 128);
        writeTargetEntityOptions(buffer, value.targetEntityOptions());
        buffer.writeBoolean(value.groundMovementSupported());
        buffer.writeBoolean(value.vehicleTickVerified());
        buffer.writeBoolean(value.groundEngineVerified());
    }

    /**
     * The two string lists share a maximum length of 128, so only their caps of 1024 and 256 and
     * their positions tell them apart.
     */
    static SuperbVehicleAiEditorContext readEditorContext(FriendlyByteBuf buffer) {
        return new SuperbVehicleAiEditorContext(
                readFactionOptions(buffer),
                readWeaponOptions(buffer),
                readStringList(buffer, 1024, 128),
                readStringList(buffer, 256, 128),
                readTargetEntityOptions(buffer),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean()
        );
    }

    /**
     * A null policy is replaced by CombatTargetPolicy.defaults(). Entity ids allow up to 1024
     * entries of 128 characters; include and exclude tags each allow 256 entries of 64 characters.
     */
    private static void writeTargetPolicy(FriendlyByteBuf buffer, CombatTargetPolicy policy) {
        CombatTargetPolicy value = policy == null ? CombatTargetPolicy.defaults() : policy;
        writeStringList(buffer, value.entityIds(), 1024, 128);
        buffer.writeBoolean(value.tagRulesEnabled());
        buffer.writeBoolean(value.tagsAttackSameFaction());
        writeStringList(buffer, value.includeTags(), 256, 64);
        writeStringList(buffer, value.excludeTags(), 256, 64);
    }

    /**
     * The include and exclude tag lists have the same type and caps, so only their position
     * separates them.
     */
    private static CombatTargetPolicy readTargetPolicy(FriendlyByteBuf buffer) {
        return new CombatTargetPolicy(
                readStringList(buffer, 1024, 128),
                buffer.readBoolean(),
                buffer.readBoolean(),
                readStringList(buffer, 256, 64),
                readStringList(buffer, 256, 64)
        );
    }

    /**
     * Each option is sent as its id and its type's enum name. Because the name crosses the wire
     * rather than the ordinal, reordering the enum constants does not change the encoding.
     */
    private static void writeTargetEntityOptions(FriendlyByteBuf buffer, List<TargetEntityOption> options) {
        List<TargetEntityOption> safeOptions = options == null ? List.of() : options;
        int count = Math.min(1024, safeOptions.size());
        buffer.m_130130_(count);
        for (int index = 0; index < count; index++) {
            TargetEntityOption option = safeOptions.get(index);
            writeString(buffer, option.id(), 128);
            writeString(buffer, option.type().name(), 24);
        }
    }

    /**
     * The count is checked against 1024 before the list is allocated.
     */
    private static List<TargetEntityOption> readTargetEntityOptions(FriendlyByteBuf buffer) {
        int count = readBoundedCount(buffer, 1024, "vehicle target entity options");
        List<TargetEntityOption> options = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            options.add(new TargetEntityOption(
                    buffer.m_130136_(128),
                    TargetEntityOption.Type.parse(buffer.m_130136_(24))
            ));
        }
        // Returns an unmodifiable copy, so the receiver cannot change the decoded list in place.
        return List.copyOf(options);
    }

    /**
     * A null status is replaced by the empty one. Only the patrol point count and a failure reason
     * of up to 256 characters are sent.
     */
    private static void writeRuntimeStatus(FriendlyByteBuf buffer, SuperbVehicleAiRuntimeStatus status) {
        SuperbVehicleAiRuntimeStatus value = status == null ? SuperbVehicleAiRuntimeStatus.empty() : status;
        buffer.writeInt(value.patrolPointCount());
        writeString(buffer, value.lastFailureReason(), 256);
    }

    private static SuperbVehicleAiRuntimeStatus readRuntimeStatus(FriendlyByteBuf buffer) {
        return new SuperbVehicleAiRuntimeStatus(buffer.readInt(), buffer.m_130136_(256));
    }

    /**
     * Up to 128 factions, each sent as an id of up to 64 characters, a name of up to 128
     * characters and an int color.
     */
    private static void writeFactionOptions(FriendlyByteBuf buffer, List<FactionOption> options) {
        List<FactionOption> safeOptions = options == null ? List.of() : options;
        int count = Math.min(128, safeOptions.size());
        buffer.m_130130_(count);
        for (int index = 0; index < count; index++) {
            FactionOption option = safeOptions.get(index);
            writeString(buffer, option.id(), 64);
            writeString(buffer, option.name(), 128);
            buffer.writeInt(option.color());
        }
    }

    /**
     * Reads each id, name and color in write order, with the same 64 and 128 character limits.
     */
    private static List<FactionOption> readFactionOptions(FriendlyByteBuf buffer) {
        int count = readBoundedCount(buffer, 128, "vehicle faction options");
        List<FactionOption> options = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            options.add(new FactionOption(buffer.m_130136_(64), buffer.m_130136_(128), buffer.readInt()));
        }
        return List.copyOf(options);
    }

    /**
     * Up to 64 weapon options. Role and mount travel as enum names and are parsed back on read;
     * the remaining fields follow in a fixed order.
     */
    private static void writeWeaponOptions(FriendlyByteBuf buffer, List<SuperbVehicleWeaponOption> options) {
        List<SuperbVehicleWeaponOption> safeOptions = options == null ? List.of() : options;
        int count = Math.min(64, safeOptions.size());
        buffer.m_130130_(count);
        for (int index = 0; index < count; index++) {
            SuperbVehicleWeaponOption option = safeOptions.get(index);
            writeString(buffer, option.key(), 128);
            writeString(buffer, option.label(), 256);
            writeString(buffer, option.translationKey(), 256);
            writeString(buffer, option.role().name(), 32);
            writeString(buffer, option.mount().name(), 32);
            buffer.writeInt(option.seatIndex());
            buffer.writeDouble(option.minimumRange());
            buffer.writeDouble(option.maximumRange());
            buffer.writeInt(option.nativeFireWaitTicks());
            buffer.writeBoolean(option.entityProjectile());
        }
    }

    /**
     * The two 256-character strings are the label and then the translation key, matching the write
     * order.
     */
    private static List<SuperbVehicleWeaponOption> readWeaponOptions(FriendlyByteBuf buffer) {
        int count = readBoundedCount(buffer, 64, "vehicle weapon options");
        List<SuperbVehicleWeaponOption> options = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            options.add(new SuperbVehicleWeaponOption(
                    buffer.m_130136_(128),
                    buffer.m_130136_(256),
                    buffer.m_130136_(256),
                    SuperbVehicleWeaponOption.MountRole.parse(buffer.m_130136_(32)),
                    SuperbVehicleWeaponMount.parse(buffer.m_130136_(32)),
                    buffer.readInt(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readInt(),
                    buffer.readBoolean()
            ));
        }
        return List.copyOf(options);
    }

    /**
     * Up to 64 rules. Crew requirement travels as its enum name, and the other five fields follow
     * in a fixed order.
     */
    private static void writeWeaponRules(FriendlyByteBuf buffer, List<SuperbVehicleWeaponRule> rules) {
        List<SuperbVehicleWeaponRule> safeRules = rules == null ? List.of() : rules;
        int count = Math.min(64, safeRules.size());
        buffer.m_130130_(count);
        for (int index = 0; index < count; index++) {
            SuperbVehicleWeaponRule rule = safeRules.get(index);
            writeString(buffer, rule.weaponKey(), 128);
            buffer.writeInt(rule.preferenceWeight());
            buffer.writeDouble(rule.accuracy());
            writeString(buffer, rule.crewRequirement().name(), 32);
            buffer.writeBoolean(rule.pauseMovementBeforeFire());
            buffer.writeInt(rule.fireWaitTicks());
        }
    }

    /**
     * Decodes the rule fields in write order and parses crew requirement from its name.
     */
    private static List<SuperbVehicleWeaponRule> readWeaponRules(FriendlyByteBuf buffer) {
        int count = readBoundedCount(buffer, 64, "vehicle weapon rules");
        List<SuperbVehicleWeaponRule> rules = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            rules.add(new SuperbVehicleWeaponRule(
                    buffer.m_130136_(128),
                    buffer.readInt(),
                    buffer.readDouble(),
                    SuperbVehicleWeaponCrewRequirement.parse(buffer.m_130136_(32)),
                    buffer.readBoolean(),
                    buffer.readInt()
            ));
        }
        return List.copyOf(rules);
    }

    /**
     * Used both for the global policy and inside each per-weapon entry, so both share one layout:
     * a mode string of up to 24 characters, then capacity, reserve rounds and reload ticks.
     */
    private static void writeAmmoPolicy(FriendlyByteBuf buffer, SuperbVehicleAmmoPolicy policy) {
        SuperbVehicleAmmoPolicy value = policy == null ? SuperbVehicleAmmoPolicy.defaults() : policy;
        writeString(buffer, value.mode(), 24);
        buffer.writeInt(value.magazineCapacity());
        buffer.writeInt(value.reserveRounds());
        buffer.writeInt(value.reloadTicks());
    }

    /**
     * Reads the mode with its 24-character limit before the three ints, matching writeAmmoPolicy.
     */
    private static SuperbVehicleAmmoPolicy readAmmoPolicy(FriendlyByteBuf buffer) {
        return new SuperbVehicleAmmoPolicy(buffer.m_130136_(24), buffer.readInt(), buffer.readInt(), buffer.readInt());
    }

    /**
     * Each entry is a weapon key followed by a nested ammo policy. A null inner policy is written
     * as the defaults by writeAmmoPolicy.
     */
    private static void writeWeaponAmmoPolicies(FriendlyByteBuf buffer, List<SuperbVehicleWeaponAmmoPolicy> policies) {
        List<SuperbVehicleWeaponAmmoPolicy> safePolicies = policies == null ? List.of() : policies;
        int count = Math.min(64, safePolicies.size());
        buffer.m_130130_(count);
        for (int index = 0; index < count; index++) {
            SuperbVehicleWeaponAmmoPolicy policy = safePolicies.get(index);
            writeString(buffer, policy.weaponKey(), 128);
            writeAmmoPolicy(buffer, policy.policy());
        }
    }

    /**
     * Each entry reads a key of up to 128 characters and then calls readAmmoPolicy, so the sizes
     * of the entries stay in step with the writer.
     */
    private static List<SuperbVehicleWeaponAmmoPolicy> readWeaponAmmoPolicies(FriendlyByteBuf buffer) {
        int count = readBoundedCount(buffer, 64, "vehicle weapon ammo policies");
        List<SuperbVehicleWeaponAmmoPolicy> policies = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            policies.add(new SuperbVehicleWeaponAmmoPolicy(buffer.m_130136_(128), readAmmoPolicy(buffer)));
        }
        return List.copyOf(policies);
    }

    /**
     * A null list is written as empty. The count written is the truncated one, so the reader never
     * sees more entries than maxCount.
     */
    private static void writeStringList(FriendlyByteBuf buffer, List<String> values, int maxCount, int maxLength) {
        List<String> safeValues = values == null ? List.of() : values;
        int count = Math.min(maxCount, safeValues.size());
        buffer.m_130130_(count);
        for (int index = 0; index < count; index++) {
            writeString(buffer, safeValues.get(index), maxLength);
        }
    }

    /**
     * Every string list uses the same label, so an out-of-bounds error does not say which list
     * failed.
     */
    private static List<String> readStringList(FriendlyByteBuf buffer, int maxCount, int maxLength) {
        int count = readBoundedCount(buffer, maxCount, "vehicle string list");
        List<String> values = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            values.add(buffer.m_130136_(maxLength));
        }
        return List.copyOf(values);
    }

    // Rejects element counts outside [0, max] before any list is allocated.
    private static int readBoundedCount(FriendlyByteBuf buffer, int max, String label) {
        int count = buffer.m_130242_();
        // For a max of 64, counts from 0 to 64 pass, while 65 or any negative value throws with
        // the label and the count.
        if (count < 0 || count > max) {
            throw new IllegalArgumentException(label + " count out of bounds: " + count);
        }
        return count;
    }

    // Truncates so the reader's matching length limit is never exceeded.
    private static void writeString(FriendlyByteBuf buffer, String value, int maxLength) {
        // A null string is written as empty, so readers receive an empty string, never null. A
        // 40-character mode with a max of 32 keeps its first 32 characters.
        String safeValue = value == null ? "" : value;
        if (safeValue.length() > maxLength) {
            safeValue = safeValue.substring(0, maxLength);
        }
        buffer.m_130070_(safeValue);
    }
}
