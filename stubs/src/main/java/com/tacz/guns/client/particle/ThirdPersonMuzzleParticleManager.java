// Stand-in for TaCZ (com.tacz.guns): ThirdPersonMuzzleParticleManager, the muzzle smoke seen on
// other entities' guns: a shot starts a puff at the entity that lasts a few ticks. currentEntity is
// the entity whose gun is being drawn.
package com.tacz.guns.client.particle;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_1799;

public final class ThirdPersonMuzzleParticleManager {
    private static final long PUFF_MS = 250L;
    private static final Map<class_1309, Long> PUFF_UNTIL = new WeakHashMap<>();

    public static class_1309 currentEntity;

    private ThirdPersonMuzzleParticleManager() {
    }

    public static void onShoot(class_1309 shooter, class_1799 gunStack) {
        if (shooter != null && gunStack != null && !gunStack.method_7960()) {
            PUFF_UNTIL.put(shooter, System.currentTimeMillis() + PUFF_MS);
        }
    }

    /** True while the entity's last shot still smokes. */
    public static boolean isSmoking(class_1309 entity) {
        Long until = PUFF_UNTIL.get(entity);
        return until != null && System.currentTimeMillis() < until;
    }
}
