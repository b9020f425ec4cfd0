// Stand-in for TaCZ (com.tacz.guns): ShootResult, the answer of a shooter to one trigger pull.
package com.tacz.guns.api.entity;

public enum ShootResult {
    SUCCESS,
    UNKNOWN_FAIL,
    COOL_DOWN,
    NO_AMMO,
    NEED_BOLT,
    IS_RELOADING,
    IS_DRAWING,
    IS_BOLTING,
    IS_SPRINTING
}
