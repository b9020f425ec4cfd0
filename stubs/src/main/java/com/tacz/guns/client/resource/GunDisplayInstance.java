// Stand-in for TaCZ (com.tacz.guns): GunDisplayInstance, how a gun shows on the client; here only
// the third-person player-animator profile it names (null when it names none).
package com.tacz.guns.client.resource;

import net.minecraft.class_2960;

public final class GunDisplayInstance {
    private final class_2960 playerAnimator3rd;

    public GunDisplayInstance(class_2960 playerAnimator3rd) {
        this.playerAnimator3rd = playerAnimator3rd;
    }

    public class_2960 getPlayerAnimator3rd() {
        return playerAnimator3rd;
    }
}
