/*
 * Lets a player with configurator rights view and edit the NPC crew of a nearby vehicle on the
 * server. The public methods all resolve the vehicle through findEditableVehicle, which requires
 * the permission, a VehicleEntity passing m_6084_ and a 64-block range. They return an
 * OperationResult carrying a message key and, once a vehicle is found, a fresh snapshot so the
 * caller can redraw after success or failure. assign builds the NPC from a stored clone template
 * or from the entity NBT in a filled soulstone, sanitises it, rejects results that are not NPCs or
 * are hostile, spawns it and mounts it into one exact seat by overriding the vehicle's seat
 * routing for a moment. An entity created on a failing path is discarded.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.lorvifen.tacznpcfire.EntityCloneKind;
import net.lorvifen.tacznpcfire.EntityCloneSanitizer;
import net.lorvifen.tacznpcfire.EntityCloneService;
import net.lorvifen.tacznpcfire.EntityCloneStorage;
import net.lorvifen.tacznpcfire.EntityCloneSummary;
import net.lorvifen.tacznpcfire.EntityCloneTemplate;
import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.ServerAiSettings;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.compat.VanillaRuntimeAccess;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleCrewSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleNpcSourceOption;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleSeatSnapshot;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/** Server-side crew assignment and removal for Superb Warfare vehicles. */
public final class SuperbVehicleCrewService {
    /**
     * Registry key checked by isItem; only stacks of exactly this item are treated as NPC
     * soulstones.
     */
    private static final ResourceLocation FILLED_SOULSTONE =
        new ResourceLocation("customnpcs", "npcsoulstonefilled");
    private static final String ENTITY_KEY = "Entity";
    private static final String DISPLAY_NAME_KEY = "DisplayName";
    private static final String NAME_KEY = "Name";
    /**
     * NBT type id for a compound tag, used to require that the Entity entry is a compound before
     * it is read.
     */
    private static final int COMPOUND_TAG = 10;
    /**
     * Kept squared so it can be compared directly with the player's m_20280_ distance to the
     * vehicle, giving a 64-block reach.
     */
    private static final double MAX_EDIT_DISTANCE_SQR = 64.0D * 64.0D;

    private SuperbVehicleCrewService() {}

    /** Builds a seat and NPC source snapshot, or null if the vehicle cannot be edited. */
    public static SuperbVehicleCrewSnapshot snapshot(ServerPlayer player, int vehicleId) {
        // A vehicle that fails the permission, liveness or range checks gives null, not an empty
        // snapshot.
        VehicleEntity vehicle = findEditableVehicle(player, vehicleId);
        return vehicle == null ? null : snapshot(player, vehicle);
    }

    /** Clones, validates, and then mounts one NPC from a clone template or soulstone into the given seat. */
    public static OperationResult assign(
        ServerPlayer player, int vehicleId, int seatIndex,
        SuperbVehicleNpcSourceOption.Kind sourceKind, String templateId, int inventorySlot
    ) {
        // The server policy check comes first and, like a missing vehicle below, returns without a
        // snapshot.
        if (!ServerAiSettings.allows(ServerAiPolicy.Feature.VEHICLE_AI)) {
            return failure("screen.tacznpcfire.server_ai.vehicle_disabled", null);
        }
        VehicleEntity vehicle = findEditableVehicle(player, vehicleId);
        if (vehicle == null) {
            return failure("message.tacznpcfire.vehicle_crew.unavailable", null);
        }
        // The seat must be in range and currently empty; an occupied seat is never replaced by
        // assign.
        if (!validEmptySeat(vehicle, seatIndex)) {
            return failure("message.tacznpcfire.vehicle_crew.seat_unavailable",
                snapshot(player, vehicle));
        }

        ServerLevel level = player.m_284548_();
        CompoundTag payload;
        // Starts as the empty stack; only the SOULSTONE branch replaces it with a real inventory
        // stack.
        ItemStack soulstone = ItemStack.f_41583_;
        try {
            if (sourceKind == SuperbVehicleNpcSourceOption.Kind.SOULSTONE) {
                // An out-of-range slot yields the empty stack, which npcSoulstonePayload turns
                // into null and so soulstone_invalid.
                soulstone = inventoryStack(player, inventorySlot);
                payload = npcSoulstonePayload(level, soulstone);
                if (payload == null) {
                    return failure("message.tacznpcfire.vehicle_crew.soulstone_invalid",
                        snapshot(player, vehicle));
                }
            } else {
                // A null templateId is loaded as the empty id; any IOException or RuntimeException
                // from the load ends in the catch below.
                EntityCloneTemplate template = EntityCloneStorage.load(templateId == null ? "" : templateId);
                if (template.kind() != EntityCloneKind.NPC) {
                    return failure("message.tacznpcfire.vehicle_crew.clone_invalid",
                        snapshot(player, vehicle));
                }
                for (String requiredMod : template.requiredMods()) {
                    // The "minecraft" and "lorvifen_warfare" ids and blank entries are never checked
                    // against the mod list.
                    if (!requiredMod.isBlank() && !"minecraft".equals(requiredMod)
                        && !"lorvifen_warfare".equals(requiredMod)
                        && !ModList.get().isLoaded(requiredMod)) {
                        return failure("message.tacznpcfire.entity_clone.missing_mod",
                            snapshot(player, vehicle));
                    }
                }
                payload = template.entityNbt();
            }
        } catch (IOException | RuntimeException exception) {
            // The message key follows sourceKind, so a failing soulstone never reports
            // clone_invalid and a failing template never reports soulstone_invalid.
            return failure(sourceKind == SuperbVehicleNpcSourceOption.Kind.SOULSTONE
                ? "message.tacznpcfire.vehicle_crew.soulstone_invalid"
                : "message.tacznpcfire.vehicle_crew.clone_invalid", snapshot(player, vehicle));
        }

        // instantiateNpc returns null for anything not classed as an NPC, so this check also
        // covers a null result; discard ignores null.
        Entity created = instantiateNpc(level, payload);
        if (!(created instanceof LivingEntity npc)) {
            discard(created);
            return failure("message.tacznpcfire.vehicle_crew.source_not_npc",
                snapshot(player, vehicle));
        }
        SuperbVehicleAiState vehicleState = SuperbVehicleAiStorage.get(vehicle);
        // Hostility is checked against the vehicle's stored faction before the entity is spawned.
        if (SuperbVehicleFactionCatalog.isNpcHostileToVehicle(npc, vehicleState.factionId)) {
            discard(created);
            return failure("message.tacznpcfire.vehicle_crew.hostile_faction",
                snapshot(player, vehicle));
        }
        // Set once the level accepts the entity; only then does the catch call m_8127_ before
        // discarding it.
        boolean registeredAuthority = false;
        try {
            // Give the clone its own UUID.
            created.m_20084_(UUID.randomUUID());
            // Places the entity at the vehicle's coordinates, 0.25 higher, and zeroes its motion
            // before it joins the level and mounts.
            created.m_7678_(vehicle.m_20185_(), vehicle.m_20186_() + 0.25D,
                vehicle.m_20189_(), vehicle.m_146908_(), 0.0F);
            created.m_20256_(new Vec3(0.0D, 0.0D, 0.0D));
            if (created instanceof Mob mob) {
                mob.m_6710_(null);
            }
            npc.m_21153_(npc.m_21233_());
            TaczNpcFireMod.prepareClonedNpc(npc);
            // When the level rejects the entity it is only discarded, since nothing has been
            // mounted yet.
            if (!level.m_7967_(created)) {
                discard(created);
                return failure("message.tacznpcfire.vehicle_crew.spawn_failed",
                    snapshot(player, vehicle));
            }
            registeredAuthority = true;

            // Temporarily route the new NPC to the requested seat while it mounts.
            Function<Entity, Integer> previousOverride = vehicle.getEntityIndexOverride();
            vehicle.setEntityIndexOverride(entity -> {
                if (entity == created) {
                    return seatIndex;
                }
                return previousOverride == null ? -1 : previousOverride.apply(entity);
            });
            boolean mounted;
            try {
                mounted = created.m_7998_(vehicle, true);
            } finally {
                vehicle.setEntityIndexOverride(previousOverride);
            }
            // Mounting can succeed yet put the NPC in another seat; both that and a failed mount
            // are undone.
            if (!mounted || vehicle.getSeatIndex(created) != seatIndex) {
                created.m_8127_();
                discard(created);
                return failure("message.tacznpcfire.vehicle_crew.mount_failed",
                    snapshot(player, vehicle));
            }
            if (sourceKind == SuperbVehicleNpcSourceOption.Kind.SOULSTONE
                && !TaczNpcFireMod.canUseConfigurator(player)) {
                soulstone.m_41620_(1);
            }
            return success("message.tacznpcfire.vehicle_crew.assigned",
                snapshot(player, vehicle));
        } catch (Throwable throwable) {
            if (registeredAuthority) {
                created.m_8127_();
            }
            discard(created);
            TaczNpcFireMod.warn("vehicle crew assignment failed: "
                + throwable.getClass().getName() + ": " + throwable.getMessage());
            return failure("message.tacznpcfire.vehicle_crew.mount_failed",
                snapshot(player, vehicle));
        }
    }

    /** Dismounts the NPC in a seat; other occupants are left in place. */
    public static OperationResult dismount(ServerPlayer player, int vehicleId, int seatIndex) {
        VehicleEntity vehicle = findEditableVehicle(player, vehicleId);
        if (vehicle == null) {
            return failure("message.tacznpcfire.vehicle_crew.unavailable", null);
        }
        // Checks the range against getMaxPassengers directly, without the 64-seat cap used when
        // building a snapshot.
        if (seatIndex < 0 || seatIndex >= vehicle.getMaxPassengers()) {
            return failure("message.tacznpcfire.vehicle_crew.seat_unavailable",
                snapshot(player, vehicle));
        }
        Entity occupant = vehicle.getNthEntity(seatIndex);
        // Only an occupant that kindOf classes as an NPC may be removed; a player in the seat is
        // refused.
        if (EntityCloneService.kindOf(occupant) != EntityCloneKind.NPC) {
            return failure("message.tacznpcfire.vehicle_crew.occupant_locked",
                snapshot(player, vehicle));
        }
        occupant.m_8127_();
        return success("message.tacznpcfire.vehicle_crew.dismounted",
            snapshot(player, vehicle));
    }

    /**
     * Builds one record per seat up to 64, then the list of NPC sources, then a bounding box
     * covering the body and every seat.
     */
    private static SuperbVehicleCrewSnapshot snapshot(ServerPlayer player, VehicleEntity vehicle) {
        List<SuperbVehicleSeatSnapshot> seats = new ArrayList<>();
        int seatCount = Math.max(0, Math.min(64, vehicle.getMaxPassengers()));
        int turretSeat = safeTurretController(vehicle);
        int passengerWeaponSeat = safePassengerWeaponController(vehicle);
        for (int index = 0; index < seatCount; index++) {
            SeatInfo info = safeSeat(vehicle, index);
            // Missing seat data or a null position falls back to the origin and orientation 0, so
            // every seat still gets a record.
            Vec3 position = info == null ? new Vec3(0.0D, 0.0D, 0.0D) : info.getPosition();
            if (position == null) {
                position = new Vec3(0.0D, 0.0D, 0.0D);
            }
            Entity occupant = vehicle.getNthEntity(index);
            boolean occupied = occupant != null;
            // replaceable uses the same kindOf test as dismount, so it marks exactly the seats
            // dismount would accept.
            boolean replaceable = EntityCloneService.kindOf(occupant) == EntityCloneKind.NPC;
            seats.add(new SuperbVehicleSeatSnapshot(
                index, VanillaRuntimeAccess.x(position), VanillaRuntimeAccess.y(position),
                VanillaRuntimeAccess.z(position), info == null ? 0.0F : info.getOrientation(),
                index == 0, index == turretSeat, index == passengerWeaponSeat,
                info != null && info.getHidePassenger(), info != null && info.getBanHand(),
                info == null ? List.of() : info.weapons(), occupied, replaceable,
                occupied ? occupant.m_5446_().getString() : ""));
        }

        List<SuperbVehicleNpcSourceOption> sources = new ArrayList<>();
        // Clone sources carry slot -1, and soulstone sources carry an empty template id and their
        // inventory slot, matching the templateId and inventorySlot that assign reads.
        for (EntityCloneSummary clone : EntityCloneStorage.list()) {
            if (clone.kind() == EntityCloneKind.NPC) {
                sources.add(new SuperbVehicleNpcSourceOption(
                    SuperbVehicleNpcSourceOption.Kind.JSON_CLONE, clone.templateId(), -1,
                    clone.name(), clone.entityType()));
            }
        }
        Inventory inventory = player.m_150109_();
        // The inventory scan is capped at 256 slots.
        int inventorySize = Math.max(0, Math.min(256, inventory.m_6643_()));
        for (int slot = 0; slot < inventorySize; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            // Each soulstone found is test-built into an entity and discarded just to check it, so
            // this loop does one trial build per stone.
            SoulstoneSummary soulstone = inspectNpcSoulstone(player.m_284548_(), stack);
            if (soulstone != null) {
                sources.add(new SuperbVehicleNpcSourceOption(
                    SuperbVehicleNpcSourceOption.Kind.SOULSTONE, "", slot,
                    soulstone.displayName(), soulstone.entityType()));
            }
        }

        // Widen the body bounds so every seat position fits inside them.
        VehicleBodyEnvelope body = VehicleBodyEnvelope.forVehicle(vehicle,
            VehicleTraversalProfile.from(vehicle));
        double minX = body.minX();
        double maxX = body.maxX();
        double minY = body.minY();
        double maxY = body.maxY();
        double minZ = body.minZ();
        double maxZ = body.maxZ();
        // Each seat widens the box by 0.25 on every axis; e.g. a body maxX of 1.5 and a seat at
        // localX 2.0 give maxX 2.25.
        for (SuperbVehicleSeatSnapshot seat : seats) {
            minX = Math.min(minX, seat.localX() - 0.25D);
            maxX = Math.max(maxX, seat.localX() + 0.25D);
            minY = Math.min(minY, seat.localY() - 0.25D);
            maxY = Math.max(maxY, seat.localY() + 0.25D);
            minZ = Math.min(minZ, seat.localZ() - 0.25D);
            maxZ = Math.max(maxZ, seat.localZ() + 0.25D);
        }
        return new SuperbVehicleCrewSnapshot(
            seats, sources, minX, maxX, minY, maxY, minZ, maxZ);
    }

    private static VehicleEntity findEditableVehicle(ServerPlayer player, int vehicleId) {
        // A null player or one without configurator rights gets null before the id is looked up.
        if (player == null || !TaczNpcFireMod.canUseConfigurator(player)) {
            return null;
        }
        // The id must resolve in the player's level to a VehicleEntity for which m_6084_ is true.
        if (!(player.m_284548_().m_6815_(vehicleId) instanceof VehicleEntity vehicle) || !vehicle.m_6084_()) {
            return null;
        }
        return player.m_20280_(vehicle) <= MAX_EDIT_DISTANCE_SQR ? vehicle : null;
    }

    private static boolean validEmptySeat(VehicleEntity vehicle, int seatIndex) {
        return vehicle != null && seatIndex >= 0 && seatIndex < vehicle.getMaxPassengers()
            && vehicle.getNthEntity(seatIndex) == null;
    }

    private static ItemStack inventoryStack(ServerPlayer player, int inventorySlot) {
        Inventory inventory = player.m_150109_();
        return inventorySlot < 0 || inventorySlot >= inventory.m_6643_()
            ? ItemStack.f_41583_ : inventory.m_8020_(inventorySlot);
    }

    /**
     * Validates through inspectNpcSoulstone first, then reads the Entity compound from the stack's
     * tag again.
     */
    private static CompoundTag npcSoulstonePayload(ServerLevel level, ItemStack stack) {
        if (inspectNpcSoulstone(level, stack) == null) {
            return null;
        }
        CompoundTag tag = stack.m_41783_();
        return tag == null ? null : tag.m_128469_(ENTITY_KEY).m_6426_();
    }

    private static SoulstoneSummary inspectNpcSoulstone(ServerLevel level, ItemStack stack) {
        if (!isItem(stack, FILLED_SOULSTONE)) {
            return null;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128425_(ENTITY_KEY, COMPOUND_TAG)) {
            return null;
        }
        CompoundTag payload = tag.m_128469_(ENTITY_KEY).m_6426_();
        // The trial build proves the payload yields an NPC; the entity is discarded at once, as it
        // was never added to the level.
        Entity parsed = instantiateNpc(level, payload);
        if (parsed == null) {
            return null;
        }
        discard(parsed);
        // DisplayName is preferred, and a blank one falls back to Name.
        String display = tag.m_128461_(DISPLAY_NAME_KEY);
        if (display.isBlank()) {
            display = tag.m_128461_(NAME_KEY);
        }
        return new SoulstoneSummary(display, payload.m_128461_("id"));
    }

    private static Entity instantiateNpc(ServerLevel level, CompoundTag payload) {
        if (level == null || payload == null) {
            return null;
        }
        // Sanitising before creation means the soulstone check and the real spawn both build from
        // the cleaned tag.
        CompoundTag sanitized = EntityCloneSanitizer.sanitize(payload, EntityCloneKind.NPC);
        Entity entity;
        try {
            // The callback returns the created entity unchanged; any Throwable while loading is
            // treated as no NPC.
            entity = EntityType.m_20645_(sanitized, level, created -> created);
        } catch (Throwable ignored) {
            return null;
        }
        // An entity that loads but is not an NPC is discarded before null is returned.
        if (EntityCloneService.kindOf(entity) != EntityCloneKind.NPC) {
            discard(entity);
            return null;
        }
        return entity;
    }

    /**
     * Same Throwable-to-null or -1 mapping as in the crew policy; a -1 controller index never
     * equals a loop index, so no seat is flagged.
     */
    private static SeatInfo safeSeat(VehicleEntity vehicle, int index) {
        try { return vehicle.getSeat(index); } catch (Throwable ignored) { return null; }
    }

    private static int safeTurretController(VehicleEntity vehicle) {
        try { return vehicle.getTurretControllerIndex(); } catch (Throwable ignored) { return -1; }
    }

    private static int safePassengerWeaponController(VehicleEntity vehicle) {
        try { return vehicle.getPassengerWeaponStationControllerIndex(); }
        catch (Throwable ignored) { return -1; }
    }

    private static boolean isItem(ItemStack stack, ResourceLocation expected) {
        return stack != null && !stack.m_41619_()
            && expected.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    /**
     * Discard failures are swallowed so cleanup on the error paths never throws on its own.
     */
    private static void discard(Entity entity) {
        if (entity != null) {
            try {
                entity.m_146870_();
            } catch (Throwable ignored) {
            }
        }
    }

    private static OperationResult success(String key, SuperbVehicleCrewSnapshot snapshot) {
        return new OperationResult(true, key, snapshot);
    }

    private static OperationResult failure(String key, SuperbVehicleCrewSnapshot snapshot) {
        return new OperationResult(false, key, snapshot);
    }

    /**
     * The constructor turns a null key into the empty string and a null snapshot into
     * SuperbVehicleCrewSnapshot.empty(), so readers of a result never see null in either field.
     */
    public record OperationResult(
        boolean success, String messageKey, SuperbVehicleCrewSnapshot snapshot
    ) {
        public OperationResult(
            boolean success, String messageKey, SuperbVehicleCrewSnapshot snapshot
        ) {
            this.success = success;
            this.messageKey = messageKey == null ? "" : messageKey;
            this.snapshot = snapshot == null ? SuperbVehicleCrewSnapshot.empty() : snapshot;
        }
    }

    /**
     * Display name and entity id of a soulstone that passed the trial build; npcSoulstonePayload
     * uses a non-null one only as a validity check.
     */
    private record SoulstoneSummary(String displayName, String entityType) {}
}
