// Stand-in for SuperbWarfare (com.atsuishio.superbwarfare): GunType, the kind of a gun.
package com.atsuishio.superbwarfare.data.gun;

public enum GunType {
    HANDGUN,
    SMG,
    RIFLE,
    SNIPER,
    SHOTGUN,
    MACHINE_GUN,
    DIRECT_LAUNCHER,
    CURVED_LAUNCHER,
    SPECIAL
}
