/*
 * Holds one pose binding for each of a fixed list of NPC weapon-pose contexts, and turns each
 * context into a concrete pose. A binding either names a built-in pose, names a custom profile, or
 * inherits from another context. Sets come from the default table, from legacy idle settings, or
 * from JSON. Any JSON failure falls back to the defaults. sanitize() rebuilds the map so that it
 * holds exactly the known contexts, in list order. resolve() follows inherit links until it
 * reaches a built-in or custom binding, and uses the TaCZ pose whenever the chain breaks.
 */
package net.lorvifen.tacznpcfire;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class TaczNpcPoseBindingSet {
    public static final int SCHEMA_VERSION = 1;
    public static final String MODE_INHERIT = "inherit";
    public static final String MODE_BUILTIN = "builtin";
    public static final String MODE_CUSTOM = "custom";
    public static final String BUILTIN_TACZ = "tacz";
    public static final String BUILTIN_LOW_READY = "low_ready";
    public static final String BUILTIN_HIGH_READY = "high_ready";
    public static final String BUILTIN_AIM_READY = "aim_ready";

    public static final String IDLE_STANDING = "idle_standing";
    public static final String IDLE_WALKING = "idle_walking";
    public static final String ALERT = "alert";
    public static final String COMBAT_AIM = "combat_aim";
    public static final String FIRING = "firing";
    public static final String MOVING_FIRE = "moving_fire";
    public static final String TACTICAL_ADVANCE = "tactical_advance";
    public static final String RETREAT = "retreat";
    public static final String RELOAD = "reload";
    public static final String WEAPON_SWITCH = "weapon_switch";
    public static final String MELEE_READY = "melee_ready";
    public static final String MELEE_ATTACK = "melee_attack";
    public static final String GRENADE_THROW = "grenade_throw";

    /**
     * The order of this list sets the key order that sanitize() writes. Its size also sets the
     * step limit of the inheritance walk in resolveSanitized.
     */
    public static final List<String> CONTEXTS = List.of(
            IDLE_STANDING, IDLE_WALKING, ALERT, COMBAT_AIM,
            FIRING, MOVING_FIRE, TACTICAL_ADVANCE, RETREAT,
            RELOAD, WEAPON_SWITCH, MELEE_READY, MELEE_ATTACK, GRENADE_THROW);

    /**
     * Binding.sanitize replaces any mode or built-in name outside these sets with builtin and
     * tacz.
     */
    private static final Set<String> MODES = Set.of(MODE_INHERIT, MODE_BUILTIN, MODE_CUSTOM);
    private static final Set<String> BUILTINS = Set.of(
            BUILTIN_TACZ, BUILTIN_LOW_READY, BUILTIN_HIGH_READY, BUILTIN_AIM_READY);
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    @SerializedName("schemaVersion")
    public int schemaVersion = SCHEMA_VERSION;
    /**
     * Gson can leave this map null or fill it with unknown keys. Each public entry point therefore
     * calls sanitizeCollections() or sanitize() before it reads the map.
     */
    public Map<String, Binding> bindings = new LinkedHashMap<>();

    /**
     * Idle contexts chain back to the low-ready pose, and combat movement chains back to
     * combat_aim. For example, moving_fire inherits firing, which inherits combat_aim, which
     * resolves to the TaCZ pose.
     */
    public static TaczNpcPoseBindingSet defaults() {
        TaczNpcPoseBindingSet set = new TaczNpcPoseBindingSet();
        set.bindings.put(IDLE_STANDING, Binding.builtin(BUILTIN_LOW_READY));
        set.bindings.put(IDLE_WALKING, Binding.inherit(IDLE_STANDING));
        set.bindings.put(ALERT, Binding.inherit(IDLE_STANDING));
        set.bindings.put(COMBAT_AIM, Binding.builtin(BUILTIN_TACZ));
        set.bindings.put(FIRING, Binding.inherit(COMBAT_AIM));
        set.bindings.put(MOVING_FIRE, Binding.inherit(FIRING));
        set.bindings.put(TACTICAL_ADVANCE, Binding.inherit(COMBAT_AIM));
        set.bindings.put(RETREAT, Binding.inherit(COMBAT_AIM));
        set.bindings.put(RELOAD, Binding.builtin(BUILTIN_TACZ));
        set.bindings.put(WEAPON_SWITCH, Binding.builtin(BUILTIN_TACZ));
        set.bindings.put(MELEE_READY, Binding.builtin(BUILTIN_TACZ));
        set.bindings.put(MELEE_ATTACK, Binding.builtin(BUILTIN_TACZ));
        set.bindings.put(GRENADE_THROW, Binding.builtin(BUILTIN_TACZ));
        return set;
    }

    /**
     * Only idle_standing differs from the defaults, so every context that inherits from it follows
     * the legacy choice.
     */
    public static TaczNpcPoseBindingSet fromLegacy(int idleWeaponPose, String customPoseId) {
        TaczNpcPoseBindingSet set = defaults();
        String cleanProfile = cleanProfile(customPoseId);
        Binding idle = switch (TaczNpcFireMod.normalizeIdleWeaponPose(idleWeaponPose)) {
            case 1 -> Binding.builtin(BUILTIN_AIM_READY);
            case 2 -> Binding.builtin(BUILTIN_TACZ);
            case 3 -> Binding.builtin(BUILTIN_HIGH_READY);
            // Legacy value 4 means a custom profile. If the cleaned profile name is blank, the
            // low-ready pose is used instead.
            case 4 -> cleanProfile.isBlank() ? Binding.builtin(BUILTIN_LOW_READY) : Binding.custom(cleanProfile);
            default -> Binding.builtin(BUILTIN_LOW_READY);
        };
        set.bindings.put(IDLE_STANDING, idle);
        return set;
    }

    /**
     * Null, blank or JSON literal null input gives the defaults rather than an exception. Parsed
     * input is always sanitized before it is returned.
     */
    public static TaczNpcPoseBindingSet fromJson(String json) {
        if (json == null || json.isBlank()) {
            return defaults();
        }
        try {
            TaczNpcPoseBindingSet set = GSON.fromJson(json, TaczNpcPoseBindingSet.class);
            if (set == null) {
                return defaults();
            }
            set.sanitize();
            return set;
        } catch (JsonParseException | IllegalArgumentException exception) {
            return defaults();
        }
    }

    /**
     * Because sanitize runs first, the output always holds all thirteen contexts in CONTEXTS
     * order, with schemaVersion set to 1.
     */
    public String toJson() {
        sanitize();
        return GSON.toJson(this);
    }

    /**
     * The source is sanitized first, so the copy has all contexts. Each Binding is cloned so that
     * edits to the copy do not reach this set.
     */
    public TaczNpcPoseBindingSet copy() {
        sanitize();
        TaczNpcPoseBindingSet copy = new TaczNpcPoseBindingSet();
        copy.schemaVersion = this.schemaVersion;
        for (Map.Entry<String, Binding> entry : this.bindings.entrySet()) {
            copy.bindings.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Unlike resolve(), this does not follow inheritance or sanitize the map. An unknown context
     * name, or a context with no entry, gives null. Otherwise the caller gets a detached copy.
     */
    public Binding binding(String context) {
        this.sanitizeCollections();
        Binding binding = this.bindings.get(cleanContext(context));
        return binding == null ? null : binding.copy();
    }

    /**
     * Unknown context names are ignored. A null binding is stored as builtin tacz. The given
     * binding is copied before it is sanitized, so the caller's object is never changed.
     */
    public void setBinding(String context, Binding binding) {
        String cleanContext = cleanContext(context);
        if (cleanContext.isBlank()) {
            return;
        }
        this.sanitizeCollections();
        Binding clean = binding == null ? Binding.builtin(BUILTIN_TACZ) : binding.copy();
        clean.sanitize(cleanContext);
        this.bindings.put(cleanContext, clean);
    }

    /**
     * The full sanitize matters here: it fills missing contexts from the defaults, so the walk
     * only falls to tacz because of cycles or broken links.
     */
    public Binding resolve(String context) {
        this.sanitize();
        return resolveSanitized(context);
    }

    /**
     * This expects a map that is already sanitized. It is kept separate so that callers which have
     * just sanitized can skip a second pass.
     */
    Binding resolveSanitized(String context) {
        String cursor = cleanContext(context);
        // Bounded walk so inheritance cycles fall back to the TaCZ pose.
        for (int depth = 0; depth < CONTEXTS.size() + 2; depth++) {
            Binding binding = bindings.get(cursor);
            if (binding == null) {
                // An unrecognised context cleans to "", which has no entry, so any unknown name
                // resolves to the TaCZ pose.
                return Binding.builtin(BUILTIN_TACZ);
            }
            if (!MODE_INHERIT.equals(binding.mode)) {
                return binding.copy();
            }
            String next = cleanContext(binding.inheritFrom);
            // Self-inheritance is stopped at once. Longer cycles such as firing→combat_aim→firing
            // use up the 15-step limit and reach the fallback below.
            if (next.isBlank() || next.equals(cursor)) {
                return Binding.builtin(BUILTIN_TACZ);
            }
            cursor = next;
        }
        return Binding.builtin(BUILTIN_TACZ);
    }

    /**
     * This gives the profile name only when the chain ends in a custom binding. For built-in
     * results it gives "".
     */
    public String resolvedCustomProfile(String context) {
        Binding binding = resolve(context);
        return MODE_CUSTOM.equals(binding.mode) ? cleanProfile(binding.profile) : "";
    }

    /**
     * A blank profile makes a custom binding that Binding.sanitize turns into builtin tacz, not
     * into the default low-ready pose.
     */
    public void applyEditorIdleProfile(String profile) {
        setBinding(IDLE_STANDING, Binding.custom(profile));
    }

    /**
     * The map is rebuilt, not patched. Keys outside CONTEXTS are dropped, missing contexts get
     * their default binding, and each entry is cloned and sanitized against its own context name.
     */
    public void sanitize() {
        if (this.schemaVersion != SCHEMA_VERSION) {
            this.schemaVersion = SCHEMA_VERSION;
        }
        sanitizeCollections();
        TaczNpcPoseBindingSet defaults = defaultsWithoutRecursion();
        Map<String, Binding> clean = new LinkedHashMap<>();
        for (String context : CONTEXTS) {
            Binding binding = this.bindings.get(context);
            if (binding == null) {
                binding = defaults.bindings.get(context);
            }
            Binding copy = binding == null ? Binding.builtin(BUILTIN_TACZ) : binding.copy();
            copy.sanitize(context);
            clean.put(context, copy);
        }
        this.bindings = clean;
    }

    /**
     * This is the same table as defaults(). sanitize() uses it as the fallback for contexts
     * missing from the map.
     */
    private static TaczNpcPoseBindingSet defaultsWithoutRecursion() {
        TaczNpcPoseBindingSet set = new TaczNpcPoseBindingSet();
        set.bindings = new LinkedHashMap<>();
        set.bindings.put(IDLE_STANDING, Binding.builtin(BUILTIN_LOW_READY));
        set.bindings.put(IDLE_WALKING, Binding.inherit(IDLE_STANDING));
        set.bindings.put(ALERT, Binding.inherit(IDLE_STANDING));
        set.bindings.put(COMBAT_AIM, Binding.builtin(BUILTIN_TACZ));
        set.bindings.put(FIRING, Binding.inherit(COMBAT_AIM));
        set.bindings.put(MOVING_FIRE, Binding.inherit(FIRING));
        set.bindings.put(TACTICAL_ADVANCE, Binding.inherit(COMBAT_AIM));
        set.bindings.put(RETREAT, Binding.inherit(COMBAT_AIM));
        set.bindings.put(RELOAD, Binding.builtin(BUILTIN_TACZ));
        set.bindings.put(WEAPON_SWITCH, Binding.builtin(BUILTIN_TACZ));
        set.bindings.put(MELEE_READY, Binding.builtin(BUILTIN_TACZ));
        set.bindings.put(MELEE_ATTACK, Binding.builtin(BUILTIN_TACZ));
        set.bindings.put(GRENADE_THROW, Binding.builtin(BUILTIN_TACZ));
        return set;
    }

    private void sanitizeCollections() {
        if (this.bindings == null) {
            this.bindings = new LinkedHashMap<>();
        }
    }

    /**
     * Names are trimmed and lower-cased, then checked against CONTEXTS. For example, " FIRING "
     * becomes "firing", and "sprint" becomes "".
     */
    private static String cleanContext(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return CONTEXTS.contains(clean) ? clean : "";
    }

    /**
     * Null or blank input gives "" before TaczNpcPoseStorage.cleanProfileName is called.
     */
    private static String cleanProfile(String value) {
        return value == null || value.isBlank() ? "" : TaczNpcPoseStorage.cleanProfileName(value);
    }

    /**
     * After sanitize, only the field that matches mode holds a value. profile is blank unless the
     * mode is custom, and inheritFrom is blank unless the mode is inherit.
     */
    public static final class Binding {
        public String mode = MODE_BUILTIN;
        public String builtin = BUILTIN_TACZ;
        public String profile = "";
        public String inheritFrom = "";

        public static Binding inherit(String context) {
            Binding binding = new Binding();
            binding.mode = MODE_INHERIT;
            binding.inheritFrom = context;
            return binding;
        }

        public static Binding builtin(String builtin) {
            Binding binding = new Binding();
            binding.mode = MODE_BUILTIN;
            binding.builtin = builtin;
            return binding;
        }

        public static Binding custom(String profile) {
            Binding binding = new Binding();
            binding.mode = MODE_CUSTOM;
            binding.profile = profile;
            return binding;
        }

        public Binding copy() {
            Binding binding = new Binding();
            binding.mode = this.mode;
            binding.builtin = this.builtin;
            binding.profile = this.profile;
            binding.inheritFrom = this.inheritFrom;
            return binding;
        }

        /**
         * The steps run in order. Modes and built-in names are normalised first, then invalid
         * custom and inherit bindings fall back to builtin, and last the unused fields are
         * cleared. The owner context is needed so that a binding cannot inherit from its own
         * context.
         */
        private void sanitize(String ownerContext) {
            this.mode = this.mode == null ? MODE_BUILTIN : this.mode.trim().toLowerCase(Locale.ROOT);
            if (!MODES.contains(this.mode)) {
                this.mode = MODE_BUILTIN;
            }
            this.builtin = this.builtin == null ? BUILTIN_TACZ : this.builtin.trim().toLowerCase(Locale.ROOT);
            if (!BUILTINS.contains(this.builtin)) {
                this.builtin = BUILTIN_TACZ;
            }
            this.profile = cleanProfile(this.profile);
            this.inheritFrom = cleanContext(this.inheritFrom);
            // A custom binding with no usable profile keeps whatever built-in name it carries,
            // which is tacz unless one was set.
            if (MODE_CUSTOM.equals(this.mode) && this.profile.isBlank()) {
                this.mode = MODE_BUILTIN;
            }
            if (MODE_INHERIT.equals(this.mode)
                    && (this.inheritFrom.isBlank() || this.inheritFrom.equals(ownerContext))) {
                this.mode = MODE_BUILTIN;
                this.inheritFrom = "";
            }
            if (!MODE_CUSTOM.equals(this.mode)) {
                this.profile = "";
            }
            if (!MODE_INHERIT.equals(this.mode)) {
                this.inheritFrom = "";
            }
        }
    }
}
