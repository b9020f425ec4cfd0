/*
 * Keeps schedule actions in one static map keyed by id in registration order, and exposes them
 * through find and as JSON descriptor rows. Each Action checks a JsonObject config in validate,
 * returns a Result from tick and has cancel. register rejects malformed, foreign-namespace or
 * repeated ids.
 */
package net.lorvifen.warfare.api.schedule;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_1309;

/** Registry of schedule actions keyed by namespaced id. */
public final class DwScheduleActionRegistry {
	public static final int API_VERSION = 1;
	public enum State { RUNNING, COMPLETE, BLOCKED, UNAVAILABLE }
	/**
	 * state must be non-null; a null reason is stored as an empty string.
	 */
	public record Result(State state, String reason) { public Result { Objects.requireNonNull(state); reason = reason == null ? "" : reason; } }
	public interface Action {
		String titleKey();
		void validate(JsonObject config);
		Result tick(class_1309 npc, JsonObject config);
		void cancel(class_1309 npc);
		default JsonArray fields() { return new JsonArray(); }
		/**
		 * Defaults to the npc-free fields(), so actions that ignore the npc need only override
		 * that one.
		 */
		default JsonArray fields(class_1309 npc) { return fields(); }
	}
	private static final Map<String, Action> ACTIONS = new LinkedHashMap<>();
	private DwScheduleActionRegistry() {}
	/**
	 * Ids must be lowercase namespace:path in the lorvifen_warfare_vehicle namespace, e.g.
	 * "lorvifen_warfare_vehicle:patrol". A duplicate id throws and keeps the first action. A null
	 * action throws before anything is stored.
	 */
	public static synchronized void register(String id, Action action) { if (id == null || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || !id.startsWith("lorvifen_warfare_vehicle:")) throw new IllegalArgumentException("schedule_action_id"); if (ACTIONS.putIfAbsent(id, Objects.requireNonNull(action)) != null) throw new IllegalStateException("Duplicate schedule action: " + id); }
	/**
	 * Returns null for an id that was never registered.
	 */
	public static Action find(String id) { return ACTIONS.get(id); }
	public static JsonArray descriptors() { return descriptors(null); }
	/**
	 * Builds one row per action, in registration order, with id, a title from titleKey and fields
	 * from fields(npc). The no-argument overload passes a null npc.
	 */
	public static JsonArray descriptors(class_1309 npc) { JsonArray out = new JsonArray(); ACTIONS.forEach((id, action) -> { JsonObject row = new JsonObject(); row.addProperty("id", id); row.addProperty("title", action.titleKey()); row.add("fields", action.fields(npc)); out.add(row); }); return out; }
}
