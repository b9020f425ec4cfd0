// Stand-in for TaCZ (com.tacz.guns): ReloadState and its kinds.
package com.tacz.guns.api.entity;

public final class ReloadState {
    public enum StateType {
        NOT_RELOADING,
        EMPTY_RELOADING,
        TACTICAL_RELOADING;

        public boolean isReloading() {
            return this != NOT_RELOADING;
        }
    }
}
