/*
 * Wraps the angle setup of CustomNPCs' ModelClassicPlayer, method_17087, in a visual main-hand
 * scope. The head hook begins this model's NpcVisualMainHandScope for the entity. The tail hook
 * applies NpcHumanoidPoseAdapter.applyClassicPlayerPose to this model and then restores the scope.
 * The class_591 superclass and private constructor exist only so the code compiles against the
 * model type.
 */
package net.lorvifen.tacznpcfire.mixin.client;

import net.lorvifen.tacznpcfire.client.NpcHumanoidPoseAdapter;
import net.lorvifen.tacznpcfire.client.NpcVisualMainHandScope;
import net.minecraft.class_1309;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(
        targets = "noppes/npcs/client/model/ModelClassicPlayer",
        priority = 100,
        remap = false
)
public abstract class ModelClassicPlayerMixin<T extends class_1309> extends class_591<T> {
    /**
     * There is one scope per model instance, shared by the head and tail hooks, so each begin must
     * be paired with the restore of the same call on the same model.
     */
    @Unique private final NpcVisualMainHandScope tacznpcfire$mainHandScope = new NpcVisualMainHandScope();

    private ModelClassicPlayerMixin(class_630 root, boolean slim) {
        super(root, slim);
    }

    @Inject(
            method = "method_17087(Lnet/minecraft/class_1309;FFFFF)V",
            at = @At("HEAD"),
            require = 0,
            remap = false
    )
    private void tacznpcfire$beginVisualMainHandNamed(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                        float netHeadYaw, float headPitch, CallbackInfo ci) {
        this.tacznpcfire$mainHandScope.begin(entity);
    }

    @Inject(
            method = "method_17087(Lnet/minecraft/class_1309;FFFFF)V",
            at = @At("TAIL"),
            require = 0,
            remap = false
    )
    private void tacznpcfire$applyTaczNpcGunPoseNamed(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                        float netHeadYaw, float headPitch, CallbackInfo ci) {
        tacznpcfire$applyPoseAndRestore(entity, limbSwing, limbSwingAmount, ageInTicks);
    }

    @Unique
    private void tacznpcfire$applyPoseAndRestore(T entity, float limbSwing, float limbSwingAmount, float ageInTicks) {
        // The finally block ensures the scope is restored even if applying the pose throws.
        try {
            NpcHumanoidPoseAdapter.applyClassicPlayerPose(entity, this, limbSwing, limbSwingAmount, ageInTicks);
        } finally {
            this.tacznpcfire$mainHandScope.restore(entity);
        }
    }
}
