// Stand-in for SuperbWarfare (com.atsuishio.superbwarfare): GunItem, a gun item with its properties
// and fire modes; the per-stack state is kept by GunData.
package com.atsuishio.superbwarfare.item.gun;

import com.atsuishio.superbwarfare.data.gun.FireMode;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;

import java.util.List;
import java.util.Map;

import net.minecraft.class_1792;

public class GunItem extends class_1792 {
    private final Map<GunProp<?>, Object> properties;
    private final List<FireMode> fireModes;

    public GunItem(Map<GunProp<?>, Object> properties, List<FireMode> fireModes) {
        super(new class_1792.class_1793().method_7889(1));
        this.properties = Map.copyOf(properties);
        this.fireModes = List.copyOf(fireModes);
    }

    @SuppressWarnings("unchecked")
    public <T> T property(GunProp<T> prop) {
        return (T) properties.getOrDefault(prop, prop.defaultValue());
    }

    public List<FireMode> fireModes() {
        return fireModes;
    }

    /** Guns that fire through their own procedure (not the common shot) say so here; these do not. */
    public boolean useSpecialFireProcedure(GunData data) {
        return false;
    }

    /** A gun that can only be swung; these all shoot. */
    public boolean isMeleeOnly() {
        return false;
    }
}
