/*
 * Points FMLPaths at a fresh temp directory before each test, then checks ProfileStore's
 * persistence in config/dorrilio/profiles.json. Each put and addHistory is read back through a new
 * ProfileStore, so the tests prove what reached the file rather than what sits in memory. They
 * cover the 40-profile cap with eviction by save order, the 25-entry newest-first history, and
 * recovery from partial or unreadable JSON.
 */
package com.dorrilio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 12, 13, 7: saved profiles per environment and the run history in profiles.json. */
class ProfileStoreTest {
    @TempDir
    Path dir;

    @BeforeEach
    void paths() { FMLPaths.setGameDir(dir); }

    private static ProfileStore.SavedProfile profile(int rd) {
        ProfileStore.SavedProfile p = new ProfileStore.SavedProfile();
        p.config = new QualityConfig();
        p.config.renderDistance = rd;
        return p;
    }

    @Test
    void theLeastRecentlySavedOfOver40IsDropped() {
        ProfileStore s = new ProfileStore();
        for (int i = 0; i < 40; i++) s.put("k" + i, profile(i));
        s.put("k0", profile(99)); // saved again: now the newest
        // The 41st key evicts the oldest save, which is k1 because saving k0 again moved it to the
        // newest.
        s.put("k40", profile(40));
        ProfileStore back = new ProfileStore();
        assertEquals(40, back.size());
        assertEquals(99, back.get("k0").config.renderDistance);
        assertNull(back.get("k1"));
        assertNotNull(back.get("k2"));
    }

    @Test
    void historyIsNewestFirstAndKeeps25() {
        ProfileStore s = new ProfileStore();
        for (int i = 0; i < 27; i++) {
            ProfileStore.HistoryEntry e = new ProfileStore.HistoryEntry();
            e.summary = "run" + i;
            s.addHistory(e);
        }
        var h = new ProfileStore().history();
        assertEquals(25, h.size());
        assertEquals("run26", h.get(0).summary);
        // 27 runs newest first: index 0 is run26 and index 24 is run2, so run0 and run1 fell off.
        assertEquals("run2", h.get(24).summary);
    }

    @Test
    void badFilesStartFresh() throws Exception {
        Path f = dir.resolve("config/dorrilio/profiles.json");
        Files.createDirectories(f.getParent());
        // Valid JSON holding a profile with no config and a null history, both expected to be read
        // as missing.
        Files.writeString(f, "{\"profiles\":{\"a\":{\"fps\":60}},\"history\":null}");
        ProfileStore s = new ProfileStore();
        assertNull(s.get("a"), "a profile without a setup counts as missing");
        assertEquals(0, s.history().size());
        // After unreadable JSON the store starts empty and a put still writes a readable file over
        // it.
        Files.writeString(f, "{ not json");
        s = new ProfileStore();
        assertEquals(0, s.size());
        s.put("b", profile(8));
        assertEquals(8, new ProfileStore().get("b").config.renderDistance);
    }
}
