// Stand-in for SuperbWarfare (com.atsuishio.superbwarfare): FireMode of a gun.
package com.atsuishio.superbwarfare.data.gun;

public enum FireMode {
    SEMI,
    BURST,
    AUTO
}
