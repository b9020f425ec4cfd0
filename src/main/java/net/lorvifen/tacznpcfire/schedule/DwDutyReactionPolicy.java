/*
 * Static checks turn the current schedule entry into decisions on waking, leaving a post,
 * attacking and staying in range. A null entry, as DwDayCyclePlan.at returns when disabled or
 * idle, never wakes but permits everything else.
 */
package net.lorvifen.tacznpcfire.schedule;

public final class DwDutyReactionPolicy {
  private DwDutyReactionPolicy() {
  }

  public static boolean wake(DwDayCyclePlan.Entry schedule,
                             boolean gunshot,
                             boolean friendly,
                             boolean damaged) {
    // Damage alone suffices when wakeOnDamage is set; a gunshot needs wakeOnGunshot, and a
    // friendly one also needs wakeOnFriendlyGunshot.
    return schedule != null && (damaged && schedule.wakeOnDamage
        || gunshot && schedule.wakeOnGunshot && (!friendly || schedule.wakeOnFriendlyGunshot));
  }

  public static boolean mayLeavePost(DwDayCyclePlan.Entry schedule) {
    return schedule == null || schedule.role != DwDayCyclePlan.Role.GUARD
        && schedule.role != DwDayCyclePlan.Role.ESCORT;
  }

  public static boolean mayAttack(DwDayCyclePlan.Entry schedule) {
    return schedule == null || schedule.role != DwDayCyclePlan.Role.NONCOMBATANT;
  }

  public static boolean withinDuty(DwDayCyclePlan.Entry schedule, double x, double y, double z) {
    if (schedule == null || !schedule.located) {
      return true;
    }
    var dx = x - schedule.x;
    var dy = y - schedule.y;
    var dz = z - schedule.z;
    // Squared distance is compared with squared radius, so no square root is needed.
    return dx * dx + dy * dy + dz * dz <= schedule.radius * schedule.radius;
  }
}
