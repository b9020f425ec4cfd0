/*
 * Answers relation, friend-protection, group and preview-visual questions about NPCs by calling
 * their classes through method handles that are resolved once for each runtime class and cached in
 * a ClassValue. Each public method checks the NPC, reads the cached Binding, tests that
 * capability's enabled flag and then invokes the handles. A Throwable from a call is passed to
 * rethrowFatal, clears only that capability's flag on the shared Binding and is logged through
 * report. The relation capability prefers a direct relationTo method and otherwise walks settings,
 * then relations, then toward.
 */
package net.lorvifen.tacznpcfire.compat.dnpc;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;

import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.lorvifen.warfare.api.combat.DwNpcRelationsApi;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1309;
import net.minecraft.class_2940;

import org.slf4j.LoggerFactory;

/**
 * Bridges to NPC classes through reflection only. Every call falls back to a fixed answer when the
 * NPC is not a Lorvifen NPC or a capability is missing. A capability that throws once stays off for
 * that whole class.
 */
public final class DnpcCompat {

    // Reflective bindings are resolved once per NPC class.
    private static final ClassValue<Binding> BINDINGS = new ClassValue<>() {
        @Override
        protected Binding computeValue(Class<?> type) {
            return Binding.resolve(type);
        }
    };

    /**
     * Names of static fields looked up on the NPC class. Each name that exists and holds a
     * class_2940 becomes one key that copyPreviewVisuals copies. Names that are absent are skipped
     * without logging.
     */
    private static final String[] VISUAL_FIELDS = {
            "TEXTURE", "SLIM", "TITLE", "TITLE_STYLES", "MODEL", "PART_SCALES", "VISUAL_ENTITY", "VISUAL_SPECIES", "VISUAL_DETAILS",
            "MOTION_BINDINGS", "DEFAULT_POSES", "NAME_DISTANCE", "TITLE_ABOVE", "NAME_X", "NAME_Y", "NAME_Z",
            "NAME_BACKGROUND", "NAME_GLOBAL", "NAME_SLEEP", "CUSTOM_HITBOX", "HITBOX_W", "HITBOX_H", "HITBOX_D", "HITBOX_EYE"
    };

    private DnpcCompat() {
    }

    /**
     * Bindings are keyed by the runtime class, so a subclass resolves and disables capabilities
     * separately from its parent.
     */
    private static Binding binding(class_1309 npc) {
        return BINDINGS.get(npc.getClass());
    }

    public static DwNpcRelationsApi.Relation relation(class_1309 npc, class_1309 target) {
        if (!DwNpcActorApi.isLorvifenNpc(npc) || target == null) {
            return DwNpcRelationsApi.Relation.UNAVAILABLE;
        }
        Binding binding = binding(npc);
        if (!binding.relationEnabled) {
            return DwNpcRelationsApi.Relation.UNAVAILABLE;
        }
        try {
            // The direct handle wins when present. Otherwise the constructor rule for
            // relationEnabled guarantees that settings, relations and toward all resolved, so the
            // chain settings(npc).relations.toward(npc, target) is safe to walk.
            Object result = binding.relation != null
                    ? binding.relation.invoke(npc, target)
                    : binding.toward.invoke(binding.relations.invoke(binding.settings.invoke(npc)), npc, target);
            // A null or non-enum result gives UNAVAILABLE. Any enum constant not named FRIENDLY or
            // HOSTILE, for example one named NEUTRAL or PASSIVE, maps to NEUTRAL.
            return result instanceof Enum<?> relation
                    ? switch (relation.name()) {
                        case "FRIENDLY" -> DwNpcRelationsApi.Relation.FRIENDLY;
                        case "HOSTILE" -> DwNpcRelationsApi.Relation.HOSTILE;
                        default -> DwNpcRelationsApi.Relation.NEUTRAL;
                    }
                    : DwNpcRelationsApi.Relation.UNAVAILABLE;
        } catch (Throwable throwable) {
            rethrowFatal(throwable);
            // Only the relation capability is switched off, so metadata and preview calls for the
            // same class keep working.
            binding.relationEnabled = false;
            binding.report(throwable);
            return DwNpcRelationsApi.Relation.UNAVAILABLE;
        }
    }

    public static boolean protectsFriends(class_1309 npc) {
        if (!DwNpcActorApi.isLorvifenNpc(npc)) {
            return false;
        }
        Binding binding = binding(npc);
        // An unknown answer counts as protecting friends, while non-Lorvifen NPCs get false.
        if (!binding.metadataEnabled || binding.protectFriends == null) {
            return true;
        }
        try {
            return (boolean) binding.protectFriends.invoke(binding.relations.invoke(binding.settings.invoke(npc)));
        } catch (Throwable throwable) {
            rethrowFatal(throwable);
            // protectsFriends and groupId share metadataEnabled, so a failure here also makes
            // groupId return "" for this class.
            binding.metadataEnabled = false;
            binding.report(throwable);
            return true;
        }
    }

    public static String groupId(class_1309 npc) {
        if (!DwNpcActorApi.isLorvifenNpc(npc)) {
            return "";
        }
        Binding binding = binding(npc);
        // An empty string stands for no group, a missing capability or an earlier failure alike.
        if (!binding.metadataEnabled || binding.group == null) {
            return "";
        }
        try {
            String group = (String) binding.group.invoke(binding.relations.invoke(binding.settings.invoke(npc)));
            return group == null ? "" : group;
        } catch (Throwable throwable) {
            rethrowFatal(throwable);
            binding.metadataEnabled = false;
            binding.report(throwable);
            return "";
        }
    }

    public static boolean copyPreviewVisuals(class_1309 source, class_1309 preview) {
        // Requiring the same runtime class ensures that keys resolved from the source's class are
        // valid on the preview. Passing the same object twice is refused.
        if (source == preview || !DwNpcActorApi.isLorvifenNpc(source) || preview == null || source.getClass() != preview.getClass()) {
            return false;
        }
        Binding binding = binding(source);
        if (!binding.previewEnabled) {
            return false;
        }
        try {
            // Keys are copied in VISUAL_FIELDS order. If one key throws, the keys before it stay
            // copied, the rest are skipped and false is returned.
            for (class_2940<?> key : binding.visuals) {
                copyTracked(source, preview, key);
            }
            return true;
        } catch (Throwable throwable) {
            rethrowFatal(throwable);
            binding.previewEnabled = false;
            binding.report(throwable);
            return false;
        }
    }

    // Generic helper so the tracked value type matches its key.
    @SuppressWarnings("unchecked")
    private static <T> void copyTracked(class_1309 source, class_1309 preview, class_2940<T> key) {
        // Binding T to the key makes the value read from source under the key fit the write to
        // preview under that same key.
        preview.method_5841().method_12778(key, source.method_5841().method_12789(key));
    }

    /**
     * VirtualMachineError and ThreadDeath escape unchanged, so they never end up disabling a
     * capability. Every other Throwable returns normally so the caller can handle it.
     */
    private static void rethrowFatal(Throwable throwable) {
        if (throwable instanceof VirtualMachineError error) {
            throw error;
        }
        if (throwable instanceof ThreadDeath death) {
            throw death;
        }
    }

    /**
     * A handle is null when its member could not be resolved. The flags are volatile so that a
     * disable made by one thread is seen by the others.
     */
    private static final class Binding {

        final MethodHandle relation;
        final MethodHandle settings;
        final MethodHandle relations;
        final MethodHandle toward;
        final MethodHandle protectFriends;
        final MethodHandle group;
        final List<class_2940<?>> visuals;
        /**
         * These flags are set only in the constructor and afterwards only ever go from true to
         * false.
         */
        volatile boolean relationEnabled;
        volatile boolean metadataEnabled;
        volatile boolean previewEnabled;
        private boolean reported;

        Binding(
                MethodHandle relation,
                MethodHandle settings,
                MethodHandle relations,
                MethodHandle toward,
                MethodHandle protectFriends,
                MethodHandle group,
                List<class_2940<?>> visuals
        ) {
            this.relation = relation;
            this.settings = settings;
            this.relations = relations;
            this.toward = toward;
            this.protectFriends = protectFriends;
            this.group = group;
            this.visuals = visuals;
            // Relation works either through the direct handle or through the full three-step
            // chain. For example, if direct is null and toward is missing, it starts disabled even
            // though settings and relations resolved.
            this.relationEnabled = relation != null || settings != null && relations != null && toward != null;
            this.metadataEnabled = settings != null && relations != null;
            // An NPC class that exposes none of the VISUAL_FIELDS as keys starts with preview off.
            this.previewEnabled = !visuals.isEmpty();
        }

        // Each capability is resolved independently; missing pieces leave their handles null.
        static Binding resolve(Class<?> type) {
            MethodHandle direct = null;
            MethodHandle settings = null;
            MethodHandle relations = null;
            MethodHandle toward = null;
            MethodHandle protect = null;
            MethodHandle group = null;
            List<class_2940<?>> visuals = new ArrayList<>();
            // Stays null if privateLookupIn fails. Then the settings getter and every visual key
            // are left unresolved, so metadata and preview start off and relation can only use the
            // direct handle.
            MethodHandles.Lookup own = null;
            try {
                own = MethodHandles.privateLookupIn(type, MethodHandles.lookup());
            } catch (IllegalAccessException | RuntimeException ignored) {
            }
            // The lookups run in order inside one try. A failure such as a missing relations
            // getter ends the block: handles found before it are kept and later ones stay null.
            // The two optional methods catch their own NoSuchMethodException.
            try {
                ClassLoader loader = type.getClassLoader();
                // Classes are loaded through the NPC class's own loader, without initializing
                // them.
                Class<?> settingsType = WarfareReflection.forName("net.lorvifen.npc.NpcSettings", false, loader);
                Class<?> relationsType = WarfareReflection.forName("net.lorvifen.npc.NpcRelations", false, loader);
                Class<?> attitudeType = WarfareReflection.forName("net.lorvifen.npc.NpcRelations$Attitude", false, loader);
                MethodHandles.Lookup publicLookup = MethodHandles.publicLookup();
                try {
                    direct = publicLookup.findVirtual(type, "relationTo", MethodType.methodType(attitudeType, class_1309.class));
                } catch (NoSuchMethodException ignored) {
                }
                if (own != null) {
                    settings = own.findGetter(type, "settings", settingsType);
                }
                relations = publicLookup.findGetter(settingsType, "relations", relationsType);
                try {
                    toward = publicLookup.findVirtual(
                            relationsType, "toward", MethodType.methodType(attitudeType, class_1309.class, class_1309.class));
                } catch (NoSuchMethodException ignored) {
                }
                protect = publicLookup.findGetter(relationsType, "protectFriends", boolean.class);
                group = publicLookup.findGetter(relationsType, "group", String.class);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
                LoggerFactory.getLogger("lorvifen_warfare")
                        .warn("Some DNPC relation capabilities are unavailable.", exception);
            }
            // Each visual field is tried on its own. A field that is missing is skipped silently,
            // and any other failure is logged with the field name before moving on.
            if (own != null) {
                for (String field : VISUAL_FIELDS) {
                    try {
                        Object value = own.findStaticGetter(type, field, class_2940.class).invoke();
                        // The instanceof test also drops null field values.
                        if (value instanceof class_2940<?> key) {
                            visuals.add(key);
                        }
                    } catch (NoSuchFieldException ignored) {
                    } catch (Throwable throwable) {
                        rethrowFatal(throwable);
                        LoggerFactory.getLogger("lorvifen_warfare")
                                .warn("DNPC preview field unavailable: {}", field, throwable);
                    }
                }
            }
            // List.copyOf gives an unmodifiable list, so visuals can be iterated from any thread
            // without copying.
            return new Binding(direct, settings, relations, toward, protect, group, List.copyOf(visuals));
        }

        /**
         * Logs only the first disabled call for each NPC class, whichever capability caused it.
         * synchronized keeps two threads that fail together from both logging.
         */
        synchronized void report(Throwable throwable) {
            if (!reported) {
                reported = true;
                LoggerFactory.getLogger("lorvifen_warfare")
                        .warn("A DNPC capability was disabled after an incompatible API call.", throwable);
            }
        }
    }
}
