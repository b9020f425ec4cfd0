// Stand-in for SuperbWarfare (com.atsuishio.superbwarfare): GunGeoItem, a gun drawn with a geo model.
package com.atsuishio.superbwarfare.item.gun;

import com.atsuishio.superbwarfare.data.gun.FireMode;
import com.atsuishio.superbwarfare.data.gun.GunProp;

import java.util.List;
import java.util.Map;

public class GunGeoItem extends GunItem {
    public GunGeoItem(Map<GunProp<?>, Object> properties, List<FireMode> fireModes) {
        super(properties, fireModes);
    }
}
