/*
 * Sets up the client–server protocol for a library of entity clone templates. Client calls send
 * server-bound packets that list, save, spawn or delete templates. Their handlers run in the
 * queued work of the network context, check the sender, and reply with either a LibraryPacket or
 * an OperationResultPacket tagged with an action code. register must run before any send method
 * because it stores the shared channel, and registerDelete adds the delete packet on its own.
 * Strings are cut to fixed caps before encoding, and one shared per-player timestamp throttles
 * save, spawn and delete.
 */
package net.lorvifen.tacznpcfire.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.EntityCloneKind;
import net.lorvifen.tacznpcfire.EntityCloneService;
import net.lorvifen.tacznpcfire.EntityCloneStorage;
import net.lorvifen.tacznpcfire.EntityCloneSummary;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.network.compat.NetworkDirection;
import net.lorvifen.tacznpcfire.network.compat.NetworkEvent;
import net.lorvifen.tacznpcfire.network.compat.PacketDistributor;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.minecraft.class_3222;
import net.minecraft.class_9129;

public final class EntityClonePackets {
    /**
     * Action codes travel in OperationResultPacket so the client can tell which operation a reply
     * belongs to. Its constructor accepts only ACTION_SAVE through ACTION_DELETE, so a new code
     * must fall inside that range.
     */
    public static final int ACTION_SAVE = 0;
    public static final int ACTION_SPAWN = 1;
    public static final int ACTION_DELETE = 2;
    /**
     * Each cap is used on both the encode and the decode side of a field, and the reader and
     * writer must agree. MAX_ID_CHARS also caps the detail string of operation results.
     */
    private static final int MAX_NAME_CHARS = 64;
    private static final int MAX_ID_CHARS = 140;
    private static final int MAX_TYPE_CHARS = 160;
    private static final int MAX_MESSAGE_CHARS = 180;
    private static final int MAX_ROOT_CHARS = 260;
    /**
     * The encoder silently sends only the first 512 entries, and the decoder throws on any larger
     * count. With 600 templates, for example, the client receives the first 512.
     */
    private static final int MAX_ENTRIES = 512;
    private static final long MIN_OPERATION_INTERVAL_MS = 300L;
    /**
     * Holds the time of each player's last save, spawn or delete attempt, keyed by UUID. All three
     * actions share it.
     */
    private static final Map<UUID, Long> LAST_OPERATION = new ConcurrentHashMap<>();
    /**
     * Stays null until register runs, and every send helper dereferences it.
     */
    private static SimpleChannel channel;

    private EntityClonePackets() {}

    /**
     * Stores the channel and registers the list request, library, save, spawn and result packets.
     * Delete is not registered here.
     */
    public static void register(TaczNpcFirePacketRegistrar registrar, SimpleChannel networkChannel) {
        channel = networkChannel;
        registrar.register(RequestLibraryPacket.class,
                RequestLibraryPacket::encode, RequestLibraryPacket::decode, RequestLibraryPacket::handle,
                NetworkDirection.PLAY_TO_SERVER);
        registrar.register(LibraryPacket.class,
                LibraryPacket::encode, LibraryPacket::decode, LibraryPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT);
        registrar.register(SaveClonePacket.class,
                SaveClonePacket::encode, SaveClonePacket::decode, SaveClonePacket::handle,
                NetworkDirection.PLAY_TO_SERVER);
        registrar.register(SpawnClonePacket.class,
                SpawnClonePacket::encode, SpawnClonePacket::decode, SpawnClonePacket::handle,
                NetworkDirection.PLAY_TO_SERVER);
        registrar.register(OperationResultPacket.class,
                OperationResultPacket::encode, OperationResultPacket::decode, OperationResultPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT);
    }

    public static void requestLibrary() {
        channel.sendToServer(new RequestLibraryPacket());
    }

    /**
     * deleteClone needs DeleteClonePacket registered through this method as well as through
     * register.
     */
    public static void registerDelete(TaczNpcFirePacketRegistrar registrar) {
        registrar.register(DeleteClonePacket.class,
                DeleteClonePacket::encode, DeleteClonePacket::decode, DeleteClonePacket::handle,
                NetworkDirection.PLAY_TO_SERVER);
    }

    /**
     * Unlike spawnClone, which truncates, a null id or one longer than 140 chars makes the
     * DeleteClonePacket constructor throw on the client before anything is sent.
     */
    public static void deleteClone(String templateId) {
        channel.sendToServer(new DeleteClonePacket(templateId));
    }

    public static void saveClone(int entityId, String requestedName) {
        channel.sendToServer(new SaveClonePacket(entityId, requestedName));
    }

    public static void spawnClone(String templateId) {
        channel.sendToServer(new SpawnClonePacket(templateId));
    }

    /**
     * Records the current time on every call, including calls that get rejected. With attempts at
     * 0, 200 and 450 ms, the second is rejected (200 < 300), and so is the third, since it is
     * measured from 200 (250 < 300). A player's first attempt always passes because there is no
     * earlier entry.
     */
    private static boolean rateLimited(class_3222 player) {
        long now = System.currentTimeMillis();
        Long previous = LAST_OPERATION.put(player.method_5667(), now);
        return previous != null && now - previous < MIN_OPERATION_INTERVAL_MS;
    }

    /**
     * Sends the result only to this player. The packet constructor truncates the message key and
     * the detail.
     */
    private static void sendResult(class_3222 player, int action, EntityCloneService.OperationResult result) {
        channel.send(PacketDistributor.PLAYER.with(() -> player),
                new OperationResultPacket(action, result.success(), result.messageKey(), result.detail()));
    }

    /**
     * Turns null into an empty string and cuts longer values to their first maximum chars. For
     * example, a 70-char name capped at 64 keeps its first 64 chars.
     */
    private static String bounded(String value, int maximum) {
        String safe = value == null ? "" : value;
        return safe.length() <= maximum ? safe : safe.substring(0, maximum);
    }

    /**
     * Carries no payload, because the request itself is the whole message.
     */
    private static final class RequestLibraryPacket {
        private static void encode(RequestLibraryPacket packet, class_9129 buffer) {}

        private static RequestLibraryPacket decode(class_9129 buffer) {
            return new RequestLibraryPacket();
        }

        private static void handle(RequestLibraryPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                if (player == null) {
                    return;
                }
                // This request is not rate limited. A denied player gets a failure tagged
                // ACTION_SPAWN, since no action code exists for listing.
                if (!TaczNpcFireMod.canUseConfigurator(player)) {
                    sendResult(player, ACTION_SPAWN, new EntityCloneService.OperationResult(
                            false, "message.tacznpcfire.entity_clone.creative_required", ""));
                    return;
                }
                // Replies to the sender alone with the stored summaries and the display root.
                channel.send(PacketDistributor.PLAYER.with(() -> player),
                        new LibraryPacket(EntityCloneStorage.list(), EntityCloneStorage.displayRoot()));
            });
            context.setPacketHandled(true);
        }
    }

    private record LibraryPacket(
            List<EntityCloneSummary> entries,
            String displayRoot) {
        /**
         * A null list becomes empty, and List.copyOf takes an unmodifiable snapshot. The root is
         * cut to 260 chars here, so encode can write it directly.
         */
        private LibraryPacket {
            entries = entries == null ? List.of() : List.copyOf(entries);
            displayRoot = bounded(displayRoot, MAX_ROOT_CHARS);
        }

        /**
         * Wire layout: an int count, then for each entry the id, name, kind ordinal and entity
         * type, then the display root. decode must read the same fields in the same order.
         */
        private static void encode(LibraryPacket packet, class_9129 buffer) {
            int count = Math.min(MAX_ENTRIES, packet.entries.size());
            buffer.method_53002(count);
            for (int index = 0; index < count; index++) {
                EntityCloneSummary entry = packet.entries.get(index);
                buffer.method_10788(bounded(entry.templateId(), MAX_ID_CHARS), MAX_ID_CHARS);
                buffer.method_10788(bounded(entry.name(), MAX_NAME_CHARS), MAX_NAME_CHARS);
                // The kind goes over the wire as its enum ordinal and comes back as an unsigned
                // byte. Both sides must therefore share the same EntityCloneKind order.
                buffer.method_52997(entry.kind().ordinal());
                buffer.method_10788(bounded(entry.entityType(), MAX_TYPE_CHARS), MAX_TYPE_CHARS);
            }
            buffer.method_10788(packet.displayRoot, MAX_ROOT_CHARS);
        }

        private static LibraryPacket decode(class_9129 buffer) {
            int count = buffer.readInt();
            // The count is checked before it sizes the ArrayList, so a negative or oversized value
            // fails fast instead of allocating.
            if (count < 0 || count > MAX_ENTRIES) {
                throw new IllegalArgumentException("Invalid entity clone library size: " + count);
            }
            List<EntityCloneSummary> entries = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                String templateId = buffer.method_10800(MAX_ID_CHARS);
                String name = buffer.method_10800(MAX_NAME_CHARS);
                int kindOrdinal = buffer.readUnsignedByte();
                // Rejects ordinals beyond the declared kinds before indexing values().
                if (kindOrdinal < 0 || kindOrdinal >= EntityCloneKind.values().length) {
                    throw new IllegalArgumentException("Invalid entity clone kind");
                }
                String entityType = buffer.method_10800(MAX_TYPE_CHARS);
                entries.add(new EntityCloneSummary(templateId, name,
                        EntityCloneKind.values()[kindOrdinal], entityType));
            }
            return new LibraryPacket(entries, buffer.method_10800(MAX_ROOT_CHARS));
        }

        /**
         * Runs on the client and passes the decoded entries and root to the client bridge.
         */
        private static void handle(LibraryPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.openEntityCloneLibrary(
                    packet.entries, packet.displayRoot));
            context.setPacketHandled(true);
        }
    }

    private record SaveClonePacket(int entityId, String requestedName) {
        private SaveClonePacket {
            // Over-long names are truncated rather than rejected.
            requestedName = bounded(requestedName, MAX_NAME_CHARS);
        }

        private static void encode(SaveClonePacket packet, class_9129 buffer) {
            buffer.method_53002(packet.entityId);
            buffer.method_10788(packet.requestedName, MAX_NAME_CHARS);
        }

        private static SaveClonePacket decode(class_9129 buffer) {
            return new SaveClonePacket(buffer.readInt(), buffer.method_10800(MAX_NAME_CHARS));
        }

        private static void handle(SaveClonePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                if (player == null) {
                    return;
                }
                // Only the sender and the rate limit are checked here.
                // EntityCloneService.saveClone's result, whatever it is, goes back under
                // ACTION_SAVE.
                if (rateLimited(player)) {
                    sendResult(player, ACTION_SAVE, new EntityCloneService.OperationResult(
                            false, "message.tacznpcfire.entity_clone.rate_limited", ""));
                    return;
                }
                sendResult(player, ACTION_SAVE,
                        EntityCloneService.saveClone(player, packet.entityId, packet.requestedName));
            });
            context.setPacketHandled(true);
        }
    }

    private record SpawnClonePacket(String templateId) {
        private SpawnClonePacket {
            // Ids are truncated to 140 chars here, while DeleteClonePacket rejects over-long ids.
            templateId = bounded(templateId, MAX_ID_CHARS);
        }

        private static void encode(SpawnClonePacket packet, class_9129 buffer) {
            buffer.method_10788(packet.templateId, MAX_ID_CHARS);
        }

        private static SpawnClonePacket decode(class_9129 buffer) {
            return new SpawnClonePacket(buffer.method_10800(MAX_ID_CHARS));
        }

        private static void handle(SpawnClonePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                if (player == null) {
                    return;
                }
                // A rejected attempt still refreshes the player's timestamp inside rateLimited.
                if (rateLimited(player)) {
                    sendResult(player, ACTION_SPAWN, new EntityCloneService.OperationResult(
                            false, "message.tacznpcfire.entity_clone.rate_limited", ""));
                    return;
                }
                sendResult(player, ACTION_SPAWN,
                        EntityCloneService.spawnClone(player, packet.templateId));
            });
            context.setPacketHandled(true);
        }
    }

    private record DeleteClonePacket(String templateId) {
        private DeleteClonePacket {
            // Throws instead of truncating, both when the client builds the packet and when the
            // server decodes one.
            if (templateId == null || templateId.length() > MAX_ID_CHARS) {
                throw new IllegalArgumentException("Invalid clone deletion id");
            }
        }

        private static void encode(DeleteClonePacket packet, class_9129 buffer) {
            buffer.method_10788(packet.templateId, MAX_ID_CHARS);
        }

        private static DeleteClonePacket decode(class_9129 buffer) {
            return new DeleteClonePacket(buffer.method_10800(MAX_ID_CHARS));
        }

        private static void handle(DeleteClonePacket packet,
                                   Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                if (player == null) {
                    return;
                }
                // The permission check comes before rateLimited, so a denied player's attempt
                // never touches the timestamp map.
                if (!TaczNpcFireMod.canUseConfigurator(player)) {
                    sendResult(player, ACTION_DELETE, new EntityCloneService.OperationResult(
                            false, "message.tacznpcfire.entity_clone.creative_required", ""));
                    return;
                }
                if (rateLimited(player)) {
                    sendResult(player, ACTION_DELETE, new EntityCloneService.OperationResult(
                            false, "message.tacznpcfire.entity_clone.rate_limited", ""));
                    return;
                }
                sendResult(player, ACTION_DELETE,
                        EntityCloneService.deleteClone(player, packet.templateId));
            });
            context.setPacketHandled(true);
        }
    }

    private record OperationResultPacket(
            int action,
            boolean success,
            String messageKey,
            String detail) {
        private OperationResultPacket {
            // Because decode goes through this constructor, an action byte outside 0..2 fails
            // while decoding.
            if (action < ACTION_SAVE || action > ACTION_DELETE) {
                throw new IllegalArgumentException("Invalid clone action");
            }
            messageKey = bounded(messageKey, MAX_MESSAGE_CHARS);
            // The detail shares the id cap of 140 chars.
            detail = bounded(detail, MAX_ID_CHARS);
        }

        private static void encode(OperationResultPacket packet, class_9129 buffer) {
            // The action is written with method_52997 and read back with readUnsignedByte, so
            // decode must keep the order action, success, key, detail.
            buffer.method_52997(packet.action);
            buffer.method_52964(packet.success);
            buffer.method_10788(packet.messageKey, MAX_MESSAGE_CHARS);
            buffer.method_10788(packet.detail, MAX_ID_CHARS);
        }

        private static OperationResultPacket decode(class_9129 buffer) {
            return new OperationResultPacket(
                    buffer.readUnsignedByte(),
                    buffer.readBoolean(),
                    buffer.method_10800(MAX_MESSAGE_CHARS),
                    buffer.method_10800(MAX_ID_CHARS));
        }

        private static void handle(OperationResultPacket packet,
                                   Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // Runs on the client and hands the action, outcome, message key and detail to the
            // client bridge.
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.entityCloneOperation(
                    packet.action, packet.success, packet.messageKey, packet.detail));
            context.setPacketHandled(true);
        }
    }
}
