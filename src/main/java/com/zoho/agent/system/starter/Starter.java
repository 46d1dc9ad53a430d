package com.zoho.agent.system.starter;

/**
 * A program the agent's start script runs.
 */
public interface Starter
{
    /**
     * Any failure to start is thrown to the caller.
     */
    void startServer() throws Exception;

    /**
     * Throws no checked exception.
     */
    void shutDown();
}
