// Stand-in for TaCZ (com.tacz.guns): MuzzleFlashRender, the flash at a gun's muzzle. A shot of the
// local player (isSelf) or of another entity starts a short flash; render draws it while it lasts,
// for the entity whose gun is being drawn (ThirdPersonMuzzleParticleManager.currentEntity).
package com.tacz.guns.client.model.functional;

import com.tacz.guns.client.particle.ThirdPersonMuzzleParticleManager;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_811;

public class MuzzleFlashRender {
    private static final long FLASH_MS = 50L;
    private static final Map<class_1309, Long> ENTITY_FLASH_UNTIL = new WeakHashMap<>();
    private static long selfFlashUntil;

    public static boolean isSelf;

    private int flashesDrawn;

    public static void onShoot() {
        if (isSelf) {
            selfFlashUntil = System.currentTimeMillis() + FLASH_MS;
        }
    }

    public static void onEntityShoot(class_1309 shooter) {
        if (shooter != null) {
            ENTITY_FLASH_UNTIL.put(shooter, System.currentTimeMillis() + FLASH_MS);
        }
    }

    /** Draws the flash of the entity being drawn (or of the local player) while it lasts. */
    public void render(class_4587 poseStack, class_4588 buffer, class_811 context, int light, int overlay,
                       class_4597 bufferSource) {
        class_1309 entity = ThirdPersonMuzzleParticleManager.currentEntity;
        long now = System.currentTimeMillis();
        Long until = entity == null ? null : ENTITY_FLASH_UNTIL.get(entity);
        boolean flashing = until != null ? now < until : isSelf && now < selfFlashUntil;
        if (flashing) {
            flashesDrawn++;
        }
    }

    public int flashesDrawn() {
        return flashesDrawn;
    }
}
