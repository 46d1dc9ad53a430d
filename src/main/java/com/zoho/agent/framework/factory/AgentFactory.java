package com.zoho.agent.framework.factory;

import com.zoho.agent.framework.task.intrface.Agent;

/**
 * Hands out the agent that runs a task; this process has one agent, whatever the id.
 */
public class AgentFactory
{
    private static final Agent AGENT = new Agent();

    private AgentFactory()
    {
    }

    /**
     * The id is ignored, so every caller gets the same shared agent.
     */
    public static Agent getAgent(long agentId)
    {
        return AGENT;
    }
}
