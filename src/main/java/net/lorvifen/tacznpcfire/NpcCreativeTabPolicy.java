/*
 * Accepts the customnpcs tab when cnpc is set, the lorvifen_npc tab when dnpc is set, and the
 * vanilla tools tab only when neither is set.
 */
package net.lorvifen.tacznpcfire;

final class NpcCreativeTabPolicy {
    static boolean accepts(String tab, boolean cnpc, boolean dnpc) {
        return cnpc && "customnpcs:cnpcs".equals(tab)
                || dnpc && "lorvifen_npc:main".equals(tab)
                || !cnpc && !dnpc && "minecraft:tools_and_utilities".equals(tab);
    }

    private NpcCreativeTabPolicy() {
    }
}
