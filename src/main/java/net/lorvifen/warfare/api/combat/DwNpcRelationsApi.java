/*
 * Each static method passes its arguments straight to the matching DnpcCompat method and returns
 * its result unchanged, adding no caching, null checks or fallback of its own.
 */
package net.lorvifen.warfare.api.combat;

import net.lorvifen.tacznpcfire.compat.dnpc.DnpcCompat;
import net.minecraft.class_1309;

/** Public facade for NPC relations and groups, delegating to {@link DnpcCompat}. */
public final class DwNpcRelationsApi {
    public enum Relation { UNAVAILABLE, NEUTRAL, FRIENDLY, HOSTILE }

    private DwNpcRelationsApi() {}

    public static Relation relation(class_1309 source, class_1309 target) {
        return DnpcCompat.relation(source, target);
    }

    public static boolean protectsFriends(class_1309 npc) {
        return DnpcCompat.protectsFriends(npc);
    }

    public static String groupId(class_1309 npc) {
        return DnpcCompat.groupId(npc);
    }
}
