/*
 * Runs ClientJobs sessions to check /chp completions and the instantsend toggle's chat replies.
 */
package com.melrilin.commandhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ClientTest extends ClientJobs {
    @Test
    void pinCompletesTheWholeHistoryAndUnpinThePins() throws Exception {
        String out = play("join", send("/tpa"), send("/chp pin /home"), "suggest /chp pin x", "suggest /chp unpin x");
        // "x" matches nothing, yet pin lists the whole history newest first, including the /chp
        // line, and unpin lists the pin.
        assertEquals(List.of("/chp pin /home", "/tpa", "/home"), shown(out, "[suggest]"));
    }

    @Test
    void bareInstantSendTogglesAndAnyOtherWordShowsHelp() throws Exception {
        String out = play("join", send("/chp instantsend"), send("/chp instantsend maybe"), send("/chp instantsend"));
        // The unknown word leaves the setting alone, so the third call turns it off.
        assertEquals(List.of("Instant send is on.", HELP, "Instant send is off."), shown(out, "[chat]"));
    }
}
