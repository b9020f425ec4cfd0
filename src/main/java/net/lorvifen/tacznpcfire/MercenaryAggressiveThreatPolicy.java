/*
 * Decides whether an aggressive mercenary attacks a candidate. Protection and alliance checks
 * override everything, and then a direct threat to the owner decides.
 */
package net.lorvifen.tacznpcfire;

final class MercenaryAggressiveThreatPolicy {
    private MercenaryAggressiveThreatPolicy() {
    }

    static boolean shouldEngage(boolean protectedRelation, boolean alliedToOwner, boolean ownedTame,
            boolean currentlyTargetsOwner,
            boolean neutralMob, boolean angryAtOwner, boolean playerHostileType,
            boolean customNpcFactionAggressive) {
        if (protectedRelation || alliedToOwner || ownedTame) {
            return false;
        }
        if (currentlyTargetsOwner) {
            return true;
        }
        // Neutral mobs are engaged only when angry at the owner, whatever their hostile type or
        // faction.
        if (neutralMob) {
            return angryAtOwner;
        }
        return playerHostileType || customNpcFactionAggressive;
    }
}
