/*
 * Drives the NPC policy editor as a player would: using the configurator wand on a spawned custom
 * NPC, requesting the editor, and saving a changed policy with a weapon slot. The server's use
 * callback, the client's config request and save, and the managed-state reply are each checked.
 * The refusals for a non-creative player and for an entity id the server does not resolve to a
 * supported NPC are checked too.
 */
package net.lorvifen.tacznpcfire.network;

import static net.lorvifen.tacznpcfire.network.NetworkSession.field;
import static net.lorvifen.tacznpcfire.network.NetworkSession.receivedOnce;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tacz.guns.api.item.builder.GunItemBuilder;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.lorvifen.tacznpcfire.TaczNpcFireItems;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicyStore;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import noppes.npcs.CustomNpcs;
import noppes.npcs.entity.EntityCustomNpc;

import org.junit.jupiter.api.Test;

/** The policy editor over the channel: the wand on an NPC, the editor's request and save, as the client sends them. */
class TaczNpcFireConfigPacketsTest {
    /**
     * An id the last test expects the server to report as unmanaged and refuse to edit.
     */
    private static final int UNKNOWN_ENTITY_ID = 987_654;

    private static EntityCustomNpc npc(class_3222 player) {
        class_3218 level = player.method_51469();
        EntityCustomNpc npc = CustomNpcs.CUSTOM_NPC.method_5883(level);
        // Placed two blocks along x from the player at y 0, then added to the player's level.
        npc.method_5808(player.method_23317() + 2.0D, 0.0D, player.method_23321(), 0.0F, 0.0F);
        level.method_8649(npc);
        return npc;
    }

    @Test
    void editorOpensOnTheNpcsPolicyAndASavedRangeStanceAndGunAreStoredAndBroadcast() {
        class_3222 player = NetworkSession.connect("PolicyEditor");
        player.field_13974.method_30118(class_1934.field_9220);
        player.method_6122(class_1268.field_5808, new class_1799(TaczNpcFireItems.CONFIGURATOR_WAND.get()));
        class_1799 rifle = GunItemBuilder.create().setId(class_2960.method_60655("tacz", "standin_rifle"))
                .setCount(1).setAmmoCount(30).build(player.method_51469().method_30349());
        player.method_31548().method_5447(3, rifle);
        EntityCustomNpc npc = npc(player);
        // Read before any edit, so the editor's snapshot and the later stored values can be
        // compared with it.
        TaczNpcFirePolicySnapshot before = TaczNpcFirePolicyStore.loadForUi(npc);

        // The server takes the wand's use; the client's wand sends the request.
        assertEquals(class_1269.field_21466, UseEntityCallback.EVENT.invoker()
                .interact(player, player.method_51469(), class_1268.field_5808, npc, null));
        TaczNpcFireNetwork.requestConfig(npc.method_5628());

        Object open = receivedOnce("OpenConfigPacket");
        assertEquals(npc.method_5628(), (int) field(open, "entityId"));
        TaczNpcFirePolicySnapshot shown = field(open, "snapshot");
        assertEquals(before.detectDistance, shown.detectDistance);
        assertEquals(before.stance, shown.stance);
        assertEquals(before.targetEntityIds, shown.targetEntityIds);
        // The client bridge handed the snapshot to the editor screen.
        assertEquals("TaczNpcFireConfigScreen", class_310.method_1551().field_1755.getClass().getSimpleName());

        shown.taczFireNpc = true;
        shown.detectDistance = before.detectDistance + 7.0D;
        shown.stance = 2;
        NetworkSession.connect(player); // from here on, only what the save sends
        // Slot 3 is where the rifle was put, which is what the stored ranged weapon is compared
        // against below.
        TaczNpcFireNetwork.saveConfig(npc.method_5628(), shown, 3, TaczNpcFireNetwork.SELECTED_SLOT_NO_CHANGE);

        TaczNpcFirePolicySnapshot stored = TaczNpcFirePolicyStore.loadForUi(npc);
        assertTrue(TaczNpcFirePolicyStore.isManaged(npc));
        assertEquals(before.detectDistance + 7.0D, stored.detectDistance);
        assertEquals(2, stored.stance);
        // Only the item is compared, so the count and ammo data of the stored weapon go unchecked.
        assertSame(rifle.method_7909(), TaczNpcFirePolicyStore.loadRangedWeapon(npc).method_7909());
        Object state = receivedOnce("ManagedStatePacket");
        assertEquals(npc.method_5628(), (int) field(state, "entityId"));
        assertEquals(true, field(state, "managed"));
    }

    /** Without the wand, or without creative mode, the NPC's own interaction runs or nothing opens. */
    @Test
    void wandNeedsCreativeAndAnEmptyHandIsLeftToTheNpc() {
        class_3222 player = NetworkSession.connect("BareHand");
        player.field_13974.method_30118(class_1934.field_9215);
        EntityCustomNpc npc = npc(player);

        // field_5811 with an empty hand, so the callback does not take the use.
        assertEquals(class_1269.field_5811, UseEntityCallback.EVENT.invoker()
                .interact(player, player.method_51469(), class_1268.field_5808, npc, null));
        player.method_6122(class_1268.field_5808, new class_1799(TaczNpcFireItems.CONFIGURATOR_WAND.get()));
        assertEquals(class_1269.field_21466, UseEntityCallback.EVENT.invoker()
                .interact(player, player.method_51469(), class_1268.field_5808, npc, null));
        assertEquals("message.tacznpcfire.configurator.creative_required", NetworkSession.lastChat(player));

        // The same use from the client reaches the server, which tells the player once.
        int told = player.receivedMessages().size();
        // Counting messages before and after the client's entity use means a doubled message would
        // fail the check.
        class_310.method_1551().field_1761.method_2905(class_310.method_1551().field_1724, npc, class_1268.field_5808);
        assertEquals(told + 1, player.receivedMessages().size());
        assertEquals("message.tacznpcfire.configurator.creative_required", NetworkSession.lastChat(player));
    }

    @Test
    void unknownEntityIsReportedUnmanagedAndOpensNoEditor() {
        class_3222 player = NetworkSession.connect("ConfigEditor");
        player.field_13974.method_30118(class_1934.field_9220);

        TaczNpcFireNetwork.requestManagedState(UNKNOWN_ENTITY_ID);
        TaczNpcFireNetwork.requestConfig(UNKNOWN_ENTITY_ID);

        Object state = receivedOnce("ManagedStatePacket");
        assertEquals(UNKNOWN_ENTITY_ID, (int) field(state, "entityId"));
        assertEquals(false, field(state, "managed"));
        // An unmanaged reply still carries a walk animation speed, 1.0.
        assertEquals(1.0F, (float) field(state, "walkAnimationSpeed"));
        assertTrue(NetworkSession.received("OpenConfigPacket").isEmpty());
        assertTrue(NetworkSession.received("Snapshot").isEmpty());
        // The config request is refused by chat message alone; neither an editor packet nor a
        // Snapshot is sent.
        assertEquals("lorvifen_warfare: target is not a supported NPC.", NetworkSession.lastChat(player));
    }
}
