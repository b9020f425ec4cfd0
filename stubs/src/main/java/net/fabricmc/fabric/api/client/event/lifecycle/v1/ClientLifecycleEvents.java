// Stand-in for Fabric API: ClientLifecycleEvents, the client's start. Fired by the stand-in client.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

public final class ClientLifecycleEvents {
    public static final Event<ClientStarted> CLIENT_STARTED = new Event<>(listeners -> client -> {
        for (ClientStarted listener : listeners) {
            listener.onClientStarted(client);
        }
    });

    @FunctionalInterface
    public interface ClientStarted {
        void onClientStarted(class_310 client);
    }
}
