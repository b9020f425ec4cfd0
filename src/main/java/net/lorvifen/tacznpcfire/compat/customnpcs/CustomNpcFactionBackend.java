/*
 * Maps warfare faction calls onto CustomNPCs factions held by FactionController.instance. Each
 * query first turns its string argument into a native Faction through nativeFaction, trying the
 * numeric id, then the exact name, then a case-insensitive name. It turns an entity into its
 * Faction through nativeNpcFaction, then compares numeric ids or asks the factions' own hostility
 * checks. No state is kept here, so results follow the controller's current faction map. When the
 * controller or a lookup is missing, methods return an empty collection, false, null or
 * UNSPECIFIED rather than throwing.
 */
package net.lorvifen.tacznpcfire.compat.customnpcs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.lorvifen.warfare.api.combat.DwFactionApi;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.lorvifen.warfare.api.combat.FactionOption;
import net.lorvifen.warfare.fabric.persistence.WarfareEntityData;
import net.minecraft.class_1309;
import net.minecraft.class_1657;

import noppes.npcs.controllers.FactionController;
import noppes.npcs.controllers.data.Faction;
import noppes.npcs.entity.EntityNPCInterface;

/**
 * Faction backend that resolves factions through CustomNPCs.
 */
public final class CustomNpcFactionBackend implements DwFactionApi.Backend {
    /**
     * Entity-data key under which a Lorvifen NPC, which has no CustomNPCs faction of its own,
     * keeps its faction as a decimal id string; assignNpcFaction writes it and nativeNpcFaction
     * reads it.
     */
    private static final String EXTERNAL_FACTION_KEY = "lorvifen_warfare:npc_faction_id";

    @Override
    public List<FactionOption> options() {
        // Without a loaded controller or faction map there is nothing to offer, so an empty list
        // comes back.
        var controller = FactionController.instance;
        if (controller == null
            || controller.factions == null) {
            return List.of();
        }
        var result = new ArrayList<FactionOption>();
        for (var faction : controller.factions.values()) {
            if (faction != null) {
                // Null names become empty strings so the name comparator below never sees null.
                result.add(new FactionOption(
                    Integer.toString(faction.id),
                    faction.name == null ? "" : faction.name,
                    faction.color));
            }
        }
        // Sorts by name ignoring case, with ties broken by the id string compared as text, so two
        // factions sharing a name with ids 10 and 2 come out as "10" then "2"; the returned list
        // is an immutable copy.
        result.sort(Comparator.comparing(FactionOption::name,
                String.CASE_INSENSITIVE_ORDER)
            .thenComparing(FactionOption::id));
        return List.copyOf(result);
    }

    @Override
    public String canonicalId(final String value) {
        // Returns the decimal id of whatever faction the value resolves to, so "Red" and " 3 "
        // both give "3" when faction 3 is named Red; an unresolved value gives an empty string.
        final var faction = nativeFaction(value);
        return faction == null ? "" : Integer.toString(faction.id);
    }

    /**
     * A numeric string is tried as an id first, and only when that id has no faction or the text
     * is not a number is it looked up by name, first through the controller's name lookup and then
     * by a case-insensitive scan, so "red" can still find a faction named "Red"; a null or blank
     * value, or no controller, gives null.
     */
    private static Faction nativeFaction(final String value) {
        final var controller = FactionController.instance;
        if (controller == null
            || value == null
            || value.isBlank()) {
            return null;
        }
        // Trimming lets " 4 " parse as id 4 and lets padded names match.
        final var clean = value.trim();
        try {
            final var byId = controller.getFaction(Integer.parseInt(clean));
            if (byId != null) {
                return byId;
            }
        } catch (final NumberFormatException ignored) {
            // Not numeric; fall back to a lookup by name.
        }
        final var exact = controller.getFactionFromName(clean);
        if (exact != null) {
            return exact;
        }
        if (controller.factions != null) {
            for (var faction : controller.factions.values()) {
                if (faction != null
                    && faction.name != null
                    && faction.name.equalsIgnoreCase(clean)) {
                    return faction;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isNpcHostileToVehicle(
            final class_1309 npc,
            final String vehicleFactionId) {
        if (!DwNpcActorApi.isNpc(npc)) {
            return false;
        }
        // Both sides must resolve, so a vehicle with an unknown faction or an NPC without a
        // faction is never treated as hostile.
        final var vehicleFaction = nativeFaction(vehicleFactionId);
        final var npcFaction = nativeNpcFaction(npc);
        if (vehicleFaction == null || npcFaction == null) {
            return false;
        }
        // The same faction is never hostile; otherwise hostility in either direction is enough.
        return vehicleFaction.id != npcFaction.id
            && (vehicleFaction.hostileToFaction(npcFaction.id)
                    || npcFaction.hostileToFaction(vehicleFaction.id));
    }

    /**
     * Returns null for a null entity and for any entity that is neither a CustomNPCs entity nor a
     * Lorvifen NPC.
     */
    private static Faction nativeNpcFaction(final class_1309 npc) {
        if (npc == null) {
            return null;
        }
        // A CustomNPCs entity's own faction takes precedence; the stored entity-data key is only
        // read for Lorvifen NPCs.
        if (npc instanceof EntityNPCInterface customNpc) {
            return customNpc.getFaction();
        }
        if (!DwNpcActorApi.isLorvifenNpc(npc)) {
            return null;
        }
        // The stored value goes through the same lookup as external ids, so a stored id or name
        // both resolve, and a blank entry yields null.
        return nativeFaction(WarfareEntityData.get(npc)
            .method_10558(EXTERNAL_FACTION_KEY));
    }

    @Override
    public boolean assignNpcFaction(final class_1309 npc, final String value) {
        // The value is resolved before the entity checks, so an unknown faction fails even for a
        // valid NPC.
        final var faction = nativeFaction(value);
        if (npc == null
            || faction == null
            || !DwNpcActorApi.isNpc(npc)) {
            return false;
        }
        if (npc instanceof EntityNPCInterface customNpc) {
            // Success is confirmed by reading the faction back, so false is returned if the entity
            // did not take the new id.
            customNpc.setFaction(faction.id);
            return customNpc.getFaction() != null
                && customNpc.getFaction().id == faction.id;
        }
        if (DwNpcActorApi.isLorvifenNpc(npc)) {
            // The canonical numeric id is stored rather than the given text, so assigning "Red"
            // stores "3" for faction 3.
            WarfareEntityData.get(npc).method_10582(EXTERNAL_FACTION_KEY,
                Integer.toString(faction.id));
            return true;
        }
        return false;
    }

    @Override
    public boolean isNpcInFaction(final class_1309 npc, final String value) {
        final var expected = nativeFaction(value);
        final var actual = nativeNpcFaction(npc);
        // Membership compares numeric ids, so any spelling that resolves to the same faction
        // counts.
        return expected != null && actual != null && expected.id == actual.id;
    }

    /**
     * Builds the same shape as the entries in options(); a null faction gives null.
     */
    private static FactionOption view(final Faction faction) {
        return faction == null
            ? null
            : new FactionOption(Integer.toString(faction.id),
                faction.name == null ? "" : faction.name,
                faction.color);
    }

    @Override
    public FactionOption resolve(final String value) {
        return view(nativeFaction(value));
    }

    @Override
    public FactionOption npcFaction(final class_1309 npc) {
        return view(nativeNpcFaction(npc));
    }

    @Override
    public boolean sameFactionIds(
            final String first,
            final String second) {
        final var a = nativeFaction(first);
        final var b = nativeFaction(second);
        // Two values that resolve to nothing are not the same, even if the strings are equal.
        return a != null && b != null && a.id == b.id;
    }

    @Override
    public DwFactionApi.Relation relationFactions(
            final String first,
            final String second) {
        final var a = nativeFaction(first);
        final var b = nativeFaction(second);
        if (a == null || b == null) {
            return DwFactionApi.Relation.UNSPECIFIED;
        }
        // Because && binds tighter than ||, the result is FRIENDLY when the ids match or neither
        // faction is hostile to the other, and HOSTILE when either side is.
        return a.id == b.id || !a.hostileToFaction(b.id)
            && !b.hostileToFaction(a.id)
            ? DwFactionApi.Relation.FRIENDLY
            : DwFactionApi.Relation.HOSTILE;
    }

    @Override
    public DwFactionApi.Relation relationNpc(
            final String factionId,
            final class_1309 npc) {
        final var faction = nativeFaction(factionId);
        final var actor = nativeNpcFaction(npc);
        if (faction == null || actor == null) {
            return DwFactionApi.Relation.UNSPECIFIED;
        }
        // Only the named faction's attitude toward the NPC's faction is checked, while
        // relationFactions checks both directions.
        return actor.id == faction.id || !faction.hostileToFaction(actor.id)
            ? DwFactionApi.Relation.FRIENDLY
            : DwFactionApi.Relation.HOSTILE;
    }

    @Override
    public DwFactionApi.Relation relationPlayer(
            final String factionId,
            final class_1657 player) {
        final var faction = nativeFaction(factionId);
        if (faction == null || player == null) {
            return DwFactionApi.Relation.UNSPECIFIED;
        }
        // Player relations come entirely from the faction's aggression test for that player.
        return faction.isAggressiveToPlayer(player) ? DwFactionApi.Relation.HOSTILE
            : DwFactionApi.Relation.FRIENDLY;
    }

    /**
     * Collects the forms a faction can be named by: its decimal id and, when present, its trimmed
     * name, e.g. {"3", "Red"}; a null faction gives an empty set, and the returned set is
     * immutable with no fixed order.
     */
    private static Set<String> ids(final Faction faction) {
        if (faction == null) {
            return Set.of();
        }
        final var ids = new LinkedHashSet<String>();
        ids.add(Integer.toString(faction.id));
        if (faction.name != null && !faction.name.isBlank()) {
            ids.add(faction.name.trim());
        }
        return Set.copyOf(ids);
    }

    @Override
    public Set<String> factionIds(final String value) {
        return ids(nativeFaction(value));
    }

    @Override
    public Set<String> npcFactionIds(final class_1309 npc) {
        return ids(nativeNpcFaction(npc));
    }
}
