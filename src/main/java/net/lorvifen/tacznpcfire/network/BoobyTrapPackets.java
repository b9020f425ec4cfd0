/*
 * Defines the client/server messages for booby-trap editing, paging, batch mutation, password
 * prompts, stored profiles and marker syncing. Static helpers on the client build request packets
 * and send them to the server over one shared channel. Server handlers, queued through the packet
 * context, pass the sender to BoobyTrapService or BoobyTrapProfileStorage and usually answer with
 * a client-bound packet. Client handlers forward that packet's data to
 * TaczNpcFireNetworkClientBridge. Every packet is a private record whose compact constructor
 * clamps strings, list sizes and mode ints, and decode goes through that same constructor.
 * register must run before any helper sends, because every send uses the static channel it stores.
 */
package net.lorvifen.tacznpcfire.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.BoobyTrapListEntry;
import net.lorvifen.tacznpcfire.BoobyTrapMarkerSnapshot;
import net.lorvifen.tacznpcfire.BoobyTrapMutationTarget;
import net.lorvifen.tacznpcfire.BoobyTrapProfileStorage;
import net.lorvifen.tacznpcfire.BoobyTrapService;
import net.lorvifen.tacznpcfire.BoobyTrapSnapshot;
import net.lorvifen.tacznpcfire.network.compat.NetworkDirection;
import net.lorvifen.tacznpcfire.network.compat.NetworkEvent;
import net.lorvifen.tacznpcfire.network.compat.PacketDistributor;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.minecraft.class_3222;
import net.minecraft.class_9129;

public final class BoobyTrapPackets {
    /**
     * Character limits shared by each packet's constructor, encode and decode. Because all three
     * use the same constant, a string the constructor has already trimmed never exceeds the limit
     * decode reads back with.
     */
    private static final int MAX_SEARCH_CHARS = 64;
    private static final int MAX_MESSAGE_KEY_CHARS = 128;
    private static final int MAX_PROFILE_NAME_CHARS = 64;
    private static final int MAX_PROFILE_PATH_CHARS = 256;
    /**
     * Upper bound on profile names in one list packet. Constructors keep only the first 256, and
     * decoders clamp the count they read to this value.
     */
    private static final int MAX_PROFILE_COUNT = 256;

    /**
     * Assigned once in register and read by every send helper and every server-side reply. Until
     * register runs it is null, so any earlier send throws NullPointerException.
     */
    private static SimpleChannel channel;

    private BoobyTrapPackets() {
    }

    /**
     * Stores the channel first, then registers each packet with its encoder, decoder, handler and
     * direction. Replies pair up as follows: RequestOpenAt and RequestEdit get OpenEditor, Save
     * gets SaveResult, RequestPage and Mutation get Page, RequestProfiles gets Profiles,
     * RequestProfile gets ProfileData, SaveProfile gets ProfileSaveResult and RequestMarkerSync
     * gets MarkerSync. PasswordPrompt and AuthResult go out only through the server-side helpers,
     * and SubmitPassword gets no reply from this class.
     */
    public static void register(TaczNpcFirePacketRegistrar registrar, SimpleChannel simpleChannel) {
        channel = simpleChannel;
        registrar.register(
                RequestOpenAtPacket.class,
                RequestOpenAtPacket::encode,
                RequestOpenAtPacket::decode,
                RequestOpenAtPacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );
        registrar.register(
                OpenEditorPacket.class,
                OpenEditorPacket::encode,
                OpenEditorPacket::decode,
                OpenEditorPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );
        registrar.register(
                SavePacket.class,
                SavePacket::encode,
                SavePacket::decode,
                SavePacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );
        registrar.register(
                SaveResultPacket.class,
                SaveResultPacket::encode,
                SaveResultPacket::decode,
                SaveResultPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );
        registrar.register(
                RequestPagePacket.class,
                RequestPagePacket::encode,
                RequestPagePacket::decode,
                RequestPagePacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );
        registrar.register(
                PagePacket.class,
                PagePacket::encode,
                PagePacket::decode,
                PagePacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );
        registrar.register(
                RequestEditPacket.class,
                RequestEditPacket::encode,
                RequestEditPacket::decode,
                RequestEditPacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );
        registrar.register(
                MutationPacket.class,
                MutationPacket::encode,
                MutationPacket::decode,
                MutationPacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );
        registrar.register(
                PasswordPromptPacket.class,
                PasswordPromptPacket::encode,
                PasswordPromptPacket::decode,
                PasswordPromptPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );
        registrar.register(
                SubmitPasswordPacket.class,
                SubmitPasswordPacket::encode,
                SubmitPasswordPacket::decode,
                SubmitPasswordPacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );
        registrar.register(
                AuthResultPacket.class,
                AuthResultPacket::encode,
                AuthResultPacket::decode,
                AuthResultPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );
        registrar.register(
                RequestProfilesPacket.class,
                RequestProfilesPacket::encode,
                RequestProfilesPacket::decode,
                RequestProfilesPacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );
        registrar.register(
                ProfilesPacket.class,
                ProfilesPacket::encode,
                ProfilesPacket::decode,
                ProfilesPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );
        registrar.register(
                RequestProfilePacket.class,
                RequestProfilePacket::encode,
                RequestProfilePacket::decode,
                RequestProfilePacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );
        registrar.register(
                ProfileDataPacket.class,
                ProfileDataPacket::encode,
                ProfileDataPacket::decode,
                ProfileDataPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );
        registrar.register(
                SaveProfilePacket.class,
                SaveProfilePacket::encode,
                SaveProfilePacket::decode,
                SaveProfilePacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );
        registrar.register(
                ProfileSaveResultPacket.class,
                ProfileSaveResultPacket::encode,
                ProfileSaveResultPacket::decode,
                ProfileSaveResultPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );
        registrar.register(
                RequestMarkerSyncPacket.class,
                RequestMarkerSyncPacket::encode,
                RequestMarkerSyncPacket::decode,
                RequestMarkerSyncPacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );
        registrar.register(
                MarkerSyncPacket.class,
                MarkerSyncPacket::encode,
                MarkerSyncPacket::decode,
                MarkerSyncPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );
    }

    /**
     * The packet constructor cuts dimensionId to 128 characters before sending. The server replies
     * with OpenEditorPacket only when BoobyTrapService.openAt returns a snapshot for a non-null
     * sender.
     */
    public static void requestOpenAt(String dimensionId, long position) {
        channel.sendToServer(new RequestOpenAtPacket(dimensionId, position));
    }

    /**
     * Sends the whole snapshot. For a non-null sender the server always answers with
     * SaveResultPacket, whether the save succeeded or failed.
     */
    public static void save(BoobyTrapSnapshot snapshot) {
        channel.sendToServer(new SavePacket(snapshot));
    }

    /**
     * RequestPagePacket raises a negative page to 0 and cuts search to 64 characters. The reply is
     * a PagePacket holding at most 8 entries.
     */
    public static void requestPage(int page, String search) {
        channel.sendToServer(new RequestPagePacket(page, search));
    }

    /**
     * The server passes the sender and this id to BoobyTrapService.openExisting and replies with
     * OpenEditorPacket only when a snapshot comes back.
     */
    public static void requestEdit(UUID id) {
        channel.sendToServer(new RequestEditPacket(id));
    }

    /**
     * Wraps one id and revision pair as a one-element target list, so it always passes the
     * decoder's 1 to 8 count check. Any action other than 1 is sent as 0.
     */
    public static void mutate(int action, UUID id, int revision, int page, String search) {
        channel.sendToServer(new MutationPacket(action, List.of(new BoobyTrapMutationTarget(id, revision)), page, search));
    }

    /** Sends a bounded batch of trap mutation targets to the server. */
    public static void mutateMany(int action, List<BoobyTrapListEntry> entries, int page, String search) {
        // A null list yields no targets. Nulls are filtered out before the limit, so from 10
        // entries that include one null, the first 8 non-null entries are kept. Eight is the
        // highest target count the server decoder accepts.
        List<BoobyTrapMutationTarget> targets = entries == null ? List.of() : entries.stream()
                .filter(Objects::nonNull)
                .limit(8L)
                .map(entry -> new BoobyTrapMutationTarget(entry.id(), entry.revision()))
                .toList();
        // An empty batch is not sent, because MutationPacket.decode throws on a target count below
        // 1.
        if (!targets.isEmpty()) {
            channel.sendToServer(new MutationPacket(action, targets, page, search));
        }
    }

    public static void submitPassword(UUID trapId, UUID nonce, String password) {
        // The packet constructor cuts the password to 64 characters. The server handler hands the
        // sender, trap id, nonce and password to BoobyTrapService.submitPassword, and this class
        // sends no reply for it.
        channel.sendToServer(new SubmitPasswordPacket(trapId, nonce, password));
    }

    /** Requests the bounded list of booby-trap profiles from the server. */
    public static void requestProfiles() {
        // Even a player who fails canManage gets a ProfilesPacket back, with an empty name list
        // and the display root.
        channel.sendToServer(new RequestProfilesPacket());
    }

    /** Requests one booby-trap profile JSON document from the server. */
    public static void requestProfile(String profileName) {
        // The name is cut to 64 characters. The reply is always a ProfileDataPacket for a non-null
        // sender; when loading fails or the player cannot manage, it carries success false and an
        // empty json string.
        channel.sendToServer(new RequestProfilePacket(profileName));
    }

    /** Uploads one booby-trap profile JSON document to the server. */
    public static void saveProfile(String profileName, String json) {
        // The constructor cuts the name to 64 characters and the JSON to 65,536. Text past that
        // length is cut off, not rejected.
        channel.sendToServer(new SaveProfilePacket(profileName, json));
    }

    /** Requests a fresh marker synchronization for the player's current dimension. */
    public static void requestMarkerSync(long requestId) {
        // The server echoes requestId back unchanged in its MarkerSyncPacket, together with the
        // dimension id and markers that BoobyTrapService.markers returns.
        channel.sendToServer(new RequestMarkerSyncPacket(requestId));
    }

    /**
     * Server-side sender; a null player sends nothing. The packet constructor cuts menuTitle to 64
     * characters and turns any passwordMode other than 1 into 0.
     */
    public static void sendPasswordPrompt(
            class_3222 player,
            UUID trapId,
            UUID nonce,
            String menuTitle,
            int passwordMode
    ) {
        if (player != null) {
            channel.send(PacketDistributor.PLAYER.with(() -> player),
                    new PasswordPromptPacket(trapId, nonce, menuTitle, passwordMode));
        }
    }

    /**
     * Server-side sender; a null player sends nothing. The packet constructor replaces a null
     * nextNonce, so encode always has a UUID to write, and cuts messageKey to 128 characters.
     */
    public static void sendAuthResult(
            class_3222 player,
            boolean authenticated,
            boolean closeContainer,
            UUID nextNonce,
            String messageKey
    ) {
        if (player != null) {
            channel.send(PacketDistributor.PLAYER.with(() -> player),
                    new AuthResultPacket(authenticated, closeContainer, nextNonce, messageKey));
        }
    }

    /**
     * Shared by the RequestPage and Mutation handlers. It sends nothing when either the sender or
     * the service's page data is null. PagePacket then trims the entries to 8 and raises
     * totalPages to at least 1.
     */
    private static void sendPage(class_3222 player, BoobyTrapService.PageData page) {
        if (player != null && page != null) {
            channel.send(PacketDistributor.PLAYER.with(() -> player),
                    new PagePacket(page.page(), page.totalPages(), page.search(), page.entries()));
        }
    }

    private record RequestOpenAtPacket(String dimensionId, long position) {
        /**
         * Trimming here means the string handed to encode is never longer than the 128-character
         * limit that decode reads with.
         */
        RequestOpenAtPacket {
            dimensionId = BoobyTrapPackets.bounded(dimensionId, 128);
        }

        static void encode(RequestOpenAtPacket packet, class_9129 buffer) {
            buffer.method_10788(packet.dimensionId, 128);
            buffer.method_52974(packet.position);
        }

        static RequestOpenAtPacket decode(class_9129 buffer) {
            return new RequestOpenAtPacket(buffer.method_10800(128), buffer.readLong());
        }

        /**
         * The sender is fetched inside the queued work and passed to openAt even when null. The
         * editor packet goes out only when both the sender and the snapshot are non-null.
         */
        static void handle(RequestOpenAtPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                BoobyTrapSnapshot snapshot = BoobyTrapService.openAt(player, packet.dimensionId, packet.position);
                if (player != null && snapshot != null) {
                    channel.send(PacketDistributor.PLAYER.with(() -> player), new OpenEditorPacket(snapshot));
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries only a request id; the server fills in the reply from the sender's own state.
     */
    private record RequestMarkerSyncPacket(long requestId) {
        static void encode(RequestMarkerSyncPacket packet, class_9129 buffer) {
            buffer.method_52974(packet.requestId);
        }

        static RequestMarkerSyncPacket decode(class_9129 buffer) {
            return new RequestMarkerSyncPacket(buffer.readLong());
        }

        static void handle(RequestMarkerSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                // This handler checks for a null sender before calling the service, so
                // BoobyTrapService.markers never receives null from here.
                if (player == null) {
                    return;
                }
                // The result is used without a null check, so markers must return non-null data or
                // this call throws.
                BoobyTrapService.MarkerData data = BoobyTrapService.markers(player);
                channel.send(PacketDistributor.PLAYER.with(() -> player),
                        new MarkerSyncPacket(packet.requestId, data.dimensionId(), data.markers()));
            });
            context.setPacketHandled(true);
        }
    }

    private record MarkerSyncPacket(long requestId, String dimensionId, List<BoobyTrapMarkerSnapshot> markers) {
        MarkerSyncPacket {
            dimensionId = BoobyTrapPackets.bounded(dimensionId, 128);
            // Keeps at most the first 1024 markers and copies them into an unmodifiable list; for
            // example, 1500 markers become 1024, the decoder's upper bound. List.copyOf also
            // throws NullPointerException on a null marker.
            markers = markers == null
                    ? List.of()
                    : List.copyOf(markers.subList(0, Math.min(markers.size(), 1024)));
        }

        static void encode(MarkerSyncPacket packet, class_9129 buffer) {
            // Write order here (request id, dimension, count, then each marker) must match the
            // read order in decode, since nothing on the wire labels the fields.
            buffer.method_52974(packet.requestId);
            buffer.method_10788(packet.dimensionId, 128);
            buffer.method_53002(packet.markers.size());
            for (BoobyTrapMarkerSnapshot marker : packet.markers) {
                BoobyTrapMarkerSnapshot.write(buffer, marker);
            }
        }

        static MarkerSyncPacket decode(class_9129 buffer) {
            long requestId = buffer.readLong();
            String dimensionId = buffer.method_10800(128);
            int size = buffer.readInt();
            // Counts outside 0 to 1024 throw instead of being clamped, so a bad count never sizes
            // the ArrayList or drives the read loop.
            if (size < 0 || size > 1024) {
                throw new IllegalArgumentException("Invalid booby-trap marker count: " + size);
            }
            List<BoobyTrapMarkerSnapshot> markers = new ArrayList<>(size);
            for (int index = 0; index < size; index++) {
                markers.add(BoobyTrapMarkerSnapshot.read(buffer));
            }
            return new MarkerSyncPacket(requestId, dimensionId, markers);
        }

        /**
         * Client side: forwards the echoed request id, dimension and markers to the bridge
         * unchanged.
         */
        static void handle(MarkerSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.boobyTrapMarkers(
                    packet.requestId,
                    packet.dimensionId,
                    packet.markers
            ));
            context.setPacketHandled(true);
        }
    }

    /**
     * There is no null guard, because encode calls write on the snapshot. The server builds this
     * packet only after checking that the snapshot is non-null.
     */
    private record OpenEditorPacket(BoobyTrapSnapshot snapshot) {
        static void encode(OpenEditorPacket packet, class_9129 buffer) {
            packet.snapshot.write(buffer);
        }

        static OpenEditorPacket decode(class_9129 buffer) {
            return new OpenEditorPacket(BoobyTrapSnapshot.read(buffer));
        }

        static void handle(OpenEditorPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.openBoobyTrapEditor(packet.snapshot));
            context.setPacketHandled(true);
        }
    }

    private record SavePacket(BoobyTrapSnapshot snapshot) {
        static void encode(SavePacket packet, class_9129 buffer) {
            packet.snapshot.write(buffer);
        }

        static SavePacket decode(class_9129 buffer) {
            return new SavePacket(BoobyTrapSnapshot.read(buffer));
        }

        /**
         * save is called even for a null sender. The result's success, message key and snapshot
         * are read only when the sender is non-null and then become the SaveResultPacket.
         */
        static void handle(SavePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                BoobyTrapService.SaveResult result = BoobyTrapService.save(player, packet.snapshot);
                if (player != null) {
                    channel.send(PacketDistributor.PLAYER.with(() -> player),
                            new SaveResultPacket(result.success(), result.messageKey(), result.snapshot()));
                }
            });
            context.setPacketHandled(true);
        }
    }

    private record SaveResultPacket(boolean success, String messageKey, BoobyTrapSnapshot snapshot) {
        SaveResultPacket {
            messageKey = BoobyTrapPackets.bounded(messageKey, MAX_MESSAGE_KEY_CHARS);
        }

        static void encode(SaveResultPacket packet, class_9129 buffer) {
            buffer.method_52964(packet.success);
            buffer.method_10788(packet.messageKey, MAX_MESSAGE_KEY_CHARS);
            // A presence flag comes before the optional snapshot so decode reads one only when it
            // was written. A null snapshot is sent as the false flag alone.
            buffer.method_52964(packet.snapshot != null);
            if (packet.snapshot != null) {
                packet.snapshot.write(buffer);
            }
        }

        static SaveResultPacket decode(class_9129 buffer) {
            boolean success = buffer.readBoolean();
            String messageKey = buffer.method_10800(MAX_MESSAGE_KEY_CHARS);
            // The flag must be read after the message key and before the snapshot, matching
            // encode's order.
            BoobyTrapSnapshot snapshot = buffer.readBoolean() ? BoobyTrapSnapshot.read(buffer) : null;
            return new SaveResultPacket(success, messageKey, snapshot);
        }

        static void handle(SaveResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.boobyTrapSaveResult(
                    packet.success,
                    packet.messageKey,
                    packet.snapshot
            ));
            context.setPacketHandled(true);
        }
    }

    private record RequestPagePacket(int page, String search) {
        RequestPagePacket {
            // decode also goes through this constructor, so the server re-clamps whatever page
            // arrives; for example, -5 becomes 0.
            page = Math.max(0, page);
            search = BoobyTrapPackets.bounded(search, MAX_SEARCH_CHARS);
        }

        static void encode(RequestPagePacket packet, class_9129 buffer) {
            buffer.method_53002(packet.page);
            buffer.method_10788(packet.search, MAX_SEARCH_CHARS);
        }

        static RequestPagePacket decode(class_9129 buffer) {
            return new RequestPagePacket(buffer.readInt(), buffer.method_10800(MAX_SEARCH_CHARS));
        }

        static void handle(RequestPagePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                // The page request goes to the service with the sender, possibly null, and
                // sendPage drops the reply if the sender or result is null.
                sendPage(player, BoobyTrapService.page(player, packet.page, packet.search));
            });
            context.setPacketHandled(true);
        }
    }

    private record PagePacket(int page, int totalPages, String search, List<BoobyTrapListEntry> entries) {
        PagePacket {
            page = Math.max(0, page);
            // totalPages is at least 1, so a result with no entries still reports one page. page
            // is only kept non-negative and is not capped at totalPages.
            totalPages = Math.max(1, totalPages);
            search = BoobyTrapPackets.bounded(search, MAX_SEARCH_CHARS);
            // At most 8 entries are kept, in an unmodifiable copy. List.copyOf throws on a null
            // entry.
            entries = entries == null ? List.of() : List.copyOf(entries.subList(0,
                    Math.min(entries.size(), 8)));
        }

        static void encode(PagePacket packet, class_9129 buffer) {
            buffer.method_53002(packet.page);
            buffer.method_53002(packet.totalPages);
            buffer.method_10788(packet.search, MAX_SEARCH_CHARS);
            buffer.method_53002(packet.entries.size());
            for (BoobyTrapListEntry entry : packet.entries) {
                BoobyTrapListEntry.write(buffer, entry);
            }
        }

        static PagePacket decode(class_9129 buffer) {
            int page = buffer.readInt();
            int totalPages = buffer.readInt();
            String search = buffer.method_10800(MAX_SEARCH_CHARS);
            // The count read is clamped to 0 to 8 rather than rejected: 12 becomes 8 and -3
            // becomes 0. The constructor already caps the writer at 8, so the clamp affects only
            // counts outside that range.
            int size = Math.max(0, Math.min(8, buffer.readInt()));
            List<BoobyTrapListEntry> entries = new ArrayList<>();
            for (int index = 0; index < size; index++) {
                entries.add(BoobyTrapListEntry.read(buffer));
            }
            return new PagePacket(page, totalPages, search, entries);
        }

        /**
         * Client side: hands the page number, page count, search text and entries to the bridge to
         * show the manager.
         */
        static void handle(PagePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.openBoobyTrapManager(
                    packet.page,
                    packet.totalPages,
                    packet.search,
                    packet.entries
            ));
            context.setPacketHandled(true);
        }
    }

    private record RequestEditPacket(UUID id) {
        static void encode(RequestEditPacket packet, class_9129 buffer) {
            buffer.method_10797(packet.id);
        }

        static RequestEditPacket decode(class_9129 buffer) {
            return new RequestEditPacket(buffer.method_10790());
        }

        /**
         * Same reply rule as RequestOpenAtPacket: the editor opens only when both the sender and
         * the snapshot returned by openExisting are non-null.
         */
        static void handle(RequestEditPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                BoobyTrapSnapshot snapshot = BoobyTrapService.openExisting(player, packet.id);
                if (player != null && snapshot != null) {
                    channel.send(PacketDistributor.PLAYER.with(() -> player), new OpenEditorPacket(snapshot));
                }
            });
            context.setPacketHandled(true);
        }
    }

    private record MutationPacket(int action, List<BoobyTrapMutationTarget> targets, int page, String search) {
        MutationPacket {
            // Any action other than 1 becomes 0; for example, 2 or -1 becomes 0, so the service
            // only ever sees 0 or 1.
            action = action == 1 ? 1 : 0;
            // Nulls are removed first, then the first 8 targets are kept, the same rule mutateMany
            // applies on the client.
            targets = targets == null ? List.of() : targets.stream()
                    .filter(Objects::nonNull)
                    .limit(8L)
                    .toList();
            page = Math.max(0, page);
            search = BoobyTrapPackets.bounded(search, MAX_SEARCH_CHARS);
        }

        static void encode(MutationPacket packet, class_9129 buffer) {
            buffer.method_53002(packet.action);
            // The target count is written before the targets so decode knows how many to read.
            // page and search follow after them.
            buffer.method_53002(packet.targets.size());
            for (BoobyTrapMutationTarget target : packet.targets) {
                BoobyTrapMutationTarget.write(buffer, target);
            }
            buffer.method_53002(packet.page);
            buffer.method_10788(packet.search, MAX_SEARCH_CHARS);
        }

        static MutationPacket decode(class_9129 buffer) {
            int action = buffer.readInt();
            int size = buffer.readInt();
            // Counts outside 1 to 8 throw, so any decoded packet hands the service between one and
            // eight targets.
            if (size < 1 || size > 8) {
                throw new IllegalArgumentException("Invalid booby-trap mutation target count: " + size);
            }
            List<BoobyTrapMutationTarget> targets = new ArrayList<>(size);
            for (int index = 0; index < size; index++) {
                targets.add(BoobyTrapMutationTarget.read(buffer));
            }
            // Java evaluates arguments left to right, so page is read before search, matching the
            // order encode writes them.
            return new MutationPacket(action, targets, buffer.readInt(), buffer.method_10800(MAX_SEARCH_CHARS));
        }

        static void handle(MutationPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                // The service applies the action to every target and returns the page to show.
                // sendPage delivers it, or sends nothing when the sender or result is null.
                BoobyTrapService.PageData result = BoobyTrapService.mutateMany(
                        player, packet.action, packet.targets, packet.page, packet.search);
                sendPage(player, result);
            });
            context.setPacketHandled(true);
        }
    }

    private record PasswordPromptPacket(UUID trapId, UUID nonce, String menuTitle, int passwordMode) {
        PasswordPromptPacket {
            menuTitle = BoobyTrapPackets.bounded(menuTitle, 64);
            // Only 1 is kept as a mode; every other value is sent as 0.
            passwordMode = passwordMode == 1 ? 1 : 0;
        }

        static void encode(PasswordPromptPacket packet, class_9129 buffer) {
            buffer.method_10797(packet.trapId);
            buffer.method_10797(packet.nonce);
            buffer.method_10788(packet.menuTitle, 64);
            buffer.method_53002(packet.passwordMode);
        }

        /**
         * The UUID arguments are read in order, trapId then nonce, matching encode's order.
         */
        static PasswordPromptPacket decode(class_9129 buffer) {
            return new PasswordPromptPacket(
                    buffer.method_10790(),
                    buffer.method_10790(),
                    buffer.method_10800(64),
                    buffer.readInt()
            );
        }

        /**
         * Client side: passes the trap id, nonce, title and mode to the bridge to open the
         * password screen.
         */
        static void handle(PasswordPromptPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.openBoobyTrapPassword(
                    packet.trapId,
                    packet.nonce,
                    packet.menuTitle,
                    packet.passwordMode
            ));
            context.setPacketHandled(true);
        }
    }

    private record SubmitPasswordPacket(UUID trapId, UUID nonce, String password) {
        SubmitPasswordPacket {
            password = BoobyTrapPackets.bounded(password, 64);
        }

        static void encode(SubmitPasswordPacket packet, class_9129 buffer) {
            buffer.method_10797(packet.trapId);
            buffer.method_10797(packet.nonce);
            buffer.method_10788(packet.password, 64);
        }

        static SubmitPasswordPacket decode(class_9129 buffer) {
            return new SubmitPasswordPacket(buffer.method_10790(), buffer.method_10790(), buffer.method_10800(64));
        }

        static void handle(SubmitPasswordPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // context.getSender() is evaluated inside the queued work and passed on without a null
            // check. Any answer to the client comes from the service, for example through
            // sendAuthResult.
            context.enqueueWork(() -> BoobyTrapService.submitPassword(
                    context.getSender(),
                    packet.trapId,
                    packet.nonce,
                    packet.password
            ));
            context.setPacketHandled(true);
        }
    }

    private record AuthResultPacket(
            boolean authenticated,
            boolean closeContainer,
            UUID nextNonce,
            String messageKey
    ) {
        AuthResultPacket {
            // Swapping null for a constant UUID means encode never receives a null nonce.
            nextNonce = nextNonce == null ? new UUID(0L, 0L) : nextNonce;
            messageKey = BoobyTrapPackets.bounded(messageKey, MAX_MESSAGE_KEY_CHARS);
        }

        static void encode(AuthResultPacket packet, class_9129 buffer) {
            buffer.method_52964(packet.authenticated);
            buffer.method_52964(packet.closeContainer);
            buffer.method_10797(packet.nextNonce);
            buffer.method_10788(packet.messageKey, MAX_MESSAGE_KEY_CHARS);
        }

        /**
         * Booleans are read in argument order, authenticated then closeContainer, then the nonce
         * and key, matching encode.
         */
        static AuthResultPacket decode(class_9129 buffer) {
            return new AuthResultPacket(
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.method_10790(),
                    buffer.method_10800(MAX_MESSAGE_KEY_CHARS)
            );
        }

        /**
         * Client side: forwards the authentication flags, next nonce and message key to the
         * bridge.
         */
        static void handle(AuthResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.boobyTrapAuthResult(
                    packet.authenticated,
                    packet.closeContainer,
                    packet.nextNonce,
                    packet.messageKey
            ));
            context.setPacketHandled(true);
        }
    }

    private record RequestProfilesPacket() {
        /**
         * The request carries no fields; the server uses only the sender.
         */
        static void encode(RequestProfilesPacket packet, class_9129 buffer) {
            // Empty request payload.
        }

        static RequestProfilesPacket decode(class_9129 buffer) {
            return new RequestProfilesPacket();
        }

        static void handle(RequestProfilesPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                // When canManage is false the list is empty, yet the reply still carries the
                // display root when the sender is non-null.
                List<String> profiles = BoobyTrapService.canManage(player)
                        ? BoobyTrapProfileStorage.listProfiles()
                        : List.of();
                if (player != null) {
                    channel.send(PacketDistributor.PLAYER.with(() -> player),
                            new ProfilesPacket(profiles, BoobyTrapProfileStorage.displayRoot()));
                }
            });
            context.setPacketHandled(true);
        }
    }

    private record ProfilesPacket(List<String> profiles, String directory) {
        ProfilesPacket {
            // The constructor caps only how many names are kept, at 256, not how long each name
            // is.
            profiles = profiles == null ? List.of() : List.copyOf(profiles.subList(0,
                    Math.min(profiles.size(), MAX_PROFILE_COUNT)));
            directory = bounded(directory, MAX_PROFILE_PATH_CHARS);
        }

        static void encode(ProfilesPacket packet, class_9129 buffer) {
            buffer.method_53002(packet.profiles.size());
            for (String profile : packet.profiles) {
                // Each name is cut to 64 characters at write time, because the constructor does
                // not bound name lengths.
                buffer.method_10788(bounded(profile, MAX_PROFILE_NAME_CHARS), MAX_PROFILE_NAME_CHARS);
            }
            buffer.method_10788(packet.directory, MAX_PROFILE_PATH_CHARS);
        }

        static ProfilesPacket decode(class_9129 buffer) {
            // Clamped rather than rejected: a count of 300 reads 256 names, and a negative count
            // reads none.
            int count = Math.max(0, Math.min(MAX_PROFILE_COUNT, buffer.readInt()));
            List<String> profiles = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                profiles.add(buffer.method_10800(MAX_PROFILE_NAME_CHARS));
            }
            // The directory comes after all the names on the wire, so it is read last.
            return new ProfilesPacket(profiles, buffer.method_10800(MAX_PROFILE_PATH_CHARS));
        }

        static void handle(ProfilesPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.boobyTrapProfiles(
                    packet.profiles, packet.directory));
            context.setPacketHandled(true);
        }
    }

    private record RequestProfilePacket(String profileName) {
        RequestProfilePacket {
            profileName = bounded(profileName, MAX_PROFILE_NAME_CHARS);
        }

        static void encode(RequestProfilePacket packet, class_9129 buffer) {
            buffer.method_10788(packet.profileName, MAX_PROFILE_NAME_CHARS);
        }

        static RequestProfilePacket decode(class_9129 buffer) {
            return new RequestProfilePacket(buffer.method_10800(MAX_PROFILE_NAME_CHARS));
        }

        static void handle(RequestProfilePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                // These defaults are what the reply carries when the player cannot manage profiles
                // or the load throws: success false and an empty json string.
                boolean success = false;
                String json = "";
                if (BoobyTrapService.canManage(player)) {
                    try {
                        json = BoobyTrapProfileStorage.load(packet.profileName);
                        success = true;
                    } catch (Exception ignored) {
                        // Load failures are reported as unsuccessful.
                    }
                }
                // displayProfilePath is computed from the requested name even when the load failed
                // or was never attempted.
                if (player != null) {
                    channel.send(PacketDistributor.PLAYER.with(() -> player), new ProfileDataPacket(
                            packet.profileName,
                            success,
                            BoobyTrapProfileStorage.displayProfilePath(packet.profileName),
                            json
                    ));
                }
            });
            context.setPacketHandled(true);
        }
    }

    private record ProfileDataPacket(String profileName, boolean success, String displayPath, String json) {
        ProfileDataPacket {
            profileName = bounded(profileName, MAX_PROFILE_NAME_CHARS);
            displayPath = bounded(displayPath, MAX_PROFILE_PATH_CHARS);
            // JSON is cut to the same 65,536-character limit that encode and decode use.
            json = bounded(json, 65_536);
        }

        static void encode(ProfileDataPacket packet, class_9129 buffer) {
            buffer.method_10788(packet.profileName, MAX_PROFILE_NAME_CHARS);
            buffer.method_52964(packet.success);
            buffer.method_10788(packet.displayPath, MAX_PROFILE_PATH_CHARS);
            buffer.method_10788(packet.json, 65_536);
        }

        static ProfileDataPacket decode(class_9129 buffer) {
            return new ProfileDataPacket(
                    buffer.method_10800(MAX_PROFILE_NAME_CHARS),
                    buffer.readBoolean(),
                    buffer.method_10800(MAX_PROFILE_PATH_CHARS),
                    buffer.method_10800(65_536)
            );
        }

        static void handle(ProfileDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.boobyTrapProfileData(
                    packet.profileName, packet.success, packet.displayPath, packet.json));
            context.setPacketHandled(true);
        }
    }

    private record SaveProfilePacket(String profileName, String json) {
        SaveProfilePacket {
            profileName = bounded(profileName, MAX_PROFILE_NAME_CHARS);
            json = bounded(json, 65_536);
        }

        static void encode(SaveProfilePacket packet, class_9129 buffer) {
            buffer.method_10788(packet.profileName, MAX_PROFILE_NAME_CHARS);
            buffer.method_10788(packet.json, 65_536);
        }

        static SaveProfilePacket decode(class_9129 buffer) {
            return new SaveProfilePacket(buffer.method_10800(MAX_PROFILE_NAME_CHARS), buffer.method_10800(65_536));
        }

        static void handle(SaveProfilePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                boolean success = false;
                // canManage is evaluated once, so the same answer decides both whether to save and
                // whether the reply includes the profile list.
                boolean canManage = BoobyTrapService.canManage(player);
                if (canManage) {
                    try {
                        BoobyTrapProfileStorage.save(packet.profileName, packet.json);
                        success = true;
                    } catch (Exception ignored) {
                        // Save failures are reported as unsuccessful.
                    }
                }
                if (player != null) {
                    channel.send(PacketDistributor.PLAYER.with(() -> player), new ProfileSaveResultPacket(
                            packet.profileName,
                            success,
                            BoobyTrapProfileStorage.displayProfilePath(packet.profileName),
                            canManage ? BoobyTrapProfileStorage.listProfiles() : List.of()
                    ));
                }
            });
            context.setPacketHandled(true);
        }
    }

    private record ProfileSaveResultPacket(String profileName, boolean success, String displayPath, List<String> profiles) {
        ProfileSaveResultPacket {
            profileName = bounded(profileName, MAX_PROFILE_NAME_CHARS);
            displayPath = bounded(displayPath, MAX_PROFILE_PATH_CHARS);
            // Keeps at most 256 names in an unmodifiable copy; each name's length is bounded only
            // when encoded.
            profiles = profiles == null ? List.of() : List.copyOf(profiles.subList(0,
                    Math.min(profiles.size(), MAX_PROFILE_COUNT)));
        }

        static void encode(ProfileSaveResultPacket packet, class_9129 buffer) {
            buffer.method_10788(packet.profileName, MAX_PROFILE_NAME_CHARS);
            buffer.method_52964(packet.success);
            buffer.method_10788(packet.displayPath, MAX_PROFILE_PATH_CHARS);
            buffer.method_53002(packet.profiles.size());
            for (String profile : packet.profiles) {
                // Each name is cut to 64 characters at write time, matching the limit decode reads
                // each name with.
                buffer.method_10788(bounded(profile, MAX_PROFILE_NAME_CHARS), MAX_PROFILE_NAME_CHARS);
            }
        }

        static ProfileSaveResultPacket decode(class_9129 buffer) {
            String profileName = buffer.method_10800(MAX_PROFILE_NAME_CHARS);
            boolean success = buffer.readBoolean();
            String displayPath = buffer.method_10800(MAX_PROFILE_PATH_CHARS);
            // Same clamp as ProfilesPacket: 300 becomes 256, and a negative count reads no names.
            int count = Math.max(0, Math.min(MAX_PROFILE_COUNT, buffer.readInt()));
            List<String> profiles = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                profiles.add(buffer.method_10800(MAX_PROFILE_NAME_CHARS));
            }
            return new ProfileSaveResultPacket(profileName, success, displayPath, profiles);
        }

        static void handle(ProfileSaveResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.boobyTrapProfileSaveResult(
                    packet.profileName, packet.success, packet.displayPath, packet.profiles));
            context.setPacketHandled(true);
        }
    }

    /**
     * Truncates by Java char count: bounded("abcdef", 4) returns "abcd", a string already within
     * the limit comes back as is, and null becomes an empty string so callers never pass null on
     * to encode.
     */
    private static String bounded(String value, int maxLength) {
        String safe = value == null ? "" : value;
        return safe.length() <= maxLength ? safe : safe.substring(0, maxLength);
    }
}
