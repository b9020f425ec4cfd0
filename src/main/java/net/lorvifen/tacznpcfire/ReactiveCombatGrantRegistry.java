/*
 * Keeps one current target grant per NPC in a static map that every caller shares. grant() decides
 * whether a request replaces, refreshes or is refused, while allows() and reason() read the
 * current grant. Expired entries are dropped lazily whenever activeGrant looks them up.
 */
package net.lorvifen.tacznpcfire;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Short-lived grants that let an NPC engage one specific target.
 *
 * Each NPC holds at most one grant, keyed by entity UUID. A grant for a different target only
 * replaces the current one when its reason has at least the same priority. Grants expire by game
 * time.
 */
final class ReactiveCombatGrantRegistry {
    static final long DEFAULT_DURATION_TICKS = 200L;

    enum Reason {
        OWNER_ATTACK(100),
        HOSTILE_GUNSHOT(150),
        FACTION_DEFENSE(200),
        OWNER_THREAT(250),
        OWNER_DEFENSE(300),
        SELF_DEFENSE(400);

        final int priority;
        Reason(int priority) {
            this.priority = priority;
        }
    }

    private record Grant(UUID targetId, Reason reason, long expiresAtGameTime) {
    }

    private static final Map<UUID, Grant> GRANTS = new HashMap<>();

    private ReactiveCombatGrantRegistry() {
    }

    static boolean grant(UUID npcId, UUID targetId, Reason reason, long gameTime, long durationTicks) {
        if (npcId == null || targetId == null || npcId.equals(targetId) || reason == null) return false;
        long cleanDuration = Math.max(1L, durationTicks);
        // The duration is at least one tick, and expiry saturates at Long.MAX_VALUE instead of
        // overflowing. For example, a gameTime of 1000 with 200 ticks expires at 1200.
        long expiresAt = gameTime > Long.MAX_VALUE - cleanDuration ? Long.MAX_VALUE : gameTime + cleanDuration;
        Grant current = activeGrant(npcId, gameTime);
        // A different target is refused only when the active grant's priority is strictly higher.
        // At equal priority the new target replaces the old one, so HOSTILE_GUNSHOT (150)
        // displaces another target's HOSTILE_GUNSHOT.
        if (current != null && !current.targetId.equals(targetId)
                && current.reason.priority > reason.priority) return false;

        // For the same target the grant is refreshed, keeping the higher reason, and its expiry is
        // only ever extended. A SELF_DEFENSE grant expiring at 1500, renewed by OWNER_ATTACK
        // expiring at 1200, stays SELF_DEFENSE until 1500.
        Reason effectiveReason = current != null && current.targetId.equals(targetId)
                && current.reason.priority > reason.priority
                ? current.reason : reason;
        long effectiveExpiry = current != null && current.targetId.equals(targetId)
                ? Math.max(current.expiresAtGameTime, expiresAt) : expiresAt;
        GRANTS.put(npcId, new Grant(targetId, effectiveReason, effectiveExpiry));
        return true;
    }

    static boolean allows(UUID npcId, UUID targetId, long gameTime) {
        if (npcId == null || targetId == null) return false;
        Grant grant = activeGrant(npcId, gameTime);
        return grant != null && grant.targetId.equals(targetId);
    }

    static Reason reason(UUID npcId, long gameTime) {
        Grant grant = activeGrant(npcId, gameTime);
        return grant == null ? null : grant.reason;
    }

    static void clearNpc(UUID npcId) {
        if (npcId != null) GRANTS.remove(npcId);
    }

    static void clearAll() {
        GRANTS.clear();
    }

    private static Grant activeGrant(UUID npcId, long gameTime) {
        Grant grant = GRANTS.get(npcId);
        if (grant == null) return null;
        // Expiry is exclusive, so once gameTime equals expiresAtGameTime the grant is removed
        // here.
        if (gameTime >= grant.expiresAtGameTime) {
            GRANTS.remove(npcId);
            return null;
        }
        return grant;
    }
}
