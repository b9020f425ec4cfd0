/*
 * Holds a daily schedule of up to twelve entries, each a window in the 24000-tick day with a role,
 * an optional position and reaction settings, and converts it to and from JSON with Gson. parse
 * checks the text size and that every expected field is present and non-null before binding, then
 * validate enforces limits, unique ids and non-overlapping windows. json validates again before
 * writing. When the plan is enabled, at returns the first entry whose window contains the given
 * time.
 */
package net.lorvifen.tacznpcfire.schedule;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class DwDayCyclePlan {
  /**
   * validate rejects any document whose schema differs from this value.
   */
  public static final int SCHEMA = 1;
  public static final int MAX_ENTRIES = 12;

  public enum Role {
    GUARD,
    RESPONDER,
    PATROL,
    ESCORT,
    NONCOMBATANT
  }

  /**
   * Field defaults apply to entries built in code; parse requires every field to be present in the
   * JSON.
   */
  public static final class Entry {
    public String id = UUID.randomUUID().toString();
    public String name = "";
    public String action = "lorvifen_warfare:standby";
    public int start = 0;
    public int end = 6000;
    public Role role = Role.RESPONDER;
    public String dimension = "minecraft:overworld";
    public double x;
    public double y;
    public double z;
    public double radius = 16.0D;
    public double speed = 1.0D;
    public boolean located = false;
    public boolean wakeOnGunshot = true;
    public boolean wakeOnFriendlyGunshot = false;
    public boolean wakeOnDamage = true;
    public boolean investigate = true;
    public int alertTicks = 200;
    public int prepareTicks = 20;
    public JsonObject parameters = new JsonObject();

    // A window with start >= end wraps past the end of the day.
    public boolean contains(long dayTime) {
      // floorMod keeps negative times in range, so -1 maps to 23999; with start 18000 and end
      // 6000, times 20000 and 3000 fall inside and 10000 does not.
      int now = (int) Math.floorMod(dayTime, 24_000L);
      return start < end
          ? now >= start && now < end
          : now >= start || now < end;
    }

    /**
     * Each failed group of checks throws with its own short code; ids and names are capped at 64
     * characters, and action and dimension must be lowercase namespace:path strings.
     */
    public void validate() {
      if (id == null || id.length() > 64 || id.isBlank()
          || name == null || name.length() > 64 || role == null
          || action == null || !action.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
        throw new IllegalArgumentException("schedule_entry");
      }
      // start == end is rejected because contains would then match every time of day.
      if (start < 0 || start >= 24_000 || end < 0 || end >= 24_000 || start == end) {
        throw new IllegalArgumentException("schedule_time");
      }
      if (dimension == null || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
          || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
          || Math.abs(x) > 30_000_000 || Math.abs(z) > 30_000_000
          || y < -2_048 || y > 2_048) {
        throw new IllegalArgumentException("schedule_position");
      }
      // parameters is limited by the length of its serialized JSON text.
      if (!Double.isFinite(radius) || radius < 1 || radius > 128
          || !Double.isFinite(speed) || speed <= 0 || speed > 2
          || alertTicks < 20 || alertTicks > 2_400 || prepareTicks < 0 || prepareTicks > 200
          || parameters == null || parameters.toString().length() > 4_096) {
        throw new IllegalArgumentException("schedule_limits");
      }
    }
  }

  public int schema = SCHEMA;
  public boolean enabled = false;
  public List<Entry> entries = new ArrayList<>();

  private static final Gson JSON = new Gson();

  /**
   * Returns null when the plan is disabled or no window covers the time; otherwise it returns the
   * first match in list order.
   */
  public Entry at(long dayTime) {
    if (!enabled) {
      return null;
    }
    for (var entry : entries) {
      if (entry.contains(dayTime)) {
        return entry;
      }
    }
    return null;
  }

  public void validate() {
    if (schema != SCHEMA || entries == null || entries.size() > MAX_ENTRIES) {
      throw new IllegalArgumentException("schedule_schema");
    }
    Set<String> ids = new HashSet<>();
    // Each entry is validated before its id is recorded, then compared against all earlier
    // entries.
    for (var i = 0; i < entries.size(); ++i) {
      var entry = entries.get(i);
      if (entry == null) {
        throw new IllegalArgumentException("schedule_entry");
      }
      entry.validate();
      if (!ids.add(entry.id)) {
        throw new IllegalArgumentException("schedule_id");
      }
      for (var j = 0; j < i; ++j) {
        // Two windows count as overlapping when either contains the other's start; for example,
        // 0–6000 and 5000–8000 clash because 5000 lies in the first.
        if (entry.contains(entries.get(j).start) || entries.get(j).contains(entry.start)) {
          throw new IllegalArgumentException("schedule_overlap");
        }
      }
    }
  }

  public static DwDayCyclePlan parse(String text) {
    // The 32768-character cap is checked before parsing; a root that is not an object makes
    // getAsJsonObject throw.
    if (text == null || text.length() > 32_768) {
      throw new IllegalArgumentException("schedule_size");
    }
    var root = JsonParser.parseString(text).getAsJsonObject();
    // Presence is checked explicitly so that a missing field fails instead of silently taking a
    // Java default during binding.
    for (var field : List.of("schema", "enabled", "entries")) {
      if (!root.has(field) || root.get(field).isJsonNull()) {
        throw new IllegalArgumentException("schedule_document");
      }
    }
    for (JsonElement element : root.getAsJsonArray("entries")) {
      if (!element.isJsonObject()) {
        throw new IllegalArgumentException("schedule_entry");
      }
      var entry = element.getAsJsonObject();
      for (var field : List.of("id", "name", "start", "end", "action", "role", "dimension",
          "located", "x", "y", "z", "radius", "speed",
          "wakeOnGunshot", "wakeOnFriendlyGunshot", "wakeOnDamage", "investigate",
          "alertTicks", "prepareTicks", "parameters")) {
        if (!entry.has(field) || entry.get(field).isJsonNull()) {
          throw new IllegalArgumentException("schedule_entry");
        }
      }
    }
    // Binding happens only after all presence checks, and the result is then validated as a whole.
    var plan = JSON.fromJson(root, DwDayCyclePlan.class);
    if (plan == null) {
      throw new IllegalArgumentException("schedule_object");
    }
    plan.validate();
    return plan;
  }

  public String json() {
    // validate throws before toJson runs, so an invalid plan is never serialized.
    validate();
    return JSON.toJson(this);
  }
}
