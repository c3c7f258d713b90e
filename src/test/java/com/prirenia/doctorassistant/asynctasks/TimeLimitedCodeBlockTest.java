/*
 * Checks TimeLimitedCodeBlock.runWithTimeout in three cases. A block that finishes in time runs
 * once, a block that outlasts the limit ends in TimeoutException, and an exception thrown by the
 * block reaches the caller as its own type.
 */
package com.prirenia.doctorassistant.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimeLimitedCodeBlockTest {

    @Test
    public void runsAQuickBlockAndTimesOutASlowOne() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        TimeLimitedCodeBlock.runWithTimeout(runs::incrementAndGet, 1, TimeUnit.SECONDS);
        assertEquals(1, runs.get());

        assertThrows(TimeoutException.class, () -> TimeLimitedCodeBlock.runWithTimeout(() -> {
            try {
                // The block sleeps for a hundred times the 50 ms limit, so the timeout must fire
                // first. On interrupt it restores the flag and lets the block end.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, 50, TimeUnit.MILLISECONDS));
    }

    @Test
    public void rethrowsWhatTheBlockThrows() {
        assertThrows(IllegalStateException.class, () -> TimeLimitedCodeBlock.runWithTimeout(() -> {
            throw new IllegalStateException("detection failed");
        }, 1, TimeUnit.SECONDS));
    }
}
