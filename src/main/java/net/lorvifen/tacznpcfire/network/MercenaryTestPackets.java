/*
 * Defines the network messages between client and server for the mercenary editor, hire
 * confirmation, the mercenary HUD, and releasing or commanding mercenaries. `register` stores the
 * shared channel in a static field and registers each message record with its codec pair, handler
 * and direction; every send helper and every server-side handler sends through that field, so
 * `register` must run before any of them. Client-side helpers send request packets to the server.
 * Server handlers run their work on the enqueued task, call `MercenaryTestService`, and reply with
 * a result packet and usually a fresh HUD snapshot. Client handlers pass the decoded data to
 * `TaczNpcFireNetworkClientBridge`.
 */
package net.lorvifen.tacznpcfire.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.MercenaryHireOfferSnapshot;
import net.lorvifen.tacznpcfire.MercenaryHudEntry;
import net.lorvifen.tacznpcfire.MercenaryTargetSelectionPolicy;
import net.lorvifen.tacznpcfire.MercenaryTestConfigSnapshot;
import net.lorvifen.tacznpcfire.MercenaryTestService;
import net.lorvifen.tacznpcfire.network.compat.NetworkDirection;
import net.lorvifen.tacznpcfire.network.compat.NetworkEvent;
import net.lorvifen.tacznpcfire.network.compat.PacketDistributor;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.class_9129;

public final class MercenaryTestPackets {
    /**
     * Length cap for the cost item id string in the config snapshot. `writeSnapshot` and
     * `readSnapshot` both pass this cap, so changing it on one side only breaks the other side's
     * decoding.
     */
    private static final int MAX_ITEM_ID_CHARS = 128;
    /**
     * Length cap shared by the HUD entry display name and the NPC name in the hire offer; each
     * encode and its matching decode pass the same constant.
     */
    private static final int MAX_HUD_NAME_CHARS = 64;
    /**
     * Length cap for the message key in all four result packets (hire, release, single command,
     * and batch command or release), on both write and read.
     */
    private static final int MAX_HUD_MESSAGE_KEY_CHARS = 128;
    /**
     * Upper bound on HUD entries per snapshot: `writeHudEntries` drops entries past this count,
     * and `readHudEntries` rejects any incoming count above it.
     */
    private static final int MAX_HUD_ENTRIES = 5;

    /**
     * Set only by `register` and read by the send helpers and by the server handlers inside their
     * queued tasks; it stays null until `register` runs, and `sendHudSnapshot` is the one sender
     * that checks for that.
     */
    private static SimpleChannel channel;

    /**
     * Private constructor; the class holds only static helpers and nested packet records.
     */
    private MercenaryTestPackets() {
    }

    /**
     * Registers seventeen message types: nine flow from client to server and eight from server to
     * client. Each request type is registered next to the reply it triggers. The selected-targets
     * command has no reply type of its own; its handler answers with `CommandAllResultPacket`.
     */
    public static void register(TaczNpcFirePacketRegistrar packets, SimpleChannel simpleChannel) {
        // The channel is stored before the types are registered, so the handlers and the static
        // helpers all send through the same channel passed in here.
        channel = simpleChannel;
        // The editor round trip starts here. The client asks for an entity's config, and the
        // server answers with the `OpenEditorPacket` registered just below.
        packets.register(
                RequestEditorPacket.class,
                RequestEditorPacket::encode,
                RequestEditorPacket::decode,
                RequestEditorPacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );
        packets.register(
                OpenEditorPacket.class,
                OpenEditorPacket::encode,
                OpenEditorPacket::decode,
                OpenEditorPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );
        // The client sends the edited snapshot back with this packet; the server sends no reply
        // packet for a save.
        packets.register(
                SaveEditorPacket.class,
                SaveEditorPacket::encode,
                SaveEditorPacket::decode,
                SaveEditorPacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );
        // Hire flow: the server opens the confirm screen with this packet, the client answers with
        // `ConfirmHirePacket`, and the server reports the outcome in `HireResultPacket`.
        packets.register(
                OpenHireConfirmPacket.class,
                OpenHireConfirmPacket::encode,
                OpenHireConfirmPacket::decode,
                OpenHireConfirmPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );
        packets.register(
                ConfirmHirePacket.class,
                ConfirmHirePacket::encode,
                ConfirmHirePacket::decode,
                ConfirmHirePacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );
        packets.register(
                HireResultPacket.class,
                HireResultPacket::encode,
                HireResultPacket::decode,
                HireResultPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );
        // A HUD request carries no data; the server answers with the `HudSnapshotPacket`
        // registered next, which several other handlers also push after they act.
        packets.register(
                RequestHudPacket.class,
                RequestHudPacket::encode,
                RequestHudPacket::decode,
                RequestHudPacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );
        packets.register(
                HudSnapshotPacket.class,
                HudSnapshotPacket::encode,
                HudSnapshotPacket::decode,
                HudSnapshotPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );
        packets.register(
                ReleaseMercenaryPacket.class,
                ReleaseMercenaryPacket::encode,
                ReleaseMercenaryPacket::decode,
                ReleaseMercenaryPacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );
        packets.register(
                ReleaseResultPacket.class,
                ReleaseResultPacket::encode,
                ReleaseResultPacket::decode,
                ReleaseResultPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );
        packets.register(
                CommandMercenaryPacket.class,
                CommandMercenaryPacket::encode,
                CommandMercenaryPacket::decode,
                CommandMercenaryPacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );
        packets.register(
                CommandResultPacket.class,
                CommandResultPacket::encode,
                CommandResultPacket::decode,
                CommandResultPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );
        packets.register(
                CommandAllMercenariesPacket.class,
                CommandAllMercenariesPacket::encode,
                CommandAllMercenariesPacket::decode,
                CommandAllMercenariesPacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );
        packets.register(
                CommandAllResultPacket.class,
                CommandAllResultPacket::encode,
                CommandAllResultPacket::decode,
                CommandAllResultPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );
        // This request has no result type of its own; the handler reuses `CommandAllResultPacket`
        // for the applied and skipped counts.
        packets.register(
                CommandSelectedMercenariesPacket.class,
                CommandSelectedMercenariesPacket::encode,
                CommandSelectedMercenariesPacket::decode,
                CommandSelectedMercenariesPacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );
        packets.register(
                ReleaseSelectedMercenariesPacket.class,
                ReleaseSelectedMercenariesPacket::encode,
                ReleaseSelectedMercenariesPacket::decode,
                ReleaseSelectedMercenariesPacket::handle,
                NetworkDirection.PLAY_TO_SERVER
        );
        packets.register(
                ReleaseSelectedResultPacket.class,
                ReleaseSelectedResultPacket::encode,
                ReleaseSelectedResultPacket::decode,
                ReleaseSelectedResultPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT
        );
    }

    /**
     * Client-side request for an entity's config editor. The server replies with
     * `OpenEditorPacket` only when `loadForEditor` returns a non-null snapshot; otherwise nothing
     * comes back.
     */
    public static void requestEditor(int entityId) {
        channel.sendToServer(new RequestEditorPacket(entityId));
    }

    /**
     * Sends the edited config for the given entity id. The server passes it to `saveFromEditor`
     * and sends nothing back.
     */
    public static void saveEditor(int entityId, MercenaryTestConfigSnapshot snapshot) {
        channel.sendToServer(new SaveEditorPacket(entityId, snapshot));
    }

    /**
     * Asks the server for the current HUD entries; the reply arrives as a `HudSnapshotPacket`.
     */
    public static void requestHud() {
        channel.sendToServer(new RequestHudPacket());
    }

    /**
     * Server-side push of the player's HUD entries, built from `loadHudEntries` at the time of the
     * call. It returns without sending when the player is null or `register` has not yet set the
     * channel.
     */
    public static void sendHudSnapshot(class_3222 player) {
        if (player == null || channel == null) {
            return;
        }
        channel.send(
                PacketDistributor.PLAYER.with(() -> player),
                new HudSnapshotPacket(MercenaryTestService.loadHudEntries(player))
        );
    }

    /**
     * Server-side call that opens the hire confirmation screen for one player; a null player or
     * offer sends nothing.
     */
    public static void openHireConfirm(class_3222 player, MercenaryHireOfferSnapshot offer) {
        if (player == null || offer == null) {
            return;
        }
        channel.send(PacketDistributor.PLAYER.with(() -> player), new OpenHireConfirmPacket(offer));
    }

    /**
     * A null offer id sends nothing, so no `HireResultPacket` will come back either.
     */
    public static void confirmHire(UUID offerId) {
        if (offerId != null) {
            channel.sendToServer(new ConfirmHirePacket(offerId));
        }
    }

    public static void releaseMercenary(UUID npcUuid) {
        if (npcUuid != null) {
            channel.sendToServer(new ReleaseMercenaryPacket(npcUuid));
        }
    }

    /**
     * The command number is sent unchanged; only `applyCommand` on the server decides what each
     * value means. A null UUID sends nothing.
     */
    public static void commandMercenary(UUID npcUuid, int command) {
        if (npcUuid != null) {
            channel.sendToServer(new CommandMercenaryPacket(npcUuid, command));
        }
    }

    /**
     * Applies one command to all of the sender's mercenaries as chosen by `applyCommandAll` on the
     * server; the reply is a `CommandAllResultPacket` followed by a HUD snapshot.
     */
    public static void commandAllMercenaries(int command) {
        channel.sendToServer(new CommandAllMercenariesPacket(command));
    }

    /**
     * The target list is passed through `copyTargets` here, and `writeTargets` passes it through
     * again at encode time. The list held in the packet and the list sent therefore both come from
     * the same policy call.
     */
    public static void commandSelectedMercenaries(List<UUID> npcUuids, int command) {
        channel.sendToServer(new CommandSelectedMercenariesPacket(copyTargets(npcUuids), command));
    }

    public static void releaseSelectedMercenaries(List<UUID> npcUuids) {
        channel.sendToServer(new ReleaseSelectedMercenariesPacket(copyTargets(npcUuids)));
    }

    /**
     * The limit of 5 given to `sanitize` has to agree with the upper bound checked in
     * `readTargets`. If the sanitized list came out longer than 5, the receiver would reject the
     * packet.
     */
    private static List<UUID> copyTargets(List<UUID> npcUuids) {
        return MercenaryTargetSelectionPolicy.sanitize(npcUuids, 5);
    }

    /**
     * Wire layout: a count followed by that many UUIDs. Sanitizing again here means a packet built
     * from an unsanitized list is still encoded from the policy's output.
     */
    private static void writeTargets(class_9129 buffer, List<UUID> npcUuids) {
        List<UUID> safeTargets = copyTargets(npcUuids);
        // The count written is the size of the sanitized list, not of the list passed in, so it
        // always matches the number of UUIDs written after it.
        buffer.method_53002(safeTargets.size());
        for (UUID npcUuid : safeTargets) {
            buffer.method_10797(npcUuid);
        }
    }

    /**
     * Reads a target list written by `writeTargets`. The count is checked before anything is
     * allocated or read.
     */
    private static List<UUID> readTargets(class_9129 buffer) {
        int count = buffer.readInt();
        // For example, a count of -1 or 6 throws here, so decoding fails and the handler never
        // sees the packet. A count of 0 gives an empty list.
        if (count < 0 || count > 5) {
            throw new IllegalArgumentException("Invalid mercenary target count: " + count);
        }
        List<UUID> targets = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            targets.add(buffer.method_10790());
        }
        // `List.copyOf` returns an unmodifiable list, so the handler and the service cannot change
        // the decoded targets in place.
        return List.copyOf(targets);
    }

    /**
     * Writes eleven fields in a fixed order. `readSnapshot` reads them back in exactly this order,
     * and that order is also the constructor's argument order. Adding or moving a field means
     * changing both methods and the constructor call together.
     */
    private static void writeSnapshot(class_9129 buffer, MercenaryTestConfigSnapshot snapshot) {
        buffer.method_52964(snapshot.hireable());
        // The same `MAX_ITEM_ID_CHARS` cap is passed on the read side, so both ends agree on the
        // longest id accepted.
        buffer.method_10788(snapshot.costItemId(), MAX_ITEM_ID_CHARS);
        buffer.method_53002(snapshot.costCount());
        buffer.method_53002(snapshot.durationSeconds());
        buffer.method_53002(snapshot.recallWindupSeconds());
        buffer.method_53002(snapshot.summonWindupSeconds());
        buffer.method_52964(snapshot.betrayalEnabled());
        buffer.method_53002(snapshot.betrayalHitThreshold());
        buffer.method_53002(snapshot.ownerHitResetWindowSeconds());
        buffer.method_52964(snapshot.contractBreakEnabled());
        buffer.method_53002(snapshot.contractBreakHitThreshold());
    }

    /**
     * Java evaluates constructor arguments left to right, so the read order is the argument order
     * below. Each read must line up with the matching write in `writeSnapshot`; a boolean read
     * where an int was written would shift every later field.
     */
    private static MercenaryTestConfigSnapshot readSnapshot(class_9129 buffer) {
        return new MercenaryTestConfigSnapshot(
                buffer.readBoolean(),
                buffer.method_10800(MAX_ITEM_ID_CHARS),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readBoolean(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readBoolean(),
                buffer.readInt()
        );
    }

    /**
     * A null list is treated as empty and writes a count of 0. Only the first `MAX_HUD_ENTRIES`
     * entries are written; for example, 7 entries give min(5, 7) = 5, and entries six and seven
     * are dropped.
     */
    private static void writeHudEntries(class_9129 buffer, List<MercenaryHudEntry> entries) {
        List<MercenaryHudEntry> safeEntries = entries == null ? List.of() : entries;
        // The count written always equals the number of entries written below, and it never
        // exceeds the bound that `readHudEntries` enforces.
        int count = Math.min(MAX_HUD_ENTRIES, safeEntries.size());
        buffer.method_53002(count);
        for (int index = 0; index < count; index++) {
            MercenaryHudEntry entry = safeEntries.get(index);
            // Each entry is 25 values in a fixed order: 20 scalar or string fields, then five item
            // stacks. `readHudEntries` reads them in the same order, for example `remainingTicks`
            // comes back with `readLong` and `distance` with `readDouble`.
            buffer.method_10797(entry.npcUuid());
            buffer.method_53002(entry.entityId());
            // The display name uses the 64-character cap, and the reader passes the same cap.
            buffer.method_10788(entry.displayName(), MAX_HUD_NAME_CHARS);
            buffer.method_52974(entry.remainingTicks());
            buffer.method_52941(entry.health());
            buffer.method_52941(entry.maxHealth());
            buffer.method_52940(entry.distance());
            buffer.method_53002(entry.status());
            buffer.method_53002(entry.deploymentState());
            buffer.method_53002(entry.movementCommand());
            buffer.method_52964(entry.holdFire());
            buffer.method_53002(entry.combatPosture());
            buffer.method_53002(entry.formationSlot());
            buffer.method_53002(entry.ownerHitCount());
            buffer.method_52974(entry.ownerHitWindowRemainingTicks());
            buffer.method_53002(entry.ownerHitResetWindowSeconds());
            buffer.method_52964(entry.factionRetaliationEnabled());
            buffer.method_53002(entry.factionRetaliationHitThreshold());
            buffer.method_52964(entry.contractBreakEnabled());
            buffer.method_53002(entry.contractBreakHitThreshold());
            // The five item stacks (main hand, then head, chest, legs, feet) go through the same
            // `class_1799.field_49268` codec, and the reader decodes them in this same slot order.
            class_1799.field_49268.encode(buffer, entry.mainHand());
            class_1799.field_49268.encode(buffer, entry.head());
            class_1799.field_49268.encode(buffer, entry.chest());
            class_1799.field_49268.encode(buffer, entry.legs());
            class_1799.field_49268.encode(buffer, entry.feet());
        }
    }

    /**
     * Rejects a negative count or one above `MAX_HUD_ENTRIES` before allocating anything, so a
     * corrupt count cannot force a large list.
     */
    private static List<MercenaryHudEntry> readHudEntries(class_9129 buffer) {
        int count = buffer.readInt();
        if (count < 0 || count > MAX_HUD_ENTRIES) {
            throw new IllegalArgumentException("Invalid mercenary HUD entry count: " + count);
        }

        // The capacity is already bounded to 0..5 by the check above.
        List<MercenaryHudEntry> entries = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // The arguments are read left to right in the order `writeHudEntries` wrote them.
            // Changing a field's type on one side without the other misreads every later field of
            // this entry and all later entries.
            entries.add(new MercenaryHudEntry(
                    buffer.method_10790(),
                    buffer.readInt(),
                    buffer.method_10800(MAX_HUD_NAME_CHARS),
                    buffer.readLong(),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.readDouble(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readBoolean(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readLong(),
                    buffer.readInt(),
                    buffer.readBoolean(),
                    buffer.readInt(),
                    buffer.readBoolean(),
                    buffer.readInt(),
                    class_1799.field_49268.decode(buffer),
                    class_1799.field_49268.decode(buffer),
                    class_1799.field_49268.decode(buffer),
                    class_1799.field_49268.decode(buffer),
                    class_1799.field_49268.decode(buffer)
            ));
        }
        // Hands the client bridge an unmodifiable copy of the decoded entries.
        return List.copyOf(entries);
    }

    /**
     * Client-to-server request carrying only the entity id of the NPC whose config is wanted.
     */
    private record RequestEditorPacket(int entityId) {
        static void encode(RequestEditorPacket packet, class_9129 buffer) {
            buffer.method_53002(packet.entityId);
        }

        static RequestEditorPacket decode(class_9129 buffer) {
            return new RequestEditorPacket(buffer.readInt());
        }

        /**
         * The sender is read inside the queued task. `loadForEditor` is called even when the
         * sender is null, and the reply is sent only when both the player and the loaded snapshot
         * are non-null.
         */
        static void handle(RequestEditorPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                MercenaryTestConfigSnapshot snapshot = MercenaryTestService.loadForEditor(player, packet.entityId);
                if (player != null && snapshot != null) {
                    // The reply echoes the requested entity id, so the client editor knows which
                    // entity the snapshot belongs to.
                    channel.send(PacketDistributor.PLAYER.with(() -> player), new OpenEditorPacket(packet.entityId, snapshot));
                }
            });
            // The packet is marked handled right after queuing the work, without waiting for the
            // queued task to run.
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client reply with the entity id followed by the eleven snapshot fields.
     */
    private record OpenEditorPacket(int entityId, MercenaryTestConfigSnapshot snapshot) {
        static void encode(OpenEditorPacket packet, class_9129 buffer) {
            buffer.method_53002(packet.entityId);
            writeSnapshot(buffer, packet.snapshot);
        }

        static OpenEditorPacket decode(class_9129 buffer) {
            return new OpenEditorPacket(buffer.readInt(), readSnapshot(buffer));
        }

        /**
         * On the client, the queued task hands the id and snapshot to the bridge, which opens the
         * editor.
         */
        static void handle(OpenEditorPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.openMercenaryTestEditor(packet.entityId, packet.snapshot));
            context.setPacketHandled(true);
        }
    }

    /**
     * Same wire layout as `OpenEditorPacket`, sent in the other direction with the player's edited
     * values.
     */
    private record SaveEditorPacket(int entityId, MercenaryTestConfigSnapshot snapshot) {
        static void encode(SaveEditorPacket packet, class_9129 buffer) {
            buffer.method_53002(packet.entityId);
            writeSnapshot(buffer, packet.snapshot);
        }

        static SaveEditorPacket decode(class_9129 buffer) {
            return new SaveEditorPacket(buffer.readInt(), readSnapshot(buffer));
        }

        /**
         * The sender is passed to `saveFromEditor` as returned, even if it is null, and no reply
         * or HUD update is sent.
         */
        static void handle(SaveEditorPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> MercenaryTestService.saveFromEditor(context.getSender(), packet.entityId, packet.snapshot));
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client hire offer of fifteen values. `encode` and `decode` list them in the same
     * order, ending with `remainingSeconds`, which is read back with `readLong`.
     */
    private record OpenHireConfirmPacket(MercenaryHireOfferSnapshot offer) {
        static void encode(OpenHireConfirmPacket packet, class_9129 buffer) {
            MercenaryHireOfferSnapshot offer = packet.offer;
            buffer.method_10797(offer.offerId());
            // The NPC name shares the HUD name cap of 64 characters on both sides.
            buffer.method_10788(offer.npcName(), MAX_HUD_NAME_CHARS);
            buffer.method_53002(offer.npcEntityId());
            // The cost stack uses the same item stack codec as the HUD entries; the reader decodes
            // it in fourth position.
            class_1799.field_49268.encode(buffer, offer.costStack());
            buffer.method_53002(offer.durationSeconds());
            buffer.method_53002(offer.hiredCount());
            buffer.method_53002(offer.maxMercenaries());
            buffer.method_52964(offer.costWaived());
            buffer.method_52964(offer.factionRetaliationEnabled());
            buffer.method_53002(offer.factionRetaliationHitThreshold());
            buffer.method_53002(offer.ownerHitResetWindowSeconds());
            buffer.method_52964(offer.contractBreakEnabled());
            buffer.method_53002(offer.contractBreakHitThreshold());
            buffer.method_53002(offer.mode());
            buffer.method_52974(offer.remainingSeconds());
        }

        static OpenHireConfirmPacket decode(class_9129 buffer) {
            return new OpenHireConfirmPacket(new MercenaryHireOfferSnapshot(
                    buffer.method_10790(),
                    buffer.method_10800(MAX_HUD_NAME_CHARS),
                    buffer.readInt(),
                    class_1799.field_49268.decode(buffer),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readBoolean(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readLong()
            ));
        }

        /**
         * On the client, the decoded offer is handed to the bridge to open the confirm screen; the
         * client later returns `offerId` through `confirmHire`.
         */
        static void handle(OpenHireConfirmPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.openMercenaryHireConfirm(packet.offer));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server confirmation that carries only the offer id received in
     * `OpenHireConfirmPacket`.
     */
    private record ConfirmHirePacket(UUID offerId) {
        static void encode(ConfirmHirePacket packet, class_9129 buffer) {
            buffer.method_10797(packet.offerId);
        }

        static ConfirmHirePacket decode(class_9129 buffer) {
            return new ConfirmHirePacket(buffer.method_10790());
        }

        /**
         * A null sender ends the task with no reply. Otherwise the result packet is sent first,
         * then a HUD snapshot, so the client receives the outcome before the refreshed list.
         */
        static void handle(ConfirmHirePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                if (player == null) {
                    return;
                }
                MercenaryTestService.MercenaryHireConfirmResult result = MercenaryTestService.confirmHire(player, packet.offerId);
                channel.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new HireResultPacket(result.success(), result.messageKey())
                );
                // A failed confirmation sends only the result packet, with no HUD snapshot after
                // it.
                if (result.success()) {
                    channel.send(
                            PacketDistributor.PLAYER.with(() -> player),
                            new HudSnapshotPacket(MercenaryTestService.loadHudEntries(player))
                    );
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client hire outcome: a success flag and a message key capped at
     * `MAX_HUD_MESSAGE_KEY_CHARS`.
     */
    private record HireResultPacket(boolean success, String messageKey) {
        static void encode(HireResultPacket packet, class_9129 buffer) {
            buffer.method_52964(packet.success);
            buffer.method_10788(packet.messageKey, MAX_HUD_MESSAGE_KEY_CHARS);
        }

        static HireResultPacket decode(class_9129 buffer) {
            return new HireResultPacket(buffer.readBoolean(), buffer.method_10800(MAX_HUD_MESSAGE_KEY_CHARS));
        }

        static void handle(HireResultPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.mercenaryHireResult(packet.success, packet.messageKey));
            context.setPacketHandled(true);
        }
    }

    /**
     * Has no fields: `encode` writes nothing and `decode` reads nothing, so the packet's type
     * alone is the request.
     */
    private record RequestHudPacket() {
        static void encode(RequestHudPacket packet, class_9129 buffer) {
        }

        static RequestHudPacket decode(class_9129 buffer) {
            return new RequestHudPacket();
        }

        /**
         * The reply is built from `loadHudEntries` at the time the queued task runs; a null sender
         * gets nothing.
         */
        static void handle(RequestHudPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                if (player != null) {
                    channel.send(PacketDistributor.PLAYER.with(() -> player), new HudSnapshotPacket(MercenaryTestService.loadHudEntries(player)));
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries up to five HUD entries on the wire; any entries past five in the server's list are
     * dropped by `writeHudEntries` at encode time.
     */
    private record HudSnapshotPacket(List<MercenaryHudEntry> entries) {
        static void encode(HudSnapshotPacket packet, class_9129 buffer) {
            writeHudEntries(buffer, packet.entries);
        }

        static HudSnapshotPacket decode(class_9129 buffer) {
            return new HudSnapshotPacket(readHudEntries(buffer));
        }

        static void handle(HudSnapshotPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.mercenaryHud(packet.entries));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server request to release one mercenary, identified by UUID.
     */
    private record ReleaseMercenaryPacket(UUID npcUuid) {
        static void encode(ReleaseMercenaryPacket packet, class_9129 buffer) {
            buffer.method_10797(packet.npcUuid);
        }

        static ReleaseMercenaryPacket decode(class_9129 buffer) {
            return new ReleaseMercenaryPacket(buffer.method_10790());
        }

        static void handle(ReleaseMercenaryPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                if (player == null) {
                    return;
                }
                // Unlike the hire handler, this one sends a HUD snapshot after the result whether
                // the release succeeded or not.
                MercenaryTestService.MercenaryReleaseResult result = MercenaryTestService.release(player, packet.npcUuid);
                channel.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new ReleaseResultPacket(result.success(), result.messageKey())
                );
                channel.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new HudSnapshotPacket(MercenaryTestService.loadHudEntries(player))
                );
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Same layout as `HireResultPacket` and `CommandResultPacket`: a flag, then a capped message
     * key.
     */
    private record ReleaseResultPacket(boolean success, String messageKey) {
        static void encode(ReleaseResultPacket packet, class_9129 buffer) {
            buffer.method_52964(packet.success);
            buffer.method_10788(packet.messageKey, MAX_HUD_MESSAGE_KEY_CHARS);
        }

        static ReleaseResultPacket decode(class_9129 buffer) {
            return new ReleaseResultPacket(buffer.readBoolean(), buffer.method_10800(MAX_HUD_MESSAGE_KEY_CHARS));
        }

        static void handle(ReleaseResultPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.mercenaryReleaseResult(packet.success, packet.messageKey));
            context.setPacketHandled(true);
        }
    }

    /**
     * Wire order is the UUID, then the command int; `decode` reads them in that order as
     * constructor arguments.
     */
    private record CommandMercenaryPacket(UUID npcUuid, int command) {
        static void encode(CommandMercenaryPacket packet, class_9129 buffer) {
            buffer.method_10797(packet.npcUuid);
            buffer.method_53002(packet.command);
        }

        static CommandMercenaryPacket decode(class_9129 buffer) {
            return new CommandMercenaryPacket(buffer.method_10790(), buffer.readInt());
        }

        static void handle(CommandMercenaryPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                if (player == null) {
                    return;
                }
                // The result packet goes out first, then a HUD snapshot regardless of success, so
                // the client sees the command outcome before the refreshed state.
                MercenaryTestService.MercenaryCommandResult result =
                        MercenaryTestService.applyCommand(player, packet.npcUuid, packet.command);
                channel.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new CommandResultPacket(result.success(), result.messageKey())
                );
                channel.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new HudSnapshotPacket(MercenaryTestService.loadHudEntries(player))
                );
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client outcome of a single-mercenary command.
     */
    private record CommandResultPacket(boolean success, String messageKey) {
        static void encode(CommandResultPacket packet, class_9129 buffer) {
            buffer.method_52964(packet.success);
            buffer.method_10788(packet.messageKey, MAX_HUD_MESSAGE_KEY_CHARS);
        }

        static CommandResultPacket decode(class_9129 buffer) {
            return new CommandResultPacket(buffer.readBoolean(), buffer.method_10800(MAX_HUD_MESSAGE_KEY_CHARS));
        }

        static void handle(CommandResultPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.mercenaryCommandResult(packet.success, packet.messageKey));
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries only the command int; the server decides which mercenaries it applies to.
     */
    private record CommandAllMercenariesPacket(int command) {
        static void encode(CommandAllMercenariesPacket packet, class_9129 buffer) {
            buffer.method_53002(packet.command);
        }

        static CommandAllMercenariesPacket decode(class_9129 buffer) {
            return new CommandAllMercenariesPacket(buffer.readInt());
        }

        static void handle(CommandAllMercenariesPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                if (player == null) {
                    return;
                }
                // The batch result's success flag, applied count, skipped count and message key
                // are copied into the reply, followed by a HUD snapshot.
                MercenaryTestService.MercenaryBatchCommandResult result =
                        MercenaryTestService.applyCommandAll(player, packet.command);
                channel.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new CommandAllResultPacket(
                                result.success(),
                                result.appliedCount(),
                                result.skippedCount(),
                                result.messageKey()
                        )
                );
                channel.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new HudSnapshotPacket(MercenaryTestService.loadHudEntries(player))
                );
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Batch outcome sent both for command-all and for command-selected; the counts come from the
     * service result unchanged.
     */
    private record CommandAllResultPacket(boolean success, int appliedCount, int skippedCount, String messageKey) {
        static void encode(CommandAllResultPacket packet, class_9129 buffer) {
            buffer.method_52964(packet.success);
            buffer.method_53002(packet.appliedCount);
            buffer.method_53002(packet.skippedCount);
            buffer.method_10788(packet.messageKey, MAX_HUD_MESSAGE_KEY_CHARS);
        }

        /**
         * Reads the flag, the two counts and the key in the order `encode` wrote them; the key
         * uses the message key cap.
         */
        static CommandAllResultPacket decode(class_9129 buffer) {
            return new CommandAllResultPacket(
                    buffer.readBoolean(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.method_10800(MAX_HUD_MESSAGE_KEY_CHARS)
            );
        }

        static void handle(CommandAllResultPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.mercenaryBatchCommandResult(
                    packet.success,
                    packet.appliedCount,
                    packet.skippedCount,
                    packet.messageKey
            ));
            context.setPacketHandled(true);
        }
    }

    /**
     * Wire layout is the target list (a count plus UUIDs) followed by the command int.
     */
    private record CommandSelectedMercenariesPacket(List<UUID> npcUuids, int command) {
        static void encode(CommandSelectedMercenariesPacket packet, class_9129 buffer) {
            writeTargets(buffer, packet.npcUuids);
            buffer.method_53002(packet.command);
        }

        /**
         * Because arguments are evaluated left to right, the target list is read before the
         * command int, which matches the write order. A bad target count throws before the command
         * is read.
         */
        static CommandSelectedMercenariesPacket decode(class_9129 buffer) {
            return new CommandSelectedMercenariesPacket(readTargets(buffer), buffer.readInt());
        }

        static void handle(CommandSelectedMercenariesPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                if (player == null) {
                    return;
                }
                // Receives the decoded target list, which holds at most five UUIDs.
                MercenaryTestService.MercenaryBatchCommandResult result =
                        MercenaryTestService.applyCommandTargets(player, packet.npcUuids, packet.command);
                channel.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new CommandAllResultPacket(
                                result.success(),
                                result.appliedCount(),
                                result.skippedCount(),
                                result.messageKey()
                        )
                );
                channel.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new HudSnapshotPacket(MercenaryTestService.loadHudEntries(player))
                );
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries only the target list, encoded and bounded the same way as the selected-command
     * packet.
     */
    private record ReleaseSelectedMercenariesPacket(List<UUID> npcUuids) {
        static void encode(ReleaseSelectedMercenariesPacket packet, class_9129 buffer) {
            writeTargets(buffer, packet.npcUuids);
        }

        static ReleaseSelectedMercenariesPacket decode(class_9129 buffer) {
            return new ReleaseSelectedMercenariesPacket(readTargets(buffer));
        }

        static void handle(ReleaseSelectedMercenariesPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                if (player == null) {
                    return;
                }
                // The reply carries the released and skipped counts, and a HUD snapshot follows
                // whatever the outcome.
                MercenaryTestService.MercenaryBatchReleaseResult result =
                        MercenaryTestService.releaseTargets(player, packet.npcUuids);
                channel.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new ReleaseSelectedResultPacket(
                                result.success(),
                                result.releasedCount(),
                                result.skippedCount(),
                                result.messageKey()
                        )
                );
                channel.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new HudSnapshotPacket(MercenaryTestService.loadHudEntries(player))
                );
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client outcome of a multi-target release, laid out like `CommandAllResultPacket`
     * with a released count in place of the applied count.
     */
    private record ReleaseSelectedResultPacket(boolean success, int releasedCount, int skippedCount, String messageKey) {
        static void encode(ReleaseSelectedResultPacket packet, class_9129 buffer) {
            buffer.method_52964(packet.success);
            buffer.method_53002(packet.releasedCount);
            buffer.method_53002(packet.skippedCount);
            buffer.method_10788(packet.messageKey, MAX_HUD_MESSAGE_KEY_CHARS);
        }

        static ReleaseSelectedResultPacket decode(class_9129 buffer) {
            return new ReleaseSelectedResultPacket(
                    buffer.readBoolean(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.method_10800(MAX_HUD_MESSAGE_KEY_CHARS)
            );
        }

        /**
         * On the client, the queued task passes all four values to the bridge in the same order
         * they were decoded.
         */
        static void handle(ReleaseSelectedResultPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> TaczNpcFireNetworkClientBridge.mercenaryBatchReleaseResult(
                    packet.success,
                    packet.releasedCount,
                    packet.skippedCount,
                    packet.messageKey
            ));
            context.setPacketHandled(true);
        }
    }
}
