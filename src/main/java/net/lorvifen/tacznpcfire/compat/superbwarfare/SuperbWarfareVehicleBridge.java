/*
 * Server-side entry points that edit a SuperbWarfare VehicleEntity's AI state from plain strings,
 * booleans and doubles. Each setter resolves the object through vehicle() and returns false when
 * that gives null. It validates, clamps or trims the input, then applies the change inside
 * SuperbVehicleAiManager.mutate. status only reads the state through SuperbVehicleAiStorage. The
 * orders setMode, moveTo and addPatrolPoint also switch the AI on, while setEnabled(false) is the
 * only path that stores OFF.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.UUID;

import net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle.SuperbVehicleAiManager;
import net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle.SuperbVehicleAiMode;
import net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle.SuperbVehicleAiState;
import net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle.SuperbVehicleAiStorage;
import net.minecraft.world.phys.Vec3;

public final class SuperbWarfareVehicleBridge {
  private SuperbWarfareVehicleBridge() {
  }

  public static boolean setEnabled(Object vehicleObject, boolean enabled) {
    VehicleEntity vehicle = vehicle(vehicleObject);
    if (vehicle == null) {
      return false;
    }
    SuperbVehicleAiManager.mutate(vehicle, state -> {
      state.enabled = enabled;
      // Enabling from OFF starts in WANDER, enabling from any other mode keeps it, and disabling
      // always stores OFF.
      state.mode = enabled && state.mode == SuperbVehicleAiMode.OFF
          ? SuperbVehicleAiMode.WANDER
          : enabled ? state.mode : SuperbVehicleAiMode.OFF;
      // Home is captured only when the AI is enabled without one, from the vehicle's m_20182_
      // value and a string derived from its level. Later setEnabled calls leave an existing home
      // alone.
      if (enabled && state.homePosition == null) {
        state.homePosition = vehicle.m_20182_();
        state.homeDimension = vehicle.m_9236_().m_46472_().m_135782_().toString();
      }
    });
    return true;
  }

  public static boolean setMode(Object vehicleObject, String modeText) {
    VehicleEntity vehicle = vehicle(vehicleObject);
    SuperbVehicleAiMode mode = SuperbVehicleAiMode.parse(modeText);
    // A parsed OFF is rejected and returns false, so this method can never disable the AI.
    if (vehicle == null || mode == SuperbVehicleAiMode.OFF) {
      return false;
    }
    SuperbVehicleAiManager.mutate(vehicle, state -> {
      state.enabled = true;
      state.mode = mode;
    });
    return true;
  }

  public static boolean setOwner(Object vehicleObject, String ownerText) {
    VehicleEntity vehicle = vehicle(vehicleObject);
    final UUID owner;
    try {
      // Null or blank text clears the owner. Text that UUID.fromString rejects returns false
      // before the vehicle is even checked.
      owner = ownerText == null || ownerText.isBlank() ? null : UUID.fromString(ownerText);
    } catch (IllegalArgumentException ignored) {
      return false;
    }
    if (vehicle == null) {
      return false;
    }
    SuperbVehicleAiManager.mutate(vehicle, state -> state.ownerUuid = owner);
    return true;
  }

  public static boolean setFaction(Object vehicleObject, String factionText) {
    VehicleEntity vehicle = vehicle(vehicleObject);
    if (vehicle == null) {
      return false;
    }
    // Null becomes the empty string and longer text is cut to 64 characters, so a 70-character id
    // keeps its first 64.
    String value = limit(factionText, 64);
    SuperbVehicleAiManager.mutate(vehicle, state -> state.factionId = value);
    return true;
  }

  public static boolean setDoctrine(Object vehicleObject, String doctrineText) {
    VehicleEntity vehicle = vehicle(vehicleObject);
    if (vehicle == null) {
      return false;
    }
    String value = limit(doctrineText, 64);
    SuperbVehicleAiManager.mutate(vehicle, state -> state.doctrineId = value);
    return true;
  }

  public static boolean setHome(Object vehicleObject, double x, double y, double z) {
    VehicleEntity vehicle = vehicle(vehicleObject);
    // NaN or infinite coordinates are refused, so no unusable Vec3 is stored.
    if (vehicle == null || !finite(x, y, z)) {
      return false;
    }
    SuperbVehicleAiManager.mutate(vehicle, state -> {
      state.homePosition = new Vec3(x, y, z);
      // The dimension comes from the vehicle's current level, not from the coordinates.
      state.homeDimension = vehicle.m_9236_().m_46472_().m_135782_().toString();
    });
    return true;
  }

  public static boolean moveTo(Object vehicleObject, double x, double y, double z) {
    VehicleEntity vehicle = vehicle(vehicleObject);
    if (vehicle == null || !finite(x, y, z)) {
      return false;
    }
    SuperbVehicleAiManager.mutate(vehicle, state -> {
      state.enabled = true;
      state.mode = SuperbVehicleAiMode.MOVE_TO;
      // Forcing enabled means an order given to a disabled vehicle also turns its AI on.
      state.orderedDestination = new Vec3(x, y, z);
    });
    return true;
  }

  public static boolean addPatrolPoint(Object vehicleObject, double x, double y, double z) {
    VehicleEntity vehicle = vehicle(vehicleObject);
    if (vehicle == null || !finite(x, y, z)) {
      return false;
    }
    SuperbVehicleAiManager.mutate(vehicle, state -> {
      // At most 64 waypoints are kept. Extra points are dropped silently, yet the call still
      // returns true and still switches to PATROL.
      if (state.patrolWaypoints.size() < 64) {
        state.patrolWaypoints.add(new Vec3(x, y, z));
      }
      state.enabled = true;
      state.mode = SuperbVehicleAiMode.PATROL;
    });
    return true;
  }

  public static boolean setRanges(Object vehicleObject, double guardRadius, double acquisitionRange, double engagementRange) {
    VehicleEntity vehicle = vehicle(vehicleObject);
    if (vehicle == null || !finite(guardRadius, acquisitionRange, engagementRange)) {
      return false;
    }
    SuperbVehicleAiManager.mutate(vehicle, state -> {
      // Out-of-range values are clamped, not rejected: guard and acquisition to 8..256, engagement
      // to 4..256. For example, an engagement range of 2 becomes 4 and an acquisition range of 500
      // becomes 256.
      state.guardRadius = clamp(guardRadius, 8.0D, 256.0D);
      state.acquisitionRange = clamp(acquisitionRange, 8.0D, 256.0D);
      state.engagementRange = clamp(engagementRange, 4.0D, 256.0D);
    });
    return true;
  }

  public static boolean setAllowedWeapons(Object vehicleObject, String weaponIdsText) {
    VehicleEntity vehicle = vehicle(vehicleObject);
    if (vehicle == null) {
      return false;
    }
    SuperbVehicleAiManager.mutate(vehicle, state -> {
      // The new list replaces the old one. Both collections are cleared, then each comma-separated
      // piece, trimmed and cut to 128 characters, adds an id and an unconditional rule. Blank
      // pieces, such as the middle of "a,,b", are skipped, and null or blank text leaves both
      // collections empty.
      state.allowedWeapons.clear();
      state.weaponRules.clear();
      if (weaponIdsText != null && !weaponIdsText.isBlank()) {
        for (String value : weaponIdsText.split(",")) {
          String id = limit(value.trim(), 128);
          if (!id.isBlank()) {
            state.allowedWeapons.add(id);
            state.weaponRules.add(SuperbVehicleWeaponRule.unconditional(id, true));
          }
        }
      }
      // Drops any earlier selection, whether or not that weapon is still in the new list.
      state.selectedWeaponName = "";
    });
    return true;
  }

  public static boolean setMovementSpeedPolicy(Object vehicleObject, double multiplier) {
    VehicleEntity vehicle = vehicle(vehicleObject);
    if (vehicle == null || !Double.isFinite(multiplier)) {
      return false;
    }
    // For example, a multiplier of 3.0 is stored as 1.5, and 0.1 is stored as 0.25.
    SuperbVehicleAiManager.mutate(vehicle, state -> state.movementSpeedPolicy = clamp(multiplier, 0.25D, 1.5D));
    return true;
  }

  public static boolean setFriendlyFireProtection(Object vehicleObject, boolean enabled) {
    VehicleEntity vehicle = vehicle(vehicleObject);
    if (vehicle == null) {
      return false;
    }
    SuperbVehicleAiManager.mutate(vehicle, state -> state.friendlyFireProtection = enabled);
    return true;
  }

  public static boolean setDebug(Object vehicleObject, boolean enabled) {
    VehicleEntity vehicle = vehicle(vehicleObject);
    if (vehicle == null) {
      return false;
    }
    SuperbVehicleAiManager.mutate(vehicle, state -> state.debug = enabled);
    return true;
  }

  public static String status(Object vehicleObject) {
    VehicleEntity vehicle = vehicle(vehicleObject);
    if (vehicle == null) {
      // Non-vehicles and vehicles whose level fails the check in vehicle() both produce this text
      // instead of null.
      return "NOT_A_SUPERBWARFARE_VEHICLE";
    }
    SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
    return "enabled=" + state.enabled
        + ",mode=" + state.mode
        + ",target=" + state.targetUuid
        + ",roamDestination=" + state.wanderDestination
        + ",weapon=" + state.selectedWeaponName
        + ",input=" + state.lastInputMask
        + ",failure=" + state.lastFailureReason;
  }

  private static VehicleEntity vehicle(Object object) {
    // Only a VehicleEntity whose level has f_46443_ false is returned. Any other object, including
    // null, yields null, so callers return false.
    return object instanceof VehicleEntity vehicle && !vehicle.m_9236_().f_46443_ ? vehicle : null;
  }

  private static boolean finite(double... values) {
    for (double value : values) {
      if (!Double.isFinite(value)) return false;
    }
    return true;
  }

  private static double clamp(double value, double min, double max) {
    return Math.max(min, Math.min(max, value));
  }

  private static String limit(String value, int maxLength) {
    String source = value == null ? "" : value;
    return source.length() <= maxLength ? source : source.substring(0, maxLength);
  }
}
