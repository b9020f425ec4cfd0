/*
 * Lets a player capture a SuperbWarfare vehicle into a CustomNPCs filled soul stone by using an
 * empty stone on it, and release it later by using the marked stone on a block. register adds two
 * highest-priority Forge listeners once; each cancels the interaction on both sides and does the
 * real work only on the server. Capture writes the vehicle into the stone's Entity tag with a
 * marker and a format version, then removes the vehicle. Release accepts only stones carrying that
 * marker and version, rebuilds the entity, searches nearby for free space and spawns it with a new
 * random UUID. World and position accessors are looked up once by reflection, and a failed lookup
 * makes placement fail instead of throwing.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.registries.ForgeRegistries;

import noppes.npcs.CustomNpcsPermissions;
import noppes.npcs.controllers.ServerCloneController;
import noppes.npcs.shared.common.CommonUtil;

public final class SuperbVehicleSoulstoneService {

    private static final ResourceLocation EMPTY_SOULSTONE =
            new ResourceLocation("customnpcs", "npcsoulstoneempty");
    private static final ResourceLocation FILLED_SOULSTONE =
            new ResourceLocation("customnpcs", "npcsoulstonefilled");
    private static final String ENTITY_KEY = "Entity";
    private static final String NAME_KEY = "Name";
    private static final String DISPLAY_NAME_KEY = "DisplayName";
    /**
     * Marker and version written by capture; isMarkedFilledStone requires both, so a filled stone
     * without them is not intercepted by onRightClickBlock.
     */
    private static final String MARKER_KEY =
            "lorvifen_warfare:superb_vehicle_soulstone";
    private static final String VERSION_KEY =
            "lorvifen_warfare:superb_vehicle_soulstone_version";
    private static final int FORMAT_VERSION = 1;
    /**
     * Tag type id passed to the contains checks so that Entity must be a compound, not merely
     * present under that key.
     */
    private static final int COMPOUND_TAG = 10;

    /**
     * Each accessor is tried under the listed names in order; a null field means none matched, and
     * the helpers below then report failure for every call.
     */
    private static final Method NO_COLLISION =
            findMethod(ServerLevel.class, 2, "m_45756_", "noCollision");
    private static final Method WORLD_BORDER_CONTAINS =
            findTypedMethod(WorldBorder.class, new Class<?>[]{AABB.class}, "m_61935_", "isWithinBounds");
    private static final Method BLOCK_POS_RELATIVE =
            findTypedMethod(BlockPos.class, new Class<?>[]{Direction.class}, "m_121945_", "relative");
    private static final Method BLOCK_POS_X = findMethod(BlockPos.class, 0, "m_123341_", "getX");
    private static final Method BLOCK_POS_Y = findMethod(BlockPos.class, 0, "m_123342_", "getY");
    private static final Method BLOCK_POS_Z = findMethod(BlockPos.class, 0, "m_123343_", "getZ");
    private static final Method VEC3_X = findMethod(Vec3.class, 0, "m_7096_", "x");
    private static final Method VEC3_Y = findMethod(Vec3.class, 0, "m_7098_", "y");
    private static final Method VEC3_Z = findMethod(Vec3.class, 0, "m_7094_", "z");
    /**
     * Written only inside the synchronized register, so the listeners are added to the event bus
     * at most once however often register runs.
     */
    private static boolean registered;

    private SuperbVehicleSoulstoneService() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                SuperbVehicleSoulstoneService::onEntityInteract);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                SuperbVehicleSoulstoneService::onRightClickBlock);
        TaczNpcFireMod.log("SuperbWarfare vehicle soul-stone compatibility active.");
    }

    /**
     * The event is cancelled before any check, SUCCESS on the client and CONSUME on the server, so
     * even a refused capture consumes the click instead of passing it on to the vehicle's own
     * interaction.
     */
    private static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof VehicleEntity vehicle)
                || !isItem(event.getItemStack(), EMPTY_SOULSTONE)) {
            return;
        }
        boolean client = event.getLevel().f_46443_;
        event.setCancellationResult(client
                ? InteractionResult.SUCCESS
                : InteractionResult.CONSUME);
        event.setCanceled(true);
        if (client) {
            return;
        }
        // For a non-ServerPlayer entity nothing happens, but the event stays cancelled.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!canCapture(player)) {
            message(player, "message.tacznpcfire.vehicle_soulstone.permission");
            return;
        }
        // Capture is refused while m_20197_ returns a non-empty collection, reported with the
        // passengers message.
        if (!vehicle.m_20197_().isEmpty()) {
            message(player, "message.tacznpcfire.vehicle_soulstone.passengers");
            return;
        }
        capture(player, vehicle, event.getItemStack());
    }

    /**
     * Only stones passing isMarkedFilledStone are handled here; any other stack returns before
     * cancellation and keeps its normal behaviour.
     */
    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        ItemStack stack = event.getItemStack();
        if (!isMarkedFilledStone(stack)) {
            return;
        }
        boolean client = event.getLevel().f_46443_;
        event.setCancellationResult(client
                ? InteractionResult.SUCCESS
                : InteractionResult.CONSUME);
        event.setCanceled(true);
        if (client) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        release(player, level, event.getPos(), event.getFace(), stack);
    }

    /**
     * Order matters: the AI storage is saved into the vehicle before m_20086_ writes entityTag,
     * the tag is cleaned and sanitized, the new stone is delivered, and only then is the source
     * shrunk and the vehicle removed. A failure before delivery therefore leaves both the vehicle
     * and the empty stone intact.
     */
    private static void capture(ServerPlayer player, VehicleEntity vehicle, ItemStack source) {
        if (!vehicle.m_6084_()) {
            message(player, "message.tacznpcfire.vehicle_soulstone.capture_failed");
            return;
        }
        // A missing filled-stone item in the registry aborts before anything is written.
        Item filled = ForgeRegistries.ITEMS.getValue(FILLED_SOULSTONE);
        if (filled == null) {
            message(player, "message.tacznpcfire.vehicle_soulstone.capture_failed");
            return;
        }
        CompoundTag entityTag = new CompoundTag();
        try {
            SuperbVehicleAiStorage.save(vehicle, SuperbVehicleAiStorage.get(vehicle));
            // When m_20086_ returns false the tag is not used, and no stone is built.
            if (!vehicle.m_20086_(entityTag)) {
                message(player, "message.tacznpcfire.vehicle_soulstone.capture_failed");
                return;
            }
            ServerCloneController.Instance.cleanTags(entityTag);
            SuperbVehicleSoulstoneNbt.sanitizeCapturedEntity(entityTag);

            ItemStack result = new ItemStack(filled);
            result.m_41700_(ENTITY_KEY, entityTag);
            // Falls back to the fixed id when m_20078_ returns null.
            String registryName = vehicle.m_20078_();
            result.m_41700_(NAME_KEY, StringTag.m_129297_(
                    registryName != null ? registryName : "superbwarfare:vehicle"));
            String displayName = vehicle.m_5446_().getString();
            result.m_41700_(DISPLAY_NAME_KEY, StringTag.m_129297_(displayName));
            // The marker and version sit at the root of the stack tag beside Entity, Name and
            // DisplayName, which is where isMarkedFilledStone reads them.
            CompoundTag stackTag = result.m_41784_();
            stackTag.m_128379_(MARKER_KEY, true);
            stackTag.m_128405_(VERSION_KEY, FORMAT_VERSION);

            if (!giveOrDrop(player, result)) {
                message(player, "message.tacznpcfire.vehicle_soulstone.capture_failed");
                return;
            }
            // Players for whom canUseConfigurator is true keep their empty stone; everyone else
            // loses one.
            if (!TaczNpcFireMod.canUseConfigurator(player)) {
                source.m_41620_(1);
            }
            vehicle.m_146870_();
            player.m_5661_(TaczNpcFireText.greenTranslatable(
                    "message.tacznpcfire.vehicle_soulstone.captured",
                    displayName), false);
        } catch (Throwable throwable) {
            // Any Throwable is logged with its class and message and turned into the failure
            // message, so nothing propagates out of the event listener.
            TaczNpcFireMod.warn("vehicle soul-stone capture failed: "
                    + throwable.getClass().getName() + ": " + throwable.getMessage());
            message(player, "message.tacznpcfire.vehicle_soulstone.capture_failed");
        }
    }

    /**
     * Builds the vehicle twice. A probe entity made from the sanitized tag only supplies its
     * bounding box to findSafePosition. The tag is then rewritten by prepareDeployment with the
     * player UUID, the dimension and the chosen coordinates, and a second entity is created from
     * it and spawned. Every failing exit discards whichever entity exists at that point.
     */
    private static void release(
            ServerPlayer player,
            ServerLevel level,
            BlockPos clickedPos,
            Direction hitFace,
            ItemStack source) {
        CompoundTag stackTag = source.m_41783_();
        if (stackTag == null || !stackTag.m_128425_(ENTITY_KEY, COMPOUND_TAG)) {
            message(player, "message.tacznpcfire.vehicle_soulstone.release_failed");
            return;
        }
        CompoundTag entityTag = stackTag.m_128469_(ENTITY_KEY).m_6426_();
        SuperbVehicleSoulstoneNbt.sanitizeCapturedEntity(entityTag);

        Entity materialized = null;
        try {
            materialized = EntityType.m_20645_(
                    entityTag, level, entity -> entity);
            if (!(materialized instanceof VehicleEntity materializedVehicle)) {
                discard(materialized);
                message(player, "message.tacznpcfire.vehicle_soulstone.release_failed");
                return;
            }

            // With no hit face the clicked block itself is the target; otherwise its neighbour on
            // the hit side is used, and relative returns null when its accessor is missing.
            BlockPos preferredBlock = hitFace == null
                    ? clickedPos
                    : relative(clickedPos, hitFace);
            if (preferredBlock == null) {
                discard(materializedVehicle);
                message(player, "message.tacznpcfire.vehicle_soulstone.release_failed");
                return;
            }
            // Searched with the player's yaw so the tested box matches the orientation the vehicle
            // is finally spawned with.
            Vec3 safePosition = findSafePosition(
                    level,
                    materializedVehicle,
                    preferredBlock,
                    player.m_146908_());
            if (safePosition == null) {
                discard(materializedVehicle);
                message(player, "message.tacznpcfire.vehicle_soulstone.no_space");
                return;
            }

            String dimension = level.m_46472_().m_135782_().toString();
            double safeX = coordinate(VEC3_X, safePosition);
            double safeY = coordinate(VEC3_Y, safePosition);
            double safeZ = coordinate(VEC3_Z, safePosition);
            SuperbVehicleSoulstoneNbt.prepareDeployment(
                    entityTag,
                    player.m_20148_().toString(),
                    dimension,
                    safeX,
                    safeY,
                    safeZ);

            // The probe is removed before the real entity is built from the prepared tag.
            discard(materializedVehicle);
            materialized = EntityType.m_20645_(
                    entityTag, level, entity -> entity);
            if (!(materialized instanceof VehicleEntity vehicle)) {
                discard(materialized);
                message(player, "message.tacznpcfire.vehicle_soulstone.release_failed");
                return;
            }
            vehicle.m_20084_(UUID.randomUUID());
            // Same position and yaw as the successful search, with pitch 0.
            vehicle.m_7678_(safeX, safeY, safeZ, player.m_146908_(), 0.0F);
            vehicle.m_20256_(new Vec3(0.0D, 0.0D, 0.0D));
            // When m_7967_ returns false the entity is discarded and the stone is not consumed.
            if (!level.m_7967_(vehicle)) {
                discard(vehicle);
                message(player, "message.tacznpcfire.vehicle_soulstone.release_failed");
                return;
            }
            if (!TaczNpcFireMod.canUseConfigurator(player)) {
                source.m_41620_(1);
            }
            player.m_5661_(TaczNpcFireText.greenTranslatable(
                    "message.tacznpcfire.vehicle_soulstone.released",
                    vehicle.m_5446_().getString()), false);
        } catch (Throwable throwable) {
            // materialized may be null, the probe or the final entity depending on where the
            // failure happened; discard accepts each case.
            discard(materialized);
            TaczNpcFireMod.warn("vehicle soul-stone release failed: "
                    + throwable.getClass().getName() + ": " + throwable.getMessage());
            message(player, "message.tacznpcfire.vehicle_soulstone.release_failed");
        }
    }

    /**
     * Candidates are tried for each vertical offset in the order 0, +1, +2, +3, −1, and for each
     * of the 13 horizontal offsets from the block centre, which gives 65 placements. The first
     * whose block passes m_46749_, whose box lies inside the world border and which has no
     * collision wins; otherwise the result is null. Ring spacing is max(2, m_20205_ + 1): a value
     * of 3.5 gives 4.5, so the axes are tried at ±4.5 and ±9 and the diagonals at ±4.5.
     */
    private static Vec3 findSafePosition(
            ServerLevel level,
            VehicleEntity vehicle,
            BlockPos targetBlock,
            float yaw) {
        if (level == null || vehicle == null || targetBlock == null) {
            return null;
        }
        // Uses the block centre in X and Z and the block's base in Y; NaN from a missing accessor
        // makes the search return null.
        double baseX = coordinate(BLOCK_POS_X, targetBlock) + 0.5D;
        double baseY = coordinate(BLOCK_POS_Y, targetBlock);
        double baseZ = coordinate(BLOCK_POS_Z, targetBlock) + 0.5D;
        if (!Double.isFinite(baseX) || !Double.isFinite(baseY) || !Double.isFinite(baseZ)) {
            return null;
        }
        double ring = Math.max(2.0D, vehicle.m_20205_() + 1.0D);
        double[][] horizontalOffsets = {
                {0.0D, 0.0D}, {ring, 0.0D}, {-ring, 0.0D}, {0.0D, ring},
                {0.0D, -ring}, {ring, ring}, {ring, -ring}, {-ring, ring},
                {-ring, -ring}, {ring * 2.0D, 0.0D}, {-ring * 2.0D, 0.0D},
                {0.0D, ring * 2.0D}, {0.0D, -ring * 2.0D}
        };
        double[] yOffsets = {0.0D, 1.0D, 2.0D, 3.0D, -1.0D};
        for (double yOffset : yOffsets) {
            for (double[] offset : horizontalOffsets) {
                double x = baseX + offset[0];
                double y = baseY + yOffset;
                double z = baseZ + offset[1];
                // Moves the probe to each candidate so that m_20191_ returns its box there; the
                // probe stays at the last position tried.
                vehicle.m_7678_(x, y, z, yaw, 0.0F);
                // Floors before the int cast so negative coordinates map correctly: −0.5 becomes
                // block −1, not 0.
                BlockPos occupied = new BlockPos(
                        (int) Math.floor(x),
                        (int) Math.floor(y),
                        (int) Math.floor(z));
                AABB bounds = vehicle.m_20191_();
                if (level.m_46749_(occupied)
                        && withinWorldBorder(level.m_6857_(), bounds)
                        && noCollision(level, vehicle, bounds)) {
                    return new Vec3(x, y, z);
                }
            }
        }
        return null;
    }

    private static BlockPos relative(BlockPos origin, Direction direction) {
        if (BLOCK_POS_RELATIVE == null) {
            return null;
        }
        try {
            Object value = BLOCK_POS_RELATIVE.invoke(origin, direction);
            return value instanceof BlockPos relative ? relative : null;
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            return null;
        }
    }

    /**
     * Returns NaN for a missing accessor, a null target, a non-number result or a failed
     * invocation; callers detect it with isFinite.
     */
    private static double coordinate(Method accessor, Object target) {
        if (accessor == null || target == null) {
            return Double.NaN;
        }
        try {
            Object value = accessor.invoke(target);
            return value instanceof Number number
                    ? number.doubleValue()
                    : Double.NaN;
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            return Double.NaN;
        }
    }

    /**
     * A missing accessor or a failed call counts as a collision, so the candidate is rejected
     * rather than accepted unchecked.
     */
    private static boolean noCollision(ServerLevel level, Entity entity, AABB bounds) {
        if (NO_COLLISION == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(NO_COLLISION.invoke(level, entity, bounds));
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            return false;
        }
    }

    /**
     * Fails the same way as noCollision: without a working accessor every box counts as outside
     * the border.
     */
    private static boolean withinWorldBorder(WorldBorder border, AABB bounds) {
        if (WORLD_BORDER_CONTAINS == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(WORLD_BORDER_CONTAINS.invoke(border, bounds));
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            return false;
        }
    }

    /**
     * Operators or holders of the CustomNPCs SOULSTONE_ALL permission may capture; any Throwable
     * from these calls denies.
     */
    private static boolean canCapture(ServerPlayer player) {
        try {
            return CommonUtil.isOp(player)
                    || CustomNpcsPermissions.hasPermission(
                    player, CustomNpcsPermissions.SOULSTONE_ALL);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Inventory insertion comes first. If m_36054_ reports false but left the stack empty,
     * delivery still counts; otherwise it succeeds only when m_36176_ returns non-null.
     */
    private static boolean giveOrDrop(ServerPlayer player, ItemStack stack) {
        if (player.m_150109_().m_36054_(stack)) {
            return true;
        }
        return stack.m_41619_() || player.m_36176_(stack, false) != null;
    }

    /**
     * Needs the filled-stone item, a true marker, a version exactly equal to FORMAT_VERSION and a
     * compound Entity tag; a stone with any other version is ignored.
     */
    private static boolean isMarkedFilledStone(ItemStack stack) {
        if (!isItem(stack, FILLED_SOULSTONE)) {
            return false;
        }
        CompoundTag tag = stack.m_41783_();
        return tag != null
                && tag.m_128471_(MARKER_KEY)
                && tag.m_128451_(VERSION_KEY) == FORMAT_VERSION
                && tag.m_128425_(ENTITY_KEY, COMPOUND_TAG);
    }

    /**
     * A null or empty stack never matches; otherwise the item's registry key is compared with id.
     */
    private static boolean isItem(ItemStack stack, ResourceLocation id) {
        return stack != null
                && !stack.m_41619_()
                && id.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    private static void message(ServerPlayer player, String key) {
        player.m_5661_(TaczNpcFireText.translatable(key), false);
    }

    private static void discard(Entity entity) {
        if (entity == null) {
            return;
        }
        try {
            entity.m_146870_();
        } catch (Throwable ignored) {
            // Entity cleanup must not hide the causal failure.
        }
    }

    /**
     * Searches public methods only, names in the listed order; the first method with a matching
     * name and parameter count is taken without comparing parameter types.
     */
    private static Method findMethod(
            Class<?> owner,
            int parameterCount,
            String... names) {
        for (String name : names) {
            for (Method method : owner.getMethods()) {
                if (!method.getName().equals(name)
                        || method.getParameterCount() != parameterCount) {
                    continue;
                }
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Exact public-signature lookup for each name in turn; null when no name resolves.
     */
    private static Method findTypedMethod(
            Class<?> owner,
            Class<?>[] parameterTypes,
            String... names) {
        for (String name : names) {
            try {
                Method method = owner.getMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                // Try the other SRG/common name.
            }
        }
        return null;
    }
}
