// Stand-in for PointBlank 2.x (mod.pbj): AmmoCount, rounds loaded per fire mode.
package mod.pbj.item;

import java.util.HashMap;
import java.util.Map;

public final class AmmoCount {
    private final Map<String, Integer> counts = new HashMap<>();

    public void setAmmoCount(FireModeInstance mode, int count) {
        counts.put(mode.getName(), count);
    }

    public void incrementAmmoCount(FireModeInstance mode, int amount) {
        counts.merge(mode.getName(), amount, Integer::sum);
    }
}
