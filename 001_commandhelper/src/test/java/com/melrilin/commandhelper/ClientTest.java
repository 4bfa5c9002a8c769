/*
 * Checks, through a scripted ClientJobs session, which completions /chp pin and /chp unpin offer.
 */
package com.melrilin.commandhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ClientTest extends ClientJobs {
    @Test
    void pinCompletesMatchingHistoryThenPinsAndUnpinCompletesPins() throws Exception {
        String out = play("join", send("/tpa"), send("/chp pin /tp 0 64 0"), send("/chp pin /home"),
                "suggest /chp pin /t", "suggest /chp unpin /T");
        // Unpin's "/T" still yields the pin "/tp 0 64 0", so matching ignores case.
        assertEquals(List.of("/tpa", "/tp 0 64 0", "/tp 0 64 0"), shown(out, "[suggest]"));
    }
}
