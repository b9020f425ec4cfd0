// Stand-in for TaCZ (com.tacz.guns): EntityKineticBullet. Each tick it flies one step along its
// motion; the first living thing (other than its shooter) on that step is hit: the hurt-by-gun
// event may change or cancel the damage, then the armour-ignoring share lands as one hurt and the
// rest as another. A block on the step stops it; it expires after a few seconds.
package com.tacz.guns.entity;

import cn.sh1rocu.tacz.api.LogicalSide;

import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.tacz.guns.resource.modifier.AttachmentCacheProperty;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1676;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3966;

public class EntityKineticBullet extends class_1676 {
    public static final class_1299<EntityKineticBullet> TYPE = class_1299.class_1300
            .<EntityKineticBullet>method_5903(EntityKineticBullet::new, class_1311.field_17715)
            .method_17687(0.0625F, 0.0625F).method_5901().method_5905("bullet");
    private float damage;
    private float armorIgnore;
    private float headshotMultiplier = 1.0F;

    public EntityKineticBullet(class_1299<? extends EntityKineticBullet> type, class_1937 level) {
        super(type, level);
    }

    public EntityKineticBullet(class_1937 level, class_1309 shooter, class_2960 gunId, AttachmentCacheProperty properties,
                               class_243 motion) {
        this(TYPE, level);
        method_7432(shooter);
        this.damage = properties.damage();
        this.armorIgnore = properties.armorIgnore();
        this.headshotMultiplier = properties.headshotMultiplier();
        class_243 eyes = shooter.method_33571();
        method_5814(eyes.field_1352, eyes.field_1351, eyes.field_1350);
        method_18799(motion);
    }

    @Override
    protected void method_7454(class_3966 hit) {
        class_1297 target = hit.method_17782();
        boolean headShot = target instanceof class_1309
                && hit.method_17784().field_1351 >= target.method_23318() + target.method_5751() - 0.25D;
        EntityHurtByGunEvent.Pre event = new EntityHurtByGunEvent.Pre(this, target, (class_1309) method_24921(), damage, headShot,
                headshotMultiplier, LogicalSide.SERVER);
        EntityHurtByGunEvent.PRE.invoker().onPre(event);
        if (event.isCanceled()) {
            return;
        }
        float amount = event.getAmount();
        float piercing = amount * Math.max(0.0F, Math.min(1.0F, armorIgnore));
        if (piercing > 0.0F) {
            hurtTarget(target, "bullet_ignore_armor", piercing);
        }
        if (amount - piercing > 0.0F) {
            hurtTarget(target, "bullet", amount - piercing);
        }
    }
}
