// Stand-in for Fabric API: PlayerLookup, the players that see an entity. The stand-in server
// shows every entity to each player in its level.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class PlayerLookup {
    public static Collection<class_3222> tracking(class_1297 entity) {
        MinecraftServer server = entity.method_5682();
        List<class_3222> players = new ArrayList<>();
        if (server == null) {
            return players;
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player != entity && player.method_37908() == entity.method_37908()) {
                players.add(player);
            }
        }
        return players;
    }
}
