/*
 * Keeps a saved table of mercenary contracts, keyed by NPC UUID, and caches one instance per
 * storage object so repeated lookups return the same live store. The static get resolves which
 * level's storage to use. getFromStorage then checks the weak cache before loading through
 * SavedDataStorageAccess. loadData rebuilds contracts from the numbered Contract entries that
 * writeData produces. Contract fields are mutable, so code that edits a contract in place must
 * call changed for the store to be flagged. Loading folds the in-between summoning and recalling
 * states back into stored and deployed.
 */
package net.lorvifen.tacznpcfire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_7225;

final class MercenaryContractSavedData extends class_18 {
    /**
     * State values are saved as plain ints. Contract.load clamps them to the STORED to RECALLING
     * range, so any new state outside 0 to 3 would be clamped away on reload.
     */
    static final int STATE_STORED = 0;
    static final int STATE_SUMMONING = 1;
    static final int STATE_DEPLOYED = 2;
    static final int STATE_RECALLING = 3;
    private static final String DATA_NAME = "cnpc_tacz_fire_mercenary_contracts";
    private static final int DATA_VERSION = 5;
    private static final int COMPOUND_TAG = 10;
    /**
     * Keyed by the storage object itself. Because WeakHashMap holds its keys weakly, an entry can
     * vanish once nothing else references that storage object.
     */
    private static final Map<Object, MercenaryContractSavedData> RUNTIME_STORES = new WeakHashMap<>();
    /**
     * LinkedHashMap keeps insertion order, so all, ownedBy and writeData see contracts in the
     * order they were first added. Replacing a contract under the same NPC UUID keeps its original
     * position.
     */
    private final Map<UUID, Contract> contracts = new LinkedHashMap<>();

    /**
     * Clears the runtime cache of loaded stores.
     */
    static void clearRuntimeCache() {
        // After clearing, the next getFromStorage call goes back to SavedDataStorageAccess instead
        // of returning an earlier instance.
        RUNTIME_STORES.clear();
    }

    /**
     * Returns the server-level store kept in the overworld's storage, falling back to the
     * given level when the overworld is unavailable.
     */
    static MercenaryContractSavedData get(class_3218 sourceLevel) {
        // Fails fast with the parameter name instead of failing later inside the server lookup.
        if (sourceLevel == null) {
            throw new IllegalArgumentException("sourceLevel");
        }
        // Resolving the overworld through the server means callers in any dimension reach the same
        // storage, and so the same cached store.
        class_3218 storageLevel = sourceLevel.method_8503().method_3847(class_1937.field_25179);
        if (storageLevel == null) {
            storageLevel = sourceLevel;
        }
        return getFromStorage(storageLevel.method_17983());
    }

    /**
     * Returns the cached store for the given storage object, loading it on first access.
     */
    static MercenaryContractSavedData getFromStorage(Object storage) {
        // A cache hit skips SavedDataStorageAccess entirely, so changes not yet written stay
        // visible to every caller.
        MercenaryContractSavedData cached = RUNTIME_STORES.get(storage);
        if (cached != null) {
            return cached;
        }
        // Passes loadData as the reader and the no-argument constructor as the factory, together
        // with the data name and class.
        MercenaryContractSavedData loaded = SavedDataStorageAccess.get(storage, MercenaryContractSavedData::loadData,
                MercenaryContractSavedData::new, DATA_NAME, MercenaryContractSavedData.class);
        RUNTIME_STORES.put(storage, loaded);
        return loaded;
    }

    private static MercenaryContractSavedData loadData(class_2487 root, class_7225.class_7874 registries) {
        MercenaryContractSavedData data = new MercenaryContractSavedData();
        // A negative Size is clamped to 0, so the loop does not run. For example, Size -3 gives no
        // iterations.
        int size = Math.max(0, root.method_10550("Size"));
        for (int index = 0; index < size; index++) {
            String key = "Contract" + index;
            // Absent or non-compound slots are skipped, so a gap in the numbering loses only that
            // one entry.
            if (root.method_10573(key, COMPOUND_TAG)) {
                Contract contract = Contract.load(root.method_10562(key), registries);
                // Entries that Contract.load rejects come back null and are dropped. If two
                // entries share an NPC UUID, the later one replaces the earlier one.
                if (contract != null) {
                    data.contracts.put(contract.npcUuid, contract);
                }
            }
        }
        return data;
    }

    Collection<Contract> all() {
        // The returned list is an unmodifiable snapshot, so callers may put or remove while
        // iterating it. The Contract objects inside are still the live ones.
        return List.copyOf(contracts.values());
    }

    List<Contract> ownedBy(UUID ownerUuid) {
        if (ownerUuid == null) {
            // A null owner matches nothing and gets an immutable empty list. Otherwise the result
            // is a fresh, mutable list in insertion order.
            return List.of();
        }
        List<Contract> result = new ArrayList<>();
        for (Contract contract : contracts.values()) {
            if (ownerUuid.equals(contract.ownerUuid)) {
                result.add(contract);
            }
        }
        return result;
    }

    Contract get(UUID npcUuid) {
        return npcUuid == null ? null : contracts.get(npcUuid);
    }

    void put(Contract contract) {
        if (contract == null) {
            // A null contract is ignored and does not flag the store.
            return;
        }
        // An existing contract with the same NPC UUID is replaced.
        contracts.put(contract.npcUuid, contract);
        markDirtyNow();
    }

    Contract remove(UUID npcUuid) {
        Contract removed = npcUuid == null ? null : contracts.remove(npcUuid);
        // The store is flagged only when something was actually removed; removing an unknown or
        // null UUID changes nothing.
        if (removed != null) {
            markDirtyNow();
        }
        return removed;
    }

    void changed() {
        // Needed after editing a Contract's fields directly, because those edits do not otherwise
        // go through put or remove.
        markDirtyNow();
    }

    /** Public SavedData serializer used by the vanilla storage manager. */
    public class_2487 method_75(class_2487 root, class_7225.class_7874 registries) {
        return writeData(root, registries);
    }

    private void markDirtyNow() {
        method_80();
    }

    private class_2487 writeData(class_2487 root, class_7225.class_7874 registries) {
        root.method_10569("Version", DATA_VERSION);
        root.method_10569("Size", contracts.size());
        // Keys run Contract0 to Contract(Size-1) with no gaps, following map order. loadData walks
        // exactly that range, so Size and the numbering must stay in step.
        int index = 0;
        for (Contract contract : contracts.values()) {
            root.method_10566("Contract" + index++, contract.save(new class_2487(), registries));
        }
        return root;
    }

    /**
     * One hired NPC's record: two fixed UUIDs, remaining time, command and betrayal settings, and
     * a snapshot of the NPC's last known place, name, health and gear. It can also hold the NPC's
     * full entity tag.
     */
    static final class Contract {
        final UUID npcUuid;
        final UUID ownerUuid;
        /**
         * Long.MAX_VALUE marks a permanent contract, following MercenaryContractTime.
         */
        long remainingActiveTicks;
        /**
         * Game time up to which remainingActiveTicks has already been charged; account moves it
         * forward.
         */
        long lastAccountedGameTime;
        int state;
        int movementCommand;
        boolean holdFire;
        int combatPosture;
        int recallWindupTicks;
        int summonWindupTicks;
        boolean betrayalEnabled;
        int betrayalHitThreshold;
        int ownerHitResetWindowTicks;
        boolean contractBreakEnabled;
        int contractBreakHitThreshold;
        /**
         * Stays null until updateFromEntity is asked to include entity data and the entity's save
         * call reports success.
         */
        class_2487 storedEntityNbt;
        /**
         * Stays null until the NPC is seen in a server level; save writes null as an empty string.
         */
        String dimensionId;
        double x;
        double y;
        double z;
        String displayName;
        float health;
        float maxHealth;
        class_1799 mainHand;
        class_1799 head;
        class_1799 chest;
        class_1799 legs;
        class_1799 feet;

        /**
         * Negative ticks and game time are clamped to zero, while Long.MAX_VALUE passes through
         * unchanged, so permanence survives. New contracts start deployed, following and
         * defensive, with default windups and betrayal settings, and with maxHealth 1, the same
         * floor that updateFromEntity and load apply.
         */
        Contract(UUID npcUuid, UUID ownerUuid, long remainingActiveTicks, long gameTime) {
            this.npcUuid = npcUuid;
            this.ownerUuid = ownerUuid;
            this.remainingActiveTicks = Math.max(0L, remainingActiveTicks);
            this.lastAccountedGameTime = Math.max(0L, gameTime);
            this.state = STATE_DEPLOYED;
            this.movementCommand = MercenaryHudEntry.MOVE_FOLLOW;
            this.combatPosture = MercenaryHudEntry.POSTURE_DEFENSIVE;
            this.recallWindupTicks = MercenaryRecallWindupPolicy
                    .ticksForSeconds(MercenaryTestConfigSnapshot.DEFAULT_RECALL_WINDUP_SECONDS);
            this.summonWindupTicks = MercenarySummonWindupPolicy
                    .ticksForSeconds(MercenaryTestConfigSnapshot.DEFAULT_SUMMON_WINDUP_SECONDS);
            this.betrayalEnabled = MercenaryTestConfigSnapshot.DEFAULT_BETRAYAL_ENABLED;
            this.betrayalHitThreshold = MercenaryTestConfigSnapshot.DEFAULT_BETRAYAL_HIT_THRESHOLD;
            this.ownerHitResetWindowTicks = MercenaryBetrayalPolicy.ticksForResetWindowSeconds(
                    MercenaryTestConfigSnapshot.DEFAULT_OWNER_HIT_RESET_WINDOW_SECONDS);
            this.contractBreakEnabled = MercenaryTestConfigSnapshot.DEFAULT_CONTRACT_BREAK_ENABLED;
            this.contractBreakHitThreshold = MercenaryTestConfigSnapshot.DEFAULT_CONTRACT_BREAK_HIT_THRESHOLD;
            this.displayName = "Mercenary";
            this.maxHealth = 1.0F;
            this.mainHand = class_1799.field_8037;
            this.head = class_1799.field_8037;
            this.chest = class_1799.field_8037;
            this.legs = class_1799.field_8037;
            this.feet = class_1799.field_8037;
        }

        /**
         * Only deployed and recalling contracts are told to consume time; stored and summoning
         * ones pass false. The accounting point moves to now either way, so time spent stored is
         * never charged later. Example: lastAccounted 1000, now 1200, deployed, so the policy is
         * given the span from 1000 to 1200.
         */
        long account(long gameTime) {
            long now = Math.max(0L, gameTime);
            remainingActiveTicks = MercenaryActiveTimePolicy.remainingAfter(remainingActiveTicks,
                    lastAccountedGameTime, now, state == STATE_DEPLOYED || state == STATE_RECALLING);
            lastAccountedGameTime = now;
            return remainingActiveTicks;
        }

        void updateFromEntity(class_1309 npc, boolean includeEntityNbt) {
            if (npc == null) {
                // A null NPC leaves every cached field unchanged.
                return;
            }
            displayName = npc.method_5476().getString();
            health = Math.max(0F, npc.method_6032());
            maxHealth = Math.max(1F, npc.method_6063());
            // Stacks go through copy, which maps null or empty stacks to the shared empty stack.
            mainHand = copy(npc.method_6047());
            head = copy(npc.method_6118(class_1304.field_6169));
            chest = copy(npc.method_6118(class_1304.field_6174));
            legs = copy(npc.method_6118(class_1304.field_6172));
            feet = copy(npc.method_6118(class_1304.field_6166));
            // Outside a server level the previous dimensionId is kept, while the coordinates below
            // are updated regardless.
            if (npc.method_37908() instanceof class_3218 level) {
                dimensionId = level.method_27983().method_29177().toString();
            }
            x = npc.method_23317();
            y = npc.method_23318();
            z = npc.method_23321();
            // The entity tag is captured only on request and stored only when the save call
            // returns true. Otherwise the previous storedEntityNbt remains.
            if (includeEntityNbt) {
                class_2487 entityTag = new class_2487();
                if (npc.method_5662(entityTag)) {
                    storedEntityNbt = entityTag;
                }
            }
        }

        private static void putStack(class_2487 tag, String key, class_1799 stack,
                                     class_7225.class_7874 registries) {
            // Null or empty stacks are left out of the tag, and getStack turns a missing key back
            // into the empty stack, so the round trip holds.
            if (stack != null && !stack.method_7960()) {
                tag.method_10566(key, stack.method_57376(registries, new class_2487()));
            }
        }

        private static class_1799 getStack(class_2487 tag, String key, class_7225.class_7874 registries) {
            return tag.method_10573(key, COMPOUND_TAG)
                    ? class_1799.method_57359(registries, tag.method_10562(key)) : class_1799.field_8037;
        }

        private static class_1799 copy(class_1799 stack) {
            return stack != null && !stack.method_7960() ? stack.method_7972() : class_1799.field_8037;
        }

        private static String safe(String value) {
            // Null strings are written as empty strings and come back as empty rather than null.
            return value == null ? "" : value;
        }

        class_2487 save(class_2487 tag, class_7225.class_7874 registries) {
            tag.method_25927("Npc", npcUuid);
            tag.method_25927("Owner", ownerUuid);
            // Remaining and the Permanent flag are written side by side. load checks Permanent
            // first and uses Long.MAX_VALUE; otherwise it clamps Remaining at zero.
            tag.method_10544("Remaining", remainingActiveTicks);
            tag.method_10556("Permanent", MercenaryContractTime.permanent(remainingActiveTicks));
            tag.method_10544("Accounted", lastAccountedGameTime);
            tag.method_10569("State", state);
            tag.method_10569("Move", movementCommand);
            tag.method_10556("HoldFire", holdFire);
            tag.method_10569("Posture", combatPosture);
            tag.method_10569("RecallWindup", recallWindupTicks);
            tag.method_10569("SummonWindup", summonWindupTicks);
            tag.method_10556("BetrayalEnabled", betrayalEnabled);
            tag.method_10569("BetrayalHitThreshold", betrayalHitThreshold);
            tag.method_10569("OwnerHitResetWindow", ownerHitResetWindowTicks);
            tag.method_10556("ContractBreakEnabled", contractBreakEnabled);
            tag.method_10569("ContractBreakHitThreshold", contractBreakHitThreshold);
            tag.method_10582("Dimension", safe(dimensionId));
            tag.method_10549("X", x);
            tag.method_10549("Y", y);
            tag.method_10549("Z", z);
            tag.method_10582("Name", safe(displayName));
            tag.method_10548("Health", health);
            tag.method_10548("MaxHealth", maxHealth);
            putStack(tag, "MainHand", mainHand, registries);
            putStack(tag, "Head", head, registries);
            putStack(tag, "Chest", chest, registries);
            putStack(tag, "Legs", legs, registries);
            putStack(tag, "Feet", feet, registries);
            if (storedEntityNbt != null) {
                tag.method_10566("Entity", storedEntityNbt.method_10553());
            }
            return tag;
        }

        static Contract load(class_2487 tag, class_7225.class_7874 registries) {
            // Both UUIDs are required. Without either one the entry is rejected and loadData drops
            // it.
            if (!tag.method_25928("Npc") || !tag.method_25928("Owner")) {
                return null;
            }
            // Any RuntimeException while reading discards only this contract, returning null
            // instead of aborting the whole load.
            try {
                Contract contract = new Contract(tag.method_25926("Npc"), tag.method_25926("Owner"),
                        tag.method_10577("Permanent") ? Long.MAX_VALUE : Math.max(0L, tag.method_10537("Remaining")),
                        Math.max(0L, tag.method_10537("Accounted")));
                // Out-of-range values clamp to the nearest end. For example, a saved 9 becomes 3
                // (recalling), and -2 becomes 0 (stored).
                contract.state = Math.max(STATE_STORED, Math.min(STATE_RECALLING, tag.method_10550("State")));
                // A summon or recall in progress does not survive a reload: summoning goes back to
                // stored, and recalling resumes as deployed.
                if (contract.state == STATE_SUMMONING) {
                    contract.state = STATE_STORED;
                } else if (contract.state == STATE_RECALLING) {
                    contract.state = STATE_DEPLOYED;
                }
                contract.movementCommand = MercenaryHudEntry.normalizeMovementCommand(tag.method_10550("Move"));
                contract.holdFire = tag.method_10577("HoldFire");
                contract.combatPosture = MercenaryHudEntry.normalizeCombatPosture(tag.method_10550("Posture"));
                // A windup present in the tag is clamped between zero and the tick count for the
                // maximum seconds. An absent windup takes the default.
                contract.recallWindupTicks = tag.method_10573("RecallWindup", 99)
                        ? Math.max(0, Math.min(MercenaryRecallWindupPolicy.ticksForSeconds(
                        MercenaryTestConfigSnapshot.MAX_RECALL_WINDUP_SECONDS), tag.method_10550("RecallWindup")))
                        : MercenaryRecallWindupPolicy.ticksForSeconds(
                        MercenaryTestConfigSnapshot.DEFAULT_RECALL_WINDUP_SECONDS);
                contract.summonWindupTicks = tag.method_10573("SummonWindup", 99)
                        ? Math.max(0, Math.min(MercenarySummonWindupPolicy.ticksForSeconds(
                        MercenaryTestConfigSnapshot.MAX_SUMMON_WINDUP_SECONDS), tag.method_10550("SummonWindup")))
                        : MercenarySummonWindupPolicy.ticksForSeconds(
                        MercenaryTestConfigSnapshot.DEFAULT_SUMMON_WINDUP_SECONDS);
                // Saves lacking the betrayal and contract-break keys get the default settings
                // instead of false or zero.
                contract.betrayalEnabled = tag.method_10573("BetrayalEnabled", 1)
                        ? tag.method_10577("BetrayalEnabled") : MercenaryTestConfigSnapshot.DEFAULT_BETRAYAL_ENABLED;
                contract.betrayalHitThreshold = tag.method_10573("BetrayalHitThreshold", 99)
                        ? MercenaryBetrayalPolicy.normalizeHitThreshold(tag.method_10550("BetrayalHitThreshold"))
                        : MercenaryTestConfigSnapshot.DEFAULT_BETRAYAL_HIT_THRESHOLD;
                // The window is saved in ticks but rebuilt from whole seconds: the value is
                // divided by 20, floored at 1, then converted back. Examples: 100 ticks gives 5 s,
                // 30 ticks gives 1 s, and 10 ticks gives 0, raised to 1 s.
                contract.ownerHitResetWindowTicks = tag.method_10573("OwnerHitResetWindow", 99)
                        ? MercenaryBetrayalPolicy.ticksForResetWindowSeconds(Math.max(1,
                                tag.method_10550("OwnerHitResetWindow") / 20))
                        : MercenaryBetrayalPolicy.ticksForResetWindowSeconds(
                        MercenaryTestConfigSnapshot.DEFAULT_OWNER_HIT_RESET_WINDOW_SECONDS);
                contract.contractBreakEnabled = tag.method_10573("ContractBreakEnabled", 1)
                        ? tag.method_10577("ContractBreakEnabled") : MercenaryTestConfigSnapshot.DEFAULT_CONTRACT_BREAK_ENABLED;
                contract.contractBreakHitThreshold = tag.method_10573("ContractBreakHitThreshold", 99)
                        ? MercenaryBetrayalPolicy.normalizeHitThreshold(tag.method_10550("ContractBreakHitThreshold"))
                        : MercenaryTestConfigSnapshot.DEFAULT_CONTRACT_BREAK_HIT_THRESHOLD;
                contract.dimensionId = tag.method_10558("Dimension");
                contract.x = tag.method_10574("X");
                contract.y = tag.method_10574("Y");
                contract.z = tag.method_10574("Z");
                contract.displayName = tag.method_10558("Name");
                // Health floors match those in updateFromEntity: health is at least 0 and
                // maxHealth at least 1.
                contract.health = Math.max(0F, tag.method_10583("Health"));
                contract.maxHealth = Math.max(1F, tag.method_10583("MaxHealth"));
                contract.mainHand = getStack(tag, "MainHand", registries);
                contract.head = getStack(tag, "Head", registries);
                contract.chest = getStack(tag, "Chest", registries);
                contract.legs = getStack(tag, "Legs", registries);
                contract.feet = getStack(tag, "Feet", registries);
                if (tag.method_10573("Entity", COMPOUND_TAG)) {
                    contract.storedEntityNbt = tag.method_10562("Entity").method_10553();
                }
                return contract;
            } catch (RuntimeException ignored) {
                return null;
            }
        }
    }
}
