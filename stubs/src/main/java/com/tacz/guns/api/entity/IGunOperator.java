// Stand-in for TaCZ (com.tacz.guns): IGunOperator, the shooter side of every living entity (added
// to class_1309 by this stand-in's LivingEntityMixin).
package com.tacz.guns.api.entity;

import com.tacz.guns.entity.shooter.ShooterDataHolder;
import com.tacz.guns.resource.modifier.AttachmentCacheProperty;

import java.util.function.Supplier;

import net.minecraft.class_1309;
import net.minecraft.class_1799;

public interface IGunOperator {
    static IGunOperator fromLivingEntity(class_1309 entity) {
        return (IGunOperator) entity;
    }

    ShooterDataHolder getDataHolder();

    AttachmentCacheProperty getCacheProperty();

    void updateCacheProperty(AttachmentCacheProperty cacheProperty);

    void initialData();

    void draw(Supplier<class_1799> gunItemSupplier);

    void aim(boolean isAim);

    float getSynAimingProgress();

    void bolt();

    void reload();

    void cancelReload();

    ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw, long timestamp);

    /** A charged shot; guns without a charge mechanism fire as usual. */
    ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw, long timestamp, float charge);
}
