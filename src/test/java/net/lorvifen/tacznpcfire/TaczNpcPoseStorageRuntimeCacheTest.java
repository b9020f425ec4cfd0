/*
 * Checks the runtime pose cache two ways. Through TaczNpcPoseStorage with a real pose file, saving
 * replaces the cached entry; on a RuntimePoseCache built with a hand-driven clock and a counting
 * loader, a missing pose is cached for a fixed lifetime. The pose file is deleted after each test.
 */
package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TaczNpcPoseStorageRuntimeCacheTest {
    private static final String NAME = "feature_test_runtime_pose";

    @AfterEach
    void removePoseFile() throws Exception {
        Files.deleteIfExists(LorvifenWarfareConfigPaths.directory("poses").resolve(NAME + ".json"));
    }

    @Test
    void savedPoseIsServedFromTheRuntimeCacheAndReReadAfterInvalidate() throws Exception {
        TaczNpcPoseStorage.saveDefinition(NAME, pose("First"));
        // The first lookup after the save reads the file and caches the snapshot that later
        // lookups are compared with.
        RuntimePoseCache.Snapshot first = TaczNpcPoseStorage.runtimeSnapshot(NAME);
        assertEquals("First", first.definition().displayName);

        // A change on disk alone is not seen while the cached entry is fresh.
        Path file = LorvifenWarfareConfigPaths.directory("poses").resolve(NAME + ".json");
        Files.writeString(file, pose("Edited").toJson(), StandardCharsets.UTF_8);
        assertSame(first, TaczNpcPoseStorage.runtimeSnapshot(NAME));

        // Saving invalidates the runtime entry, so the next lookup reads the new file.
        TaczNpcPoseStorage.saveDefinition(NAME, pose("Second"));
        assertEquals("Second", TaczNpcPoseStorage.runtimeSnapshot(NAME).definition().displayName);
    }

    @Test
    void missingPoseIsCachedUntilItsEntryExpires() {
        AtomicLong now = new AtomicLong();
        AtomicInteger loads = new AtomicInteger();
        // The clock is the AtomicLong, so time moves only when the test sets it; the loader counts
        // its calls and returns null, as for a pose that does not exist. Per the checks below, 100
        // acts as the entry lifetime.
        RuntimePoseCache cache = new RuntimePoseCache(100L, 2, now::get, name -> {
            loads.incrementAndGet();
            return null;
        });

        // A missing pose still yields a snapshot, with a null definition, and that result is
        // cached.
        assertNull(cache.get("absent").definition());
        // At 99, one short of the 100 lifetime since the load at 0, the entry is still fresh, so
        // the loader count stays at 1.
        now.set(99L);
        cache.get("absent");
        assertEquals(1, loads.get());

        // At 100 the entry has expired, so the next get calls the loader again.
        now.set(100L);
        cache.get("absent");
        assertEquals(2, loads.get());
    }

    /**
     * Starts from the empty template and changes only the display name, which is what the checks
     * use to tell the saved versions apart.
     */
    private static TaczNpcPoseDefinition pose(String displayName) {
        TaczNpcPoseDefinition pose = TaczNpcPoseDefinition.emptyTemplate();
        pose.displayName = displayName;
        return pose;
    }
}
