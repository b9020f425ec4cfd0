// Stand-in for Better Combat: the mod's client start, which reads the attack and pose animations.
package net.bettercombat.client;

import net.bettercombat.client.animation.AnimationRegistry;
import net.fabricmc.api.ClientModInitializer;

public final class BetterCombatClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        AnimationRegistry.load();
    }
}
