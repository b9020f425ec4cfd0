// Stand-in for TaCZ (com.tacz.guns): ClientGunIndex, one gun of the loaded gun packs as the client
// knows it: its display.
package com.tacz.guns.client.resource.index;

import com.tacz.guns.client.resource.GunDisplayInstance;

public final class ClientGunIndex {
    private final GunDisplayInstance display;

    public ClientGunIndex(GunDisplayInstance display) {
        this.display = display;
    }

    public GunDisplayInstance getDisplay() {
        return display;
    }
}
