// Stand-in for TaCZ (com.tacz.guns): IGun, the item side of a gun: which gun a stack is and the
// state it carries (magazine, chambered round, fire mode, dummy ammo reserve).
package com.tacz.guns.api.item;

import com.tacz.guns.api.item.gun.FireMode;

import net.minecraft.class_1799;
import net.minecraft.class_2960;

public interface IGun {
    /** The gun behind a stack, or null when the stack is no gun. */
    static IGun getIGunOrNull(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        return stack.method_7909() instanceof IGun gun ? gun : null;
    }

    class_2960 getGunId(class_1799 stack);

    void setGunId(class_1799 stack, class_2960 gunId);

    int getRPM(class_1799 stack);

    FireMode getFireMode(class_1799 stack);

    void setFireMode(class_1799 stack, FireMode fireMode);

    int getCurrentAmmoCount(class_1799 stack);

    void setCurrentAmmoCount(class_1799 stack, int ammoCount);

    boolean hasBulletInBarrel(class_1799 stack);

    void setBulletInBarrel(class_1799 stack, boolean bulletInBarrel);

    /** True when reloads take ammo items from the holder's inventory. */
    boolean useInventoryAmmo(class_1799 stack);

    /** True when the stack carries a dummy ammo reserve that reloads draw from instead. */
    boolean useDummyAmmo(class_1799 stack);

    int getDummyAmmoAmount(class_1799 stack);

    void setDummyAmmoAmount(class_1799 stack, int amount);

    int getMaxDummyAmmoAmount(class_1799 stack);

    void setMaxDummyAmmoAmount(class_1799 stack, int amount);
}
