/*
 * Reads a switch and an interval from AgentConfigCache and, when the switch is true, starts a
 * daemon single-thread scheduler that logs the pool's size, active, queued, completed and largest
 * counts at a fixed rate. Each call with monitoring on makes a new scheduler, so two calls for one
 * pool log it twice.
 */
package com.zoho.agent.system.monitor;

import com.zoho.agent.framework.threadpool.AgentThreadPoolExecutor;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentConstants;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs a pool's figures every AGENT_THREADPOOL_MONITORING_INTERVAL seconds while
 * ENABLE_AGENT_THREADPOOL_MONITORING is true.
 */
public class AgentThreadPoolMonitor
{
    private static final Logger LOGGER = Logger.getLogger(AgentThreadPoolMonitor.class.getName());

    private AgentThreadPoolMonitor()
    {
    }

    public static void schedule(AgentThreadPoolExecutor pool)
    {
        if (!Boolean.parseBoolean(AgentConfigCache.getConfigProperty(AgentConstants.ENABLE_AGENT_THREAD_POOL_MONITORING)))
        {
            return;
        }
        // Parsed only after the switch check, so a missing interval fails only when monitoring is
        // on; an interval of 0 or less makes scheduleAtFixedRate throw IllegalArgumentException.
        long interval = Long.parseLong(AgentConfigCache.getConfigProperty(AgentConstants.AGENT_THREAD_POOL_MONITORING_INTERVAL));
        // A daemon thread, so the monitor never keeps the JVM alive.
        ScheduledExecutorService monitor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "AgentThreadPoolMonitor");
            thread.setDaemon(true);
            return thread;
        });
        // The first log comes one interval after scheduling; with 60 the logs appear at 60 s, 120
        // s and so on.
        monitor.scheduleAtFixedRate(() -> LOGGER.log(Level.INFO, "Thread pool :: pool size {0}, active {1}, queued {2}, completed {3}, largest {4}",
                new Object[]{pool.getPoolSize(), pool.getActiveCount(), pool.getQueue().size(), pool.getCompletedTaskCount(), pool.getLargestPoolSize()}),
                interval, interval, TimeUnit.SECONDS);
    }
}
