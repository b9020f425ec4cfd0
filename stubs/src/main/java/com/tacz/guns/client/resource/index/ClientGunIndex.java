// Stand-in for TaCZ (com.tacz.guns): ClientGunIndex, one gun of the loaded gun packs as the client
// knows it: its type and its display.
package com.tacz.guns.client.resource.index;

import com.tacz.guns.client.resource.GunDisplayInstance;

public final class ClientGunIndex {
    private final String type;
    private final GunDisplayInstance display;

    public ClientGunIndex(String type, GunDisplayInstance display) {
        this.type = type;
        this.display = display;
    }

    public String getType() {
        return type;
    }

    public GunDisplayInstance getDisplay() {
        return display;
    }
}
