/*
 * Blocks player boarding only when all three flags hold; any false flag leaves boarding unblocked.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.vehicle;

public final class SuperbVehicleBoardingPolicy {
    private SuperbVehicleBoardingPolicy() {
    }

    public static boolean blocksPlayerBoarding(boolean plannerVehicle, boolean allowEntry, boolean entityStillEligible) {
        return plannerVehicle && allowEntry && entityStillEligible;
    }
}
