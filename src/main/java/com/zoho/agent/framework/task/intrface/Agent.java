package com.zoho.agent.framework.task.intrface;

/**
 * The agent that runs tasks in this process.
 */
public class Agent
{
    public AgentTaskResponse executeTask(AbstractAgentTask task)
    {
        // Runs on the calling thread and returns whatever the task returns.
        return task.performTask();
    }
}
