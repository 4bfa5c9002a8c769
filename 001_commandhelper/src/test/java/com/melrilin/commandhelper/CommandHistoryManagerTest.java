/*
 * Tests CommandHistoryManager against files in a fresh temporary folder. Each test writes config
 * and profile JSON, builds a manager, and then checks its history, pins and flags, or the files it
 * saves. The manager is given config.json and an old data file, and profile files sit beside them
 * under profiles/, servers/ and singleplayer/.
 */
package com.melrilin.commandhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The load, save, profile and trim rules the jobs rest on. */
class CommandHistoryManagerTest {
    /**
     * JUnit gives each test its own empty folder, so no test sees another's files.
     */
    @TempDir
    Path dir;

    /**
     * Each call reads the files afresh, which the unified-mode test relies on to reload what it
     * saved.
     */
    private CommandHistoryManager start() {
        return new CommandHistoryManager(dir.resolve("config.json"), dir.resolve("old.json"));
    }

    /**
     * Creates parent folders first so that paths such as profiles/global.json can be written.
     */
    private void write(String file, String text) throws IOException {
        Files.createDirectories(dir.resolve(file).getParent());
        Files.writeString(dir.resolve(file), text);
    }

    @Test
    void historyLimitTrimsOldestEntriesOnLoadAndOnAdd() throws IOException {
        write("config.json", "{\"historyLimit\": 2}");
        write("profiles/global.json", "{\"commands\": [\"/a\", \"/b\", \"/c\"]}");
        CommandHistoryManager manager = start();
        // With a limit of 2, loading keeps /a and /b and drops /c; the list runs newest first, so
        // /c is the oldest.
        assertEquals(List.of("/a", "/b"), manager.getHistory());
        manager.addCommand("/d");
        // Adding /d puts it in front and pushes out /b, the oldest entry kept.
        assertEquals(List.of("/d", "/a"), manager.getHistory());
    }

    @Test
    void separateModeWritesOneFilePerProfileUnderSafeNames() throws IOException {
        CommandHistoryManager manager = start();
        manager.setActiveServerProfile("a.example:25565");
        manager.addCommand("/a");
        manager.setActiveSingleplayerProfile("My/World");
        manager.addCommand("/b");
        manager.onClientStopping();
        // The server name's colon becomes an underscore ("a.example:25565" gives
        // "a.example_25565"), and "My/World" is lowercased with its slash replaced, giving
        // "my_world".
        assertTrue(Files.readString(dir.resolve("servers/a.example_25565.json")).contains("/a"));
        assertTrue(Files.readString(dir.resolve("singleplayer/my_world.json")).contains("/b"));
        // In separate mode, histories stay out of config.json.
        assertFalse(Files.readString(dir.resolve("config.json")).contains("/a"));
    }

    @Test
    void unifiedModeKeepsEveryProfileInTheConfigFile() throws IOException {
        write("config.json", "{\"separateProfileFiles\": false}");
        CommandHistoryManager manager = start();
        manager.setActiveServerProfile("a.example");
        manager.addCommand("/a");
        manager.save();
        // Unified mode creates no servers folder.
        assertFalse(Files.exists(dir.resolve("servers")));
        // A profiles section alone also means unified mode.
        write("config.json", Files.readString(dir.resolve("config.json")).replace("\"separateProfileFiles\": false", "\"x\": 0"));
        // The reloaded config has lost the flag but keeps the profiles section that save wrote,
        // and /a is still found.
        manager = start();
        manager.setActiveServerProfile("a.example");
        assertEquals(List.of("/a"), manager.getHistory());
    }

    @Test
    void unreadableFilesAndEntriesWithoutASlashAreSkipped() throws IOException {
        write("config.json", "{ not json");
        write("profiles/global.json", "{\"commands\": [\"/ok\", \"bad\", \"\"], \"pinned\": [\"nope\", \"/pin\"]}");
        CommandHistoryManager manager = start();
        // A config that fails to parse leaves instant send off.
        assertFalse(manager.isInstantSend());
        // "bad", "" and "nope" lack a leading slash, so only /ok and /pin are kept.
        assertEquals(List.of("/ok"), manager.getHistory());
        assertEquals(Set.of("/pin"), manager.getPinned());
    }

    @Test
    void anOldDataFileIsLeftAloneWhenTheConfigFileExists() throws IOException {
        write("config.json", "{}");
        write("old.json", "{\"commands\": [\"/old\"], \"instantSend\": true}");
        CommandHistoryManager manager = start();
        // Because config.json exists, old.json is neither removed nor read, so its /old entry and
        // instantSend flag are ignored.
        assertTrue(Files.exists(dir.resolve("old.json")));
        assertEquals(List.of(), manager.getHistory());
        assertFalse(manager.isInstantSend());
    }
}
