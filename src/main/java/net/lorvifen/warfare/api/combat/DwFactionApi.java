/*
 * Routes faction queries to a backend chosen once when the class initializes: the CustomNPCs
 * compat implementation if the CustomNPCs faction controller class is present, otherwise a no-op
 * backend. Every public method delegates to the current backend and, if the call throws a
 * LinkageError or RuntimeException, switches to the no-op backend for good and returns the same
 * empty value the no-op backend gives. Callers therefore never see those errors, and after the
 * first one every call returns empty results and available() turns false.
 */
package net.lorvifen.warfare.api.combat;

import java.util.List;
import java.util.Set;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1309;
import net.minecraft.class_1657;

import org.slf4j.LoggerFactory;

/** Optional CustomNPCs-backed faction integration. */
public final class DwFactionApi {
    public enum Relation { UNSPECIFIED, FRIENDLY, HOSTILE }

    /**
     * Sentinel compared by identity; its inherited defaults are the empty answers.
     */
    private static final Backend NONE = new Backend() {};
    /**
     * Volatile so a switch to NONE made by one thread is seen by calls on others; nothing here
     * ever sets it back.
     */
    private static volatile Backend backend = loadBackend();

    private DwFactionApi() {}

    public static boolean available() { return backend != NONE; }

    /**
     * The controller class is loaded without initialization only to probe for CustomNPCs. A
     * ClassNotFoundException, whether for that class or the backend class, is treated as absence
     * and not logged, while other reflective or linkage failures, including the backend
     * constructor throwing, are logged before falling back.
     */
    private static Backend loadBackend() {
        ClassLoader loader = DwFactionApi.class.getClassLoader();
        try {
            WarfareReflection.forName("noppes.npcs.controllers.FactionController", false,
                    loader);
            return (Backend) WarfareReflection.forName(
                    "net.lorvifen.tacznpcfire.compat.customnpcs.CustomNpcFactionBackend", true,
                    loader).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException absent) {
            return NONE;
        } catch (ReflectiveOperationException | LinkageError incompatible) {
            report(incompatible);
            return NONE;
        }
    }

    /**
     * Example of the shared pattern: a RuntimeException from backend.options() disables the
     * integration and this call returns an empty list.
     */
    public static List<FactionOption> options() {
        try { return backend.options(); }
        catch (LinkageError | RuntimeException incompatible) { disable(incompatible); return List.of(); }
    }

    /**
     * The fallback id is an empty string, not null.
     */
    public static String canonicalId(String value) {
        try { return backend.canonicalId(value); }
        catch (LinkageError | RuntimeException incompatible) { disable(incompatible); return ""; }
    }

    public static FactionOption resolve(String value) {
        try { return backend.resolve(value); }
        catch (LinkageError | RuntimeException incompatible) { disable(incompatible); return null; }
    }

    public static FactionOption npcFaction(class_1309 npc) {
        try { return backend.npcFaction(npc); }
        catch (LinkageError | RuntimeException incompatible) { disable(incompatible); return null; }
    }

    public static boolean assignNpcFaction(class_1309 npc, String value) {
        try { return backend.assignNpcFaction(npc, value); }
        catch (LinkageError | RuntimeException incompatible) { disable(incompatible); return false; }
    }

    public static boolean isNpcInFaction(class_1309 npc, String value) {
        try { return backend.isNpcInFaction(npc, value); }
        catch (LinkageError | RuntimeException incompatible) { disable(incompatible); return false; }
    }

    public static boolean isNpcHostileToVehicle(class_1309 npc, String factionId) {
        try { return backend.isNpcHostileToVehicle(npc, factionId); }
        catch (LinkageError | RuntimeException incompatible) { disable(incompatible); return false; }
    }

    public static boolean sameFactionIds(String first, String second) {
        try { return backend.sameFactionIds(first, second); }
        catch (LinkageError | RuntimeException incompatible) { disable(incompatible); return false; }
    }

    public static Relation relationFactions(String first, String second) {
        try { return backend.relationFactions(first, second); }
        catch (LinkageError | RuntimeException incompatible) { disable(incompatible); return Relation.UNSPECIFIED; }
    }

    public static Relation relationNpc(String factionId, class_1309 npc) {
        try { return backend.relationNpc(factionId, npc); }
        catch (LinkageError | RuntimeException incompatible) { disable(incompatible); return Relation.UNSPECIFIED; }
    }

    public static Relation relationPlayer(String factionId, class_1657 player) {
        try { return backend.relationPlayer(factionId, player); }
        catch (LinkageError | RuntimeException incompatible) { disable(incompatible); return Relation.UNSPECIFIED; }
    }

    public static Set<String> factionIds(String value) {
        try { return backend.factionIds(value); }
        catch (LinkageError | RuntimeException incompatible) { disable(incompatible); return Set.of(); }
    }

    public static Set<String> npcFactionIds(class_1309 npc) {
        try { return backend.npcFactionIds(npc); }
        catch (LinkageError | RuntimeException incompatible) { disable(incompatible); return Set.of(); }
    }

    /**
     * Synchronized with the identity check so concurrent failures log only once; a call already
     * running on the old backend may fail after the switch and then returns here without logging.
     */
    private static synchronized void disable(Throwable cause) {
        if (backend == NONE) return;
        backend = NONE;
        report(cause);
    }

    private static void report(Throwable cause) {
        LoggerFactory.getLogger("lorvifen_warfare")
                .warn("CustomNPCs faction integration disabled; native NPC providers remain available.",
                        cause);
    }

    /**
     * Every method has a default matching the fallback the facade returns on failure, so NONE
     * needs no body and an implementation can override only what it supports.
     */
    public interface Backend {
        default List<FactionOption> options() { return List.of(); }
        default String canonicalId(String value) { return ""; }
        default FactionOption resolve(String value) { return null; }
        default FactionOption npcFaction(class_1309 npc) { return null; }
        default boolean assignNpcFaction(class_1309 npc, String value) { return false; }
        default boolean isNpcInFaction(class_1309 npc, String value) { return false; }
        default boolean isNpcHostileToVehicle(class_1309 npc, String factionId) { return false; }
        default boolean sameFactionIds(String first, String second) { return false; }
        default Relation relationFactions(String first, String second) { return Relation.UNSPECIFIED; }
        default Relation relationNpc(String factionId, class_1309 npc) { return Relation.UNSPECIFIED; }
        default Relation relationPlayer(String factionId, class_1657 player) { return Relation.UNSPECIFIED; }
        default Set<String> factionIds(String value) { return Set.of(); }
        default Set<String> npcFactionIds(class_1309 npc) { return Set.of(); }
    }
}
