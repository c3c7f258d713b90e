package com.prirenia.doctorassistant.asynctasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a block on its own thread and waits at most the given time for it.
 */
public class TimeLimitedCodeBlock {

    /**
     * Throws TimeoutException when the block is not done in time; the block is then interrupted
     * and left to finish on its own. An exception thrown by the block is rethrown.
     */
    public static void runWithTimeout(Runnable runnable, long timeout, TimeUnit unit) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<?> future = executor.submit(runnable);
        executor.shutdown();
        try {
            future.get(timeout, unit);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw e;
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new Exception(cause);
        }
    }
}
