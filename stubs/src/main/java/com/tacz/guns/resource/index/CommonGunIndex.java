// Stand-in for TaCZ (com.tacz.guns): CommonGunIndex, one gun of the loaded gun packs (both sides).
package com.tacz.guns.resource.index;

import com.tacz.guns.resource.pojo.data.gun.GunData;

public final class CommonGunIndex {
    private final String type;
    private final GunData gunData;

    public CommonGunIndex(String type, GunData gunData) {
        this.type = type;
        this.gunData = gunData;
    }

    /** The gun's type name, e.g. "rifle" or "pistol". */
    public String getType() {
        return type;
    }

    public GunData getGunData() {
        return gunData;
    }
}
