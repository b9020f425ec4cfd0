package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tacz.guns.api.item.builder.GunItemBuilder;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import noppes.npcs.CustomNpcs;
import noppes.npcs.entity.EntityCustomNpc;

import org.junit.jupiter.api.Test;

/** J13: an NPC given a gun and a target through the editor's save fights on its own. */
class ManagedNpcCombatTest {
    @Test
    void npcAcquiresFiresReloadsAndKills() throws InterruptedException {
        MinecraftServer server = ModStart.server();
        class_3218 level = server.method_30002();
        class_3222 player = server.addPlayer("Commander");
        player.field_13974.method_30118(class_1934.field_9220);
        class_1799 gun = GunItemBuilder.create().setId(class_2960.method_60655("tacz", "standin_rifle"))
                .setCount(1).setAmmoCount(3).setAmmoInBarrel(false).build(server.method_30611());
        player.method_31548().method_5447(0, gun);
        EntityCustomNpc shooter = CustomNpcs.CUSTOM_NPC.method_5883(level);
        shooter.method_5808(0.5D, 0.0D, 0.5D, -90.0F, 0.0F);
        level.method_8649(shooter);
        EntityCustomNpc foe = CustomNpcs.CUSTOM_NPC_ALEX.method_5883(level);
        foe.method_5808(8.5D, 0.0D, 0.5D, 90.0F, 0.0F);
        level.method_8649(foe);

        TaczNpcFirePolicySnapshot snapshot = TaczNpcFirePolicyStore.loadForUi(shooter);
        snapshot.taczFireNpc = true;
        snapshot.enabled = true;
        snapshot.stance = 1;
        snapshot.targetEntityIds = List.of("customnpcs:customnpcalex");
        snapshot.detectToCombatMs = 0L;
        snapshot.engagementMode = 0;
        snapshot.coverEnabled = false;
        snapshot.supplyAmmo = true;
        snapshot.ammoStock = 6;
        snapshot.reloadDurationMs = 100L;
        TaczNpcFireConfigNetworkService.save(player, shooter.method_5628(), snapshot, 0, -1);

        try (ClientCapture client = new ClientCapture(player)) {
            for (int tick = 0; tick < 200 && foe.method_5805(); tick++) {
                server.tick();
                Thread.sleep(20L);
            }
            assertFalse(foe.method_5805(), "the target survived");
            assertFalse(client.received("AimSignalPacket").isEmpty(), "no aim signal");
            assertFalse(client.received("ReloadSignalPacket").isEmpty(), "no reload signal");
            assertTrue(TaczNpcFirePolicyStore.readInt(shooter, TaczNpcFirePolicyStore.KEY_AMMO_STOCK, 6) < 6,
                    "the reload took nothing from the stock");
        }
    }
}
