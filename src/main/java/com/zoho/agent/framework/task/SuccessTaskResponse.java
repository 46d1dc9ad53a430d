/*
 * Marks a task response as SUCCESS with no extra body keys, built either for a given task or from
 * already serialized JSON passed to the base class.
 */
package com.zoho.agent.framework.task;

import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;

public class SuccessTaskResponse extends AbstractAgentTaskResponse
{
    public SuccessTaskResponse(AgentTask agentTask)
    {
        super(agentTask, AgentTaskResponse.Status.SUCCESS);
    }

    public SuccessTaskResponse(String json)
    {
        super(json);
    }
}
