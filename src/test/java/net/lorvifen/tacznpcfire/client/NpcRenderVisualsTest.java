/*
 * Checks what the client draws for managed NPCs holding guns. One test renders a rifle-holding NPC
 * before and after it is marked managed and sent an alert state, comparing the world text and the
 * right arm's pitch. The other gives both hands a pistol on the alex model, sends a dual-wield
 * state and reads the two arms' field_3675 rotation from that model. Each test spawns its NPC into
 * the joined player's level and removes it at the end.
 */
package net.lorvifen.tacznpcfire.client;

import static net.lorvifen.tacznpcfire.client.ClientSession.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tacz.guns.api.item.builder.GunItemBuilder;

import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicyStore;
import net.lorvifen.tacznpcfire.network.TaczNpcFireCombatPackets;
import net.minecraft.class_1268;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_572;
import net.minecraft.class_630;
import noppes.npcs.CustomNpcs;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.Test;

class NpcRenderVisualsTest {
    @Test
    void anAlertedManagedNpcShowsItsAlertIconAndTakesTheGunPoseWhenAFrameIsRendered() {
        class_3222 player = ClientSession.join("Lookout");
        class_3218 level = player.method_51469();
        EntityCustomNpc npc = new EntityCustomNpc(CustomNpcs.CUSTOM_NPC, level);
        npc.method_5814(player.method_23317() + 3, player.method_23318(), player.method_23321());
        npc.method_6122(class_1268.field_5808, GunItemBuilder.create().setId(class_2960.method_60655("tacz", "standin_rifle"))
                .setCount(1).build(ClientSession.server().method_30611()));
        level.method_8649(npc);
        // The arm part belongs to the renderer's model, so reading it after a frame shows the pose
        // that frame last set.
        class_630 rightArm = ((class_572<?>) client().method_1561().renderer(CustomNpcs.CUSTOM_NPC).method_4038()).field_3401;

        // A first frame while the NPC is still unmanaged gives the baseline pitch and must draw no
        // exclamation mark.
        client().method_1523(false);
        float idlePitch = rightArm.field_3654;
        assertFalse(client().field_1772.worldText().contains("!"));

        // The NPC is marked managed before alert state 3 is sent, so the next frame sees both.
        TaczNpcFirePolicyStore.setManaged(npc, true);
        TaczNpcFireNetwork.sendAlertIconState(npc, 3);
        client().method_1523(false);
        assertTrue(client().field_1772.worldText().contains("!"));
        assertNotEquals(idlePitch, rightArm.field_3654);
        // Removes the NPC once the checks pass; a failed assertion ends the test before this line.
        npc.method_31472();
    }

    @Test
    void twoPistolsArePosedAsAPairOnAnotherEntitysModel() {
        class_3222 player = ClientSession.join("Pairwatch");
        class_3218 level = player.method_51469();
        EntityCustomNpc npc = new EntityCustomNpc(CustomNpcs.CUSTOM_NPC, level);
        npc.method_5814(player.method_23317() - 3, player.method_23318(), player.method_23321());
        // Switching to the alex model means the arms are read from the CUSTOM_NPC_ALEX renderer,
        // not the default one.
        npc.display.setModel("customnpcs:customnpcalex");
        for (class_1268 hand : class_1268.values()) {
            npc.method_6122(hand, GunItemBuilder.create().setId(class_2960.method_60655("tacz", "standin_pistol"))
                    .setCount(1).build(ClientSession.server().method_30611()));
        }
        level.method_8649(npc);
        TaczNpcFirePolicyStore.setManaged(npc, true);
        // One frame is rendered after the NPC becomes managed and before the dual-wield state
        // arrives, and a second one after it.
        client().method_1523(false);
        TaczNpcFireCombatPackets.sendDualWieldState(npc, true);
        client().method_1523(false);

        class_572<?> alex = (class_572<?>) client().method_1561().renderer(CustomNpcs.CUSTOM_NPC_ALEX).method_4038();
        // The arms are mirrored, -0.11 and 0.11, and compared as exact floats.
        assertEquals(-0.11F, alex.field_3401.field_3675);
        assertEquals(0.11F, alex.field_27433.field_3675);
        npc.method_31472();
    }
}
