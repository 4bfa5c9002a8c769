package com.melrilin.commandhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The start, recording, profile and /chp jobs, run against the parts with their own entry point and commands. */
abstract class ClientJobs extends GameTest {
    /**
     * The exact chat line expected for both /chp and /chp help, so the mod's help text must match
     * it character for character.
     */
    static final String HELP = "Command History Plus: /chp help, /chp clear, /chp reload, /chp pin <command>, "
            + "/chp unpin <command>, /chp instantsend <true|false|toggle>";

    @Test
    void startWritesTheConfigFile() throws Exception {
        play("stop");
        assertTrue(Files.exists(config("config.json")));
    }

    @Test
    void startMovesAnOldDataFileKeepingItsHistoryPinsAndSettings() throws Exception {
        Path old = gameDir.resolve("config/command_history_plus_data.json");
        write(old, "{\"commands\": [\"/home\", \"/tp 0 64 0\"], \"pinned\": [\"/home\"], \"instantSend\": true}");
        // The old file sets instantSend to true, so the toggle turning it off shows that the
        // setting was carried over.
        String out = play("join", "render", send("/chp instantsend toggle"));
        assertEquals(List.of("pinned /home", "/tp 0 64 0"), rows(out));
        assertEquals(List.of("Instant send is off."), shown(out, "[chat]"));
        assertTrue(Files.notExists(old));
        assertTrue(Files.readString(config("profiles/global.json")).contains("/tp 0 64 0"));
        // In the second session the toggle command sits between the pin and the older history, so
        // /chp commands are recorded newest first too.
        assertEquals(List.of("pinned /home", "/chp instantsend toggle", "/tp 0 64 0"), rows(play("join", "render")));
    }

    @Test
    void sentCommandsAreRecordedNewestFirstButChatIsNot() throws Exception {
        // /tp 0 64 0 is sent twice but appears once, at the top, while "hello" reaches the server
        // without entering the history.
        String out = play("join", send("/tp 0 64 0"), send("/home"), send("hello"), send("/tp 0 64 0"), "render");
        assertEquals(List.of("/tp 0 64 0", "/home"), rows(out));
        assertEquals(List.of("/tp 0 64 0", "/home", "hello", "/tp 0 64 0"), shown(out, "[server]"));
    }

    @Test
    void eachServerAndWorldHasItsOwnProfileAndFile() throws Exception {
        // A plain join has an empty target, so it is neither a server nor a world and uses the
        // global profile. The second server join differs only in case and spacing, yet reaches the
        // same profile named play.example.net_lobby_a.
        String out = play("join server  Play.Example.net/Lobby A", send("/a"), "leave", "join world MyWorld",
                send("/b"), "render", "leave", "join", send("/c"), "leave", "join server play.example.net/lobby a",
                "render");
        // There are two render frames: MyWorld showing /b, then the rejoined server showing /a.
        assertEquals(List.of(List.of("/b"), List.of("/a")), frames(out));
        assertTrue(Files.readString(config("servers/play.example.net_lobby_a.json")).contains("/a"));
        assertTrue(Files.readString(config("singleplayer/myworld.json")).contains("/b"));
        assertTrue(Files.readString(config("profiles/global.json")).contains("/c"));
    }

    @Test
    void chpAndChpHelpShowTheHelp() throws Exception {
        assertEquals(List.of(HELP, HELP), shown(play("join", send("/chp"), send("/chp help")), "[chat]"));
    }

    @Test
    void clearEmptiesTheHistoryButKeepsThePins() throws Exception {
        String out = play("join", send("/tp 0 64 0"), send("/chp pin /home"), send("/chp clear"), "render");
        // Index 1 is used because the pin prints "Pinned /home." first.
        assertEquals("Command history cleared.", shown(out, "[chat]").get(1));
        assertEquals(List.of("pinned /home"), rows(out));
    }

    @Test
    void changesAreSavedFiveSecondsAfterTheLastAndReloadDropsUnsavedOnes() throws Exception {
        // The pin is saved after the 5100 ms wait. /tp 0 64 0 comes less than five seconds before
        // the reload, which discards it.
        String out = play("join", send("/chp pin /home"), "wait 5100", send("/tp 0 64 0"), send("/chp reload"),
                "render");
        assertEquals("Command history reloaded.", shown(out, "[chat]").get(1));
        assertEquals(List.of("pinned /home", "/chp pin /home"), rows(out));
    }

    @Test
    void pinAddsTheSlashAndRefusesARepeat() throws Exception {
        // The first pin has no slash and gains one, so the second is the same command and is
        // refused.
        String out = play("join", send("/chp pin tp 0 64 0"), send("/chp pin /tp 0 64 0"), "render");
        assertEquals(List.of("Pinned /tp 0 64 0.", "/tp 0 64 0 is already pinned."), shown(out, "[chat]"));
        assertEquals("pinned /tp 0 64 0", rows(out).get(0));
    }

    @Test
    void unpinRemovesThePinAndReportsAMissingOne() throws Exception {
        String out = play("join", send("/chp pin tp 0 64 0"), send("/chp unpin /tp 0 64 0"),
                send("/chp unpin tp 0 64 0"), "render");
        assertEquals(List.of("Pinned /tp 0 64 0.", "Unpinned /tp 0 64 0.", "/tp 0 64 0 is not pinned."),
                shown(out, "[chat]"));
        // out is the failure message, so a failing run shows the whole transcript.
        assertTrue(rows(out).stream().noneMatch(row -> row.startsWith("pinned")), out);
    }

    @Test
    void instantSendIsSetAndToggled() throws Exception {
        String out = play("join", send("/chp instantsend true"), send("/chp instantsend false"),
                send("/chp instantsend toggle"));
        // The toggle starts from the off state left by false and turns it back on.
        assertEquals(List.of("Instant send is on.", "Instant send is off.", "Instant send is on."), shown(out, "[chat]"));
    }
}
