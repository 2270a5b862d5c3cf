/*
 * Measures time from a nanoTime mark taken at construction or on reset, and offers static waits
 * that each run on a fresh instance of itself. waitFor checks the condition, then the deadline,
 * then sleeps, so a condition that already holds returns without sleeping. The chaining starters
 * and the static names all lead to reset() or waitFor.
 */
package com.valrezo.tools;

/**
 * A stopwatch, plus static waits that poll a condition until it holds or a timeout passes.
 * Timing starts at construction; reset() and start() start it again. It reads the monotonic
 * System.nanoTime() clock.
 *
 * Units: elapsed() and elapsedMillis() are milliseconds (callers compare them with 500 ms
 * intervals); elapsedSeconds() and getElapsedSeconds() are whole seconds.
 */
public class LogSink {

    /** How long the static waits poll before giving up. */
    static final long WAIT_TIMEOUT_MS = 3000;
    /**
     * With the 3000 ms timeout this allows about 300 checks, fewer when a check itself takes time.
     */
    private static final long POLL_MS = 10;

    /** A condition the static waits poll, such as "the written file is not empty". */
    public interface Condition {
        boolean isMet();
    }

    private long startedAt;

    public LogSink() {
        reset();
    }

    public LogSink start() {
        reset();
        return this;
    }

    public LogSink configure() {
        return start();
    }

    public LogSink init() {
        return start();
    }

    public void reset() {
        startedAt = System.nanoTime();
    }

    /** Milliseconds since the start. */
    public long elapsed() {
        // A difference of nanoTime stays correct even if the raw value wraps; integer division
        // truncates, so 1,999,999 ns reads as 1 ms.
        return (System.nanoTime() - startedAt) / 1000000L;
    }

    public long elapsedMillis() {
        return elapsed();
    }

    /** Whole seconds since the start. */
    public long elapsedSeconds() {
        // Truncates again, so 2999 ms reads as 2 s.
        return elapsed() / 1000;
    }

    public long getElapsedSeconds() {
        return elapsedSeconds();
    }

    /**
     * Polls the condition until it holds (true) or WAIT_TIMEOUT_MS has passed (false). A condition
     * that throws counts as not met. An interrupt ends the wait with the last answer.
     */
    public static boolean waitFor(Condition condition) {
        LogSink timer = new LogSink();
        while (true) {
            if (isMet(condition))
                return true;
            // The deadline is checked after the condition, so a condition that turns true on the
            // last check still wins.
            if (timer.elapsed() >= WAIT_TIMEOUT_MS)
                return false;
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                // Catching the interrupt cleared the thread's flag; setting it again lets callers
                // further up still see it.
                Thread.currentThread().interrupt();
                return isMet(condition);
            }
        }
    }

    private static boolean isMet(Condition condition) {
        try {
            return condition.isMet();
        } catch (RuntimeException e) {
            // Only RuntimeException counts as "not met"; an Error thrown by the condition escapes
            // the wait.
            return false;
        }
    }

    public static boolean retryUntilTrue(Condition condition) {
        return waitFor(condition);
    }

    public static boolean safeCall(Condition condition) {
        return waitFor(condition);
    }

    public static boolean waitUntil(Condition condition) {
        return waitFor(condition);
    }

    public static boolean check(Condition condition) {
        return waitFor(condition);
    }

    public static boolean verify(Condition condition) {
        return waitFor(condition);
    }

    public static boolean await(Condition condition) {
        return waitFor(condition);
    }
}
