/*
 * Checks that a booby trap profile moves a trap's behaviour onto another trap without its
 * identity, position or password change, and that storage rejects a bad profile before writing
 * anything.
 */
package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class BoobyTrapProfileCodecTest {
    @Test
    void profileCarriesBehaviourButNeitherPlacementNorPassword() {
        BoobyTrapSnapshot source = BoobyTrapSnapshot.defaults();
        source.id = UUID.randomUUID();
        source.primaryPos = 42L;
        source.type = BoobyTrapSnapshot.TYPE_DELAYED_EXPLOSION;
        source.delayTicks = 140;
        source.explosionPower = 6.5F;
        source.passwordChange = "1234";
        BoobyTrapSnapshot target = BoobyTrapSnapshot.defaults();
        target.id = UUID.randomUUID();
        target.primaryPos = 7L;

        // Behaviour fields come from the source, while id and primaryPos stay the target's and the
        // password change ends empty rather than the source's "1234".
        BoobyTrapSnapshot applied = BoobyTrapProfileCodec.apply(BoobyTrapProfileCodec.toJson(source), target);

        assertEquals(BoobyTrapSnapshot.TYPE_DELAYED_EXPLOSION, applied.type);
        assertEquals(140, applied.delayTicks);
        assertEquals(6.5F, applied.explosionPower);
        assertEquals(target.id, applied.id);
        assertEquals(7L, applied.primaryPos);
        assertEquals("", applied.passwordChange);
    }

    @Test
    void invalidProfileIsRefusedBeforeAnyFileIsWritten() {
        // One document is valid JSON with the wrong profileType, the other is not JSON at all;
        // both must throw, and the final check shows no feature_test_bad.json was left in the
        // profiles directory.
        assertThrows(RuntimeException.class,
                () -> BoobyTrapProfileStorage.save("feature_test_bad", "{\"schemaVersion\":1,\"profileType\":\"other\",\"trap\":{}}"));
        assertThrows(RuntimeException.class, () -> BoobyTrapProfileStorage.save("feature_test_bad", "not json"));
        assertFalse(Files.exists(LorvifenWarfareConfigPaths.directory("booby_traps/profiles").resolve("feature_test_bad.json")));
    }
}
