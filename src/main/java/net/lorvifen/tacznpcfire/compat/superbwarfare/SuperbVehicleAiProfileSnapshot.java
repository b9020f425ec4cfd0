/*
 * Pairs a vehicle AI policy with a movement snapshot and never holds a null part: the compact
 * constructor swaps a null policy for SuperbVehicleAiPolicySnapshot.defaults() and a null movement
 * for SuperbVehicleMovementSnapshot.empty().
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

public record SuperbVehicleAiProfileSnapshot(
        SuperbVehicleAiPolicySnapshot policy,
        SuperbVehicleMovementSnapshot movement
) {
    public static SuperbVehicleAiProfileSnapshot defaults() {
        return new SuperbVehicleAiProfileSnapshot(
                SuperbVehicleAiPolicySnapshot.defaults(),
                SuperbVehicleMovementSnapshot.empty()
        );
    }

    public SuperbVehicleAiProfileSnapshot {
        policy = policy == null ? SuperbVehicleAiPolicySnapshot.defaults() : policy;
        movement = movement == null ? SuperbVehicleMovementSnapshot.empty() : movement;
    }
}
