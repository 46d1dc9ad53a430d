package com.zoho.agent.framework.task;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.framework.task.intrface.AgentTask;

import org.json.JSONArray;

/**
 * A response whose payload is a batch of results, for the user it was asked for.
 */
public class AgentBatchTaskResponse extends AbstractAgentTaskResponse
{
    public AgentBatchTaskResponse(AgentTask agentTask, Status status)
    {
        super(agentTask, status);
        // The batch results sit under RESPONSEARRAY, beside the single payload under RESPONSE.
        jsonObject.put(DBConstants.RESPONSETYPE, DBConstants.BATCH);
    }

    public void setBatchResponse(JSONArray batchResponse)
    {
        jsonObject.put(DBConstants.RESPONSEARRAY, batchResponse);
    }

    public void setZuId(Long zuId)
    {
        // A null id removes the key.
        jsonObject.put(DBConstants.USER_ZUID, zuId);
    }
}
