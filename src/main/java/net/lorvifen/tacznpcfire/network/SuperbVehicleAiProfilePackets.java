/*
 * Lists, loads and saves vehicle AI profiles between client and server over one Forge
 * SimpleChannel. The three public helpers send a request packet to the server. Each server handler
 * runs its storage call on the game thread and replies only to the sending player, and the client
 * handler for that reply passes the result to TaczNpcFireNetworkClientBridge. The channel lives in
 * a static field that register sets, so register must run before any helper sends. Every record
 * caps its fields in its own constructor, and decode builds through that same constructor, so
 * sender and receiver both see capped strings.
 */
package net.lorvifen.tacznpcfire.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.SuperbVehicleAiProfileStorage;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class SuperbVehicleAiProfilePackets {
    /**
     * The same cap is used when writing and when reading a name, so a name trimmed by
     * wireProfileName always fits the reader's limit.
     */
    private static final int MAX_PROFILE_NAME_CHARS = 128;
    /**
     * Limits both the entries written by writeProfileList and the count that readProfileList
     * accepts.
     */
    private static final int MAX_PROFILE_COUNT = 256;
    /**
     * Caps the JSON bodies and display paths, both by substring in bounded and as the wire limit
     * passed to m_130072_ and m_130136_.
     */
    private static final int MAX_PAYLOAD_CHARS = 1048576;

    /**
     * Shared by the helpers and every handler's reply; it stays null until register runs.
     */
    private static SimpleChannel channel;

    private SuperbVehicleAiProfilePackets() {
    }

    /**
     * Pairs each packet type with its encode, decode and handle functions and its direction: three
     * requests go to the server and three replies go to the client.
     */
    public static void register(TaczNpcFirePacketRegistrar registrar, SimpleChannel channel) {
        SuperbVehicleAiProfilePackets.channel = channel;
        registrar.register(RequestProfilesPacket.class, RequestProfilesPacket::encode, RequestProfilesPacket::decode,
                RequestProfilesPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        registrar.register(ProfilesPacket.class, ProfilesPacket::encode, ProfilesPacket::decode,
                ProfilesPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        registrar.register(LoadProfilePacket.class, LoadProfilePacket::encode, LoadProfilePacket::decode,
                LoadProfilePacket::handle, NetworkDirection.PLAY_TO_SERVER);
        registrar.register(ProfileDataPacket.class, ProfileDataPacket::encode, ProfileDataPacket::decode,
                ProfileDataPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        registrar.register(SaveProfilePacket.class, SaveProfilePacket::encode, SaveProfilePacket::decode,
                SaveProfilePacket::handle, NetworkDirection.PLAY_TO_SERVER);
        registrar.register(ProfileSaveResultPacket.class, ProfileSaveResultPacket::encode,
                ProfileSaveResultPacket::decode, ProfileSaveResultPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Asks the server for the profile names; the answer comes back as a ProfilesPacket.
     */
    public static void requestProfiles() {
        channel.sendToServer(new RequestProfilesPacket());
    }

    public static void requestProfile(String profileName) {
        channel.sendToServer(new LoadProfilePacket(profileName));
    }

    public static void saveProfile(String profileName, String json) {
        channel.sendToServer(new SaveProfilePacket(profileName, json));
    }

    private static void writeProfileList(FriendlyByteBuf buf, List<String> profiles) {
        // A null list is written as a count of 0.
        List<String> safeProfiles = profiles == null ? List.of() : profiles;
        // Extra names are dropped, not rejected: a list of 300 writes a count of 256 and only its
        // first 256 entries.
        int count = Math.min(safeProfiles.size(), MAX_PROFILE_COUNT);
        buf.writeInt(count);
        for (int i = 0; i < count; i++) {
            // Each name passes through wireProfileName, so it is cleaned and at most 128 chars
            // long.
            buf.m_130072_(wireProfileName(safeProfiles.get(i)), MAX_PROFILE_NAME_CHARS);
        }
    }

    private static List<String> readProfileList(FriendlyByteBuf buf) {
        int count = buf.readInt();
        // Checks the count before allocating the list. For example, -1 or 257 throws, which fails
        // the decode of the whole packet.
        if (count < 0 || count > MAX_PROFILE_COUNT) {
            throw new IllegalArgumentException("Invalid vehicle AI profile count: " + count);
        }
        List<String> profiles = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            profiles.add(buf.m_130136_(MAX_PROFILE_NAME_CHARS));
        }
        // Returns an immutable copy, so the client bridge cannot change the received list.
        return List.copyOf(profiles);
    }

    private static String wireProfileName(String profileName) {
        String cleaned = SuperbVehicleAiProfileStorage.cleanProfileName(profileName);
        // For example, a cleaned name of 200 chars is cut to its first 128.
        return cleaned.length() <= MAX_PROFILE_NAME_CHARS ? cleaned : cleaned.substring(0, MAX_PROFILE_NAME_CHARS);
    }

    private static String bounded(String value, int maxChars) {
        // Null becomes the empty string, so encode never sees a null payload.
        String text = value == null ? "" : value;
        return text.length() <= maxChars ? text : text.substring(0, maxChars);
    }

    private static final class RequestProfilesPacket {
        /**
         * Has no fields, so nothing is written and decode reads nothing.
         */
        private static void encode(RequestProfilesPacket packet, FriendlyByteBuf buf) {
        }

        private static RequestProfilesPacket decode(FriendlyByteBuf buf) {
            return new RequestProfilesPacket();
        }

        private static void handle(RequestProfilesPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The storage read and the reply run on the work queue and not on the network thread;
            // a request with no sender player gets no reply.
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (sender != null) {
                    channel.send(
                            PacketDistributor.PLAYER.with(() -> sender),
                            new ProfilesPacket(SuperbVehicleAiProfileStorage.listProfiles(), SuperbVehicleAiProfileStorage.displayRoot()));
                }
            });
            // Marked handled at once, even though the reply is sent later from the queued work.
            context.setPacketHandled(true);
        }
    }

    private record ProfilesPacket(List<String> profiles, String displayRoot) {
        private ProfilesPacket(List<String> profiles, String displayRoot) {
            // Normalizes at construction, so both the server's outgoing packet and the client's
            // decoded one hold an immutable list and a capped root.
            List<String> profileList = profiles == null ? List.of() : List.copyOf(profiles);
            String boundedRoot = bounded(displayRoot, MAX_PAYLOAD_CHARS);
            this.profiles = profileList;
            this.displayRoot = boundedRoot;
        }

        private static void encode(ProfilesPacket packet, FriendlyByteBuf buf) {
            writeProfileList(buf, packet.profiles);
            // The display root is written after the list; decode reads the list first and then the
            // root, in the same order.
            buf.m_130072_(packet.displayRoot, MAX_PAYLOAD_CHARS);
        }

        private static ProfilesPacket decode(FriendlyByteBuf buf) {
            return new ProfilesPacket(readProfileList(buf), buf.m_130136_(MAX_PAYLOAD_CHARS));
        }

        private static void handle(ProfilesPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.vehicleAiProfiles(
                    packet.profiles,
                    packet.displayRoot));
            context.setPacketHandled(true);
        }
    }

    private record LoadProfilePacket(String profileName) {
        private LoadProfilePacket(String profileName) {
            // The name is cleaned on the client when the request is built, and again on the server
            // because decode calls this constructor.
            this.profileName = wireProfileName(profileName);
        }

        private static void encode(LoadProfilePacket packet, FriendlyByteBuf buf) {
            buf.m_130072_(packet.profileName, MAX_PROFILE_NAME_CHARS);
        }

        private static LoadProfilePacket decode(FriendlyByteBuf buf) {
            return new LoadProfilePacket(buf.m_130136_(MAX_PROFILE_NAME_CHARS));
        }

        private static void handle(LoadProfilePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (sender == null) {
                    return;
                }
                // Computed before the try, so the failure reply carries the path too.
                String displayPath = SuperbVehicleAiProfileStorage.displayProfilePath(packet.profileName);
                try {
                    String json = SuperbVehicleAiProfileStorage.loadProfile(packet.profileName);
                    channel.send(
                            PacketDistributor.PLAYER.with(() -> sender),
                            new ProfileDataPacket(packet.profileName, true, displayPath, json));
                } catch (Exception exception) {
                    // A failed load is logged and still answered, with success false and an empty
                    // json, so the client always gets a reply to a valid request.
                    TaczNpcFireMod.warn("vehicle AI profile load failed: " + packet.profileName + " " + exception.getMessage());
                    channel.send(
                            PacketDistributor.PLAYER.with(() -> sender),
                            new ProfileDataPacket(packet.profileName, false, displayPath, ""));
                }
            });
            context.setPacketHandled(true);
        }
    }

    private record ProfileDataPacket(String profileName, boolean success, String displayPath, String json) {
        private ProfileDataPacket(String profileName, boolean success, String displayPath, String json) {
            // The server sends names that have already been cleaned, and the client cleans them
            // again on decode.
            String wireName = wireProfileName(profileName);
            String boundedPath = bounded(displayPath, MAX_PAYLOAD_CHARS);
            String boundedJson = bounded(json, MAX_PAYLOAD_CHARS);
            this.profileName = wireName;
            this.success = success;
            this.displayPath = boundedPath;
            this.json = boundedJson;
        }

        private static void encode(ProfileDataPacket packet, FriendlyByteBuf buf) {
            buf.m_130072_(packet.profileName, MAX_PROFILE_NAME_CHARS);
            buf.writeBoolean(packet.success);
            // The field order here is name, flag, path, json; decode must read in exactly this
            // order or every later field shifts.
            buf.m_130072_(packet.displayPath, MAX_PAYLOAD_CHARS);
            buf.m_130072_(packet.json, MAX_PAYLOAD_CHARS);
        }

        private static ProfileDataPacket decode(FriendlyByteBuf buf) {
            return new ProfileDataPacket(
                    buf.m_130136_(MAX_PROFILE_NAME_CHARS),
                    buf.readBoolean(),
                    buf.m_130136_(MAX_PAYLOAD_CHARS),
                    buf.m_130136_(MAX_PAYLOAD_CHARS));
        }

        private static void handle(ProfileDataPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // Forwards success and failure alike; on failure json is the empty string.
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.vehicleAiProfileData(
                    packet.profileName,
                    packet.success,
                    packet.displayPath,
                    packet.json));
            context.setPacketHandled(true);
        }
    }

    private record SaveProfilePacket(String profileName, String json) {
        private SaveProfilePacket(String profileName, String json) {
            String wireName = wireProfileName(profileName);
            // A JSON body longer than 1048576 chars is cut by substring before it is sent, so the
            // server may receive a truncated document.
            String boundedJson = bounded(json, MAX_PAYLOAD_CHARS);
            this.profileName = wireName;
            this.json = boundedJson;
        }

        private static void encode(SaveProfilePacket packet, FriendlyByteBuf buf) {
            buf.m_130072_(packet.profileName, MAX_PROFILE_NAME_CHARS);
            buf.m_130072_(packet.json, MAX_PAYLOAD_CHARS);
        }

        private static SaveProfilePacket decode(FriendlyByteBuf buf) {
            return new SaveProfilePacket(
                    buf.m_130136_(MAX_PROFILE_NAME_CHARS),
                    buf.m_130136_(MAX_PAYLOAD_CHARS));
        }

        private static void handle(SaveProfilePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                // Requests from a missing sender or a player that fails canUseConfigurator are
                // dropped with no reply at all.
                if (sender == null || !TaczNpcFireMod.canUseConfigurator(sender)) {
                    return;
                }
                String displayPath = SuperbVehicleAiProfileStorage.displayProfilePath(packet.profileName);
                // Stays false unless saveProfile returns without throwing.
                boolean saved = false;
                try {
                    SuperbVehicleAiProfileStorage.saveProfile(packet.profileName, packet.json);
                    saved = true;
                } catch (Exception exception) {
                    TaczNpcFireMod.warn("vehicle AI profile save failed: " + packet.profileName + " " + exception.getMessage());
                }
                // Sent after both a successful and a failed save, with the list freshly read from
                // storage, so the client can refresh its names and report the outcome in one step.
                channel.send(
                        PacketDistributor.PLAYER.with(() -> sender),
                        new ProfileSaveResultPacket(
                                packet.profileName,
                                saved,
                                displayPath,
                                SuperbVehicleAiProfileStorage.listProfiles()));
            });
            context.setPacketHandled(true);
        }
    }

    private record ProfileSaveResultPacket(
            String profileName,
            boolean success,
            String displayPath,
            List<String> profiles) {
        private ProfileSaveResultPacket(String profileName, boolean success, String displayPath, List<String> profiles) {
            String wireName = wireProfileName(profileName);
            String boundedPath = bounded(displayPath, MAX_PAYLOAD_CHARS);
            // A null list becomes empty; otherwise it is copied so later changes to the caller's
            // list do not reach the packet.
            List<String> profileList = profiles == null ? List.of() : List.copyOf(profiles);
            this.profileName = wireName;
            this.success = success;
            this.displayPath = boundedPath;
            this.profiles = profileList;
        }

        private static void encode(ProfileSaveResultPacket packet, FriendlyByteBuf buf) {
            buf.m_130072_(packet.profileName, MAX_PROFILE_NAME_CHARS);
            buf.writeBoolean(packet.success);
            buf.m_130072_(packet.displayPath, MAX_PAYLOAD_CHARS);
            // The list is written last and goes through writeProfileList, so the 256-entry cap
            // applies here as well.
            writeProfileList(buf, packet.profiles);
        }

        private static ProfileSaveResultPacket decode(FriendlyByteBuf buf) {
            return new ProfileSaveResultPacket(
                    buf.m_130136_(MAX_PROFILE_NAME_CHARS),
                    buf.readBoolean(),
                    buf.m_130136_(MAX_PAYLOAD_CHARS),
                    readProfileList(buf));
        }

        private static void handle(ProfileSaveResultPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // Hands the outcome and refreshed list to the client bridge on the client's main
            // thread.
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.vehicleAiProfileSaveResult(
                    packet.profileName,
                    packet.success,
                    packet.displayPath,
                    packet.profiles));
            context.setPacketHandled(true);
        }
    }
}
