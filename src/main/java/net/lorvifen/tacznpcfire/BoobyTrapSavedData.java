/*
 * Keeps the server's booby-trap records in one persistent store, keyed by UUID and indexed per
 * dimension in two ways: anchor block position to record id, and chunk to the set of ids with an
 * anchor in it. get resolves the shared instance, loadData rebuilds records from numbered tag
 * entries and then both indexes, and writeData writes them back in insertion order. put and remove
 * keep the records, both indexes and the newest-first cache in step and flag the data for saving.
 * nearby gathers candidates from the chunk index and keeps the closest ones in a bounded heap.
 * TrapRecord holds each trap's settings and its tag form, and passes through BoobyTrapSnapshot to
 * normalize values.
 */
package net.lorvifen.tacznpcfire;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_7225;

/** World saved data holding booby-trap records, indexed by anchor position and chunk. */
final class BoobyTrapSavedData extends class_18 {
    private static final String DATA_NAME = "cnpc_tacz_fire_booby_traps";
    private static final int DATA_VERSION = 3;
    private static final int COMPOUND_TAG = 10;
    /**
     * Upper bound on how many "TrapN" entries loadData reads, whatever the stored Size says.
     */
    private static final int MAX_RECORDS = 100_000;
    /**
     * Primary store. A LinkedHashMap keeps insertion order, so save order and tie order in
     * newestFirst are stable, and replacing an existing id keeps its original slot.
     */
    private final Map<UUID, TrapRecord> records = new LinkedHashMap<>();
    /**
     * Dimension id, then packed anchor position, then record id. If two records share an anchor,
     * the one indexed last owns that position.
     */
    private final Map<String, Map<Long, UUID>> positionIndex = new HashMap<>();
    /**
     * Dimension id, then chunk key from chunkKey(int, int), then ids of records with at least one
     * anchor in that chunk. Empty sets and maps are pruned so lookups can exit early.
     */
    private final Map<String, Map<Long, Set<UUID>>> chunkIndex = new HashMap<>();
    private List<TrapRecord> newestFirstCache = List.of();
    /**
     * Set by put and remove so the next newestFirst call re-sorts. Loading starts with it true, so
     * the first call always sorts.
     */
    private boolean orderCacheDirty = true;

    /**
     * Stores data for every dimension on one level. It uses the server's level for field_25179, or
     * the given level if the server returns none. The storage returns the existing instance under
     * DATA_NAME, loads it through loadData, or builds an empty one with the constructor.
     */
    static BoobyTrapSavedData get(class_3218 sourceLevel) {
        if (sourceLevel == null) throw new IllegalArgumentException("sourceLevel");
        class_3218 storageLevel = sourceLevel.method_8503().method_3847(class_1937.field_25179);
        if (storageLevel == null) storageLevel = sourceLevel;
        class_18.class_8645<BoobyTrapSavedData> factory = new class_18.class_8645<>(
                BoobyTrapSavedData::new, (root, registries) -> loadData(root), null);
        return storageLevel.method_17983().method_17924(factory, DATA_NAME);
    }

    private static BoobyTrapSavedData loadData(class_2487 root) {
        BoobyTrapSavedData data = new BoobyTrapSavedData();
        // Clamps the stored count to 0..MAX_RECORDS. A negative or missing Size reads nothing, and
        // 250000 reads only the first 100000 entries.
        int size = Math.max(0, Math.min(MAX_RECORDS, root.method_10550("Size")));
        for (int index = 0; index < size; index++) {
            String key = "Trap" + index;
            // Missing or non-compound entries are skipped instead of failing the load. Records
            // that TrapRecord.load rejects come back null and are dropped. A repeated id
            // overwrites the earlier record but keeps the earlier insertion slot.
            if (!root.method_10573(key, COMPOUND_TAG)) continue;
            TrapRecord record = TrapRecord.load(root.method_10562(key));
            if (record != null) data.records.put(record.id, record);
        }
        // Records were added straight into the map, bypassing put, so both indexes must be rebuilt
        // here before any lookup.
        data.rebuildIndex();
        return data;
    }

    /**
     * Sorts by updatedAt, largest first, and caches the unmodifiable result until the next put or
     * remove. The sort is stable, so equal timestamps keep insertion order. Changing updatedAt on
     * a stored record without calling put leaves this order stale.
     */
    List<TrapRecord> newestFirst() {
        if (orderCacheDirty) {
            newestFirstCache = records.values().stream()
                    .sorted(Comparator.comparingLong((TrapRecord record) -> record.updatedAt).reversed())
                    .toList();
            orderCacheDirty = false;
        }
        return newestFirstCache;
    }

    TrapRecord get(UUID id) {
        return id == null ? null : records.get(id);
    }

    /**
     * Exact anchor lookup. An unknown dimension or position gives null, because a missing id looks
     * up nothing in records.
     */
    TrapRecord find(String dimensionId, long position) {
        Map<Long, UUID> dimension = positionIndex.get(safe(dimensionId));
        return dimension == null ? null : records.get(dimension.get(position));
    }

    /**
     * Returns up to maxResults records within radius of the centre, nearest first. Negative radius
     * or limit counts as zero, and a zero limit returns an empty list at once. Distance is to the
     * record's closest anchor or primary position.
     */
    List<TrapRecord> nearby(String dimensionId, int centerX, int centerY, int centerZ,
                            int radius, int maxResults) {
        int cleanRadius = Math.max(0, radius);
        int cleanLimit = Math.max(0, maxResults);
        if (cleanLimit == 0) return List.of();
        String cleanDimension = safe(dimensionId);
        Map<Long, Set<UUID>> dimension = chunkIndex.get(cleanDimension);
        if (dimension == null || dimension.isEmpty()) return List.of();

        // The shifts floor-divide by 16, including for negatives. For centerX -3 and radius 5, -8
        // >> 4 is -1 and 2 >> 4 is 0, so chunks -1 and 0 are scanned. Y is not bounded here and is
        // filtered only by the distance check.
        int minChunkX = (centerX - cleanRadius) >> 4;
        int maxChunkX = (centerX + cleanRadius) >> 4;
        int minChunkZ = (centerZ - cleanRadius) >> 4;
        int maxChunkZ = (centerZ + cleanRadius) >> 4;
        // A record with anchors in several scanned chunks appears in several sets. The set keeps
        // it once so it is measured and counted only once.
        Set<UUID> candidates = new LinkedHashSet<>();
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                Set<UUID> chunkRecords = dimension.get(chunkKey(chunkX, chunkZ));
                if (chunkRecords != null) candidates.addAll(chunkRecords);
            }
        }

        // Widened to long so large radii don't overflow. Radius 50000 squares to 2.5 billion, past
        // the int range.
        long radiusSq = (long) cleanRadius * cleanRadius;
        // Max-heap on distance so the farthest entry is dropped once the limit is exceeded.
        PriorityQueue<NearbyRecord> nearest = new PriorityQueue<>(
                Comparator.comparingLong(NearbyRecord::distanceSq).reversed());
        for (UUID id : candidates) {
            TrapRecord record = records.get(id);
            // The dimension re-check guards against an id whose record has since moved to another
            // dimension.
            if (record == null || !cleanDimension.equals(safe(record.dimensionId))) continue;
            long distanceSq = distanceSq(record, centerX, centerY, centerZ);
            if (distanceSq > radiusSq) continue;
            nearest.add(new NearbyRecord(record, distanceSq));
            // Polling after each add keeps the heap at most cleanLimit large. With limit 2 and
            // distances 9, 4, 16, the 16 is polled and 4 and 9 remain. Equal distances are dropped
            // in no fixed order.
            if (nearest.size() > cleanLimit) nearest.poll();
        }
        // The heap's iteration order is unordered, so the result is sorted ascending here.
        return nearest.stream()
                .sorted(Comparator.comparingLong(NearbyRecord::distanceSq))
                .map(NearbyRecord::record)
                .toList();
    }

    /**
     * Inserts or replaces by id. Records with a null id are ignored.
     */
    void put(TrapRecord record) {
        if (record == null || record.id == null) return;
        TrapRecord previous = records.put(record.id, record);
        // Clears the previous version's anchors before indexing the new one, so a trap whose
        // anchors moved stays findable only at its new positions.
        if (previous != null) removeIndex(previous);
        addIndex(record);
        orderCacheDirty = true;
        markDirtyNow();
    }

    TrapRecord remove(UUID id) {
        TrapRecord removed = id == null ? null : records.remove(id);
        if (removed != null) {
            removeIndex(removed);
            orderCacheDirty = true;
            markDirtyNow();
        }
        return removed;
    }

    /**
     * Save hook called by the storage. The registries argument is not used.
     */
    @Override
    public class_2487 method_75(class_2487 root, class_7225.class_7874 registries) {
        return writeData(root);
    }

    /**
     * Writes entries as Trap0..Trap(n-1) in insertion order, matching what loadData reads back.
     * Version is written, but loadData does not read it.
     */
    private class_2487 writeData(class_2487 root) {
        root.method_10569("Version", DATA_VERSION);
        root.method_10569("Size", records.size());
        int index = 0;
        for (TrapRecord record : records.values()) root.method_10566("Trap" + index++, record.save(new class_2487()));
        return root;
    }

    private void rebuildIndex() {
        positionIndex.clear();
        chunkIndex.clear();
        for (TrapRecord record : records.values()) addIndex(record);
    }

    /**
     * Records in a dimension share one inner map per index. Null anchors are skipped. A later
     * record with the same anchor takes over that position in positionIndex, while the chunk sets
     * hold both ids.
     */
    private void addIndex(TrapRecord record) {
        String dimensionId = safe(record.dimensionId);
        Map<Long, UUID> dimension = positionIndex.computeIfAbsent(dimensionId, ignored -> new HashMap<>());
        Map<Long, Set<UUID>> chunks = chunkIndex.computeIfAbsent(dimensionId, ignored -> new HashMap<>());
        for (Long anchor : record.anchorPositions) {
            if (anchor == null) continue;
            dimension.put(anchor, record.id);
            chunks.computeIfAbsent(chunkKey(anchor), ignored -> new HashSet<>()).add(record.id);
        }
    }

    /**
     * Removes a position entry only while it still points at this record, so an anchor since
     * claimed by another record keeps its mapping. The chunk index is cleared even when no
     * position map exists for the dimension.
     */
    private void removeIndex(TrapRecord record) {
        String dimensionId = safe(record.dimensionId);
        Map<Long, UUID> dimension = positionIndex.get(dimensionId);
        if (dimension == null) {
            removeChunkIndex(record, dimensionId);
            return;
        }
        for (Long anchor : record.anchorPositions) {
            if (anchor != null && record.id.equals(dimension.get(anchor))) dimension.remove(anchor);
        }
        if (dimension.isEmpty()) positionIndex.remove(dimensionId);
        removeChunkIndex(record, dimensionId);
    }

    /**
     * Several anchors can share a chunk. visited makes each chunk set be handled once, and empty
     * sets and dimension maps are removed to keep the index compact.
     */
    private void removeChunkIndex(TrapRecord record, String dimensionId) {
        Map<Long, Set<UUID>> chunks = chunkIndex.get(dimensionId);
        if (chunks == null) return;
        Set<Long> visited = new HashSet<>();
        for (Long anchor : record.anchorPositions) {
            if (anchor == null) continue;
            long key = chunkKey(anchor);
            if (!visited.add(key)) continue;
            Set<UUID> ids = chunks.get(key);
            if (ids == null) continue;
            ids.remove(record.id);
            if (ids.isEmpty()) chunks.remove(key);
        }
        if (chunks.isEmpty()) chunkIndex.remove(dimensionId);
    }

    /**
     * Squared distance in long, so no square root is needed and large coordinate gaps don't
     * overflow.
     */
    private static long distanceSq(long packed, int centerX, int centerY, int centerZ) {
        long dx = (long) unpackX(packed) - centerX;
        long dy = (long) unpackY(packed) - centerY;
        long dz = (long) unpackZ(packed) - centerZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Starts from primaryPos and takes the minimum over the non-null anchors. A record is measured
     * by whichever of its points is closest.
     */
    private static long distanceSq(TrapRecord record, int centerX, int centerY, int centerZ) {
        long closest = distanceSq(record.primaryPos, centerX, centerY, centerZ);
        for (Long anchor : record.anchorPositions) {
            if (anchor != null) {
                closest = Math.min(closest, distanceSq(anchor, centerX, centerY, centerZ));
            }
        }
        return closest;
    }

    /**
     * Converts a packed block position to its chunk key through the same floor shift nearby uses.
     */
    private static long chunkKey(long packedPosition) {
        return chunkKey(unpackX(packedPosition) >> 4, unpackZ(packedPosition) >> 4);
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        // X is masked to its low 32 bits so a negative chunkX does not sign-extend over Z. For
        // chunkX -1 and chunkZ 2, the key is 0x2_FFFFFFFF.
        return ((long) chunkX & 0xffff_ffffL) | ((long) chunkZ << 32);
    }

    // Packed block position: X in the top 26 bits, Z in the next 26, Y in the low 12.
    private static int unpackX(long packed) { return (int) (packed >> 38); }
    /**
     * The left then arithmetic right shift sign-extends the low 12 bits. 0xFFF gives -1, so Y
     * covers -2048..2047.
     */
    private static int unpackY(long packed) { return (int) ((packed << 52) >> 52); }
    /**
     * Shifting left by 26 drops X. The arithmetic right shift by 38 then sign-extends the 26 Z
     * bits.
     */
    private static int unpackZ(long packed) { return (int) ((packed << 26) >> 38); }

    /**
     * Flags the data as changed through the base class, so the storage writes it on its next save.
     */
    private void markDirtyNow() { method_80(); }
    private static String safe(String value) { return value == null ? "" : value; }

    /**
     * Pairs a record with its squared distance for the heap in nearby.
     */
    private record NearbyRecord(TrapRecord record, long distanceSq) {}

    /**
     * Mutable per-trap state. Field initializers give defaults for newly built records, and load
     * supplies the same defaults for several keys when they are absent.
     */
    static final class TrapRecord {
        UUID id;
        String dimensionId;
        long primaryPos;
        final List<Long> anchorPositions = new ArrayList<>();
        final List<String> anchorBlockIds = new ArrayList<>();
        int revision;
        long createdAt;
        long updatedAt;
        String displayName;
        String blockName;
        int type;
        int triggerMode = 0;
        boolean enabled;
        boolean armed;
        UUID ownerUuid;
        String passwordSalt = "";
        String passwordHash = "";
        int passwordMode = 0;
        boolean caseSensitive = true;
        int entranceMode = 0;
        int exitPolicy = 0;
        int closeMode = 1;
        int autoCloseSeconds = 5;
        int maxAttempts = 3;
        int attemptWindowSeconds = 30;
        int lockoutSeconds = 10;
        int failureAction = 0;
        float failureDamage = 6.0F;
        float failureExplosionPower = 3.0F;
        boolean failureBlockDamage;
        boolean failureFire;
        boolean failureRemovesTrap;
        float explosionPower = 4.0F;
        boolean explosionBlockDamage = true;
        boolean explosionFire;
        boolean oneShot = true;
        int cooldownSeconds = 10;
        boolean removeBlockAfterTrigger;
        int delayTicks;
        boolean warningSound = true;
        boolean warningParticles = true;
        boolean knockbackEnabled;
        int knockbackTarget = 0;
        float knockbackHorizontal = 1.8F;
        float knockbackVertical = 0.8F;
        float effectRadius = 6.0F;
        int effectTarget = 0;
        boolean effectParticles = true;
        final List<BoobyTrapEffectSnapshot> potionEffects = new ArrayList<>();
        String grenadeThrowableId = "lrtactical:m67";
        int grenadeFuseTicks = 100;
        float grenadePower = 1.1F;
        float grenadeAngle = 65.0F;
        int grenadeLaunchMode = 0;
        float grenadeYaw;
        float grenadePitch;
        int grenadeCount = 1;
        boolean pending;
        long pendingDueTick;
        UUID pendingTriggerUuid = new UUID(0L, 0L);
        int pendingFace = -1;
        boolean ownerBypass = true;
        boolean breakProtection;
        boolean redstoneBypass;

        /**
         * True only when both salt and hash hold non-blank text. Snapshots expose just this flag,
         * never the salt or hash.
         */
        boolean passwordConfigured() { return !passwordSalt.isBlank() && !passwordHash.isBlank(); }

        /**
         * Deep copy made by a tag round trip, so the copy is also normalized through load. It
         * throws when load rejects the tag, for example when it lacks the Id or Owner UUID.
         */
        TrapRecord copy() {
            TrapRecord copy = load(save(new class_2487()));
            if (copy == null) throw new IllegalStateException("Could not copy booby-trap record");
            return copy;
        }

        /**
         * Builds the editable view. It deep-copies non-null potion effects, marks the snapshot
         * persisted, and normalizes it last. Anchors, timestamps, password material and the
         * pending due tick, trigger and face are not carried over.
         */
        BoobyTrapSnapshot snapshot() {
            BoobyTrapSnapshot snapshot = new BoobyTrapSnapshot();
            snapshot.id = id;
            snapshot.dimensionId = dimensionId;
            snapshot.primaryPos = primaryPos;
            snapshot.revision = revision;
            snapshot.persisted = true;
            snapshot.displayName = displayName; snapshot.blockName = blockName; snapshot.type = type;
            snapshot.triggerMode = triggerMode; snapshot.enabled = enabled; snapshot.armed = armed;
            snapshot.ownerUuid = ownerUuid; snapshot.passwordConfigured = passwordConfigured();
            snapshot.passwordMode = passwordMode;
            snapshot.caseSensitive = caseSensitive; snapshot.entranceMode = entranceMode;
            snapshot.exitPolicy = exitPolicy; snapshot.closeMode = closeMode;
            snapshot.autoCloseSeconds = autoCloseSeconds; snapshot.maxAttempts = maxAttempts;
            snapshot.attemptWindowSeconds = attemptWindowSeconds; snapshot.lockoutSeconds = lockoutSeconds;
            snapshot.failureAction = failureAction; snapshot.failureDamage = failureDamage;
            snapshot.failureExplosionPower = failureExplosionPower; snapshot.failureBlockDamage = failureBlockDamage;
            snapshot.failureFire = failureFire; snapshot.failureRemovesTrap = failureRemovesTrap;
            snapshot.explosionPower = explosionPower; snapshot.explosionBlockDamage = explosionBlockDamage;
            snapshot.explosionFire = explosionFire; snapshot.oneShot = oneShot;
            snapshot.cooldownSeconds = cooldownSeconds; snapshot.removeBlockAfterTrigger = removeBlockAfterTrigger;
            snapshot.delayTicks = delayTicks; snapshot.warningSound = warningSound; snapshot.warningParticles = warningParticles;
            snapshot.knockbackEnabled = knockbackEnabled; snapshot.knockbackTarget = knockbackTarget;
            snapshot.knockbackHorizontal = knockbackHorizontal; snapshot.knockbackVertical = knockbackVertical;
            snapshot.effectRadius = effectRadius; snapshot.effectTarget = effectTarget;
            snapshot.effectParticles = effectParticles; for (BoobyTrapEffectSnapshot effect : potionEffects) if (effect != null) snapshot.potionEffects.add(effect.copy());
            snapshot.grenadeThrowableId = grenadeThrowableId;
            snapshot.grenadeFuseTicks = grenadeFuseTicks; snapshot.grenadePower = grenadePower;
            snapshot.grenadeAngle = grenadeAngle; snapshot.grenadeLaunchMode = grenadeLaunchMode;
            snapshot.grenadeYaw = grenadeYaw; snapshot.grenadePitch = grenadePitch; snapshot.grenadeCount = grenadeCount;
            snapshot.pending = pending; snapshot.ownerBypass = ownerBypass;
            snapshot.breakProtection = breakProtection; snapshot.redstoneBypass = redstoneBypass;
            snapshot.normalize();
            return snapshot;
        }

        /**
         * Copies the editable settings back from a snapshot. Identity, position, owner, revision,
         * password salt and hash, timestamps and pending state stay unchanged. Effects are
         * replaced with copies, skipping nulls.
         */
        void apply(BoobyTrapSnapshot snapshot) {
            displayName = snapshot.displayName; type = snapshot.type;
            triggerMode = snapshot.triggerMode;
            enabled = snapshot.enabled; armed = snapshot.armed;
            passwordMode = snapshot.passwordMode;
            caseSensitive = snapshot.caseSensitive; entranceMode = snapshot.entranceMode;
            exitPolicy = snapshot.exitPolicy; closeMode = snapshot.closeMode;
            autoCloseSeconds = snapshot.autoCloseSeconds; maxAttempts = snapshot.maxAttempts;
            attemptWindowSeconds = snapshot.attemptWindowSeconds; lockoutSeconds = snapshot.lockoutSeconds;
            failureAction = snapshot.failureAction; failureDamage = snapshot.failureDamage;
            failureExplosionPower = snapshot.failureExplosionPower; failureBlockDamage = snapshot.failureBlockDamage;
            failureFire = snapshot.failureFire; failureRemovesTrap = snapshot.failureRemovesTrap;
            explosionPower = snapshot.explosionPower; explosionBlockDamage = snapshot.explosionBlockDamage;
            explosionFire = snapshot.explosionFire; oneShot = snapshot.oneShot;
            cooldownSeconds = snapshot.cooldownSeconds; removeBlockAfterTrigger = snapshot.removeBlockAfterTrigger;
            delayTicks = snapshot.delayTicks; warningSound = snapshot.warningSound;
            warningParticles = snapshot.warningParticles; knockbackEnabled = snapshot.knockbackEnabled;
            knockbackTarget = snapshot.knockbackTarget; knockbackHorizontal = snapshot.knockbackHorizontal;
            knockbackVertical = snapshot.knockbackVertical; effectRadius = snapshot.effectRadius;
            effectTarget = snapshot.effectTarget; effectParticles = snapshot.effectParticles;
            potionEffects.clear(); for (BoobyTrapEffectSnapshot effect : snapshot.potionEffects) if (effect != null) potionEffects.add(effect.copy());
            grenadeThrowableId = snapshot.grenadeThrowableId;
            grenadeFuseTicks = snapshot.grenadeFuseTicks; grenadePower = snapshot.grenadePower;
            grenadeAngle = snapshot.grenadeAngle; grenadeLaunchMode = snapshot.grenadeLaunchMode;
            grenadeYaw = snapshot.grenadeYaw; grenadePitch = snapshot.grenadePitch;
            grenadeCount = snapshot.grenadeCount; ownerBypass = snapshot.ownerBypass;
            breakProtection = snapshot.breakProtection; redstoneBypass = snapshot.redstoneBypass;
        }

        /**
         * Writes every field, passing strings through safe so null becomes empty text. Anchors are
         * written as numbered pairs counted by AnchorCount.
         */
        class_2487 save(class_2487 tag) {
            tag.method_25927("Id", id); tag.method_10582("Dimension", safe(dimensionId));
            tag.method_10544("PrimaryPos", primaryPos); tag.method_10569("AnchorCount", anchorPositions.size());
            for (int index = 0; index < anchorPositions.size(); index++) {
                tag.method_10544("AnchorPos" + index, anchorPositions.get(index));
                // Block ids pair with anchors by index. A missing block id for an anchor is
                // written as empty text.
                tag.method_10582("AnchorBlock" + index, index < anchorBlockIds.size() ? safe(anchorBlockIds.get(index)) : "");
            }
            tag.method_10569("Revision", revision); tag.method_10544("CreatedAt", createdAt); tag.method_10544("UpdatedAt", updatedAt);
            tag.method_10582("Name", safe(displayName)); tag.method_10582("BlockName", safe(blockName));
            tag.method_10569("Type", type); tag.method_10569("TriggerMode", triggerMode);
            tag.method_10556("Enabled", enabled); tag.method_10556("Armed", armed);
            tag.method_25927("Owner", ownerUuid); tag.method_10582("PasswordSalt", safe(passwordSalt));
            tag.method_10582("PasswordHash", safe(passwordHash)); tag.method_10569("PasswordMode", passwordMode);
            tag.method_10556("CaseSensitive", caseSensitive);
            tag.method_10569("EntranceMode", entranceMode); tag.method_10569("ExitPolicy", exitPolicy);
            tag.method_10569("CloseMode", closeMode); tag.method_10569("AutoCloseSeconds", autoCloseSeconds);
            tag.method_10569("MaxAttempts", maxAttempts); tag.method_10569("AttemptWindowSeconds", attemptWindowSeconds);
            tag.method_10569("LockoutSeconds", lockoutSeconds); tag.method_10569("FailureAction", failureAction);
            tag.method_10548("FailureDamage", failureDamage); tag.method_10548("FailureExplosionPower", failureExplosionPower);
            tag.method_10556("FailureBlockDamage", failureBlockDamage); tag.method_10556("FailureFire", failureFire); tag.method_10556("FailureRemovesTrap", failureRemovesTrap);
            tag.method_10548("ExplosionPower", explosionPower); tag.method_10556("ExplosionBlockDamage", explosionBlockDamage);
            tag.method_10556("ExplosionFire", explosionFire);
            tag.method_10556("OneShot", oneShot); tag.method_10569("CooldownSeconds", cooldownSeconds);
            tag.method_10556("RemoveBlockAfterTrigger", removeBlockAfterTrigger);
            tag.method_10569("DelayTicks", delayTicks); tag.method_10556("WarningSound", warningSound);
            tag.method_10556("WarningParticles", warningParticles); tag.method_10556("KnockbackEnabled", knockbackEnabled);
            tag.method_10569("KnockbackTarget", knockbackTarget); tag.method_10548("KnockbackHorizontal", knockbackHorizontal);
            tag.method_10548("KnockbackVertical", knockbackVertical); tag.method_10548("EffectRadius", effectRadius);
            tag.method_10569("EffectTarget", effectTarget); tag.method_10556("EffectParticles", effectParticles);
            // Each effect gets its own compound PotionEffectN. load reads back at most 8.
            tag.method_10569("PotionEffectCount", potionEffects.size());
            for (int i = 0; i < potionEffects.size(); i++) {
                BoobyTrapEffectSnapshot effect = potionEffects.get(i);
                class_2487 e = new class_2487();
                e.method_10582("Id", effect.effectId); e.method_10569("DurationTicks", effect.durationTicks); e.method_10569("Amplifier", effect.amplifier);
                tag.method_10566("PotionEffect" + i, e);
            }
            tag.method_10582("GrenadeThrowableId", safe(grenadeThrowableId));
            tag.method_10569("GrenadeFuseTicks", grenadeFuseTicks); tag.method_10548("GrenadePower", grenadePower);
            tag.method_10548("GrenadeAngle", grenadeAngle); tag.method_10569("GrenadeLaunchMode", grenadeLaunchMode);
            tag.method_10548("GrenadeYaw", grenadeYaw); tag.method_10548("GrenadePitch", grenadePitch);
            tag.method_10569("GrenadeCount", grenadeCount); tag.method_10556("Pending", pending);
            tag.method_10544("PendingDueTick", pendingDueTick); tag.method_25927("PendingTrigger", pendingTriggerUuid); tag.method_10569("PendingFace", pendingFace);
            tag.method_10556("OwnerBypass", ownerBypass); tag.method_10556("BreakProtection", breakProtection); tag.method_10556("RedstoneBypass", redstoneBypass);
            return tag;
        }

        /**
         * Returns null when the Id or Owner UUID is missing or any read throws, so loadData drops
         * the entry. Keys read without a presence check fall back to the tag getter's default.
         * Keys checked with a type argument fall back to the field's usual default.
         */
        static TrapRecord load(class_2487 tag) {
            if (!tag.method_25928("Id") || !tag.method_25928("Owner")) return null;
            try {
                TrapRecord r = new TrapRecord();
                r.id = tag.method_25926("Id"); r.dimensionId = tag.method_10558("Dimension");
                r.primaryPos = tag.method_10537("PrimaryPos");
                // Accepts at most 8 anchors. A stored count of 12 keeps AnchorPos0..7.
                int anchorCount = Math.max(0, Math.min(8, tag.method_10550("AnchorCount")));
                for (int i = 0; i < anchorCount; i++) { r.anchorPositions.add(tag.method_10537("AnchorPos" + i)); r.anchorBlockIds.add(tag.method_10558("AnchorBlock" + i)); }
                // Records stored without anchors get primaryPos as their single anchor, so the
                // position and chunk indexes can still reach them.
                if (r.anchorPositions.isEmpty()) { r.anchorPositions.add(r.primaryPos); r.anchorBlockIds.add(tag.method_10558("BlockName")); }
                // Revision is at least 1 and createdAt at least 0. updatedAt is raised to
                // createdAt if it is older: CreatedAt 500 with UpdatedAt 200 loads as 500 for
                // both.
                r.revision = Math.max(1, tag.method_10550("Revision"));
                r.createdAt = Math.max(0L, tag.method_10537("CreatedAt"));
                r.updatedAt = Math.max(r.createdAt, tag.method_10537("UpdatedAt"));
                r.displayName = tag.method_10558("Name"); r.blockName = tag.method_10558("BlockName");
                r.type = tag.method_10550("Type");
                r.triggerMode = tag.method_10573("TriggerMode", 3) ? tag.method_10550("TriggerMode") : 0;
                r.enabled = tag.method_10577("Enabled"); r.armed = tag.method_10577("Armed");
                r.ownerUuid = tag.method_25926("Owner");
                r.passwordSalt = limit(tag.method_10558("PasswordSalt"), 64);
                r.passwordHash = limit(tag.method_10558("PasswordHash"), 128);
                r.passwordMode = tag.method_10550("PasswordMode");
                r.caseSensitive = tag.method_10573("CaseSensitive", 1) ? tag.method_10577("CaseSensitive") : true;
                r.entranceMode = tag.method_10550("EntranceMode"); r.exitPolicy = tag.method_10550("ExitPolicy");
                r.closeMode = tag.method_10550("CloseMode"); r.autoCloseSeconds = tag.method_10550("AutoCloseSeconds");
                r.maxAttempts = tag.method_10550("MaxAttempts"); r.attemptWindowSeconds = tag.method_10550("AttemptWindowSeconds");
                r.lockoutSeconds = tag.method_10550("LockoutSeconds"); r.failureAction = tag.method_10550("FailureAction");
                r.failureDamage = tag.method_10583("FailureDamage"); r.failureExplosionPower = tag.method_10583("FailureExplosionPower");
                r.failureBlockDamage = tag.method_10577("FailureBlockDamage"); r.failureFire = tag.method_10577("FailureFire"); r.failureRemovesTrap = tag.method_10577("FailureRemovesTrap");
                r.explosionPower = tag.method_10583("ExplosionPower");
                r.explosionBlockDamage = tag.method_10573("ExplosionBlockDamage", 1) ? tag.method_10577("ExplosionBlockDamage") : true;
                r.explosionFire = tag.method_10577("ExplosionFire");
                r.oneShot = tag.method_10573("OneShot", 1) ? tag.method_10577("OneShot") : true;
                r.cooldownSeconds = tag.method_10550("CooldownSeconds"); r.removeBlockAfterTrigger = tag.method_10577("RemoveBlockAfterTrigger");
                // Without a stored delay, type 3 defaults to 60 ticks and every other type to 0.
                r.delayTicks = tag.method_10573("DelayTicks", 3) ? tag.method_10550("DelayTicks") : (r.type == 3 ? 60 : 0);
                r.warningSound = tag.method_10573("WarningSound", 1) ? tag.method_10577("WarningSound") : true;
                r.warningParticles = tag.method_10573("WarningParticles", 1) ? tag.method_10577("WarningParticles") : true;
                r.knockbackEnabled = tag.method_10577("KnockbackEnabled"); r.knockbackTarget = tag.method_10550("KnockbackTarget");
                r.knockbackHorizontal = tag.method_10573("KnockbackHorizontal", 5) ? tag.method_10583("KnockbackHorizontal") : 1.8F;
                r.knockbackVertical = tag.method_10573("KnockbackVertical", 5) ? tag.method_10583("KnockbackVertical") : 0.8F;
                r.effectRadius = tag.method_10573("EffectRadius", 5) ? tag.method_10583("EffectRadius") : 6.0F;
                r.effectTarget = tag.method_10550("EffectTarget");
                r.effectParticles = tag.method_10573("EffectParticles", 1) ? tag.method_10577("EffectParticles") : true;
                // At most 8 effects are read. Non-compound entries are skipped, so the list can be
                // shorter than the stored count. Each effect is normalized on its own.
                int effectCount = Math.max(0, Math.min(8, tag.method_10550("PotionEffectCount")));
                for (int i = 0; i < effectCount; i++) {
                    String key = "PotionEffect" + i;
                    if (!tag.method_10573(key, COMPOUND_TAG)) continue;
                    class_2487 e = tag.method_10562(key);
                    BoobyTrapEffectSnapshot effect = new BoobyTrapEffectSnapshot();
                    effect.effectId = e.method_10558("Id"); effect.durationTicks = e.method_10550("DurationTicks"); effect.amplifier = e.method_10550("Amplifier");
                    effect.normalize(); r.potionEffects.add(effect);
                }
                // Truncated to 128 characters. Blank values take the same default as the field
                // initializer.
                r.grenadeThrowableId = limit(tag.method_10558("GrenadeThrowableId"), 128);
                if (r.grenadeThrowableId.isBlank()) r.grenadeThrowableId = "lrtactical:m67";
                r.grenadeFuseTicks = tag.method_10573("GrenadeFuseTicks", 3) ? tag.method_10550("GrenadeFuseTicks") : 100;
                r.grenadePower = tag.method_10573("GrenadePower", 5) ? tag.method_10583("GrenadePower") : 1.1F;
                r.grenadeAngle = tag.method_10573("GrenadeAngle", 5) ? tag.method_10583("GrenadeAngle") : 65.0F;
                r.grenadeLaunchMode = tag.method_10550("GrenadeLaunchMode"); r.grenadeYaw = tag.method_10583("GrenadeYaw"); r.grenadePitch = tag.method_10583("GrenadePitch");
                r.grenadeCount = tag.method_10573("GrenadeCount", 3) ? tag.method_10550("GrenadeCount") : 1;
                r.pending = tag.method_10577("Pending"); r.pendingDueTick = tag.method_10537("PendingDueTick");
                // Older saves stored the pending trigger under "PendingPlayer".
                if (tag.method_25928("PendingTrigger")) r.pendingTriggerUuid = tag.method_25926("PendingTrigger");
                else if (tag.method_25928("PendingPlayer")) r.pendingTriggerUuid = tag.method_25926("PendingPlayer");
                r.pendingFace = tag.method_10573("PendingFace", 3) ? tag.method_10550("PendingFace") : -1;
                r.ownerBypass = tag.method_10573("OwnerBypass", 1) ? tag.method_10577("OwnerBypass") : true;
                r.breakProtection = tag.method_10577("BreakProtection"); r.redstoneBypass = tag.method_10577("RedstoneBypass");
                // Round trip through snapshot and apply so every editable field passes the
                // snapshot's normalize rules. Fields outside the snapshot keep the values clamped
                // above.
                BoobyTrapSnapshot normalized = r.snapshot(); r.apply(normalized);
                return r;
            } catch (RuntimeException ignored) { return null; }
        }

        /**
         * Maps null to empty text and cuts to maxLength. A 70-character salt keeps its first 64
         * characters.
         */
        private static String limit(String value, int maxLength) {
            String safe = value == null ? "" : value;
            return safe.length() <= maxLength ? safe : safe.substring(0, maxLength);
        }
    }
}
