// Stand-in for TaCZ (com.tacz.guns): ModernKineticGunItem, the one item every pack gun is; the
// gun id and its state live in the stack's custom data.
package com.tacz.guns.item;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.index.CommonGunIndex;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/**
 * Stores a gun's id, rounds, chambered round, fire mode and dummy reserve under keys in the
 * stack's custom data, while the rate and the listed fire modes come from the loaded gun index;
 * each count setter clamps at zero, and a missing id reads as null.
 */
public class ModernKineticGunItem extends class_1792 implements IGun {
    private static final String GUN_ID = "gun_id";
    private static final String AMMO = "ammo";
    private static final String BARREL = "barrel";
    private static final String FIRE_MODE = "fire_mode";
    private static final String DUMMY_AMMO = "dummy_ammo";
    private static final String MAX_DUMMY_AMMO = "max_dummy_ammo";

    public ModernKineticGunItem() {
        super(new class_1792.class_1793().method_7889(1));
    }

    private static class_2487 tag(class_1799 stack) {
        return stack.method_57825(class_9334.field_49628, class_9279.field_49302).method_57461();
    }

    private static void edit(class_1799 stack, Consumer<class_2487> editor) {
        class_9279.method_57452(class_9334.field_49628, stack, editor);
    }

    @Override
    public class_2960 getGunId(class_1799 stack) {
        String id = tag(stack).method_10558(GUN_ID);
        return id.isEmpty() ? null : class_2960.method_12829(id);
    }

    @Override
    public void setGunId(class_1799 stack, class_2960 gunId) {
        edit(stack, tag -> tag.method_10582(GUN_ID, String.valueOf(gunId)));
    }

    @Override
    public int getRPM(class_1799 stack) {
        return TimelessAPI.getCommonGunIndex(getGunId(stack))
                .map(index -> index.getGunData().getRoundsPerMinute()).orElse(0);
    }

    /** The stored mode, else the first mode the gun lists; UNKNOWN for an unknown gun. */
    @Override
    public FireMode getFireMode(class_1799 stack) {
        String stored = tag(stack).method_10558(FIRE_MODE);
        if (!stored.isEmpty()) {
            try {
                return FireMode.valueOf(stored);
            } catch (IllegalArgumentException ignored) {
                return FireMode.UNKNOWN;
            }
        }
        List<FireMode> modes = TimelessAPI.getCommonGunIndex(getGunId(stack))
                .map(CommonGunIndex::getGunData).map(data -> data.getFireModeSet()).orElse(List.of());
        return modes.isEmpty() ? FireMode.UNKNOWN : modes.get(0);
    }

    @Override
    public void setFireMode(class_1799 stack, FireMode fireMode) {
        edit(stack, tag -> tag.method_10582(FIRE_MODE, fireMode.name()));
    }

    @Override
    public int getCurrentAmmoCount(class_1799 stack) {
        return tag(stack).method_10550(AMMO);
    }

    @Override
    public void setCurrentAmmoCount(class_1799 stack, int ammoCount) {
        edit(stack, tag -> tag.method_10569(AMMO, Math.max(0, ammoCount)));
    }

    @Override
    public boolean hasBulletInBarrel(class_1799 stack) {
        return tag(stack).method_10577(BARREL);
    }

    @Override
    public void setBulletInBarrel(class_1799 stack, boolean bulletInBarrel) {
        edit(stack, tag -> tag.method_10556(BARREL, bulletInBarrel));
    }

    /** Pack guns here need no ammo items: a reload fills up, or draws on the dummy reserve. */
    @Override
    public boolean useInventoryAmmo(class_1799 stack) {
        return false;
    }

    @Override
    public boolean useDummyAmmo(class_1799 stack) {
        return tag(stack).method_10545(DUMMY_AMMO);
    }

    @Override
    public int getDummyAmmoAmount(class_1799 stack) {
        return tag(stack).method_10550(DUMMY_AMMO);
    }

    @Override
    public void setDummyAmmoAmount(class_1799 stack, int amount) {
        edit(stack, tag -> tag.method_10569(DUMMY_AMMO, Math.max(0, amount)));
    }

    @Override
    public int getMaxDummyAmmoAmount(class_1799 stack) {
        return tag(stack).method_10550(MAX_DUMMY_AMMO);
    }

    @Override
    public void setMaxDummyAmmoAmount(class_1799 stack, int amount) {
        edit(stack, tag -> tag.method_10569(MAX_DUMMY_AMMO, Math.max(0, amount)));
    }
}
