package net.lorvifen.warfare.fabric.mixin;

import net.lorvifen.tacznpcfire.client.NpcMuzzleFlashClient;
import net.lorvifen.tacznpcfire.compat.pointblank.PointBlankCompatBootstrap;
import net.lorvifen.tacznpcfire.compat.pointblank.client.PointBlankNpcGunRenderContext;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbWarfareCompatBootstrap;
import net.lorvifen.tacznpcfire.compat.superbwarfare.client.SuperbNpcGunRenderContext;
import net.lorvifen.tacznpcfire.weapon.ManagedGunAdapter;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_759;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Opens the NPC gun render scopes around each item drawn in an entity's hand and closes them in
 * reverse order. The PointBlank and SuperbWarfare contexts run only with their gun mod active.
 */
@Mixin(class_759.class)
public abstract class HeldItemRenderScopesMixin {
    @Inject(method = "method_3233", at = @At("HEAD"))
    private void lorvifenWarfare$begin(class_1309 entity, class_1799 stack, class_811 context, boolean leftHanded,
                                       class_4587 pose, class_4597 buffers, int light, CallbackInfo callback) {
        NpcMuzzleFlashClient.beginItemRender(entity, stack, context);
        if(lorvifenWarfare$pointBlank())PointBlankNpcGunRenderContext.begin(entity, stack);
        if(SuperbWarfareCompatBootstrap.available())SuperbNpcGunRenderContext.begin(entity, stack);
    }

    @Inject(method = "method_3233", at = @At("RETURN"))
    private void lorvifenWarfare$end(class_1309 entity, class_1799 stack, class_811 context, boolean leftHanded,
                                     class_4587 pose, class_4597 buffers, int light, CallbackInfo callback) {
        if(SuperbWarfareCompatBootstrap.available())SuperbNpcGunRenderContext.end();
        if(lorvifenWarfare$pointBlank())PointBlankNpcGunRenderContext.end();
        NpcMuzzleFlashClient.endItemRender();
    }

    /** The PointBlank context checks the 2.x gun type, so it runs only with that adapter. */
    @Unique
    private static boolean lorvifenWarfare$pointBlank() {
        ManagedGunAdapter adapter = PointBlankCompatBootstrap.adapter();
        return adapter.available() && "pointblank-2.1.0".equals(adapter.abiVersion());
    }
}
