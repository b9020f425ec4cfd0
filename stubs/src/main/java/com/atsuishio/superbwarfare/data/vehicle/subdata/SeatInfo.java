// Stand-in for SuperbWarfare (com.atsuishio.superbwarfare): SeatInfo, one seat of a vehicle: the
// weapons it works and whether it bans the hands, hides or encloses its passenger.
package com.atsuishio.superbwarfare.data.vehicle.subdata;

import java.util.List;

public final class SeatInfo {
    private final List<String> weapons;
    private final boolean banHand;
    private final boolean hidePassenger;
    private final Boolean enclosed;

    public SeatInfo(List<String> weapons, boolean banHand, boolean hidePassenger, Boolean enclosed) {
        this.weapons = List.copyOf(weapons);
        this.banHand = banHand;
        this.hidePassenger = hidePassenger;
        this.enclosed = enclosed;
    }

    public List<String> weapons() {
        return weapons;
    }

    public boolean getBanHand() {
        return banHand;
    }

    public boolean getHidePassenger() {
        return hidePassenger;
    }

    /** Null when the seat does not say. */
    public Boolean isEnclosed() {
        return enclosed;
    }
}
