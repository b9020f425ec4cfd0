/*
 * Runs server-side booby traps that are bound to blocks. It validates and saves trap
 * configurations, answers list, marker and editor requests, and reacts to block use, stepping,
 * breaking, explosions and neighbour updates. Persistent settings live in BoobyTrapSavedData
 * records, fetched by id or found by dimension and packed block position. Short-lived state sits
 * in the static maps here: password challenges, failure counters, open door sessions, cooldowns,
 * scheduled detonations, grenade follow-up effects and step contacts. tickServer must run every
 * server tick to sweep expired authentication, restore saved countdowns once, fire due detonations
 * and grenade effects, and close doors. clearRuntime drops the in-memory state, so the saved
 * pending flag on each record is what carries a countdown across it.
 */
package net.lorvifen.tacznpcfire;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.lorvifen.tacznpcfire.network.BoobyTrapPackets;
import net.lorvifen.warfare.fabric.event.BlockEvent;
import net.lorvifen.warfare.fabric.event.EntityTickEvent;
import net.lorvifen.warfare.fabric.event.ExplosionEvent;
import net.lorvifen.warfare.fabric.event.PlayerInteractEvent;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2743;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3908;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class BoobyTrapService {
    /**
     * Rows per list page. It also caps how many targets mutateMany reads from one request.
     */
    public static final int PAGE_SIZE = 8;
    /**
     * Block radius passed to data.nearby, together with the sender's floored coordinates, when
     * collecting markers.
     */
    public static final int MARKER_RADIUS = 64;
    /**
     * nearby may return up to 2_048 candidates, and markers keeps at most 1_024 of those that pass
     * the loaded and valid checks, so skipped unloaded or broken traps do not shrink the list
     * below what is available.
     */
    public static final int MAX_MARKERS = 1_024;
    private static final int MARKER_CANDIDATE_LIMIT = 2_048;
    /**
     * Squared distances compared against distanceSq, which measures to the block centre. 144 means
     * 12 blocks for opening or creating; USE_DISTANCE_SQ of 64 means 8 blocks for a password
     * answer.
     */
    private static final double EDIT_DISTANCE_SQ = 12.0D * 12.0D;
    private static final double USE_DISTANCE_SQ = 8.0D * 8.0D;
    /**
     * A password challenge lives 30 × 20 = 600 ticks from the tick it is issued.
     */
    private static final long CHALLENGE_TICKS = 30L * 20L;
    /**
     * cleanExpiredAuthentication runs once every 20 calls of tickServer, and each of its sweeps is
     * handed a budget of 64.
     */
    private static final int AUTH_CLEANUP_INTERVAL_TICKS = 20;
    private static final int AUTH_CLEANUP_BUDGET = 64;
    /**
     * Counts tickServer calls since the last sweep. It resets to 0 on reaching the interval and in
     * clearRuntime.
     */
    private static int authCleanupTicks;
    /**
     * One challenge per player and trap, walked in insertion order by BoobyTrapAuthCleanup.sweep.
     * It is replaced on every new prompt or wrong answer, and removed on success, expiry, distance
     * failure or a triggered failure.
     */
    private static final LinkedHashMap<PlayerTrapKey, PendingChallenge> CHALLENGES = new LinkedHashMap<>();
    /**
     * Wrong password attempts per player and trap. The entry is kept after a triggered failure so
     * its lockout still applies, and removed on success or by the sweep.
     */
    private static final LinkedHashMap<PlayerTrapKey, FailureState> FAILURES = new LinkedHashMap<>();
    /**
     * Doors currently held open, keyed by trap id. An entry here also stops onNeighborNotify from
     * forcing that door shut.
     */
    private static final Map<UUID, OpenSession> OPEN_SESSIONS = new HashMap<>();
    /**
     * Per trap, the game tick of the trap's level before which activateAction ignores it.
     */
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();
    /**
     * Ordered by due tick. It may hold stale entries, which tickPendingDetonations skips because
     * only the instance stored in PENDING_BY_TRAP counts.
     */
    private static final PriorityQueue<PendingDetonation> PENDING_QUEUE =
            new PriorityQueue<>(Comparator.comparingLong(pending -> pending.dueTick));
    /**
     * The live detonation of each trap. There is at most one per trap because scheduleDetonation
     * unschedules first.
     */
    private static final Map<UUID, PendingDetonation> PENDING_BY_TRAP = new HashMap<>();
    /**
     * Follow-up knockback and potion effects for each launched grenade, keyed by the grenade's
     * UUID.
     */
    private static final Map<UUID, PendingGrenadeEffect> GRENADE_EFFECTS = new HashMap<>();
    /**
     * Last block each living entity stood on. Weak keys let entities that are no longer referenced
     * drop out on their own.
     */
    private static final Map<class_1309, StepContact> STEP_CONTACTS = new WeakHashMap<>();
    /**
     * Set once initializePending has rebuilt the queue from saved records. clearRuntime resets it
     * so the next tick reloads them.
     */
    private static boolean pendingInitialized;

    private BoobyTrapService() {
    }

    /**
     * Builds the editor snapshot for the block the sender clicked. The request is refused unless
     * the sender can manage traps, the dimension matches the sender's own level, the block centre
     * is within 12 blocks, and state.method_26215() is false. An existing trap is returned with
     * refreshed availability. Otherwise the result is an unsaved draft with a fresh id, owned by
     * the sender.
     */
    public static BoobyTrapSnapshot openAt(
            class_3222 sender,
            String requestedDimension,
            long requestedPosition
    ) {
        if (!canManage(sender)) {
            deny(sender, "message.tacznpcfire.booby_trap.held_required");
            return null;
        }
        class_3218 level = sender.method_51469();
        String dimensionId = levelId(level);
        if (!dimensionId.equals(requestedDimension)) {
            deny(sender, "message.tacznpcfire.booby_trap.invalid_target");
            return null;
        }
        class_2338 pos = blockPos(requestedPosition);
        if (distanceSq(sender, pos) > EDIT_DISTANCE_SQ) {
            deny(sender, "message.tacznpcfire.booby_trap.too_far");
            return null;
        }
        class_2680 state = level.method_8320(pos);
        if (state.method_26215()) {
            deny(sender, "message.tacznpcfire.booby_trap.invalid_target");
            return null;
        }
        BoobyTrapSavedData data = BoobyTrapSavedData.get(level);
        BoobyTrapSavedData.TrapRecord existing = data.find(dimensionId, requestedPosition);
        long canonicalPosition = canonicalPosition(level, pos);
        // Example: a door registered from its lower half at y 64 is still found when its upper
        // half at y 65 is clicked, because this second lookup uses the canonical y 64.
        if (existing == null && canonicalPosition != requestedPosition) {
            existing = data.find(dimensionId, canonicalPosition);
        }
        if (existing != null) {
            return withAvailability(level, existing.snapshot());
        }
        BoobyTrapSnapshot draft = new BoobyTrapSnapshot();
        draft.id = UUID.randomUUID();
        draft.dimensionId = dimensionId;
        draft.primaryPos = canonicalPosition(level, pos);
        draft.ownerUuid = sender.method_5667();
        draft.blockName = blockId(level.method_8320(blockPos(draft.primaryPos)));
        draft.displayName = defaultName(state);
        draft.availableTypes = BoobyTrapTypePolicy.availableTypes(
                isDoor(state), isContainer(level, pos), LrtThrowableBridge.isAvailable()
        );
        draft.availableThrowableIds.addAll(LrtThrowableBridge.availableThrowableIds());
        // Picks the starting preset: 0 for a door, 2 when isContainer finds a provider, and 1
        // otherwise. A door that also yields a provider still gets 0 because the door test comes
        // first.
        int preferredType = isDoor(state)
                ? 0
                : (isContainer(level, pos)
                ? 2
                : 1);
        BoobyTrapTypePolicy.applyPreset(draft, preferredType);
        // Unsaved with revision 0. save treats any id without a stored record as a creation,
        // whatever revision comes back with it.
        draft.persisted = false;
        draft.revision = 0;
        draft.normalize();
        return draft;
    }

    /**
     * Loads a trap by id for editing, looking it up in the data of the sender's own level. If the
     * trap's dimension is not among the server's levels, the stored snapshot is returned without
     * refreshed available types.
     */
    public static BoobyTrapSnapshot openExisting(class_3222 sender, UUID id) {
        if (!canManage(sender)) {
            deny(sender, "message.tacznpcfire.booby_trap.held_required");
            return null;
        }
        BoobyTrapSavedData.TrapRecord record =
                BoobyTrapSavedData.get(sender.method_51469()).get(id);
        if (record == null) {
            deny(sender, "message.tacznpcfire.booby_trap.not_found");
            return null;
        }
        class_3218 level = findLevel(sender.method_51469().method_8503(), record.dimensionId);
        return level == null ? record.snapshot() : withAvailability(level, record.snapshot());
    }

    /**
     * Validates and stores an edited snapshot, returning a failure with a message key at the first
     * failed check. Changes go into existing.copy() or a new record, and data.put runs only after
     * every check passes. An existing trap must carry the current revision; a new one must be in
     * the sender's level and within 12 blocks. On success the revision is bumped and any countdown
     * is cleared.
     */
    public static SaveResult save(class_3222 sender, BoobyTrapSnapshot incoming) {
        if (!canManage(sender) || incoming == null) {
            return SaveResult.failure("message.tacznpcfire.booby_trap.held_required");
        }
        // normalize and the availability overwrite below act on the copy() result, not on the
        // object the caller passed.
        BoobyTrapSnapshot snapshot = incoming.copy();
        snapshot.normalize();

        class_3218 sourceLevel = sender.method_51469();
        BoobyTrapSavedData data = BoobyTrapSavedData.get(sourceLevel);
        BoobyTrapSavedData.TrapRecord existing = data.get(snapshot.id);
        boolean creating = existing == null;
        // Example: a client that opened revision 3 while another save moved the record to 4 is
        // refused here and has to reopen the trap.
        if (!creating && snapshot.revision != existing.revision) {
            return SaveResult.failure("message.tacznpcfire.booby_trap.revision_conflict");
        }

        class_3218 targetLevel = findLevel(sourceLevel.method_8503(), snapshot.dimensionId);
        if (targetLevel == null) {
            return SaveResult.failure("message.tacznpcfire.booby_trap.dimension_missing");
        }
        // An existing trap keeps its stored position, so a snapshot cannot move it to another
        // block.
        class_2338 targetPos = blockPos(creating ? snapshot.primaryPos : existing.primaryPos);
        // The same-level and distance rules apply only when creating. A stored trap can be edited
        // from anywhere, even another dimension.
        if (creating && (targetLevel != sourceLevel
                || distanceSq(sender, targetPos) > EDIT_DISTANCE_SQ)) {
            return SaveResult.failure("message.tacznpcfire.booby_trap.too_far");
        }
        class_2680 state = targetLevel.method_8320(targetPos);
        if (state.method_26215()) {
            return SaveResult.failure("message.tacznpcfire.booby_trap.invalid_target");
        }
        // Available types and throwable ids are recomputed from the server's view of the block,
        // replacing whatever came in with the snapshot.
        snapshot.availableTypes = BoobyTrapTypePolicy.availableTypes(
                isDoor(state), isContainer(targetLevel, targetPos), LrtThrowableBridge.isAvailable()
        );
        snapshot.availableThrowableIds.clear();
        snapshot.availableThrowableIds.addAll(LrtThrowableBridge.availableThrowableIds());
        // Type 0 needs a door and type 2 needs a block that yields a provider. Both are checked
        // against the block as it is now, not when the draft was made.
        if (snapshot.type == 0 && !isDoor(state)) {
            return SaveResult.failure("message.tacznpcfire.booby_trap.door_required");
        }
        if (snapshot.type == 2
                && !isContainer(targetLevel, targetPos)) {
            return SaveResult.failure("message.tacznpcfire.booby_trap.container_required");
        }
        // BoobyTrapTypePolicy.requirementError returns an empty string when the snapshot meets its
        // type's remaining rules.
        String requirementError = BoobyTrapTypePolicy.requirementError(snapshot);
        if (!requirementError.isEmpty()) {
            return SaveResult.failure(requirementError);
        }
        for (BoobyTrapEffectSnapshot effect : snapshot.potionEffects) {
            if (!validEffect(effect)) {
                return SaveResult.failure("message.tacznpcfire.booby_trap.invalid_effect");
            }
        }

        BoobyTrapSavedData.TrapRecord record =
                creating ? new BoobyTrapSavedData.TrapRecord() : existing.copy();
        // A null password change counts as no change.
        String passwordChange = snapshot.passwordChange == null
                ? "" : snapshot.passwordChange;
        // The stored hash was made under the old mode and case setting. Changing either on a
        // password type without supplying a new password is therefore refused, instead of keeping
        // a hash that verify would check under different settings.
        if (!creating
                && BoobyTrapSnapshot.isPasswordType(snapshot.type)
                && passwordChange.isEmpty()
                && (snapshot.passwordMode != existing.passwordMode
                || snapshot.caseSensitive != existing.caseSensitive)) {
            return SaveResult.failure(
                    "message.tacznpcfire.booby_trap.password_reset_required"
            );
        }
        // clearPassword wipes the hash first. A password change in the same save then replaces it,
        // and a password type with neither ends at the password_required check below.
        if (snapshot.clearPassword) {
            record.passwordSalt = "";
            record.passwordHash = "";
        }
        if (!passwordChange.isEmpty()) {
            try {
                BoobyTrapPassword.PasswordHash hashed = BoobyTrapPassword.hash(
                        passwordChange, snapshot.passwordMode, snapshot.caseSensitive
                );
                record.passwordSalt = hashed.saltBase64();
                record.passwordHash = hashed.hashBase64();
            } catch (IllegalArgumentException exception) {
                return SaveResult.failure("message.tacznpcfire.booby_trap.invalid_password");
            }
        }
        if (BoobyTrapSnapshot.isPasswordType(snapshot.type)
                && (record.passwordSalt.isBlank() || record.passwordHash.isBlank())) {
            return SaveResult.failure("message.tacznpcfire.booby_trap.password_required");
        }

        // Wall-clock milliseconds, used only for createdAt and updatedAt. All runtime timing uses
        // game ticks.
        long now = System.currentTimeMillis();
        if (creating) {
            record.id = snapshot.id;
            record.dimensionId = snapshot.dimensionId;
            // primaryPos is canonicalised again from targetPos, so a snapshot naming an upper door
            // half is stored at the lower half.
            record.primaryPos = canonicalPosition(targetLevel, targetPos);
            record.ownerUuid = sender.method_5667();
            record.createdAt = now;
            record.revision = 1;
        } else {
            record.revision++;
        }
        record.updatedAt = now;
        record.blockName = blockId(targetLevel.method_8320(blockPos(record.primaryPos)));
        record.apply(snapshot);
        // The pending fields are reset after apply, so saving a trap cancels any countdown it had
        // running.
        record.pending = false;
        record.pendingDueTick = 0L;
        record.pendingTriggerUuid = new UUID(0L, 0L);
        record.pendingFace = -1;
        // Anchors are rebuilt from the world now, and every one must be free. If any anchor is
        // already registered to another trap the save fails before data.put, so save never lets
        // two traps share a block.
        rebuildAnchors(targetLevel, record);
        for (Long anchor : record.anchorPositions) {
            BoobyTrapSavedData.TrapRecord occupied = anchor == null
                    ? null : data.find(record.dimensionId, anchor.longValue());
            if (occupied != null && !occupied.id.equals(record.id)) {
                return SaveResult.failure("message.tacznpcfire.booby_trap.target_registered");
            }
        }
        data.put(record);
        // The trap's settings may have changed, so door sessions, cooldowns and scheduled
        // detonations from the old configuration are dropped. Challenges and failure counts are
        // left in place.
        OPEN_SESSIONS.remove(record.id);
        COOLDOWNS.remove(record.id);
        unschedule(record.id);
        // deny only sends a translated chat line, so it reports success here as well.
        deny(sender, "message.tacznpcfire.booby_trap.saved");
        return SaveResult.success(
                withAvailability(targetLevel, record.snapshot()),
                "message.tacznpcfire.booby_trap.saved"
        );
    }

    /**
     * Returns one page of the trap list, newest first, filtered by a case-insensitive substring.
     * The search is cut to 64 characters before lowercasing. Example: 17 matches give (17 + 7) / 8
     * = 3 pages, and a request for page 5 is clamped to page 2, which holds only index 16. With no
     * matches there is still one page, page 0, with no entries.
     */
    public static PageData page(class_3222 sender, int requestedPage, String requestedSearch) {
        if (!canManage(sender)) {
            // Without management rights the result is an empty page 0 of 1, never null.
            return new PageData(0, 1, "", List.of());
        }
        String search = bounded(requestedSearch, 64).toLowerCase(Locale.ROOT);
        BoobyTrapSavedData data = BoobyTrapSavedData.get(sender.method_51469());
        List<BoobyTrapSavedData.TrapRecord> filtered = data.newestFirst().stream()
                .filter(record -> matchesSearch(record, search))
                .toList();
        int totalPages = Math.max(1, (filtered.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.max(0, Math.min(totalPages - 1, requestedPage));
        int from = page * PAGE_SIZE;
        int to = Math.min(filtered.size(), from + PAGE_SIZE);
        List<BoobyTrapListEntry> entries = new ArrayList<>();
        MinecraftServer server = sender.method_51469().method_8503();
        for (int index = from; index < to; index++) {
            BoobyTrapSavedData.TrapRecord record = filtered.get(index);
            class_3218 level = findLevel(server, record.dimensionId);
            // Each row's status is computed against the trap's own level. That level is null when
            // its dimension is absent, which reads as status 2.
            int status = status(level, record);
            entries.add(new BoobyTrapListEntry(
                    record.id,
                    record.displayName,
                    record.blockName,
                    record.dimensionId,
                    record.primaryPos,
                    record.type,
                    record.enabled,
                    record.armed,
                    record.revision,
                    status
            ));
        }
        return new PageData(page, totalPages, search, List.copyOf(entries));
    }

    /**
     * Lists outlines of traps near the sender in the sender's own dimension. Only traps whose
     * anchors are all loaded and still hold their recorded blocks are included.
     */
    public static MarkerData markers(class_3222 sender) {
        if (!canManage(sender)) {
            return new MarkerData("", List.of());
        }
        class_3218 level = sender.method_51469();
        String dimensionId = levelId(level);
        BoobyTrapSavedData data = BoobyTrapSavedData.get(level);
        List<BoobyTrapSavedData.TrapRecord> candidates = data.nearby(
                dimensionId,
                (int) Math.floor(sender.method_23317()),
                (int) Math.floor(sender.method_23318()),
                (int) Math.floor(sender.method_23321()),
                MARKER_RADIUS,
                MARKER_CANDIDATE_LIMIT
        );
        List<BoobyTrapMarkerSnapshot> markers = new ArrayList<>();
        for (BoobyTrapSavedData.TrapRecord record : candidates) {
            if (markers.size() >= MAX_MARKERS) {
                break;
            }
            if (anchorsLoaded(level, record) && anchorsValid(level, record)) {
                markers.add(new BoobyTrapMarkerSnapshot(record.primaryPos, record.anchorPositions));
            }
        }
        return new MarkerData(dimensionId, List.copyOf(markers));
    }

    /**
     * Single-trap form of mutateMany, which also does the permission check.
     */
    public static PageData mutate(
            class_3222 sender,
            int action,
            UUID id,
            int revision,
            int page,
            String search
    ) {
        return mutateMany(
                sender,
                action,
                List.of(new BoobyTrapMutationTarget(id, revision)),
                page,
                search
        );
    }

    /**
     * Removes traps, and for action 1 also destroys their blocks, then returns the refreshed page.
     * All targets are checked first: a missing record, a revision mismatch or, for action 1, a
     * missing level or unloaded anchor aborts the whole request before anything changes. Null
     * entries are skipped and a repeated id counts once.
     */
    public static PageData mutateMany(
            class_3222 sender,
            int action,
            List<BoobyTrapMutationTarget> targets,
            int page,
            String search
    ) {
        if (!canManage(sender)) {
            deny(sender, "message.tacznpcfire.booby_trap.held_required");
            return page(sender, page, search);
        }
        BoobyTrapSavedData data = BoobyTrapSavedData.get(sender.method_51469());
        List<BoobyTrapSavedData.TrapRecord> records = new ArrayList<>();
        Map<UUID, class_3218> levels = new HashMap<>();
        Set<UUID> seen = new LinkedHashSet<>();
        // Example: a request with 12 targets has only its first 8 considered.
        List<BoobyTrapMutationTarget> boundedTargets = targets == null
                ? List.of()
                : targets.subList(0, Math.min(targets.size(), PAGE_SIZE));
        for (BoobyTrapMutationTarget target : boundedTargets) {
            if (target == null || target.id() == null || !seen.add(target.id())) {
                continue;
            }
            BoobyTrapSavedData.TrapRecord record = data.get(target.id());
            if (record == null) {
                deny(sender, "message.tacznpcfire.booby_trap.not_found");
                return page(sender, page, search);
            }
            if (record.revision != target.revision()) {
                deny(sender, "message.tacznpcfire.booby_trap.revision_conflict");
                return page(sender, page, search);
            }
            if (action == 1) {
                class_3218 targetLevel = findLevel(sender.method_51469().method_8503(), record.dimensionId);
                if (targetLevel == null || !anchorsLoaded(targetLevel, record)) {
                    deny(sender, "message.tacznpcfire.booby_trap.chunk_unloaded");
                    return page(sender, page, search);
                }
                levels.put(record.id, targetLevel);
            }
            records.add(record);
        }
        if (records.isEmpty()) {
            return page(sender, page, search);
        }
        for (BoobyTrapSavedData.TrapRecord record : records) {
            data.remove(record.id);
            clearRuntime(record.id);
            if (action == 1) {
                class_3218 targetLevel = levels.get(record.id);
                // Anchors are deduplicated, and each goes to method_8650 only while it still holds
                // its recorded block, so an anchor since replaced by another block is left alone.
                Set<Long> unique = new LinkedHashSet<>(record.anchorPositions);
                for (Long anchor : unique) {
                    if (anchor != null && anchorMatches(targetLevel, record, anchor)) {
                        targetLevel.method_8650(blockPos(anchor), true);
                    }
                }
            }
        }
        deny(sender, action == 1
                ? "message.tacznpcfire.booby_trap.block_destroyed"
                : "message.tacznpcfire.booby_trap.removed");
        return page(sender, page, search);
    }

    /**
     * Handles main-hand block use. A core item always takes over the click: when the level's
     * field_9236 flag is true, it requests the editor for the clicked block, and on both sides the
     * event is cancelled. Without a core item, a registered, enabled and armed trap goes through
     * handleUse, and the event is cancelled only when that returns true.
     */
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!ServerAiSettings.allows(ServerAiPolicy.Feature.BOOBY_TRAPS)) {
            return;
        }
        if (event.getHand() != class_1268.field_5808) {
            return;
        }
        class_1657 player = event.getEntity();
        if (isCore(event.getItemStack())) {
            if (player.method_37908().field_9236) {
                class_2338 pos = event.getPos();
                TaczNpcFireNetwork.requestBoobyTrapEditor(levelId(player.method_37908()), pack(pos));
            }
            event.setCancellationResult(player.method_37908().field_9236
                    ? class_1269.field_5812
                    : class_1269.field_21466);
            event.setCanceled(true);
            return;
        }
        if (!(player instanceof class_3222 serverPlayer)
                || !(event.getLevel() instanceof class_3218 level)) {
            return;
        }
        BoobyTrapSavedData.TrapRecord record = BoobyTrapSavedData.get(level)
                .find(levelId(level), pack(event.getPos()));
        if (record == null) {
            return;
        }
        // A disabled or unarmed trap lets the click proceed normally. Only its owner or a manager
        // is told which of the two switches is off.
        if (!record.enabled || !record.armed) {
            if (isOwnerOrManager(player, record)) {
                player.method_7353(TaczNpcFireText.translatable(
                        "message.tacznpcfire.booby_trap.inactive",
                        record.enabled
                                ? TaczNpcFireText.translatable("screen.tacznpcfire.booby_trap.on")
                                : TaczNpcFireText.translatable("screen.tacznpcfire.booby_trap.off"),
                        record.armed
                                ? TaczNpcFireText.translatable("screen.tacznpcfire.booby_trap.on")
                                : TaczNpcFireText.translatable("screen.tacznpcfire.booby_trap.off")
                ), false);
            }
            return;
        }
        // The clicked block no longer matches what was recorded at registration, so the record is
        // removed together with its runtime state.
        if (!anchorMatches(level, record, pack(event.getPos()))) {
            BoobyTrapSavedData.get(level).remove(record.id);
            clearRuntime(record.id);
            return;
        }
        boolean handled = handleUse(serverPlayer, level, record, event.getFace());
        if (handled) {
            event.setCancellationResult(class_1269.field_21466);
            event.setCanceled(true);
        }
    }

    /**
     * Fires step-triggered action traps when a living entity arrives on a new block. A living
     * entity that fails the level or alive checks loses its step contact, so its next arrival
     * counts as new.
     */
    public static void onLivingTick(EntityTickEvent.Post event) {
        if (!ServerAiSettings.allows(ServerAiPolicy.Feature.BOOBY_TRAPS)) {
            return;
        }
        if (!(event.getEntity() instanceof class_1309 entity)
                || !(entity.method_37908() instanceof class_3218 level)
                || !entity.method_5805()) {
            if (event.getEntity() instanceof class_1309 exited) {
                STEP_CONTACTS.remove(exited);
            }
            return;
        }
        // Samples 0.2 below the feet. Example: an entity standing at y 64.0 gives floor(63.8) =
        // 63, the block under it.
        long feetPosition = packCoordinates(
                (int) Math.floor(entity.method_23317()),
                (int) Math.floor(entity.method_23318() - 0.2D),
                (int) Math.floor(entity.method_23321())
        );
        StepContact contact = new StepContact(levelId(level), feetPosition);
        // put returns the previous contact. An equal one means the entity is still on the same
        // block in the same dimension, so a trap fires once per arrival and not on every tick.
        if (contact.equals(STEP_CONTACTS.put(entity, contact))) {
            return;
        }
        BoobyTrapSavedData data = BoobyTrapSavedData.get(level);
        BoobyTrapSavedData.TrapRecord record = data.find(contact.dimensionId, contact.position);
        // Only enabled, armed action types with triggerMode 1 react to stepping. Mode 0 is the use
        // trigger handled in handleUse.
        if (record == null || !record.enabled || !record.armed
                || record.triggerMode != 1
                || !BoobyTrapTypePolicy.isActionType(record.type)) {
            return;
        }
        if (!anchorMatches(level, record, contact.position)) {
            data.remove(record.id);
            clearRuntime(record.id);
            return;
        }
        // Stepping has no clicked face, so field_11036 is passed as the trigger face.
        activateAction(entity, level, record, class_2350.field_11036);
    }

    /**
     * With breakProtection on, a breaker who is neither owner nor manager has the break cancelled,
     * gets a message and, as a class_3222, suffers the trap's failure action. Any other break of a
     * registered block deletes the trap.
     */
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!ServerAiSettings.allows(ServerAiPolicy.Feature.BOOBY_TRAPS)) {
            return;
        }
        if (!(event.getLevel() instanceof class_3218 level)) {
            return;
        }
        BoobyTrapSavedData data = BoobyTrapSavedData.get(level);
        BoobyTrapSavedData.TrapRecord record = data.find(levelId(level), pack(event.getPos()));
        if (record == null) {
            return;
        }
        class_1657 player = event.getPlayer();
        if (record.breakProtection && !isOwnerOrManager(player, record)) {
            event.setCanceled(true);
            player.method_7353(
                    TaczNpcFireText.translatable("message.tacznpcfire.booby_trap.break_protected"),
                    false
            );
            if (player instanceof class_3222 serverPlayer) {
                applyFailure(serverPlayer, level, record);
            }
            return;
        }
        data.remove(record.id);
        clearRuntime(record.id);
    }

    /**
     * Removes every trap whose block is in the explosion's affected list.
     */
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!ServerAiSettings.allows(ServerAiPolicy.Feature.BOOBY_TRAPS)) {
            return;
        }
        if (!(event.getLevel() instanceof class_3218 level)) {
            return;
        }
        class_1297 explosionSource = explosionSource(event);
        // When LrtThrowableBridge reports the source as a trap projectile that may not break
        // blocks, the list is emptied first. This spares the blocks and leaves any traps among
        // them registered.
        if (LrtThrowableBridge.isTrapProjectile(explosionSource)
                && !LrtThrowableBridge.mayBreakBlocks(explosionSource)) {
            event.getAffectedBlocks().clear();
        }
        BoobyTrapSavedData data = BoobyTrapSavedData.get(level);
        // A set, so a record found through several affected blocks is removed once.
        Set<UUID> remove = new LinkedHashSet<>();
        for (class_2338 pos : event.getAffectedBlocks()) {
            BoobyTrapSavedData.TrapRecord record = data.find(levelId(level), pack(pos));
            if (record != null) {
                remove.add(record.id);
            }
        }
        for (UUID id : remove) {
            data.remove(id);
            clearRuntime(id);
        }
    }

    /**
     * Keeps a door trap shut unless this service opened it. On a neighbour update at a registered
     * door trap that is enabled, armed, without redstoneBypass and without an open session, a
     * primary half reading open is closed again.
     */
    public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
        if (!ServerAiSettings.allows(ServerAiPolicy.Feature.BOOBY_TRAPS)) {
            return;
        }
        if (!(event.getLevel() instanceof class_3218 level)) {
            return;
        }
        BoobyTrapSavedData.TrapRecord record =
                BoobyTrapSavedData.get(level).find(levelId(level), pack(event.getPos()));
        if (record == null || record.type != 0
                || !record.enabled || !record.armed
                || record.redstoneBypass
                || OPEN_SESSIONS.containsKey(record.id)) {
            return;
        }
        if (!"true".equals(propertyValue(level.method_8320(blockPos(record.primaryPos)), "open"))) {
            return;
        }
        closeDoor(level, record);
    }

    /**
     * Checks a password answer against the challenge issued to this player for this trap. A wrong
     * nonce, a passed expiry tick, a missing trap or level, or a distance over 8 blocks ends the
     * challenge. A locked-out player is refused before the password is checked, and the challenge
     * is kept.
     */
    public static void submitPassword(class_3222 sender, UUID trapId, UUID nonce, String password) {
        if (!ServerAiSettings.allows(ServerAiPolicy.Feature.BOOBY_TRAPS)) {
            return;
        }
        if (sender == null || trapId == null || nonce == null) {
            return;
        }
        PlayerTrapKey key = new PlayerTrapKey(sender.method_5667(), trapId);
        PendingChallenge pending = CHALLENGES.get(key);
        long now = gameTime(sender.method_51469());
        // A stale nonce fails here too, for example one answered after a wrong attempt, because
        // each wrong answer issues a new nonce.
        if (pending == null || !pending.nonce.equals(nonce) || now > pending.expiresAtTick) {
            BoobyTrapPackets.sendAuthResult(
                    sender, false, true, new UUID(0L, 0L),
                    "message.tacznpcfire.booby_trap.challenge_expired"
            );
            CHALLENGES.remove(key);
            return;
        }
        BoobyTrapSavedData.TrapRecord record = BoobyTrapSavedData.get(sender.method_51469()).get(trapId);
        class_3218 level = record == null ? null
                : findLevel(sender.method_51469().method_8503(), record.dimensionId);
        if (record == null || level == null || distanceSq(sender, blockPos(record.primaryPos)) > USE_DISTANCE_SQ) {
            BoobyTrapPackets.sendAuthResult(
                    sender, false, true, new UUID(0L, 0L),
                    "message.tacznpcfire.booby_trap.too_far"
            );
            CHALLENGES.remove(key);
            return;
        }
        FailureState failure = FAILURES.get(key);
        if (failure != null && now < failure.lockedUntilTick) {
            BoobyTrapPackets.sendAuthResult(
                    sender, false, true, new UUID(0L, 0L),
                    "message.tacznpcfire.booby_trap.locked_out"
            );
            return;
        }
        // The answer is cut to 64 characters before it is verified against the stored salt and
        // hash under the trap's mode and case setting.
        boolean success = BoobyTrapPassword.verify(
                bounded(password, 64),
                record.passwordMode,
                record.caseSensitive,
                record.passwordSalt,
                record.passwordHash
        );
        if (success) {
            CHALLENGES.remove(key);
            FAILURES.remove(key);
            // Success opens the door for type 0 and the container for any other type. A false
            // result from the open is reported as an invalid target, although the challenge and
            // failure count are still cleared.
            boolean opened = record.type == 0
                    ? openDoor(sender, level, record)
                    : openContainer(sender, level, record);
            BoobyTrapPackets.sendAuthResult(
                    sender, opened, true, new UUID(0L, 0L),
                    opened
                            ? "message.tacznpcfire.booby_trap.access_granted"
                            : "message.tacznpcfire.booby_trap.invalid_target"
            );
            return;
        }
        // Example with maxAttempts 3 and lockoutSeconds 10: the third wrong answer within the
        // window triggers the failure, resets the count to 0, starts a new window now, and locks
        // the player out for 200 ticks.
        FailureState next = nextFailure(failure, now, record);
        FAILURES.put(key, next);
        boolean triggered = next.attempts >= record.maxAttempts;
        if (triggered) {
            next.attempts = 0;
            next.windowStartedTick = now;
            next.lockedUntilTick = now + record.lockoutSeconds * 20L;
            CHALLENGES.remove(key);
            applyFailure(sender, level, record);
            BoobyTrapPackets.sendAuthResult(
                    sender, false, true, new UUID(0L, 0L),
                    "message.tacznpcfire.booby_trap.failure_triggered"
            );
            return;
        }
        // A wrong answer that does not trigger rotates the nonce and restarts the 600-tick expiry,
        // so the next answer must carry the nonce sent back here.
        UUID nextNonce = UUID.randomUUID();
        CHALLENGES.put(key, new PendingChallenge(
                nextNonce,
                now + CHALLENGE_TICKS,
                levelId(sender.method_51469())
        ));
        BoobyTrapPackets.sendAuthResult(
                sender, false, false, nextNonce,
                "message.tacznpcfire.booby_trap.password_wrong"
        );
    }

    /**
     * Order matters here: saved countdowns are requeued before the detonation queue is drained,
     * and the door loop runs last. Door deadlines are compared against overworld game time.
     */
    public static void tickServer(MinecraftServer server) {
        if (!ServerAiSettings.allows(ServerAiPolicy.Feature.BOOBY_TRAPS)) {
            return;
        }
        if (server == null) {
            return;
        }
        if (++authCleanupTicks >= AUTH_CLEANUP_INTERVAL_TICKS) {
            authCleanupTicks = 0;
            cleanExpiredAuthentication(server);
        }
        initializePending(server);
        tickPendingDetonations(server);
        tickGrenadeEffects(server);
        if (OPEN_SESSIONS.isEmpty()) return;
        long now = gameTime(server.method_3847(class_1937.field_25179));
        Iterator<Map.Entry<UUID, OpenSession>> iterator = OPEN_SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, OpenSession> entry = iterator.next();
            OpenSession session = entry.getValue();
            class_3218 level = findLevel(server, session.dimensionId);
            if (level == null) {
                iterator.remove();
                continue;
            }
            BoobyTrapSavedData.TrapRecord record =
                    BoobyTrapSavedData.get(level).get(entry.getKey());
            if (record == null || !record.enabled || !record.armed) {
                iterator.remove();
                continue;
            }
            // A session closes at its deadline. With closeMode 1 it also closes once its player is
            // offline, in another dimension, or on the other side of the door from where it was
            // opened.
            boolean shouldClose = now >= session.closeAtTick;
            if (!shouldClose && record.closeMode == 1) {
                class_3222 player = server.method_3760().method_14602(session.playerUuid);
                shouldClose = player == null
                        || !record.dimensionId.equals(levelId(player.method_51469()))
                        || doorSide(player, level, record) != session.initialSide;
            }
            if (!shouldClose) continue;
            // A player within squared distance 1.2 of the doorway centre postpones the close by 10
            // ticks, so the door is not shut on them.
            if (doorwayOccupied(server, level, record)) {
                session.closeAtTick = now + 10L;
                continue;
            }
            closeDoor(level, record);
            iterator.remove();
        }
    }

    /**
     * Each sweep drops a challenge when its level is missing or its expiry tick has passed on that
     * level's clock. A failure entry is dropped when its trap no longer exists, or when the trap's
     * level exists and BoobyTrapAuthCleanup.failureExpired reports it expired. An entry whose trap
     * is in a missing level stays.
     */
    private static void cleanExpiredAuthentication(MinecraftServer server) {
        BoobyTrapAuthCleanup.sweep(CHALLENGES, AUTH_CLEANUP_BUDGET, (key, pending) -> {
            class_3218 level = findLevel(server, pending.dimensionId);
            return level == null
                    || BoobyTrapAuthCleanup.challengeExpired(
                    gameTime(level),
                    pending.expiresAtTick
            );
        });
        class_3218 overworld = server.method_3847(class_1937.field_25179);
        if (!FAILURES.isEmpty() && overworld != null) {
            BoobyTrapSavedData data = BoobyTrapSavedData.get(overworld);
            BoobyTrapAuthCleanup.sweep(FAILURES, AUTH_CLEANUP_BUDGET, (key, failure) -> {
                BoobyTrapSavedData.TrapRecord record = data.get(key.trapId);
                if (record == null) {
                    return true;
                }
                class_3218 level = findLevel(server, record.dimensionId);
                return level != null
                        && BoobyTrapAuthCleanup.failureExpired(
                        gameTime(level),
                        failure.windowStartedTick,
                        record.attemptWindowSeconds * 20L,
                        failure.lockedUntilTick
                );
            });
        }
    }

    /**
     * Drops all in-memory state, including scheduled detonations. Pending flags saved on records
     * remain, and resetting pendingInitialized makes the next tickServer requeue them.
     */
    public static void clearRuntime() {
        authCleanupTicks = 0;
        CHALLENGES.clear();
        FAILURES.clear();
        OPEN_SESSIONS.clear();
        COOLDOWNS.clear();
        PENDING_QUEUE.clear();
        PENDING_BY_TRAP.clear();
        GRENADE_EFFECTS.clear();
        STEP_CONTACTS.clear();
        pendingInitialized = false;
    }

    /**
     * Clears runtime state, then cancels every saved countdown and stores the changed records, so
     * nothing scheduled earlier detonates once the queue is rebuilt.
     */
    public static void disableForServer(MinecraftServer server) {
        clearRuntime();
        if (server == null) {
            return;
        }
        class_3218 overworld = server.method_3847(class_1937.field_25179);
        if (overworld == null) {
            return;
        }
        BoobyTrapSavedData data = BoobyTrapSavedData.get(overworld);
        for (BoobyTrapSavedData.TrapRecord record : data.newestFirst()) {
            if (cancelPendingForGlobalDisable(record)) {
                data.put(record);
            }
        }
    }

    /**
     * Returns true only when the record had a pending countdown and was changed, telling the
     * caller to put it back.
     */
    static boolean cancelPendingForGlobalDisable(
            BoobyTrapSavedData.TrapRecord record
    ) {
        if (record == null || !record.pending) {
            return false;
        }
        // Clears the stored countdown so it is not picked up again by initializePending.
        record.pending = false;
        record.pendingDueTick = 0L;
        record.pendingTriggerUuid = new UUID(0L, 0L);
        record.pendingFace = -1;
        return true;
    }

    /**
     * Decides what a use of an armed trap does, returning whether the event should be cancelled.
     * Action types fire only when their triggerMode is 0. For other types the owner skips the
     * prompt when ownerBypass is set. Clicking a door that is already held open is consumed, and
     * it closes the door only when closeMode is 2.
     */
    private static boolean handleUse(
            class_3222 player,
            class_3218 level,
            BoobyTrapSavedData.TrapRecord record,
            class_2350 clickedFace
    ) {
        if (BoobyTrapTypePolicy.isActionType(record.type)) {
            return record.triggerMode == 0
                    && activateAction(player, level, record, clickedFace);
        }
        if (record.ownerBypass && record.ownerUuid.equals(player.method_5667())) {
            if (record.type == 0) {
                return openDoor(player, level, record);
            }
            if (record.type == 2) {
                return openContainer(player, level, record);
            }
            player.method_7353(
                    TaczNpcFireText.translatable("message.tacznpcfire.booby_trap.owner_bypassed"),
                    false
            );
            return true;
        }
        if (record.type == 0) {
            if (OPEN_SESSIONS.containsKey(record.id)) {
                if (record.closeMode == 2) {
                    closeDoor(level, record);
                    OPEN_SESSIONS.remove(record.id);
                }
                return true;
            }
            // Example: with entranceMode 0, a player on side 0 is entering and gets the prompt. On
            // side 1 they are leaving: exitPolicy 0 opens without a prompt, exitPolicy 2 refuses,
            // and other policies fall through to the prompt. entranceMode 2 counts both sides as
            // entry.
            int side = doorSide(player, level, record);
            boolean entry = record.entranceMode == 2
                    || record.entranceMode == side;
            if (!entry && record.exitPolicy == 0) {
                return openDoor(player, level, record);
            }
            if (!entry && record.exitPolicy == 2) {
                player.method_7353(TaczNpcFireText.translatable(
                        "message.tacznpcfire.booby_trap.exit_denied"
                ), false);
                return true;
            }
        }
        requestPassword(player, record);
        return true;
    }

    /**
     * Fires an action trap for trigger and returns true on every path, so the use is always
     * consumed. The owner passes with a message when ownerBypass is set. During a cooldown, or
     * with a countdown already saved or queued, nothing happens. Type 3 schedules a delayed
     * explosion with a warning, type 4 launches grenades, and other action types explode at once.
     */
    private static boolean activateAction(
            class_1309 trigger,
            class_3218 level,
            BoobyTrapSavedData.TrapRecord record,
            class_2350 triggerFace
    ) {
        if (record.ownerBypass && record.ownerUuid.equals(trigger.method_5667())) {
            if (trigger instanceof class_3222 player) {
                player.method_7353(TaczNpcFireText.translatable(
                        "message.tacznpcfire.booby_trap.owner_bypassed"
                ), false);
            }
            return true;
        }
        long now = gameTime(level);
        long readyAt = COOLDOWNS.getOrDefault(record.id, 0L);
        if (now < readyAt
                || record.pending
                || PENDING_BY_TRAP.containsKey(record.id)) {
            return true;
        }
        // A delayTicks below 1 is raised to 1, so the countdown is due no earlier than the next
        // tick.
        if (record.type == 3) {
            scheduleDetonation(
                    level,
                    record,
                    trigger,
                    triggerFace,
                    now + Math.max(1, record.delayTicks)
            );
            emitWarning(level, record);
            return true;
        }
        // Only a grenade launch can fail. When no grenade leaves, finishAction is skipped, so no
        // cooldown is set and a one-shot trap stays registered.
        boolean success = record.type == 4
                ? launchGrenades(level, trigger, record, triggerFace)
                : true;
        if (record.type != 4) {
            executeExplosion(level, trigger, record);
        }
        if (success) {
            finishAction(level, record);
        }
        return true;
    }

    /**
     * Issues a new nonce, replacing any earlier challenge of this player for this trap, unless
     * they are still locked out.
     */
    private static void requestPassword(class_3222 player, BoobyTrapSavedData.TrapRecord record) {
        PlayerTrapKey key = new PlayerTrapKey(player.method_5667(), record.id);
        long now = gameTime(player.method_51469());
        FailureState failure = FAILURES.get(key);
        if (failure != null && now < failure.lockedUntilTick) {
            player.method_7353(TaczNpcFireText.translatable(
                    "message.tacznpcfire.booby_trap.locked_out"
            ), false);
            return;
        }
        UUID nonce = UUID.randomUUID();
        CHALLENGES.put(key, new PendingChallenge(
                nonce,
                now + CHALLENGE_TICKS,
                levelId(player.method_51469())
        ));
        BoobyTrapPackets.sendPasswordPrompt(
                player,
                record.id,
                nonce,
                record.displayName,
                record.passwordMode
        );
    }

    /**
     * The session is stored before the door opens and removed again if no door half changed.
     * closeMode 2 uses Long.MAX_VALUE and waits for another click; otherwise the door closes
     * autoCloseSeconds × 20 ticks later, so 5 seconds gives 100 ticks.
     */
    private static boolean openDoor(
            class_3222 player,
            class_3218 level,
            BoobyTrapSavedData.TrapRecord record
    ) {
        if (!anchorsValid(level, record)) {
            return false;
        }
        long now = gameTime(level);
        int initialSide = doorSide(player, level, record);
        long closeAt = record.closeMode == 2
                ? Long.MAX_VALUE
                : now + record.autoCloseSeconds * 20L;
        OPEN_SESSIONS.put(record.id, new OpenSession(
                record.dimensionId, player.method_5667(), initialSide, closeAt
        ));
        boolean changed = setDoorOpen(level, record, player, true);
        if (!changed) {
            OPEN_SESSIONS.remove(record.id);
        }
        return changed;
    }

    /**
     * Opens for the player the provider taken from the primary block's state, but only while that
     * block still holds its recorded id.
     */
    private static boolean openContainer(
            class_3222 player,
            class_3218 level,
            BoobyTrapSavedData.TrapRecord record
    ) {
        class_2338 pos = blockPos(record.primaryPos);
        if (!anchorMatches(level, record, record.primaryPos)) {
            return false;
        }
        class_3908 provider = level.method_8320(pos).method_26196(level, pos);
        if (provider == null) {
            return false;
        }
        player.method_17355(provider);
        return true;
    }

    private static void closeDoor(class_3218 level, BoobyTrapSavedData.TrapRecord record) {
        setDoorOpen(level, record, null, false);
    }

    /**
     * Calls the block's setOpen, found by reflection, on each anchor that is a door with half
     * lower, so both leaves of a double door move. Returns true if at least one call succeeded; a
     * reflection failure is logged and the next anchor is tried.
     */
    private static boolean setDoorOpen(
            class_3218 level,
            BoobyTrapSavedData.TrapRecord record,
            class_3222 actor,
            boolean open
    ) {
        boolean changed = false;
        for (Long anchor : record.anchorPositions) {
            if (anchor == null) continue;
            class_2338 pos = blockPos(anchor);
            class_2680 state = level.method_8320(pos);
            if (!isDoor(state) || !"lower".equals(propertyValue(state, "half"))) {
                continue;
            }
            Object block = state.method_26204();
            try {
                Method method = findMethod(
                        block.getClass(), new String[]{"setOpen", "setOpen"},
                        class_1297.class, class_1937.class, class_2680.class, class_2338.class, boolean.class
                );
                method.invoke(block, actor, level, state, pos, open);
                changed = true;
            } catch (ReflectiveOperationException exception) {
                TaczNpcFireMod.warn("booby-trap door state failed: " + exception.getMessage());
            }
        }
        return changed;
    }

    /**
     * failureAction 1 damages the player by failureDamage when a generic source can be obtained.
     * Action 2 explodes at the primary block, first deleting the trap when failureRemovesTrap is
     * set. Any other value only sends the message.
     */
    private static void applyFailure(
            class_3222 player,
            class_3218 level,
            BoobyTrapSavedData.TrapRecord record
    ) {
        player.method_7353(TaczNpcFireText.translatable(
                "message.tacznpcfire.booby_trap.failure_triggered"
        ), false);
        if (record.failureAction == 1) {
            class_1282 source = genericDamageSource(player);
            if (source != null) {
                player.method_5643(source, record.failureDamage);
            }
        } else if (record.failureAction == 2) {
            if (record.failureRemovesTrap) {
                BoobyTrapSavedData.get(level).remove(record.id);
                clearRuntime(record.id);
            }
            explode(
                    level,
                    player,
                    record.primaryPos,
                    record.failureExplosionPower,
                    record.failureFire,
                    record.failureBlockDamage
            );
        }
    }

    /**
     * Saves the countdown on the record before queueing it, so it survives a runtime reset and
     * initializePending can requeue it. The zero UUID and face -1 record that there was no trigger
     * or face.
     */
    private static void scheduleDetonation(
            class_3218 level,
            BoobyTrapSavedData.TrapRecord record,
            class_1309 trigger,
            class_2350 clickedFace,
            long dueTick
    ) {
        unschedule(record.id);
        record.pending = true;
        record.pendingDueTick = dueTick;
        record.pendingTriggerUuid = trigger == null
                ? new UUID(0L, 0L)
                : trigger.method_5667();
        record.pendingFace = clickedFace == null ? -1 : clickedFace.ordinal();
        BoobyTrapSavedData.get(level).put(record);
        PendingDetonation pending = new PendingDetonation(record.id, record.dimensionId, dueTick);
        PENDING_BY_TRAP.put(record.id, pending);
        PENDING_QUEUE.add(pending);
    }

    /**
     * Runs once per runtime reset. A negative saved due tick is clamped to 0, which makes it due
     * on the first check.
     */
    private static void initializePending(MinecraftServer server) {
        if (pendingInitialized) {
            return;
        }
        pendingInitialized = true;
        class_3218 overworld = server.method_3847(class_1937.field_25179);
        if (overworld == null) {
            return;
        }
        for (BoobyTrapSavedData.TrapRecord record
                : BoobyTrapSavedData.get(overworld).newestFirst()) {
            if (!record.pending) continue;
            long due = Math.max(0L, record.pendingDueTick);
            PendingDetonation pending =
                    new PendingDetonation(record.id, record.dimensionId, due);
            PENDING_BY_TRAP.put(record.id, pending);
            PENDING_QUEUE.add(pending);
        }
    }

    /**
     * Drains every entry whose due tick has passed on the overworld clock. Stale entries are
     * skipped by identity. A trap with unloaded anchors is pushed back 20 ticks and that new due
     * tick is saved; one whose blocks no longer match is deleted without exploding.
     */
    private static void tickPendingDetonations(MinecraftServer server) {
        class_3218 overworld = server.method_3847(class_1937.field_25179);
        long now = gameTime(overworld);
        while (!PENDING_QUEUE.isEmpty() && PENDING_QUEUE.peek().dueTick <= now) {
            PendingDetonation pending = PENDING_QUEUE.poll();
            if (PENDING_BY_TRAP.get(pending.trapId) != pending) {
                continue;
            }
            class_3218 level = findLevel(server, pending.dimensionId);
            if (level == null) {
                PENDING_BY_TRAP.remove(pending.trapId);
                continue;
            }
            BoobyTrapSavedData data = BoobyTrapSavedData.get(level);
            BoobyTrapSavedData.TrapRecord record = data.get(pending.trapId);
            if (record == null || !record.pending) {
                PENDING_BY_TRAP.remove(pending.trapId);
                continue;
            }
            if (!anchorsLoaded(level, record)) {
                PendingDetonation retry =
                        new PendingDetonation(record.id, record.dimensionId, now + 20L);
                record.pendingDueTick = retry.dueTick;
                data.put(record);
                PENDING_BY_TRAP.put(record.id, retry);
                PENDING_QUEUE.add(retry);
                continue;
            }
            if (!anchorsValid(level, record)) {
                data.remove(record.id);
                clearRuntime(record.id);
                continue;
            }
            // The trigger is looked up by UUID in the trap's level. If it is gone, the explosion
            // has no source entity and trigger-only targeting finds nobody.
            class_1297 pendingEntity = zeroUuid(record.pendingTriggerUuid)
                    ? null : level.method_14190(record.pendingTriggerUuid);
            class_1309 trigger = pendingEntity instanceof class_1309 living
                    ? living : null;
            // Pending is cleared before the explosion, so finishAction stores the record with the
            // countdown over.
            record.pending = false;
            record.pendingDueTick = 0L;
            PENDING_BY_TRAP.remove(record.id);
            executeExplosion(level, trigger, record);
            finishAction(level, record);
        }
    }

    /**
     * Tries grenadeCount launches through LrtThrowableBridge from the primary block with the
     * clicked face, returning whether at least one grenade came back. When knockback or potion
     * effects are configured, each grenade gets a follow-up due at gameTime + grenadeFuseTicks,
     * holding record.copy() and starting from the grenade's launch position.
     */
    private static boolean launchGrenades(
            class_3218 level,
            class_1309 trigger,
            BoobyTrapSavedData.TrapRecord record,
            class_2350 clickedFace
    ) {
        if (!LrtThrowableBridge.isAvailable()) {
            if (trigger instanceof class_3222 player) {
                player.method_7353(TaczNpcFireText.translatable(
                        "message.tacznpcfire.booby_trap.lrt_missing"
                ), false);
            }
            return false;
        }
        boolean launched = false;
        long dueTick = gameTime(level) + record.grenadeFuseTicks;
        for (int index = 0; index < record.grenadeCount; index++) {
            class_1297 grenade = LrtThrowableBridge.launch(
                    level, trigger, blockPos(record.primaryPos), clickedFace, record
            );
            if (grenade == null) {
                continue;
            }
            launched = true;
            if (record.knockbackEnabled || !record.potionEffects.isEmpty()) {
                GRENADE_EFFECTS.put(grenade.method_5667(), new PendingGrenadeEffect(
                        grenade.method_5667(),
                        record.dimensionId,
                        dueTick,
                        trigger.method_5667(),
                        record.copy(),
                        grenade.method_23317(),
                        grenade.method_23318(),
                        grenade.method_23321()
                ));
            }
        }
        if (!launched && trigger instanceof class_3222 player) {
            player.method_7353(TaczNpcFireText.translatable(
                    "message.tacznpcfire.booby_trap.grenade_unavailable"
            ), false);
        }
        return launched;
    }

    /**
     * While a grenade still exists, its position is copied each tick. Once the fuse tick passes,
     * knockback and effects apply at the last seen position, so a grenade removed early still
     * applies them where it was last found.
     */
    private static void tickGrenadeEffects(MinecraftServer server) {
        if (GRENADE_EFFECTS.isEmpty()) {
            return;
        }
        long now = gameTime(server.method_3847(class_1937.field_25179));
        Iterator<Map.Entry<UUID, PendingGrenadeEffect>> iterator =
                GRENADE_EFFECTS.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingGrenadeEffect pending = iterator.next().getValue();
            class_3218 level = findLevel(server, pending.dimensionId);
            if (level == null) {
                iterator.remove();
                continue;
            }
            class_1297 entity = level.method_14190(pending.entityId);
            if (entity != null) {
                pending.x = entity.method_23317();
                pending.y = entity.method_23318();
                pending.z = entity.method_23321();
            }
            if (now < pending.dueTick) {
                continue;
            }
            class_1297 triggerEntity = zeroUuid(pending.triggerEntity)
                    ? null : level.method_14190(pending.triggerEntity);
            class_1309 trigger = triggerEntity instanceof class_1309 living
                    ? living : null;
            applyAdditionalEffects(
                    level, trigger, pending.record, pending.x, pending.y, pending.z
            );
            iterator.remove();
        }
    }

    /**
     * Explodes at the primary block centre, then applies the trap's own knockback and effects.
     * Velocities are captured for players within max(effectRadius, 2 × explosionPower) so the
     * explosion's push on them is undone. Example: power 4 and effectRadius 5 give a radius of 8.
     */
    private static void executeExplosion(
            class_3218 level,
            class_1309 source,
            BoobyTrapSavedData.TrapRecord record
    ) {
        class_2338 pos = blockPos(record.primaryPos);
        double centerX = x(pos) + 0.5D;
        double centerY = y(pos) + 0.5D;
        double centerZ = z(pos) + 0.5D;
        double restoreRadius = Math.max(
                record.effectRadius,
                record.explosionPower * 2.0F
        );
        Map<class_3222, class_243> playerVelocity =
                capturePlayerVelocity(level, centerX, centerY, centerZ, restoreRadius);
        explode(
                level,
                source,
                record.primaryPos,
                record.explosionPower,
                record.explosionFire,
                record.explosionBlockDamage
        );
        // Restore each nearby player's pre-explosion velocity and resync it.
        for (Map.Entry<class_3222, class_243> entry : playerVelocity.entrySet()) {
            applySynchronizedVelocity(level, entry.getKey(), entry.getValue());
        }
        applyAdditionalEffects(
                level,
                source,
                record,
                centerX,
                centerY,
                centerZ
        );
    }

    private static void applyAdditionalEffects(
            class_3218 level,
            class_1309 trigger,
            BoobyTrapSavedData.TrapRecord record,
            double centerX,
            double centerY,
            double centerZ
    ) {
        if (record.knockbackEnabled) {
            for (class_1309 target : targets(
                    level, trigger, record.knockbackTarget, record.effectRadius,
                    centerX, centerY, centerZ
            )) {
                // Knockback replaces each target's velocity with a horizontal push away from the
                // centre plus knockbackVertical. Example: dx 3 and dz 4 give a length of 5, so a
                // strength of 2 yields x 1.2 and z 1.6.
                double dx = target.method_23317() - centerX;
                double dz = target.method_23321() - centerZ;
                double horizontalLength = Math.sqrt(dx * dx + dz * dz);
                // A target almost at the centre has no horizontal direction, so +x is used.
                if (horizontalLength < 0.001D) {
                    dx = 1.0D;
                    dz = 0.0D;
                    horizontalLength = 1.0D;
                }
                applySynchronizedVelocity(
                        level,
                        target,
                        new class_243(
                                dx / horizontalLength * record.knockbackHorizontal,
                                record.knockbackVertical,
                                dz / horizontalLength * record.knockbackHorizontal
                        )
                );
            }
        }
        if (record.potionEffects.isEmpty()) {
            return;
        }
        // Targets are chosen once, and every configured effect whose id resolves is given to all
        // of them. Unknown ids are skipped, and effectParticles fills both flag arguments.
        List<class_1309> targets = targets(
                level, trigger, record.effectTarget, record.effectRadius, centerX, centerY, centerZ
        );
        for (BoobyTrapEffectSnapshot configured : record.potionEffects) {
            class_1291 effect = effect(configured.effectId);
            if (effect == null) {
                continue;
            }
            for (class_1309 target : targets) {
                target.method_6092(new class_1293(
                        class_7923.field_41174.method_47983(effect),
                        configured.durationTicks,
                        configured.amplifier,
                        false,
                        record.effectParticles,
                        record.effectParticles
                ));
            }
        }
    }

    /**
     * Sets the velocity and the field_6007 and field_6037 flags before sending. A null argument
     * does nothing.
     */
    private static void applySynchronizedVelocity(
            class_3218 level,
            class_1309 target,
            class_243 velocity
    ) {
        if (level == null || target == null || velocity == null) {
            return;
        }
        target.method_18799(velocity);
        target.field_6007 = true;
        target.field_6037 = true;
        // Send the new motion to the entity and everyone tracking it.
        level.method_14178().method_18751(
                target, new class_2743(target));
    }

    /**
     * targetMode 0 returns only the trigger, or no one when it is null; mode 1 returns only
     * class_3222 instances; any other mode returns every living entity found. The cube bounds the
     * query and the predicate keeps entities within radius of the centre, so the area is a sphere.
     */
    private static List<class_1309> targets(
            class_3218 level,
            class_1309 trigger,
            int targetMode,
            double radius,
            double centerX,
            double centerY,
            double centerZ
    ) {
        if (targetMode == 0) {
            return trigger == null ? List.of() : List.of(trigger);
        }
        class_238 box = new class_238(
                centerX - radius, centerY - radius, centerZ - radius,
                centerX + radius, centerY + radius, centerZ + radius
        );
        List<class_1309> found = livingEntities(level, box, entity ->
                entity != null
                        && entity.method_5805()
                        && entity.method_5649(centerX, centerY, centerZ) <= radius * radius);
        if (targetMode == 1) {
            return found.stream().filter(class_3222.class::isInstance).toList();
        }
        return found;
    }

    /**
     * Finds a three-argument getEntitiesOfClass on the level by name through WarfareReflection and
     * returns the first List it yields. A failed call moves on to the next candidate, and an empty
     * list is returned if none works.
     */
    @SuppressWarnings("unchecked")
    private static List<class_1309> livingEntities(
            class_3218 level, class_238 box, Predicate<class_1309> predicate
    ) {
        for (String name : new String[] {"getEntitiesOfClass", "getEntitiesOfClass"}) {
            for (Method method : level.getClass().getMethods()) {
                if (!WarfareReflection.name(method).equals(name)
                        || method.getParameterCount() != 3) {
                    continue;
                }
                try {
                    Object result = method.invoke(level, class_1309.class, box, predicate);
                    if (result instanceof List<?> list) {
                        return (List<class_1309>) list;
                    }
                } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                }
            }
        }
        return List.of();
    }

    /**
     * Walks every player on the server and keeps those in this level within radius, keyed by the
     * player object.
     */
    private static Map<class_3222, class_243> capturePlayerVelocity(
            class_3218 level,
            double centerX,
            double centerY,
            double centerZ,
            double radius
    ) {
        Map<class_3222, class_243> result = new HashMap<>();
        for (class_3222 player : level.method_8503().method_3760().method_14571()) {
            if (player.method_51469() == level
                    && player.method_5649(centerX, centerY, centerZ) <= radius * radius) {
                result.put(player, player.method_18798());
            }
        }
        return result;
    }

    /**
     * Settles a trap after it fired. A record no longer in the data only has its runtime cleared.
     * Otherwise the countdown is cleared, then, checked in this order: removeBlockAfterTrigger
     * deletes the trap and destroys its blocks, oneShot deletes it, or else a cooldown of
     * cooldownSeconds × 20 ticks is set and the record saved.
     */
    private static void finishAction(
            class_3218 level,
            BoobyTrapSavedData.TrapRecord record
    ) {
        BoobyTrapSavedData data = BoobyTrapSavedData.get(level);
        if (data.get(record.id) == null) {
            clearRuntime(record.id);
            return;
        }
        record.pending = false;
        record.pendingDueTick = 0L;
        record.pendingTriggerUuid = new UUID(0L, 0L);
        record.pendingFace = -1;
        unschedule(record.id);
        if (record.removeBlockAfterTrigger) {
            data.remove(record.id);
            clearRuntime(record.id);
            destroyAnchors(level, record);
            return;
        }
        if (record.oneShot) {
            data.remove(record.id);
            clearRuntime(record.id);
            return;
        }
        COOLDOWNS.put(record.id, gameTime(level) + record.cooldownSeconds * 20L);
        data.put(record);
    }

    /**
     * Skips anchors that are unloaded or no longer hold their recorded block, and visits each
     * position once.
     */
    private static void destroyAnchors(
            class_3218 level,
            BoobyTrapSavedData.TrapRecord record
    ) {
        for (Long anchor : new LinkedHashSet<>(record.anchorPositions)) {
            if (anchor == null || !isLoaded(level, anchor) || !anchorMatches(level, record, anchor)) {
                continue;
            }
            level.method_8650(blockPos(anchor), true);
        }
    }

    /**
     * Warns of a delayed detonation with the block.note_block.hat sound and 12 smoke particles
     * above the block, each only when enabled and found in its registry.
     */
    private static void emitWarning(class_3218 level, BoobyTrapSavedData.TrapRecord record) {
        class_2338 pos = blockPos(record.primaryPos);
        if (record.warningSound) {
            class_3414 sound = class_7923.field_41172.method_10223(
                    class_2960.method_60654("minecraft:block.note_block.hat")
            );
            if (sound != null) {
                level.method_8396(null, pos, sound, class_3419.field_15245, 0.9F, 1.5F);
            }
        }
        if (record.warningParticles) {
            class_2396<?> particle = class_7923.field_41180.method_10223(
                    class_2960.method_60654("minecraft:smoke")
            );
            if (particle instanceof class_2394 options) {
                level.method_14199(
                        options,
                        x(pos) + 0.5D,
                        y(pos) + 0.8D,
                        z(pos) + 0.5D,
                        12,
                        0.25D,
                        0.35D,
                        0.25D,
                        0.01D
                );
            }
        }
    }

    /**
     * blockDamage chooses field_40889 when true and field_40888 otherwise as the explosion's
     * interaction constant.
     */
    private static void explode(
            class_3218 level,
            class_1297 source,
            long packedPos,
            float power,
            boolean fire,
            boolean blockDamage
    ) {
        class_2338 pos = blockPos(packedPos);
        level.method_8537(
                source,
                x(pos) + 0.5D,
                y(pos) + 0.5D,
                z(pos) + 0.5D,
                power,
                fire,
                blockDamage
                        ? class_1937.class_7867.field_40889
                        : class_1937.class_7867.field_40888
        );
    }

    /**
     * Starts a new window with one attempt when there is no previous state or more than
     * attemptWindowSeconds × 20 ticks have passed since the window began; otherwise it increments
     * the same object. Example: a 30-second window is 600 ticks, so a miss 601 ticks after the
     * window opened starts over at 1.
     */
    private static FailureState nextFailure(
            FailureState previous,
            long now,
            BoobyTrapSavedData.TrapRecord record
    ) {
        if (previous == null
                || now - previous.windowStartedTick > record.attemptWindowSeconds * 20L) {
            return new FailureState(1, now, 0L);
        }
        previous.attempts++;
        return previous;
    }

    /**
     * Recomputes the blocks a trap covers, with positions and block ids in matching order. The
     * primary block comes first. A door adds the block above it and possibly a paired leaf beside
     * it with the same block, same facing, the other hinge and half lower, plus that leaf's upper
     * block. A type 2 trap whose type property is not single adds the first neighbour of the same
     * block that is also not single.
     */
    private static void rebuildAnchors(
            class_3218 level,
            BoobyTrapSavedData.TrapRecord record
    ) {
        record.anchorPositions.clear();
        record.anchorBlockIds.clear();
        class_2338 primary = blockPos(record.primaryPos);
        class_2680 state = level.method_8320(primary);
        addAnchor(record, primary, state);
        if (isDoor(state)) {
            addAnchor(record, offset(primary, 0, 1, 0), level.method_8320(offset(primary, 0, 1, 0)));
            String facing = propertyValue(state, "facing");
            String hinge = propertyValue(state, "hinge");
            for (class_2350 direction : HORIZONTAL_DIRECTIONS) {
                class_2338 adjacent = offset(primary, stepX(direction), 0, stepZ(direction));
                class_2680 adjacentState = level.method_8320(adjacent);
                if (adjacentState.method_26204() == state.method_26204()
                        && facing.equals(propertyValue(adjacentState, "facing"))
                        && !hinge.equals(propertyValue(adjacentState, "hinge"))
                        && "lower".equals(propertyValue(adjacentState, "half"))) {
                    addAnchor(record, adjacent, adjacentState);
                    class_2338 upper = offset(adjacent, 0, 1, 0);
                    addAnchor(record, upper, level.method_8320(upper));
                    break;
                }
            }
        } else if (record.type == 2
                && !"single".equals(propertyValue(state, "type"))) {
            for (class_2350 direction : HORIZONTAL_DIRECTIONS) {
                class_2338 adjacent = offset(primary, stepX(direction), 0, stepZ(direction));
                class_2680 adjacentState = level.method_8320(adjacent);
                if (adjacentState.method_26204() == state.method_26204()
                        && !"single".equals(propertyValue(adjacentState, "type"))) {
                    addAnchor(record, adjacent, adjacentState);
                    break;
                }
            }
        }
    }

    /**
     * Skips a position already present, so the two lists stay index-aligned for anchorMatches.
     */
    private static void addAnchor(
            BoobyTrapSavedData.TrapRecord record,
            class_2338 pos,
            class_2680 state
    ) {
        long packed = pack(pos);
        if (record.anchorPositions.contains(packed)) return;
        record.anchorPositions.add(packed);
        record.anchorBlockIds.add(blockId(state));
    }

    /**
     * Maps an upper door half to the block below, so a door is always keyed by its lower half. Any
     * other block stays as clicked.
     */
    private static long canonicalPosition(class_3218 level, class_2338 clicked) {
        class_2680 state = level.method_8320(clicked);
        if (isDoor(state) && "upper".equals(propertyValue(state, "half"))) {
            return pack(offset(clicked, 0, -1, 0));
        }
        return pack(clicked);
    }

    private static boolean anchorsValid(
            class_3218 level, BoobyTrapSavedData.TrapRecord record
    ) {
        for (Long anchor : record.anchorPositions) {
            if (anchor != null && !anchorMatches(level, record, anchor)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the block now at anchor with the id recorded at the same index. An index past the
     * end of the ids falls back to blockName, and a position that is not an anchor never matches.
     */
    private static boolean anchorMatches(
            class_3218 level,
            BoobyTrapSavedData.TrapRecord record,
            long anchor
    ) {
        int index = record.anchorPositions.indexOf(anchor);
        if (index < 0) return false;
        String expected = index < record.anchorBlockIds.size()
                ? record.anchorBlockIds.get(index)
                : record.blockName;
        return expected.equals(blockId(level.method_8320(blockPos(anchor))));
    }

    /**
     * Returns 0 when the player is on the side the primary block's facing points to and 1
     * otherwise. Example: facing north with the player 2 blocks toward negative z gives dz = -2
     * and a dot of 2, so side 0. Any other facing value, including an empty one, uses dx.
     */
    private static int doorSide(
            class_1657 player, class_3218 level, BoobyTrapSavedData.TrapRecord record
    ) {
        class_2338 pos = blockPos(record.primaryPos);
        String facing = propertyValue(level.method_8320(pos), "facing");
        double dx = player.method_23317() - (x(pos) + 0.5D);
        double dz = player.method_23321() - (z(pos) + 0.5D);
        double dot = switch (facing) {
            case "north" -> -dz;
            case "south" -> dz;
            case "west" -> -dx;
            default -> dx;
        };
        return dot >= 0.0D ? 0 : 1;
    }

    /**
     * A squared distance under 1.2, about 1.1 blocks, from the primary block centre counts as
     * standing in the doorway.
     */
    private static boolean doorwayOccupied(
            MinecraftServer server,
            class_3218 level,
            BoobyTrapSavedData.TrapRecord record
    ) {
        class_2338 pos = blockPos(record.primaryPos);
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player.method_51469() == level
                    && player.method_5649(x(pos) + 0.5D, y(pos) + 0.5D, z(pos) + 0.5D) < 1.2D) {
                return true;
            }
        }
        return false;
    }

    /**
     * Codes, checked in this order: 1 disabled or unarmed, 5 grenade type with LrtThrowableBridge
     * unavailable, 4 countdown pending, 2 level missing or anchors unloaded, 3 anchors no longer
     * matching, 0 ready. Because of the order, a disabled trap reports 1 even while pending.
     */
    private static int status(class_3218 level, BoobyTrapSavedData.TrapRecord record) {
        if (!record.enabled || !record.armed) {
            return 1;
        }
        if (record.type == 4
                && !LrtThrowableBridge.isAvailable()) {
            return 5;
        }
        if (record.pending) {
            return 4;
        }
        if (level == null || !anchorsLoaded(level, record)) {
            return 2;
        }
        return anchorsValid(level, record) ? 0 : 3;
    }

    private static boolean isLoaded(class_3218 level, long packed) {
        class_2338 pos = blockPos(packed);
        return level.method_8477(pos);
    }

    private static boolean anchorsLoaded(
            class_3218 level, BoobyTrapSavedData.TrapRecord record
    ) {
        for (Long anchor : record.anchorPositions) {
            if (anchor != null && !isLoaded(level, anchor)) {
                return false;
            }
        }
        return true;
    }

    /**
     * search is already lowercase. The coordinates are joined by spaces, so a query such as 10 64
     * matches a trap at x 10 and y 64.
     */
    private static boolean matchesSearch(
            BoobyTrapSavedData.TrapRecord record,
            String search
    ) {
        if (search.isEmpty()) {
            return true;
        }
        class_2338 pos = blockPos(record.primaryPos);
        String haystack = (record.displayName + " " + record.blockName + " "
                + record.dimensionId + " " + x(pos) + " " + y(pos) + " " + z(pos))
                .toLowerCase(Locale.ROOT);
        return haystack.contains(search);
    }

    /**
     * Requires the feature to be enabled, configurator permission and a core item in either hand.
     * Every public editor method here checks it on each request.
     */
    public static boolean canManage(class_3222 player) {
        return ServerAiSettings.allows(ServerAiPolicy.Feature.BOOBY_TRAPS)
                && player != null
                && TaczNpcFireMod.canUseConfigurator(player)
                && holdsCore(player);
    }

    private static boolean holdsCore(class_1657 player) {
        return player != null && (isCore(player.method_6047())
                || isCore(player.method_6079()));
    }

    private static boolean isCore(class_1799 stack) {
        return stack != null
                && !stack.method_7960()
                && stack.method_7909() == TaczNpcFireItems.BOOBY_TRAP_CORE.get();
    }

    /**
     * Managers are players TaczNpcFireMod.canUseConfigurator accepts. Unlike canManage, no core
     * item is needed.
     */
    private static boolean isOwnerOrManager(
            class_1657 player,
            BoobyTrapSavedData.TrapRecord record
    ) {
        return player != null && (TaczNpcFireMod.canUseConfigurator(player)
                || record.ownerUuid.equals(player.method_5667()));
    }

    private static boolean isDoor(class_2680 state) {
        return state != null && state.method_26204() instanceof class_2323;
    }

    /**
     * A block counts as a container when method_26196 gives a non-null provider, the same provider
     * openContainer opens.
     */
    private static boolean isContainer(class_3218 level, class_2338 pos) {
        return level.method_8320(pos).method_26196(level, pos) != null;
    }

    /**
     * Overwrites the snapshot's available types and throwable ids from the current block and
     * bridge, then normalizes. A null argument returns the snapshot unchanged.
     */
    private static BoobyTrapSnapshot withAvailability(class_3218 level, BoobyTrapSnapshot snapshot) {
        if (level == null || snapshot == null) {
            return snapshot;
        }
        class_2338 pos = blockPos(snapshot.primaryPos);
        class_2680 state = level.method_8320(pos);
        snapshot.availableTypes = BoobyTrapTypePolicy.availableTypes(
                isDoor(state), isContainer(level, pos), LrtThrowableBridge.isAvailable()
        );
        snapshot.availableThrowableIds.clear();
        snapshot.availableThrowableIds.addAll(LrtThrowableBridge.availableThrowableIds());
        snapshot.normalize();
        return snapshot;
    }

    private static boolean validEffect(BoobyTrapEffectSnapshot configured) {
        return configured != null && effect(configured.effectId) != null;
    }

    /**
     * Any RuntimeException from parsing or looking up the id yields null, the same as an unknown
     * effect.
     */
    private static class_1291 effect(String effectId) {
        try {
            return class_7923.field_41174.method_10223(class_2960.method_60654(effectId));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Tries two accessor names in turn on the explosion by reflection. The first one that resolves
     * decides the result: its value if it is a class_1297, otherwise null.
     */
    private static class_1297 explosionSource(ExplosionEvent.Detonate event) {
        if (event == null || event.getExplosion() == null) {
            return null;
        }
        Object explosion = event.getExplosion();
        for (String name : new String[] {"m_46073_", "getExploder"}) {
            try {
                Method method = WarfareReflection.getMethod(explosion.getClass(), name);
                Object result = method.invoke(explosion);
                return result instanceof class_1297 entity ? entity : null;
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    /**
     * Finds the named property among the state's properties by reflection and returns its value
     * lowercased through toString. A missing property or any reflection failure gives an empty
     * string, which fails every comparison callers make. Example: an upper door half reads upper
     * for half.
     */
    private static String propertyValue(class_2680 state, String propertyName) {
        if (state == null || propertyName == null) {
            return "";
        }
        try {
            Method propertiesMethod = findMethod(
                    state.getClass(), new String[] {"getProperties", "getProperties"}
            );
            Object raw = propertiesMethod.invoke(state);
            if (!(raw instanceof Collection<?> properties)) {
                return "";
            }
            for (Object propertyObject : properties) {
                if (!(propertyObject instanceof class_2769<?> property)) {
                    continue;
                }
                Method nameMethod = findMethod(
                        property.getClass(), new String[] {"getName", "getName"}
                );
                if (!propertyName.equals(String.valueOf(nameMethod.invoke(property)))) {
                    continue;
                }
                Method valueMethod = findMethod(
                        state.getClass(), new String[] {"getValue", "getValue"}, class_2769.class
                );
                Object value = valueMethod.invoke(state, property);
                return value == null ? "" : value.toString().toLowerCase(Locale.ROOT);
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return "";
    }

    /**
     * Returns the first name WarfareReflection.getMethod resolves with the given parameter types,
     * or throws NoSuchMethodException naming every candidate.
     */
    private static Method findMethod(
            Class<?> type, String[] names, Class<?>... parameterTypes
    ) throws NoSuchMethodException {
        for (String name : names) {
            try {
                return WarfareReflection.getMethod(type, name, parameterTypes);
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(WarfareReflection.name(type) + " " + String.join("/", names));
    }

    /**
     * Returns null when the method is missing or its result has the wrong type, and applyFailure
     * then skips the damage.
     */
    private static class_1282 genericDamageSource(class_1657 player) {
        try {
            Object sources = player.method_48923();
            Method method = findMethod(sources.getClass(), new String[] {"generic", "generic"});
            return (class_1282) method.invoke(sources);
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            return null;
        }
    }

    /**
     * Example: minecraft:oak_door becomes oak_door. An id without a colon is used whole.
     */
    private static String defaultName(class_2680 state) {
        String id = blockId(state);
        int separator = id.indexOf(':');
        return separator >= 0 ? id.substring(separator + 1) : id;
    }

    /**
     * A null state or an unregistered block reads as minecraft:air.
     */
    private static String blockId(class_2680 state) {
        if (state == null) {
            return "minecraft:air";
        }
        class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
        return id == null ? "minecraft:air" : id.toString();
    }

    /**
     * Linear search of the server's levels by dimension id. Returns null when none matches or
     * server is null.
     */
    private static class_3218 findLevel(MinecraftServer server, String dimensionId) {
        if (server == null) {
            return null;
        }
        for (class_3218 level : server.method_3738()) {
            if (levelId(level).equals(dimensionId)) {
                return level;
            }
        }
        return null;
    }

    /**
     * A null level gives an empty id, which matches no level in findLevel.
     */
    private static String levelId(class_1937 level) {
        return level == null ? "" : level.method_27983().method_29177().toString();
    }

    /**
     * A null level reads as tick 0.
     */
    private static long gameTime(class_3218 level) {
        return level == null ? 0L : level.method_8510();
    }

    private static double distanceSq(class_1657 player, class_2338 pos) {
        return player.method_5649(x(pos) + 0.5D, y(pos) + 0.5D, z(pos) + 0.5D);
    }

    /**
     * Sends a translated chat line, used for confirmations as well as refusals.
     */
    private static void deny(class_3222 player, String key) {
        if (player != null) {
            player.method_7353(TaczNpcFireText.translatable(key), false);
        }
    }

    /**
     * Example: a 70-character search keeps its first 64. Null becomes empty.
     */
    private static String bounded(String value, int max) {
        String clean = value == null ? "" : value;
        return clean.length() <= max ? clean : clean.substring(0, max);
    }

    /**
     * Drops all in-memory state of one trap, including every player's challenge and failure count
     * for it. Saved fields are not touched.
     */
    private static void clearRuntime(UUID id) {
        OPEN_SESSIONS.remove(id);
        COOLDOWNS.remove(id);
        unschedule(id);
        CHALLENGES.keySet().removeIf(key -> key.trapId.equals(id));
        FAILURES.keySet().removeIf(key -> key.trapId.equals(id));
    }

    /**
     * Removes the live entry from both structures. PendingDetonation does not override equals, so
     * the queue removal matches this exact instance.
     */
    private static void unschedule(UUID id) {
        if (id == null) {
            return;
        }
        PendingDetonation removed = PENDING_BY_TRAP.remove(id);
        if (removed != null) {
            PENDING_QUEUE.remove(removed);
        }
    }

    /**
     * Treats null the same as the UUID built from two zero longs, which scheduleDetonation and
     * save write when there is no trigger.
     */
    private static boolean zeroUuid(UUID id) {
        return id == null
                || (id.getMostSignificantBits() == 0L && id.getLeastSignificantBits() == 0L);
    }

    /**
     * Reverses packCoordinates by sign-extending shifts: x from the top 26 bits, z from the middle
     * 26, y from the low 12. Example: x 1, y -1, z 2 pack to (1 << 38) | (2 << 12) | 0xfff, and
     * (packed << 52) >> 52 turns 0xfff back into -1.
     */
    private static class_2338 blockPos(long packed) {
        int x = (int) (packed >> 38);
        int y = (int) ((packed << 52) >> 52);
        int z = (int) ((packed << 26) >> 38);
        return new class_2338(x, y, z);
    }

    private static long pack(class_2338 pos) {
        return packCoordinates(x(pos), y(pos), z(pos));
    }

    /**
     * x and z each fit 26 bits (-33,554,432 to 33,554,431) and y fits 12 bits (-2,048 to 2,047).
     * Values outside these ranges wrap, so distinct positions could share a key.
     */
    static long packCoordinates(int x, int y, int z) {
        return ((long) (x & 0x3ffffff) << 38)
                | ((long) (z & 0x3ffffff) << 12)
                | (y & 0xfff);
    }

    private static class_2338 offset(class_2338 pos, int dx, int dy, int dz) {
        return new class_2338(x(pos) + dx, y(pos) + dy, z(pos) + dz);
    }

    private static int x(class_2338 pos) {
        return coordinate(pos, "getX", "getX");
    }

    private static int y(class_2338 pos) {
        return coordinate(pos, "getY", "getY");
    }

    private static int z(class_2338 pos) {
        return coordinate(pos, "getZ", "getZ");
    }

    /**
     * Unlike the other reflective helpers, this throws IllegalStateException when the getter
     * cannot be found or called.
     */
    private static int coordinate(class_2338 pos, String runtimeName, String mappedName) {
        try {
            Method method = findMethod(pos.getClass(), new String[] {runtimeName, mappedName});
            return ((Number) method.invoke(pos)).intValue();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not read BlockPos coordinate", exception);
        }
    }

    /**
     * field_11034 steps +1 in x and field_11039 steps -1; all other directions give 0.
     */
    private static int stepX(class_2350 direction) {
        return direction == class_2350.field_11034 ? 1
                : direction == class_2350.field_11039 ? -1 : 0;
    }

    /**
     * field_11035 steps +1 in z and field_11043 steps -1; all other directions give 0.
     */
    private static int stepZ(class_2350 direction) {
        return direction == class_2350.field_11035 ? 1
                : direction == class_2350.field_11043 ? -1 : 0;
    }

    /**
     * The order in which rebuildAnchors tries neighbours; the first match is used.
     */
    private static final class_2350[] HORIZONTAL_DIRECTIONS = {
            class_2350.field_11043, class_2350.field_11034, class_2350.field_11035, class_2350.field_11039
    };

    /**
     * page is the clamped index actually returned, and search is the cut, lowercased query.
     */
    public record PageData(
            int page,
            int totalPages,
            String search,
            List<BoobyTrapListEntry> entries
    ) {
    }

    /**
     * Holds an empty dimension id and an empty list when the sender cannot manage traps.
     */
    public record MarkerData(
            String dimensionId,
            List<BoobyTrapMarkerSnapshot> markers
    ) {
    }

    /**
     * snapshot is null on failure. messageKey names the translated message in both cases.
     */
    public record SaveResult(
            boolean success,
            String messageKey,
            BoobyTrapSnapshot snapshot
    ) {
        static SaveResult success(BoobyTrapSnapshot snapshot, String messageKey) {
            return new SaveResult(true, messageKey, snapshot);
        }

        static SaveResult failure(String messageKey) {
            return new SaveResult(false, messageKey, null);
        }
    }

    /**
     * Record equality lets one player hold separate challenges and failure counts for each trap.
     */
    private record PlayerTrapKey(UUID playerId, UUID trapId) {
    }

    /**
     * dimensionId lets the cleanup sweep read expiry against that level's clock.
     */
    private record PendingChallenge(UUID nonce, long expiresAtTick, String dimensionId) {
    }

    /**
     * Mutable so nextFailure and submitPassword update counts in place inside FAILURES.
     */
    private static final class FailureState {
        int attempts;
        long windowStartedTick;
        long lockedUntilTick;

        FailureState(int attempts, long windowStartedTick, long lockedUntilTick) {
            this.attempts = attempts;
            this.windowStartedTick = windowStartedTick;
            this.lockedUntilTick = lockedUntilTick;
        }
    }

    /**
     * closeAtTick is mutable because a blocked doorway pushes it back. initialSide is the doorSide
     * result at opening, compared under closeMode 1.
     */
    private static final class OpenSession {
        final String dimensionId;
        final UUID playerUuid;
        final int initialSide;
        long closeAtTick;

        OpenSession(
                String dimensionId,
                UUID playerUuid,
                int initialSide,
                long closeAtTick
        ) {
            this.dimensionId = dimensionId;
            this.playerUuid = playerUuid;
            this.initialSide = initialSide;
            this.closeAtTick = closeAtTick;
        }
    }

    /**
     * Compared by identity, which is how tickPendingDetonations recognises stale queue entries.
     */
    private static final class PendingDetonation {
        final UUID trapId;
        final String dimensionId;
        final long dueTick;

        PendingDetonation(UUID trapId, String dimensionId, long dueTick) {
            this.trapId = trapId;
            this.dimensionId = dimensionId;
            this.dueTick = dueTick;
        }
    }

    /**
     * x, y and z follow the grenade while it exists and keep its last seen position afterwards.
     */
    private static final class PendingGrenadeEffect {
        final UUID entityId;
        final String dimensionId;
        final long dueTick;
        final UUID triggerEntity;
        final BoobyTrapSavedData.TrapRecord record;
        double x;
        double y;
        double z;

        PendingGrenadeEffect(
                UUID entityId,
                String dimensionId,
                long dueTick,
                UUID triggerEntity,
                BoobyTrapSavedData.TrapRecord record,
                double x,
                double y,
                double z
        ) {
            this.entityId = entityId;
            this.dimensionId = dimensionId;
            this.dueTick = dueTick;
            this.triggerEntity = triggerEntity;
            this.record = record;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Record equality over dimension and packed position is the comparison onLivingTick uses to
     * detect a new arrival.
     */
    private record StepContact(String dimensionId, long position) {
    }
}
