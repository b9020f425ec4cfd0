// Stand-in for PointBlank 2.x (mod.pbj): GunClientState, the live state of one gun (rounds per fire
// mode, the reload iteration), kept by id while it lives.
package mod.pbj.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mod.pbj.item.AmmoCount;
import mod.pbj.item.GunItem;

public class GunClientState {
    private static final Map<UUID, GunClientState> statesById = new ConcurrentHashMap<>();

    private final AmmoCount ammoCount = new AmmoCount();
    private int reloadIterationIndex;

    public GunClientState(UUID id, GunItem gunItem) {
        statesById.put(id, this);
    }
}
