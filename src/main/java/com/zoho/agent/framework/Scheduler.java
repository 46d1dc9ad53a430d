/*
 * Runs agent tasks on one process-wide ScheduledThreadPoolExecutor held in a static field, with a
 * singleton wrapper that forwards scheduling, removal, purging and shutdown calls to it. The pool
 * is sized once, from ZA_MAXPOOLSIZE, when the class loads, and idle threads, core ones included,
 * exit after 60 seconds.
 */
package com.zoho.agent.framework;

import com.zoho.agent.system.duckdb.AgentConfigCache;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {

    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());

    private static final ScheduledThreadPoolExecutor CORE_POOL;

    private static final Scheduler INSTANCE = new Scheduler();

    static {
        // A ScheduledThreadPoolExecutor never grows past its core size, so this number caps the
        // tasks that run at once; a non-numeric setting makes class loading fail.
        int serviceMaxThread = Integer.parseInt(AgentConfigCache.getConfigProperty("ZA_MAXPOOLSIZE"));
        CORE_POOL = new ScheduledThreadPoolExecutor(serviceMaxThread);
        CORE_POOL.setKeepAliveTime(60, TimeUnit.SECONDS);
        CORE_POOL.allowCoreThreadTimeOut(true);
        LOGGER.log(Level.INFO, "Service max thread: {0} (with core thread timeout enabled)", serviceMaxThread);
    }

    private Scheduler() {}

    public static Scheduler getInstance() {
        return INSTANCE;
    }

    public boolean removeTask(Runnable task) {
        return CORE_POOL.remove(task);
    }

    /**
     * Stops new submissions; under the executor's default policy, one-time delayed tasks already
     * queued still run, but periodic tasks stop.
     */
    public void shutdownAllThreads() {
        CORE_POOL.shutdown();
    }

    /**
     * Interrupts running tasks and returns the queued ones, which are the executor's scheduled
     * wrappers rather than the Runnables that were submitted.
     */
    public List<Runnable> getPendingTasksAfterShutdown() {
        return CORE_POOL.shutdownNow();
    }

    public void purgeScheduler() {
        CORE_POOL.purge();
    }

    public long getActiveTaskCount() {
        return CORE_POOL.getActiveCount();
    }

    public void scheduleOneTimeTask(Runnable task, long initialDelayMs) {
        LOGGER.log(Level.INFO, "Scheduling one-time task");
        CORE_POOL.schedule(task, initialDelayMs, TimeUnit.MILLISECONDS);
    }

    public void scheduleRepetitiveTask(Runnable task, long initialDelayMs, long intervalMs) {
        LOGGER.log(Level.INFO, "Scheduling repetitive task");
        // A non-positive interval runs the task only once
        if(intervalMs > 0){
            // Each run starts intervalMs after the previous run ends, and a run that throws
            // suppresses all later runs.
            CORE_POOL.scheduleWithFixedDelay(task, initialDelayMs, intervalMs, TimeUnit.MILLISECONDS);
        }else {
            scheduleOneTimeTask(task, initialDelayMs);
        }
    }
}
