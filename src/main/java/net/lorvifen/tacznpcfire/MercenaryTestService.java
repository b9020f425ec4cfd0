/*
 * Runs the server side of a hireable mercenary system for managed NPCs: per-NPC hire settings
 * edited through a held core item, hire offers that a player confirms by paying items, and
 * contracts kept in MercenaryContractSavedData that move through states 0 (stored), 1 (summon
 * windup), 2 (deployed) and 3 (recall windup). Player requests come in through the public methods,
 * which check ownership and remaining contract time before they change a contract and the matching
 * persistent keys on the NPC. Per-tick hooks keep loaded hires indexed, steer them toward their
 * owner, formation slot or hold anchor, and finish or cancel queued summons and recalls. The
 * static maps hold only runtime state (tracking indexes, pending operations, offers, unload grace
 * and owner-hit windows), and clearRuntimeIndex wipes all of it while saved contracts remain.
 * Contract time comes from one shared clock so that deadlines agree across dimensions.
 */
package net.lorvifen.tacznpcfire;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Has no instance state: the constructor is private and all mutable state lives in the static maps
 * below, so every level and player on the server shares the same indexes and pending queues.
 */
public final class MercenaryTestService {
   /**
    * Keys into the NPC's persistent data. The first eleven hold the editor settings that
    * loadConfig reads and saveFromEditor writes. KEY_OWNER and KEY_HIRED_UNTIL are the markers
    * that legacyOwnerId and hiredUntil read, which contractForNpc turns into a saved contract when
    * none exists. The remaining keys mirror the live movement, fire and posture commands and the
    * hold anchor onto the entity.
    */
   private static final String KEY_HIREABLE = "tacznpcfire.mercenaryTest.hireable";
   private static final String KEY_COST_ITEM = "tacznpcfire.mercenaryTest.costItem";
   private static final String KEY_COST_COUNT = "tacznpcfire.mercenaryTest.costCount";
   private static final String KEY_DURATION_SECONDS = "tacznpcfire.mercenaryTest.durationSeconds";
   private static final String KEY_RECALL_WINDUP_SECONDS = "tacznpcfire.mercenaryTest.recallWindupSeconds";
   private static final String KEY_SUMMON_WINDUP_SECONDS = "tacznpcfire.mercenaryTest.summonWindupSeconds";
   private static final String KEY_BETRAYAL_ENABLED = "tacznpcfire.mercenaryTest.betrayalEnabled";
   private static final String KEY_BETRAYAL_HIT_THRESHOLD = "tacznpcfire.mercenaryTest.betrayalHitThreshold";
   private static final String KEY_OWNER_HIT_RESET_WINDOW_SECONDS = "tacznpcfire.mercenaryTest.ownerHitResetWindowSeconds";
   private static final String KEY_CONTRACT_BREAK_ENABLED = "tacznpcfire.mercenaryTest.contractBreakEnabled";
   private static final String KEY_CONTRACT_BREAK_HIT_THRESHOLD = "tacznpcfire.mercenaryTest.contractBreakHitThreshold";
   private static final String KEY_OWNER = "tacznpcfire.mercenaryTest.owner";
   private static final String KEY_HIRED_UNTIL = "tacznpcfire.mercenaryTest.hiredUntil";
   private static final String KEY_MOVEMENT_COMMAND = "tacznpcfire.mercenaryTest.commandMove";
   private static final String KEY_HOLD_FIRE = "tacznpcfire.mercenaryTest.holdFire";
   private static final String KEY_COMBAT_POSTURE = "tacznpcfire.mercenaryTest.combatPosture";
   private static final String KEY_HOLD_DIMENSION = "tacznpcfire.mercenaryTest.holdDimension";
   private static final String KEY_HOLD_X = "tacznpcfire.mercenaryTest.holdX";
   private static final String KEY_HOLD_Y = "tacznpcfire.mercenaryTest.holdY";
   private static final String KEY_HOLD_Z = "tacznpcfire.mercenaryTest.holdZ";
   /**
    * HUD command ids that applyCommand accepts. They are not the movement-command values kept on a
    * contract (0 follow, 1 formation, 2 hold, 3 front formation): COMMAND_FORMATION_FRONT (8)
    * stores movement 3, and COMMAND_REGROUP (3) stores movement 0. The batch entry points accept
    * the whole range 0 to 10, summon and recall included.
    */
   public static final int COMMAND_FOLLOW = 0;
   public static final int COMMAND_FORMATION = 1;
   public static final int COMMAND_HOLD_POSITION = 2;
   public static final int COMMAND_REGROUP = 3;
   public static final int COMMAND_HOLD_FIRE = 4;
   public static final int COMMAND_FIRE_AT_WILL = 5;
   public static final int COMMAND_RECALL = 6;
   public static final int COMMAND_SUMMON = 7;
   public static final int COMMAND_FORMATION_FRONT = 8;
   public static final int COMMAND_DEFENSIVE_POSTURE = 9;
   public static final int COMMAND_AGGRESSIVE_POSTURE = 10;
   /**
    * Per-owner contract cap. requestHireOffer checks it and confirmHire checks it again;
    * sanitizeTargetUuids also uses it as the largest number of target UUIDs a batch request keeps.
    */
   public static final int MAX_MERCENARIES_PER_OWNER = 5;
   /**
    * Squared distances, compared against method_5649 results so that no square root is taken per
    * check: 64 is 8 blocks for editing, 9 is 3 blocks for following, 2.25 is 1.5 blocks for a
    * formation slot and 1 is 1 block around a hold anchor.
    */
   private static final double EDIT_DISTANCE_SQ = 64.0;
   private static final double FOLLOW_STOP_DISTANCE_SQ = 9.0;
   private static final double FORMATION_STOP_DISTANCE_SQ = 2.25;
   private static final double HOLD_STOP_DISTANCE_SQ = 1.0;
   /**
    * Speed arguments passed to NpcNavigationAdapter.moveTo and setWantedPosition for each kind of
    * command movement.
    */
   private static final double FOLLOW_SPEED = 1.15;
   private static final double FORMATION_SPEED = 1.20;
   private static final double HOLD_RETURN_SPEED = 1.05;
   /**
    * While a path is still running, moveCommandTarget repaths only once every this many ticks. The
    * phase is offset by entity id.
    */
   private static final int FOLLOW_REPATH_TICKS = 5;
   private static final int MAX_HUD_ENTRIES = 5;
   private static final int MAX_HUD_NAME_CHARS = 64;
   /**
    * After an NPC leaves the world for a non-permanent reason, its deployed contract is protected
    * from HUD pruning for this many ticks of contract time.
    */
   private static final int TRANSIENT_UNLOAD_GRACE_TICKS = 100;
   /**
    * A hire offer must be confirmed within 300 ticks of contract time, which is 15 seconds at 20
    * ticks per second. confirmHire accepts the exact expiry tick.
    */
   private static final long HIRE_OFFER_LIFETIME_TICKS = 300L;
   /**
    * Owner UUID to that owner's loaded, tracked hires, keyed by NPC UUID in insertion order.
    * trackActiveHire and untrackLoadedNpc keep it in step with TRACKED_OWNER_BY_NPC, and an owner
    * whose map empties is removed so that hasLoadedHires stays accurate.
    */
   private static final Map<UUID, LinkedHashMap<UUID, class_1309>> ACTIVE_BY_OWNER = new HashMap<>();
   /**
    * Reverse index from NPC UUID to the owner it is tracked under. isLoadedHire reads it, and
    * trackActiveHire uses its previous value to move an NPC from one owner's map to another.
    */
   private static final Map<UUID, UUID> TRACKED_OWNER_BY_NPC = new HashMap<>();
   /**
    * Queued summons and recalls, keyed by NPC UUID so that each NPC has at most one of each.
    * tickServer advances both, and every path that ends or cancels a hire drops the NPC's entries.
    */
   private static final Map<UUID, PendingSummon> PENDING_SUMMONS = new HashMap<>();
   private static final Map<UUID, PendingRecall> PENDING_RECALLS = new HashMap<>();
   /**
    * Keyed by the player's UUID rather than the NPC's, so each player holds at most one open offer
    * and a new request replaces the old one.
    */
   private static final Map<UUID, PendingHireOffer> PENDING_HIRE_OFFERS = new HashMap<>();
   /**
    * NPC UUID to the contract-time tick until which its unload grace lasts.
    * transientUnloadGraceActive removes entries lazily once that tick has passed.
    */
   private static final Map<UUID, Long> TRANSIENT_UNLOAD_UNTIL = new HashMap<>();
   /**
    * Owner-hit window state per NPC UUID, fed to MercenaryBetrayalPolicy. It is cleared on
    * settings saves, owner changes and hire ends, so hits never carry over to a new owner or new
    * thresholds.
    */
   private static final Map<UUID, MercenaryBetrayalPolicy.HitState> OWNER_BETRAYAL_HITS = new HashMap<>();

   private MercenaryTestService() {
   }

   /**
    * Gate for every hire path. It refuses null, entities DwNpcActorApi does not count as NPCs, and
    * NPCs that TaczNpcFirePolicyStore does not manage.
    */
   public static boolean isEligibleTaczFireNpc(class_1309 npc) {
      return npc != null && DwNpcActorApi.isNpc(npc) && TaczNpcFirePolicyStore.isManaged(npc);
   }

   /**
    * Reads each setting from the NPC's persistent data and falls back field by field to the
    * defaults snapshot, so an absent key affects only its own setting. A null NPC gets the
    * defaults unchanged.
    */
   public static MercenaryTestConfigSnapshot loadConfig(class_1309 npc) {
      MercenaryTestConfigSnapshot defaults = MercenaryTestConfigSnapshot.defaults();
      if (npc == null) {
         return defaults;
      } else {
         return new MercenaryTestConfigSnapshot(
            TaczNpcFirePersistentData.readBoolean(npc, KEY_HIREABLE, defaults.hireable()),
            TaczNpcFirePersistentData.readString(npc, KEY_COST_ITEM, defaults.costItemId()),
            TaczNpcFirePersistentData.readInt(npc, KEY_COST_COUNT, defaults.costCount()),
            TaczNpcFirePersistentData.readInt(npc, KEY_DURATION_SECONDS, defaults.durationSeconds()),
            TaczNpcFirePersistentData.readInt(npc, KEY_RECALL_WINDUP_SECONDS, defaults.recallWindupSeconds()),
            TaczNpcFirePersistentData.readInt(npc, KEY_SUMMON_WINDUP_SECONDS, defaults.summonWindupSeconds()),
            TaczNpcFirePersistentData.readBoolean(npc, KEY_BETRAYAL_ENABLED, defaults.betrayalEnabled()),
            TaczNpcFirePersistentData.readInt(npc, KEY_BETRAYAL_HIT_THRESHOLD, defaults.betrayalHitThreshold()),
            TaczNpcFirePersistentData.readInt(npc, KEY_OWNER_HIT_RESET_WINDOW_SECONDS, defaults.ownerHitResetWindowSeconds()),
            TaczNpcFirePersistentData.readBoolean(npc, KEY_CONTRACT_BREAK_ENABLED, defaults.contractBreakEnabled()),
            TaczNpcFirePersistentData.readInt(npc, KEY_CONTRACT_BREAK_HIT_THRESHOLD, defaults.contractBreakHitThreshold())
         );
      }
   }

   /**
    * Returns null whenever editableNpc refuses the request; editableNpc has already sent the
    * player the reason.
    */
   public static MercenaryTestConfigSnapshot loadForEditor(class_3222 player, int entityId) {
      class_1309 npc = editableNpc(player, entityId);
      return npc == null ? null : loadConfig(npc);
   }

   /**
    * Writes an editor snapshot onto the NPC. It does nothing while mercenary AI is disabled, for a
    * null snapshot, or when editableNpc refuses the player.
    */
   public static void saveFromEditor(class_3222 player, int entityId, MercenaryTestConfigSnapshot snapshot) {
      if (aiEnabled()) {
         class_1309 npc = editableNpc(player, entityId);
         if (npc != null && snapshot != null) {
            // The cost item is resolved before any key is written, so an unknown item id leaves
            // every stored setting as it was.
            class_1792 costItem = resolveCostItem(snapshot.costItemId());
            if (costItem == null) {
               player.method_7353(TaczNpcFireText.translatable("message.tacznpcfire.mercenary_core.unknown_cost", snapshot.costItemId()), false);
               return;
            }

            // Booleans are stored as "1" or "0" and numbers with Integer.toString, the same string
            // form the set* helpers use for the live command keys.
            TaczNpcFirePersistentData.writeString(npc, KEY_HIREABLE, snapshot.hireable() ? "1" : "0");
            TaczNpcFirePersistentData.writeString(npc, KEY_COST_ITEM, snapshot.costItemId());
            TaczNpcFirePersistentData.writeString(npc, KEY_COST_COUNT, Integer.toString(snapshot.costCount()));
            TaczNpcFirePersistentData.writeString(npc, KEY_DURATION_SECONDS, Integer.toString(snapshot.durationSeconds()));
            TaczNpcFirePersistentData.writeString(npc, KEY_RECALL_WINDUP_SECONDS, Integer.toString(snapshot.recallWindupSeconds()));
            TaczNpcFirePersistentData.writeString(npc, KEY_SUMMON_WINDUP_SECONDS, Integer.toString(snapshot.summonWindupSeconds()));
            TaczNpcFirePersistentData.writeString(npc, KEY_BETRAYAL_ENABLED, snapshot.betrayalEnabled() ? "1" : "0");
            TaczNpcFirePersistentData.writeString(npc, KEY_BETRAYAL_HIT_THRESHOLD, Integer.toString(snapshot.betrayalHitThreshold()));
            TaczNpcFirePersistentData.writeString(npc, KEY_OWNER_HIT_RESET_WINDOW_SECONDS, Integer.toString(snapshot.ownerHitResetWindowSeconds()));
            TaczNpcFirePersistentData.writeString(npc, KEY_CONTRACT_BREAK_ENABLED, snapshot.contractBreakEnabled() ? "1" : "0");
            TaczNpcFirePersistentData.writeString(npc, KEY_CONTRACT_BREAK_HIT_THRESHOLD, Integer.toString(snapshot.contractBreakHitThreshold()));
            // A settings save drops the NPC's counted owner hits, so the next hit opens a fresh
            // window under the thresholds just saved.
            OWNER_BETRAYAL_HITS.remove(npc.method_5667());
            // Turning hiring off ends any current hire at once through endHire, which also removes
            // the saved contract.
            if (!snapshot.hireable()) {
               endHire(npc, "mercenary_disabled");
            } else {
               // Looks up the contract without legacy migration, so only an existing contract is
               // updated. It receives the new windup and betrayal settings; cost and duration are
               // not copied into it and apply from the next confirmHire. Windups and the reset
               // window go through their policies' seconds-to-ticks conversions.
               MercenaryContractSavedData.Contract contract = contractForNpc(npc, false);
               if (contract != null) {
                  contract.recallWindupTicks = MercenaryRecallWindupPolicy.ticksForSeconds(snapshot.recallWindupSeconds());
                  contract.summonWindupTicks = MercenarySummonWindupPolicy.ticksForSeconds(snapshot.summonWindupSeconds());
                  contract.betrayalEnabled = snapshot.betrayalEnabled();
                  contract.betrayalHitThreshold = snapshot.betrayalHitThreshold();
                  contract.ownerHitResetWindowTicks = MercenaryBetrayalPolicy.ticksForResetWindowSeconds(snapshot.ownerHitResetWindowSeconds());
                  contract.contractBreakEnabled = snapshot.contractBreakEnabled();
                  contract.contractBreakHitThreshold = snapshot.contractBreakHitThreshold();
                  // The contract was edited in place, so the saved data is flagged as changed to
                  // make sure the new values are written out.
                  if (npc.method_37908() instanceof class_3218 level) {
                     MercenaryContractSavedData.get(level).changed();
                  }
               }
            }

            player.method_7353(TaczNpcFireText.translatable("message.tacznpcfire.mercenary_core.saved"), false);
         }
      }
   }

   /**
    * Settles every contract the player owns whose account(now) result is zero or below. A loaded
    * NPC goes through endHire, which also resets its markers and runtime state; for an NPC that is
    * not loaded only the saved contract is removed. Callers run this before counting owned
    * contracts, so expired hires free their slots first.
    */
   private static void cleanupExpiredOwnedContracts(class_3222 player, class_3218 level, MercenaryContractSavedData data, long now) {
      for (MercenaryContractSavedData.Contract owned : data.ownedBy(player.method_5667())) {
         if (owned.account(now) <= 0L) {
            class_1309 expired = findLoadedNpc(level.method_8503(), owned.npcUuid);
            if (expired != null) {
               endHire(expired, "mercenary_expired_before_hire");
            } else {
               data.remove(owned.npcUuid);
            }
         }
      }
   }

   /**
    * Builds the owner's HUD rows and tidies contracts along the way. Expired contracts end,
    * deployed contracts whose NPC has vanished are pruned, and loaded ones refresh their snapshot
    * before a row is built from the contract's stored values. Returns an empty list when the
    * player is null or not in a class_3218 level.
    */
   public static List<MercenaryHudEntry> loadHudEntries(class_3222 player) {
      if (player != null && player.method_37908() instanceof class_3218 level) {
         MercenaryContractSavedData data = MercenaryContractSavedData.get(level);
         List<MercenaryContractSavedData.Contract> owned = data.ownedBy(player.method_5667());
         // With no contracts the method returns before touching the saved data, so nothing is
         // flagged as changed.
         if (owned.isEmpty()) {
            return List.of();
         } else {
            long now = contractGameTime(level);
            List<MercenaryHudEntry> entries = new ArrayList<>();

            for (MercenaryContractSavedData.Contract contract : owned) {
               // At most MAX_HUD_ENTRIES rows. Contracts after the fifth in ownedBy order are
               // neither shown nor checked for expiry or pruning on this pass.
               if (entries.size() >= MAX_HUD_ENTRIES) {
                  break;
               }

               long remainingTicks = contract.account(now);
               class_1309 npc = findLoadedNpc(level.method_8503(), contract.npcUuid);
               // An expired contract produces no row. A loaded NPC is fully reset through endHire;
               // otherwise only the saved contract is removed.
               if (remainingTicks <= 0L) {
                  if (npc != null) {
                     endHire(npc, "mercenary_expired_hud");
                  } else {
                     data.remove(contract.npcUuid);
                  }
               } else {
                  // Pruning applies only to contracts in state 2 or 3, whose entity should exist
                  // in the world. The unload grace window and whether the last known chunk is
                  // loaded let MercenaryRemovalPolicy tell a normal unload apart from an NPC that
                  // is gone.
                  boolean physicallyDeployed = contract.state == 2 || contract.state == 3;
                  boolean unloadGraceActive = transientUnloadGraceActive(contract.npcUuid, now);
                  // The chunk check runs only when no loaded NPC was found; otherwise it is false.
                  boolean lastKnownChunkLoaded = npc == null && lastKnownChunkLoaded(level.method_8503(), contract);
                  if (MercenaryRemovalPolicy.shouldPruneMissingContract(physicallyDeployed, npc != null, lastKnownChunkLoaded, unloadGraceActive)) {
                     // The owner is told only when a contract was actually removed, which also
                     // clears its pending entries, grace, hit window and tracking.
                     MercenaryContractSavedData.Contract removed = removeContractAndRuntimeState(data, contract.npcUuid);
                     if (removed != null) {
                        player.method_7353(TaczNpcFireText.translatable("message.tacznpcfire.mercenary.contract_ended_npc_removed", removed.displayName), false);
                     }
                  } else {
                     // A loaded deployed NPC refreshes the contract snapshot and its tracking
                     // here, so the row's health and equipment match the entity right now.
                     if (npc != null && (contract.state == 2 || contract.state == 3)) {
                        contract.updateFromEntity(npc, false);
                        trackActiveHire(npc, contract.ownerUuid);
                     }

                     // Distance is the square root of method_5649, or -1 when the NPC is not
                     // loaded or sits in another level than the player.
                     boolean sameLevel = npc != null && npc.method_37908() == player.method_37908();
                     double distance = sameLevel && npc != null
                        ? Math.sqrt(player.method_5649(npc.method_23317(), npc.method_23318(), npc.method_23321()))
                        : -1.0;
                     int movementCommand = contract.movementCommand;
                     boolean holdFire = contract.holdFire;
                     int combatPosture = contract.combatPosture;
                     // The slot is computed only for formation movement and is -1 otherwise.
                     // formationSlot counts only state-2 contracts using the same formation
                     // command.
                     int formationSlot = MercenaryHudEntry.isFormationMovement(movementCommand)
                        ? formationSlot(contract.npcUuid, contract.ownerUuid, data, movementCommand)
                        : -1;
                     // Status code, chosen in this order: state 0 gives 5, state 1 gives 6, state
                     // 3 gives 8; for state 2, an unloaded NPC gives 7, another level gives 2,
                     // active combat gives 1, formation movement gives 3, hold (movement 2) gives
                     // 4, and plain follow gives 0. For example, a deployed, loaded, same-level
                     // NPC in formation but also in combat reports 1, because the combat check
                     // comes first.
                     int status = contract.state == 0
                        ? 5
                        : (
                           contract.state == 1
                              ? 6
                              : (
                                 contract.state == 3
                                    ? 8
                                    : (
                                       npc == null
                                          ? 7
                                          : (
                                             !sameLevel
                                                ? 2
                                                : (
                                                   TaczNpcFireMod.isMercenaryCombatActive(npc)
                                                      ? 1
                                                      : (
                                                         MercenaryHudEntry.isFormationMovement(movementCommand)
                                                            ? 3
                                                            : (movementCommand == 2 ? 4 : 0)
                                                      )
                                                )
                                          )
                                    )
                              )
                        );
                     // Names longer than 64 characters are cut to their first 64 before they are
                     // sent.
                     String name = contract.displayName;
                     if (name.length() > MAX_HUD_NAME_CHARS) {
                        name = name.substring(0, MAX_HUD_NAME_CHARS);
                     }

                     MercenaryBetrayalPolicy.HitWindowSnapshot ownerHitWindow = currentOwnerHitWindow(contract, now);
                     // The reset window is sent in whole seconds, ticks divided by 20 and never
                     // below 1: 600 ticks gives 30, and 10 ticks gives 0, which is raised to 1.
                     entries.add(
                        new MercenaryHudEntry(
                           contract.npcUuid,
                           npc == null ? -1 : npc.method_5628(),
                           name,
                           remainingTicks,
                           contract.health,
                           contract.maxHealth,
                           distance,
                           status,
                           contract.state,
                           movementCommand,
                           holdFire,
                           combatPosture,
                           formationSlot,
                           ownerHitWindow.hitCount(),
                           ownerHitWindow.remainingTicks(),
                           Math.max(1, contract.ownerHitResetWindowTicks / 20),
                           contract.betrayalEnabled,
                           contract.betrayalHitThreshold,
                           contract.contractBreakEnabled,
                           contract.contractBreakHitThreshold,
                           contract.mainHand,
                           contract.head,
                           contract.chest,
                           contract.legs,
                           contract.feet
                        )
                     );
                  }
               }
            }

            // Flagged unconditionally, because the loop may have removed contracts or refreshed
            // snapshots.
            data.changed();
            return List.copyOf(entries);
         }
      } else {
         return List.of();
      }
   }

   /**
    * Lets the owner end a hire early. A stored contract (state 0) is turned back into a normal NPC
    * in the world; a deployed one must be loaded and goes through endHire. A contract with a
    * summon or recall under way (state 1 or 3) is refused.
    */
   public static MercenaryReleaseResult release(class_3222 player, UUID npcUuid) {
      if (player != null && npcUuid != null && player.method_37908() instanceof class_3218 level) {
         MercenaryContractSavedData data = MercenaryContractSavedData.get(level);
         MercenaryContractSavedData.Contract contract = data.get(npcUuid);
         if (contract != null && player.method_5667().equals(contract.ownerUuid)) {
            // A pending summon or recall must finish or be cancelled before release.
            if (contract.state != 1 && contract.state != 3) {
               class_1309 npc = findLoadedNpc(level.method_8503(), npcUuid);
               if (contract.state == 0) {
                  // The stored entity is respawned near its last recorded position. If that fails
                  // the contract stays in storage, so the NPC is not lost.
                  class_1309 restored = restoreStoredAsNormal(level.method_8503(), contract);
                  if (restored == null) {
                     return new MercenaryReleaseResult(false, "screen.tacznpcfire.mercenary_hud.release_spawn_failed");
                  }

                  // Queues and the contract are dropped only after the entity exists again, and
                  // the reset hook then runs on that new entity.
                  PENDING_SUMMONS.remove(npcUuid);
                  PENDING_RECALLS.remove(npcUuid);
                  data.remove(npcUuid);
                  TaczNpcFireMod.resetMercenaryAfterHireEnd(restored, "mercenary_released_from_storage");
               } else {
                  // A deployed NPC that is not loaded cannot be released, because its markers live
                  // on the entity.
                  if (npc == null) {
                     return new MercenaryReleaseResult(false, "screen.tacznpcfire.mercenary_hud.not_loaded");
                  }

                  endHire(npc, "mercenary_released");
               }

               return new MercenaryReleaseResult(true, "screen.tacznpcfire.mercenary_hud.release_success");
            }

            return new MercenaryReleaseResult(false, "screen.tacznpcfire.mercenary_hud.command_pending");
         }

         return new MercenaryReleaseResult(false, "screen.tacznpcfire.mercenary_hud.not_owned");
      }

      return new MercenaryReleaseResult(false, "screen.tacznpcfire.mercenary_hud.release_failed");
   }

   /**
    * Applies one HUD command to one contract. Every path requires mercenary AI to be enabled,
    * ownership by the player, and a positive account(now) result. Summon and recall go to their
    * own flows; the rest update the contract and, when the NPC is loaded, its persistent markers,
    * and the saved data is flagged once at the end.
    */
   public static MercenaryCommandResult applyCommand(class_3222 player, UUID npcUuid, int command) {
      if (!aiEnabled()) {
         return new MercenaryCommandResult(false, "screen.tacznpcfire.server_ai.mercenary_disabled");
      } else if (player != null && npcUuid != null && player.method_37908() instanceof class_3218 level) {
         MercenaryContractSavedData data = MercenaryContractSavedData.get(level);
         MercenaryContractSavedData.Contract contract = data.get(npcUuid);
         // A foreign or expired contract gets the not_owned key in both cases.
         if (contract != null && player.method_5667().equals(contract.ownerUuid) && contract.account(contractGameTime(level)) > 0L) {
            class_1309 npc = findLoadedNpc(level.method_8503(), npcUuid);
            // Contracts with a summon or recall under way accept no command at all, summon and
            // recall included.
            if (contract.state != 1 && contract.state != 3) {
               if (command == COMMAND_SUMMON) {
                  return beginSummon(player, contract, data);
               } else if (command == COMMAND_RECALL) {
                  return recall(player, contract, data, npc);
               } else {
                  String resultKey;
                  switch(command) {
                     case COMMAND_FOLLOW:
                        // Follow is stored even when the NPC is unloaded. Clearing the anchor and
                        // stopping navigation makes the next tickCommandMovement start a fresh
                        // path toward the owner.
                        setMovementCommand(contract, npc, 0);
                        if (npc != null) {
                           clearHoldAnchor(npc);
                           stopCommandNavigation(npc);
                        }

                        resultKey = "screen.tacznpcfire.mercenary_hud.command_follow_success";
                        break;
                     case COMMAND_FORMATION:
                        setMovementCommand(contract, npc, 1);
                        if (npc != null) {
                           clearHoldAnchor(npc);
                           stopCommandNavigation(npc);
                        }

                        resultKey = "screen.tacznpcfire.mercenary_hud.command_formation_success";
                        break;
                     case COMMAND_HOLD_POSITION:
                        // Hold needs a loaded, deployed NPC because the anchor is its current
                        // position.
                        if (npc == null || contract.state != 2) {
                           return new MercenaryCommandResult(false, "screen.tacznpcfire.mercenary_hud.not_deployed");
                        }

                        setMovementCommand(contract, npc, 2);
                        captureHoldAnchor(npc);
                        stopCommandNavigation(npc);
                        resultKey = "screen.tacznpcfire.mercenary_hud.command_hold_success";
                        break;
                     case COMMAND_REGROUP:
                        if (npc == null || contract.state != 2) {
                           return new MercenaryCommandResult(false, "screen.tacznpcfire.mercenary_hud.not_deployed");
                        }

                        // Regroup stores follow (movement 0) like COMMAND_FOLLOW, then runs
                        // tickCommandMovement at once so that a path toward the owner is issued
                        // immediately instead of on a later tick.
                        setMovementCommand(contract, npc, 0);
                        clearHoldAnchor(npc);
                        stopCommandNavigation(npc);
                        tickCommandMovement(npc);
                        resultKey = "screen.tacznpcfire.mercenary_hud.command_regroup_success";
                        break;
                     case COMMAND_HOLD_FIRE:
                        // The contract keeps the flag for later restores; the fire hook runs only
                        // on a loaded entity.
                        setHoldFire(contract, npc, true);
                        if (npc != null) {
                           TaczNpcFireMod.onMercenaryFireCommandChanged(npc, true);
                        }

                        resultKey = "screen.tacznpcfire.mercenary_hud.command_hold_fire_success";
                        break;
                     case COMMAND_FIRE_AT_WILL:
                        setHoldFire(contract, npc, false);
                        if (npc != null) {
                           TaczNpcFireMod.onMercenaryFireCommandChanged(npc, false);
                        }

                        resultKey = "screen.tacznpcfire.mercenary_hud.command_fire_at_will_success";
                        break;
                     case COMMAND_FORMATION_FRONT:
                        setMovementCommand(contract, npc, 3);
                        if (npc != null) {
                           clearHoldAnchor(npc);
                           stopCommandNavigation(npc);
                        }

                        resultKey = "screen.tacznpcfire.mercenary_hud.command_formation_front_success";
                        break;
                     // Only the defensive change calls TaczNpcFireMod.onMercenaryPostureChanged;
                     // the aggressive posture is stored on the contract and is read later through
                     // isAggressivePosture.
                     case COMMAND_DEFENSIVE_POSTURE:
                        setCombatPosture(contract, npc, 0);
                        if (npc != null) {
                           TaczNpcFireMod.onMercenaryPostureChanged(npc, false);
                        }

                        resultKey = "screen.tacznpcfire.mercenary_hud.command_defensive_success";
                        break;
                     case COMMAND_AGGRESSIVE_POSTURE:
                        setCombatPosture(contract, npc, 1);
                        resultKey = "screen.tacznpcfire.mercenary_hud.command_aggressive_success";
                        break;
                     // Any other number is refused before anything is flagged as changed.
                     default:
                        return new MercenaryCommandResult(false, "screen.tacznpcfire.mercenary_hud.command_invalid");
                  }

                  data.changed();
                  return new MercenaryCommandResult(true, resultKey);
               }
            } else {
               return new MercenaryCommandResult(false, "screen.tacznpcfire.mercenary_hud.command_pending");
            }
         } else {
            return new MercenaryCommandResult(false, "screen.tacznpcfire.mercenary_hud.not_owned");
         }
      } else {
         return new MercenaryCommandResult(false, "screen.tacznpcfire.mercenary_hud.command_failed");
      }
   }

   /**
    * Sends one command to each of the player's contracts. Expired contracts are cleaned up first
    * so they are neither counted nor tried. Each contract goes through applyCommand, which repeats
    * every ownership, expiry and pending check, so a contract that cannot take the command counts
    * as skipped. For example, 5 contracts with 2 of them mid-recall give 3 applied, 2 skipped and
    * success true.
    */
   public static MercenaryBatchCommandResult applyCommandAll(class_3222 player, int command) {
      if (player != null && player.method_37908() instanceof class_3218 level && isSupportedBatchCommand(command)) {
         MercenaryContractSavedData data = MercenaryContractSavedData.get(level);
         long now = contractGameTime(level);
         cleanupExpiredOwnedContracts(player, level, data, now);
         List<MercenaryContractSavedData.Contract> owned = data.ownedBy(player.method_5667());
         if (owned.isEmpty()) {
            return new MercenaryBatchCommandResult(false, 0, 0, "screen.tacznpcfire.mercenary_hud.command_all_none");
         } else {
            int applied = 0;
            int skipped = 0;

            for (MercenaryContractSavedData.Contract contract : owned) {
               MercenaryCommandResult result = applyCommand(player, contract.npcUuid, command);
               if (result.success()) {
                  applied++;
               } else {
                  skipped++;
               }
            }

            return new MercenaryBatchCommandResult(
               applied > 0,
               applied,
               skipped,
               applied > 0 ? "screen.tacznpcfire.mercenary_hud.command_all_success" : "screen.tacznpcfire.mercenary_hud.command_all_none"
            );
         }
      } else {
         return new MercenaryBatchCommandResult(false, 0, 0, "screen.tacznpcfire.mercenary_hud.command_all_failed");
      }
   }

   /**
    * Like applyCommandAll but limited to the given UUIDs after sanitizeTargetUuids. An empty
    * selection returns before the saved data is loaded. UUIDs the player does not own simply fail
    * in applyCommand and count as skipped.
    */
   public static MercenaryBatchCommandResult applyCommandTargets(class_3222 player, List<UUID> npcUuids, int command) {
      if (player != null && player.method_37908() instanceof class_3218 level && isSupportedBatchCommand(command)) {
         List<UUID> targets = sanitizeTargetUuids(npcUuids);
         if (targets.isEmpty()) {
            return new MercenaryBatchCommandResult(false, 0, 0, "screen.tacznpcfire.mercenary_hud.command_selected_none");
         } else {
            MercenaryContractSavedData data = MercenaryContractSavedData.get(level);
            cleanupExpiredOwnedContracts(player, level, data, contractGameTime(level));
            int applied = 0;
            int skipped = 0;

            for (UUID npcUuid : targets) {
               MercenaryCommandResult result = applyCommand(player, npcUuid, command);
               if (result.success()) {
                  applied++;
               } else {
                  skipped++;
               }
            }

            return new MercenaryBatchCommandResult(
               applied > 0,
               applied,
               skipped,
               applied > 0 ? "screen.tacznpcfire.mercenary_hud.command_selected_success" : "screen.tacznpcfire.mercenary_hud.command_selected_none"
            );
         }
      } else {
         return new MercenaryBatchCommandResult(false, 0, 0, "screen.tacznpcfire.mercenary_hud.command_selected_failed");
      }
   }

   /**
    * Releases each selected NPC through release, counting successes and failures. Expired
    * contracts are cleaned up first, so they end instead of being released from storage.
    */
   public static MercenaryBatchReleaseResult releaseTargets(class_3222 player, List<UUID> npcUuids) {
      if (player != null && player.method_37908() instanceof class_3218 level) {
         List<UUID> targets = sanitizeTargetUuids(npcUuids);
         if (targets.isEmpty()) {
            return new MercenaryBatchReleaseResult(false, 0, 0, "screen.tacznpcfire.mercenary_hud.release_selected_none");
         } else {
            MercenaryContractSavedData data = MercenaryContractSavedData.get(level);
            cleanupExpiredOwnedContracts(player, level, data, contractGameTime(level));
            int released = 0;
            int skipped = 0;

            for (UUID npcUuid : targets) {
               MercenaryReleaseResult result = release(player, npcUuid);
               if (result.success()) {
                  released++;
               } else {
                  skipped++;
               }
            }

            return new MercenaryBatchReleaseResult(
               released > 0,
               released,
               skipped,
               released > 0 ? "screen.tacznpcfire.mercenary_hud.release_selected_success" : "screen.tacznpcfire.mercenary_hud.release_selected_none"
            );
         }
      } else {
         return new MercenaryBatchReleaseResult(false, 0, 0, "screen.tacznpcfire.mercenary_hud.release_selected_failed");
      }
   }

   /**
    * The selection is reduced by MercenaryTargetSelectionPolicy with MAX_MERCENARIES_PER_OWNER as
    * the limit.
    */
   private static List<UUID> sanitizeTargetUuids(List<UUID> npcUuids) {
      return MercenaryTargetSelectionPolicy.sanitize(npcUuids, MAX_MERCENARIES_PER_OWNER);
   }

   /**
    * Accepts every command id from 0 to 10, so a batch can also start summons and recalls.
    */
   private static boolean isSupportedBatchCommand(int command) {
      return command >= COMMAND_FOLLOW && command <= COMMAND_AGGRESSIVE_POSTURE;
   }

   /**
    * Per-tick check for a loaded NPC. Returns true only while it is an eligible, living NPC in a
    * class_3218 level whose contract is in state 2 or 3 with a positive account(now) result; in
    * that case it also refreshes tracking. In every other case the NPC is untracked, and an
    * expired contract is ended with a message to its owner.
    */
   static boolean maintainLoadedHire(class_1309 npc) {
      if (isEligibleTaczFireNpc(npc) && npc.method_37908() instanceof class_3218 level && npc.method_5805()) {
         MercenaryContractSavedData.Contract contract = contractForNpc(npc, true);
         if (contract != null && (contract.state == 2 || contract.state == 3)) {
            long remaining = contract.account(contractGameTime(level));
            if (remaining <= 0L) {
               // The owner is looked up before endHire, because endHire removes the contract that
               // holds the owner's UUID.
               class_3222 expiredOwner = level.method_8503().method_3760().method_14602(contract.ownerUuid);
               endHire(npc, "mercenary_expired");
               if (expiredOwner != null) {
                  expiredOwner.method_7353(TaczNpcFireText.literal("Mercenary hire period ended."), false);
               }

               return false;
            } else {
               // The snapshot is refreshed only when the level's own tick counter is a multiple of
               // 20, not on every call.
               if (Math.floorMod(level.method_8510(), 20L) == 0L) {
                  contract.updateFromEntity(npc, false);
                  MercenaryContractSavedData.get(level).changed();
               }

               // A loaded NPC no longer needs its unload grace, so any pending entry is dropped.
               TRANSIENT_UNLOAD_UNTIL.remove(npc.method_5667());
               trackActiveHire(npc, contract.ownerUuid);
               return true;
            }
         } else {
            untrackLoadedNpc(npc);
            return false;
         }
      } else {
         untrackLoadedNpc(npc);
         return false;
      }
   }

   static void untrackLoadedNpc(class_1309 npc) {
      if (npc != null) {
         untrackLoadedNpc(npc.method_5667());
      }
   }

   /**
    * Removes the NPC from both indexes. An owner whose map becomes empty is removed entirely, so
    * hasLoadedHires reports false once no tracked hires remain.
    */
   private static void untrackLoadedNpc(UUID npcId) {
      if (npcId != null) {
         UUID trackedOwner = TRACKED_OWNER_BY_NPC.remove(npcId);
         if (trackedOwner != null) {
            LinkedHashMap<UUID, class_1309> owned = ACTIVE_BY_OWNER.get(trackedOwner);
            if (owned != null) {
               owned.remove(npcId);
               if (owned.isEmpty()) {
                  ACTIVE_BY_OWNER.remove(trackedOwner);
               }
            }
         }
      }
   }

   /**
    * Empties the saved-data runtime cache and every static map, dropping all pending summons,
    * recalls, offers, grace windows and hit counts. The saved contracts stay and are found again
    * on next use.
    */
   static void clearRuntimeIndex() {
      MercenaryContractSavedData.clearRuntimeCache();
      ACTIVE_BY_OWNER.clear();
      TRACKED_OWNER_BY_NPC.clear();
      PENDING_SUMMONS.clear();
      PENDING_RECALLS.clear();
      PENDING_HIRE_OFFERS.clear();
      TRANSIENT_UNLOAD_UNTIL.clear();
      OWNER_BETRAYAL_HITS.clear();
   }

   /**
    * True only when the NPC has an active hire and the candidate's UUID equals the owner from
    * ownerId, which prefers the saved contract and falls back to the legacy marker.
    */
   static boolean isActiveOwner(class_1309 npc, class_1309 candidate) {
      if (npc != null && candidate != null && hasActiveHire(npc)) {
         UUID ownerId = ownerId(npc);
         return ownerId != null && ownerId.equals(candidate.method_5667());
      } else {
         return false;
      }
   }

   /**
    * Decides how a mercenary reacts to being hit. Hits from anyone but the active owner pass
    * through with broadcast set. Owner hits are suppressed while AI is off, when the NPC has no
    * contract, or when betrayal and contract breaking are both disabled. Otherwise the hit is
    * counted in the owner-hit window, the owner is notified, the hire may end, and the response
    * carries the policy's decisions.
    */
   static MercenaryTestService.OwnerDamageResponse recordOwnerDamageResponse(class_1309 victim, class_1309 attacker) {
      if (!isActiveOwner(victim, attacker)) {
         return MercenaryTestService.OwnerDamageResponse.PASSTHROUGH;
      } else if (!aiEnabled()) {
         return MercenaryTestService.OwnerDamageResponse.SUPPRESSED;
      } else {
         UUID victimId = victim.method_5667();
         MercenaryContractSavedData.Contract contract = contractForNpc(victim, true);
         if (contract != null && victim.method_37908() instanceof class_3218 level) {
            // With both reactions disabled the window is discarded too, so enabling them later
            // starts from zero hits.
            if (!contract.betrayalEnabled && !contract.contractBreakEnabled) {
               OWNER_BETRAYAL_HITS.remove(victimId);
               return MercenaryTestService.OwnerDamageResponse.SUPPRESSED;
            } else {
               // The previous window state may be absent, and the policy receives the contract's
               // current thresholds and reset window for every hit.
               MercenaryBetrayalPolicy.HitResult result = MercenaryBetrayalPolicy.recordHit(
                  OWNER_BETRAYAL_HITS.get(victimId),
                  contractGameTime(level),
                  contract.betrayalEnabled,
                  contract.betrayalHitThreshold,
                  contract.contractBreakEnabled,
                  contract.contractBreakHitThreshold,
                  contract.ownerHitResetWindowTicks
               );
               // A hit the policy does not count leaves the stored window unchanged.
               if (!result.countedNow()) {
                  return MercenaryTestService.OwnerDamageResponse.SUPPRESSED;
               } else {
                  OWNER_BETRAYAL_HITS.put(victimId, result.state());
                  int hitCount = result.state().hitCount();
                  // Falls back to the entity's current name when the contract has no usable
                  // display name.
                  String displayName = contract.displayName != null && !contract.displayName.isBlank() ? contract.displayName : victim.method_5476().getString();
                  boolean contractBroken = result.contractBreakNow();
                  if (attacker instanceof class_3222 owner) {
                     notifyOwnerDamageResponse(owner, displayName, hitCount, contract, result.factionRetaliationStartedNow(), contractBroken);
                  }

                  // The owner is notified before endHire, while the contract's thresholds are
                  // still at hand for the message.
                  if (contractBroken) {
                     endHire(victim, "mercenary_contract_broken_owner_damage");
                  }

                  // Sent after a possible endHire, so the owner's HUD already reflects a broken
                  // contract.
                  if (attacker instanceof class_3222 owner) {
                     TaczNpcFireNetwork.sendMercenaryHudSnapshot(owner);
                  }

                  // Direct self-defense is set only for a broken contract that did not also
                  // trigger a broadcast in the same hit.
                  return new MercenaryTestService.OwnerDamageResponse(
                     result.broadcastNow(), contractBroken && !result.broadcastNow(), result.factionRetaliationStartedNow(), contractBroken, hitCount
                  );
               }
            }
         } else {
            OWNER_BETRAYAL_HITS.remove(victimId);
            return MercenaryTestService.OwnerDamageResponse.SUPPRESSED;
         }
      }
   }

   /**
    * Sends one message per counted hit, with the combined text when faction retaliation and
    * contract break happen in the same hit. A hit that triggers neither sends nothing.
    */
   private static void notifyOwnerDamageResponse(
      class_3222 owner, String displayName, int hitCount, MercenaryContractSavedData.Contract contract, boolean factionRetaliationStarted, boolean contractBroken
   ) {
      if (owner != null && contract != null) {
         if (factionRetaliationStarted && contractBroken) {
            owner.method_7353(
               TaczNpcFireText.translatable(
                  "message.tacznpcfire.mercenary.owner_response_combined",
                  displayName,
                  hitCount,
                  contract.betrayalHitThreshold,
                  contract.contractBreakHitThreshold
               ),
               true
            );
         } else if (contractBroken) {
            owner.method_7353(
               TaczNpcFireText.translatable("message.tacznpcfire.mercenary.contract_broken_owner_damage", displayName, hitCount, contract.contractBreakHitThreshold),
               true
            );
         } else if (factionRetaliationStarted) {
            owner.method_7353(
               TaczNpcFireText.translatable("message.tacznpcfire.mercenary.faction_retaliation_triggered", displayName, hitCount, contract.betrayalHitThreshold),
               true
            );
         }
      }
   }

   /**
    * Reads the owner-hit window for the HUD. A null contract is inspected with the policy's
    * default reset window. A window showing no hits is removed from the map, so expired entries do
    * not pile up.
    */
   private static MercenaryBetrayalPolicy.HitWindowSnapshot currentOwnerHitWindow(MercenaryContractSavedData.Contract contract, long gameTime) {
      if (contract == null) {
         return MercenaryBetrayalPolicy.inspect(null, gameTime, MercenaryBetrayalPolicy.RESET_WINDOW_TICKS);
      } else {
         MercenaryBetrayalPolicy.HitWindowSnapshot snapshot = MercenaryBetrayalPolicy.inspect(
            OWNER_BETRAYAL_HITS.get(contract.npcUuid), gameTime, contract.ownerHitResetWindowTicks
         );
         if (snapshot.hitCount() <= 0) {
            OWNER_BETRAYAL_HITS.remove(contract.npcUuid);
         }

         return snapshot;
      }
   }

   /**
    * True when the candidate is the NPC's active owner, or when both are actively hired by the
    * same owner. A null owner on the NPC's side never matches.
    */
   static boolean isProtectedRelation(class_1309 npc, class_1309 candidate) {
      if (npc != null && candidate != null) {
         if (isActiveOwner(npc, candidate)) {
            return true;
         } else if (hasActiveHire(npc) && hasActiveHire(candidate)) {
            UUID npcOwner = ownerId(npc);
            UUID candidateOwner = ownerId(candidate);
            return npcOwner != null && npcOwner.equals(candidateOwner);
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Lists the owner's tracked hires that are alive, in the owner's level and still owned by them,
    * in tracking order. The tracked values are copied before iteration and the result is an
    * immutable copy, so stale entries are filtered out here and not removed.
    */
   static List<class_1309> activeMercenariesForOwner(class_1309 owner) {
      if (owner == null) {
         return List.of();
      } else {
         LinkedHashMap<UUID, class_1309> tracked = ACTIVE_BY_OWNER.get(owner.method_5667());
         if (tracked != null && !tracked.isEmpty()) {
            List<class_1309> result = new ArrayList<>();

            for (class_1309 npc : new ArrayList<>(tracked.values())) {
               if (npc != null && npc.method_5805() && npc.method_37908() == owner.method_37908() && isActiveOwner(npc, owner)) {
                  result.add(npc);
               }
            }

            return List.copyOf(result);
         } else {
            return List.of();
         }
      }
   }

   static boolean aiEnabled() {
      return ServerAiSettings.allows(ServerAiPolicy.Feature.MERCENARY_AI);
   }

   /**
    * Fast check for whether any hire is tracked at all; it reads only the in-memory index.
    */
   static boolean hasLoadedHires() {
      return aiEnabled() && !ACTIVE_BY_OWNER.isEmpty();
   }

   static boolean isAiLoadedHire(class_1309 npc) {
      return aiEnabled() && isLoadedHire(npc);
   }

   /**
    * Reads only the tracking index, so it reflects the last maintainLoadedHire or untrack call
    * rather than the contract itself.
    */
   static boolean isLoadedHire(class_1309 npc) {
      return npc != null && TRACKED_OWNER_BY_NPC.containsKey(npc.method_5667());
   }

   /**
    * Looks up the contract without legacy migration, so an NPC carrying only legacy markers does
    * not count here until some migrating call has created its contract.
    */
   static boolean hasActiveHire(class_1309 npc) {
      if (isEligibleTaczFireNpc(npc) && npc.method_37908() instanceof class_3218 level) {
         MercenaryContractSavedData.Contract contract = contractForNpc(npc, false);
         return isActiveContract(npc, contract);
      } else {
         return false;
      }
   }

   /**
    * Active means an eligible NPC in a class_3218 level whose contract is in state 2 or 3 and
    * whose account(now) result is positive.
    */
   private static boolean isActiveContract(class_1309 npc, MercenaryContractSavedData.Contract contract) {
      return contract == null
         || !isEligibleTaczFireNpc(npc)
         || !(npc.method_37908() instanceof class_3218 level)
         ? false
         : (contract.state == 2 || contract.state == 3) && contract.account(contractGameTime(level)) > 0L;
   }

   /**
    * True while the hold-fire flag is set and also throughout a recall windup (state 3), whatever
    * the flag says.
    */
   static boolean isHoldFire(class_1309 npc) {
      MercenaryContractSavedData.Contract contract = contractForNpc(npc, false);
      return isActiveContract(npc, contract) && (contract.holdFire || contract.state == 3);
   }

   /**
    * Aggressive only while AI is enabled and the active contract's posture is 1.
    */
   static boolean isAggressivePosture(class_1309 npc) {
      if (!aiEnabled()) {
         return false;
      } else {
         MercenaryContractSavedData.Contract contract = contractForNpc(npc, false);
         return isActiveContract(npc, contract) && contract.combatPosture == 1;
      }
   }

   /**
    * Returns the owner only when online, alive and in the NPC's own level; otherwise null.
    */
   static class_3222 activeOwnerPlayer(class_1309 npc) {
      if (hasActiveHire(npc) && npc.method_37908() instanceof class_3218 level) {
         UUID activeOwner = ownerId(npc);
         class_3222 owner = activeOwner == null ? null : level.method_8503().method_3760().method_14602(activeOwner);
         return owner != null && owner.method_5805() && owner.method_37908() == level ? owner : null;
      } else {
         return null;
      }
   }

   /**
    * Per-tick movement for a hired NPC. Returns false when AI is off or maintainLoadedHire drops
    * the hire, and true otherwise, including for NPCs that are not class_1308 and so have nothing
    * to steer. During a recall windup the NPC is held still; with movement 2 it returns to its
    * hold anchor; otherwise it follows the owner or walks to its formation offset.
    */
   static boolean tickCommandMovement(class_1309 npc) {
      if (!aiEnabled()) {
         return false;
      } else if (maintainLoadedHire(npc) && npc.method_37908() instanceof class_3218 level) {
         if (!(npc instanceof class_1308)) {
            return true;
         } else {
            class_1308 mob = (class_1308)npc;
            MercenaryContractSavedData.Contract contract = contractForNpc(npc, true);
            if (contract != null && contract.state == 3) {
               NpcNavigationAdapter.stop(mob);
               return true;
            } else {
               int movementCommand = movementCommand(npc);
               if (movementCommand == 2) {
                  return tickHoldPosition(npc, mob, level);
               } else {
                  UUID activeOwner = ownerId(npc);
                  // An owner who is offline, in another level or fails method_5805 leaves the NPC
                  // stopped in place instead of walking to a stale position.
                  class_3222 owner = level.method_8503().method_3760().method_14602(activeOwner);
                  if (owner != null && owner.method_37908() == level && owner.method_5805()) {
                     double targetX = owner.method_23317();
                     double targetY = owner.method_23318();
                     double targetZ = owner.method_23321();
                     double stopDistanceSq = FOLLOW_STOP_DISTANCE_SQ;
                     double speed = FOLLOW_SPEED;
                     // Formation moves only the X and Z target by the slot offset computed from
                     // the owner's yaw, with the front layout for movement 3. Y stays the owner's,
                     // and the tighter stop distance and higher speed apply.
                     if (MercenaryHudEntry.isFormationMovement(movementCommand)) {
                        int slot = formationSlot(npc, activeOwner, movementCommand);
                        MercenaryFormationPolicy.Offset offset = MercenaryFormationPolicy.offsetForSlot(
                           slot, owner.method_36454(), movementCommand == 3
                        );
                        targetX += offset.x();
                        targetZ += offset.z();
                        stopDistanceSq = FORMATION_STOP_DISTANCE_SQ;
                        speed = FORMATION_SPEED;
                     }

                     moveCommandTarget(npc, mob, level, targetX, targetY, targetZ, stopDistanceSq, speed);
                     return true;
                  } else {
                     NpcNavigationAdapter.stop(mob);
                     return true;
                  }
               }
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Keeps the NPC at its anchor. A blank anchor dimension means none has been captured yet, so
    * the current position becomes the anchor. An anchor in another dimension leaves the NPC
    * stopped, and a valid one sends it back whenever it is more than 1 block away.
    */
   private static boolean tickHoldPosition(class_1309 npc, class_1308 mob, class_3218 level) {
      String holdDimension = TaczNpcFirePersistentData.readString(npc, KEY_HOLD_DIMENSION, "");
      if (holdDimension.isBlank()) {
         captureHoldAnchor(npc);
         NpcNavigationAdapter.stop(mob);
         return true;
      } else if (!holdDimension.equals(levelId(level))) {
         NpcNavigationAdapter.stop(mob);
         return true;
      } else {
         // Any coordinate that cannot be read defaults to the NPC's current position on that axis,
         // which yields no movement along it.
         double x = TaczNpcFirePersistentData.readDouble(npc, KEY_HOLD_X, npc.method_23317());
         double y = TaczNpcFirePersistentData.readDouble(npc, KEY_HOLD_Y, npc.method_23318());
         double z = TaczNpcFirePersistentData.readDouble(npc, KEY_HOLD_Z, npc.method_23321());
         moveCommandTarget(npc, mob, level, x, y, z, HOLD_STOP_DISTANCE_SQ, HOLD_RETURN_SPEED);
         return true;
      }
   }

   /**
    * Walks the NPC to a target. Inside the stop distance, navigation is stopped only if it is
    * still running, so an idle NPC is not stopped on every tick.
    */
   private static void moveCommandTarget(class_1309 npc, class_1308 mob, class_3218 level, double x, double y, double z, double stopDistanceSq, double speed) {
      double distanceSq = npc.method_5649(x, y, z);
      if (distanceSq <= stopDistanceSq) {
         if (!NpcNavigationAdapter.isDone(mob)) {
            NpcNavigationAdapter.stop(mob);
         }

      } else {
         // Repath when idle, otherwise only every few ticks (staggered by entity id).
         if (NpcNavigationAdapter.isDone(mob) || Math.floorMod(level.method_8510() + npc.method_5628(), FOLLOW_REPATH_TICKS) == 0L) {
            // For example, game time 1003 with entity id 42 gives 1045, a multiple of 5, so this
            // NPC repaths at 1003, 1008 and so on, while another id repaths on a different tick.
            // When the navigator refuses the path, setWantedPosition is used toward the same
            // target instead.
            boolean pathAccepted = NpcNavigationAdapter.moveTo(mob, x, y, z, speed);
            if (!pathAccepted) {
               NpcNavigationAdapter.setWantedPosition(mob, x, y, z, speed);
            }
         }
      }
   }

   /**
    * Runs once per server tick. With AI disabled, open offers are dropped, summons go back to
    * storage and recalls go back to deployed with a notice; otherwise both queues advance. The
    * queues are copied before cancelling because cancelling removes entries.
    */
   static void tickServer(MinecraftServer server) {
      if (server != null) {
         if (!aiEnabled()) {
            PENDING_HIRE_OFFERS.clear();
            if (!PENDING_SUMMONS.isEmpty()) {
               for (PendingSummon pending : new ArrayList<>(PENDING_SUMMONS.values())) {
                  cancelPendingSummon(server, pending);
               }
            }

            if (!PENDING_RECALLS.isEmpty()) {
               for (PendingRecall pending : new ArrayList<>(PENDING_RECALLS.values())) {
                  cancelPendingRecall(server, pending, "screen.tacznpcfire.server_ai.mercenary_disabled");
               }
            }
         } else {
            tickPendingSummons(server);
            tickPendingRecalls(server);
         }
      }
   }

   /**
    * Advances each queued summon. A summon is cancelled when its level is gone, the contract left
    * state 1, the owner is offline or the owner changed. During the windup, particles appear every
    * 4 ticks. When the windup is over, the entry is removed first so a failure is never retried,
    * the spot is checked again, and the stored entity is spawned as a hire.
    */
   private static void tickPendingSummons(MinecraftServer server) {
      if (!PENDING_SUMMONS.isEmpty()) {
         for (PendingSummon pending : List.copyOf(PENDING_SUMMONS.values())) {
            class_3218 level = findLevel(server, pending.dimensionId);
            if (level == null) {
               cancelPendingSummon(server, pending);
            } else {
               MercenaryContractSavedData data = MercenaryContractSavedData.get(level);
               MercenaryContractSavedData.Contract contract = data.get(pending.npcUuid);
               class_3222 owner = server.method_3760().method_14602(pending.ownerUuid);
               if (contract != null && contract.state == 1 && owner != null && pending.ownerUuid.equals(contract.ownerUuid)) {
                  long now = contractGameTime(level);
                  if (now < pending.finishGameTime) {
                     if (Math.floorMod(now, 4L) == 0L) {
                        emitSummonParticles(level, pending.x, pending.y, pending.z, false);
                     }
                  } else {
                     PENDING_SUMMONS.remove(pending.npcUuid);
                     // The block may have changed during the windup, so a blocked spot returns the
                     // contract to storage (state 0).
                     if (!canStandAt(level, blockPos(pending.x, pending.y, pending.z))) {
                        contract.state = 0;
                        contract.lastAccountedGameTime = now;
                        data.changed();
                        owner.method_7353(TaczNpcFireText.literal("Mercenary summon point became blocked."), false);
                     } else {
                        // The restored entity faces the owner's yaw and gets the contract's hire
                        // markers.
                        class_1309 summoned = restoreContractEntity(contract, level, pending.x, pending.y, pending.z, owner.method_36454(), true);
                        if (summoned == null) {
                           contract.state = 0;
                           contract.lastAccountedGameTime = now;
                           data.changed();
                           owner.method_7353(TaczNpcFireText.literal("Mercenary summon failed."), false);
                        } else {
                           // On success the contract becomes deployed, takes a fresh snapshot from
                           // the new entity and is tracked at once, so the HUD sees it without
                           // waiting for maintainLoadedHire.
                           contract.state = 2;
                           contract.lastAccountedGameTime = now;
                           contract.updateFromEntity(summoned, false);
                           data.changed();
                           trackActiveHire(summoned, contract.ownerUuid);
                           emitSummonParticles(level, pending.x, pending.y, pending.z, true);
                           owner.method_7353(TaczNpcFireText.literal("Mercenary deployed."), false);
                        }
                     }
                  }
               } else {
                  cancelPendingSummon(server, pending);
               }
            }
         }
      }
   }

   /**
    * Advances each queued recall using the saved data of the level keyed by
    * class_1937.field_25179, which is also the clock that contractGameTime prefers. A recall is
    * cancelled when the contract left state 3, its owner changed or the NPC is no longer loaded
    * and alive.
    */
   private static void tickPendingRecalls(MinecraftServer server) {
      if (!PENDING_RECALLS.isEmpty()) {
         class_3218 storageLevel = server.method_3847(class_1937.field_25179);
         if (storageLevel != null) {
            MercenaryContractSavedData data = MercenaryContractSavedData.get(storageLevel);

            for (PendingRecall pending : List.copyOf(PENDING_RECALLS.values())) {
               MercenaryContractSavedData.Contract contract = data.get(pending.npcUuid);
               class_1309 npc = findLoadedNpc(server, pending.npcUuid);
               if (contract != null && contract.state == 3 && pending.ownerUuid.equals(contract.ownerUuid) && npc != null && npc.method_37908() instanceof class_3218 npcLevel) {
                  // Navigation is stopped on every tick of the windup, so the NPC stays where the
                  // recall began.
                  stopCommandNavigation(npc);
                  long now = contractGameTime(npcLevel);
                  // Expiry is checked before the windup, so a contract that runs out mid-recall
                  // ends instead of being stored.
                  if (contract.account(now) <= 0L) {
                     PENDING_RECALLS.remove(pending.npcUuid);
                     class_3222 owner = server.method_3760().method_14602(pending.ownerUuid);
                     endHire(npc, "mercenary_expired_during_recall");
                     if (owner != null) {
                        owner.method_7353(TaczNpcFireText.translatable("screen.tacznpcfire.mercenary_hud.contract_expired"), false);
                     }
                  } else if (now < pending.finishGameTime) {
                     if (Math.floorMod(now, 4L) == 0L) {
                        emitRecallWindupParticles(npcLevel, npc.method_23317(), npc.method_23318(), npc.method_23321());
                     }
                  } else if (!storeRecalledNpc(contract, data, npc, now)) {
                     cancelPendingRecall(server, pending, "screen.tacznpcfire.mercenary_hud.recall_save_failed");
                  } else {
                     class_3222 owner = server.method_3760().method_14602(pending.ownerUuid);
                     if (owner != null) {
                        owner.method_7353(TaczNpcFireText.translatable("screen.tacznpcfire.mercenary_hud.command_recall_success"), false);
                     }
                  }
               } else {
                  cancelPendingRecall(server, pending, "screen.tacznpcfire.mercenary_hud.recall_cancelled");
               }
            }
         }
      }
   }

   /**
    * Starts a summon for a stored contract (state 0) that holds non-empty entity data. It picks a
    * free spot in front of the player, moves the contract to state 1 with that level and spot, and
    * queues the finish at now plus the windup. The contract's new position also lets cancel and
    * release find the spot.
    */
   private static MercenaryCommandResult beginSummon(class_3222 player, MercenaryContractSavedData.Contract contract, MercenaryContractSavedData data) {
      if (contract.state != 0) {
         return new MercenaryCommandResult(false, "screen.tacznpcfire.mercenary_hud.not_stored");
      } else if (contract.storedEntityNbt != null && !contract.storedEntityNbt.method_10541().isEmpty()) {
         // The cast holds because applyCommand only calls this for a player already found in a
         // class_3218 level.
         class_3218 level = (class_3218)player.method_37908();
         SummonPosition position = findSafeSummonPosition(player);
         if (position == null) {
            return new MercenaryCommandResult(false, "screen.tacznpcfire.mercenary_hud.summon_no_space");
         } else {
            long now = contractGameTime(level);
            contract.state = 1;
            contract.lastAccountedGameTime = now;
            contract.dimensionId = level.method_27983().method_29177().toString();
            contract.x = position.x;
            contract.y = position.y;
            contract.z = position.z;
            data.changed();
            // Negative windups count as 0; a windup of 0 finishes on the next tickPendingSummons,
            // because now is then no longer below the finish time.
            PENDING_SUMMONS.put(
               contract.npcUuid,
               new PendingSummon(
                  contract.npcUuid, contract.ownerUuid, contract.dimensionId, position.x, position.y, position.z, now + Math.max(0, contract.summonWindupTicks)
               )
            );
            emitSummonParticles(level, position.x, position.y, position.z, false);
            playWorldSound(level, position.x, position.y, position.z, "minecraft:block.respawn_anchor.charge", 0.9F, 1.25F);
            return new MercenaryCommandResult(true, "screen.tacznpcfire.mercenary_hud.command_summon_started");
         }
      } else {
         return new MercenaryCommandResult(false, "screen.tacznpcfire.mercenary_hud.summon_data_missing");
      }
   }

   /**
    * Starts a recall of a deployed, loaded and living NPC. Firing is forced off and navigation
    * stopped before anything else. A windup of 0 stores the NPC at once; otherwise the contract
    * enters state 3, takes a snapshot, and tickPendingRecalls finishes it later.
    */
   private static MercenaryCommandResult recall(class_3222 player, MercenaryContractSavedData.Contract contract, MercenaryContractSavedData data, class_1309 npc) {
      if (contract.state != 2) {
         return new MercenaryCommandResult(false, "screen.tacznpcfire.mercenary_hud.not_deployed");
      } else if (npc != null && npc.method_5805()) {
         class_3218 level = (class_3218)npc.method_37908();
         long now = contractGameTime(level);
         contract.account(now);
         TaczNpcFireMod.onMercenaryFireCommandChanged(npc, true);
         stopCommandNavigation(npc);
         int windupTicks = Math.max(0, contract.recallWindupTicks);
         if (windupTicks <= 0) {
            if (!storeRecalledNpc(contract, data, npc, now)) {
               // If the immediate store fails, the NPC's fire setting is set back to the
               // contract's own hold-fire flag.
               TaczNpcFireMod.onMercenaryFireCommandChanged(npc, contract.holdFire);
               return new MercenaryCommandResult(false, "screen.tacznpcfire.mercenary_hud.recall_save_failed");
            } else {
               return new MercenaryCommandResult(true, "screen.tacznpcfire.mercenary_hud.command_recall_success");
            }
         } else {
            contract.state = 3;
            contract.lastAccountedGameTime = now;
            contract.updateFromEntity(npc, false);
            data.changed();
            PENDING_RECALLS.put(contract.npcUuid, new PendingRecall(contract.npcUuid, contract.ownerUuid, now + windupTicks));
            emitRecallWindupParticles(level, npc.method_23317(), npc.method_23318(), npc.method_23321());
            playWorldSound(level, npc.method_23317(), npc.method_23318(), npc.method_23321(), "minecraft:block.respawn_anchor.deplete", 0.8F, 1.15F);
            return new MercenaryCommandResult(true, "screen.tacznpcfire.mercenary_hud.command_recall_started");
         }
      } else {
         return new MercenaryCommandResult(false, "screen.tacznpcfire.mercenary_hud.not_loaded");
      }
   }

   /**
    * Saves the NPC into the contract and takes it out of the world. storedEntityNbt is cleared
    * first, so a null value after updateFromEntity(npc, true) can only mean the capture failed,
    * never stale data from an earlier recall. On success the contract moves to state 0, its recall
    * entry and tracking are dropped, and method_31472 is called on the NPC after the effect plays
    * at its position.
    */
   private static boolean storeRecalledNpc(MercenaryContractSavedData.Contract contract, MercenaryContractSavedData data, class_1309 npc, long now) {
      if (contract != null && data != null && npc != null && npc.method_37908() instanceof class_3218 level) {
         TaczNpcFireMod.onMercenaryFireCommandChanged(npc, true);
         stopCommandNavigation(npc);
         contract.storedEntityNbt = null;
         contract.updateFromEntity(npc, true);
         if (contract.storedEntityNbt == null) {
            return false;
         } else {
            contract.state = 0;
            contract.lastAccountedGameTime = now;
            data.changed();
            PENDING_RECALLS.remove(contract.npcUuid);
            untrackLoadedNpc(npc);
            emitRecallEffect(level, npc.method_23317(), npc.method_23318(), npc.method_23321());
            npc.method_31472();
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Cancels a recall. The queue entry is removed first, so even an early return leaves nothing
    * queued. A contract still in state 3 goes back to deployed (state 2) with its own fire setting
    * restored. The owner is messaged whenever a non-blank key is given, even if the contract had
    * already changed state.
    */
   private static void cancelPendingRecall(MinecraftServer server, PendingRecall pending, String messageKey) {
      PENDING_RECALLS.remove(pending.npcUuid);
      class_3218 storageLevel = server.method_3847(class_1937.field_25179);
      if (storageLevel == null) {
         return;
      } else {
         MercenaryContractSavedData data = MercenaryContractSavedData.get(storageLevel);
         MercenaryContractSavedData.Contract contract = data.get(pending.npcUuid);
         if (contract != null && contract.state == 3) {
            contract.state = 2;
            contract.lastAccountedGameTime = contractGameTime(storageLevel);
            data.changed();
            class_1309 npc = findLoadedNpc(server, pending.npcUuid);
            if (npc != null) {
               TaczNpcFireMod.onMercenaryFireCommandChanged(npc, contract.holdFire);
            }
         }

         class_3222 owner = server.method_3760().method_14602(pending.ownerUuid);
         if (owner != null && messageKey != null && !messageKey.isBlank()) {
            owner.method_7353(TaczNpcFireText.translatable(messageKey), false);
         }
      }
   }

   /**
    * Drops the queued summon and returns a contract still in state 1 to storage. The summon's own
    * level is used when it still exists, otherwise the storage level.
    */
   private static void cancelPendingSummon(MinecraftServer server, PendingSummon pending) {
      PENDING_SUMMONS.remove(pending.npcUuid);
      class_3218 level = findLevel(server, pending.dimensionId);
      if (level == null) {
         level = server.method_3847(class_1937.field_25179);
      }

      if (level != null) {
         MercenaryContractSavedData data = MercenaryContractSavedData.get(level);
         MercenaryContractSavedData.Contract contract = data.get(pending.npcUuid);
         if (contract != null && contract.state == 1) {
            contract.state = 0;
            contract.lastAccountedGameTime = contractGameTime(level);
            data.changed();
         }
      }
   }

   /**
    * Respawns a stored contract as an ordinary, unhired NPC for release. It uses the contract's
    * level, or the storage level when that is missing, and the first standable block found near
    * the last recorded position. The entity is placed at the block centre with yaw 0. Returns null
    * when no level or spot is found or the spawn fails.
    */
   private static class_1309 restoreStoredAsNormal(MinecraftServer server, MercenaryContractSavedData.Contract contract) {
      class_3218 level = findLevel(server, contract.dimensionId);
      if (level == null) {
         level = server.method_3847(class_1937.field_25179);
      }

      if (level == null) {
         return null;
      } else {
         class_2338 origin = blockPos(contract.x, contract.y, contract.z);
         class_2338 safe = findSafeNear(level, origin);
         if (safe == null) {
            return null;
         } else {
            class_1309 restored = restoreContractEntity(
               contract,
               level,
               blockCoordinate(safe, 0) + 0.5,
               blockCoordinate(safe, 1),
               blockCoordinate(safe, 2) + 0.5,
               0.0F,
               false
            );
            if (restored != null) {
               clearHireMarkers(restored);
            }

            return restored;
         }
      }
   }

   /**
    * Builds a living entity from the contract's stored tag, positioned at the given point and yaw
    * with zero velocity, and adds it to the level. It works on the tag returned by method_10553
    * rather than on storedEntityNbt itself. Any failure in loading, in the eligibility check or in
    * adding leaves no entity in the world and returns null.
    */
   private static class_1309 restoreContractEntity(
      MercenaryContractSavedData.Contract contract, class_3218 level, double x, double y, double z, float yaw, boolean hired
   ) {
      if (contract != null && level != null && contract.storedEntityNbt != null) {
         class_2487 entityTag = contract.storedEntityNbt.method_10553();

         class_1297 restored;
         try {
            restored = class_1299.method_17842(
               entityTag,
               level,
               entity -> {
                  entity.method_5808(x, y, z, yaw, 0.0F);
                  entity.method_18799(new class_243(0.0, 0.0, 0.0));
                  return entity;
               }
            );
         } catch (Throwable ignored) {
            return null;
         }

         // Only an eligible managed NPC is kept; any other loaded entity gets method_31472 and the
         // method returns null.
         if (restored instanceof class_1309 living && isEligibleTaczFireNpc(living)) {
            // Markers are applied or cleared before the entity is added, so it enters the level
            // already carrying its hire state or none.
            if (hired) {
               applyContractMarkers(living, contract);
            } else {
               clearHireMarkers(living);
            }

            try {
               // When method_8649 returns false or throws, the entity gets method_31472 and null
               // is returned.
               if (level.method_8649(living)) {
                  return living;
               } else {
                  living.method_31472();
                  return null;
               }
            } catch (Throwable ignored) {
               living.method_31472();
               return null;
            }
         } else {
            if (restored != null) {
               restored.method_31472();
            }

            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Picks the first free spot in front of the player. The look vector is flattened and
    * normalised; each {forward, right} offset gives a column, and heights from the player's floor
    * level up to 3 above or below are tried. A spot is taken only if canStandAt passes and no
    * queued summon lies within 1.5 blocks. Returns null when all 49 candidates fail.
    */
   private static SummonPosition findSafeSummonPosition(class_3222 player) {
      class_3218 level = (class_3218)player.method_37908();
      class_243 look = player.method_5720();
      double lookX = vec3Component(look, 0);
      double lookZ = vec3Component(look, 2);
      double length = Math.sqrt(lookX * lookX + lookZ * lookZ);
      // When the horizontal look length is 0.001 or less, forward falls back to +Z.
      double forwardX = length > 0.001 ? lookX / length : 0.0;
      double forwardZ = length > 0.001 ? lookZ / length : 1.0;
      // The "right" axis is forward turned a quarter turn: (fx, fz) becomes (-fz, fx).
      double rightX = -forwardZ;
      double rightZ = forwardX;
      // Candidate offsets as {forward, right} relative to the player's horizontal look direction.
      double[][] offsets = new double[][]{{3.0, 0.0}, {3.0, -2.0}, {3.0, 2.0}, {2.0, -3.0}, {2.0, 3.0}, {4.0, -3.0}, {4.0, 3.0}};

      for (double[] offset : offsets) {
         // Example: looking along +Z gives forward (0, 1) and right (-1, 0), so offset {3, -2}
         // gives x = floor(px + 2) and z = floor(pz + 3).
         int x = (int)Math.floor(player.method_23317() + forwardX * offset[0] + rightX * offset[1]);
         int z = (int)Math.floor(player.method_23321() + forwardZ * offset[0] + rightZ * offset[1]);
         int preferredY = (int)Math.floor(player.method_23318());

         // Heights are tried nearest first, alternating below and above: 0, -1, +1, -2, +2, -3,
         // +3.
         for (int deltaY : new int[]{0, -1, 1, -2, 2, -3, 3}) {
            class_2338 feet = new class_2338(x, preferredY + deltaY, z);
            double summonX = x + 0.5;
            double summonY = blockCoordinate(feet, 1);
            double summonZ = z + 0.5;
            if (canStandAt(level, feet) && !isPendingSummonPosition(levelId(level), summonX, summonY, summonZ)) {
               return new SummonPosition(summonX, summonY, summonZ);
            }
         }
      }

      return null;
   }

   /**
    * Compares squared distance with 2.25, so two summons in the same dimension may not be placed
    * within 1.5 blocks of each other.
    */
   private static boolean isPendingSummonPosition(String dimensionId, double x, double y, double z) {
      for (PendingSummon pending : PENDING_SUMMONS.values()) {
         if (pending.dimensionId.equals(dimensionId)) {
            double dx = pending.x - x;
            double dy = pending.y - y;
            double dz = pending.z - z;
            if (dx * dx + dy * dy + dz * dz < 2.25) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Searches squares around the origin of half-width 0 to 3; at each column, height offsets 0,
    * +1, -1, +2, -2 are tried in that order. Radius 0 therefore checks the origin column first.
    * Returns the first standable feet block, or null after the 7 by 7 square.
    */
   private static class_2338 findSafeNear(class_3218 level, class_2338 origin) {
      for (int radius = 0; radius <= 3; radius++) {
         for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
               for (int dy : new int[]{0, 1, -1, 2, -2}) {
                  class_2338 feet = new class_2338(blockCoordinate(origin, 0) + dx, blockCoordinate(origin, 1) + dy, blockCoordinate(origin, 2) + dz);
                  if (canStandAt(level, feet)) {
                     return feet;
                  }
               }
            }
         }
      }

      return null;
   }

   /**
    * A feet block is standable when the feet and head blocks pass the method_26215 state check and
    * the block below does not. Null input, or any exception while reading block states, counts as
    * not standable.
    */
   private static boolean canStandAt(class_3218 level, class_2338 feet) {
      if (level != null && feet != null) {
         int feetX = blockCoordinate(feet, 0);
         int feetY = blockCoordinate(feet, 1);
         int feetZ = blockCoordinate(feet, 2);
         class_2338 head = new class_2338(feetX, feetY + 1, feetZ);
         class_2338 support = new class_2338(feetX, feetY - 1, feetZ);

         try {
            return level.method_8320(feet).method_26215() && level.method_8320(head).method_26215() && !level.method_8320(support).method_26215();
         } catch (Throwable ignored) {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Floors each axis before the cast, so negative coordinates land on the right block: -0.5 gives
    * -1, where a plain cast would give 0.
    */
   private static class_2338 blockPos(double x, double y, double z) {
      return new class_2338((int)Math.floor(x), (int)Math.floor(y), (int)Math.floor(z));
   }

   // Reads a block position axis reflectively, trying the runtime name first and then the dev name.
   private static int blockCoordinate(class_2338 pos, int axis) {
      // A null position, or lookup failing under both names, yields 0. Axis 1 is Y, axis 2 is Z,
      // and any other value reads X.
      if (pos == null) {
         return 0;
      } else {
         String devName = axis == 1 ? "getY" : (axis == 2 ? "getZ" : "getX");
         String runtimeName = axis == 1 ? "m_123342_" : (axis == 2 ? "m_123343_" : "m_123341_");

         for (String name : new String[]{runtimeName, devName}) {
            try {
               Method method = WarfareReflection.getMethod(pos.getClass(), name);
               return ((Number)method.invoke(pos)).intValue();
            } catch (ReflectiveOperationException ignored) {
            }
         }

         return 0;
      }
   }

   // Reads a vector component reflectively, trying the runtime field name first and then the dev name.
   private static double vec3Component(class_243 vector, int axis) {
      // A null vector, or lookup failing under both names, yields 0.0. Axis numbering is the same
      // as in blockCoordinate.
      if (vector == null) {
         return 0.0;
      } else {
         String devName = axis == 1 ? "y" : (axis == 2 ? "z" : "x");
         String runtimeName = axis == 1 ? "f_82480_" : (axis == 2 ? "f_82481_" : "f_82479_");

         for (String name : new String[]{runtimeName, devName}) {
            try {
               Field field = WarfareReflection.getDeclaredField(class_243.class, name);
               field.setAccessible(true);
               return field.getDouble(vector);
            } catch (ReflectiveOperationException ignored) {
            }
         }

         return 0.0;
      }
   }

   /**
    * The windup pulse uses 24 portal and 8 end_rod particles; completion uses 80 and 28 with
    * faster portal particles and also plays a teleport sound.
    */
   private static void emitSummonParticles(class_3218 level, double x, double y, double z, boolean completed) {
      sendParticles(level, "minecraft:portal", x, y + 0.90, z, completed ? 80 : 24, 0.55, 0.90, 0.55, completed ? 0.2 : 0.05);
      sendParticles(level, "minecraft:end_rod", x, y + 0.20, z, completed ? 28 : 8, 0.45, 0.15, 0.45, 0.025);
      if (completed) {
         playWorldSound(level, x, y, z, "minecraft:entity.enderman.teleport", 1.0F, 1.15F);
      }
   }

   private static void emitRecallEffect(class_3218 level, double x, double y, double z) {
      sendParticles(level, "minecraft:reverse_portal", x, y + 0.90, z, 48, 0.55, 0.90, 0.55, 0.12);
      playWorldSound(level, x, y, z, "minecraft:entity.enderman.teleport", 0.8F, 0.8F);
   }

   private static void emitRecallWindupParticles(class_3218 level, double x, double y, double z) {
      sendParticles(level, "minecraft:reverse_portal", x, y + 0.90, z, 16, 0.55, 0.90, 0.55, 0.035);
      sendParticles(level, "minecraft:end_rod", x, y + 0.25, z, 4, 0.40, 0.20, 0.40, 0.015);
   }

   /**
    * Looks the particle type up by id and sends it only when that type is itself a class_2394 that
    * can be passed straight to method_14199; other types are skipped without error.
    */
   private static void sendParticles(
      class_3218 level, String particleId, double x, double y, double z, int count, double spreadX, double spreadY, double spreadZ, double speed
   ) {
      class_2396<?> type = (class_2396<?>)class_7923.field_41180.method_10223(class_2960.method_60654(particleId));
      if ((Object)type instanceof class_2394 options) {
         level.method_14199(options, x, y, z, count, spreadX, spreadY, spreadZ, speed);
      }
   }

   /**
    * Plays from no source entity at the block containing the point; an id the sound registry does
    * not return leaves the call silent.
    */
   private static void playWorldSound(class_3218 level, double x, double y, double z, String soundId, float volume, float pitch) {
      class_3414 sound = class_7923.field_41172.method_10223(class_2960.method_60654(soundId));
      if (sound != null) {
         level.method_8396(null, blockPos(x, y, z), sound, class_3419.field_15248, volume, pitch);
      }
   }

   /**
    * Returns the NPC only for a player who may use the configurator, holds the test core in either
    * hand, and targets an eligible NPC within 8 blocks. Each refusal sends the player its own
    * message.
    */
   private static class_1309 editableNpc(class_3222 player, int entityId) {
      if (player != null && TaczNpcFireMod.canUseConfigurator(player) && holdsTestCore(player)) {
         class_1309 npc = TaczNpcFireConfigNetworkService.findNpc(player, entityId);
         if (!isEligibleTaczFireNpc(npc)) {
            player.method_7353(TaczNpcFireText.translatable("message.tacznpcfire.mercenary_core.managed_only"), false);
            return null;
         } else {
            double distanceSq = player.method_5649(npc.method_23317(), npc.method_23318(), npc.method_23321());
            if (distanceSq > EDIT_DISTANCE_SQ) {
               player.method_7353(TaczNpcFireText.translatable("message.tacznpcfire.mercenary_core.too_far"), false);
               return null;
            } else {
               return npc;
            }
         }
      } else {
         if (player != null) {
            player.method_7353(TaczNpcFireText.translatable("message.tacznpcfire.mercenary_core.held_required"), false);
         }

         return null;
      }
   }

   private static boolean holdsTestCore(class_3222 player) {
      return isTestCore(player.method_6047()) || isTestCore(player.method_6079());
   }

   private static boolean isTestCore(class_1799 stack) {
      return stack != null && stack.method_7909() == TaczNpcFireItems.MERCENARY_TEST_CORE.get();
   }

   /**
    * Returns null for a null, blank or "minecraft:air" id, for an id that fails to parse, and for
    * one the item registry does not contain, checked with method_10250 before method_10223.
    */
   private static class_1792 resolveCostItem(String itemId) {
      try {
         if (itemId == null || itemId.isBlank() || "minecraft:air".equals(itemId)) {
            return null;
         } else {
            class_2960 id = class_2960.method_60654(itemId);
            return class_7923.field_41178.method_10250(id) ? class_7923.field_41178.method_10223(id) : null;
         }
      } catch (RuntimeException ignored) {
         return null;
      }
   }

   /**
    * Sums matching stacks slot by slot and returns as soon as the total reaches the requirement.
    * For example, with 5 required and stacks of 3 and 4, it returns true at the second stack,
    * where the total is 7. A requirement of 0 still needs at least one matching stack.
    */
   private static boolean hasItemCount(class_3222 player, class_1792 item, int required) {
      int found = 0;

      for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
         class_1799 stack = player.method_31548().method_5438(slot);
         if (!stack.method_7960() && stack.method_7909() == item) {
            found += stack.method_7947();
            if (found >= required) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Shrinks matching stacks from the lowest slot upward until the amount is taken. For example, 5
    * taken from stacks of 3 and 4 empties the first and leaves 2 in the second. Callers check
    * hasItemCount first, and method_5431 is called on the inventory once after the loop.
    */
   private static void removeItemCount(class_3222 player, class_1792 item, int amount) {
      int remaining = amount;

      for (int slot = 0; slot < player.method_31548().method_5439() && remaining > 0; slot++) {
         class_1799 stack = player.method_31548().method_5438(slot);
         if (!stack.method_7960() && stack.method_7909() == item) {
            int remove = Math.min(remaining, stack.method_7947());
            stack.method_7934(remove);
            remaining -= remove;
         }
      }

      player.method_31548().method_5431();
   }

   /**
    * A death is handled as a permanent removal with reason class_5529.field_26998.
    */
   static void onMercenaryDeath(class_1309 npc) {
      onMercenaryPermanentRemoval(npc, class_1297.class_5529.field_26998);
   }

   /**
    * Splits entity removal by reason. Permanent reasons go to onMercenaryPermanentRemoval. Any
    * other reason for a deployed contract saves a final snapshot and opens a 100-tick grace
    * window, so loadHudEntries does not prune the contract while its chunk reloads.
    */
   static void onMercenaryEntityLeave(class_1309 npc, class_1297.class_5529 removalReason) {
      String reasonName = removalReason == null ? null : removalReason.name();
      if (MercenaryRemovalPolicy.isPermanentRemoval(reasonName)) {
         onMercenaryPermanentRemoval(npc, removalReason);
      } else {
         if (npc != null && npc.method_37908() instanceof class_3218 level) {
            MercenaryContractSavedData.Contract contract = contractForNpc(npc, true);
            if (contract != null && (contract.state == 2 || contract.state == 3)) {
               contract.updateFromEntity(npc, false);
               MercenaryContractSavedData.get(level).changed();
               TRANSIENT_UNLOAD_UNTIL.put(contract.npcUuid, contractGameTime(level) + TRANSIENT_UNLOAD_GRACE_TICKS);
            }
         }
      }
   }

   /**
    * Ends a contract when its NPC is gone for good. Offers for this NPC are dropped for every
    * player, and MercenaryRemovalPolicy then decides from the deployed flag and the reason whether
    * the contract ends. An ended contract loses all runtime state, the entity's markers are
    * cleared, and an online owner gets a message and a HUD refresh.
    */
   static void onMercenaryPermanentRemoval(class_1309 npc, class_1297.class_5529 removalReason) {
      if (npc != null && npc.method_37908() instanceof class_3218 level) {
         String reasonName = removalReason == null ? null : removalReason.name();
         if (!MercenaryRemovalPolicy.isPermanentRemoval(reasonName)) {
            return;
         }

         PENDING_HIRE_OFFERS.entrySet().removeIf(entry -> npc.method_5667().equals(entry.getValue().npcUuid));
         MercenaryContractSavedData.Contract contract = contractForNpc(npc, true);
         boolean physicallyDeployed = contract != null && (contract.state == 2 || contract.state == 3);
         if (!MercenaryRemovalPolicy.shouldEndContract(physicallyDeployed, reasonName)) {
            return;
         }

         MercenaryContractSavedData data = MercenaryContractSavedData.get(level);
         MercenaryContractSavedData.Contract removed = removeContractAndRuntimeState(data, contract.npcUuid);
         if (removed == null) {
            return;
         }

         clearHireMarkers(npc);
         class_3222 owner = level.method_8503().method_3760().method_14602(removed.ownerUuid);
         if (owner != null) {
            owner.method_7353(TaczNpcFireText.translatable("message.tacznpcfire.mercenary.contract_ended_npc_removed", removed.displayName), false);
            TaczNpcFireNetwork.sendMercenaryHudSnapshot(owner);
         }
      } else {
         untrackLoadedNpc(npc);
      }
   }

   /**
    * Removes the saved contract and, only if one existed, every runtime entry for the NPC. Returns
    * the removed contract, or null when there was none.
    */
   private static MercenaryContractSavedData.Contract removeContractAndRuntimeState(MercenaryContractSavedData data, UUID npcUuid) {
      if (data != null && npcUuid != null) {
         MercenaryContractSavedData.Contract removed = data.remove(npcUuid);
         if (removed == null) {
            return null;
         } else {
            PENDING_SUMMONS.remove(npcUuid);
            PENDING_RECALLS.remove(npcUuid);
            TRANSIENT_UNLOAD_UNTIL.remove(npcUuid);
            OWNER_BETRAYAL_HITS.remove(npcUuid);
            untrackLoadedNpc(npcUuid);
            return removed;
         }
      } else {
         return null;
      }
   }

   /**
    * Example: an NPC that unloads at time 1000 is protected until 1100; a check at 1050 returns
    * true, and one at 1100 returns false and removes the entry.
    */
   private static boolean transientUnloadGraceActive(UUID npcUuid, long now) {
      Long until = npcUuid == null ? null : TRANSIENT_UNLOAD_UNTIL.get(npcUuid);
      if (until == null) {
         return false;
      } else if (now < until) {
         return true;
      } else {
         TRANSIENT_UNLOAD_UNTIL.remove(npcUuid);
         return false;
      }
   }

   /**
    * True only when the contract's last dimension still exists and the chunk around its last X and
    * Z is reported loaded through method_14178().method_12123.
    */
   private static boolean lastKnownChunkLoaded(MinecraftServer server, MercenaryContractSavedData.Contract contract) {
      if (server != null && contract != null && contract.dimensionId != null && !contract.dimensionId.isBlank()) {
         class_3218 lastLevel = findLevel(server, contract.dimensionId);
         if (lastLevel == null) {
            return false;
         } else {
            // Block coordinates are floored and shifted right by 4, i.e. divided by 16 rounding
            // down: x 31.9 gives chunk 1, and x -0.5 gives block -1 and chunk -1.
            int chunkX = (int)Math.floor(contract.x) >> 4;
            int chunkZ = (int)Math.floor(contract.z) >> 4;
            return lastLevel.method_14178().method_12123(chunkX, chunkZ);
         }
      } else {
         return false;
      }
   }

   // Contracts are timed on the overworld clock when available.
   private static long contractGameTime(class_3218 sourceLevel) {
      // Returns 0 for a null level, and falls back to the level's own tick counter when the level
      // keyed by class_1937.field_25179 is unavailable.
      if (sourceLevel == null) {
         return 0L;
      } else {
         class_3218 overworld = sourceLevel.method_8503().method_3847(class_1937.field_25179);
         return overworld == null ? sourceLevel.method_8510() : overworld.method_8510();
      }
   }

   /**
    * A blank or malformed owner string gives null instead of an exception.
    */
   private static UUID legacyOwnerId(class_1309 npc) {
      String value = TaczNpcFirePersistentData.readString(npc, KEY_OWNER, "");
      if (value.isBlank()) {
         return null;
      } else {
         try {
            return UUID.fromString(value);
         } catch (IllegalArgumentException ignored) {
            return null;
         }
      }
   }

   /**
    * Prefers the saved contract, which may be migrated from legacy markers on this call, and
    * otherwise reads the legacy owner marker.
    */
   private static UUID ownerId(class_1309 npc) {
      MercenaryContractSavedData.Contract contract = contractForNpc(npc, true);
      return contract == null ? legacyOwnerId(npc) : contract.ownerUuid;
   }

   /**
    * 0 when the key is absent; contractForNpc treats any value at or before the current contract
    * time as not hired.
    */
   private static long hiredUntil(class_1309 npc) {
      return TaczNpcFirePersistentData.readLong(npc, KEY_HIRED_UNTIL, 0L);
   }

   private static int movementCommand(class_1309 npc) {
      MercenaryContractSavedData.Contract contract = contractForNpc(npc, true);
      return contract == null ? legacyMovementCommand(npc) : contract.movementCommand;
   }

   /**
    * The raw stored value is passed through MercenaryHudEntry.normalizeMovementCommand before use.
    */
   private static int legacyMovementCommand(class_1309 npc) {
      int value = TaczNpcFirePersistentData.readInt(npc, KEY_MOVEMENT_COMMAND, 0);
      return MercenaryHudEntry.normalizeMovementCommand(value);
   }

   /**
    * Writes only entity markers; the contract-level overloads below also update the saved
    * contract.
    */
   private static void setMovementCommand(class_1309 npc, int movementCommand) {
      int clean = MercenaryHudEntry.normalizeMovementCommand(movementCommand);
      TaczNpcFirePersistentData.writeString(npc, KEY_MOVEMENT_COMMAND, Integer.toString(clean));
   }

   private static void setHoldFire(class_1309 npc, boolean holdFire) {
      TaczNpcFirePersistentData.writeString(npc, KEY_HOLD_FIRE, holdFire ? "1" : "0");
   }

   private static void setCombatPosture(class_1309 npc, int combatPosture) {
      int clean = MercenaryHudEntry.normalizeCombatPosture(combatPosture);
      TaczNpcFirePersistentData.writeString(npc, KEY_COMBAT_POSTURE, Integer.toString(clean));
   }

   /**
    * Always updates the contract, and writes the entity marker only when the NPC is loaded. An
    * unloaded NPC gets the marker from applyContractMarkers when it is next restored.
    */
   private static void setMovementCommand(MercenaryContractSavedData.Contract contract, class_1309 npc, int movementCommand) {
      int clean = MercenaryHudEntry.normalizeMovementCommand(movementCommand);
      contract.movementCommand = clean;
      if (npc != null) {
         setMovementCommand(npc, clean);
      }
   }

   private static void setHoldFire(MercenaryContractSavedData.Contract contract, class_1309 npc, boolean holdFire) {
      contract.holdFire = holdFire;
      if (npc != null) {
         setHoldFire(npc, holdFire);
      }
   }

   private static void setCombatPosture(MercenaryContractSavedData.Contract contract, class_1309 npc, int combatPosture) {
      int clean = MercenaryHudEntry.normalizeCombatPosture(combatPosture);
      contract.combatPosture = clean;
      if (npc != null) {
         setCombatPosture(npc, clean);
      }
   }

   /**
    * Stores the dimension id and the exact current coordinates as strings; tickHoldPosition reads
    * them back as the anchor.
    */
   private static void captureHoldAnchor(class_1309 npc) {
      if (npc != null && npc.method_37908() instanceof class_3218 level) {
         TaczNpcFirePersistentData.writeString(npc, KEY_HOLD_DIMENSION, levelId(level));
         TaczNpcFirePersistentData.writeString(npc, KEY_HOLD_X, Double.toString(npc.method_23317()));
         TaczNpcFirePersistentData.writeString(npc, KEY_HOLD_Y, Double.toString(npc.method_23318()));
         TaczNpcFirePersistentData.writeString(npc, KEY_HOLD_Z, Double.toString(npc.method_23321()));
      }
   }

   /**
    * Blank strings mark no anchor; tickHoldPosition sees the blank dimension and captures a new
    * one.
    */
   private static void clearHoldAnchor(class_1309 npc) {
      TaczNpcFirePersistentData.writeString(npc, KEY_HOLD_DIMENSION, "");
      TaczNpcFirePersistentData.writeString(npc, KEY_HOLD_X, "");
      TaczNpcFirePersistentData.writeString(npc, KEY_HOLD_Y, "");
      TaczNpcFirePersistentData.writeString(npc, KEY_HOLD_Z, "");
   }

   /**
    * The same id string is stored in contract.dimensionId and compared by findLevel, so these must
    * stay in the same format.
    */
   private static String levelId(class_3218 level) {
      return level == null ? "" : level.method_27983().method_29177().toString();
   }

   /**
    * Returns 0 when the NPC, owner or level is missing.
    */
   private static int formationSlot(class_1309 npc, UUID activeOwner, int movementCommand) {
      return npc != null && activeOwner != null && npc.method_37908() instanceof class_3218 level
         ? formationSlot(npc.method_5667(), activeOwner, MercenaryContractSavedData.get(level), movementCommand)
         : 0;
   }

   /**
    * Slot is the NPC's index among the owner's contracts in ownedBy order that are in state 2 with
    * remaining active ticks and use this same formation command. For example, with contracts A, B
    * and C in that order all in the same formation, B gets slot 1. An NPC not in the list gets 0,
    * because indexOf returns -1.
    */
   private static int formationSlot(UUID npcUuid, UUID activeOwner, MercenaryContractSavedData data, int movementCommand) {
      if (npcUuid != null && activeOwner != null && data != null) {
         List<UUID> formationNpcIds = data.ownedBy(activeOwner).stream()
            .filter(contract -> contract.state == 2 && contract.remainingActiveTicks > 0L && contract.movementCommand == movementCommand && MercenaryHudEntry.isFormationMovement(contract.movementCommand))
            .map(c -> c.npcUuid)
            .toList();
         int index = formationNpcIds.indexOf(npcUuid);
         return Math.max(0, index);
      } else {
         return 0;
      }
   }

   /**
    * Searches every level for a living entity with this UUID and returns the first match that
    * passes method_5805, or null.
    */
   private static class_1309 findLoadedNpc(MinecraftServer server, UUID npcUuid) {
      if (server != null && npcUuid != null) {
         for (class_3218 level : server.method_3738()) {
            class_1297 entity = level.method_14190(npcUuid);
            if (entity instanceof class_1309 living && living.method_5805()) {
               return living;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   private static class_3218 findLevel(MinecraftServer server, String dimensionId) {
      if (server != null && dimensionId != null && !dimensionId.isBlank()) {
         for (class_3218 level : server.method_3738()) {
            if (dimensionId.equals(levelId(level))) {
               return level;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Only class_1308 entities have navigation to stop; others are ignored.
    */
   private static void stopCommandNavigation(class_1309 npc) {
      if (npc instanceof class_1308) {
         NpcNavigationAdapter.stop((class_1308)npc);
      }
   }

   /**
    * Records the NPC under its owner. If it was tracked under a different owner, it leaves that
    * owner's map and its hit window is cleared, so the new owner does not inherit the old count.
    * Putting an existing key into a LinkedHashMap keeps its first position, so formation and
    * listing order stay stable across ticks.
    */
   private static void trackActiveHire(class_1309 npc, UUID activeOwner) {
      if (npc != null && activeOwner != null) {
         UUID npcId = npc.method_5667();
         UUID previousOwner = TRACKED_OWNER_BY_NPC.put(npcId, activeOwner);
         if (previousOwner != null && !previousOwner.equals(activeOwner)) {
            OWNER_BETRAYAL_HITS.remove(npcId);
            LinkedHashMap<UUID, class_1309> previous = ACTIVE_BY_OWNER.get(previousOwner);
            if (previous != null) {
               previous.remove(npcId);
               if (previous.isEmpty()) {
                  ACTIVE_BY_OWNER.remove(previousOwner);
               }
            }
         }

         ACTIVE_BY_OWNER.computeIfAbsent(activeOwner, ignored -> new LinkedHashMap<>()).put(npcId, npc);
      }
   }

   /**
    * Fully ends a hire. When the NPC is in a class_3218 level, its queued operations, hit window
    * and saved contract are removed; in every case its markers are cleared, it is untracked and
    * stopped, and the mod's reset hook runs last with the reason string.
    */
   private static void endHire(class_1309 npc, String reason) {
      if (npc != null) {
         if (npc.method_37908() instanceof class_3218 level) {
            PENDING_SUMMONS.remove(npc.method_5667());
            PENDING_RECALLS.remove(npc.method_5667());
            OWNER_BETRAYAL_HITS.remove(npc.method_5667());
            MercenaryContractSavedData.get(level).remove(npc.method_5667());
         }

         clearHireMarkers(npc);
         untrackLoadedNpc(npc);
         if (npc instanceof class_1308) {
            NpcNavigationAdapter.stop((class_1308)npc);
         }

         TaczNpcFireMod.resetMercenaryAfterHireEnd(npc, reason);
      }
   }

   private static void clearHire(class_1309 npc) {
      if (npc != null && npc.method_37908() instanceof class_3218 level) {
         PENDING_RECALLS.remove(npc.method_5667());
         OWNER_BETRAYAL_HITS.remove(npc.method_5667());
         MercenaryContractSavedData.get(level).remove(npc.method_5667());
      }

      clearHireMarkers(npc);
   }

   /**
    * Resets every hire marker on the entity: no owner, hiredUntil "0", follow movement, fire
    * allowed, posture 0 and no hold anchor. Saved contracts and runtime maps are left alone.
    */
   private static void clearHireMarkers(class_1309 npc) {
      if (npc != null) {
         TaczNpcFirePersistentData.writeString(npc, KEY_OWNER, "");
         TaczNpcFirePersistentData.writeString(npc, KEY_HIRED_UNTIL, "0");
         setMovementCommand(npc, 0);
         setHoldFire(npc, false);
         setCombatPosture(npc, 0);
         clearHoldAnchor(npc);
      }
   }

   /**
    * Exposes clearHireMarkers outside the class; it changes only entity keys, not contracts or
    * indexes.
    */
   static void clearCloneRuntimeMarkers(class_1309 npc) {
      clearHireMarkers(npc);
   }

   /**
    * Answers a player's interaction with a hireable NPC. handled is false only when AI is off,
    * input is missing or the NPC is not hireable. An owner with a live contract gets a read-only
    * snapshot with its remaining time, and other players are told the NPC is taken. Otherwise,
    * after cleanup and the cap check, an offer is stored for the player and described in the
    * returned snapshot.
    */
   public static MercenaryHireOfferResult requestHireOffer(class_3222 player, class_1309 npc) {
      if (!aiEnabled()) {
         return new MercenaryHireOfferResult(false, null);
      } else if (player != null && isEligibleTaczFireNpc(npc) && npc.method_37908() instanceof class_3218 level) {
         MercenaryTestConfigSnapshot config = loadConfig(npc);
         if (!config.hireable()) {
            return new MercenaryHireOfferResult(false, null);
         } else {
            long now = contractGameTime(level);
            MercenaryContractSavedData data = MercenaryContractSavedData.get(level);
            MercenaryContractSavedData.Contract existing = contractForNpc(npc, true);
            UUID currentOwner = existing == null ? null : existing.ownerUuid;
            long remainingTicks = existing == null ? 0L : existing.account(now);
            // An expired contract is ended here, so the NPC can be offered again in the same
            // interaction.
            if (currentOwner != null && remainingTicks <= 0L) {
               endHire(npc, "mercenary_expired_on_interact");
               currentOwner = null;
            }

            if (currentOwner != null) {
               long remainingSeconds = MercenaryContractTime.secondsRemaining(remainingTicks);
               if (currentOwner.equals(player.method_5667())) {
                  int hiredCount = data.ownedBy(player.method_5667()).size();
                  // The owner's snapshot uses a random id that is never stored in
                  // PENDING_HIRE_OFFERS, so confirmHire cannot accept it; it carries mode 1 and
                  // the remaining seconds, where a new offer carries 0 for both.
                  MercenaryHireOfferSnapshot activeContract = new MercenaryHireOfferSnapshot(
                     UUID.randomUUID(),
                     npc.method_5476().getString(),
                     npc.method_5628(),
                     class_1799.field_8037,
                     config.durationSeconds(),
                     hiredCount,
                     MAX_MERCENARIES_PER_OWNER,
                     false,
                     existing.betrayalEnabled,
                     existing.betrayalHitThreshold,
                     Math.max(1, existing.ownerHitResetWindowTicks / 20),
                     existing.contractBreakEnabled,
                     existing.contractBreakHitThreshold,
                     1,
                     remainingSeconds
                  );
                  return new MercenaryHireOfferResult(true, activeContract);
               } else {
                  player.method_7353(TaczNpcFireText.translatable("screen.tacznpcfire.mercenary_hire.already_hired"), false);
                  return new MercenaryHireOfferResult(true, null);
               }
            } else {
               cleanupExpiredOwnedContracts(player, level, data, now);
               int hiredCount = data.ownedBy(player.method_5667()).size();
               if (hiredCount >= MAX_MERCENARIES_PER_OWNER) {
                  player.method_7353(TaczNpcFireText.translatable("screen.tacznpcfire.mercenary_hire.limit_reached", MAX_MERCENARIES_PER_OWNER), false);
                  return new MercenaryHireOfferResult(true, null);
               } else {
                  class_1792 costItem = resolveCostItem(config.costItemId());
                  if (costItem == null) {
                     player.method_7353(TaczNpcFireText.translatable("screen.tacznpcfire.mercenary_hire.invalid_cost"), false);
                     return new MercenaryHireOfferResult(true, null);
                  } else {
                     // Players allowed to use the configurator hire without paying. The flag is
                     // stored with the offer, and confirmHire rejects the offer if it changes.
                     boolean costWaived = TaczNpcFireMod.canUseConfigurator(player);
                     UUID offerId = UUID.randomUUID();
                     class_1799 costStack = new class_1799(costItem, config.costCount());
                     // Stores a copy of the terms shown to the player; confirmHire compares the
                     // NPC's current config with it to detect edits made in between.
                     PendingHireOffer pending = new PendingHireOffer(offerId, npc.method_5667(), levelId(level), config, costWaived, now + HIRE_OFFER_LIFETIME_TICKS);
                     PENDING_HIRE_OFFERS.put(player.method_5667(), pending);
                     MercenaryHireOfferSnapshot offer = new MercenaryHireOfferSnapshot(
                        offerId,
                        npc.method_5476().getString(),
                        npc.method_5628(),
                        costStack,
                        config.durationSeconds(),
                        hiredCount,
                        MAX_MERCENARIES_PER_OWNER,
                        costWaived,
                        config.betrayalEnabled(),
                        config.betrayalHitThreshold(),
                        config.ownerHitResetWindowSeconds(),
                        config.contractBreakEnabled(),
                        config.contractBreakHitThreshold(),
                        0,
                        0L
                     );
                     return new MercenaryHireOfferResult(true, offer);
                  }
               }
            }
         }
      } else {
         return new MercenaryHireOfferResult(false, null);
      }
   }

   /**
    * Completes a stored offer. Each check that fails returns a message key, and only the final
    * branch charges items and creates the contract.
    */
   public static MercenaryHireConfirmResult confirmHire(class_3222 player, UUID offerId) {
      if (!aiEnabled()) {
         return new MercenaryHireConfirmResult(false, "screen.tacznpcfire.server_ai.mercenary_disabled");
      } else if (player != null && offerId != null && player.method_37908() instanceof class_3218 playerLevel) {
         // The offer is removed before any check, so each offer can be confirmed once; a failed
         // confirm needs a new offer.
         PendingHireOffer pending = PENDING_HIRE_OFFERS.remove(player.method_5667());
         long now = contractGameTime(playerLevel);
         // The expiry tick is inclusive: an offer made at 1000 expires at 1300 and is still
         // accepted at 1300.
         if (pending != null && offerId.equals(pending.offerId) && now <= pending.expiresAtGameTime) {
            if (!pending.dimensionId.equals(levelId(playerLevel))) {
               return new MercenaryHireConfirmResult(false, "screen.tacznpcfire.mercenary_hire.too_far");
            } else {
               class_1309 npc = findLoadedNpc(playerLevel.method_8503(), pending.npcUuid);
               // The NPC must be loaded in the player's level, still eligible and within 8 blocks
               // (squared distance 64).
               if (npc != null
                  && npc.method_37908() == playerLevel
                  && isEligibleTaczFireNpc(npc)
                  && !(player.method_5649(npc.method_23317(), npc.method_23318(), npc.method_23321()) > 64.0)) {
                  MercenaryTestConfigSnapshot config = loadConfig(npc);
                  boolean costWaived = TaczNpcFireMod.canUseConfigurator(player);
                  // Any change to the settings or to the player's waiver since the offer was made
                  // gives terms_changed, so the player never pays under terms they did not see.
                  if (config.hireable() && config.equals(pending.config) && costWaived == pending.costWaived) {
                     MercenaryContractSavedData data = MercenaryContractSavedData.get(playerLevel);
                     MercenaryContractSavedData.Contract existing = contractForNpc(npc, true);
                     // A contract that expired since the offer is ended, so it does not block the
                     // new hire.
                     if (existing != null && existing.account(now) <= 0L) {
                        endHire(npc, "mercenary_expired_on_confirm");
                        existing = null;
                     }

                     if (existing != null) {
                        return new MercenaryHireConfirmResult(false, "screen.tacznpcfire.mercenary_hire.already_hired");
                     } else {
                        // Cleanup and the cap are checked again, since other hires may have been
                        // confirmed after the offer was made.
                        cleanupExpiredOwnedContracts(player, playerLevel, data, now);
                        if (data.ownedBy(player.method_5667()).size() >= MAX_MERCENARIES_PER_OWNER) {
                           return new MercenaryHireConfirmResult(false, "screen.tacznpcfire.mercenary_hire.limit_reached_plain");
                        } else {
                           class_1792 costItem = resolveCostItem(config.costItemId());
                           if (costItem == null) {
                              return new MercenaryHireConfirmResult(false, "screen.tacznpcfire.mercenary_hire.invalid_cost");
                           } else if (!costWaived && !hasItemCount(player, costItem, config.costCount())) {
                              return new MercenaryHireConfirmResult(false, "screen.tacznpcfire.mercenary_hire.insufficient_items_plain");
                           } else {
                              if (!costWaived) {
                                 removeItemCount(player, costItem, config.costCount());
                              }

                              // The legacy owner and hiredUntil markers are written as well, and
                              // hiredUntil is the MercenaryContractTime.deadline from now plus the
                              // duration. Movement, fire and anchor are reset so the new hire
                              // starts following with fire allowed.
                              long durationTicks = MercenaryContractTime.ticksForDuration(config.durationSeconds());
                              TaczNpcFirePersistentData.writeString(npc, KEY_OWNER, player.method_5667().toString());
                              TaczNpcFirePersistentData.writeString(
                                 npc, KEY_HIRED_UNTIL, Long.toString(MercenaryContractTime.deadline(now, durationTicks))
                              );
                              setMovementCommand(npc, 0);
                              setHoldFire(npc, false);
                              clearHoldAnchor(npc);
                              // The new contract copies the current windup and betrayal settings,
                              // takes a snapshot of the NPC, and is saved and tracked before
                              // success is returned.
                              MercenaryContractSavedData.Contract contract = new MercenaryContractSavedData.Contract(npc.method_5667(), player.method_5667(), durationTicks, now);
                              contract.recallWindupTicks = MercenaryRecallWindupPolicy.ticksForSeconds(config.recallWindupSeconds());
                              contract.summonWindupTicks = MercenarySummonWindupPolicy.ticksForSeconds(config.summonWindupSeconds());
                              contract.betrayalEnabled = config.betrayalEnabled();
                              contract.betrayalHitThreshold = config.betrayalHitThreshold();
                              contract.ownerHitResetWindowTicks = MercenaryBetrayalPolicy.ticksForResetWindowSeconds(config.ownerHitResetWindowSeconds());
                              contract.contractBreakEnabled = config.contractBreakEnabled();
                              contract.contractBreakHitThreshold = config.contractBreakHitThreshold();
                              contract.updateFromEntity(npc, false);
                              data.put(contract);
                              trackActiveHire(npc, player.method_5667());
                              return new MercenaryHireConfirmResult(true, "screen.tacznpcfire.mercenary_hire.success");
                           }
                        }
                     }
                  } else {
                     return new MercenaryHireConfirmResult(false, "screen.tacznpcfire.mercenary_hire.terms_changed");
                  }
               } else {
                  return new MercenaryHireConfirmResult(false, "screen.tacznpcfire.mercenary_hire.too_far");
               }
            }
         } else {
            return new MercenaryHireConfirmResult(false, "screen.tacznpcfire.mercenary_hire.offer_expired");
         }
      } else {
         return new MercenaryHireConfirmResult(false, "screen.tacznpcfire.mercenary_hire.offer_expired");
      }
   }

   /**
    * Finds the NPC's saved contract. With migrateLegacy set and no contract saved, legacy markers
    * whose deadline lies after the current contract time become a new saved contract with the
    * current config and commands; stale or partial markers are cleared. Without the flag, a
    * missing contract stays null and nothing is written.
    */
   private static MercenaryContractSavedData.Contract contractForNpc(class_1309 npc, boolean migrateLegacy) {
      if (npc != null && npc.method_37908() instanceof class_3218 level) {
         MercenaryContractSavedData data = MercenaryContractSavedData.get(level);
         MercenaryContractSavedData.Contract contract = data.get(npc.method_5667());
         if (contract == null && migrateLegacy) {
            UUID legacyOwner = legacyOwnerId(npc);
            long now = contractGameTime(level);
            long legacyUntil = hiredUntil(npc);
            if (legacyOwner != null && legacyUntil > now) {
               // The remaining time is deadline minus now: a deadline of 12000 at time 10000
               // leaves 2000 ticks. A deadline of Long.MAX_VALUE is kept as Long.MAX_VALUE instead
               // of being reduced.
               contract = new MercenaryContractSavedData.Contract(npc.method_5667(), legacyOwner, legacyUntil == Long.MAX_VALUE ? Long.MAX_VALUE : legacyUntil - now, now);
               MercenaryTestConfigSnapshot config = loadConfig(npc);
               contract.recallWindupTicks = MercenaryRecallWindupPolicy.ticksForSeconds(config.recallWindupSeconds());
               contract.summonWindupTicks = MercenarySummonWindupPolicy.ticksForSeconds(config.summonWindupSeconds());
               contract.betrayalEnabled = config.betrayalEnabled();
               contract.betrayalHitThreshold = config.betrayalHitThreshold();
               contract.ownerHitResetWindowTicks = MercenaryBetrayalPolicy.ticksForResetWindowSeconds(config.ownerHitResetWindowSeconds());
               contract.contractBreakEnabled = config.contractBreakEnabled();
               contract.contractBreakHitThreshold = config.contractBreakHitThreshold();
               contract.movementCommand = legacyMovementCommand(npc);
               contract.holdFire = TaczNpcFirePersistentData.readBoolean(npc, KEY_HOLD_FIRE, false);
               contract.combatPosture = MercenaryHudEntry.normalizeCombatPosture(
                  TaczNpcFirePersistentData.readInt(npc, KEY_COMBAT_POSTURE, 0)
               );
               contract.updateFromEntity(npc, false);
               data.put(contract);
               return contract;
            } else {
               // Markers with no owner or an already passed deadline are reset only when something
               // is actually set, so clean NPCs are not rewritten on every lookup.
               if (legacyOwner != null || legacyUntil != 0L) {
                  clearHireMarkers(npc);
               }

               return null;
            }
         } else {
            return contract;
         }
      } else {
         return null;
      }
   }

   /**
    * Writes the contract's owner, deadline and commands onto a restored entity, with the deadline
    * computed from the current contract time plus remainingActiveTicks. Outside a class_3218
    * level, 0 is used as the current time.
    */
   private static void applyContractMarkers(class_1309 npc, MercenaryContractSavedData.Contract contract) {
      if (npc != null && contract != null) {
         TaczNpcFirePersistentData.writeString(npc, KEY_OWNER, contract.ownerUuid.toString());
         long now = npc.method_37908() instanceof class_3218 level ? contractGameTime(level) : 0L;
         TaczNpcFirePersistentData.writeString(
            npc, KEY_HIRED_UNTIL, Long.toString(MercenaryContractTime.deadline(now, contract.remainingActiveTicks))
         );
         setMovementCommand(npc, contract.movementCommand);
         setHoldFire(npc, contract.holdFire);
         setCombatPosture(npc, contract.combatPosture);
      }
   }

   /**
    * Batch command outcome; success is true when at least one contract accepted the command.
    */
   public record MercenaryBatchCommandResult(boolean success, int appliedCount, int skippedCount, String messageKey) {
   }

   public record MercenaryBatchReleaseResult(boolean success, int releasedCount, int skippedCount, String messageKey) {
   }

   /**
    * Tells the damage handler how to react to a hit. Broadcast faction defense, direct
    * self-defense and retaliation come from MercenaryBetrayalPolicy, contractBroken means the hire
    * was ended, and hitCount is the owner's count in the current window.
    */
   record OwnerDamageResponse(
      boolean broadcastFactionDefense,
      boolean directSelfDefense,
      boolean factionRetaliationStarted,
      boolean contractBroken,
      int hitCount
   ) {
      /**
       * Used for hits that do not come from the active owner: broadcast is on and nothing else is
       * set.
       */
      private static final MercenaryTestService.OwnerDamageResponse PASSTHROUGH = new MercenaryTestService.OwnerDamageResponse(
         true, false, false, false, 0
      );
      /**
       * Used for owner hits that should cause no reaction: every flag is off and the count is 0.
       */
      private static final MercenaryTestService.OwnerDamageResponse SUPPRESSED = new MercenaryTestService.OwnerDamageResponse(
         false, false, false, false, 0
      );
   }

   public record MercenaryCommandResult(boolean success, String messageKey) {
   }

   public record MercenaryHireConfirmResult(boolean success, String messageKey) {
   }

   /**
    * handled is true whenever the interaction was answered, even if only with a chat message and a
    * null offer.
    */
   public record MercenaryHireOfferResult(boolean handled, MercenaryHireOfferSnapshot offer) {
   }

   public record MercenaryReleaseResult(boolean success, String messageKey) {
   }

   /**
    * A stored offer: the config and waiver as they were when offered, the level id the player must
    * still be in, and the last contract-time tick at which it may be confirmed.
    */
   private record PendingHireOffer(
      UUID offerId, UUID npcUuid, String dimensionId, MercenaryTestConfigSnapshot config, boolean costWaived, long expiresAtGameTime
   ) {
   }

   /**
    * A queued recall, finished by tickPendingRecalls once contract time reaches finishGameTime.
    */
   private record PendingRecall(UUID npcUuid, UUID ownerUuid, long finishGameTime) {
   }

   /**
    * A queued summon with its level id and spawn point, finished by tickPendingSummons once
    * contract time reaches finishGameTime.
    */
   private record PendingSummon(UUID npcUuid, UUID ownerUuid, String dimensionId, double x, double y, double z, long finishGameTime) {
   }

   private record SummonPosition(double x, double y, double z) {
   }
}
