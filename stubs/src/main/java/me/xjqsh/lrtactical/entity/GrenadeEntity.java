// Stand-in for LR Tactical (me.xjqsh.lrtactical): GrenadeEntity, a thrown grenade. It flies under
// gravity with a little air drag, stops on the first block in its way (lying still once it lands
// on a top face, sliding down when it meets a side), and when its fuse (life, in ticks) runs out
// it is gone: a damaging throwable then explodes through the game's explosion with its radius,
// breaking blocks only when set to; a damage handed to it first hurts every living thing within
// the blast's reach by that much, less with distance.
package me.xjqsh.lrtactical.entity;

import me.xjqsh.lrtactical.api.ThrowableIndex;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public class GrenadeEntity extends class_1676 {
    public static final class_1299<GrenadeEntity> TYPE = class_1299.class_1300
            .<GrenadeEntity>method_5903(GrenadeEntity::new, class_1311.field_17715)
            .method_17687(0.25F, 0.25F).method_5905("grenade");
    private static final double GRAVITY = 0.05D;
    private static final double DRAG = 0.99D;

    private ThrowableIndex index;
    private class_1799 item = class_1799.field_8037;
    private int life = 60;
    private boolean destroyBlocks;
    private float damage = -1.0F;
    private boolean landed;

    public GrenadeEntity(class_1299<? extends GrenadeEntity> type, class_1937 level) {
        super(type, level);
    }

    public GrenadeEntity(class_1309 thrower, ThrowableIndex index) {
        this(TYPE, thrower.method_37908());
        this.index = index;
        method_7432(thrower);
        class_243 eyes = thrower.method_33571();
        method_5814(eyes.field_1352, eyes.field_1351, eyes.field_1350);
    }

    public void setItem(class_1799 stack) {
        this.item = stack == null ? class_1799.field_8037 : stack.method_7972();
    }

    public class_1799 getItem() {
        return item;
    }

    /** The fuse in ticks. */
    public void setLife(int life) {
        this.life = life;
    }

    public int getLife() {
        return life;
    }

    public void setDestroyBlocks(boolean destroyBlocks) {
        this.destroyBlocks = destroyBlocks;
    }

    /** The blast damage at the centre; a damaging throwable's own damage when never set. */
    public void setDamage(float damage) {
        this.damage = damage;
    }

    /** Sets off along the motion (x, y, z), in blocks per tick. */
    public void shoot(double x, double y, double z) {
        method_18799(new class_243(x, y, z));
        landed = false;
    }

    @Override
    public boolean method_24828() {
        return landed;
    }

    @Override
    public void method_5773() {
        class_1937 level = method_37908();
        if (!landed) {
            class_243 motion = method_18798().method_1031(0.0D, -GRAVITY, 0.0D);
            class_243 start = method_19538();
            class_243 end = start.method_1019(motion);
            class_3965 block = level.method_17742(new class_3959(start, end, class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348, this));
            if (block.method_17783() == class_239.class_240.field_1333) {
                motion = motion.method_1021(DRAG);
            } else if (block.method_17780() == class_2350.field_11036) {
                end = block.method_17784();
                motion = class_243.field_1353;
                landed = true;
            } else {
                end = start.method_1019(block.method_17784().method_1020(start).method_1021(0.9D));
                motion = new class_243(0.0D, Math.min(0.0D, motion.field_1351), 0.0D);
            }
            method_5814(end.field_1352, end.field_1351, end.field_1350);
            method_18799(motion);
        }
        if (!level.field_9236 && --life <= 0) {
            detonate(level);
        }
    }

    private void detonate(class_1937 level) {
        method_31472();
        if (index == null || index.getDamage() <= 0.0F) {
            return;
        }
        double x = method_23317();
        double y = method_23318();
        double z = method_23321();
        if (damage >= 0.0F) {
            double reach = index.getRadius() * 2.0D;
            class_238 area = new class_238(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach);
            for (class_1309 living : level.method_18467(class_1309.class, area, class_1297::method_5805)) {
                double closeness = 1.0D - Math.sqrt(living.method_5649(x, y, z)) / reach;
                if (closeness > 0.0D) {
                    living.method_5643(level.method_48963().method_48819(this, method_24921()), (float) (damage * closeness));
                }
            }
        }
        level.method_8537(this, x, y, z, index.getRadius(), false,
                destroyBlocks ? class_1937.class_7867.field_40889 : class_1937.class_7867.field_40888);
    }
}
