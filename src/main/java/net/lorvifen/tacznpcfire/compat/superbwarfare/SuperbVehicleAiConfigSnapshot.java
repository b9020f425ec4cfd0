/*
 * Bundles the policy, editor context, runtime status and movement snapshots for vehicle AI
 * configuration, replacing any null component with that type's default or empty value so readers
 * never need null checks.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare;

public record SuperbVehicleAiConfigSnapshot(
    SuperbVehicleAiPolicySnapshot policy,
    SuperbVehicleAiEditorContext editorContext,
    SuperbVehicleAiRuntimeStatus runtimeStatus,
    SuperbVehicleMovementSnapshot movement
) {
    /**
     * Nulls are normalised here rather than in callers, so every constructor and defaults() yield
     * non-null components.
     */
    public SuperbVehicleAiConfigSnapshot {
        policy = policy == null ? SuperbVehicleAiPolicySnapshot.defaults() : policy;
        editorContext = editorContext == null ? SuperbVehicleAiEditorContext.unavailable() : editorContext;
        runtimeStatus = runtimeStatus == null ? SuperbVehicleAiRuntimeStatus.empty() : runtimeStatus;
        movement = movement == null ? SuperbVehicleMovementSnapshot.empty() : movement;
    }

    /**
     * Movement falls back to the empty snapshot for callers that have none.
     */
    public SuperbVehicleAiConfigSnapshot(
        SuperbVehicleAiPolicySnapshot policy,
        SuperbVehicleAiEditorContext editorContext,
        SuperbVehicleAiRuntimeStatus runtimeStatus
    ) {
        this(policy, editorContext, runtimeStatus, SuperbVehicleMovementSnapshot.empty());
    }

    public static SuperbVehicleAiConfigSnapshot defaults() {
        return new SuperbVehicleAiConfigSnapshot(
            SuperbVehicleAiPolicySnapshot.defaults(),
            SuperbVehicleAiEditorContext.unavailable(),
            SuperbVehicleAiRuntimeStatus.empty(),
            SuperbVehicleMovementSnapshot.empty()
        );
    }
}
