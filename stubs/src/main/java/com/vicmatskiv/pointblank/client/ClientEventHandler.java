// Stand-in for PointBlank 1.x (com.vicmatskiv.pointblank): ClientEventHandler, here only the living
// entity whose gun the client is drawing now (null between draws).
package com.vicmatskiv.pointblank.client;

import net.minecraft.class_1309;

public final class ClientEventHandler {
    private static class_1309 currentEntityLiving;

    public static class_1309 getCurrentEntityLiving() {
        return currentEntityLiving;
    }
}
