// Stand-in for TaCZ (com.tacz.guns): AttachmentPropertyManager, recomputes a shooter's cached gun
// properties when its gun (or the gun's attachments) change.
package com.tacz.guns.resource.modifier;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.item.IGun;

import net.minecraft.class_1309;
import net.minecraft.class_1799;

public final class AttachmentPropertyManager {
    public static void postChangeEvent(class_1309 shooter, class_1799 gunStack) {
        IGun gun = IGun.getIGunOrNull(gunStack);
        AttachmentCacheProperty cache = gun == null ? null : TimelessAPI.getCommonGunIndex(gun.getGunId(gunStack))
                .map(index -> new AttachmentCacheProperty(index.getGunData())).orElse(null);
        IGunOperator.fromLivingEntity(shooter).updateCacheProperty(cache);
    }
}
