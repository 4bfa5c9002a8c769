/*
 * Shared JUnit tests for the chat overlay's history list. Each test scripts player actions through
 * play(), then reads the output with frames(), rows() or shown() to check which rows were drawn,
 * what the chat field holds and what reached the server. Frames are numbered in the order the
 * script's "render" actions appear. Subclasses inherit every test and set instantSendClosesChat to
 * match their overlay.
 */
package com.melrilin.commandhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The HUD list's jobs, run against each part's own CommandOverlay. */
abstract class OverlayJobs extends GameTest {
    /** Whether a left click with instant send on closes chat once it has sent the command. */
    boolean instantSendClosesChat = true;

    @Test
    void listShowsPinsFirstThenHistoryOnlyInAWorld() throws Exception {
        String out = play("join", "render", send("/tp 0 64 0"), send("/home"), send("/chp pin /spawn"), "render",
                "leave", "render");
        List<List<String>> frames = frames(out);
        // The first render comes before any command and the third comes after leaving, so both are
        // empty even though history exists by then.
        assertEquals(List.of(), frames.get(0));
        // Pins come first, then history newest first, and the /chp pin command itself is kept in
        // history.
        assertEquals(List.of("pinned /spawn", "/chp pin /spawn", "/home", "/tp 0 64 0"), frames.get(1));
        assertEquals(List.of(), frames.get(2));
    }

    @Test
    void listShowsAtMostEightRowsWithAScrollbar() throws Exception {
        // Ten commands overflow the eight visible rows, so /c8 and /c9 are cut off.
        seedGlobalHistory(10);
        String out = play("join", "render");
        assertEquals(List.of("/c0", "/c1", "/c2", "/c3", "/c4", "/c5", "/c6", "/c7"), rows(out));
        assertTrue(out.contains("#55FFFFFF"), out);
    }

    @Test
    void toggleKeyHidesAndShowsTheList() throws Exception {
        // A click where the hidden list would be is the game's.
        String out = play("join", send("/home"), "key H", "chat", overRow(0), "click right", "render", "key H",
                "render");
        // Only the render after the second H has a row, and /home is still in it, so the right
        // click made while the list was hidden did not reach the list.
        assertEquals(List.of(List.of(), List.of("/home")), frames(out));
    }

    @Test
    void wheelScrollsTheListWithinBoundsOnlyOverIt() throws Exception {
        seedGlobalHistory(10);
        String out = play("join", overRow(0), "scroll 1", "render", "scroll -1", "render",
                "scroll -1", "scroll -1", "scroll -1", "render", "mouse 10 10", "scroll 1", "render");
        List<List<String>> frames = frames(out);
        // Scrolling up at the top stays at /c0, and each downward step moves the list by one row.
        assertEquals("/c0", frames.get(0).get(0));
        assertEquals("/c1", frames.get(1).get(0));
        assertEquals("/c2", frames.get(2).get(0));
        // With ten rows and eight shown, the top index stops at 2, so three more downward scrolls
        // from /c1 reach only /c2.
        assertEquals("/c2", frames.get(3).get(0));
        // Only the scroll made away from the list reaches the game, including none of those made
        // at a bound.
        assertEquals(1, out.split("\\[game] scroll", -1).length - 1, out);
    }

    @Test
    void leftClickPutsTheRowInTheChatField() throws Exception {
        String out = play("join", send("/tp 0 64 0"), send("/home"), "chat", overRow(1), "click left", "render");
        assertTrue(out.contains("[screen] chat: /tp 0 64 0|"), out);
        // The click is taken by the overlay and never passed on to the game.
        assertFalse(out.contains("[game] mouse button"), out);
    }

    @Test
    void leftClickWithInstantSendSendsTheRow() throws Exception {
        // The instantsend command is newest, so row 1 is /home.
        String out = play("join", send("/home"), send("/chp instantsend true"), "chat", overRow(1), "click left",
                "render");
        assertEquals(2, out.split("\\[server] /home\n", -1).length - 1, out);
        assertEquals(!instantSendClosesChat, out.contains("[screen] chat:"), out);
        // Resending /home moves it to the top instead of adding a second copy.
        assertEquals(List.of("/home", "/chp instantsend true"), rows(out));
    }

    @Test
    void rightClickRemovesTheRowFromHistoryAndPins() throws Exception {
        String out = play("join", send("/tp 0 64 0"), send("/home"), send("/chp pin /home"), "chat", overRow(0),
                "click right", "render");
        // Row 0 is the pinned /home, and one right click drops it from both pins and history.
        assertEquals(List.of("/chp pin /home", "/tp 0 64 0"), rows(out));
    }

    @Test
    void insertLastKeyPutsTheFirstRowInTheChatField() throws Exception {
        // A press with chat closed is dropped, not kept until chat opens.
        String out = play("join", send("/tp 0 64 0"), send("/home"), "key UP", "chat", "render", "key UP", "render");
        // The UP pressed before chat opened leaves the field empty in the first render.
        assertEquals(List.of("chat: |", "chat: /home|"), shown(out, "[screen]"));
    }

    @Test
    void insertSelectedKeyTakesTheHoveredRowElseTheTopOne() throws Exception {
        String out = play("join", send("/tp 0 64 0"), send("/home"), "chat", overRow(1), "render", "key DOWN",
                "render", "type", "mouse 10 10", "render", "key DOWN", "render");
        // Once the mouse leaves the list, DOWN falls back to the top row, /home.
        assertEquals(List.of("chat: |", "chat: /tp 0 64 0|", "chat: |", "chat: /home|"), shown(out, "[screen]"));
    }

    @Test
    void searchKeyFiltersByTheChatTextUntilChatCloses() throws Exception {
        String out = play("join", send("/tp 0 64 0"), send("/home"), "chat", "type TP", "key F", "render",
                "enter", "chat", "type TP", "render");
        assertTrue(out.contains("Search: TP"), out);
        // "TP" matches "/tp 0 64 0" in the searched render, and after chat closes and reopens the
        // list is unfiltered.
        assertEquals(List.of(List.of("/tp 0 64 0"), List.of("/home", "/tp 0 64 0")), frames(out));
    }
}
