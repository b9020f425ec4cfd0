package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import noppes.npcs.CustomNpcs;
import noppes.npcs.entity.EntityCustomNpc;

import org.junit.jupiter.api.Test;

/** J6, server half: the wand on an NPC is taken by the mod, and the editor request is answered. */
class ConfiguratorInteractionTest {
    @Test
    void wandOnNpcIsConsumedAndTheClientGetsTheEditor() {
        MinecraftServer server = ModStart.server();
        class_3218 level = server.method_30002();
        class_3222 player = server.addPlayer("WandUser");
        player.field_13974.method_30118(class_1934.field_9220);
        player.method_6122(class_1268.field_5808, new class_1799(TaczNpcFireItems.CONFIGURATOR_WAND.get()));
        EntityCustomNpc npc = CustomNpcs.CUSTOM_NPC.method_5883(level);
        npc.method_5808(2.5D, 0.0D, 0.5D, 0.0F, 0.0F);
        level.method_8649(npc);

        class_1269 result = UseEntityCallback.EVENT.invoker().interact(player, level, class_1268.field_5808, npc, null);
        assertEquals(class_1269.field_21466, result);

        try (ClientCapture client = new ClientCapture(player)) {
            TaczNpcFireNetwork.requestConfig(npc.method_5628());
            List<Object> opened = client.received("OpenConfigPacket");
            assertEquals(1, opened.size());
            assertEquals(npc.method_5628(), (int) ClientCapture.field(opened.get(0), "entityId"));
        }
    }

    /** Without the wand in hand the NPC's own interaction runs. */
    @Test
    void emptyHandOnNpcIsLeftToTheNpc() {
        MinecraftServer server = ModStart.server();
        class_3218 level = server.method_30002();
        class_3222 player = server.addPlayer("BareHand");
        EntityCustomNpc npc = CustomNpcs.CUSTOM_NPC.method_5883(level);
        level.method_8649(npc);

        assertTrue(UseEntityCallback.EVENT.invoker().interact(player, level, class_1268.field_5808, npc, null)
                == class_1269.field_5811);
    }
}
