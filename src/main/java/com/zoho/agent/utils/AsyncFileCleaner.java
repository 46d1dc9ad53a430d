/*
 * One shared daemon thread runs the delayed deletes when each falls due; shutdown stops it for
 * good.
 */
package com.zoho.agent.utils;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Deletes files later, off the caller's thread.
 */
public class AsyncFileCleaner
{
    private static final ScheduledExecutorService CLEANER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AsyncFileCleaner");
        thread.setDaemon(true);
        return thread;
    });

    private AsyncFileCleaner()
    {
    }

    public static void scheduleFileForDeletion(long delayInSeconds, String filePath)
    {
        // A delay of 0 or less runs the delete as soon as the thread is free; after shutdown,
        // schedule throws RejectedExecutionException.
        CLEANER.schedule(() -> FileUtil.forceDeleteFileIfExists(new File(filePath)), delayInSeconds, TimeUnit.SECONDS);
    }

    public static void shutdown()
    {
        // Pending deletes are dropped, so files not yet due stay on disk.
        CLEANER.shutdownNow();
    }
}
