// Stand-in for TaCZ (com.tacz.guns): GunMod, the mod's start: registers the gun item and the bullet
// entity type, and loads the built-in gun pack (a rifle and a pistol).
package com.tacz.guns;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.item.ModernKineticGunItem;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class GunMod implements ModInitializer {
    public static final String MOD_ID = "tacz";
    public static final ModernKineticGunItem GUN_ITEM = new ModernKineticGunItem();
    private static boolean registered;

    @Override
    public void onInitialize() {
        register();
    }

    /** Registers once; later calls do nothing. */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        class_2378.method_10230(class_7923.field_41178, class_2960.method_60655(MOD_ID, "modern_kinetic_gun"), GUN_ITEM);
        class_2378.method_10230(class_7923.field_41177, class_2960.method_60655(MOD_ID, "bullet"), EntityKineticBullet.TYPE);
        // This stub defines these two guns in code, whereas TaCZ reads its guns from gun pack data
        // files.
        TimelessAPI.registerCommonGunIndex(class_2960.method_60655(MOD_ID, "standin_rifle"), new CommonGunIndex("rifle",
                new GunData(30, 600, 0.25F, GunData.Bolt.CLOSED_BOLT, List.of(FireMode.AUTO, FireMode.SEMI),
                        new GunData.ReloadData(new GunData.ReloadTime(2.5F, 2.0F), new GunData.ReloadTime(2.8F, 2.3F)),
                        5.0F, 0.2F, 2.0F, 10.0F, 1)), new GunDisplayInstance(null));
        TimelessAPI.registerCommonGunIndex(class_2960.method_60655(MOD_ID, "standin_pistol"), new CommonGunIndex("pistol",
                new GunData(12, 400, 0.2F, GunData.Bolt.CLOSED_BOLT, List.of(FireMode.SEMI),
                        new GunData.ReloadData(new GunData.ReloadTime(1.8F, 1.5F), new GunData.ReloadTime(2.0F, 1.7F)),
                        4.0F, 0.0F, 1.5F, 8.0F, 1)), new GunDisplayInstance(null));
    }
}
