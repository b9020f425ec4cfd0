/*
 * Walks an add-on through the vehicle API. DwVehicleServices accepts a provider only after
 * DwAddonRegistry holds a descriptor for the same add-on id, and only once per id. Saving an
 * entity clone then calls the provider's prepareCloneCapture on the entity before its data is
 * stored, so any change the provider makes shows up in the saved template. The test stores a clone
 * under a fixed name and spawns an NPC in the player's level; the finally block undoes both.
 */
package net.lorvifen.warfare.api.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.lorvifen.tacznpcfire.EntityCloneStorage;
import net.lorvifen.tacznpcfire.EntityCloneSummary;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleCrewAction;
import net.lorvifen.tacznpcfire.network.NetworkSession;
import net.lorvifen.warfare.api.DwAddonRegistry;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1934;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import noppes.npcs.CustomNpcs;
import noppes.npcs.entity.EntityCustomNpc;

import org.junit.jupiter.api.Test;

/** An add-on registers itself, hands in its vehicle provider, and the mod consults it. */
class DwVehicleServicesTest {
    private static final String ADDON = "dw_test_vehicles";

    @Test
    void providerHandedInAfterTheDescriptorPreparesCloneCaptures() throws Exception {
        Provider provider = new Provider();
        // Registering before the descriptor exists is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> DwVehicleServices.register(ADDON, provider));
        // The descriptor declares the current API_VERSION and the "vehicles" capability; the
        // provider registration on the next line depends on it.
        DwAddonRegistry.register(new DwAddonRegistry.Descriptor(ADDON, "1.0.0", DwAddonRegistry.API_VERSION, Set.of("vehicles")));
        DwVehicleServices.register(ADDON, provider);
        // A second provider for the same add-on id is refused, and the first one stays in use, as
        // the prepared list below shows.
        assertThrows(IllegalStateException.class, () -> DwVehicleServices.register(ADDON, new Provider()));

        class_3222 player = NetworkSession.connect("VehicleAddonUser");
        player.field_13974.method_30118(class_1934.field_9220);
        EntityCustomNpc npc = CustomNpcs.CUSTOM_NPC.method_5883(player.method_51469());
        // Places the NPC two blocks from the player along x, in the same level, where the clone
        // request by entity id can find it.
        npc.method_5808(player.method_23317() + 2.0D, player.method_23318(), player.method_23321(), 0.0F, 0.0F);
        player.method_51469().method_8649(npc);

        TaczNpcFireNetwork.saveEntityClone(npc.method_5628(), "addon_capture");

        // The provider saw exactly this NPC, once, so capture consults it a single time per clone.
        assertEquals(List.of(npc), provider.prepared);
        assertTrue(NetworkSession.<Boolean>field(NetworkSession.receivedOnce("OperationResultPacket"), "success"));
        // Clones are looked up by name, so a leftover "addon_capture" from another run could be
        // picked instead; the finally block deletes this one to prevent that.
        EntityCloneSummary saved = EntityCloneStorage.list().stream()
                .filter(summary -> summary.name().equals("addon_capture")).findFirst().orElseThrow();
        try {
            // What the provider prepared is in the captured data.
            assertTrue(EntityCloneStorage.load(saved.templateId()).entityNbt().method_10558("CustomName").contains("Crew"));
        } finally {
            EntityCloneStorage.delete(saved.templateId());
            npc.method_31472();
        }
    }

    /** The add-on's provider: it names an entity as crew before the entity is captured. */
    private static final class Provider implements DwVehicleProvider {
        /**
         * Records each entity handed to prepareCloneCapture, in call order.
         */
        final List<class_1297> prepared = new ArrayList<>();

        /**
         * The other members give fixed answers, so only capture preparation affects what the test
         * observes.
         */
        @Override public boolean available() { return true; }
        @Override public boolean isVehicle(class_1297 entity) { return false; }
        @Override public class_1297 findHostileVehicle(class_1309 npc, double range) { return null; }
        @Override public boolean isHostileVehicleForNpc(class_1309 npc, class_1297 entity) { return false; }
        @Override public class_243 aimPoint(class_1297 vehicle) { return vehicle.method_19538(); }
        @Override public boolean isAiEnabled(class_1297 vehicle) { return false; }
        @Override public SuperbVehicleCrewAction crewAction(class_1309 npc) { return null; }
        @Override public void requestEditor(int npcId) { }

        @Override
        public void prepareCloneCapture(class_1297 npc) {
            prepared.add(npc);
            npc.method_5665(class_2561.method_43470("Crew"));
        }
    }
}
