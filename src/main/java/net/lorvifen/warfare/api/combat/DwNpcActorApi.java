package net.lorvifen.warfare.api.combat;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1297;

/**
 * Classifies entities into optional NPC families.
 *
 * <p>Detection uses reflected entity-class names along the class hierarchy, so CustomNPCs and
 * LorvifenNPC classes never need to be linked.
 */
public final class DwNpcActorApi {
    /** Optional dependency kinds known to this Warfare build. */
    public enum Kind { NONE, CUSTOM_NPCS, LORVIFEN_NPC }

    private static final String CUSTOM_NPCS_PREFIX = "noppes.npcs.entity.";
    private static final String LORVIFEN_NPC_CLASS = "net.lorvifen.npc.LorvifenNpcEntity";

    /**
     * Cached per entity class, so the hierarchy walk runs once per class rather than once per
     * entity.
     */
    private static final ClassValue<Kind> KINDS = new ClassValue<Kind>() {
        @Override
        protected Kind computeValue(Class<?> type) {
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                Kind kind = classifyClassName(WarfareReflection.name(current));
                // The most specific class that matches wins, so subclasses inherit their
                // ancestor's family.
                if (kind != Kind.NONE) return kind;
            }
            return Kind.NONE;
        }
    };

    private DwNpcActorApi() {}

    public static Kind kind(class_1297 entity) {
        return entity == null ? Kind.NONE : KINDS.get(entity.getClass());
    }

    public static boolean isNpc(class_1297 entity) { return kind(entity) != Kind.NONE; }

    public static boolean isCustomNpcs(class_1297 entity) {
        return kind(entity) == Kind.CUSTOM_NPCS;
    }

    public static boolean isLorvifenNpc(class_1297 entity) {
        return kind(entity) == Kind.LORVIFEN_NPC;
    }

    /**
     * Returns the mod id needed for this entity. A null or non-NPC entity gives an empty string.
     */
    public static String requiredMod(class_1297 entity) {
        return switch (kind(entity)) {
            case CUSTOM_NPCS -> "customnpcs";
            case LORVIFEN_NPC -> "lorvifen_npc";
            case NONE -> "";
        };
    }

    /**
     * Any class whose name starts with the CustomNPCs entity package prefix counts. LorvifenNPC needs
     * the exact class name, and subclasses are caught by the hierarchy walk above.
     */
    static Kind classifyClassName(String className) {
        if (className == null || className.isBlank()) return Kind.NONE;
        if (className.startsWith(CUSTOM_NPCS_PREFIX)) return Kind.CUSTOM_NPCS;
        return LORVIFEN_NPC_CLASS.equals(className) ? Kind.LORVIFEN_NPC : Kind.NONE;
    }
}
