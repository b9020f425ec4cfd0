package net.lorvifen.tacznpcfire;

import com.tacz.guns.api.item.builder.GunItemBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import noppes.npcs.CustomNpcs;
import noppes.npcs.entity.EntityCustomNpc;

/**
 * A patch of the stand-in server's level for one test: NPCs configured through the editor's save,
 * a creative player who does the saving, and the server ticked in real time (the combat runtime
 * times shots and reloads in milliseconds). Each fixture works far from the others and discards
 * what it spawned.
 */
final class CombatFixture implements AutoCloseable {
    private static int nextArea;

    final MinecraftServer server = ModStart.server();
    final class_3218 level = server.method_30002();
    final double originX = 1000.0D * ++nextArea;
    final class_3222 player;
    private final List<class_1297> spawned = new ArrayList<>();

    CombatFixture() {
        player = server.addPlayer("Editor" + nextArea);
        player.field_13974.method_30118(class_1934.field_9220);
        player.method_5808(originX + 0.5D, 0.0D, 20.5D, 0.0F, 0.0F);
        spawned.add(player);
    }

    class_1799 rifle(int loadedRounds) {
        return gun("standin_rifle", loadedRounds);
    }

    /** A TaCZ pistol, the only kind a second hand may carry. */
    class_1799 pistol(int loadedRounds) {
        return gun("standin_pistol", loadedRounds);
    }

    private class_1799 gun(String id, int loadedRounds) {
        return GunItemBuilder.create().setId(class_2960.method_60655("tacz", id))
                .setCount(1).setAmmoCount(loadedRounds).setAmmoInBarrel(false).build(server.method_30611());
    }

    /** An NPC facing east (+x), where the tests put its targets. */
    EntityCustomNpc npc(boolean alex, double x, double z) {
        EntityCustomNpc npc = (alex ? CustomNpcs.CUSTOM_NPC_ALEX : CustomNpcs.CUSTOM_NPC).method_5883(level);
        npc.method_5808(originX + x, 0.0D, z, -90.0F, 0.0F);
        level.method_8649(npc);
        spawned.add(npc);
        return npc;
    }

    /**
     * Saves a managed policy for the NPC as the editor does: the gun from the player's first
     * slot, the melee weapon (if any) from the second, targets of type "customnpcs:customnpcalex".
     */
    void manage(EntityCustomNpc npc, class_1799 gun, class_1799 melee, Consumer<TaczNpcFirePolicySnapshot> settings) {
        player.method_31548().method_5447(0, gun);
        player.method_31548().method_5447(1, melee);
        TaczNpcFirePolicySnapshot snapshot = TaczNpcFirePolicyStore.loadForUi(npc);
        snapshot.taczFireNpc = true;
        snapshot.enabled = true;
        snapshot.stance = 1;
        snapshot.targetEntityIds = List.of("customnpcs:customnpcalex");
        snapshot.detectToCombatMs = 0L;
        snapshot.engagementMode = 0;
        snapshot.coverEnabled = false;
        snapshot.supplyAmmo = true;
        snapshot.reloadDurationMs = 100L;
        settings.accept(snapshot);
        TaczNpcFireConfigNetworkService.save(player, npc.method_5628(), snapshot, gun.method_7960() ? -1 : 0,
                melee.method_7960() ? -1 : 1);
    }

    /** Ticks until the condition holds or the ticks run out; pinned entities keep their place. */
    void tickUntil(int maxTicks, java.util.function.BooleanSupplier done, EntityCustomNpc... pinned) {
        double[][] places = new double[pinned.length][];
        for (int i = 0; i < pinned.length; i++) {
            places[i] = new double[] {pinned[i].method_23317(), pinned[i].method_23318(), pinned[i].method_23321(),
                    pinned[i].method_36454()};
        }
        for (int tick = 0; tick < maxTicks && !done.getAsBoolean(); tick++) {
            for (int i = 0; i < pinned.length; i++) {
                pinned[i].method_5808(places[i][0], places[i][1], places[i][2], (float) places[i][3], 0.0F);
            }
            server.tick();
            try {
                Thread.sleep(20L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Override
    public void close() {
        for (class_1297 entity : spawned) {
            if (!(entity instanceof class_3222)) {
                entity.method_31472();
            }
        }
        server.tick();
    }
}
