/*
 * Thread pool for the agent's messages and tasks; it behaves as a plain ThreadPoolExecutor with
 * the given sizes, idle time and queue.
 */
package com.zoho.agent.framework.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The pool the agent's messages and tasks run on.
 */
public class AgentThreadPoolExecutor extends ThreadPoolExecutor
{
    public AgentThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
    {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }
}
