/*
 * Carries the NPC pose editor's traffic between client and server over one shared channel, and
 * pushes custom pose signals from the server to clients. On the client side, requestOpen,
 * requestLoad, save and requestLibrary each send a request record. On the server, that record's
 * handler calls TaczNpcPoseNetworkService and returns a matching reply record to the sender alone.
 * Each reply's handler passes its fields to TaczNpcFireNetworkClientBridge. Every record trims its
 * strings and copies its lists in its compact constructor, so values are bounded both when built
 * for sending and when rebuilt by decode. register must run before any send, because it stores the
 * channel that all senders use.
 */
package net.lorvifen.tacznpcfire.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.TaczNpcPoseDefinition;
import net.lorvifen.tacznpcfire.TaczNpcPoseNetworkService;
import net.lorvifen.tacznpcfire.TaczNpcPoseStorage;
import net.lorvifen.tacznpcfire.network.compat.NetworkDirection;
import net.lorvifen.tacznpcfire.network.compat.NetworkEvent;
import net.lorvifen.tacznpcfire.network.compat.PacketDistributor;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.minecraft.class_1309;
import net.minecraft.class_3222;
import net.minecraft.class_9129;

/**
 * A static-only holder: the private constructor blocks instances, and all shared state sits in the
 * static channel and BROADCAST_STATES fields.
 */
public final class TaczNpcPosePackets {
    /**
     * Sent by sendCustomPoseClear as the profile name, together with empty JSON, after that NPC's
     * broadcast state has been dropped.
     */
    public static final String CLEAR_PROFILE = "__clear__";

    /**
     * Each limit below is used twice: bounded trims the value before it is written, and decode
     * passes the same limit when reading it back. Keeping one constant per field means sender and
     * receiver cannot disagree.
     */
    private static final int MAX_PROFILE_NAME_CHARS = 96;
    private static final int MAX_PATH_CHARS = 512;
    private static final int MAX_GUN_ID_CHARS = 128;
    /**
     * 64 * 1024 = 65536 characters, so a 70000-character definition goes out as its first 65536
     * characters.
     */
    private static final int MAX_JSON_CHARS = 64 * 1024;
    /**
     * writeProfiles sends at most this many names, and readProfiles rejects any count above it.
     */
    private static final int MAX_PROFILE_COUNT = 256;
    /**
     * After a full send, repeats of the same profile and JSON go out with empty JSON until 1000 ms
     * have passed since that full send.
     */
    private static final long FULL_DEFINITION_RESYNC_MS = 1_000L;
    /**
     * Keyed by NPC UUID. An entry is written only when sendCustomPose sends full JSON, and is
     * removed only by forgetBroadcastState, sendCustomPoseClear or clearBroadcastStates. The
     * concurrent map allows these calls from different threads.
     */
    private static final Map<UUID, BroadcastState> BROADCAST_STATES =
            new ConcurrentHashMap<>();

    /**
     * Stays null until register runs, so any send or request method called earlier throws
     * NullPointerException.
     */
    private static SimpleChannel channel;

    private TaczNpcPosePackets() {
    }

    /**
     * Binds each packet record to its encode, decode and handle methods and to a direction. The
     * four requests go PLAY_TO_SERVER, and the replies and the pose signal go PLAY_TO_CLIENT.
     */
    public static void register(
            TaczNpcFirePacketRegistrar registrar,
            SimpleChannel networkChannel) {
        channel = networkChannel;
        registrar.register(
                RequestOpenPacket.class,
                RequestOpenPacket::encode,
                RequestOpenPacket::decode,
                RequestOpenPacket::handle,
                NetworkDirection.PLAY_TO_SERVER);
        registrar.register(
                OpenEditorPacket.class,
                OpenEditorPacket::encode,
                OpenEditorPacket::decode,
                OpenEditorPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT);
        registrar.register(
                LoadPosePacket.class,
                LoadPosePacket::encode,
                LoadPosePacket::decode,
                LoadPosePacket::handle,
                NetworkDirection.PLAY_TO_SERVER);
        registrar.register(
                PoseDataPacket.class,
                PoseDataPacket::encode,
                PoseDataPacket::decode,
                PoseDataPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT);
        registrar.register(
                SavePosePacket.class,
                SavePosePacket::encode,
                SavePosePacket::decode,
                SavePosePacket::handle,
                NetworkDirection.PLAY_TO_SERVER);
        registrar.register(
                PoseSaveResultPacket.class,
                PoseSaveResultPacket::encode,
                PoseSaveResultPacket::decode,
                PoseSaveResultPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT);
        registrar.register(
                RequestLibraryPacket.class,
                RequestLibraryPacket::encode,
                RequestLibraryPacket::decode,
                RequestLibraryPacket::handle,
                NetworkDirection.PLAY_TO_SERVER);
        registrar.register(
                PoseLibraryPacket.class,
                PoseLibraryPacket::encode,
                PoseLibraryPacket::decode,
                PoseLibraryPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT);
        registrar.register(
                CustomPoseSignalPacket.class,
                CustomPoseSignalPacket::encode,
                CustomPoseSignalPacket::decode,
                CustomPoseSignalPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Client-side call; if the server finds open data, it answers with OpenEditorPacket.
     */
    public static void requestOpen(int entityId) {
        channel.sendToServer(new RequestOpenPacket(entityId));
    }

    /**
     * The profile name is cleaned and trimmed in the LoadPosePacket constructor before sending;
     * the server replies with PoseDataPacket.
     */
    public static void requestLoad(int entityId, String profileName) {
        channel.sendToServer(new LoadPosePacket(entityId, profileName));
    }

    /**
     * The server replies with PoseSaveResultPacket, whose applied flag echoes applyToNpc from this
     * request.
     */
    public static void save(
            int entityId,
            String profileName,
            String json,
            boolean applyToNpc) {
        channel.sendToServer(new SavePosePacket(entityId, profileName, json, applyToNpc));
    }

    /**
     * The server replies with PoseLibraryPacket carrying the profile names and display root.
     */
    public static void requestLibrary(int entityId) {
        channel.sendToServer(new RequestLibraryPacket(entityId));
    }

    /**
     * Broadcasts to everyone tracking the NPC, plus the NPC itself, and sends the definition only
     * when needed. Example: the first call for an NPC has no state, so it sends full JSON and
     * stores the time T. A call at T+400 ms with the same profile and JSON sends an empty JSON
     * string. A call at T+1000 ms sends full JSON again and resets the time.
     */
    public static void sendCustomPose(
            class_1309 npc,
            String profileName,
            TaczNpcPoseDefinition definition) {
        if (npc == null || definition == null) {
            return;
        }
        String cleanProfile = wireProfileName(profileName);
        // Trimmed before hashing, so the stored hash always matches the string that was actually
        // sent.
        String json = bounded(definition.toJson(), MAX_JSON_CHARS);
        long now = System.currentTimeMillis();
        BroadcastState previous = BROADCAST_STATES.get(npc.method_5667());
        // The full JSON is only sent when the profile or definition changed, or the resync interval passed.
        boolean full = previous == null
                || !cleanProfile.equals(previous.profileName())
                || !Integer.valueOf(json.hashCode()).equals(previous.jsonHash())
                || now - previous.fullDefinitionAtMs() >= FULL_DEFINITION_RESYNC_MS;
        // State is only updated on full sends, so the 1000 ms interval is counted from the last
        // full send, not from the last call.
        if (full) {
            BROADCAST_STATES.put(
                    npc.method_5667(),
                    new BroadcastState(cleanProfile, json.hashCode(), now));
        }
        // holdMs 0 stays 0 through the CustomPoseSignalPacket constructor, because only positive
        // values are clamped.
        channel.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> npc),
                new CustomPoseSignalPacket(npc.method_5628(), cleanProfile, full ? json : "", 0L));
    }

    /**
     * Sends to one player and always includes the full JSON. It neither reads nor updates
     * BROADCAST_STATES, so it does not affect when the next broadcast does a full send.
     */
    public static void sendCustomPose(
            class_3222 player,
            class_1309 npc,
            String profileName,
            TaczNpcPoseDefinition definition) {
        if (player == null || npc == null || definition == null) {
            return;
        }
        String cleanProfile = wireProfileName(profileName);
        String json = bounded(definition.toJson(), MAX_JSON_CHARS);
        channel.send(
                PacketDistributor.PLAYER.with(() -> player),
                new CustomPoseSignalPacket(npc.method_5628(), cleanProfile, json, 0L));
    }

    /**
     * Null is ignored. After removal, the next broadcast for this NPC counts as new and sends full
     * JSON.
     */
    public static void forgetBroadcastState(UUID npcId) {
        if (npcId != null) {
            BROADCAST_STATES.remove(npcId);
        }
    }

    public static void clearBroadcastStates() {
        BROADCAST_STATES.clear();
    }

    /**
     * The state is dropped before the clear is sent, so a later sendCustomPose for this NPC sends
     * full JSON even if the profile and definition match the last ones.
     */
    public static void sendCustomPoseClear(class_1309 npc) {
        if (npc == null) {
            return;
        }
        forgetBroadcastState(npc.method_5667());
        channel.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> npc),
                new CustomPoseSignalPacket(npc.method_5628(), CLEAR_PROFILE, "", 0L));
    }

    /**
     * A null list writes a count of 0. A longer list is cut off: with 300 names, the count is
     * written as 256 and only the first 256 names follow. Each name passes through
     * wireProfileName, so it fits the read limit.
     */
    private static void writeProfiles(class_9129 buffer, List<String> profiles) {
        List<String> clean = profiles == null ? List.of() : profiles;
        int count = Math.min(MAX_PROFILE_COUNT, clean.size());
        buffer.method_53002(count);
        for (int i = 0; i < count; i++) {
            buffer.method_10788(wireProfileName(clean.get(i)), MAX_PROFILE_NAME_CHARS);
        }
    }

    /**
     * The count is checked before the ArrayList is sized. A negative or too-large value therefore
     * throws IllegalArgumentException and stops this decode, instead of allocating memory or
     * looping on it.
     */
    private static List<String> readProfiles(class_9129 buffer) {
        int count = buffer.readInt();
        if (count < 0 || count > MAX_PROFILE_COUNT) {
            throw new IllegalArgumentException("Invalid pose profile count: " + count);
        }
        List<String> profiles = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            profiles.add(buffer.method_10800(MAX_PROFILE_NAME_CHARS));
        }
        return profiles;
    }

    /**
     * First normalises the name through TaczNpcPoseStorage.cleanProfileName, then trims the result
     * to 96 characters.
     */
    private static String wireProfileName(String value) {
        return bounded(TaczNpcPoseStorage.cleanProfileName(value), MAX_PROFILE_NAME_CHARS);
    }

    /**
     * Null becomes an empty string, and longer values keep their first maxLength characters. For
     * example, bounded("abcdef", 4) returns "abcd".
     */
    private static String bounded(String value, int maxLength) {
        String clean = value == null ? "" : value;
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    /**
     * Carries only the entity id; the server looks up everything else.
     */
    private record RequestOpenPacket(int entityId) {
        static void encode(RequestOpenPacket packet, class_9129 buffer) {
            buffer.method_53002(packet.entityId);
        }

        static RequestOpenPacket decode(class_9129 buffer) {
            return new RequestOpenPacket(buffer.readInt());
        }

        /**
         * The server-side work is queued through enqueueWork. setPacketHandled is called right
         * after queuing, without waiting for the work to run.
         */
        static void handle(RequestOpenPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                class_3222 sender = context.getSender();
                // open runs even when sender is null. A reply goes out only if both sender and
                // data are non-null, so a null result means the client gets no answer.
                TaczNpcPoseNetworkService.OpenData data =
                        TaczNpcPoseNetworkService.open(sender, packet.entityId);
                if (sender != null && data != null) {
                    TaczNpcPosePackets.channel.send(
                            PacketDistributor.PLAYER.with(() -> sender),
                            new OpenEditorPacket(
                                    data.entityId(),
                                    data.selectedProfile(),
                                    data.currentGunId(),
                                    data.displayRoot(),
                                    data.profiles(),
                                    data.json()));
                }
            });
            context.setPacketHandled(true);
        }
    }

    private record OpenEditorPacket(
            int entityId,
            String selectedProfile,
            String currentGunId,
            String displayRoot,
            List<String> profiles,
            String json) {
        /**
         * Runs both when the server builds the packet and when decode rebuilds it, so the client
         * sees trimmed strings and an unmodifiable copy of the profile list.
         */
        OpenEditorPacket {
            selectedProfile = wireProfileName(selectedProfile);
            currentGunId = bounded(currentGunId, MAX_GUN_ID_CHARS);
            displayRoot = bounded(displayRoot, MAX_PATH_CHARS);
            profiles = profiles == null ? List.of() : List.copyOf(profiles);
            json = bounded(json, MAX_JSON_CHARS);
        }

        /**
         * decode must read the fields in exactly this order. Adding, removing or reordering a
         * field on only one side misreads everything after it.
         */
        static void encode(OpenEditorPacket packet, class_9129 buffer) {
            buffer.method_53002(packet.entityId);
            buffer.method_10788(packet.selectedProfile, MAX_PROFILE_NAME_CHARS);
            buffer.method_10788(packet.currentGunId, MAX_GUN_ID_CHARS);
            buffer.method_10788(packet.displayRoot, MAX_PATH_CHARS);
            writeProfiles(buffer, packet.profiles);
            buffer.method_10788(packet.json, MAX_JSON_CHARS);
        }

        static OpenEditorPacket decode(class_9129 buffer) {
            return new OpenEditorPacket(
                    buffer.readInt(),
                    buffer.method_10800(MAX_PROFILE_NAME_CHARS),
                    buffer.method_10800(MAX_GUN_ID_CHARS),
                    buffer.method_10800(MAX_PATH_CHARS),
                    readProfiles(buffer),
                    buffer.method_10800(MAX_JSON_CHARS));
        }

        /**
         * Runs on the client and hands all six fields, in record order, to the bridge's
         * openPoseEditor.
         */
        static void handle(OpenEditorPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.openPoseEditor(
                    packet.entityId,
                    packet.selectedProfile,
                    packet.currentGunId,
                    packet.displayRoot,
                    packet.profiles,
                    packet.json));
            context.setPacketHandled(true);
        }
    }

    private record LoadPosePacket(int entityId, String profileName) {
        /**
         * Cleans and trims the name both before sending and after decoding on the server.
         */
        LoadPosePacket {
            profileName = wireProfileName(profileName);
        }

        static void encode(LoadPosePacket packet, class_9129 buffer) {
            buffer.method_53002(packet.entityId);
            buffer.method_10788(packet.profileName, MAX_PROFILE_NAME_CHARS);
        }

        static LoadPosePacket decode(class_9129 buffer) {
            return new LoadPosePacket(buffer.readInt(), buffer.method_10800(MAX_PROFILE_NAME_CHARS));
        }

        /**
         * A request with no sender is dropped. Otherwise a PoseDataPacket is always sent back,
         * whatever success value load reports.
         */
        static void handle(LoadPosePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                class_3222 sender = context.getSender();
                if (sender == null) {
                    return;
                }
                TaczNpcPoseNetworkService.LoadData data =
                        TaczNpcPoseNetworkService.load(sender, packet.entityId, packet.profileName);
                TaczNpcPosePackets.channel.send(
                        PacketDistributor.PLAYER.with(() -> sender),
                        new PoseDataPacket(
                                data.profileName(),
                                data.success(),
                                data.displayPath(),
                                data.json()));
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * The server's reply to LoadPosePacket; success, display path and JSON come straight from the
     * service's LoadData.
     */
    private record PoseDataPacket(
            String profileName,
            boolean success,
            String displayPath,
            String json) {
        PoseDataPacket {
            profileName = wireProfileName(profileName);
            displayPath = bounded(displayPath, MAX_PATH_CHARS);
            json = bounded(json, MAX_JSON_CHARS);
        }

        /**
         * The boolean sits between two strings. decode reads it in the same position, so the two
         * methods must change together.
         */
        static void encode(PoseDataPacket packet, class_9129 buffer) {
            buffer.method_10788(packet.profileName, MAX_PROFILE_NAME_CHARS);
            buffer.method_52964(packet.success);
            buffer.method_10788(packet.displayPath, MAX_PATH_CHARS);
            buffer.method_10788(packet.json, MAX_JSON_CHARS);
        }

        static PoseDataPacket decode(class_9129 buffer) {
            return new PoseDataPacket(
                    buffer.method_10800(MAX_PROFILE_NAME_CHARS),
                    buffer.readBoolean(),
                    buffer.method_10800(MAX_PATH_CHARS),
                    buffer.method_10800(MAX_JSON_CHARS));
        }

        /**
         * Runs on the client and passes the four fields, in record order, to the bridge's
         * poseData.
         */
        static void handle(PoseDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.poseData(
                    packet.profileName,
                    packet.success,
                    packet.displayPath,
                    packet.json));
            context.setPacketHandled(true);
        }
    }

    /**
     * applyToNpc is passed to the service and also returned to the client as the applied flag of
     * the result.
     */
    private record SavePosePacket(
            int entityId,
            String profileName,
            String json,
            boolean applyToNpc) {
        /**
         * The JSON is trimmed to 65536 characters here, both on the client before sending and
         * again on the server after decoding.
         */
        SavePosePacket {
            profileName = wireProfileName(profileName);
            json = bounded(json, MAX_JSON_CHARS);
        }

        static void encode(SavePosePacket packet, class_9129 buffer) {
            buffer.method_53002(packet.entityId);
            buffer.method_10788(packet.profileName, MAX_PROFILE_NAME_CHARS);
            buffer.method_10788(packet.json, MAX_JSON_CHARS);
            buffer.method_52964(packet.applyToNpc);
        }

        static SavePosePacket decode(class_9129 buffer) {
            return new SavePosePacket(
                    buffer.readInt(),
                    buffer.method_10800(MAX_PROFILE_NAME_CHARS),
                    buffer.method_10800(MAX_JSON_CHARS),
                    buffer.readBoolean());
        }

        /**
         * A request with no sender is dropped. Otherwise a result is always sent back, and applied
         * is taken from the request rather than from SaveData.
         */
        static void handle(SavePosePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                class_3222 sender = context.getSender();
                if (sender == null) {
                    return;
                }
                TaczNpcPoseNetworkService.SaveData data = TaczNpcPoseNetworkService.save(
                        sender,
                        packet.entityId,
                        packet.profileName,
                        packet.json,
                        packet.applyToNpc);
                TaczNpcPosePackets.channel.send(
                        PacketDistributor.PLAYER.with(() -> sender),
                        new PoseSaveResultPacket(
                                data.profileName(),
                                data.success(),
                                packet.applyToNpc,
                                data.displayPath(),
                                data.profiles(),
                                data.json()));
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Combines the save outcome with the refreshed profile list, so the client can update its list
     * without sending a separate library request.
     */
    private record PoseSaveResultPacket(
            String profileName,
            boolean success,
            boolean applied,
            String displayPath,
            List<String> profiles,
            String json) {
        PoseSaveResultPacket {
            profileName = wireProfileName(profileName);
            displayPath = bounded(displayPath, MAX_PATH_CHARS);
            profiles = profiles == null ? List.of() : List.copyOf(profiles);
            json = bounded(json, MAX_JSON_CHARS);
        }

        /**
         * Two booleans in a row, success then applied. decode reads them in that same order, so
         * swapping either side swaps their meaning.
         */
        static void encode(PoseSaveResultPacket packet, class_9129 buffer) {
            buffer.method_10788(packet.profileName, MAX_PROFILE_NAME_CHARS);
            buffer.method_52964(packet.success);
            buffer.method_52964(packet.applied);
            buffer.method_10788(packet.displayPath, MAX_PATH_CHARS);
            writeProfiles(buffer, packet.profiles);
            buffer.method_10788(packet.json, MAX_JSON_CHARS);
        }

        static PoseSaveResultPacket decode(class_9129 buffer) {
            return new PoseSaveResultPacket(
                    buffer.method_10800(MAX_PROFILE_NAME_CHARS),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.method_10800(MAX_PATH_CHARS),
                    readProfiles(buffer),
                    buffer.method_10800(MAX_JSON_CHARS));
        }

        /**
         * Runs on the client and passes all six fields, in record order, to the bridge's
         * poseSaveResult.
         */
        static void handle(PoseSaveResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.poseSaveResult(
                    packet.profileName,
                    packet.success,
                    packet.applied,
                    packet.displayPath,
                    packet.profiles,
                    packet.json));
            context.setPacketHandled(true);
        }
    }

    /**
     * Like RequestOpenPacket, it carries only an entity id; the server answers through
     * listForConfigurator.
     */
    private record RequestLibraryPacket(int entityId) {
        static void encode(RequestLibraryPacket packet, class_9129 buffer) {
            buffer.method_53002(packet.entityId);
        }

        static RequestLibraryPacket decode(class_9129 buffer) {
            return new RequestLibraryPacket(buffer.readInt());
        }

        /**
         * A request with no sender is dropped. Otherwise a PoseLibraryPacket is sent back with
         * whatever the service returned.
         */
        static void handle(RequestLibraryPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                class_3222 sender = context.getSender();
                if (sender == null) {
                    return;
                }
                TaczNpcPoseNetworkService.LibraryData data =
                        TaczNpcPoseNetworkService.listForConfigurator(sender, packet.entityId);
                TaczNpcPosePackets.channel.send(
                        PacketDistributor.PLAYER.with(() -> sender),
                        new PoseLibraryPacket(data.displayRoot(), data.profiles()));
            });
            context.setPacketHandled(true);
        }
    }

    private record PoseLibraryPacket(String displayRoot, List<String> profiles) {
        /**
         * Only the display root is trimmed here. The list is copied as it is, and its names are
         * cleaned and capped later by writeProfiles.
         */
        PoseLibraryPacket {
            displayRoot = bounded(displayRoot, MAX_PATH_CHARS);
            profiles = profiles == null ? List.of() : List.copyOf(profiles);
        }

        static void encode(PoseLibraryPacket packet, class_9129 buffer) {
            buffer.method_10788(packet.displayRoot, MAX_PATH_CHARS);
            writeProfiles(buffer, packet.profiles);
        }

        static PoseLibraryPacket decode(class_9129 buffer) {
            return new PoseLibraryPacket(buffer.method_10800(MAX_PATH_CHARS), readProfiles(buffer));
        }

        /**
         * Note the argument order: the bridge takes the profiles first and the display root
         * second, which is the reverse of the record's field order.
         */
        static void handle(PoseLibraryPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.poseLibrary(
                    packet.profiles,
                    packet.displayRoot));
            context.setPacketHandled(true);
        }
    }

    /**
     * Sent only from the server. An empty json means the client receives the profile name without
     * a definition, as on broadcasts that skip the full send and on clears.
     */
    private record CustomPoseSignalPacket(
            int entityId,
            String profileName,
            String json,
            long holdMs) {
        CustomPoseSignalPacket {
            profileName = wireProfileName(profileName);
            json = bounded(json, MAX_JSON_CHARS);
            // A holdMs of zero or less becomes 0. Positive values are clamped to the range 250 to
            // 5000: 100 becomes 250, 3000 stays 3000, and 9000 becomes 5000. Both sendCustomPose
            // overloads and the clear pass 0.
            holdMs = holdMs <= 0L ? 0L : Math.max(250L, Math.min(5_000L, holdMs));
        }

        /**
         * The entity id comes first and holdMs last. decode reads them in the same order, and its
         * value is clamped again by the constructor.
         */
        static void encode(CustomPoseSignalPacket packet, class_9129 buffer) {
            buffer.method_53002(packet.entityId);
            buffer.method_10788(packet.profileName, MAX_PROFILE_NAME_CHARS);
            buffer.method_10788(packet.json, MAX_JSON_CHARS);
            buffer.method_52974(packet.holdMs);
        }

        static CustomPoseSignalPacket decode(class_9129 buffer) {
            return new CustomPoseSignalPacket(
                    buffer.readInt(),
                    buffer.method_10800(MAX_PROFILE_NAME_CHARS),
                    buffer.method_10800(MAX_JSON_CHARS),
                    buffer.readLong());
        }

        /**
         * Runs on the client and passes the entity id, profile, JSON and hold time to the bridge's
         * customPoseSignal.
         */
        static void handle(
                CustomPoseSignalPacket packet,
                Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.customPoseSignal(
                    packet.entityId,
                    packet.profileName,
                    packet.json,
                    packet.holdMs));
            context.setPacketHandled(true);
        }
    }

    /**
     * The last full broadcast for one NPC. jsonHash is boxed and compared with equals in
     * sendCustomPose, and fullDefinitionAtMs is the wall-clock time of that send.
     */
    private record BroadcastState(
            String profileName,
            Integer jsonHash,
            long fullDefinitionAtMs) {
    }
}
