/*
 * Reduces per-weapon range checks into one engagement verdict for a vehicle, and answers small
 * movement questions from that verdict. assess scans the candidates once for any IN_RANGE weapon
 * and for whether every usable weapon is too close. It then picks the preferred out-of-range
 * weapon, whose recommended distance the vehicle should move toward. The remaining static checks
 * read that Assessment or a status string, and the class holds no state.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

import java.util.List;

final class SuperbVehicleWeaponEngagementPolicy {
    enum Relation {
        IN_RANGE,
        TOO_CLOSE,
        TOO_FAR,
        NO_USABLE_WEAPON
    }

    /**
     * Inputs are normalised here: a null relation becomes NO_USABLE_WEAPON, a non-finite or
     * negative distance becomes 0, and the weight is clamped to 0..100, so 150 is stored as 100.
     */
    record Candidate(Relation relation, double recommendedDistance, int preferenceWeight) {
        Candidate {
            relation = relation == null ? Relation.NO_USABLE_WEAPON : relation;
            recommendedDistance = Double.isFinite(recommendedDistance) ? Math.max(0.0D, recommendedDistance) : 0.0D;
            preferenceWeight = Math.max(0, Math.min(100, preferenceWeight));
        }
    }

    record Assessment(Relation relation, double recommendedDistance, boolean allUsableWeaponsTooClose) {
        Assessment(Relation relation, double recommendedDistance) {
            this(relation, recommendedDistance, false);
        }

        Assessment {
            relation = relation == null ? Relation.NO_USABLE_WEAPON : relation;
            recommendedDistance = Double.isFinite(recommendedDistance) ? Math.max(0.0D, recommendedDistance) : 0.0D;
            // The flag only survives with a TOO_CLOSE relation, so a true value always implies
            // that relation.
            allUsableWeaponsTooClose = allUsableWeaponsTooClose && relation == Relation.TOO_CLOSE;
        }
    }

    private SuperbVehicleWeaponEngagementPolicy() {
    }

    static Assessment assess(List<Candidate> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return new Assessment(Relation.NO_USABLE_WEAPON, 0.0D);
        }

        boolean sawUsableWeapon = false;
        // Starts true and is cleared by any usable weapon that is not TOO_CLOSE; it is ANDed with
        // sawUsableWeapon below so a list with no usable weapon does not report true.
        boolean allUsableWeaponsTooClose = true;
        for (Candidate candidate : candidates) {
            if (candidate == null || candidate.relation() == Relation.NO_USABLE_WEAPON) {
                continue;
            }
            sawUsableWeapon = true;
            if (candidate.relation() != Relation.TOO_CLOSE) {
                allUsableWeaponsTooClose = false;
            }
            // One in-range weapon settles the verdict at once, before the rest are read, and 0 is
            // returned because no move distance is needed.
            if (candidate.relation() == Relation.IN_RANGE) {
                return new Assessment(Relation.IN_RANGE, 0.0D);
            }
        }
        allUsableWeaponsTooClose = sawUsableWeapon && allUsableWeaponsTooClose;

        Candidate best = null;
        for (Candidate candidate : candidates) {
            if (candidate == null || candidate.relation() == Relation.IN_RANGE || candidate.relation() == Relation.NO_USABLE_WEAPON) {
                continue;
            }
            // Higher weight wins; on equal weight TOO_CLOSE beats TOO_FAR, and with the same
            // relation the shorter distance wins. Example: TOO_FAR weight 50 at 80 and TOO_CLOSE
            // weight 50 at 10 give TOO_CLOSE at 10, with the all-too-close flag false because a
            // TOO_FAR weapon was seen.
            if (best == null
                    || candidate.preferenceWeight() > best.preferenceWeight()
                    || (candidate.preferenceWeight() == best.preferenceWeight() && candidate.relation() == Relation.TOO_CLOSE && best.relation() == Relation.TOO_FAR)
                    || (candidate.preferenceWeight() == best.preferenceWeight()
                    && candidate.relation() == best.relation()
                    && candidate.recommendedDistance() < best.recommendedDistance())) {
                best = candidate;
            }
        }
        return best == null
                ? new Assessment(Relation.NO_USABLE_WEAPON, 0.0D)
                : new Assessment(best.relation(), best.recommendedDistance(), allUsableWeaponsTooClose);
    }

    static boolean shouldResumeAutonomy(Assessment assessment) {
        return assessment == null || assessment.relation() == Relation.NO_USABLE_WEAPON;
    }

    /**
     * Only area patrol and wander modes continue, and only when a weapon is already in range; a
     * null assessment gives false.
     */
    static boolean shouldContinueAreaPatrolAfterCombatHold(SuperbVehicleAiMode mode, Assessment assessment) {
        return (mode == SuperbVehicleAiMode.AREA_PATROL || mode == SuperbVehicleAiMode.WANDER)
                && assessment != null
                && assessment.relation() == Relation.IN_RANGE;
    }

    static boolean statusAllowsMovementCandidate(String status) {
        if (status == null || status.isBlank()) {
            return true;
        }
        // Matching is exact after trimming and case-sensitive, so " NO_AMMO " blocks movement but
        // "no_ammo" does not.
        String trimmed = status.trim();
        return !trimmed.equals("DISABLED")
                && !trimmed.equals("CREW_REQUIRED")
                && !trimmed.equals("NO_AMMO")
                && !trimmed.equals("DW_NO_AMMO");
    }
}
