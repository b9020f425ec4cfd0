/*
 * Captures an entity by id into a stored clone template, deletes templates, and spawns a stored
 * template back into the player's level in front of them. saveClone checks authorization, the
 * level type, kindOf and the distance limit, lets an available vehicle provider prepare the
 * entity, writes it to a compound, sanitizes it and hands it to EntityCloneStorage with a name and
 * a required-mod list. spawnClone loads a template, stops at the first listed mod that is not
 * loaded, rebuilds the entity, checks its kind again, tries seven candidate positions, resets
 * identity and motion, then adds it to the level, discarding it on every failure path. The
 * reflected members are resolved in static initializers, so a lookup that finds nothing throws
 * while the class is being initialized. Every public operation reports through an OperationResult
 * carrying a message key and detail.
 */
package net.lorvifen.tacznpcfire;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbWarfareCompatBootstrap;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.lorvifen.warfare.api.vehicle.DwVehicleProvider;
import net.lorvifen.warfare.api.vehicle.DwVehicleServices;
import net.lorvifen.warfare.fabric.platform.ModList;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2784;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

public final class EntityCloneService {
    /**
     * Compared with method_5858 between player and entity: 64 * 64 = 4096, and any value above
     * that makes the capture fail as unsupported.
     */
    private static final double MAX_CAPTURE_DISTANCE_SQR = 64.0D * 64.0D;
    /**
     * Resolved by name and a count of two parameters among public methods; noCollision invokes it
     * with the entity and its box.
     */
    private static final Method NO_COLLISION =
            findMethod(class_3218.class, 2, "m_45756_", "noCollision");
    /**
     * Needs exactly one class_238 parameter; withinWorldBorder invokes it on the level's
     * class_2784.
     */
    private static final Method WORLD_BORDER_CONTAINS =
            findTypedMethod(class_2784.class, new Class<?>[]{class_238.class},
                    "m_61935_", "isWithinBounds");
    /**
     * Read through coordinate() so findSpawnPosition can split the player's look vector into its
     * three parts.
     */
    private static final Field VEC_X = findField(class_243.class, "f_82479_", "x");
    private static final Field VEC_Y = findField(class_243.class, "f_82480_", "y");
    private static final Field VEC_Z = findField(class_243.class, "f_82481_", "z");

    private EntityCloneService() {}

    public static OperationResult saveClone(
            class_3222 player,
            int entityId,
            String requestedName
    ) {
        // A null player fails here as creative_required instead of throwing further down.
        if (!authorized(player)) {
            return OperationResult.failure(
                    "message.tacznpcfire.entity_clone.creative_required"
            );
        }
        if (!(player.method_37908() instanceof class_3218 level)) {
            return OperationResult.failure("message.tacznpcfire.entity_clone.save_failed");
        }
        // method_8469 can return null; kindOf(null) also returns null, and the null test runs
        // before method_5858 so distance is only measured for a real entity.
        class_1297 entity = level.method_8469(entityId);
        EntityCloneKind kind = kindOf(entity);
        if (entity == null || kind == null || player.method_5858(entity) > MAX_CAPTURE_DISTANCE_SQR) {
            return OperationResult.failure("message.tacznpcfire.entity_clone.unsupported");
        }
        class_2960 typeId = class_7923.field_41177.method_10221(entity.method_5864());
        if (typeId == null) {
            return OperationResult.failure("message.tacznpcfire.entity_clone.save_failed");
        }
        class_2487 saved = new class_2487();
        try {
            // The provider runs before method_5662 fills the compound, so anything it changes on
            // the entity is part of what gets saved.
            DwVehicleProvider vehicleProvider = DwVehicleServices.provider();
            if (vehicleProvider != null && vehicleProvider.available()) {
                vehicleProvider.prepareCloneCapture(entity);
            }
            // A false return leaves nothing written to storage.
            if (!entity.method_5662(saved)) {
                return OperationResult.failure("message.tacznpcfire.entity_clone.save_failed");
            }
            // A blank or null name falls back to the display name plus a time suffix; a given name
            // only goes through cleanName.
            String name = requestedName == null || requestedName.isBlank()
                    ? automaticName(entity)
                    : EntityCloneStorage.cleanName(requestedName);
            // Only the sanitized copy is stored, never the raw compound.
            class_2487 sanitized = EntityCloneSanitizer.sanitize(saved, kind);
            EntityCloneSummary summary = EntityCloneStorage.save(
                    name,
                    kind,
                    typeId.toString(),
                    requiredMods(kind, typeId),
                    sanitized
            );
            return OperationResult.success("message.tacznpcfire.entity_clone.saved", summary.templateId());
        } catch (IOException | RuntimeException exception) {
            // typeId is known to be non-null here, so the log line always names the entity type.
            TaczNpcFireMod.warn("entity clone save failed: " + typeId + " " + exception.getMessage());
            return OperationResult.failure("message.tacznpcfire.entity_clone.save_failed");
        }
    }

    public static OperationResult deleteClone(class_3222 player, String templateId) {
        if (!authorized(player)) {
            return OperationResult.failure(
                    "message.tacznpcfire.entity_clone.creative_required"
            );
        }
        try {
            // No level or kind checks apply to deletion; any IOException or RuntimeException from
            // storage becomes delete_failed with a warning.
            EntityCloneStorage.delete(templateId);
            return OperationResult.success("message.tacznpcfire.entity_clone.deleted", templateId);
        } catch (IOException | RuntimeException exception) {
            TaczNpcFireMod.warn("entity clone delete failed: " + templateId + " " + exception.getMessage());
            return OperationResult.failure("message.tacznpcfire.entity_clone.delete_failed");
        }
    }

    public static OperationResult spawnClone(class_3222 player, String templateId) {
        if (!authorized(player)) {
            return OperationResult.failure(
                    "message.tacznpcfire.entity_clone.creative_required"
            );
        }
        if (!(player.method_37908() instanceof class_3218 level)) {
            return OperationResult.failure("message.tacznpcfire.entity_clone.spawn_failed");
        }
        EntityCloneTemplate template;
        try {
            // Any IOException or RuntimeException from load is reported as invalid, without a
            // warning being logged.
            template = EntityCloneStorage.load(templateId);
        } catch (IOException | RuntimeException exception) {
            return OperationResult.failure("message.tacznpcfire.entity_clone.invalid");
        }
        // The first mod that is not loaded ends the spawn and is returned as the detail; blank
        // entries and minecraft are skipped as well.
        for (String requiredMod : template.requiredMods()) {
            // The core runtime mod is always present while this code runs, so it is not checked.
            if (!requiredMod.isBlank()
                    && !"minecraft".equals(requiredMod)
                    && !"lorvifen_warfare".equals(requiredMod)
                    && !ModList.get().isLoaded(requiredMod)) {
                return OperationResult.failure(
                        "message.tacznpcfire.entity_clone.missing_mod",
                        requiredMod
                );
            }
        }
        class_2487 payload = template.entityNbt();
        class_1297 restored;
        try {
            // The identity function returns the built entity unchanged; any Throwable during
            // construction, not only exceptions, becomes spawn_failed.
            restored = class_1299.method_17842(payload, level, entity -> entity);
        } catch (Throwable throwable) {
            TaczNpcFireMod.warn("entity clone instantiate failed: "
                    + template.templateId() + " " + throwable.getMessage());
            return OperationResult.failure("message.tacznpcfire.entity_clone.spawn_failed");
        }
        // An entity that kindOf no longer classifies as the stored kind is rejected; discard
        // accepts the null case.
        if (restored == null || kindOf(restored) != template.kind()) {
            discard(restored);
            return OperationResult.failure("message.tacznpcfire.entity_clone.unsupported");
        }
        // findSpawnPosition moves the entity while testing candidates, so even on a null result it
        // has been repositioned before being discarded.
        SpawnPosition position = findSpawnPosition(player, restored);
        if (position == null) {
            discard(restored);
            return OperationResult.failure("message.tacznpcfire.entity_clone.no_space");
        }
        try {
            // A fresh random UUID replaces whatever UUID the template's data carried, so the
            // spawned copy does not reuse it.
            restored.method_5826(UUID.randomUUID());
            restored.method_5808(
                    position.x(), position.y(), position.z(), player.method_36454(), 0.0F
            );
            // Motion is zeroed so the clone does not carry velocity from the saved data into its
            // new spot.
            restored.method_18799(new class_243(0.0D, 0.0D, 0.0D));
            if (restored instanceof class_1308 mob) {
                mob.method_5980(null);
            }
            // Runs inside the try and before method_8649, so a reflection failure here discards
            // the entity and reports spawn_failed.
            setCustomNpcSpawnHome(restored, position);
            // Vehicle entities that are not class_1309 skip health reset and NPC preparation
            // entirely.
            if (restored instanceof class_1309 living) {
                living.method_6033(living.method_6063());
                MercenaryTestService.clearCloneRuntimeMarkers(living);
                TaczNpcFireMod.prepareClonedNpc(living);
            }
            // A false return means the entity was not added; it is discarded so nothing
            // half-initialized lingers.
            if (!level.method_8649(restored)) {
                discard(restored);
                return OperationResult.failure("message.tacznpcfire.entity_clone.spawn_failed");
            }
            // Called only after the entity is in the level; it catches its own RuntimeExceptions
            // so they do not reach the catch below.
            playNpcCloneSpawnSound(restored);
            return OperationResult.success(
                    "message.tacznpcfire.entity_clone.spawned",
                    template.templateId()
            );
        } catch (Throwable throwable) {
            discard(restored);
            TaczNpcFireMod.warn("entity clone spawn failed: "
                    + template.templateId() + " " + throwable.getMessage());
            return OperationResult.failure("message.tacznpcfire.entity_clone.spawn_failed");
        }
    }

    /**
     * Does nothing unless kindOf reports NPC and the entity's level is a class_3218; the sound is
     * looked up by id on each call and skipped when the registry returns null.
     */
    public static void playNpcCloneSpawnSound(class_1297 entity) {
        if (kindOf(entity) != EntityCloneKind.NPC
                || !(entity.method_37908() instanceof class_3218 level)) {
            return;
        }
        try {
            class_3414 sound = class_7923.field_41172.method_10223(
                    class_2960.method_60655("minecraft", "entity.experience_orb.pickup")
            );
            if (sound != null) {
                level.method_8396(
                        null,
                        entity.method_24515(),
                        sound,
                        class_3419.field_15248,
                        0.8F,
                        1.2F
                );
            }
        } catch (RuntimeException failure) {
            // A cloned NPC is in the world. The optional spawn sound must never turn a successful
            // spawn into a command failure or force the NPC to be discarded.
            TaczNpcFireMod.warn("NPC clone spawn sound failed: " + failure.getMessage());
        }
    }

    /**
     * NPC wins over vehicle: a class_1309 that DwNpcActorApi reports as an NPC is never tested
     * with isVehicle. Null, or anything matching neither, yields null, which callers treat as
     * unsupported.
     */
    public static EntityCloneKind kindOf(class_1297 entity) {
        if (entity instanceof class_1309 && DwNpcActorApi.isNpc(entity)) {
            return EntityCloneKind.NPC;
        }
        if (entity != null && SuperbWarfareCompatBootstrap.isVehicle(entity)) {
            return EntityCloneKind.VEHICLE;
        }
        return null;
    }

    private static boolean authorized(class_3222 player) {
        return player != null && TaczNpcFireMod.canUseConfigurator(player);
    }

    /**
     * Example: with an 8-character suffix, maximumBase is 64 - 8 - 1 = 55, so a 70-character
     * cleaned name is cut to 55 before "_" and the suffix, giving 64 characters before the final
     * cleanName. Math.max keeps at least one base character.
     */
    private static String automaticName(class_1297 entity) {
        String display = entity == null ? "entity" : entity.method_5476().getString();
        String base = EntityCloneStorage.cleanName(display);
        String suffix = Long.toUnsignedString(System.currentTimeMillis(), 36)
                .toLowerCase(Locale.ROOT);
        int maximumBase = Math.max(1, 64 - suffix.length() - 1);
        if (base.length() > maximumBase) {
            base = base.substring(0, maximumBase);
        }
        return EntityCloneStorage.cleanName(base + "_" + suffix);
    }

    private static List<String> requiredMods(EntityCloneKind kind, class_2960 entityType) {
        List<String> result = new ArrayList<>();
        // NPC clones need CustomNPC (or lorvifen_npc), vehicle clones need SuperbWarfare. A clone from
        // any other namespace additionally requires that namespace's mod.
        String typeText = entityType.toString();
        // A type text without ':' is treated as the minecraft namespace, which is never listed.
        int separator = typeText.indexOf(':');
        String namespace = separator < 0 ? "minecraft" : typeText.substring(0, separator);
        // For example, NPC type "foo:bar" yields [customnpcs, foo, lorvifen_warfare], and NPC type
        // "lorvifen_npc:x" yields [lorvifen_npc, lorvifen_warfare].
        result.add(kind == EntityCloneKind.NPC
                ? ("lorvifen_npc".equals(namespace) ? "lorvifen_npc" : "customnpcs")
                : "superbwarfare");
        // contains() prevents duplicates, so NPC type "customnpcs:npc" yields [customnpcs,
        // lorvifen_warfare].
        if (!"minecraft".equals(namespace) && !result.contains(namespace)) {
            result.add(namespace);
        }
        // Every clone also depends on the core runtime.
        result.add("lorvifen_warfare");
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }

    /**
     * The base point is 4 units ahead along the horizontal look direction, shifted vertically by
     * twice the look's vertical part clamped to [-1, 1]. Example: looking along +X with vertical
     * part 0.3 gives forward (1, 0) and base = player position + (4, 0.6, 0).
     */
    private static SpawnPosition findSpawnPosition(class_3222 player, class_1297 entity) {
        class_3218 level = (class_3218) player.method_37908();
        class_243 look = player.method_5720();
        double lookX = coordinate(VEC_X, look);
        double lookY = coordinate(VEC_Y, look);
        double lookZ = coordinate(VEC_Z, look);
        double horizontalLength = Math.sqrt(lookX * lookX + lookZ * lookZ);
        // When the look is nearly vertical (horizontal length at most 0.001), forward falls back
        // to (0, 1), so the base lies 4 units along +Z.
        double forwardX = horizontalLength > 1.0E-3D ? lookX / horizontalLength : 0.0D;
        double forwardZ = horizontalLength > 1.0E-3D ? lookZ / horizontalLength : 1.0D;
        double baseX = player.method_23317() + forwardX * 4.0D;
        double baseY = player.method_23318()
                + Math.max(-1.0D, Math.min(1.0D, lookY * 2.0D));
        double baseZ = player.method_23321() + forwardZ * 4.0D;
        // Candidates in order: base, one up, one down, two to each side perpendicular to forward,
        // two further ahead, two up. With forward (1, 0) the side offsets are (0, 0, 2) and (0, 0,
        // -2). The first candidate passing all checks wins.
        double[][] offsets = new double[][]{
                {0.0D, 0.0D, 0.0D},
                {0.0D, 1.0D, 0.0D},
                {0.0D, -1.0D, 0.0D},
                {-forwardZ * 2.0D, 0.0D, forwardX * 2.0D},
                {forwardZ * 2.0D, 0.0D, -forwardX * 2.0D},
                {forwardX * 2.0D, 0.0D, forwardZ * 2.0D},
                {0.0D, 2.0D, 0.0D}
        };
        for (double[] offset : offsets) {
            double x = baseX + offset[0];
            double y = baseY + offset[1];
            double z = baseZ + offset[2];
            // The entity is moved first so method_5829 returns its box at this candidate; on
            // success it is left at the returned position.
            entity.method_5808(x, y, z, player.method_36454(), 0.0F);
            // Math.floor rather than a plain cast, so x = -0.5 maps to block -1, not 0.
            class_2338 block = new class_2338(
                    (int) Math.floor(x),
                    (int) Math.floor(y),
                    (int) Math.floor(z)
            );
            class_238 box = entity.method_5829();
            // Loaded-chunk, world-border and collision checks; the latter two use reflected methods.
            if (level.method_8477(block)
                    && withinWorldBorder(level.method_8621(), box)
                    && noCollision(level, entity, box)) {
                return new SpawnPosition(x, y, z);
            }
        }
        return null;
    }

    /**
     * Reflection failures count as a collision, so the candidate is rejected instead of throwing;
     * a null or non-Boolean result is also false.
     */
    private static boolean noCollision(
            class_3218 level,
            class_1297 entity,
            class_238 box
    ) {
        try {
            return Boolean.TRUE.equals(NO_COLLISION.invoke(level, entity, box));
        } catch (IllegalAccessException | InvocationTargetException exception) {
            return false;
        }
    }

    /**
     * Like noCollision, an invocation failure or non-Boolean result counts as outside the border.
     */
    private static boolean withinWorldBorder(class_2784 border, class_238 box) {
        try {
            return Boolean.TRUE.equals(WORLD_BORDER_CONTAINS.invoke(border, box));
        } catch (IllegalAccessException | InvocationTargetException exception) {
            return false;
        }
    }

    /**
     * Null is accepted so callers can discard whatever they hold without checking.
     */
    private static void discard(class_1297 entity) {
        if (entity == null) {
            return;
        }
        try {
            entity.method_31472();
        } catch (Throwable ignored) {
            // Discard during a failed pre-insertion cleanup is best-effort and must not mask the
            // original spawn error.
        }
    }

    /**
     * Only classes whose name starts with noppes.npcs.entity. are touched; for them, a missing
     * "ais" field or a null value throws, which spawnClone turns into spawn_failed after
     * discarding.
     */
    private static void setCustomNpcSpawnHome(class_1297 entity, SpawnPosition position)
            throws ReflectiveOperationException {
        if (entity == null
                || position == null
                || !entity.getClass().getName().startsWith("noppes.npcs.entity.")) {
            return;
        }
        Field aiField = findFieldInHierarchy(entity.getClass(), "ais");
        Object ai = aiField.get(entity);
        if (ai == null) {
            throw new IllegalStateException("CustomNPC clone has no DataAI instance");
        }
        Method setStartPos = WarfareReflection.getMethod(
                ai.getClass(),
                "setStartPos",
                class_2338.class
        );
        setStartPos.invoke(ai, spawnHomeBlock(
                position.x(),
                position.y(),
                position.z()
        ));
    }

    /**
     * Floors each coordinate, e.g. (-0.5, 64.9, 3.0) gives (-1, 64, 3), matching the block used
     * for the loaded-chunk check.
     */
    static class_2338 spawnHomeBlock(double x, double y, double z) {
        return new class_2338(
                (int) Math.floor(x),
                (int) Math.floor(y),
                (int) Math.floor(z)
        );
    }

    /**
     * An IllegalAccessException yields 0.0; if all three parts read as zero, findSpawnPosition
     * falls back to +Z.
     */
    private static double coordinate(Field field, class_243 vector) {
        try {
            return field.getDouble(vector);
        } catch (IllegalAccessException exception) {
            return 0.0D;
        }
    }

    /**
     * Matches public methods, inherited ones included, by the name WarfareReflection.name reports
     * and by parameter count only; names are tried in order, so an earlier name wins over a later
     * one.
     */
    private static Method findMethod(
            Class<?> owner,
            int parameterCount,
            String... names
    ) {
        for (String name : names) {
            for (Method method : owner.getMethods()) {
                if (WarfareReflection.name(method).equals(name)
                        && method.getParameterCount() == parameterCount) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new IllegalStateException("Missing runtime method " + String.join("/", names));
    }

    /**
     * Tries each name through WarfareReflection.getField and returns the first that resolves;
     * throwing after all fail stops class initialization.
     */
    private static Field findField(Class<?> owner, String... names) {
        for (String name : names) {
            try {
                Field field = WarfareReflection.getField(owner, name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // A failed mapping alternative is expected.
            }
        }
        throw new IllegalStateException("Missing runtime field " + String.join("/", names));
    }

    /**
     * Walks from owner up through each superclass using declared fields, returning the first
     * match, so a subclass field hides one of the same name above it.
     */
    private static Field findFieldInHierarchy(Class<?> owner, String name)
            throws NoSuchFieldException {
        Class<?> type = owner;
        while (type != null) {
            try {
                Field field = WarfareReflection.getDeclaredField(type, name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(WarfareReflection.name(owner) + "." + name);
    }

    /**
     * Unlike findMethod, parameter types must match exactly, so an overload with another signature
     * is never chosen.
     */
    private static Method findTypedMethod(
            Class<?> owner,
            Class<?>[] parameterTypes,
            String... names
    ) {
        for (String name : names) {
            try {
                Method method = WarfareReflection.getMethod(owner, name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                // A failed mapping alternative is expected.
            }
        }
        throw new IllegalStateException("Missing runtime method " + String.join("/", names));
    }

    /**
     * The factories turn a null detail into an empty string, so detail is non-null whenever a
     * result comes from them.
     */
    public record OperationResult(boolean success, String messageKey, String detail) {
        static OperationResult success(String key, String detail) {
            return new OperationResult(true, key, detail == null ? "" : detail);
        }

        static OperationResult failure(String key) {
            return failure(key, "");
        }

        static OperationResult failure(String key, String detail) {
            return new OperationResult(false, key, detail == null ? "" : detail);
        }
    }

    /**
     * Holds the first candidate that passed the chunk, border and collision checks.
     */
    private record SpawnPosition(double x, double y, double z) {}
}
