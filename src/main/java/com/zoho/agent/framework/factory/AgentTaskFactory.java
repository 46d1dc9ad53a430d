package com.zoho.agent.framework.factory;

import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.intrface.AgentTask;

/**
 * Builds the task class the message names under "T" through its (AgentTaskMessage) constructor.
 */
public class AgentTaskFactory
{
    private AgentTaskFactory()
    {
    }

    public static AgentTask getAgentTask(AgentTaskMessage taskMessage) throws ReflectiveOperationException
    {
        // The named class must implement AgentTask and have a public constructor taking
        // AgentTaskMessage, or this throws; a message without "T" passes a null name.
        return (AgentTask) Class.forName(taskMessage.getTaskType()).getConstructor(AgentTaskMessage.class).newInstance(taskMessage);
    }
}
