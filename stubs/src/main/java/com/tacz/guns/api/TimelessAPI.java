// Stand-in for TaCZ (com.tacz.guns): TimelessAPI, the look-up of the guns the loaded gun packs
// define. Packs (the built-in one of GunMod, or a test's) register their guns here.
package com.tacz.guns.api;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.index.ClientGunIndex;
import com.tacz.guns.resource.index.CommonGunIndex;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1799;
import net.minecraft.class_2960;

public final class TimelessAPI {
    private static final Map<class_2960, CommonGunIndex> COMMON_GUNS = new ConcurrentHashMap<>();
    private static final Map<class_2960, ClientGunIndex> CLIENT_GUNS = new ConcurrentHashMap<>();

    public static Optional<CommonGunIndex> getCommonGunIndex(class_2960 gunId) {
        return gunId == null ? Optional.empty() : Optional.ofNullable(COMMON_GUNS.get(gunId));
    }

    /** Adds or replaces a gun of a gun pack (the client learns it too, with this display). */
    public static void registerCommonGunIndex(class_2960 gunId, CommonGunIndex index, GunDisplayInstance display) {
        COMMON_GUNS.put(gunId, index);
        CLIENT_GUNS.put(gunId, new ClientGunIndex(display));
    }

    public static Set<Map.Entry<class_2960, ClientGunIndex>> getAllClientGunIndex() {
        return Map.copyOf(CLIENT_GUNS).entrySet();
    }

    public static Optional<GunDisplayInstance> getGunDisplay(class_1799 stack) {
        IGun gun = IGun.getIGunOrNull(stack);
        ClientGunIndex index = gun == null ? null : CLIENT_GUNS.get(gun.getGunId(stack));
        return index == null ? Optional.empty() : Optional.ofNullable(index.getDisplay());
    }
}
