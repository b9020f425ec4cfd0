/*
 * Runs a per-NPC daily duty schedule for NPCs whose schedule bridge selects the military provider.
 * The plan is a JSON document kept in persistent data under KEY, and run() caches its parsed form
 * in a weak map, parsing again whenever the stored string changes. beginTick picks the current
 * entry at most once per tick, cancels the running action when the entry changes, and turns a
 * change in the hurt counter into an alert. The combat, hearing and movement queries, and idle()
 * which drives duties, each call beginTick themselves, so they work in any call order. prepareSave
 * checks a new document and returns a Runnable that commits it, while suspend, release and clear
 * tear down the cached state.
 */
package net.lorvifen.tacznpcfire;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.lorvifen.tacznpcfire.schedule.DwDayCyclePlan;
import net.lorvifen.tacznpcfire.schedule.DwDutyReactionPolicy;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.lorvifen.warfare.api.schedule.DwScheduleActionRegistry;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class DwDayCycleRuntime {
    /**
     * Compared with the provider id the bridge selects for an NPC. Only NPCs matching it are
     * scheduled here.
     */
    public static final String PROVIDER = "lorvifen_warfare:military";
    /**
     * Persistent-data key of the stored plan document. holdsCombat also takes its namespace part
     * to build the sleep action id.
     */
    public static final String KEY = "lorvifen_warfare:day_cycle";
    /**
     * Local names of the built-in actions, without namespace. The catalog lists the same names in
     * its own list, so the two must be kept in step.
     */
    private static final Set<String> BUILTIN = Set.of("sleep", "rest", "guard", "patrol", "standby", "rally", "return", "escort");
    /**
     * Weak keys let an entry go once nothing else holds the NPC. release and clear also remove
     * entries explicitly.
     */
    private static final Map<class_1309, Run> RUNS = new WeakHashMap<>();

    private static final class Run {
        /**
         * encoded is the last string parsed into plan. action is the id currently running, with ""
         * meaning none. status is the text returned by status().
         */
        DwDayCyclePlan plan; String encoded = ""; DwDayCyclePlan.Entry entry; String action = ""; String status = "idle";
        /**
         * alertUntil and readyAt are tick deadlines. nextPath is the earliest tick for a new path
         * request and also paces patrol steps. preparedTick starts at MIN_VALUE so the first
         * beginTick always runs, and lastHurt starts at -1 so the first reading raises no alert.
         */
        long alertUntil, readyAt, nextPath, preparedTick = Long.MIN_VALUE; int lastHurt = -1, patrolIndex; boolean wasEngaged, invalid;
    }

    private DwDayCycleRuntime() { }

    public static void initialize() {
        DwScheduleNpcBridge.initialize();
    }

    public static boolean military(class_1309 npc) {
        return PROVIDER.equals(DwScheduleNpcBridge.selected(npc));
    }

    public static boolean nativeSchedule(class_1309 npc) {
        return "lorvifen_npc:native".equals(DwScheduleNpcBridge.selected(npc));
    }

    private static Run run(class_1309 npc) {
        Run r = RUNS.computeIfAbsent(npc, key -> new Run());
        String encoded = TaczNpcFirePersistentData.readString(npc, KEY, "");
        // Parses again only when the stored string differs from the cached one, so each edit is
        // picked up on the next call.
        if (r.plan == null || !encoded.equals(r.encoded)) {
            r.encoded = encoded;
            r.invalid = false;
            // A blank or absent document gives a default plan. A parse failure gives an empty plan
            // plus the invalid flag, and active() then treats the NPC as scheduled so idle()
            // suspends it.
            try { r.plan = encoded.isBlank() ? new DwDayCyclePlan() : DwDayCyclePlan.parse(encoded); }
            catch (RuntimeException invalid) { r.plan = new DwDayCyclePlan(); r.invalid = true; r.status = "invalid_document"; }
        }
        return r;
    }

    public static String document(class_1309 npc) {
        String stored = TaczNpcFirePersistentData.readString(npc, KEY, "");
        // With nothing stored, callers still get the default plan's JSON rather than an empty
        // string.
        return stored.isBlank() ? new DwDayCyclePlan().json() : stored;
    }

    public static Runnable prepareSave(class_1309 npc, String document) {
        DwDayCyclePlan plan;
        try { plan = DwDayCyclePlan.parse(document); }
        catch (RuntimeException invalid) {
            // Saving back the exact stored text that cannot be parsed is a no-op. Any other
            // unparsable document throws to the caller.
            if (document.equals(document(npc))) return () -> { };
            throw invalid;
        }
        Run old = RUNS.get(npc);
        // Built-in actions need no check. A registered action validates its own parameters and may
        // throw. An unknown action is accepted only if the previous plan has an entry with the
        // same id, action and parameters.
        for (DwDayCyclePlan.Entry e : plan.entries) {
            // Strips the 17-character "lorvifen_warfare:" prefix, so "lorvifen_warfare:patrol" gives
            // "patrol". Other namespaces give "".
            String local = e.action.startsWith("lorvifen_warfare:") ? e.action.substring(17) : "";
            if (!BUILTIN.contains(local)) {
                DwScheduleActionRegistry.Action action = DwScheduleActionRegistry.find(e.action);
                if (action != null) {
                    action.validate(e.parameters); continue;
                }
                // Uses the cached plan if there is one, or else parses the stored document.
                // document() never returns blank, so this parse has text to work on.
                DwDayCyclePlan previous = old != null ? old.plan : DwDayCyclePlan.parse(document(npc));
                boolean unchanged = previous.entries.stream()
                        .anyMatch(p -> p.id.equals(e.id) && p.action.equals(e.action) && p.parameters.equals(e.parameters));
                if (!unchanged) throw new IllegalArgumentException("schedule_action_unavailable");
            }
        }
        // Decided before the commit, because the Runnable runs later and the persistent data may
        // change in between.
        boolean attach = !military(npc) || !TaczNpcFirePersistentData.hasKey(npc, "tacznpcfire.taczFireNpc");
        // The plan's own JSON is stored, not the caller's raw text.
        String checked = plan.json();
        return () -> {
            // Suspending first cancels the running action under the old plan. Removing the Run
            // afterwards makes the next call rebuild from the new document.
            suspend(npc); TaczNpcFirePersistentData.writeString(npc, KEY, checked);
            if (attach) TaczNpcFirePolicyStore.setManaged(npc, true);
            RUNS.remove(npc);
        };
    }

    public static String catalog() { return catalog(null); }

    public static String catalog(class_1309 npc) {
        JsonObject catalog = new JsonObject();
        catalog.addProperty("documentSchema", 1);
        // False when the NPC's stored document failed to parse.
        catalog.addProperty("documentAvailable", npc == null || !run(npc).invalid);
        JsonArray actions = new JsonArray();
        for (String id : List.of("sleep", "rest", "guard", "patrol", "standby", "rally", "return", "escort")) {
            JsonObject a = new JsonObject();
            a.addProperty("id", "lorvifen_warfare:" + id);
            a.addProperty("title", "lorvifen_warfare.schedule.action." + id);
            if (id.equals("escort")) {
                JsonArray fields = new JsonArray();
                JsonObject owner = new JsonObject(); owner.addProperty("id", "owner");
                owner.addProperty("title", "lorvifen_warfare.schedule.escort_target");
                JsonArray choices = new JsonArray();
                // Escort choices are the listed players' UUIDs and names. There are no choices
                // when no NPC is given or the server call returns null.
                if (npc != null && npc.method_5682() != null) for (class_3222 player : npc.method_5682().method_3760().method_14571()) {
                    JsonObject choice = new JsonObject();
                    choice.addProperty("id", player.method_5667().toString());
                    choice.addProperty("name", player.method_5820());
                    choices.add(choice);
                }
                owner.add("choices", choices); fields.add(owner); a.add("fields", fields);
            }
            actions.add(a);
        }
        // Registered actions are appended after the built-in ones.
        DwScheduleActionRegistry.descriptors(npc).forEach(actions::add);
        catalog.add("actions", actions);
        JsonArray roles = new JsonArray();
        for (DwDayCyclePlan.Role role : DwDayCyclePlan.Role.values()) roles.add(role.name());
        catalog.add("roles", roles);
        catalog.addProperty("defaultAction", "lorvifen_warfare:standby");
        catalog.addProperty("defaultRole", "RESPONDER");
        return catalog.toString();
    }

    public static void beginTick(class_1309 npc) {
        if (!military(npc)) return;
        Run r = run(npc); long tick = npc.method_37908().method_8510();
        // Later calls in the same tick return here, so the query methods can each call beginTick
        // cheaply.
        if (r.preparedTick == tick) return;
        r.preparedTick = tick;
        DwDayCyclePlan.Entry next = r.plan.at(npc.method_37908().method_8532());
        // Entries are compared by reference. A new entry cancels the old action and resets path
        // pacing and the patrol point.
        if (r.entry != next) { cancelAction(npc, r); r.entry = next; r.nextPath = 0L; r.patrolIndex = 0; }
        int hurt = npc.method_6117();
        if (hurt != r.lastHurt) {
            // A change from an already known counter value counts as damage. The first reading
            // only records it.
            if (r.lastHurt >= 0 && DwDutyReactionPolicy.wake(r.entry, false, false, true)) alert(npc, r);
            r.lastHurt = hurt;
        }
    }

    public static boolean active(class_1309 npc) {
        // An invalid document still counts as active, so the other methods hold the NPC instead of
        // ignoring the schedule.
        return military(npc) && (run(npc).invalid || run(npc).plan.enabled);
    }

    public static boolean externallyBlocked(class_1309 npc) {
        return DwNpcActorApi.isLorvifenNpc(npc) && DwScheduleNpcBridge.blocked(npc);
    }

    public static void damaged(class_1309 npc) {
        // Runs beginTick first so the entry reflects the current time before the policy decides.
        if (active(npc)) { beginTick(npc); Run r = run(npc); if (DwDutyReactionPolicy.wake(r.entry, false, false, true)) alert(npc, r); }
    }

    public static boolean listens(class_1309 npc) {
        if (!active(npc)) return false;
        beginTick(npc);
        DwDayCyclePlan.Entry e = run(npc).entry;
        // True only when the current entry exists and asks to wake on gunshots.
        return e != null && e.wakeOnGunshot;
    }

    public static boolean heard(class_1309 npc, boolean gunshot, boolean friendly) {
        // Returns false only when npc.method_6113() holds and the policy gives no wake.
        // Unscheduled NPCs always hear.
        if (!active(npc)) return true;
        beginTick(npc); Run r = run(npc);
        boolean wake = DwDutyReactionPolicy.wake(r.entry, gunshot, friendly, false);
        if (npc.method_6113() && !wake) return false;
        if (wake) alert(npc, r);
        return true;
    }

    private static void alert(class_1309 npc, Run r) {
        long tick = npc.method_37908().method_8510();
        boolean fresh = r.alertUntil <= tick;
        // Example: at tick 1000 with alertUntil 900, alertTicks 300 and prepareTicks 40, the alert
        // is fresh, so alertUntil becomes 1300 and readyAt 1040. A repeat alert at tick 1100 only
        // raises alertUntil to 1400. Without an entry the windows are 200 and 20 ticks.
        r.alertUntil = Math.max(r.alertUntil, tick + (r.entry == null ? 200 : r.entry.alertTicks));
        if (fresh) r.readyAt = tick + (r.entry == null ? 20 : r.entry.prepareTicks);
        if (npc.method_6113()) DwScheduleNpcBridge.sleep(npc, false);
        r.status = "alert";
    }

    public static boolean holdsCombat(class_1309 npc, boolean engaged) {
        if (!active(npc)) return false;
        beginTick(npc); Run r = run(npc); long tick = npc.method_37908().method_8510();
        if (r.invalid || DwScheduleNpcBridge.blocked(npc) || npc.method_6113()) return true;
        // The first 16 characters of KEY give "lorvifen_warfare", so this matches
        // "lorvifen_warfare:sleep". A sleep duty withholds combat until any alert expires, unless
        // combat is already under way.
        if (r.entry != null && r.entry.action.equals(KEY.substring(0, 16) + ":sleep") && tick >= r.alertUntil && !r.wasEngaged) return true;
        // True from this method means combat is withheld. The first engaged call cancels the duty
        // action once, and every engaged call extends the alert.
        if (engaged) {
            if (!r.wasEngaged) cancelAction(npc, r);
            r.wasEngaged = true; alert(npc, r);
        } else r.wasEngaged = false;
        return r.invalid || DwScheduleNpcBridge.blocked(npc) || npc.method_6113() || tick < r.readyAt || !DwDutyReactionPolicy.mayAttack(r.entry);
    }

    public static boolean allowsAttack(class_1309 npc) {
        return !active(npc) || DwDutyReactionPolicy.mayAttack(run(npc).entry);
    }

    public static boolean allowsNavigation(class_1309 npc, double x, double y, double z) {
        if (!active(npc)) return true;
        Run r = run(npc);
        // Movement is allowed if the entry may leave its post or if the target lies within the
        // duty area.
        return DwDutyReactionPolicy.mayLeavePost(r.entry) || DwDutyReactionPolicy.withinDuty(r.entry, x, y, z);
    }

    public static boolean allowsInvestigationMove(class_1309 npc) {
        // The && binds tighter than ||, so both the investigate flag and leave permission are
        // needed when an entry exists.
        return !active(npc) || run(npc).entry == null
                || run(npc).entry.investigate && DwDutyReactionPolicy.mayLeavePost(run(npc).entry);
    }

    /**
     * Returns true when the schedule has handled the NPC this tick, and false to let other
     * behaviour run. The checks run in priority order, and the first match wins.
     */
    public static boolean idle(class_1309 npc, boolean investigating) {
        if (!active(npc)) return false;
        beginTick(npc); Run r = run(npc); long tick = npc.method_37908().method_8510();
        DwDayCyclePlan.Entry e = r.entry;
        if (r.invalid || DwScheduleNpcBridge.blocked(npc)) { suspend(npc); return true; }
        if (investigating && allowsInvestigationMove(npc)) { cancelAction(npc, r); return false; }
        if (tick < r.readyAt) { stop(npc); r.status = "preparing"; return true; }
        // A gap in the plan cancels the action and stops the NPC.
        if (e == null) { cancelAction(npc, r); stop(npc); r.status = "schedule_gap"; return true; }
        if (!e.dimension.equals(npc.method_37908().method_27983().method_29177().toString())) { stop(npc); r.status = "wrong_dimension"; return true; }
        // During an alert the NPC is woken and stopped but returns false, leaving behaviour to
        // combat or investigation.
        if (tick < r.alertUntil) { if (npc.method_6113()) DwScheduleNpcBridge.sleep(npc, false); stop(npc); r.status = "alert"; return false; }
        if (!e.action.equals(r.action)) { cancelAction(npc, r); r.action = e.action; }
        // Non-sleep duties first wait until the bridge reports the NPC awake.
        if (!e.action.endsWith(":sleep") && npc.method_6113() && !DwScheduleNpcBridge.sleep(npc, false)) { r.status = "waking"; return true; }
        // Any registered action found for the id runs instead of the built-in handling and reports
        // its state and reason as status.
        DwScheduleActionRegistry.Action external = DwScheduleActionRegistry.find(e.action);
        if (external != null) {
            DwScheduleActionRegistry.Result result = external.tick(npc, e.parameters);
            r.status = result.state().name() + ":" + result.reason(); return true;
        }
        if (!e.action.startsWith("lorvifen_warfare:") || !BUILTIN.contains(e.action.substring(17))) { stop(npc); r.status = "action_unavailable"; return true; }
        if (e.action.endsWith(":sleep")) { r.status = DwScheduleNpcBridge.sleep(npc, true) ? "sleeping" : "approaching_bed"; return true; }
        if (npc.method_6113() && !DwScheduleNpcBridge.sleep(npc, false)) { r.status = "waking"; return true; }
        if (e.action.endsWith(":escort")) {
            // A missing owner gives "", and UUID.fromString throws IllegalArgumentException for
            // blank or malformed text, which leaves owner null and yields escort_unavailable.
            String id = e.parameters.has("owner") ? e.parameters.get("owner").getAsString() : "";
            class_1297 owner = null;
            try { if (npc.method_37908() instanceof class_3218 level) owner = level.method_14190(UUID.fromString(id)); }
            catch (IllegalArgumentException ignored) { }
            if (owner == null || !owner.method_5805()) { stop(npc); r.status = "escort_unavailable"; return true; }
            // Distances are squared, so 9.0 means the NPC follows once more than 3 blocks away.
            if (distance(npc, owner.method_23317(), owner.method_23318(), owner.method_23321()) > 9.0D) {
                // While a failure status stands and the path timer has not expired, the status is
                // kept so the failure stays visible until the next attempt.
                if (tick >= r.nextPath || !navigationFailed(r)) r.status = "escorting";
                navigate(npc, r, owner.method_23317(), owner.method_23318(), owner.method_23321(), e.speed, tick);
            }
            else { stop(npc); r.status = "escorting"; }
            return true;
        }
        // An unlocated duty stands still with its local name as status, for example "guard".
        if (!e.located) { stop(npc); r.status = e.action.substring(17); return true; }
        double x = e.x, y = e.y, z = e.z;
        if (e.action.endsWith(":patrol")) {
            // Cycle through four points around the post, one quarter turn apart.
            double angle = (r.patrolIndex % 4) * Math.PI * .5D, radius = Math.min(12D, e.radius * .5D);
            x += Math.cos(angle) * radius; z += Math.sin(angle) * radius;
        }
        // 2.25 squared means arrival within 1.5 blocks.
        if (distance(npc, x, y, z) > 2.25D) { if (tick >= r.nextPath || !navigationFailed(r)) r.status = "travelling"; navigate(npc, r, x, y, z, e.speed, tick); }
        else {
            stop(npc);
            // After arriving, the patrol advances to the next point at most once every 40 ticks.
            if (e.action.endsWith(":patrol") && tick >= r.nextPath) { r.patrolIndex++; r.nextPath = tick + 40L; }
            r.status = e.action.substring(17);
        }
        return true;
    }

    // Squared distance from the NPC to the given point.
    private static double distance(class_1309 npc, double x, double y, double z) {
        double dx = npc.method_23317() - x, dy = npc.method_23318() - y, dz = npc.method_23321() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    private static void navigate(class_1309 npc, Run r, double x, double y, double z, double speed, long tick) {
        // Only class_1308 instances are steered, and none while method_5765() holds.
        if (!(npc instanceof class_1308 mob) || npc.method_5765()) return;
        if (tick < r.nextPath) return;
        // Limits path requests to one every 20 ticks.
        r.nextPath = tick + 20L;
        class_2338 pos = new class_2338(
                (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        // The floored target block is checked with method_22340 before any path is requested.
        if (!npc.method_37908().method_22340(pos)) { stop(npc); r.status = "unloaded_destination"; return; }
        // A rejected request leaves "no_path" as status until a later request succeeds.
        if (!mob.method_5942().method_6337(x, y, z, speed)) r.status = "no_path";
    }

    // True while the last path request reported a failure status.
    private static boolean navigationFailed(Run r) {
        return r.status.equals("no_path") || r.status.equals("unloaded_destination");
    }

    public static boolean postLocked(class_1309 npc) {
        return active(npc) && !DwDutyReactionPolicy.mayLeavePost(run(npc).entry);
    }

    private static void stop(class_1309 npc) {
        // Navigation is left alone while the bridge blocks a Lorvifen NPC.
        if (npc instanceof class_1308 mob && !externallyBlocked(npc)) mob.method_5942().method_6340();
    }

    private static void cancelAction(class_1309 npc, Run r) {
        DwScheduleActionRegistry.Action a = DwScheduleActionRegistry.find(r.action);
        // The running id is cleared even when no registered action matches it.
        if (a != null) a.cancel(npc); r.action = "";
    }

    public static void suspend(class_1309 npc) {
        Run r = RUNS.get(npc);
        if (r != null) {
            // Acts only on NPCs that already have a cached Run. It resets path pacing and the
            // engagement flag but keeps alert deadlines.
            cancelAction(npc, r); r.nextPath = 0L; stop(npc); TaczNpcFireMod.onScheduleSuspended(npc);
            r.wasEngaged = false;
        }
    }

    public static void release(class_1309 npc) {
        // Also drops the cached Run, so the next use reparses the document.
        suspend(npc); RUNS.remove(npc);
    }

    public static void clear() {
        RUNS.clear();
    }

    public static String status(class_1309 npc) {
        // NPCs with no cached Run report "idle".
        Run r = RUNS.get(npc); return r == null ? "idle" : r.status;
    }
}
