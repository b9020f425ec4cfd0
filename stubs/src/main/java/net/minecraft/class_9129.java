// Stand-in for Minecraft (intermediary names): RegistryFriendlyByteBuf (class_9129), a
// FriendlyByteBuf that also carries the registry access codecs resolve ids with.
package net.minecraft;

import io.netty.buffer.ByteBuf;

public class class_9129 extends class_2540 {
    private final class_5455 registryAccess;

    public class_9129(ByteBuf source, class_5455 registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }

    public class_5455 method_56349() {
        return registryAccess;
    }
}
