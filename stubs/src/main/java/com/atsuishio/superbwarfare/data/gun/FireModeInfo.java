// Stand-in for SuperbWarfare (com.atsuishio.superbwarfare): FireModeInfo, one fire mode a gun offers.
package com.atsuishio.superbwarfare.data.gun;

public final class FireModeInfo {
    public final FireMode mode;

    public FireModeInfo(FireMode mode) {
        this.mode = mode;
    }
}
