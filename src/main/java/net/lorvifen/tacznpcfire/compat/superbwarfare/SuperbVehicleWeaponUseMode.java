/*
 * Turns configured text into a weapon-use mode, and turns a mode into how many weapons may be
 * selected from those available. Negative availability counts as zero.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

import java.util.Locale;

public enum SuperbVehicleWeaponUseMode {
  SINGLE,
  COUNT,
  ALL_ELIGIBLE;

  public static SuperbVehicleWeaponUseMode parse(String value) {
    if (value == null || value.isBlank()) return ALL_ELIGIBLE;
    String normalized = value.trim().toUpperCase(Locale.ROOT);
    if ("ALL".equals(normalized) || "ALL_AVAILABLE".equals(normalized)) return ALL_ELIGIBLE;
    try {
      return valueOf(normalized);
    } catch (IllegalArgumentException ignored) {
      return ALL_ELIGIBLE;
    }
  }

  public int selectionLimit(int configuredCount, int available) {
    int safeAvailable = Math.max(0, available);
    return switch (this) {
      case SINGLE -> Math.min(1, safeAvailable);
      // COUNT clamps the configured count to 1..64 and then caps it by availability: 0 configured
      // with 5 available gives 1, and 100 gives 5.
      case COUNT -> Math.min(Math.max(1, Math.min(64, configuredCount)), safeAvailable);
      case ALL_ELIGIBLE -> safeAvailable;
    };
  }
}
