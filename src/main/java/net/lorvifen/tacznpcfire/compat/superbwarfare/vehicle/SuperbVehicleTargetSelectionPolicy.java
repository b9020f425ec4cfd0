/*
 * Decides from five flags computed by the caller whether a scanned entity may become a target
 * candidate.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

public final class SuperbVehicleTargetSelectionPolicy {

    private SuperbVehicleTargetSelectionPolicy() {
    }

    public static boolean allowsCandidate(
            boolean ownCrew,
            boolean directlyRelatedToOwner,
            boolean facePopulation,
            boolean faceOnlyScope,
            boolean sameToggleMember) {
        // Own crew passes only when it is directly related to the owner or a face flag is set;
        // faceOnlyScope has no effect on anyone else.
        if (ownCrew) {
            return directlyRelatedToOwner || facePopulation || faceOnlyScope;
        }
        return sameToggleMember || facePopulation;
    }
}
