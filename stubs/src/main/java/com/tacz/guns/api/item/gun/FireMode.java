// Stand-in for TaCZ (com.tacz.guns): FireMode of a gun.
package com.tacz.guns.api.item.gun;

public enum FireMode {
    AUTO,
    SEMI,
    BURST,
    UNKNOWN
}
