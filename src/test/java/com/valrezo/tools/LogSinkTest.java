/*
 * Checks that LogSink.waitFor returns true once its condition holds, well before WAIT_TIMEOUT_MS,
 * and returns false after at least that long when the condition never holds. Each LogSink measures
 * elapsed time from its creation.
 */
package com.valrezo.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LogSinkTest {

    @Test
    public void waitsUntilTheConditionHoldsOrTheTimeoutPasses() {
        final LogSink clock = new LogSink();
        assertTrue(LogSink.waitFor(() -> clock.elapsedMillis() >= 200));
        assertTrue(clock.elapsedMillis() < LogSink.WAIT_TIMEOUT_MS);

        LogSink timer = new LogSink();
        assertFalse(LogSink.waitFor(() -> false));
        assertTrue(timer.elapsedMillis() >= LogSink.WAIT_TIMEOUT_MS);
    }
}
