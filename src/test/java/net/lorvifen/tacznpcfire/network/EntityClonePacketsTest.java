/*
 * Saves two entity clone templates, one NPC and one vehicle, before each test and deletes every
 * stored template after it. The library test requests the list as a creative player and expects it
 * to match EntityCloneStorage exactly. The other test shows that a non-creative player gets a
 * refusal for both the list and a delete, and that the template survives.
 */
package net.lorvifen.tacznpcfire.network;

import static net.lorvifen.tacznpcfire.network.NetworkSession.field;
import static net.lorvifen.tacznpcfire.network.NetworkSession.receivedOnce;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorvifen.tacznpcfire.EntityCloneKind;
import net.lorvifen.tacznpcfire.EntityCloneStorage;
import net.lorvifen.tacznpcfire.EntityCloneSummary;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.minecraft.class_1934;
import net.minecraft.class_2487;
import net.minecraft.class_3222;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EntityClonePacketsTest {
    /** 64 characters, the wire limit of a template name. */
    private static final String NAME = "scout_" + "b".repeat(58);
    private EntityCloneSummary npcTemplate;
    private EntityCloneSummary vehicleTemplate;

    private static class_2487 entityNbt(String entityType) {
        // The saved NBT holds only the entity type under "id".
        class_2487 nbt = new class_2487();
        nbt.method_10582("id", entityType);
        return nbt;
    }

    @BeforeEach
    void saveTemplates() throws Exception {
        npcTemplate = EntityCloneStorage.save(NAME, EntityCloneKind.NPC, "customnpcs:customnpc", List.of("customnpcs"),
                entityNbt("customnpcs:customnpc"));
        vehicleTemplate = EntityCloneStorage.save("truck", EntityCloneKind.VEHICLE, "superbwarfare:truck", List.of(),
                entityNbt("superbwarfare:truck"));
    }

    @AfterEach
    void deleteTemplates() throws Exception {
        // Deleting everything listed, not only the two templates saved here, leaves storage empty
        // for the next test's list checks.
        for (EntityCloneSummary summary : EntityCloneStorage.list()) {
            EntityCloneStorage.delete(summary.templateId());
        }
    }

    @Test
    void libraryRequestListsTheSavedTemplates() {
        class_3222 player = NetworkSession.connect("CloneLibrarian");
        player.field_13974.method_30118(class_1934.field_9220);

        TaczNpcFireNetwork.requestEntityCloneLibrary();

        Object library = receivedOnce("LibraryPacket");
        List<EntityCloneSummary> entries = field(library, "entries");
        // The packet's entries must equal the storage list, including order, since List equality
        // is order-sensitive.
        assertEquals(EntityCloneStorage.list(), entries);
        assertTrue(entries.contains(npcTemplate) && entries.contains(vehicleTemplate));
        assertEquals(EntityCloneStorage.displayRoot(), field(library, "displayRoot"));
    }

    @Test
    void playerOutsideCreativeCanNeitherListNorDelete() {
        class_3222 player = NetworkSession.connect("CloneVisitor");
        player.field_13974.method_30118(class_1934.field_9215);

        TaczNpcFireNetwork.requestEntityCloneLibrary();
        TaczNpcFireNetwork.deleteEntityClone(npcTemplate.templateId());

        List<Object> results = NetworkSession.received("OperationResultPacket");
        assertEquals(2, results.size());
        // The refused library request comes back as an OperationResultPacket with ACTION_SPAWN and
        // the delete with ACTION_DELETE, in the order they were sent.
        assertEquals(EntityClonePackets.ACTION_SPAWN, (int) field(results.get(0), "action"));
        assertEquals(EntityClonePackets.ACTION_DELETE, (int) field(results.get(1), "action"));
        for (Object result : results) {
            assertEquals(false, field(result, "success"));
            assertEquals("message.tacznpcfire.entity_clone.creative_required", field(result, "messageKey"));
        }
        assertTrue(NetworkSession.received("LibraryPacket").isEmpty());
        // The refused delete left the NPC template in storage.
        assertTrue(EntityCloneStorage.list().contains(npcTemplate));
    }
}
