// Stand-in for SuperbWarfare (com.atsuishio.superbwarfare): GunShootGoal, the AI goal with which a
// mob holding a gun of this mod shoots its target.
package com.atsuishio.superbwarfare.entity.goal;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.item.gun.GunItem;

import net.minecraft.class_1308;
import net.minecraft.class_1352;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_243;

public class GunShootGoal extends class_1352 {
    private final class_1308 mob;

    public GunShootGoal(class_1308 mob) {
        this.mob = mob;
    }

    private GunData heldGun() {
        class_1799 stack = mob.method_6047();
        return stack.method_7909() instanceof GunItem ? GunData.from(stack) : null;
    }

    @Override
    public boolean method_6264() {
        class_1309 target = mob.method_5968();
        GunData data = heldGun();
        return target != null && target.method_5805() && data != null
                && (data.ammo.get() > 0 || data.countBackupAmmo(mob) > 0);
    }

    @Override
    public boolean method_6266() {
        return method_6264();
    }

    @Override
    public void method_6268() {
        class_1309 target = mob.method_5968();
        GunData data = heldGun();
        if (target == null || data == null) {
            return;
        }
        data.initialize();
        class_243 aim = new class_243(target.method_23317(), target.method_23318() + target.method_17682() * 0.5D,
                target.method_23321()).method_1020(mob.method_33571());
        if (data.canShoot(mob)) {
            data.shoot(mob, 1.5D, false, target.method_5667(), aim);
        }
        data.tick(mob, true);
        data.save();
    }
}
